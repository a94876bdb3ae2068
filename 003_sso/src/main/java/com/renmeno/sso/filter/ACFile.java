package com.renmeno.sso.filter;

/**
 * 이 클래스는 접근 제한 대상 파일을 나타낸다.
 */
public class ACFile implements Comparable {
	/**
	 * 접근제한 대상 파일
	 */
	public String file;
	/**
	 * 해당 디렉토리 아래 모든 접근을 막는 경우 false의 값을 가진다.
	 */
	public boolean isFile;

	/**
	 * 모든 접근을 막는 기본 생성자
	 */
	public ACFile() {
		file = "/";
		isFile = false;
	}

	/**
	 * 생성자.
	 * @param f 접근 제한 파일 혹은 디렉토리
	 * @param b 이것이 파일 경우 true, 디렉토리 경우 false
	 */
	public ACFile(String f, boolean b) {
		isFile = b;
		file = f;
	}

	/**
	 * 생성자.
	 * @param f 접근 제한 파일 혹은 디렉토리
	 * 이 생성자에서는 유효성 검사를 수행하지 않으므로 호출연관 검사에서
	 * 검사해야 한다.
	 */
	public ACFile(String f) {
		if(f.equals("/") || f.equals("/*")) {
			isFile = false;
			file = "/";
		} else if (f.endsWith("/*")) {
			isFile = false;
			file = f.substring(0, f.length() - 2);
		} else if (f.endsWith("/")) {
			isFile = false;
			file = f.substring(0, f.length() - 1);
		} else {
			isFile = true;
			file = f;
		}
	}

	/**
	 * 확장자 확인을 하기 위해 쓰인다.
	 * @return 확장자 반환, 디렉토리 경우는 항상 null을 반환한다.
	 */
	public String getExt() {
		int slash, dot;
		if(isFile) {
			slash = file.lastIndexOf('/');
			dot = file.lastIndexOf('.');
			if(dot > 0 && slash < dot) return file.substring(dot+1);
		}

		return null;
	}

	public boolean equals(Object o) {
		ACFile acf;
		if (o == null || !(o instanceof ACFile)) return false;
		acf = (ACFile)o;
		if (isFile == acf.isFile)
			return file.equals(acf.file);
		return false;
	}
	public int compareTo(Object o) {
		ACFile acf;
		if (o == null || !(o instanceof ACFile)) return -1;
		acf = (ACFile)o;
		if (isFile) {
			if (acf.isFile) {
				return file.compareTo(acf.file);
			} else {
				return -1;
			}
		} else {
			if (acf.isFile) {
				return 1;
			} else {
				return file.compareTo(acf.file);
			}
		}
	}
	/**
	 * 모든 접근에 대해서 인증을 요구하는
	 * 호스트에 사용된다.
	 */
	public static final ACFile ALL = new ACFile();
}
