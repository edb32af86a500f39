/*
 * Wraps Google Drive and Sheets calls behind one shared authorization state. getDriveService and
 * getDriveClient get an OAuth access token through the Identity authorization client, cache it in
 * accessToken, and build Drive or Sheets clients from it. When the user must first grant consent,
 * they return null and leave a PendingIntent for takeResolutionIntent, and
 * handleAuthorizationResult checks what comes back. The file, folder and permission operations
 * take a DialogBuilder holding the Drive service and report failures through errorCode and
 * errorMessage, not by throwing. On IllegalStateException the Drive operations ask
 * DialogBuilder.refreshService for a new service and run once more, while executeRequest
 * re-authorizes through getDriveClient.
 */
package app.chatbot

import dialogs.DialogBuilder
import androidx.core.app.JobIntentService

import android.accounts.AccountManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager

import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.HttpResponse
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.auth.http.HttpCredentialsAdapter
import com.google.auth.oauth2.AccessToken
import com.google.auth.oauth2.GoogleCredentials
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.Permission
import com.google.api.services.sheets.v4.Sheets
import com.google.api.services.sheets.v4.model.ValueRange

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.runBlocking

object DriveHelper {

    /**
     * Token shared by getDriveService and getDriveClient. Once set, both build clients from it
     * directly without contacting the authorization client, until clearAccessToken sets it back to
     * null. Only the token string is kept; no expiry is given to AccessToken.
     */
    var accessToken: String? = null
    /**
     * Status of the most recent call, shared by all callers and overwritten at the start of each
     * Drive or Sheets operation. The operations use 0 for success, while getDriveService and
     * getDriveClient start from -1. It is exposed to Java as a plain field.
     */
    @JvmField
    var errorCode = 0
    /**
     * Message paired with errorCode. It is null when the caught exception carried no message.
     */
    @JvmField
    var errorMessage: String? = null
    /**
     * Consent PendingIntent left by the last authorization that needed user action. It is read and
     * cleared in one step through takeResolutionIntent.
     */
    var resolutionIntent: PendingIntent? = null


    // Authenticate using Google Cloud then return Drive service
    fun getDriveService(context: Context): Drive? {
        // Starting at -1 lets a run that grants no drive.file scope end with errorCode -1 and an
        // empty message. That keeps it apart from the resolution case (6) and the exception cases
        // (19, 14).
        errorCode = -1
        errorMessage = ""

        // A cached token is reused as it is; nothing here checks whether it is still accepted, so
        // any rejection only shows up when a later Drive call fails.
        if (accessToken != null) {
            val credential = HttpCredentialsAdapter(GoogleCredentials.create(AccessToken(accessToken, null)))

            return Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                    .setApplicationName("com.example.smarttruckroute4")
                    .build()
        }

        // Asks for the drive.file scope plus the account email scope. The returned Task is awaited
        // below, so this method blocks and must run off the main thread, which Tasks.await
        // refuses.
        val authorizationResultTask =
            Identity.getAuthorizationClient(context).authorize(
                AuthorizationRequest.builder()
                    .setRequestedScopes(listOf(
                        Scope("https://www.googleapis.com/auth/drive.file"),
                        Scope("https://www.googleapis.com/auth/userinfo.email")
                    ))
                    .build()
            )

        try {
            val exchange = Tasks.await(authorizationResultTask)

            // Consent is needed, so no token exists yet. The intent is kept for the caller to
            // launch, and null is returned with errorCode 6.
            if (exchange.hasResolution()) {
                resolutionIntent = exchange.pendingIntent
                errorCode = 6
                errorMessage = "Resolution required"
                return null
            } else {
                // Only a grant that includes drive.file yields a client. For example, if the
                // granted scopes hold just the email scope, the loop ends without a match and the
                // method reaches the final return null with errorCode still -1.
                val scopes = exchange.grantedScopes
                for (scope in scopes)
                    if ("https://www.googleapis.com/auth/drive.file" == scope) {
                        errorCode = 0
                        errorMessage = ""
                        // Caching the token here lets later calls of this method and of
                        // getDriveClient return a client at once.
                        accessToken = exchange.accessToken
                        val credential = HttpCredentialsAdapter(GoogleCredentials.create(AccessToken(accessToken, null)))
                        return Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                                .setApplicationName("com.example.smarttruckroute4")
                                .build()
                    }
            }
        } catch (e: ExecutionException) {
            // The awaited authorization Task failed, and await wrapped its failure in
            // ExecutionException; that exception's message is passed on.
            errorCode = 19
            errorMessage = e.message
            return null
        } catch (e: InterruptedException) {
            // The waiting thread was interrupted before the Task completed.
            errorCode = 14
            errorMessage = e.message
            return null
        }
        return null
    }

