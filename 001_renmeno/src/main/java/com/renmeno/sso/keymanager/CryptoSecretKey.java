/*
 * Mutable holder through which the DH exchanger returns a computed key.
 */
package com.renmeno.sso.keymanager;

import javax.crypto.SecretKey;

public class CryptoSecretKey {
    public SecretKey    key;
}
