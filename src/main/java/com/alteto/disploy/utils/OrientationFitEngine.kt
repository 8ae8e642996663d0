package com.alteto.disploy.utils

import android.graphics.Matrix
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Orientation ("Landscape" / "Portrait") and resolution fitting ("Fit" / "Fill" / "Stretch") for
 * the views and the video surface of a section box.
 */
object OrientationFitEngine {

    enum class Fit { FIT, FILL, STRETCH }

    /** "fill" -> FILL, "stretch" -> STRETCH, anything else (or null) -> FIT; case-insensitive. */
    fun parseFit(resolutionName: String?): Fit {
        val r = resolutionName.orEmpty().lowercase()
        return when {
            "fill" in r -> Fit.FILL
            "stretch" in r -> Fit.STRETCH
            else -> Fit.FIT
        }
    }

    fun imageScaleType(fit: Fit): ImageView.ScaleType = when (fit) {
        Fit.FIT -> ImageView.ScaleType.FIT_CENTER
        Fit.FILL -> ImageView.ScaleType.CENTER_CROP
        Fit.STRETCH -> ImageView.ScaleType.FIT_XY
    }

    private fun isPortrait(orientation: String?) = orientation?.trim().equals("portrait", ignoreCase = true)

    /**
     * Portrait: the view is laid out boxH x boxW, centered, and rotated 90° about its center so it
     * fills the box. Landscape (or null): no rotation, MATCH_PARENT both ways.
     */
    fun applyViewOrientation(view: View, boxW: Float, boxH: Float, orientation: String?) {
        val lp = view.layoutParams ?: FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        if (isPortrait(orientation)) {
            lp.width = boxH.toInt()
            lp.height = boxW.toInt()
            (lp as? FrameLayout.LayoutParams)?.gravity = Gravity.CENTER
            view.rotation = 90f
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            view.rotation = 0f
        }
        view.layoutParams = lp
    }

    /**
     * Sets the TextureView transform so the video is fit (letterboxed), filled (cropped) or
     * stretched in the view, rotated 90° for portrait. An unknown video size leaves it as is.
     */
    fun applyVideoTransform(
        textureView: TextureView, boxW: Float, boxH: Float,
        videoW: Int?, videoH: Int?, orientation: String?, resolutionName: String?,
    ) {
        if (videoW == null || videoH == null || videoW <= 0 || videoH <= 0) return
        // The TextureView stretches the frame to its own size; that is the box unless laid out otherwise.
        val vw = textureView.width.takeIf { it > 0 }?.toFloat() ?: boxW
        val vh = textureView.height.takeIf { it > 0 }?.toFloat() ?: boxH
        if (vw <= 0f || vh <= 0f) return
        val portrait = isPortrait(orientation)
        // The content as it appears on screen: rotated content swaps width and height.
        val cw = (if (portrait) videoH else videoW).toFloat()
        val ch = (if (portrait) videoW else videoH).toFloat()
        val (dw, dh) = when (parseFit(resolutionName)) {
            Fit.STRETCH -> vw to vh
            Fit.FIT -> minOf(vw / cw, vh / ch).let { cw * it to ch * it }
            Fit.FILL -> maxOf(vw / cw, vh / ch).let { cw * it to ch * it }
        }
        val cx = vw / 2f
        val cy = vh / 2f
        val m = Matrix()
        if (portrait) {
            // Before the 90° turn the frame must be dh wide and dw tall.
            m.setScale(dh / vw, dw / vh, cx, cy)
            m.postRotate(90f, cx, cy)
        } else {
            m.setScale(dw / vw, dh / vh, cx, cy)
        }
        textureView.setTransform(m)
    }
}
