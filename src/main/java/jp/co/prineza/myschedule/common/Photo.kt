/*
 * Prepares image input: it creates an empty timestamped JPEG in the app's external Pictures
 * directory, builds a camera intent that writes into it, copies a picked content or file URI into
 * that same directory, and assembles a chooser of gallery, file picker and camera. Every path that
 * writes a file first empties the Pictures directory with FileUtils.clearDirectory, so only the
 * latest prepared or copied picture is kept there. Failures come back as null or as a Tuple2
 * status code.
 */
package jp.co.prineza.myschedule.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import jp.co.prineza.myschedule.dto.Tuple2
import jp.co.prineza.myschedule.model.util.FileUtils
import jp.co.prineza.myschedule.model.util.UiUtils

class Photo {

    /**
     * Returns null when no target file was created. From Android N the file is exposed through a
     * FileProvider whose authority is the package name plus ".fileprovider", and the camera app
     * gets write permission on it. Older versions pass a plain file URI.
     */
    fun createCameraIntent(context: Context, photoFile: File?): Intent? {
        if (photoFile == null) {
            return null
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    photoFile
                )
            )
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
        }
        return intent
    }

    fun createPhotoFilePath(context: Context): File? {
        return try {
            createFileInExternalDir(context, photoFileName())
        } catch (e: IOException) {
            null
        }
    }

    /**
     * The name is built from the current time in yyyyMMdd_HHmmss form, so it changes at most once
     * per second.
     */
    private fun photoFileName(): String {
        return "MICEnavi_" + SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + ".jpg"
    }

    /**
     * Returns null for an empty name, unmounted storage, a missing or uncreatable directory, or
     * when createNewFile reports that the file already exists. An IOException from createNewFile
     * propagates to the caller.
     */
    @Throws(IOException::class)
    fun createFileInExternalDir(context: Context, fileName: String?): File? {
        if (fileName.isNullOrEmpty()) {
            return null
        }
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
            return null
        }
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // Deletes earlier photos before creating the new one, so a File returned by an earlier
        // call may no longer exist.
        FileUtils.clearDirectory(dir)
        // mkdirs returns false for a directory that already exists, so isDirectory is the fallback
        // that still accepts it.
        if (null == dir || !(dir.mkdirs() || dir.isDirectory)) {
            return null
        }
        val photo = File(dir, fileName)
        return if (photo.createNewFile()) {
            photo
        } else {
            null
        }
    }

    companion object {
        @JvmStatic
        fun getContentToExternalPicture(context: Context, contentUri: Uri): Tuple2<Int, File?> {
            // Status codes are -2 when storage is not mounted or the copy throws IOException, -1
            // for a scheme other than content or file, and 0 with the copied file on success.
            if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
                return Tuple2.of(-2, null)
            }
            if (!("content" == contentUri.scheme || "file" == contentUri.scheme)) {
                return Tuple2.of(-1, null)
            }
            val fileName = FileUtils.getFileName(context, contentUri)
            // Keeps only the last path segment, so a/b.jpg becomes b.jpg. An empty, "." or ".."
            // name falls back to a generated timestamp name, so the target never resolves to the
            // directory itself or its parent.
            val baseName = File(fileName).name
            val photoName = if (baseName.isEmpty() || baseName == "." || baseName == "..") Photo().photoFileName() else baseName
            return try {
                //一時ディレクトリを空にしてからコピー
                val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                FileUtils.clearDirectory(dir)
                val photo = File(dir, photoName)
                FileUtils.copyUriToUri(context, contentUri, Uri.fromFile(photo))
                Tuple2.of(0, photo)
            } catch (e: IOException) {
                Tuple2.of(-2, null)
            }
        }

        @JvmStatic
        fun showFooterOfGetPicturePdf(
            context: Context,
            chooserText: String?,
            isPermitCamera: Boolean,
            canAddDoc: Boolean = false
        ): Tuple2<Intent?, File?> {
            // The picker accepts images and PDF. With canAddDoc it also accepts Word, PowerPoint
            // and Excel files in both their legacy and Open XML types.
            val fileIntent =
                UiUtils.createIntentGetMimeTypeFile(
                    if(canAddDoc)
                        arrayOf("image/*", "application/pdf", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                            "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                            "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                        else arrayOf("image/*", "application/pdf")
                    )
            // photo stays null unless camera permission is given and a file was created.
            // createCameraIntent returns null only for a null file, so a non-null photo means the
            // camera entry was offered, and the caller needs that file to read the captured image.
            var photo: File? = null
            //ギャラリー
            val galleryIntent = Intent(Intent.ACTION_PICK).apply {
                type = "image/*"
            }
            //ファイル選択・写真をchooserから選択
            val intent = Intent.createChooser(galleryIntent, chooserText ?: "")
            //カメラ権限があればカメラアプリとファイル選択を追加、なければファイル選択のみ
            val intentList = if (isPermitCamera) {
                photo = Photo().createPhotoFilePath(context)
                val cameraIntent = Photo().createCameraIntent(context, photo)
                if (cameraIntent != null) {
                    arrayOf(cameraIntent, fileIntent)
                } else {
                    arrayOf(fileIntent)
                }
            } else {
                arrayOf(fileIntent)
            }
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList)
            return Tuple2.of(intent, photo)
        }
    }
}
