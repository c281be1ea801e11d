/*
 * A checked exception that AesCtrMcp throws, with the cipher or key error as its cause.
 */
package com.calterex.mesh;

/**
 * Thrown when a packet could not be encrypted or decrypted.
 */
final class CryptoFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    CryptoFailedException(Throwable cause) {
        super(cause);
    }
}
