package com.renmeno.sso.saml;

/**
 * 라이브러리 관련 상수 값을 정의한 인터페이스
 * 
 */
public interface Constants {
	/**
	 * 요청된 메소드가 성공한 경우 반환 값
	 */
	public static final int SUCCESS = 0;
}
