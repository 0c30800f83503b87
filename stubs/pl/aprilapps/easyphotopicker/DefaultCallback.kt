// Stand-in for the EasyImage photo picker library's DefaultCallback (see EasyImage.kt).
package pl.aprilapps.easyphotopicker

abstract class DefaultCallback : EasyImage.Callbacks {
    override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {}

    override fun onCanceled(source: EasyImage.ImageSource?, type: Int) {}
}
