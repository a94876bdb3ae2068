package com.renmeno.sso.filter;

import java.io.File;

/**
 * 주기 값(밀리초)을 설정해서 해당파일이 그 시간 안에 업데이트
 * 안되었으면 false 그 외는 true를 리턴하는 클래스이다.
 */
public class FileChecker {
	/**
	 * 체킹할 파일
	 */
	private File file;
	/**
	 * 밀리초단위 주기
	 */
	private long interval;

	/**
	 * 생성자
	 * @param name 파일 이름
	 * @param time 주기
	 */
	public FileChecker( String name, long time){
		file = new File(name);
		interval = time;
	}
	/**
	 * 파일이 주기 안에 수정되었는지 확인한다.
	 * @return 결과
	 */
	public boolean check()
	{
		if( System.currentTimeMillis() - file.lastModified() < interval )
			return true;
		else
			return false;
	}
}
