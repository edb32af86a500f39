package app.intents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.billing.HttpFetcher;
import app.chatbot.AppUtils;
import app.settings.SettingsPrefs;

/**
 * Short call sequences that many screens and services repeat: service intents, broadcast
 * events, two-URL fetchers, preference reads and writes, and a few view and text helpers.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * An explicit intent for the service class, carrying the action.
     */
    public static Intent create(Context context, Class<?> cls, String action) {
        return new Intent(context, cls).setAction(action);
    }

    /**
     * A broadcast intent with two int extras, such as an event and its code.
     */
    public static Intent buildEventIntent(String action, String key1, int value1, String key2, int value2) {
        return new Intent(action).putExtra(key1, value1).putExtra(key2, value2);
    }

    /**
     * A request that tries the main URL and then the fallback URL.
     */
    public static HttpFetcher createFetcher(String url, String fallbackUrl) {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.addUrl(url);
        fetcher.addUrl(fallbackUrl);
        return fetcher;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * prefix, number and suffix: 7, "traffic_", ".gz" gives "traffic_7.gz".
     */
    public static String buildName(int number, String prefix, String suffix) {
        return prefix + number + suffix;
    }

    public static void putBoolean(Context context, String key, boolean value) {
        AppUtils.getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putBoolean(SharedPreferences preferences, String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Stores the number as a decimal string, the form the number settings are kept in.
     */
    public static void putIntPref(int value, SharedPreferences.Editor editor, String key) {
        editor.putString(key, Integer.toString(value)).apply();
    }

    public static void setTextFromRes(Context context, int resId, TextView textView) {
        textView.setText(context.getString(resId));
    }

    public static void setOnClickListeners(View view, int id0, View.OnClickListener listener0, int id1, View.OnClickListener listener1) {
        view.findViewById(id0).setOnClickListener(listener0);
        view.findViewById(id1).setOnClickListener(listener1);
    }

    /**
     * Shows the item of id when its side-menu setting is on and hides it otherwise, then returns
     * the item of nextId, so calls chain down the menu.
     */
    public static MenuItem findMenuItem(Context context, int id, MenuItem item, Menu menu, int nextId) {
        item.setVisible(SettingsPrefs.isSideMenuItemEnabled(context, id));
        return menu.findItem(nextId);
    }
}
