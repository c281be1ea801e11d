/*
 * Holds the mesh's key material in static state: named 16-byte keys derived from passphrases, and
 * one P-192 key pair for the MASP Diffie-Hellman exchange. HMAC-SHA256, SHA-256 and AES-CTR come
 * from the JCA, and the curve arithmetic from Bouncy Castle. generateDhKeys must run before the
 * public coordinates are read or a secret is derived, since dhKeys is null until then, and each
 * call replaces the pair for every caller.
 */
package com.calterex.mesh;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys, HMACs and the P-192 Diffie-Hellman exchange used by the mesh protocols.
 */
final class MeshSecurity {

    private static final int KEY_SIZE = 16;

    private static final int DH_COORDINATE_SIZE = 24;

    private static final ECDomainParameters P192;

    static {
        X9ECParameters curve = ECNamedCurveTable.getByName("secp192r1");
        P192 = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
    }

    /**
     * The 16-byte keys stored by name. The network key is also the AES key of MCP.
     */
    private static final ConcurrentHashMap<String, byte[]> hmacKeys = new ConcurrentHashMap<String, byte[]>();

    private static AsymmetricCipherKeyPair dhKeys;

    private MeshSecurity() {
    }

    /**
     * Derives a key from a passphrase and a salt and stores it under the given name.
     */
    static void storeHmacKey(String name, String passphrase, String salt) {
        // The salt comes first: salt "ab" with passphrase "cd" hashes the UTF-8 bytes of "abcd",
        // and the first 16 of the 32 digest bytes become the key. Storing under an existing name
        // replaces its key.
        byte[] digest = digest((salt + passphrase).getBytes(StandardCharsets.UTF_8));
        hmacKeys.put(name, Arrays.copyOf(digest, KEY_SIZE));
    }

    static byte[] getHmacKey(String name) {
        // Returns the stored array itself, not a copy, or null for an unknown name.
        return hmacKeys.get(name);
    }

    /**
     * @return The MTL HMAC of the data under the named key, or null if no key has that name.
     */
    static byte[] calcPacketHmac(String name, byte[] data) {
        byte[] key = hmacKeys.get(name);
        if (key == null) {
            return null;
        }
        try {
            // An InvalidKeyException also gives null, so callers see the same result for a missing
            // key and a rejected one.
            return calculateHmac(data, key, MTL.HMAC_SIZE);
        } catch (InvalidKeyException e) {
            return null;
        }
    }

    /**
     * @return The first length bytes of the HMAC-SHA256 of the message under the key.
     */
    static byte[] calculateHmac(byte[] message, byte[] key, int length) throws InvalidKeyException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // HMAC-SHA256 gives 32 bytes. Arrays.copyOf cuts them to length, and a length above 32
            // pads with zero bytes.
            return Arrays.copyOf(mac.doFinal(message), length);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is a standard JCA algorithm, so its absence becomes an unchecked
            // exception; only key errors stay checked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Generates the local P-192 key pair for the Diffie-Hellman exchange of MASP.
     */
    static void generateDhKeys() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(P192, new SecureRandom()));
        dhKeys = generator.generateKeyPair();
    }

    static byte[] getDhkPublicX() {
        // The coordinate is encoded at the field size, 24 bytes for P-192, most significant byte
        // first.
        return ((ECPublicKeyParameters) dhKeys.getPublic()).getQ().getAffineXCoord().getEncoded();
    }

    static byte[] getDhkPublicY() {
        return ((ECPublicKeyParameters) dhKeys.getPublic()).getQ().getAffineYCoord().getEncoded();
    }

    /**
     * @return The secret shared with the remote public key, or null if it is not a point of P-192.
     */
    static byte[] generateDhSecret(byte[] x, byte[] y) {
        try {
            // The remote coordinates are read as unsigned big-endian numbers. validatePoint throws
            // IllegalArgumentException for a point off the curve, and the catch turns that into
            // null.
            ECPoint remote = P192.getCurve().validatePoint(new BigInteger(1, x), new BigInteger(1, y));
            ECDHBasicAgreement agreement = new ECDHBasicAgreement();
            agreement.init(dhKeys.getPrivate());
            BigInteger secret = agreement.calculateAgreement(new ECPublicKeyParameters(remote, P192));
            // The agreement is the x coordinate of the shared point. It is padded with leading
            // zeros to 24 bytes, so a small value still has a fixed length.
            return BigIntegers.asUnsignedByteArray(DH_COORDINATE_SIZE, secret);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return null;
        }
    }

    /**
     * Encrypts data with AES-CTR under a key derived from the shared secret and the label. The
     * same call on the encrypted data gives the data back.
     */
    static byte[] generateEncrypted(byte[] data, byte[] secret, String label) throws InvalidKeyException {
        // The AES key is the first 16 bytes of HMAC-SHA256 over the label, keyed with the secret,
        // so different labels give different keys from one secret.
        byte[] key = calculateHmac(label.getBytes(StandardCharsets.UTF_8), secret, KEY_SIZE);
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[KEY_SIZE]));
            return cipher.doFinal(data);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hashes a UUID to 31 bits.
     *
     * @param uuid The 16 bytes of the UUID as they are carried on air.
     * @param reverse true to give the four bytes of the hash in reverse order.
     * @return The hash.
     */
    static int hashUUID(byte[] uuid, boolean reverse) {
        byte[] digest = digest(uuid);
        int hash = Utils.extractIntField(digest, digest.length - Utils.BYTES_IN_INT, Utils.BYTES_IN_INT, false)
                & 0x7FFFFFFF;
        return reverse ? Integer.reverseBytes(hash) : hash;
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
