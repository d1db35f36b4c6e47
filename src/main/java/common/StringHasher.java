package common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes text such as the Android ID, so the raw value is never stored.
 */
public final class StringHasher {

    private StringHasher() {}

    /**
     * @return the lower-case hex SHA-256 digest of the text's UTF-8 bytes, or "" when there is no text.
     */
    @NonNull
    public static String hash(@Nullable String text) {
        if (text == null)
            return "";
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder(digest.length * 2);
            for (final byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
