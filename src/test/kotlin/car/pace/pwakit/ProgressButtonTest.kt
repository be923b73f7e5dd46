/*
 * Checks ProgressButton's progress state inside a RelativeLayout. showProgress disables the
 * button, clears its text and shows a ProgressBar added to the same parent right after it.
 * hideProgress restores "Pay" and the enabled state and makes the spinner INVISIBLE rather than
 * removing it.
 */
package car.pace.pwakit

import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import car.pace.pwakit.network.ProgressButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgressButtonTest {

    @Test
    fun showsAndHidesSpinner() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val parent = RelativeLayout(activity)
        val button = ProgressButton(activity, Robolectric.buildAttributeSet().build()).apply { text = "Pay" }
        parent.addView(button, RelativeLayout.LayoutParams(200, 100))
        // The parent is measured and laid out at exactly 400×400 before showProgress, so the
        // button already has its 200×100 size when the spinner's height is checked.
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 400, 400)

        button.showProgress()
        // The spinner is found only by position, as the parent's child at index 1.
        val spinner = parent.getChildAt(1) as ProgressBar
        assertFalse(button.isEnabled)
        assertEquals("", button.text.toString())
        assertEquals(View.VISIBLE, spinner.visibility)
        assertEquals(85, spinner.layoutParams.height)

        button.hideProgress()
        assertTrue(button.isEnabled)
        assertEquals("Pay", button.text.toString())
        assertEquals(View.INVISIBLE, spinner.visibility)
    }
}
