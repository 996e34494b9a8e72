// Stand-in for Anko's view property: textColorResource sets a TextView's colour from a colour
// resource. It is write-only, like the library's: reading it throws.
package org.jetbrains.anko

import android.widget.TextView
import androidx.core.content.ContextCompat

var TextView.textColorResource: Int
    get() = throw UnsupportedOperationException("textColorResource has no getter")
    set(value) = setTextColor(ContextCompat.getColor(context, value))
