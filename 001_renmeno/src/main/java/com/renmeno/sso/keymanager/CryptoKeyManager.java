/*
 * Negotiates a symmetric key for each service agent with a peer and caches it in a Hashtable keyed
 * by the agent id. The initiating side calls send, which either runs a Diffie-Hellman exchange or,
 * in certificate mode, sends a signed and enveloped request and takes the key from the verified
 * reply. The answering side calls recv with the request parameters and gets back a Hex-encoded
 * reply. Which mode runs depends on which exchanger the constructor created, and DH wins when both
 * exist. An initialize overload should run before any exchange; the static random generator it
 * sets is shared by all instances and is created lazily if missing.
 */
package com.renmeno.sso.keymanager;

import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.exception.SSOException;
import com.renmeno.sso.keymanager.dh.DHCryptoKeyExchanger;
import com.renmeno.sso.keymanager.rsa.RSACryptoKeyExchanger;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;
import com.renmeno.tmaxssl.tcrypto.RandomNumberGenerator;
import com.renmeno.util.Hex;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Hashtable;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoKeyManager {

    /**
     * Each exchanger field stays null unless the constructor chose that mode, and the null checks
     * in send and recv pick the exchange path from them.
     */
    private CryptoKeyExchanger	cryptoDHKeyHandshaker;
    private CryptoKeyExchanger  cryptoRSAKeyHandshaker;
    /**
     * Maps a service agent id (String) to its negotiated SecretKey; Hashtable rejects null keys
     * and values, so a null agent id or key fails on put.
     */
    private Hashtable           keyManager;

    /**
     * <p>
     * AuthenticationAgent의 non-PKI handshake 지원 여부를 설정한다.
     */
    public static String        DH      = new String("DH");

    /**
     * <p>
     * AuthenticationAgent의 PKI handshake 지원 여부를 설정한다.
     */
    public static String        RSA     = new String("RSA");

    /**
     * <p>
     * CryptoKeyManager 생성자. DH와 RSA 키 교환기를 모두 생성한다.
     */
	public CryptoKeyManager() {
        // With both exchangers present, send always takes the DH branch, so RSA is used only by
        // recv when the peer's keymode asks for it.
        this.cryptoDHKeyHandshaker      = DHCryptoKeyExchanger.getInstance();
        this.cryptoRSAKeyHandshaker     = RSACryptoKeyExchanger.getInstance();

        this.keyManager     = new Hashtable();
	}

    /**
     * <p>
     * CryptoKeyManager 생성자. 지정한 방식의 키 교환기만 생성한다.
     * 
     * @param keyHandshakerType DH 또는 RSA
     */
    public CryptoKeyManager(String keyHandshakerType) {
        // Compared with equals, so any string spelled DH or RSA works, case-sensitively; a null
        // type throws NullPointerException here and any other value throws
        // IllegalArgumentException.
        if (!keyHandshakerType.equals(DH)) {
            if (!keyHandshakerType.equals(RSA)) {
                throw new IllegalArgumentException(Common.format(2300110, new Object[] {keyHandshakerType}));
            }
            this.cryptoRSAKeyHandshaker = RSACryptoKeyExchanger.getInstance();
        }
        else {
            this.cryptoDHKeyHandshaker = DHCryptoKeyExchanger.getInstance();
        }
        this.keyManager     = new Hashtable();
    }

	/**
	 * <p>
     * 새로운 CryptoKeyManager를 생성할 때 RandomNumberGenerator 등 기본 모듈을 초기화하고
     * CryptoDHKeyHandshaker를 초기화한다.
     * 
     * @param tcrypto         module startor
	 */    
	public boolean initialize(ModuleStarter tcrypto) throws Exception {        
        
        if (null == tcrypto)
            throw new IllegalArgumentException(Common.format(2300111, null));

        // Stays false for an RSA-only manager, since only the DH exchanger is initialized here;
        // the random generator is still set up.
        boolean ret = false;
	
        //DH 키 교환기를 초기화한다.
        if (this.cryptoDHKeyHandshaker != null)
            ret = this.cryptoDHKeyHandshaker.initialize(tcrypto);
        //TCrypto를 이용한 RandomNumberGenerator를 생성한다.
        randomNumberGenerator = RandomNumberGenerator.getInstance(tcrypto, 51);
            
        return ret;
    }

    public boolean initialize(ModuleStarter tcrypto,
                                String signerCertPath,
                                String rootCertPath, 
                                String signerPrivateKeyPath, 
                                String signerPrivateKeyPassword) throws Exception {

        // rootCertPath is not part of this check and may be null here; the signer certificate,
        // private key path and password are required.
        if (signerCertPath == null || signerPrivateKeyPath == null || signerPrivateKeyPassword == null) {
            throw new IllegalArgumentException();
        }
        randomNumberGenerator = RandomNumberGenerator.getInstance(tcrypto, 51);
        // False for a DH-only manager, where the RSA field is null and instanceof fails; RSA setup
        // errors are rethrown as RuntimeException.
        if (cryptoRSAKeyHandshaker instanceof RSACryptoKeyExchanger) {
            try {
                ((RSACryptoKeyExchanger) cryptoRSAKeyHandshaker).initialize(signerCertPath, rootCertPath, signerPrivateKeyPath, signerPrivateKeyPassword);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return true;
        } else {
            return false;
        }

    }

	/**
	 * Do finalize. 저장된 키를 비우고 키 교환기를 정리한다.
	 */      
	public void finalize() {
        //Hashtable를 clear()해준다.
        keyManager.clear();
        // Either exchanger may be null depending on the constructor used; because this overrides
        // Object.finalize, the garbage collector may also invoke it.
        if (cryptoDHKeyHandshaker != null)
            cryptoDHKeyHandshaker.finalize();

        if (cryptoRSAKeyHandshaker != null)
            cryptoRSAKeyHandshaker.finalize();
	}   

	/**
	 * <p>
	 * 해당 Path의 http 서블릿에   agent-id와  preferred algorithm에 대한 정보를
     * request parameter를 통해 전달한다.
     * RSA 방식이면 PKI를 사용한다. 따라서 자신의 인증서와 개인키에 접근할수 있는 인자가 존재해야 한다.
	 * 
	 * @param url 값을 전송하고 응답데이터를 받아 처리하는 URL<br>
	 * @param parameter publickey를 전송할 파라미터<br>
     * @return 대칭키를 얻어 저장했으면 true<br>
	 */                        
	public boolean send(String url, Hashtable parameter) throws SSOException, InvalidKeyException, InvalidKeySpecException {
        if (null == this.keyManager)
            throw new RuntimeException(Common.format(2300112, null));

		// Values are cast to String; keysize must parse as an int, or parseInt throws
		// NumberFormatException in both branches.
		String serviceAgent     = (String) parameter.get("tmaxsso_serv");
        String algorithm        = (String) parameter.get("algorithm");
		String keySize          = (String) parameter.get("keysize");
		SecretKey secretKey = null;

        // Query string for the peer, e.g. tmaxsso_serv=svc1&algorithm=ARIA&keysize=256; in RSA
        // mode it travels inside the signed envelope rather than as the posted form.
        String sendingMessage   = "tmaxsso_serv=" + serviceAgent + "&" +
							  	  "algorithm" + "=" + algorithm + "&" +
							  	  "keysize" + "=" + keySize;
		
        if (cryptoDHKeyHandshaker != null) {
            sendingMessage += "&keymode=" + DH;
            // The DH exchanger appends its own public key, posts, and returns the peer's decoded
            // public key, from which the shared key is derived with this side's private key.
            byte[] recvMessage  = this.cryptoDHKeyHandshaker.send(url, sendingMessage);
            secretKey               = ((DHCryptoKeyExchanger)cryptoDHKeyHandshaker).generateKey(recvMessage, algorithm, Integer.parseInt(keySize));
        }
        else if (cryptoRSAKeyHandshaker != null) {
            //PKI 인증서로 키를 교환한다.
            byte[] signedAndEnvelopedMessage = null;
            // The caller must put the recipient's certificate object under recipientcerts; a value
            // of another type fails the cast.
            X509CertificateObject recipientCert = (X509CertificateObject) parameter.get("recipientcerts");
            X509CertificateObject[] recipientCerts = {recipientCert};
            int secretKeySize = Integer.parseInt(keySize);
            // Passed to the envelope builder only; the key stored afterward is the one decoded
            // from the peer's reply, not this one.
            Key sendSecretKey = generateRandomSecretKey(algorithm, secretKeySize);

            signedAndEnvelopedMessage = ((RSACryptoKeyExchanger) cryptoRSAKeyHandshaker).makeSignedAndEnvelopedMessage(sendingMessage, 
                        sendSecretKey, algorithm, secretKeySize, recipientCerts);
            // The envelope bytes are Hex-encoded so they can travel as a form parameter value.
            String sendMessage = "dummy=a&keymode=" + RSA + "&" + 
                                 "keyexchange_message" + "=" + Hex.encode(signedAndEnvelopedMessage);
            byte[] recvMessage  = ((RSACryptoKeyExchanger) cryptoRSAKeyHandshaker).send(url, sendMessage);
            // The reply is Hex-decoded and verified, yielding the Hex text of the raw key bytes,
            // which matches what recv builds in its RSA branch.
            String message = ((RSACryptoKeyExchanger) cryptoRSAKeyHandshaker).verifyRecvMessage(Hex.decode(recvMessage));
            // 서비스 계정 정보를 verify해서 맞으면 
            secretKey = RSACryptoKeyExchanger.encodeSecretKey(Hex.decode(message), algorithm);
            // Returning false leaves any earlier key for this agent in the cache.
            if (null == secretKey) {
                Common.println("secret key is null");
                return false;
            }
        }
		//keyManager에 secretKey를 집어 넣는다
        keyManager.put(serviceAgent, secretKey);

		// A later send for the same agent overwrites its entry.
		return true;
	}

	/**
	 * 1.전달받은 파라미터를 입력으로 한다<br>
	 * 2.keymode에 따라 DH 또는 RSA 방식으로 키를 계산한다<br>
	 * 3.계산한 키를 keyManager에 저장한다<br>
	 * 4.상대방에게 보낼 메세지를 Hex.encode로 인코딩해 반환한다<br>
	 * 
	 * @param parameter 요청 파라미터
	 * @return Hex 인코딩된 응답 메세지, 실패하면 null
	 */     
	public String recv(Hashtable parameter) throws IOException {
        if (null == this.keyManager)
            throw new RuntimeException(Common.format(2300112, null));

		// Holder filled by whichever branch runs; its key field is what gets cached.
		CryptoSecretKey secretKey = new CryptoSecretKey();
        String keyMode = (String) parameter.get("keymode");

		String serviceAgent = null;
		byte[] responseMessage = null;

        // A missing keymode or DH in any case takes the DH branch, and RSA takes the certificate
        // branch; any other mode leaves the reply null, so the method returns null and caches
        // nothing.
        if (null != keyMode && !keyMode.equalsIgnoreCase(DH)) {
            if (keyMode != null && keyMode.equalsIgnoreCase(RSA)) {
                String message = (String)parameter.get("keyexchange_message");
                if (message != null && cryptoRSAKeyHandshaker != null) {
                    StringBuffer plainText = new StringBuffer();
                    // Verifies the Hex-decoded envelope, fills plainText with the sender's query
                    // string and returns the signer certificates, which then serve as recipients
                    // of the reply.
                    X509CertificateObject[] certs = ((RSACryptoKeyExchanger)cryptoRSAKeyHandshaker).getSignerCertificatesAndPlainText(Hex.decode(message), plainText);

                    // Parses plaintext such as tmaxsso_serv=svc1&algorithm=ARIA&keysize=256 into a
                    // parameter table.
                    Hashtable rsaParameter = CommonUtil.toHashtable(plainText.toString().getBytes(), "&");
                    String rsaAlgorithm = (String) rsaParameter.get("algorithm");
                    String rsaKeySize = (String) rsaParameter.get("keysize");
                    serviceAgent = (String)rsaParameter.get("tmaxsso_serv");
                    int keySize =  Integer.parseInt(rsaKeySize);

                    // This side chooses the key; only ARIA with a 128, 192 or 256-bit size passes
                    // generateRandomSecretKey.
                    secretKey.key = (SecretKey) generateRandomSecretKey(rsaAlgorithm, keySize);
                    // The key bytes as Hex text, the form that send Hex-decodes into the shared
                    // key.
                    String sendMessage = new String(Hex.encode(secretKey.key.getEncoded()));
                    responseMessage = ((RSACryptoKeyExchanger)cryptoRSAKeyHandshaker).makeSignedAndEnvelopedMessage(sendMessage, secretKey.key, rsaAlgorithm, keySize, certs);
				} else {
                    Common.println("invalid parameter");
                }
            }
        }
        else if (cryptoDHKeyHandshaker != null) {
            // default is DH
    		String encodedPartnerPublicKey = (String) parameter.get("publickey");
            String algorithm 	= (String) parameter.get("algorithm");
            // A missing or non-numeric keysize throws NumberFormatException before any exchange.
            int keySize		= Integer.parseInt((String) parameter.get("keysize"));

            serviceAgent = (String) parameter.get("tmaxsso_serv");

            // IN - serviceAgent, partner public key, algorithm, keysize
            responseMessage = ((DHCryptoKeyExchanger)cryptoDHKeyHandshaker).recv(serviceAgent, 
                    encodedPartnerPublicKey, algorithm, keySize, secretKey);
        }
        // Null means the DH computation produced nothing or the mode matched no branch; the cache
        // is left unchanged.
        if (null == responseMessage)
            return null;

        keyManager.remove(serviceAgent);
        keyManager.put(serviceAgent, secretKey.key);

		// The reply is either this side's encoded DH public key or the signed envelope,
		// Hex-encoded for transport.
		return Hex.encode(responseMessage);
	}

    /**
     * Returns null until send or recv has stored a key for this agent.
     */
    public SecretKey getKey(String serviceAgent) {
        return (SecretKey) this.keyManager.get(serviceAgent);
	}

    /**
     * Static and shared by every instance; set by either initialize overload or lazily in
     * generateRandomNumber.
     */
    private static RandomNumberGenerator randomNumberGenerator = null;

    public static Key generateRandomSecretKey(String algorithm, int keySize) {
        // Integer division: 128, 192 and 256 give 16, 24 and 32 bytes; a value such as 130 also
        // passes and yields 16 bytes, while 64 throws.
        if (0 == keySize || keySize/8 != 16 && keySize/8 != 24 && keySize/8 != 32)
            throw new IllegalArgumentException();
        if (null == algorithm)
            throw new IllegalArgumentException();
        // Only ARIA keys are produced; any other name throws with the name as the message.
        if (!algorithm.equals("ARIA"))
            throw new IllegalArgumentException(algorithm);
        byte[] keyBytes = new byte[keySize/8];

        try {
            // Replaces the zeroed array with fresh random bytes of the same length.
            keyBytes = generateRandomNumber(keyBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            // Callers get null instead of an exception when random generation fails.
            return null;
        }
        return new SecretKeySpec(keyBytes, algorithm);
    }

    //TCrypto를 이용해 Random Number를 생성한다.
    private static byte[] generateRandomNumber(int size) throws Exception {
        // Lets key generation work even if no initialize overload ran, using the default module
        // instance.
        if (null == randomNumberGenerator) {
            ModuleStarter tcrypto = ModuleStarter.getInstance();
            randomNumberGenerator = RandomNumberGenerator.getInstance(tcrypto, 51);
        }

        byte[] out = new byte[size];
        // Fills the whole buffer in place.
        randomNumberGenerator.compute(out);

        return out;
    }

}
