/*
 * Builds output file names stamped with the current time in milliseconds. Cache paths go under the
 * app's external cache directory. Saved video, audio, GIF and image paths go under a JJ folder on
 * external storage, which is created first if it is missing. Two calls for the same kind within
 * the same millisecond yield the same name.
 */
package mah.production.ve.utils

import android.content.Context
import android.os.Environment
import java.io.File

object FilesUtils {
    const val fileRootPath = "JJ"

    /**
     * Only this method returns a File rather than an absolute path string.
     */
    fun genOutVideoCacheFilesTxt(context: Context): File {
        return File(context.externalCacheDir, "files_" + System.currentTimeMillis() + ".txt")
    }

    fun genOutVideoCacheMp4Path(context: Context): String {
        return File(context.externalCacheDir, "SC-" + System.currentTimeMillis() + ".mp4").absolutePath
    }

    fun genOutVideoCacheTsPath(context: Context): String {
        return File(context.externalCacheDir, "SC-" + System.currentTimeMillis() + ".ts").absolutePath
    }

    /**
     * The folder is created with its parents on first use, but the file itself is not created.
     */
    fun genOutVideoFilePath(): String {
        val file = File(Environment.getExternalStorageDirectory(), "$fileRootPath/video/")
        if (!file.exists()) file.mkdirs()
        return File(file, "SC-" + System.currentTimeMillis() + ".mp4").absolutePath
    }

    fun genOutMp3FilePath(): String {
        val file = File(Environment.getExternalStorageDirectory(), "$fileRootPath/mp3/")
        if (!file.exists()) file.mkdirs()
        return File(file, "SC-" + System.currentTimeMillis() + ".mp3").absolutePath
    }

    fun genOutGifFilePath(): String {
        val file = File(Environment.getExternalStorageDirectory(), "$fileRootPath/gif/")
        if (!file.exists()) file.mkdirs()
        return File(file, "SC-" + System.currentTimeMillis() + ".gif").absolutePath
    }

    fun genOutImageFilePath(): String {
        val file = File(Environment.getExternalStorageDirectory(), "$fileRootPath/image/")
        if (!file.exists()) file.mkdirs()
        return File(file, "SC-" + System.currentTimeMillis() + ".png").absolutePath
    }
}
