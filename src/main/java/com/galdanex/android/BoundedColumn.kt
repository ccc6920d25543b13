/*
 * A LinearLayout that caps its width: when the parent offers more than maxWidth pixels, it
 * measures at exactly maxWidth; otherwise the parent's spec passes through unchanged.
 */
package com.galdanex.android

import android.content.Context
import android.widget.LinearLayout

internal class BoundedColumn(context: Context, private val maxWidth: Int) : LinearLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = MeasureSpec.getSize(widthMeasureSpec)
        super.onMeasure(
            if (available > maxWidth) MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY)
            else widthMeasureSpec,
            heightMeasureSpec
        )
    }
}
