/*
 * Tests PWAWebView placed as the content of a plain FragmentActivity, with the Koin holder started
 * so the view's SavedUrlStore and PaymentGateway come from it. setUp adds a headless fragment and
 * starts a payment at the start URL. The tests then work through the WebView's shadow. The
 * registered PwaBridge stands in for calls from the web page, and lastLoadedUrl shows where the
 * view navigated. The helpers idle the main looper after bridge calls before anything is checked.
 */
package car.pace.pwakit

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.di.KoinHolder
import car.pace.pwakit.pwa.webview.PWAWebView
import com.polsat.stacjeneso.R
import config.SavedUrlStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payment.AdsLoader
import payment.PaymentGateway
import pwa.bridge.PwaBridge

@RunWith(RobolectricTestRunner::class)
class PWAWebViewTest {
    private val start = "https://pay.test/start"
    private lateinit var activity: FragmentActivity
    private lateinit var fragment: Fragment
    private lateinit var view: PWAWebView

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        KoinHolder.INSTANCE.start(activity)
        fragment = Fragment()
        // commitNow attaches the fragment synchronously, so it is already attached when
        // startPayment receives it.
        activity.supportFragmentManager.beginTransaction().add(fragment, "host").commitNow()
        view = PWAWebView(activity, Robolectric.buildAttributeSet().build())
        activity.setContentView(view)
        // Every test starts from this first startPayment having loaded start.
        view.startPayment(fragment, start)
    }

    private fun webView() = view.findViewById<WebView>(R.id.webView)
    private fun loaded() = shadowOf(webView()).lastLoadedUrl
    private fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
    /**
     * This is the object the view registered with the WebView under the name "PwaBridge", so
     * calling it is what the page's JavaScript would do.
     */
    private fun bridge() = shadowOf(webView()).getJavascriptInterface("PwaBridge") as PwaBridge
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * price "12.5" and method "sepa" are raw values that the view formats for display, and state
     * is echoed back in the callback URL after payment.
     */
    private fun payOverlay(state: String) = bridge().showPayOverlay(
        """{"title":"Fuel","paymentMethod":"sepa","price":"12.5","currency":"EUR","description":"Pump 3",
           "callbackUrl":"https://pay.test/cb","state":"$state"}""").also { idle() }

    @Test
    fun startPaymentLoadsUrlOrResumesSavedPayment() {
        assertEquals(start, loaded())
        KoinHolder.INSTANCE.koin.get<SavedUrlStore>().saveEntry(SavedUrlStore.SavedUrlEntry(start, "https://pay.test/pay", "P1"))
        view.startPayment(fragment, start)
        assertEquals("https://pay.test/pay?state=P1", loaded())
    }

    @Test
    fun payOverlayRequestShowsTitleMethodAmountAndDescription() {
        payOverlay("S1")
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.pwaPayOverlay).visibility)
        assertEquals("Fuel", text(R.id.pay_title))
        // "sepa" is shown as "SEPA direct debit", and 12.5 with EUR as "12.50 €": two decimals
        // with the euro sign after the amount.
        assertEquals("SEPA direct debit", text(R.id.pay_method))
        assertEquals("12.50 €", text(R.id.pay_price))
        assertEquals("Pump 3", text(R.id.pay_description))
    }

    @Test
    fun closingSavesOrForgetsResumeEntry() {
        var closed = false
        view.setCallback(object : PWAWebView.CloseCallback { override fun close() { closed = true } })
        // Closing with a final URL and pay id calls the close callback and stores one resume entry
        // from them; closing with null leaves the store without entries.
        bridge().closePayOverlay("""{"finalUrl":"https://pay.test/pay","payId":"P1"}""")
        idle()
        val entries = KoinHolder.INSTANCE.koin.get<SavedUrlStore>()
        assertTrue(closed)
        assertEquals(listOf("https://pay.test/pay P1"), entries.entries.map { "${it.finalUrl} ${it.payId}" })
        bridge().closePayOverlay(null)
        idle()
        assertTrue(entries.entries.none())
    }

    @Test
    fun statusCallbackCarriesStateAndPaymentOutcome() {
        payOverlay("S1")
        view.findViewById<View>(R.id.pay_button).performClick()
        idle()
        // The gateway answers unpaid by default, so the pay button sends the page to the callback
        // URL with state S1 and status_code 499. After setPaid(true) on the stub gateway, the same
        // flow gives 200 for S2.
        assertEquals("https://pay.test/cb?state=S1&status_code=499", loaded())
        (KoinHolder.INSTANCE.koin.get<PaymentGateway>() as AdsLoader).setPaid(true)
        payOverlay("S2")
        view.findViewById<View>(R.id.pay_button).performClick()
        idle()
        assertEquals("https://pay.test/cb?state=S2&status_code=200", loaded())
    }

    @Test
    fun popupWindowOpensAndCloses() {
        // onCreateWindow expects a WebViewTransport as the message object; the true it returns
        // means the view accepted the new window and showed popupView.
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = WebView(activity).WebViewTransport() }
        assertTrue(shadowOf(webView()).webChromeClient.onCreateWindow(webView(), false, true, message))
        val popup = view.findViewById<View>(R.id.popupView)
        assertEquals(View.VISIBLE, popup.visibility)
        // Clicking close_text hides the popup as GONE, not INVISIBLE.
        popup.findViewById<View>(R.id.close_text).performClick()
        assertEquals(View.GONE, popup.visibility)
    }
}