    // Authenticate using Google Cloud then return the API client
    @JvmStatic
    fun getDriveClient(context: Context) : Sheets? {
        // Same authorization flow as getDriveService, but the token goes into a Sheets client
        // built without an application name. Because both methods share accessToken, whichever
        // authorizes first serves both.
        errorCode = -1
        errorMessage = ""

        if(accessToken != null) {
            val credential = HttpCredentialsAdapter(GoogleCredentials.create(AccessToken(accessToken, null)))

            return Sheets.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), credential).build()
        }

        val authorizationResultTask =
            Identity.getAuthorizationClient(context).authorize(
                AuthorizationRequest.builder()
                    .setRequestedScopes(listOf(
                        Scope("https://www.googleapis.com/auth/drive.file"),
                        Scope("https://www.googleapis.com/auth/userinfo.email")
                    ))
                    .build()
            )

        try {
            val exchange = Tasks.await(authorizationResultTask)

            // As in getDriveService, consent is pending: the intent is stored for
            // takeResolutionIntent and no client is built.
            if (exchange.hasResolution()) {
                resolutionIntent = exchange.pendingIntent
                errorCode = 6
                errorMessage = "Resolution required"
                return null
            } else {
                val scopes = exchange.grantedScopes
                for (scope in scopes)
                    // Only the drive.file grant produces a Sheets client; otherwise the method
                    // ends with null and errorCode -1.
                    if ("https://www.googleapis.com/auth/drive.file" == scope) {
                        errorCode = 0
                        errorMessage = ""
                        accessToken = exchange.accessToken
                        val credential = HttpCredentialsAdapter(GoogleCredentials.create(AccessToken(accessToken, null)))
                        return Sheets.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), credential).build()
                    }
            }
        } catch (e: ExecutionException) {
            errorCode = 19
            errorMessage = e.message
            return null
        } catch (e: InterruptedException) {
            errorCode = 14
            errorMessage = e.message
            return null
        }

        return null
    }

    /**
     * Forces the next getDriveService or getDriveClient call to authorize again. The token is
     * first invalidated in the AccountManager cache for the Google account type, then dropped
     * here. Nothing happens when no token is cached.
     */
    fun clearAccessToken(context: Context) {
        if (accessToken != null) {
            val accountManager = AccountManager.get(context)
            accountManager.invalidateAuthToken("com.google", accessToken)
            accessToken = null
        }
    }

    /**
     * Creates a new empty file with name [name] inside the folder [parentFolder].
     * If [parentFolder] is null the file is created in the root of My Drive.
     * Use serviceHolder to protect the Drive service.
     * @return created File, null if an error occurs
     */
    @JvmStatic
    fun createFile(context: Context?,
                   serviceHolder: DialogBuilder,
                   name: String,
                   mimeType: String,
                   parentFolder: File?)
            : File? {

        // Reset so that a caller reading errorCode after a null return sees only this call's
        // failure.
        errorCode = 0
        errorMessage = ""

        try {
            // An IllegalStateException from this check or from the Drive call below leads to the
            // single refresh and retry in the first catch.
            DialogBuilder.checkService(serviceHolder)

            val fileMetadata = File()
            // A parentFolder whose mimeType is not the folder type throws
            // IllegalArgumentException. That exception is caught below and reported as errorCode
            // 13 with its message.
            if (parentFolder == null) {
                fileMetadata.parents = Collections.singletonList("root")
            } else if ("application/vnd.google-apps.folder" == parentFolder.mimeType) {
                fileMetadata.parents = Collections.singletonList(parentFolder.id)
            } else throw IllegalArgumentException("@parentFolder is not a Folder")
            fileMetadata.name = name
            fileMetadata.mimeType = mimeType

            // Only id and modifiedTime are requested, so the returned File has just those fields
            // filled from the response.
            return ((serviceHolder.service) as Drive).files().create(fileMetadata)
                .setFields("id, modifiedTime").execute()

        } catch (e: IllegalStateException) {
            errorCode = 19
            errorMessage = e.message
            // If refreshService returns true, the whole operation runs again, which resets
            // errorCode; the retry passes a null context.
            if (DialogBuilder.refreshService(serviceHolder, context)) {
                // Try one more time
                return createFile(null, serviceHolder, name, mimeType, parentFolder)
            }
        } catch (e: IllegalArgumentException) {
            errorCode = 13
            errorMessage = e.message
        } catch (e: IOException) {
            errorCode = 13
            errorMessage = e.message
        }

        return null
    }

    /**
     * Creates a folder under the My Drive root with the fixed name that findAppFolders searches
     * for. It does not look for an existing one first, and Drive allows duplicate names, so two
     * calls give two folders.
     */
    @JvmStatic
    fun createAppFolder(serviceHolder: DialogBuilder, context: Context?) : File? {

        errorCode = 0
        errorMessage = ""

        try {
            DialogBuilder.checkService(serviceHolder)
            val fileMetadata = File().setMimeType("application/vnd.google-apps.folder")
                .setName("SmartTruckRoute")
            fileMetadata.parents = Collections.singletonList("root")
            // No fields selector is set, so the response carries the API's default File fields.
            return ((serviceHolder.service) as Drive).files().create(fileMetadata).execute()
        } catch (e: IllegalStateException) {
            errorCode = 19
            errorMessage = e.message
            if (DialogBuilder.refreshService(serviceHolder, context)) {
                // Try one more time
                return createAppFolder(serviceHolder, null)
            }
        } catch (e: IllegalArgumentException) {
            errorCode = 13
            errorMessage = e.message
        } catch (e: IOException) {
            errorCode = 13
            errorMessage = e.message
        }

        return null
    }

    /**
     * Puts the result of getDriveService into a new DialogBuilder. If authorization needs consent
     * or fails, the holder's service is null, and errorCode and resolutionIntent left by
     * getDriveService tell why.
     */
    @JvmStatic
    fun createServiceHolder(context: Context) : DialogBuilder {
        val drive = getDriveService(context)
        val serviceHolder = DialogBuilder()
        serviceHolder.service = drive
        return serviceHolder
    }

    /**
     * Files.delete removes the file permanently instead of moving it to trash. Nothing is
     * returned, so callers learn of failure only through errorCode and errorMessage.
     */
    @JvmStatic
    fun deleteFile(context: JobIntentService?,
                   serviceHolder: DialogBuilder,
                   file: File) {

        errorCode = 0
        errorMessage = ""

        try {
            DialogBuilder.checkService(serviceHolder)
            ((serviceHolder.service) as Drive).files().delete(file.id).execute()
        } catch (e: IllegalStateException) {
            errorCode = 19
            errorMessage = e.message
            if (DialogBuilder.refreshService(serviceHolder, context)) {
                // Try one more time
                deleteFile(null, serviceHolder, file)
            }
        } catch (e: IllegalArgumentException) {
            errorCode = 13
            errorMessage = e.message
        } catch (e: IOException) {
            errorCode = 13
            errorMessage = e.message
        }
    }

    /**
     * Fetches metadata by id with only id, mimeType, name and modifiedTime filled in. createFile
     * and findFilesByName check the mimeType field to tell folders apart.
     */
    @JvmStatic
    fun getFile(context: Context?,
                serviceHolder: DialogBuilder,
                id: String) : File? {

        errorCode = 0
        errorMessage = ""

        try {
            DialogBuilder.checkService(serviceHolder)
            return ((serviceHolder.service) as Drive).files().get(id)
                .setFields("id, mimeType, name, modifiedTime").execute()
        } catch (e: IllegalStateException) {
            errorCode = 19
            errorMessage = e.message
            if (DialogBuilder.refreshService(serviceHolder, context)) {
                // Try one more time
                return getFile(null, serviceHolder, id)
            }
        } catch (e: IllegalArgumentException) {
            errorCode = 13
            errorMessage = e.message
        } catch (e: IOException) {
            errorCode = 13
            errorMessage = e.message
        }
        return null
    }

    /**
     * Downloads the stored bytes by id. Google editor files have no downloadable media, so the API
     * rejects them; that surfaces as an IOException and errorCode 13.
     */
    @JvmStatic
    fun downloadFileContent(context: Context?,
                            serviceHolder: DialogBuilder,
                            file: File) : String?
    {
        errorCode = 0
        errorMessage = ""

        try {
            DialogBuilder.checkService(serviceHolder)
            // The whole content is buffered in memory and then decoded as UTF-8. Bytes that are
            // not valid UTF-8 become replacement characters rather than raising an error.
            val outputStream = ByteArrayOutputStream()
            ((serviceHolder.service) as Drive).files().get(file.id).executeMediaAndDownloadTo(outputStream)
            return outputStream.toString(StandardCharsets.UTF_8.name())
        } catch (e: IllegalStateException) {
            errorCode = 19
            errorMessage = e.message
            if (DialogBuilder.refreshService(serviceHolder, context)) {
                // Try one more time
                return downloadFileContent(null, serviceHolder, file)
            }
        } catch (e: IllegalArgumentException) {
            errorCode = 13
            errorMessage = e.message
        } catch (e: IOException) {
            errorCode = 13
            errorMessage = e.message
        }

        return null
    }

    @JvmStatic
    fun getReaderPermissions(context: Context?,
                             serviceHolder: DialogBuilder,
                             file: File) : ArrayList<String> {

        // Created before the try, so that on an error the emails gathered from pages already read
        // are still returned. A retry returns its own new list instead.
        val permissions = ArrayList<String>()
        errorCode = 0
        errorMessage = ""

        try {
            DialogBuilder.checkService(serviceHolder)

            val fileId = file.id
            // Partial-response selector for the permission fields read below; emailAddress, type,
            // role and deleted are what the filter uses.
            val fields = "permissions(id)," +
                    "permissions(displayName)," +
                    "permissions(type)," +
                    "permissions(emailAddress)," +
                    "permissions(role)," +
                    "permissions(deleted)"
            var result = ((serviceHolder.service) as Drive).permissions().list(fileId).setFields(fields).execute()

            while (true) {
                // Keeps only live user grants with the reader role. For example, a writer, a group
                // reader or a deleted reader entry is skipped.
                for (permission in result.permissions) {
                    if ((permission.deleted != true) &&
                        ("user" == permission.type) &&
                        ("reader" == permission.role)
                    )
                        permissions.add(permission.emailAddress)
                }

                // Pages are fetched with the same field selector until the API returns no next
                // page token.
                val nextPageToken = result.nextPageToken
                if (nextPageToken == null)
                    break
                else
                    result = ((serviceHolder.service) as Drive).permissions().list(fileId).setFields(fields)
                        .setPageToken(nextPageToken).execute()

            }
        } catch (e: IllegalStateException) {
            errorCode = 19
            errorMessage = e.message
            if (DialogBuilder.refreshService(serviceHolder, context)) {
                // Try one more time
                return getReaderPermissions(null, serviceHolder, file)
            }
        } catch (e: IllegalArgumentException) {
            errorCode = 13
            errorMessage = e.message
        } catch (e: IOException) {
            errorCode = 13
            errorMessage = e.message
        }

        return permissions
    }

    /**
     * Lists the files in one parent (root when parentFolder is null) that are not trashed and are
     * not folders, and whose name and mimeType match exactly. Every failure returns an empty list,
     * so an empty result means "no match" only when errorCode is 0.
     */
    @JvmStatic
    fun findFilesByName(
        context: Context?,
        serviceHolder: DialogBuilder,
        name: String,
        mimeType: String,
        parentFolder: File?
    ) : List<File> {
        errorCode = 0
        errorMessage = ""
        try {
            DialogBuilder.checkService(serviceHolder)

            if (parentFolder != null &&
                "application/vnd.google-apps.folder" != parentFolder.mimeType
            ) {
                throw IllegalArgumentException("@parentFolder is not a Folder")
            }
            // Escape backslashes and quotes so values cannot break out of the query literals
            val escapedName = name.replace("\\", "\\\\").replace("'", "\\'")
            // Backslashes are escaped before quotes, because the other order would double the
            // backslash just added for a quote. For example, a'b becomes a\'b in the query.
            val escapedMimeType = mimeType.replace("\\", "\\\\").replace("'", "\\'")
            // With parentFolder null, name a'b and mimeType text/csv, the finished query is:
            // trashed != true and 'root' in parents and mimeType !=
            // 'application/vnd.google-apps.folder' and name = 'a\'b' and mimeType = 'text/csv'.
            var query = ("trashed != true" +
                    " and '" +
                    (if (parentFolder == null) "root" else parentFolder.id) +
                    "' in parents" +
                    " and mimeType != 'application/vnd.google-apps.folder'")
            query = "${query} and name = '$escapedName'"
            query += " and mimeType = '$escapedMimeType'"
            // Reads a single page of results, with each File holding id, mimeType, name and
            // modifiedTime.
            val list = ((serviceHolder.service) as Drive).files().list()
                .setQ(query)
                .setFields("files(id, mimeType, name, modifiedTime)")
                .setSpaces("drive")
                .execute()
            if(list != null) {
                return list.files
            }
        } catch (e: IllegalStateException) {
            errorCode = 19
            errorMessage = e.message
            if (DialogBuilder.refreshService(serviceHolder, context)) {
                // Try one more time
                return findFilesByName(null, serviceHolder, name, mimeType, parentFolder)
            }
        } catch (e: IllegalArgumentException) {
            errorCode = 13
            errorMessage = e.message
        } catch (e: IOException) {
            errorCode = 13
            errorMessage = e.message
        }

        // Empty list for every path that does not return the response's files.
        return ArrayList<File>(0)
    }

    /**
     * Searches the root for non-trashed folders with the fixed app folder name. More than one may
     * come back, since createAppFolder never checks for duplicates. An empty list means none were
     * found or a call failed, and errorCode tells the two apart.
     */
    @JvmStatic
    fun findAppFolders(serviceHolder: DialogBuilder, context: Context?) : List<File> {
        errorCode = 0
        errorMessage = ""

        try {
            DialogBuilder.checkService(serviceHolder)
            val parentFolderId = "root"

            var query = ("trashed != true and " +
                    "mimeType = 'application/vnd.google-apps.folder' and " +
                    "'$parentFolderId' in parents")
            query += (" and name = 'SmartTruckRoute'")

            // No fields selector is set, so each File carries the API's default fields.
            val list = ((serviceHolder.service) as Drive).files().list()
                .setQ(query)
                .setSpaces("drive")
                .execute()
            if (list != null) {
                val files = list.files
                if(files != null) {
                    return files
                }
            }
        } catch (e: IllegalStateException) {
            errorCode = 19
            errorMessage = e.message
            if (DialogBuilder.refreshService(serviceHolder, context)) {
                // Try one more time
                return findAppFolders(serviceHolder, null)
            }
        } catch (e: IllegalArgumentException) {
            errorCode = 13
            errorMessage = e.message
        } catch (e: IOException) {
            errorCode = 13
            errorMessage = e.message
        }

        return ArrayList<File>(0)
    }

    /**
     * Returns the stored consent intent and clears it in the finally block, after the value has
     * been read. Each intent is therefore handed out once, and a second call returns null until
     * another authorization needs a resolution.
     */
    @JvmStatic
    fun takeResolutionIntent(): PendingIntent? {
        try {
            return resolutionIntent
        } finally {
            resolutionIntent = null
        }
    }

    /**
     * Writes requestContent into the spreadsheet whose id is path and returns the raw HTTP
     * response without parsing it. It returns null on failure.
     */
    @JvmStatic
    fun executeRequest(context: Context?, sheetsClientHolder: SheetsClientHolder, path: String,
                       requestContent: ValueRange) : HttpResponse? {

        errorCode = 0
        errorMessage = ""

        try {
            // Unlike the Drive operations, this checks a SheetsClientHolder. An
            // IllegalStateException from here or from the request goes to the re-authorization
            // branch below.
            SheetsClientHolder.requireSheetsClient(sheetsClientHolder)
            val client = sheetsClientHolder.sheetsClient
            val requestHolder = SheetsClientHolder()
            requestHolder.sheetsClient = client

            // The values are written from the first cell of the sheet, as they are given.
            val request = requestHolder.sheetsClient.spreadsheets().values().update(path, "A1", requestContent)
            // RAW stores the values exactly as sent. Text such as =SUM(A1:A2) or 1/2 therefore
            // stays text and is not turned into a formula, a number or a date.
            request.setValueInputOption("RAW")
            return request.executeUnparsed()

        } catch (e: IllegalStateException) {
            errorCode = 19
            errorMessage = e.message
            // Recovery drops the cached token, authorizes again through getDriveClient and retries
            // with the new client. The retry passes a null context, so a second failure skips this
            // block, which limits it to one retry. When getDriveClient returns null, the errorCode
            // and errorMessage it set remain, for example 6 when consent is needed.
            context?.let {
                clearAccessToken(it)
                val sheetsClient = getDriveClient(it)
                if (sheetsClient != null) {
                    sheetsClientHolder.sheetsClient = sheetsClient
                    // Try one more time
                    return executeRequest(null, sheetsClientHolder, path, requestContent)
                }
            }
        } catch (e: IllegalArgumentException) {
            errorCode = 13
            errorMessage = e.message
        } catch (e: IOException) {
            errorCode = 13
            errorMessage = e.message
        }

        return null
    }

    /**
     * Reads the authorization result carried by the given intent and returns true only when
     * drive.file was granted. No token is stored on success; a token is cached only by a later
     * getDriveService or getDriveClient call.
     */
    @JvmStatic
    fun handleAuthorizationResult(context: Context, signInPendingIntent: Intent?) : Boolean {

        if (signInPendingIntent == null) {
            errorCode = 13
            errorMessage = "signInPendingIntent is null"
        } else try {
            val authorizationResult = Identity.getAuthorizationClient(context)
                .getAuthorizationResultFromIntent(signInPendingIntent)
            // A result that still needs resolution drops the cached token, so the next request for
            // a service goes through authorization again.
            if (authorizationResult.hasResolution()) {
                accessToken = null
                errorCode = 6
                errorMessage = "Resolution required"
            } else {
                // The local named accessToken holds the granted scopes and hides the field of the
                // same name. For example, a grant of only the email scope leaves the loop and ends
                // with errorCode 8.
                val accessToken = authorizationResult.grantedScopes
                for (scope in accessToken) {
                    if ("https://www.googleapis.com/auth/drive.file" == scope) {
                        errorCode = 0
                        errorMessage = ""
                        return true
                    }
                }
                errorCode = 8
                errorMessage = "Unknown error"
            }
        } catch (e: ApiException) {
            // When the intent cannot be read as an authorization result, ApiException is thrown;
            // its status code and status message are passed on.
            errorCode = e.statusCode
            errorMessage = e.status.statusMessage
        }

        return  false
    }

    /**
     * Replaces the file's content with all of contentBytes and leaves its metadata unchanged. The
     * content type is null, and the returned File holds only modifiedTime.
     */
    @JvmStatic
    fun updateFileContent(context: Context?,
                          serviceHolder: DialogBuilder,
                          file: File,
                          contentBytes: ByteArray): File? {
        errorCode = 0
        errorMessage = ""
        try {
            DialogBuilder.checkService(serviceHolder)
            return ((serviceHolder.service) as Drive).files()
                .update(file.id,
                    null,
                    ByteArrayContent(null,
                        contentBytes, 0,
                        contentBytes.size))
                .setFields("modifiedTime").execute()
        } catch (e: IllegalStateException) {
            errorCode = 19
            errorMessage = e.message
            if (DialogBuilder.refreshService(serviceHolder, context)) {
                // Try one more time
                return updateFileContent(null, serviceHolder, file, contentBytes)
            }
        } catch (e: IllegalArgumentException) {
            errorCode = 13
            errorMessage = e.message
        } catch (e: IOException) {
            errorCode = 13
            errorMessage = e.message
        }
        return null
    }

    /**
     * Pages through the file's permissions looking for the first live user permission with
     * emailAddress. If no page has one, a user reader permission is created; otherwise the role of
     * the found permission is sent back in an update.
     */
    @JvmStatic
    fun shareFileWithEmail(
        context: Context?,
        serviceHolder: DialogBuilder,
        file: File,
        emailAddress: String
    ) {
        errorCode = 0
        errorMessage = ""
        try {
            DialogBuilder.checkService(serviceHolder)
            val fileId = file.id
            val fields = "permissions(id)," +
                    "permissions(type)," +
                    "permissions(emailAddress)," +
                    "permissions(role)," +
                    "permissions(deleted)"

            var result = ((serviceHolder.service) as Drive).permissions().list(fileId).setFields(fields).execute()
            while (true) {
                // Reset on each page, so a match is looked for again after every page fetch.
                var permissionToUpdate: Permission? = null
                for (permission in result.permissions) {
                    if ((permission?.deleted != true) &&
                        ("user" == permission?.type) &&
                        (emailAddress == permission?.emailAddress)
                    ) {
                        permissionToUpdate = permission
                        break
                    }
                }
                val nextPageToken = result.nextPageToken
                // No match on this page: the reader grant is created only after the last page has
                // been checked; until then the next page is fetched.
                if (permissionToUpdate == null) {
                    if (nextPageToken == null) {
                        val permissionToUpdate2 =
                            Permission()
                                .setType("user")
                                .setEmailAddress(emailAddress)
                                .setRole("reader")

                        ((serviceHolder.service) as Drive).permissions().create(fileId, permissionToUpdate2).execute()
                        break
                    } else {
                        result = ((serviceHolder.service) as Drive).permissions().list(fileId).setFields(fields)
                            .setPageToken(nextPageToken).execute()
                    }
                } else {
                    // An existing role is kept, so a matching writer stays a writer, and only a
                    // missing role becomes reader. The update body carries nothing but the role.
                    if (permissionToUpdate.role == null) {
                        permissionToUpdate.setRole("reader")
                    }
                    ((serviceHolder.service) as Drive).permissions().update(fileId, permissionToUpdate.id, Permission().setRole(permissionToUpdate.role)).execute()
                    break
                }
            }
        } catch (e: IllegalStateException) {
            errorCode = 19
            errorMessage = e.message
            if (DialogBuilder.refreshService(serviceHolder, context)) {
                // Try one more time
                shareFileWithEmail(null, serviceHolder, file, emailAddress)
            }
        } catch (e: IllegalArgumentException) {
            errorCode = 13
            errorMessage = e.message
        } catch (e: IOException) {
            errorCode = 13
            errorMessage = e.message
        }
    }

    /**
     * Deletes live permission entries whose emailAddress equals the given one, whatever their type
     * or role. The inner loop stops at the first match, so each page removes at most one entry.
     */
    @JvmStatic
    fun removeSharePermission(
        context: Context?,
        serviceHolder: DialogBuilder,
        file: File,
        emailAddress: String
    ) {
        errorCode = 0
        errorMessage = ""
        try {
            DialogBuilder.checkService(serviceHolder)
            val fileId = file.id
            val fields = "permissions(id)," +
                    "permissions(emailAddress)," +
                    "permissions(deleted)"

            var result = ((serviceHolder.service) as Drive).permissions().list(fileId).setFields(fields).execute()
            while (true) {
                var permissionID: String? = null
                for (permission in result.permissions) {
                    if ((emailAddress == permission.emailAddress) &&
                        (permission.deleted != true)
                    ) {
                        permissionID = permission.id
                        break
                    }
                }
                val nextPageToken = result.nextPageToken
                // A matching permission is removed on every page
                if (permissionID != null) {
                    ((serviceHolder.service) as Drive).permissions().delete(fileId, permissionID).execute()
                }
                if (nextPageToken == null)
                    break
                else
                    result = ((serviceHolder.service) as Drive).permissions().list(fileId).setFields(fields)
                        .setPageToken(nextPageToken).execute()
            }
        } catch (e: IllegalStateException) {
            errorCode = 19
            errorMessage = e.message
            if (DialogBuilder.refreshService(serviceHolder, context)) {
                // Try one more time
                removeSharePermission(null, serviceHolder, file, emailAddress)
            }
        } catch (e: IllegalArgumentException) {
            errorCode = 13
            errorMessage = e.message
        } catch (e: IOException) {
            errorCode = 13
            errorMessage = e.message
        }
    }

    /**
     * Clears only the platform credential state. accessToken stays cached until clearAccessToken
     * is called.
     * It blocks until the state is cleared, so the services call it off the main thread.
     */
    @JvmStatic
    fun clearCredentialState(context: Context) = runBlocking {
        // clearCredentialState is a suspend call; runBlocking waits for it, so this method returns
        // only after it completes and yields its Unit result.
        val clearRequest = ClearCredentialStateRequest()
        val credentialManager = CredentialManager.Companion.create(context)
        credentialManager.clearCredentialState(clearRequest)
    }
}
