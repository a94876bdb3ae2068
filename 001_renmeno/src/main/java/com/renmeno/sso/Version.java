/*
 * Command-line tool that prints the product name and version. Given "-gen integrity -path f" it
 * prints the hash code that JarCRCChecker computes for f. Given the full signature flag list it
 * prints a hex signature of the file content. Arguments are read at fixed positions, and ret
 * decides whether usage is printed at the end.
 */
package com.renmeno.sso;

import com.renmeno.SimpleEnker2;
import com.renmeno.jce.provider.TmaxProvider;
import com.renmeno.sso.util.IntegrityChecker;
import com.renmeno.sso.util.JarCRCChecker;
import com.renmeno.tmaxssl.tcrypto.InvalidAdminPropertyException;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;
import com.renmeno.tmaxssl.tcrypto.SourceForgeryException;
import com.renmeno.util.Hex;
import com.renmeno.wrapper.util.TmaxWrapperUtil;

import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;

/**
 * engine.jar의 CRC 값과 서명값을 산출하기 위한 클래스 
 *
 */
public class Version {

	private static final String version = "3.0.0.4.b9";
	private static final String productName = "Tmax Syskeeper SSO 3.0";

	/**
	 * jar 파일의 CRC값 또는 서명값을 산출한다.
	 *
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		System.out.println("[" + productName + "] SSO engine" );
		System.out.println("[" + productName +"] version : "+ version);

		boolean ret = true;

		// With no arguments only the banner is printed, and no usage is shown.
		if(args.length==0) return;
		if ( args[0] == null || (!args[0].equals("-gen")) )
		{
			printUsing();
			return;
		}

		// Too few arguments raise ArrayIndexOutOfBoundsException at the first missing position,
		// which the catch prints before usage is shown.
		try{
			// Reset so that any branch that does not finish its work ends by printing usage.
			ret = false;
			if ( args[1] != null && args[1].equals("integrity") )
			{
				if( args[2] == null || !args[2].equals("-path") || args[3] == null)
				{

				}
				else
				{
					String filePath = args[3];
					System.out.println(generateIntegrityCode(filePath));
					ret = true;
				}
			}
			else if (args[1] != null && args[1].equals("signature") )
			{
				String certPath=null;
				String privateKeyPath= null;
				String pwd= null;
				String filePath = null;

				// Each flag is checked at its own position, and when a flag does not match, its
				// value stays null and is still passed to generateSignature.
				if(args[2] != null && args[2].equals("-cert"))
				{
					certPath = args[3];
				}

				if(args[4] != null && args[4].equals("-privatekey"))
				{
					privateKeyPath= args[5];
				}

				if(args[6] != null && args[6].equals("-privatekeypassword"))
				{
					pwd = args[7];
				}

				if(args[8] != null && args[8].equals("-path"))
				{
					filePath = args[9];
					// For signature, ret turns true only when "-path" sits at position 8, whatever
					// happens with the other flags.
					ret = true;
				}

				System.out.println(generateSignature(certPath, privateKeyPath, pwd, filePath));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(!ret) printUsing();

	}

	/**
	 * 사용방법을 출력한다.
	 */
	static public void printUsing()
	{
		System.out.println("usage : ");
		System.out.println("engine.jar -gen integrity -path filepath");
		System.out.println("engine.jar -gen signature -cert certificate -privatekey privatekeypath -privatekeypassword password -path filepath");
	}
	
	/**
	 * version을 반환한다.
	 * 
	 * @return 엔진의 버전
	 */
	static public String getVersion()
	{
		return version;
	}

	/**
	 * jar 파일의 CRC값을 산출한다.
	 *
	 * @param filePath jar파일 경로
	 * @return 해시 코드
	 * @throws SourceForgeryException
	 * @throws InvalidAdminPropertyException
	 * @throws Exception
	 */
	private static String generateIntegrityCode(String filePath) throws SourceForgeryException, InvalidAdminPropertyException, Exception {
		ModuleStarter moduleStarter = ModuleStarter.getInstance();
		JarCRCChecker crcChecker = new JarCRCChecker(moduleStarter);
		// init is called on the checker before getHashCode, in that order.
		crcChecker.init();
		String hashCode = crcChecker.getHashCode(filePath);
		return hashCode;
	}


	/**
	 * 파일 내용의 서명값을 산출한다.
	 * 
	 * @param certPath 인증서 경로
	 * @param privateKeyPath 비밀키 경로
	 * @param privateKeyPassword 비밀키 비밀번호
	 * @param filePath 서명할 파일 경로
	 * @return 서명값의 16진 문자열
	 * @throws Exception
	 */
	private static String generateSignature(String certPath,
											String privateKeyPath,
											String privateKeyPassword,
											String filePath) throws Exception
	{
		// Registers the provider before any certificate or key is loaded, and the signing below
		// depends on it.
		Security.addProvider(new TmaxProvider());
		String s = IntegrityChecker.readFile(filePath);
		X509Certificate cert = TmaxWrapperUtil.loadCert(certPath);
		// loadKey receives the password after SimpleEnker2.encrypt, not the text given on the
		// command line.
		privateKeyPassword = SimpleEnker2.encrypt(privateKeyPassword);
		PrivateKey privateKey = TmaxWrapperUtil.loadKey(privateKeyPath, privateKeyPassword);
		// The algorithm comes from the certificate's own signature algorithm name, and getBytes
		// uses the platform default charset, so the signature depends on that charset.
		byte[] signatureBytes = IntegrityChecker.sign(privateKey, cert.getSigAlgName(), s.getBytes());
		return Hex.encode(signatureBytes);
	}
}
