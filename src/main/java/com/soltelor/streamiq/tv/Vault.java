/*
 * Encrypts and decrypts short strings with an AES-GCM key kept in the Android key store under an
 * alias the caller chooses. key() makes that key on first use and hands it to seal() and open().
 * seal() returns the cipher's random IV and the ciphertext with its tag, each Base64-encoded
 * without line breaks and joined by a colon. open() splits the value at the first colon, rebuilds
 * the GCM spec from the IV with a 128-bit tag and decrypts. A value opens only under the alias it
 * was sealed with, and any failure, including a tag that does not match, becomes an empty string.
 */
package com.soltelor.streamiq.tv;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Seals the short secrets kept in preferences (guide and playlist addresses, logins, subtitle
 * keys) with an AES-GCM key under the caller's alias in AndroidKeyStore, made the first time, as
 * TokenVault does for its one string. The IV and the ciphertext travel together in the one
 * returned string, "iv:body".
 */
final class Vault {
    private Vault() {}

    /** Synchronized, so two first calls cannot each make a key and lose the other's. */
    private static synchronized SecretKey key(String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // load(null) has to run before any lookup; this store takes no input stream or password.
        store.load(null);
        if (!store.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        // Keys in this store take no password, hence the null.
        return (SecretKey) store.getKey(alias, null);
    }

    /** Throws rather than hand back the plain text when the key store fails. */
    static String seal(String alias, String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The cipher picks a fresh IV on each seal.
        cipher.init(Cipher.ENCRYPT_MODE, key(alias));
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(
                cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /** "" for "" and for anything that does not open, such as a value sealed by a lost key. */
    static String open(String alias, String sealed) {
        try {
            // Base64 text never holds a colon, so the first colon always splits the IV from the
            // body; null or a value with no colon gives "".
            int colon = sealed == null ? -1 : sealed.indexOf(':');
            if (colon < 0) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(alias), new GCMParameterSpec(128,
                    Base64.decode(sealed.substring(0, colon), Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(sealed.substring(colon + 1), Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
