/*
 * Decrypts byte sequences with AES in counter mode under one key held for the object's lifetime.
 * decrypt builds the key stream by hand: incrementNonce derives each block's counter from a base
 * nonce, encryptAES encrypts that counter, and the joined blocks are XORed with the input.
 * decryptNative does the same kind of work through the platform's AES/CTR cipher, starting from a
 * fixed counter block. Instances compare and hash by their key alone.
 */
package com.pelbera.digitalhealth.dialoqsdk.crypto;

import com.pelbera.digitalhealth.dialoqsdk.ByteArray;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DialoqCipher {

    /**
     * Used by encryptAESNative as its initial counter block, so every call there starts from the
     * same counter value.
     */
    static final ByteArray STATIC_NONCE_BASE = ByteArray.of("Revival_IV__AES ".getBytes());
    static final int AES_BLOCK_LEN = 16;

    private final ByteArray mEncryptionKey;

    public DialoqCipher(ByteArray encryptionKey) {
        mEncryptionKey = encryptionKey;
    }

    public ByteArray decrypt(ByteArray encryptedEvents, ByteArray baseNonce) throws CryptoException {
        // Null or odd-length input is rejected before any AES work; empty input passes and
        // produces no key-stream blocks.
        if(null == encryptedEvents || 0 != encryptedEvents.getLength() % 2){
            throw new IllegalArgumentException("Size of encrypted events must be even");
        }
        // CTR mode: build the key stream from the encrypted, incremented nonces and xor it with the data

        int eventsBlockCount = (encryptedEvents.getLength() + AES_BLOCK_LEN - 1) / AES_BLOCK_LEN;
        // The block count above rounds up, so 20 input bytes give (20+15)/16 = 2 blocks, or 32
        // key-stream bytes.
        ByteArray xorKey = ByteArray.of(new byte[0]);
        for (int i = 0; i < eventsBlockCount; i++) {
            // The counter offset starts at 0, so the first block encrypts the base nonce's own
            // value.
            ByteArray currentNonce = incrementNonce(baseNonce, i);
            ByteArray encryptedNonce = encryptAES(currentNonce);
            xorKey = xorKey.concat(encryptedNonce);
        }
        // The key stream is cut to the input length, so a final partial block uses only its
        // leading bytes.
        return encryptedEvents.xor(xorKey.copyOfRange(0, encryptedEvents.getLength()));
    }

    public ByteArray decryptNative(ByteArray encryptedEvents) throws CryptoException {
        // In CTR mode, encrypting and decrypting are the same XOR with the key stream, so
        // ENCRYPT_MODE decrypts here.
        return encryptAESNative(encryptedEvents);
    }

    public byte[] getKey() {
        return mEncryptionKey.getBytes();
    }


    /**
     * Keeps bytes 0 to 7 as they are and reads bytes 8 to 15 as a signed big-endian 64-bit number,
     * adds the counter and writes the sum back as 8 bytes; the nonce needs at least 16 bytes.
     */
    static ByteArray incrementNonce(ByteArray nonce, int counter) {
        ByteArray prefix = nonce.copyOfRange(0,8);
        ByteArray postFix = nonce.copyOfRange(8,16);

        BigInteger postFixBigInt = new BigInteger(postFix.getBytes());
        byte[] incremented = postFixBigInt.add(BigInteger.valueOf(counter)).toByteArray();
        // toByteArray returns the shortest two's-complement form, e.g. 255 + 1 = 256 gives {0x01,
        // 0x00}, so six zero bytes bring it back to 8.
        byte[] padding = new byte[8-incremented.length];
        // negative values have to be sign-extended to keep the two's complement representation
        if (incremented[0] < 0) {
            // E.g. -2 + 1 = -1 gives {0xFF}, and seven 0xFF pad bytes make FF FF FF FF FF FF FF
            // FF.
            Arrays.fill(padding, (byte) 0xFF);
        }
        ByteArray finalPostfix= ByteArray.of(padding).concat(ByteArray.of(incremented));

        return prefix.concat(finalPostfix);
    }

    ByteArray encryptAES(ByteArray src) throws CryptoException {
        // These checks sit outside the try, so a bad argument surfaces as
        // IllegalArgumentException, not CryptoException.
        if(null == mEncryptionKey || 16 != mEncryptionKey.getLength()) {
            throw new IllegalArgumentException("Key not valid, must be array of size 16");
        }
        if(null == src || AES_BLOCK_LEN != src.getLength()) {
            throw new IllegalArgumentException("src not valid, must be array of size 16");
        }
        try {

            SecretKeySpec skeySpec = new SecretKeySpec(mEncryptionKey.getBytes(), "AES");
            // ECB without padding on exactly one block is a single raw AES block encryption, which
            // decrypt uses to build each key-stream block.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            return ByteArray.of(cipher.doFinal(src.getBytes()));
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    /**
     * There is no key check here, so a null key or one of the wrong size is reported as a
     * CryptoException from the catch; input of any length works, as CTR needs no padding.
     */
    ByteArray encryptAESNative(ByteArray src) throws CryptoException {
        try {

            IvParameterSpec iV = new IvParameterSpec(STATIC_NONCE_BASE.getBytes()); // AES initialization vector is 16 bytes long.
            SecretKeySpec skeySpec = new SecretKeySpec(mEncryptionKey.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iV);

            return ByteArray.of(cipher.doFinal(src.getBytes()));
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DialoqCipher that = (DialoqCipher) o;
        // Two instances with equal keys are equal and hash alike, whatever else differs.
        return Objects.equals(mEncryptionKey, that.mEncryptionKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mEncryptionKey);
    }
}
