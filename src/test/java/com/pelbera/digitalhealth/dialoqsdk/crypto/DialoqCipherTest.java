/*
 * Compares DialoqCipher.decrypt with the JDK's AES/CTR/NoPadding encryption of random data under
 * several initial counters, and compares decryptNative with encryption under STATIC_NONCE_BASE.
 */
package com.pelbera.digitalhealth.dialoqsdk.crypto;

import static org.junit.Assert.assertEquals;

import com.pelbera.digitalhealth.dialoqsdk.ByteArray;

import org.junit.Test;

import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The SDK's own CTR mode against the JDK's, where the counter carries across bytes and is negative, and at a partial last block. */
public class DialoqCipherTest {

    /**
     * A static key that each test refills from seed 7, so both tests use the same bytes.
     */
    private static final byte[] KEY = new byte[16];

    @Test
    public void decryptMatchesAesCtrAcrossCarriesAndNegativeCounters() throws Exception {
        new Random(7).nextBytes(KEY);
        byte[] plain = new byte[5 * 16];
        new Random(8).nextBytes(plain);
        // The five blocks count FE, FF, 100 and onward, so the counter carries into the next byte.
        assertDecrypts(plain, "0102030405060708" + "00000000000000FE");
        // Starting at FFFFFFFD, the low 32 bits overflow on the fourth block, which tests a carry
        // across a 32-bit boundary.
        assertDecrypts(plain, "0102030405060708" + "00000000FFFFFFFD");
        // The top bit of the counter's low eight bytes is set, so as a signed long the counter is
        // negative.
        assertDecrypts(plain, "0102030405060708" + "80000000000000FE");
        assertDecrypts(plain, "0102030405060708" + "FFFFFFFFFFFFFF00");
    }

    @Test
    public void aLastPartialBlockAndTheNativeDecryptFollowAesCtr() throws Exception {
        new Random(7).nextBytes(KEY);
        // Eighteen bytes make one full block and a two-byte partial block.
        byte[] plain = new byte[18];
        new Random(9).nextBytes(plain);
        assertDecrypts(plain, "0102030405060708" + "00000000000000FE");
        ByteArray encrypted = encrypt(plain, DialoqCipher.STATIC_NONCE_BASE.getBytes());
        // decryptNative takes no counter, so agreement here shows that it starts from
        // STATIC_NONCE_BASE.
        assertEquals(ByteArray.of(plain), new DialoqCipher(ByteArray.of(KEY)).decryptNative(encrypted));
    }

    private static void assertDecrypts(byte[] plain, String ivHex) throws Exception {
        byte[] iv = java.util.HexFormat.of().parseHex(ivHex);
        ByteArray encrypted = encrypt(plain, iv);
        // The IV hex is the assertion message, so a failure names its case.
        assertEquals(ivHex, ByteArray.of(plain), new DialoqCipher(ByteArray.of(KEY)).decrypt(encrypted, ByteArray.of(iv)));
    }

    private static ByteArray encrypt(byte[] plain, byte[] iv) throws Exception {
        // The JDK's CTR mode increments the whole 128-bit counter block as a big-endian number,
        // which is the reference the SDK must match.
        Cipher jdk = Cipher.getInstance("AES/CTR/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return ByteArray.of(jdk.doFinal(plain));
    }
}
