/*
 * Encrypts and decrypts byte arrays through a tcrypto ModuleStarter, with the symmetric algorithm
 * chosen per call by algCode. Instances come only from getInstance, which refuses a null module.
 * Each call builds a fresh SymmCipherImpl and fits the user key to that cipher's key size.
 */
package com.renmeno.sso.token;

import com.renmeno.sso.common.Common;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;
import com.renmeno.tmaxssl.tcrypto.SymmCipherImpl;

class TokenCipher {

		/**
		 * Module passed to SymmCipherImpl.getInstance on every call.
		 */
		private ModuleStarter tcryptoModule;


		public static TokenCipher getInstance(ModuleStarter tcryptoModule) {
			
			if (null == tcryptoModule)
				throw new IllegalArgumentException(Common.format(2300130, null));

			return new TokenCipher(tcryptoModule);
		}
		
		private TokenCipher(ModuleStarter tcrypto) {
			tcryptoModule = tcrypto;
		}
		
		/**
		 * A key longer than the cipher's key size keeps only its leading bytes: a 32-byte key for
		 * a 16-byte cipher uses bytes 0 to 15. Shorter or equal keys pass unchanged, and a null
		 * plaintext or key throws IllegalArgumentException.
		 */
		public byte[] encrypt(byte[] plain, byte[] userKey, int algCode) throws Exception {
			if (null == tcryptoModule)
				tcryptoModule = ModuleStarter.getInstance();

			if (null == plain)
				throw new IllegalArgumentException(Common.format(2300134, null));
				
			if (null == userKey)
				throw new IllegalArgumentException(Common.format(2300135, null));
				
			SymmCipherImpl sc = SymmCipherImpl.getInstance(tcryptoModule, algCode, false);
				
			byte[] key = null;
			
			// truncate the key to the cipher's key size
			if(userKey.length > sc.getKeySize()){
				key = new byte[sc.getKeySize()];
				System.arraycopy(userKey, 0, key, 0, key.length);	
			} else {
				key = userKey;
			}
			
			return sc.encrypt(key, null, plain);
		}

		/**
		 * Applies the same key fitting as encrypt, so decryption needs the same algCode and a key
		 * whose leading bytes match the ones used to encrypt.
		 */
		public byte[] decrypt(byte[] cipher, byte[] userKey, int algCode) throws Exception {
			if (null == tcryptoModule)
				tcryptoModule = ModuleStarter.getInstance();

			if (null == cipher)
				throw new IllegalArgumentException(Common.format(2300140, null));

			if (null == userKey)
				throw new IllegalArgumentException(Common.format(2300141, null));
					
			SymmCipherImpl sc = SymmCipherImpl.getInstance(tcryptoModule, algCode, false);
			
			byte[] key = null;
			
			// truncate the key to the cipher's key size
			if(userKey.length > sc.getKeySize()){
				key = new byte[sc.getKeySize()];
				System.arraycopy(userKey, 0, key, 0, key.length);	
			} else {
					key = userKey;
			}
			
			return sc.decrypt(key, null, cipher);
		}
}
