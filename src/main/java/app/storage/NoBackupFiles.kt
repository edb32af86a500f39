package app.storage

import android.content.Context
import java.io.File

object NoBackupFiles {
  /**
   * @param context Application context.
   *
   * @return The application's no backup files directory.
   */
  fun getNoBackupFilesDir(context: Context): File {
    // The platform excludes files in this directory from automatic backup.
    val noBackupFilesDir = context.noBackupFilesDir
    return noBackupFilesDir
  }
}
