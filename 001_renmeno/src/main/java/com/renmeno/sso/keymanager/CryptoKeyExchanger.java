/*
 * Contract for a key-exchange strategy: set up with a crypto module, send a handshake, answer a
 * partner's handshake, then finalize.
 */
package com.renmeno.sso.keymanager;

import com.renmeno.tmaxssl.tcrypto.ModuleStarter;

public interface CryptoKeyExchanger {
    boolean initialize(ModuleStarter moduleStarter);
    void finalize();
    byte[] send(String handshakeURL, String message);
    byte[] recv(String serviceAgent, String encodedPartnerPublicKey, String algorithm, int keySize,
            CryptoSecretKey dhSecretKey);
}
