/*
 * Keeps one secret string on the device, encrypted with an AES-GCM key held in the Android
 * keystore under the alias "maq-device". save writes the IV and ciphertext as Base64 into the
 * "device" preferences, and load reads both back and decrypts them. A failed load wipes the stored
 * pair, so callers only ever see the secret or an empty string.
 */
package com.soltelor.streamiq.tv;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class TokenVault {
    private final Context context;

    TokenVault(Context context) { this.context = context; }

    /**
     * The key is generated on the first call only; every later call, and every later run of the
     * app, gets the same keystore key back by its alias.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("maq-device")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("maq-device", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("maq-device", null);
    }

    void save(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher makes a fresh one for each save; it is stored next to the
        // ciphertext because decryption cannot work without it.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        String body = Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
        // commit() so a lost preference write becomes a visible error on this
        // screen instead of a device that quietly forgets itself.
        if (!context.getSharedPreferences("device", Context.MODE_PRIVATE).edit()
                .putString("iv", iv).putString("body", body).commit())
            throw new Exception("Storage unavailable");
    }

    String load() {
        try {
            String body = context.getSharedPreferences("device", Context.MODE_PRIVATE).getString("body", "");
            if (body.isEmpty()) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits; a changed body or IV makes doFinal throw instead
            // of returning wrong text.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Base64.decode(context.getSharedPreferences("device", Context.MODE_PRIVATE).getString("iv", ""), Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(body, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            // Any failure, such as a keystore key that no longer matches, wipes the saved pair, so
            // later loads return "" at once instead of failing again.
            clear();
            return "";
        }
    }

    void clear() {
        // This empties the whole "device" preferences file, not only the two entries, and the
        // commit result is not checked.
        context.getSharedPreferences("device", Context.MODE_PRIVATE).edit().clear().commit();
    }
}
