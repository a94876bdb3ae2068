package com.renmeno.sso.keymanager.dh;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.exception.SSOException;
import com.renmeno.sso.keymanager.CryptoKeyExchanger;
import com.renmeno.sso.keymanager.CryptoSecretKey;
import com.renmeno.tmaxssl.tcrypto.InvalidAdminPropertyException;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;
import com.renmeno.tmaxssl.tcrypto.RandomNumberGenerator;
import com.renmeno.tmaxssl.tcrypto.SourceForgeryException;
import com.renmeno.util.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class DHCryptoKeyExchanger implements CryptoKeyExchanger {

    private DHKeyCrypto dhKeyManager = new DHKeyCrypto();
	private KeyPair		keyPair;

	/**
	 * @return 새 DHCryptoKeyExchanger
	 */    
	public static DHCryptoKeyExchanger getInstance() {
		return new DHCryptoKeyExchanger();
	}
   
	private DHCryptoKeyExchanger() {}

	/**
	 * DH 그룹의 modulus와 base를 얻고 DH 키 쌍을 생성한다.
	 */
    public boolean initialize(ModuleStarter tcrypto) {
        try{         
            KeyPairGenerator groupGenerator = KeyPairGenerator.getInstance("DH");
            groupGenerator.initialize(2048);
            DHParameterSpec groupSpec = ((DHPublicKey) groupGenerator.generateKeyPair().getPublic()).getParams();
            //modulus
            BigInteger modulus = groupSpec.getP();
            //base
            BigInteger base = groupSpec.getG();
            init(modulus, base);
        } catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

	/**
	 * @return public Key
	 */  
	public PublicKey getPublicKey() {
		if (null == this.keyPair)
			throw new RuntimeException(Common.format(2300113, null));

		return this.keyPair.getPublic();
	}

	/**
	 * initialize에서 호출되며 관련된 파라미터를 가지고 DH에서 필요로 하는 멤버변수 및 키 쌍을
     * 생성한다.
     * 
	 * @param modulus algorithm에 따라 다양한 사이즈를 사용할 수 있음.
     * @param base algorithm에 따라 다양한 사이즈를 사용할 수 있음
	 * @return 항상 true
	 */   
	private boolean init(BigInteger modulus, BigInteger base) 
						throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
		this.dhKeyManager.initialize();
		this.keyPair = this.dhKeyManager.generateDHKeyPair(modulus, base);
		
		return true;
	}   

	/**
	 * Do finalize. 아무 작업도 하지 않는다.
	 */    
	public void finalize() {
	}

	/**
	 * @param publicKey 서버로 부터 받은 public key
     * @param algorithm algorithm
     * @param keySize keysize
	 * @return 생성된 대칭키
     * @throws SSOException publicKey가 유효하지 않을 경우 발생한다.
	 */   
	public SecretKey generateKey(byte[] publicKey, String algorithm, int keySize) {
		PrivateKey privateKey = this.keyPair.getPrivate();
        try {

            PublicKey partnerPublicKey = dhKeyManager.convertBytesToPublicKey(publicKey);
            return this.dhKeyManager.generateSecretKey(privateKey, partnerPublicKey, algorithm, keySize);
        } catch (InvalidKeyException ike) {
            throw new SSOException(Common.format(2300117, null), ike);
        } catch (InvalidKeySpecException ikse) {
            throw new SSOException(Common.format(2300116, null), ikse);
        }
	} 

	/**
	 * 1. URL과 파라미터를 입력으로 한다. <br>
	 * 2. 파라미터에 자신의 공개키를 덧붙여 해당 URL로 전달한다. <br>
	 * 3. 응답으로 받은 상대방의 공개키를 Hex 디코딩해 반환한다. <br>
	 * 
	 * @param url a service url.
     * @param parameter 함께 전송할 파라미터
	 * @return 서버로부터 받은 공개키 정보
	 */                        
	public byte[] send(String url, String parameter) {
		
        if (null == url)
            throw new IllegalArgumentException(Common.format(2300300, null));
            
        if (null == this.keyPair || null == this.dhKeyManager)
            throw new SSOException(Common.format(2300112, null));

        byte[] partnerPublicKeyBytes = null;

		String publicKey = Hex.encode(this.keyPair.getPublic().getEncoded());

		try {
            partnerPublicKeyBytes = SSOUtil.getContent(url, false, parameter + "&" +
                                        "publickey" + "=" + publicKey);
		} catch (MalformedURLException mue) {
            throw new SSOException(Common.format(2400014, null), mue);
        } catch (IOException ioe) {
            throw new SSOException(Common.format(2400015, null), ioe);
        }

		if (null == partnerPublicKeyBytes || 0 == partnerPublicKeyBytes.length)
			throw new SSOException(Common.format(2300019, null));

		return Hex.decode(partnerPublicKeyBytes);
	}

	/**
	 * 상대방의 공개키로 키 쌍을 생성하고 대칭키를 계산해 dhSecretKey에 담는다.
	 * 
	 * @param serviceAgent 서비스 에이전트
	 * @param encodedPartnerPublicKey Hex 인코딩된 상대방 공개키
	 * @param algorithm 알고리즘
	 * @param keySize 키 사이즈
	 * @param dhSecretKey 계산된 대칭키를 받을 객체
	 * @return 상대방에게 보낼 자신의 공개키, 실패하면 null
	 */  
	public byte[] recv(String serviceAgent,
                            String encodedPartnerPublicKey,
                            String algorithm,
                            int keySize,
                            CryptoSecretKey dhSecretKey) {

        if (null == serviceAgent)
            throw new IllegalArgumentException(Common.format(2300114, null));

        if (null == encodedPartnerPublicKey)
            throw new IllegalArgumentException(Common.format(2300118, null));

        if (null == algorithm)
            throw new IllegalArgumentException(Common.format(2300115, null));
		
        if (null == this.dhKeyManager)
            throw new SSOException(Common.format(2300114, null));
            
        byte[] decodedPartnerPublicKey = Hex.decode(encodedPartnerPublicKey);
        PublicKey partnerPublicKey = null;
        KeyPair keyPair = null;

        try {
            partnerPublicKey = dhKeyManager.convertBytesToPublicKey(decodedPartnerPublicKey);      
        } catch (InvalidKeySpecException ikse) {
            throw new SSOException(Common.format(2300116, null), ikse);
        }
				
		try {
           //클라이언트에서 가져온 서버 공개키의 파라미터로 키페어를 생성한다.
		    keyPair = dhKeyManager.generateDHKeyPair(partnerPublicKey);
		} catch (InvalidAlgorithmParameterException iape) {            
            throw new SSOException(Common.format(2300120, null), iape);
        }

        if (null == keyPair)
            return null;

        try {
            //서버의 개인키와 클라이언트에서 가져온 공개키로 대칭키를 생성한다.
            dhSecretKey.key        = dhKeyManager.generateSecretKey(keyPair.getPrivate(), partnerPublicKey, algorithm, keySize);
        } catch (InvalidKeyException ike) {
            throw new SSOException(Common.format(2300117, null), ike);
        }
        
        if (null == dhSecretKey.key)
            return null;

		return keyPair.getPublic().getEncoded();
	}   
	
	//DH 키에 적합한 모듈러스 값 사이즈를 위해 Randon Number를 적정한 사이즈로 생성한다.
    private BigInteger generateBigInteger(ModuleStarter moduleStarter, int size) throws Exception {        
       String newNumber;
       byte[] randomKey;
       BigInteger key = null;
       boolean complete = false;
       int length;
       
       if(size == 128 || size == 256){
                randomKey = new byte[size];
       } else {
           return null;
       }
       
        while (!complete) {
            RandomNumberGenerator randomNumberGenerator = RandomNumberGenerator.getInstance(moduleStarter, 51);

            randomNumberGenerator.compute(randomKey);
            newNumber = Hex.encode(randomKey);
            newNumber = newNumber.substring(0, newNumber.length() / 2);
 
            key = new BigInteger(newNumber, 16);
            length = key.bitLength();

            if (!(length % 64 == 0) || length < 512 || length > 1024)
                continue;

            complete = true;
        }
           
       return key;
    }
    
}
