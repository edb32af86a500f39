package app.roads;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Road names as the route server writes them ("I-95", "US-1-ALT", "TX-71-TOLL", "CR-B"), split
 * into route number, an auxiliary word (BL, BUS, LOOP, TOLL...) and a heading, one pattern per
 * shield type; the state patterns pick out the parts some state shields draw smaller; and the
 * text hash the app keys its cache rows and stored values by.
 */
public final class RoadPatterns {
    private static final String AUX = "ALT|BL|BR|BUS|BYP|CONN|EXPRESS|LINK|LOOP|SCENIC|SPUR|TOLL|TPKE|TRUCK";
    private static final String HEADING = "N|S|E|W|NB|SB|EB|WB|NORTH|SOUTH|EAST|WEST";

    /**
     * Shield type 0. Group 1 is the number, 2 an auxiliary word joined by '-', 3 one after a
     * space (preferred when present), 4 the heading: "I-35E-EXPRESS N".
     */
    public static final Pattern interstateRoute = Pattern.compile(
            "^I-(\\d+[A-Z]?)(?:-(" + AUX + "))?(?:\\s+(" + AUX + "))?(?:\\s+(" + HEADING + "))?$", Pattern.CASE_INSENSITIVE);

    /**
     * Shield type 1: number, auxiliary word, heading. "US-287-BUS S".
     */
    public static final Pattern usRoute = Pattern.compile(
            "^US-(\\d+[A-Z]?)(?:[-\\s](" + AUX + "))?(?:\\s+(" + HEADING + "))?$", Pattern.CASE_INSENSITIVE);

    /**
     * Shield type 4: number or letters, auxiliary word, heading. "CR-B", "CR-12 E".
     */
    public static final Pattern countyRoute = Pattern.compile(
            "^(?:CR|CO|CH)-([A-Z0-9]+)(?:[-\\s](" + AUX + "))?(?:\\s+(" + HEADING + "))?$", Pattern.CASE_INSENSITIVE);

    /**
     * Shield type 2, a state route under any two- or three-letter prefix: number, auxiliary word,
     * heading. "TX-71-TOLL", "SR-99 N".
     */
    public static final Pattern stateRoute = Pattern.compile(
            "^(?:[A-Z]{2,3}|M)-([A-Z]*\\d+[A-Z0-9]*)(?:[-\\s](" + AUX + "))?(?:\\s+(" + HEADING + "))?$", Pattern.CASE_INSENSITIVE);

    /**
     * Shield type 3: any other short route number, drawn as it is written. "A-7", "12".
     */
    public static final Pattern otherRoute = Pattern.compile("^[A-Z]*-?\\d+[A-Z]?$", Pattern.CASE_INSENSITIVE);

    /**
     * Texas Ranch to Market roads; group 1 is the number.
     */
    public static final Pattern texasRoadPattern = Pattern.compile("^(?:RM|RR)-(\\d+[A-Z]?)$", Pattern.CASE_INSENSITIVE);

    /**
     * Texas Farm to Market roads; group 1 is the number.
     */
    public static final Pattern texasHighwayPattern = Pattern.compile("^FM-(\\d+[A-Z]?)$", Pattern.CASE_INSENSITIVE);

    /**
     * Nebraska link and spur routes: group 1 the shield text, 2 its letter, 3 LINK or SPUR.
     */
    public static final Pattern nebraskaRoute = Pattern.compile("^(\\d+([A-Z]))(?:[-\\s](LINK|SPUR))?$", Pattern.CASE_INSENSITIVE);

    /**
     * Number and trailing letters: "16B" gives "16" and "B".
     */
    public static final Pattern newHampshireRoute = Pattern.compile("^(\\d+)([A-Z]+)$", Pattern.CASE_INSENSITIVE);

    public static final Pattern oklahomaRoute = Pattern.compile("^(\\d+)([A-Z]+)$", Pattern.CASE_INSENSITIVE);

    public static final Pattern vermontRoute = Pattern.compile("^(\\d+)([A-Z]+)$", Pattern.CASE_INSENSITIVE);

    /**
     * A place or road without a usable name: empty, or the geocoder's "Unnamed Road".
     */
    public static final Pattern unnamedPlace = Pattern.compile("^\\s*(?:unnamed\\s+road)?\\s*$", Pattern.CASE_INSENSITIVE);

    private RoadPatterns() {
    }

    /**
     * SHA-256 of the text's UTF-8 bytes as 64 lower-case hex digits.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
