package dialogs;

import android.content.Context;

import app.chatbot.DriveHelper;

import com.google.api.services.drive.Drive;

/**
 * Holds the Drive service that DriveHelper's file calls share; a failed call may replace it by a
 * freshly authorized one.
 */
public final class DialogBuilder {
    public Drive service;

    public boolean isConnected() {
        return service != null;
    }

    /**
     * Throws IllegalArgumentException when the service has not been set.
     */
    public static void checkService(DialogBuilder holder) {
        if (holder.service == null) {
            throw new IllegalArgumentException("driveService is null!");
        }
    }

    /**
     * Drops the cached token and authorizes again. A null context, or no service from the new
     * authorization, leaves the holder as it was and returns false.
     */
    public static boolean refreshService(DialogBuilder holder, Context context) {
        if (context == null) {
            return false;
        }
        DriveHelper.INSTANCE.clearAccessToken(context);
        final Drive drive = DriveHelper.INSTANCE.getDriveService(context);
        if (drive == null) {
            return false;
        }
        holder.service = drive;
        return true;
    }
}
