/*
 * Stand-in for the cropper's `options { }` builder, which android-image-cropper 4.5.0 no longer
 * has. It hands the settings on to that library's CropImageContractOptions and CropImageOptions.
 */
package com.canhub.cropper

fun options(block: CropOptions.() -> Unit): CropImageContractOptions =
    CropImageContractOptions(null, CropOptions().apply(block).cropImageOptions)

class CropOptions {
    val cropImageOptions = CropImageOptions()

    fun setFixAspectRatio(fixAspectRatio: Boolean) {
        cropImageOptions.fixAspectRatio = fixAspectRatio
    }

    fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) {
        cropImageOptions.aspectRatioX = aspectRatioX
        cropImageOptions.aspectRatioY = aspectRatioY
    }

    fun setCropShape(cropShape: CropImageView.CropShape) {
        cropImageOptions.cropShape = cropShape
    }

    fun setImageSource(includeGallery: Boolean, includeCamera: Boolean) {
        cropImageOptions.imageSourceIncludeGallery = includeGallery
        cropImageOptions.imageSourceIncludeCamera = includeCamera
    }
}
