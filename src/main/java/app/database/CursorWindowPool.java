package app.database;

import android.database.CursorWindow;

/**
 * Cursor windows larger than the platform's default (2 MB), so that rows holding big text or
 * blobs still fit (API 28 and later, where a window's size can be chosen).
 */
public final class CursorWindowPool {
    /** 10 MB; the size is not otherwise known. */
    public static final long WINDOW_SIZE_BYTES = 10L * 1024 * 1024;

    private CursorWindowPool() {
    }

    public static CursorWindow createWindow() {
        return new CursorWindow(null, WINDOW_SIZE_BYTES);
    }
}
