/*
 * Turns a button into its own loading indicator: showProgress disables it, saves and blanks its
 * label and, in a RelativeLayout, adds a tinted indeterminate spinner over it; hideProgress
 * re-enables it, hides that spinner and restores the label.
 */
package car.pace.pwakit.network

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.polsat.stacjeneso.R

class ProgressButton(context: Context, attrs: AttributeSet) : AppCompatButton(context, attrs) {

    private var progressBar: ProgressBar? = null
    private var originalText = text.toString()
    private val appContext: Context = context

    fun showProgress() {
        isEnabled = false
        // Outside a RelativeLayout the button is only disabled and keeps its label, since the
        // placement rules below need RelativeLayout parameters.
        if (parent !is RelativeLayout) return
        originalText = text.toString()
        text = ""
        progressBar = ProgressBar(appContext).apply {
            isIndeterminate = true
            with(indeterminateDrawable) {
                setColorFilter(ContextCompat.getColor(this@ProgressButton.context, R.color.progressIndicator), PorterDuff.Mode.MULTIPLY)
            }
            // The spinner is square, with a side of the button's current height less
            // sizeReduction: a 120 px button gives 105 px.
            layoutParams = RelativeLayout.LayoutParams(this@ProgressButton.height - sizeReduction, this@ProgressButton.height - sizeReduction).apply {
                addRule(RelativeLayout.ALIGN_TOP, this@ProgressButton.id)
                addRule(RelativeLayout.ALIGN_BOTTOM, this@ProgressButton.id)
                addRule(RelativeLayout.CENTER_HORIZONTAL, this@ProgressButton.id)
            }
            (this@ProgressButton.parent as ViewGroup).addView(this)
        }
    }

    fun hideProgress() {
        isEnabled = true
        progressBar?.visibility = INVISIBLE
        progressBar = null
        text = originalText
    }

    companion object {
        private var sizeReduction = 15
    }

}
