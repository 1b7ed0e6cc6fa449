/*
 * Encrypts and decrypts the config protocol's bodies through a single shared instance. encrypt
 * puts a fresh random IV in front of the AES/CBC cipher text, and decrypt splits that IV off
 * again. It is meant to be used with Base64Codec for the text form.
 */
package com.prinodor.cdn.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The config protocol's body cipher: AES/CBC with PKCS5 padding under the protocol's shared key;
 * the 16-byte IV goes in front of the cipher text.
 */
public class Crypto {
    private static final byte[] KEY = "prinodor-cdn-key".getBytes();
    private static final int IV_SIZE = 16;

    /**
     * Created lazily on first use; getInstance is synchronized so that two threads cannot each
     * create one.
     */
    private static Crypto instance;

    private final SecretKeySpec key = new SecretKeySpec(KEY, "AES");
    /**
     * Shared by every encrypt call on this instance; SecureRandom may be used from several
     * threads.
     */
    private final SecureRandom random = new SecureRandom();

    public static synchronized Crypto getInstance() {
        if (instance == null) {
            instance = new Crypto();
        }
        return instance;
    }

    /**
     * Creates a new Cipher on every call because a Cipher keeps state between init and doFinal.
     * The fresh IV makes equal texts encrypt differently. Example: 20 UTF-8 bytes are padded to 32
     * bytes of cipher text, and the output is 16 + 32 = 48 bytes.
     */
    public byte[] encrypt(String text) throws Exception {
        byte[] iv = new byte[IV_SIZE];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes("utf-8"));
        byte[] out = new byte[IV_SIZE + body.length];
        System.arraycopy(iv, 0, out, 0, IV_SIZE);
        System.arraycopy(body, 0, out, IV_SIZE, body.length);
        return out;
    }

    /**
     * Expects the layout that encrypt writes: the data must hold at least the 16 IV bytes. A wrong
     * key or damaged data makes doFinal throw instead of returning bytes.
     */
    public byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_SIZE));
        return cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
    }
}
