package app.files;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Content URIs for the app's own files, so another app can be handed a file to read. The
 * authority is the one of the FileProvider declared in the manifest.
 */
public final class FileProviderUtil {

    public static Uri getContentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
