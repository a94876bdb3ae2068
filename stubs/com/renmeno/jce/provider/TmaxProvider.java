// Stand-in for the maker's JCE provider "Tmax": CertificateFactory X.509 (giving
// X509CertificateObject, parsed by the JDK) and KeyFactory RSA (Bouncy Castle's).
package com.renmeno.jce.provider;

import java.io.InputStream;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class TmaxProvider extends Provider
{
	public TmaxProvider()
	{
		super("Tmax", 1.0, "Tmax provider (stand-in over the JDK and Bouncy Castle)");
		put("CertificateFactory.X.509", CertFactory.class.getName());
		put("KeyFactory.RSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.KeyFactorySpi");
	}

	public static class CertFactory extends CertificateFactorySpi
	{
		private final CertificateFactory jdk;

		public CertFactory() throws CertificateException
		{
			jdk = CertificateFactory.getInstance("X.509");
		}

		public Certificate engineGenerateCertificate(InputStream in) throws CertificateException
		{
			return new X509CertificateObject((X509Certificate) jdk.generateCertificate(in));
		}

		public Collection engineGenerateCertificates(InputStream in) throws CertificateException
		{
			Collection result = new ArrayList();
			for (Iterator it = jdk.generateCertificates(in).iterator(); it.hasNext();) {
				result.add(new X509CertificateObject((X509Certificate) it.next()));
			}
			return result;
		}

		public CRL engineGenerateCRL(InputStream in) throws CRLException
		{
			return jdk.generateCRL(in);
		}

		public Collection engineGenerateCRLs(InputStream in) throws CRLException
		{
			return jdk.generateCRLs(in);
		}
	}
}
