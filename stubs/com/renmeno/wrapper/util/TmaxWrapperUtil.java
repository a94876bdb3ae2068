// Stand-in for the maker's wrapper utility: loads a certificate and an encrypted PKCS#8 private
// key through the "Tmax" provider, which the caller registers first.
package com.renmeno.wrapper.util;

import com.renmeno.SimpleEnker2;
import com.renmeno.util.key.KoreanKeySpecUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class TmaxWrapperUtil
{
	public static X509Certificate loadCert(String path) throws Exception
	{
		InputStream in = new FileInputStream(path);
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509", "Tmax").generateCertificate(in);
		} finally {
			in.close();
		}
	}

	/** encryptedPassword is the key password as returned by SimpleEnker2.encrypt. */
	public static PrivateKey loadKey(String path, String encryptedPassword) throws Exception
	{
		KoreanKeySpecUtil keySpecUtil = new KoreanKeySpecUtil();
		InputStream in = new FileInputStream(path);
		try {
			keySpecUtil.decryptInit(in);
		} finally {
			in.close();
		}
		return KeyFactory.getInstance("RSA", "Tmax").generatePrivate(keySpecUtil.decryptFinal(SimpleEnker2.decrypt(encryptedPassword).toCharArray()));
	}
}
