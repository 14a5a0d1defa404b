/*
 * Runs a capture flow in three steps. It checks or requests the camera permission, launches the
 * system capture intent with an output file of its own, then reads that file when the result comes
 * back. The file's path is kept in capturePath from startCapture to onActivityResult, because the
 * returned intent is not read. Every branch ends in finish, whether it posts a result, fails or is
 * cancelled.
 */
package com.rensafen.simplelife.shot

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.rensafen.simplelife.common.ToastUtil
import com.tencent.qcloud.ugckit.basic.UGCKitResult
import com.tencent.qcloud.ugckit.module.ImageFile
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records a video (mode 0) or takes a photo (mode 1) with the device's camera app. The result is
 * posted on EventBus: a UGCKitResult (video and its first-frame cover) or an ImageFile (photo).
 * The screen has no view of its own and closes when the camera app returns.
 */
class VideoRecordActivity : AppCompatActivity() {

    companion object {
        const val MODE_VIDEO = 0
        /**
         * Intent key for the mode; any value other than MODE_VIDEO means photo.
         */
        private const val EXTRA_MODE = "mode"
        private const val REQUEST_CAPTURE = 1001
        private const val REQUEST_CAMERA_PERMISSION = 1002
        /**
         * Must match the authority of the app's FileProvider, or getUriForFile fails.
         */
        private const val AUTHORITY = "com.rensafen.simplelife.fileprovider"

        fun startIntent(activity: Activity, mode: Int = MODE_VIDEO) {
            val intent = Intent(activity, VideoRecordActivity::class.java)
            intent.putExtra(EXTRA_MODE, mode)
            activity.startActivity(intent)
        }
    }

    private var mode = MODE_VIDEO
    private var capturePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mode = intent.getIntExtra(EXTRA_MODE, MODE_VIDEO)
        // If the permission is already granted, capture starts now; otherwise the answer arrives
        // in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCapture()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA_PERMISSION) return
        // An empty result, as from an interrupted request, counts as a refusal.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCapture()
        } else {
            ToastUtil.showToast("没有相机权限")
            finish()
        }
    }

    private fun startCapture() {
        val video = mode == MODE_VIDEO
        val intent = Intent(if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
        // When no app can handle the intent, the screen closes after a toast.
        if (intent.resolveActivity(packageManager) == null) {
            ToastUtil.showToast("没有可用的相机")
            finish()
            return
        }
        val file = newFile(if (video) "VID_" else "IMG_", if (video) ".mp4" else ".jpg")
        // Kept because the camera app writes to this file and onActivityResult reads it back
        // through this path.
        capturePath = file.absolutePath
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, AUTHORITY, file))
        // Lets the camera app read and write the content URI it is given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_CAPTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CAPTURE) return
        // A cancel posts nothing and shows no toast.
        if (resultCode == Activity.RESULT_OK) {
            // An error while saving the cover or posting the result shows a toast, and the screen
            // still closes.
            try {
                if (mode == MODE_VIDEO) onVideo() else onPhoto()
            } catch (e: Exception) {
                e.printStackTrace()
                ToastUtil.showToast("保存失败")
            }
        }
        finish()
    }

    private fun onVideo() {
        val file = outputFile() ?: return
        // An empty file posts nothing and shows no toast.
        if (file.length() == 0L) return
        val cover = saveCover(file)
        EventBus.getDefault().post(UGCKitResult().apply {
            outputPath = file.absolutePath
            coverPath = cover
        })
    }

    private fun onPhoto() {
        val file = outputFile() ?: return
        if (file.length() == 0L) return
        EventBus.getDefault().post(ImageFile().apply { filePath = file.absolutePath })
    }

    /**
     * The first frame of the video as a JPEG next to it; null when no frame can be read.
     */
    private fun saveCover(video: File): String? {
        val retriever = MediaMetadataRetriever()
        val frame = try {
            retriever.setDataSource(video.absolutePath)
            // Asks for the frame at time 0, in microseconds.
            retriever.getFrameAtTime(0)
        } catch (e: Exception) {
            null
        } finally {
            // The retriever is released whether or not a frame was read. A null from either branch
            // makes the cover null.
            retriever.release()
        } ?: return null
        // Example: VID_x.mp4 gives VID_x_cover.jpg in the same folder.
        val cover = File(video.parentFile, video.nameWithoutExtension + "_cover.jpg")
        // JPEG quality 80; use closes the stream even if compress throws.
        FileOutputStream(cover).use { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return cover.absolutePath
    }

    private fun outputFile(): File? = capturePath?.let { File(it) }

    private fun newFile(prefix: String, suffix: String): File {
        // Uses the external cache when there is one, else the internal cache; neither needs a
        // storage permission.
        val dir = File(externalCacheDir ?: cacheDir, "record")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // Locale.US keeps the digits ASCII whatever the device language.
        val name = prefix + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + suffix
        return File(dir, name)
    }
}
