package app.types;

/**
 * The account screen's product type, kept as a number: 1 is a subscription ("subs"), any other an
 * in-app product ("inapp"). The screen sells subscriptions, so it asks for type 1.
 */
public final class SkuTypeResolver {
    public static int resolve(int type) {
        return type;
    }
}
