// Stand-in for Firebase Cloud Storage (not served by any registry here): uploads are copied into a
// local folder and download URLs are file: URIs that MediaPlayer can open. The folder is the
// system property "guardian.storage.dir" if set, else <java.io.tmpdir>/guardian-storage.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.io.File

class FirebaseStorage private constructor() {

    /** The local folder that holds every uploaded object, at the object's path. */
    val rootFolder: File
        get() = File(System.getProperty("guardian.storage.dir") ?: File(System.getProperty("java.io.tmpdir"), "guardian-storage").path)

    val reference: StorageReference get() = StorageReference(this, "")

    /** Test hook: deletes every uploaded object. */
    fun clearAll() {
        rootFolder.deleteRecursively()
    }

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(val storage: FirebaseStorage, val path: String) {

    private val file: File get() = File(storage.rootFolder, path)

    fun child(pathString: String): StorageReference {
        val joined = (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/")
        return StorageReference(storage, joined)
    }

    /** Copies the local file at [uri] (a file: URI) to this object's place in the storage folder. */
    fun putFile(uri: Uri, metadata: StorageMetadata): Task<UploadResult> =
        try {
            require(path.isNotEmpty()) { "Cannot upload to the root reference." }
            val source = uri.path?.takeIf { uri.scheme == "file" }?.let(::File)
                ?: throw FirebaseException("Only file: URIs can be uploaded here: $uri")
            if (!source.isFile) throw FirebaseException("The file to upload does not exist: $source")
            val target = file
            target.parentFile?.mkdirs()
            source.copyTo(target, overwrite = true)
            Tasks.forResult(UploadResult())
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    /** A file: URI of the uploaded object; fails when nothing was uploaded at this path. */
    val downloadUrl: Task<Uri>
        get() {
            val target = file
            return if (path.isNotEmpty() && target.isFile) Tasks.forResult(Uri.fromFile(target))
            else Tasks.forException(FirebaseException("Object does not exist at location: $path"))
        }
}

/** What a finished upload reports. */
class UploadResult internal constructor()

class StorageMetadata private constructor(contentType: String?) {
    class Builder {
        private var contentType: String? = null

        fun setContentType(contentType: String?): Builder = apply { this.contentType = contentType }

        fun build(): StorageMetadata = StorageMetadata(contentType)
    }
}
