package com.renmeno.sso.filter;

import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * 접근 제한
 */
public class AccessControl {
	/**
	 * 인증 대상, 제외 대상, 제외 확장자 목록
	 */
	private Set _acl, _deny, _denyExtension;
	boolean always;

	/**
	 * 생성자
	 */
	public AccessControl() {
		_acl = new TreeSet();
		_deny = new TreeSet();
		_denyExtension = new TreeSet();
		always = false;
	} 

	/**
	 * @param s 접근제어 설정. 예를 들면,
	 * #FORM#/asdf/
	 * #FORM#!/wapple/*
	 * 의 식으로 디렉토리단위, 파일단위 접근 인증 및 제한을 할 수 있다.
	 * 설정에서 오는 문자열을 쪼개서 리스트로 만든다.
	 */
	public void initACL(String s) {
		StringTokenizer st;
		String token;
		if (s != null) {
			st = new StringTokenizer(s, ",");
			while (st.hasMoreTokens()) {
				token = st.nextToken().trim();
				if(token.length() > 3
					&& token.startsWith("!*.")
				) {
					_denyExtension.add(token.substring(3));
				}
				else if (token.startsWith("!")) {
					_deny.add(new ACFile(token.substring(1)));
				}
				else {
					_acl.add(new ACFile(token));
				}
			}
			always = _acl.size() == 0 && _deny.size() == 0;
		}
	}

	/**
	 * @param elm 체크할 파일 이름
	 * @return 결과
	 * 파일 이름이 주어졌을때 이 파일이 인증이 필요한
	 * 경로인지 확인해준다.
	 */
	public boolean needAuthentication(String elm) {
		if (always) return true;

		ACFile acf = new ACFile(elm);
		String dotext;

		dotext = acf.getExt();

		if (dotext != null && _denyExtension.contains(dotext))
			return false;
		if (authorize(_deny, acf))
			return false;
		return authorize(_acl, acf);
	}

	/**
	 * 중복해서 쓰이는 부분을 떼어낸 작업.
	 * 상위 디렉토리로 올라가며 목록에 포함되는지 확인한다.
	 * @param s ACL의 내용
	 * @param acf 체킹할 파일
	 * @return 목록 포함 여부
	 */
	private boolean authorize(Set s, ACFile acf) {
		int last;
		if (s.contains(acf)) {
			return true;
		}
		last = acf.file.lastIndexOf('/');
		if (last <= 0) {
			return s.contains(ACFile.ALL);
		} else {
			return authorize(s, new ACFile(acf.file.substring(0, last), false));
		}
	}
}
