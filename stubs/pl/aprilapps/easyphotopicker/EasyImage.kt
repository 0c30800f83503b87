// Stand-in for the EasyImage photo picker library, which no registry here serves. Only the members
// the app calls: openGallery starts the system picker for a result, handleActivityResult copies the
// picked item into a file and hands it to the callbacks.
package pl.aprilapps.easyphotopicker

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import java.io.File

object EasyImage {
    private const val REQUEST_GALLERY = 0x3472

    enum class ImageSource { GALLERY }

    interface Callbacks {
        fun onImagePickerError(e: Exception?, source: ImageSource?, type: Int)
        fun onImagePicked(imageFile: File?, source: ImageSource?, type: Int)
        fun onCanceled(source: ImageSource?, type: Int)
    }

    /** The caller's type for the pick under way; it comes back with the result. */
    private var pendingType = 0

    fun openGallery(fragment: Fragment, type: Int) {
        pendingType = type
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        fragment.startActivityForResult(intent, REQUEST_GALLERY)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity, callbacks: Callbacks) {
        if (requestCode != REQUEST_GALLERY) return
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(ImageSource.GALLERY, pendingType)
            return
        }
        try {
            val file = File(activity.cacheDir, "picked_" + System.currentTimeMillis() + ".jpg")
            activity.contentResolver.openInputStream(data!!.data!!)!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            callbacks.onImagePicked(file, ImageSource.GALLERY, pendingType)
        } catch (e: Exception) {
            callbacks.onImagePickerError(e, ImageSource.GALLERY, pendingType)
        }
    }
}
