/*
 * A payment overlay view: setContent fills its texts, and a click on its pay button first tells
 * the web view model that the payment starts, then asks the PaymentService to pay. The payment
 * result goes back through onResult to the view model's notifyStatus. setup must run before the
 * first click, because both lateinit fields are only assigned there.
 */
package car.pace.pwakit.pay

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.di.ServiceModule
import car.pace.pwakit.pwa.webview.PWAWebViewModel
import com.polsat.stacjeneso.R
import org.koin.androidx.viewmodel.koin.getViewModel
import payment.PaymentService

/**
 * Shows what the web app asks to be paid; its pay button starts the payment.
 */
class PWAPayOverlay(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), ServiceModule {

    class Content(
        val title: String?,
        val paymentMethod: String?,
        val price: String,
        val description: String?,
        val details: String?
    )

    /**
     * Reading this or paymentService before setup has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webViewModel: PWAWebViewModel
    private lateinit var paymentService: PaymentService

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<View>(R.id.pay_button).setOnClickListener {
            // Disabled so a second tap cannot start another payment while one runs; reset enables
            // it again.
            it.isEnabled = false
            webViewModel.startPayment()
            paymentService.pay { paid -> onResult(paid) }
        }
    }

    fun setup(parent: Fragment, webViewModel: PWAWebViewModel) {
        this.webViewModel = webViewModel
        // Resolved through Koin with the parent fragment as owner, so the overlay gets that
        // fragment's PaymentService view model.
        paymentService = getKoin().getViewModel(parent, PaymentService::class)
    }

    fun setContent(content: Content) {
        findViewById<TextView>(R.id.pay_title).text = content.title
        findViewById<TextView>(R.id.pay_method).text = content.paymentMethod
        findViewById<TextView>(R.id.pay_price).text = content.price
        findViewById<TextView>(R.id.pay_description).text = content.description
        findViewById<TextView>(R.id.pay_details).text = content.details
    }

    /**
     * Tells the web app whether the payment went through.
     */
    fun onResult(paid: Boolean) {
        webViewModel.notifyStatus(paid)
    }

    fun reset() {
        findViewById<View>(R.id.pay_button).isEnabled = true
    }
}
