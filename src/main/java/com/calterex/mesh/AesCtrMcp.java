/*
 * Encrypts and decrypts MCP packets with AES-128-CTR. The header bytes before the destination
 * address stay in clear, and the counter block is built from those bytes followed by
 * MCP.networkIv.
 */
package com.calterex.mesh;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CTR mode over an MCP packet. SQN and SRC stay in clear, since MCP checks the
 * sequence number before decryption, and with MCP.networkIv they form the counter block.
 */
final class AesCtrMcp {

    private static final int CLEAR_LENGTH = MCP.HEADER.OFFSET_DST_ADDR;

    private static final int BLOCK_SIZE = 16;

    private AesCtrMcp() {
    }

    /**
     * @return The encrypted packet, in a new array.
     */
    static byte[] encryptMCP(byte[] packet, byte[] key) throws CryptoFailedException {
        return crypt(Cipher.ENCRYPT_MODE, packet, key);
    }

    /**
     * @return The decrypted packet, in a new array.
     */
    static byte[] decryptMCP(byte[] packet, byte[] key) throws CryptoFailedException {
        return crypt(Cipher.DECRYPT_MODE, packet, key);
    }

    private static byte[] crypt(int mode, byte[] packet, byte[] key) throws CryptoFailedException {
        byte[] counter = new byte[BLOCK_SIZE];
        // The counter block is the clear header followed by networkIv, so CLEAR_LENGTH plus
        // networkIv.length must not exceed 16, and the packet must hold at least CLEAR_LENGTH
        // bytes; otherwise arraycopy throws before the try.
        System.arraycopy(packet, 0, counter, 0, CLEAR_LENGTH);
        System.arraycopy(MCP.networkIv, 0, counter, CLEAR_LENGTH, MCP.networkIv.length);

        // The clone carries the clear header into the result. doFinal then overwrites only the
        // bytes from CLEAR_LENGTH on, so the output has the input's length.
        byte[] result = packet.clone();
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
            cipher.doFinal(packet, CLEAR_LENGTH, packet.length - CLEAR_LENGTH, result, CLEAR_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoFailedException(e);
        }
        return result;
    }
}
