package com.ixrotix.base.util

import android.content.Context

object PViewUtil {
    fun convertDpToPixel(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density
}
