package app.roads;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Road name patterns for the highway shields of route steps, and the text hash the app uses for
 * keys and ids.
 */
public final class RoadPatterns {
    /**
     * Interstates: "I-95", "I-80-BL", "I-95 EXPRESS S". Group 1 is the number, group 2 or 3 the
     * route's description, group 4 the heading.
     */
    public static final Pattern routePattern = Pattern.compile("^I-(\\d+[A-Z]?)(?:-(BL|BR|BYP|LOOP|SPUR))?(?:\\s+(EXPRESS|TOLL))?(?:\\s+(N|S|E|W))?$", Pattern.CASE_INSENSITIVE);
    /**
     * US routes: "US-1", "US-1-ALT N". Group 1 is the number, 2 the description, 3 the heading.
     */
    public static final Pattern altPattern = Pattern.compile("^US-(\\d+[A-Z]?)(?:-(ALT|BL|BR|BUS|BYP|CONN|LOOP|SCENIC|SPUR|TOLL|TRUCK))?(?:\\s+(N|S|E|W))?$", Pattern.CASE_INSENSITIVE);
    /**
     * County routes: "CR-12", "CR-A", "CR-12/3 E". Groups as in altPattern.
     */
    public static final Pattern dirPattern = Pattern.compile("^CR-([A-Z0-9]+(?:/\\d+)?)(?:-(ALT|BL|BR|BUS|BYP|CONN|LOOP|SPUR|TRUCK))?(?:\\s+(N|S|E|W))?$", Pattern.CASE_INSENSITIVE);
    /**
     * State routes, after the two-letter state: "CA-99", "TX-6-LOOP S". Groups as in altPattern.
     */
    public static final Pattern refPattern = Pattern.compile("^[A-Z]{2}-([A-Z0-9]+)(?:-(ALT|BL|BR|BUS|BYP|CONN|LOOP|SCENIC|SPUR|TOLL|TPKE|TRUCK))?(?:\\s+(N|S|E|W))?$", Pattern.CASE_INSENSITIVE);
    /**
     * Any other short designation ("A1", "401", "QEW"), shown as plain text on a shield.
     */
    public static final Pattern plainPattern = Pattern.compile("^[A-Z0-9]{1,4}(?:-[A-Z0-9]{1,4})?$", Pattern.CASE_INSENSITIVE);

    private RoadPatterns() {
    }

    /**
     * The MD5 digest of the text's UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String hash(final String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format(Locale.US, "%032x", new BigInteger(1, digest));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
