package com.alteto.disploy.utils

import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.alteto.disploy.data.model.MediaItem

/**
 * Binds a text item: still text in the text view, or a scrolling single line in the marquee.
 * The text box's own visibility is left to the caller.
 */
object TextAsset {

    /** Scrolling line height as a share of the box height. */
    private const val SCROLL_SIZE = 0.3f

    /** Still (possibly multi-line) text height as a share of the box height. */
    private const val STATIC_SIZE = 0.12f

    fun bind(textBox: FrameLayout, textView: TextView, textScroll: MarqueeTextView, item: MediaItem, boxH: Float) {
        // A portrait box is laid out rotated (boxH x boxW), so its own height is the one that counts.
        val h = textBox.layoutParams?.height?.takeIf { it > 0 }?.toFloat() ?: boxH
        val text = item.fileType.orEmpty()
        if (item.isScroll) {
            textView.visibility = View.GONE
            textScroll.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * SCROLL_SIZE)
            textScroll.text = text
            textScroll.visibility = View.VISIBLE
            textScroll.startScroll()
        } else {
            textScroll.stop()
            textScroll.visibility = View.GONE
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * STATIC_SIZE)
            textView.text = text
            textView.visibility = View.VISIBLE
        }
    }
}
