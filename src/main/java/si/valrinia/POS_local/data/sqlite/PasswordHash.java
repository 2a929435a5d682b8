/*
 * Turns a password into a salted PBKDF2-HMAC-SHA1 string and checks a password against such a
 * string. of draws 16 random salt bytes, derives a 256-bit key over 10000 iterations and joins
 * marker, count, salt and key with $. matches splits a stored string back into those four parts
 * and derives again with the stored count and salt. Both go through derive, so they share
 * algorithm and key length.
 */
package si.valrinia.POS_local.data.sqlite;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stored password hash, kept in one string:
 *
 * <pre>
 *   pbkdf2$ITERATIONS$BASE64-SALT$BASE64-HASH
 * </pre>
 *
 * The iteration count travels with the hash, so a stored hash is checked
 * with the count it was made with.
 */
public final class PasswordHash {

    private static final String MARKER = "pbkdf2";
    private static final int ITERATIONS = 10_000;
    private static final int SALT_BYTES = 16;
    private static final int KEY_BITS = 256;
    private static final String ALGORITHM = "PBKDF2WithHmacSHA1";
    /**
     * Regex form of $ for String.split, where a bare $ would match the end of input.
     */
    private static final String SEPARATOR = "\\$";

    private PasswordHash() {
    }

    /** Produces a new hash, salted with fresh random bytes. */
    public static String of(String password) {
        byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        byte[] key = derive(password, salt, ITERATIONS);
        // The 16 salt bytes and 32 key bytes encode to 24 and 44 Base64 characters; that alphabet
        // has no $, so matches splits a produced string into exactly four parts.
        return MARKER + "$" + ITERATIONS + "$" + encode(salt) + "$" + encode(key);
    }

    /** Whether {@code password} is the one that produced {@code stored}. */
    public static boolean matches(String password, String stored) {
        if (password == null || stored == null) {
            return false;
        }
        String[] parts = stored.split(SEPARATOR);
        if (parts.length != 4 || !MARKER.equals(parts[0])) {
            return false;
        }
        // NumberFormatException from parseInt is an IllegalArgumentException, as are Base64.decode
        // errors on bad text and PBEKeySpec errors on a count below 1, so each of these gives
        // false.
        try {
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = decode(parts[2]);
            byte[] expected = decode(parts[3]);
            byte[] actual = derive(password, salt, iterations);
            // isEqual gives false when the lengths differ, such as a stored key of another size.
            return MessageDigest.isEqual(actual, expected);
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    /**
     * Missing algorithm and key spec failures become IllegalStateException, which matches does not
     * catch.
     */
    private static byte[] derive(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BITS);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
            return factory.generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("PBKDF2 is not available", e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalStateException("Could not derive the password hash", e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
