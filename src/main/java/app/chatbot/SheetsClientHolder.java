package app.chatbot;

public final class SheetsClientHolder {
    public app.sheets.SheetsResourceClient sheetsClient;

    /**
     * Throws IllegalArgumentException when the client has not been set.
     */
    public static void requireSheetsClient(SheetsClientHolder holder) {
        if (holder.sheetsClient == null) {
            throw new IllegalArgumentException("sheetsResourceClient is null!");
        }
    }
}
