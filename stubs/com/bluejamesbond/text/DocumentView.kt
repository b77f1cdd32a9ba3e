// Stand-in for the DocumentView library, which is not served: a TextView that justifies its text
// between words.
package com.bluejamesbond.text

import android.content.Context
import android.text.Layout
import android.util.AttributeSet
import android.widget.TextView

class DocumentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        TextView(context, attrs, defStyleAttr) {
    init {
        justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
    }
}
