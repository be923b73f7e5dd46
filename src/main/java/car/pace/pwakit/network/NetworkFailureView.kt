package car.pace.pwakit.network

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.polsat.stacjeneso.R

/**
 * Shown instead of the web page when it could not be loaded; holds a retry button.
 */
class NetworkFailureView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    fun setButtonClickListener(listener: () -> Unit) {
        findViewById<View>(R.id.retry_button).setOnClickListener { listener() }
    }
}
