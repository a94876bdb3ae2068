package com.renmeno.sso.keymanager.dh;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.exception.SSOException;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DHKeyCrypto {

    private KeyAgreement        keyAgreement;
    private KeyFactory          keyFactory;
    private KeyPairGenerator    keyPairGenerator;

	/**
	 * Do initialize. DHKeyCrypto의 키 계산 관련 멤버를 생성한다.
	 */   
	public boolean initialize() throws NoSuchAlgorithmException {
        this.keyAgreement       = KeyAgreement.getInstance("DH");
        this.keyPairGenerator   = KeyPairGenerator.getInstance("DH");
        this.keyFactory         = KeyFactory.getInstance("DH");
		
        return true;
	}

	/**
     * 유효한 모듈러스와 베이스 값을 이용해 키 쌍을 생성한다.
     * 
	 * @param modulus algorithm에 따라 다양한 사이즈를 사용할 수 있음.
     * @param base algorithm에 따라 다양한 사이즈를 사용할 수 있음.
	 * @return 생성된 키 쌍
     * @throws InvalidAlgorithmParameterException DHParameterSpec이 유효하지 않을 경우 발생한다.
	 */
	public KeyPair generateDHKeyPair(BigInteger modulus, BigInteger base) throws InvalidAlgorithmParameterException { 

        if (null == modulus || null == base)
            throw new IllegalArgumentException(Common.format(2300120, null));
            
		if (null == this.keyPairGenerator)
			throw new SSOException(Common.format(2300018, null));

		DHParameterSpec dhParameterSpec = new DHParameterSpec(modulus, base);
		this.keyPairGenerator.initialize(dhParameterSpec);

		return this.keyPairGenerator.generateKeyPair();		
	}
    
    /**
     * 유효한 공개키를 이용해 키 쌍을 생성한다.
     * 
     * @param publicKey 유효한 공개키.
     * @return 생성된 키 쌍
     * @throws InvalidAlgorithmParameterException DHParameterSpec이 유효하지 않을 경우 발생한다.
     */
	public KeyPair generateDHKeyPair(PublicKey publicKey) throws InvalidAlgorithmParameterException {              
		
		if (null == publicKey)
        	throw new IllegalArgumentException(Common.format(2300121, null));
        
        if (null == this.keyPairGenerator)
            throw new SSOException(Common.format(2300018, null));
                
        DHParameterSpec dhParameterSpec = ((DHPublicKey) publicKey).getParams();           
        BigInteger p = dhParameterSpec.getP();
        BigInteger g = dhParameterSpec.getG();
        if (null == p || null == g || !p.isProbablePrime(64)
                || g.compareTo(BigInteger.ONE) <= 0 || g.compareTo(p.subtract(BigInteger.ONE)) >= 0)
            throw new InvalidAlgorithmParameterException();
        this.keyPairGenerator.initialize(dhParameterSpec);

        return this.keyPairGenerator.generateKeyPair();
    }

	/**
     * 공개키 바이트 배열을 ASN.1 타입의 공개키로 변환한다.
     * 
	 * @param bytes 공개키 바이트
	 * @return 공개키 오브젝트
     * @throws InvalidKeySpecException 공개키 바이트 배열의 인코딩 형식이 유효하지 않을 경우 발생한다.
	 */  	
	public PublicKey convertBytesToPublicKey(byte[] bytes) throws InvalidKeySpecException {

		if (null == this.keyFactory)
			throw new SSOException(Common.format(2300020, null));
		
		return this.keyFactory.generatePublic(new X509EncodedKeySpec(bytes));
	}

	/**
     * 개인키와 공개키로 대칭키를 계산한다.
     * 
     * @param privateKey 계산에 참여하는 개인키
     * @param partnerPublicKey 계산에 참여하는 공개키
     * @param algorithm 알고리즘
     * @param keySize 키 사이즈
	 * @return 계산된 대칭키
     * @throws InvalidKeyException privateKey나 publicKey가 유효하지 않을 경우 발생한다.
	 */
	public SecretKey generateSecretKey(PrivateKey privateKey, PublicKey partnerPublicKey, String algorithm, int keySize) throws InvalidKeyException
	{
        if (null == privateKey)
            throw new IllegalArgumentException(Common.format(2300122, null));
		if (null == partnerPublicKey)
			throw new IllegalArgumentException(Common.format(2300123, null));

		byte[] secretKey = this.generateSecretKey(privateKey, partnerPublicKey);

        return new SecretKeySpec(secretKey, 0, keySize/8, algorithm);
	}

	/**
	 * 개인키와 공개키로 대칭키 바이트를 계산한다.
     * 
	 * @param privateKey 계산에 참여하는 개인키
	 * @param partnerPublicKey 계산에 참여하는 공개키
     * @return 계산된 대칭키 바이트
     * @throws InvalidKeyException privateKey나 publicKey가 유효하지 않을 경우 발생한다.
	 */
    private byte[] generateSecretKey(PrivateKey privateKey, PublicKey partnerPublicKey) throws InvalidKeyException {
        if (null == this.keyAgreement)
            throw new SSOException(Common.format(2300022, null));

        this.keyAgreement.init(privateKey);
        this.keyAgreement.doPhase(partnerPublicKey, true);

        return this.keyAgreement.generateSecret();
    }
    
}
