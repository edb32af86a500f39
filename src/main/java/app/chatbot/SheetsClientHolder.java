/*
 * Holds a Google Sheets client and offers a check that throws IllegalArgumentException while the
 * client is unset.
 */
package app.chatbot;

public final class SheetsClientHolder {
    public com.google.api.services.sheets.v4.Sheets sheetsClient;

    public static void requireSheetsClient(SheetsClientHolder holder) {
        if (holder.sheetsClient == null) {
            throw new IllegalArgumentException("sheetsResourceClient is null!");
        }
    }
}
