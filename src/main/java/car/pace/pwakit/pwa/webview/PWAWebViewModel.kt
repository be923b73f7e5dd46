/*
 * An abstract view model that a web view screen observes. It exposes single-shot LiveData events
 * for the URL, payment overlay content and closing, network errors, broadcast intents and payment
 * status, plus loading state and popup messages. PWAWebViewClient feeds it load results and window
 * messages, and PWAPayOverlay calls startPayment and then notifyStatus around a payment.
 */
package car.pace.pwakit.pwa.webview

import android.content.Intent
import android.os.Message
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.di.SingleShot
import car.pace.pwakit.pay.PWAPayOverlay
import pwa.bridge.PwaBridge

/**
 * What PWAWebView observes and the web app's requests it turns into events.
 */
abstract class PWAWebViewModel : ViewModel() {

    abstract val url: LiveData<SingleShot<String>>
    /**
     * Created without a value, so observers see null until a value is set; it is exposed only as
     * read-only LiveData.
     */
    val touchEnabled: LiveData<Boolean> = MutableLiveData()
    abstract val paymentContent: LiveData<SingleShot<PWAPayOverlay.Content>>
    abstract val paymentClosed: LiveData<SingleShot<Unit>>
    abstract val networkError: LiveData<SingleShot<Boolean>>
    abstract val broadcastIntent: LiveData<SingleShot<Intent>>
    abstract val loading: LiveData<Boolean>
    abstract val popupMessage: LiveData<Message>
    abstract val statusLiveData: LiveData<SingleShot<Boolean>>

    abstract fun loadUrl(url: String)
    abstract fun setCallback(callback: PWAWebView.CloseCallback)
    abstract fun closePopup()
    /**
     * Receives the window-creation message from PWAWebViewClient's chrome client.
     */
    abstract fun publishMessage(message: Message)
    /**
     * PWAWebViewClient passes true on a main-frame load error and false when a page finished
     * without one.
     */
    abstract fun publishResult(networkError: Boolean)
    abstract fun publishLoadResult(success: Boolean, validPayment: Boolean)
    abstract fun showPayOverlay(payOverlayRequest: PwaBridge.Request.PayOverlayRequest)
    abstract fun closePayOverlay(closePayOverlayRequest: PwaBridge.Request.CloseRequest?)
    /**
     * Called by PWAPayOverlay.onResult with whether the payment was paid.
     */
    abstract fun notifyStatus(complete: Boolean)
    abstract fun startPayment()
}
