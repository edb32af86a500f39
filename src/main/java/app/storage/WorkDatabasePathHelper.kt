/*
 * Holds the logging tag and the database file suffixes: journal, shared-memory and write-ahead
 * log.
 */
package app.storage

object WorkDatabasePathHelper {

    @JvmField
    val TAG: String = androidx.work.Logger.tagWithPrefix("WrkDbPathHelper")

    @JvmField
    val DB_SIDE_SUFFIXES: Array<String?> = arrayOf("-journal", "-shm", "-wal")
}
