/*
 * Hosts a progressive web app in an embedded WebView and keeps its chrome (network failure view,
 * payment overlay, loading overlay and a popup window) in step with an injected view model. The
 * init block inflates the layout and configures the main WebView and its JavaScript bridge.
 * onAttachedToWindow subscribes the LiveData observers that turn view model events into URL loads,
 * visibility changes, broadcasts and popup windows. The view must be attached under a context that
 * is a LifecycleOwner before any of this reacts, and startPayment hands the URL to the view model
 * rather than loading it directly.
 */
package car.pace.pwakit.pwa.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.net.http.SslError
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.polsat.stacjeneso.R
import car.pace.pwakit.UserAgentProvider
import app.di.ServiceModule
import app.di.SingleShot
import car.pace.pwakit.network.NetworkFailureView
import car.pace.pwakit.pay.PWAPayOverlay
import pwa.bridge.PwaBridge


import org.koin.core.inject

class PWAWebView(context: Context, attributeSet: AttributeSet) :
        RelativeLayout(context, attributeSet), ServiceModule {

    /**
     * Resolved lazily through Koin on first access; every observer and click handler below goes
     * through this one instance.
     */
    val webViewModel: PWAWebViewModel by inject()

    interface CloseCallback {
        fun close()
    }

    /**
     * Assigned only by popupMessageObserver; the back and forward clicks read it, so they rely on
     * the popup view becoming visible only after a popup has been created.
     */
    lateinit var popupWebView: WebView

    /**
     * Each getter calls findViewById on every access, so all of them depend on the inflation in
     * init having run first.
     */
    private val webView: WebView get() = findViewById(R.id.webView)
    private val networkFailure: NetworkFailureView get() = findViewById(R.id.networkFailure)
    private val popupView: View get() = findViewById(R.id.popupView)
    private val progressOverlay: View get() = findViewById(R.id.progressOverlay)
    private val pwaPayOverlay: PWAPayOverlay get() = findViewById(R.id.pwaPayOverlay)

    init {
        // Inflated with no root and then added, so the layout's root becomes a child of this
        // RelativeLayout.
        addView(View.inflate(context, R.layout.pwa_web_view, null))

        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are enabled for the main WebView only; popup WebViews keep the
        // default.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // With multiple windows enabled, window.open requests reach the chrome client instead
            // of loading in place; the popup flow below receives the resulting Message.
            setSupportMultipleWindows(true)
            userAgentString = UserAgentProvider.userAgent()
        }
        // Page scripts reach this view through the object registered under the name PwaBridge.
        webView.addJavascriptInterface(PwaBridge(this), "PwaBridge")
        // touches are consumed while touch is disabled
        setOnTouchListener { _, _ -> !touchEnabled }

        // Only reloads; the swap back to the WebView happens when networkErrorObserver receives
        // false.
        networkFailure.setButtonClickListener {
            webView.reload()
        }

        popupView.findViewById<TextView>(R.id.close_text).setOnClickListener {
            webViewModel.closePopup()
        }
        popupView.findViewById<ImageView>(R.id.back_button).setOnClickListener {
            popupWebView.goBack()
        }
        popupView.findViewById<ImageView>(R.id.forward_button).setOnClickListener {
            popupWebView.goForward()
        }
        popupView.findViewById<TextView>(R.id.url_text).setOnClickListener {
            // Toggles the URL text between one line and unlimited lines, so a tap expands a long
            // URL and the next tap collapses it.
            popupView.findViewById<TextView>(R.id.url_text).maxLines =
                if (popupView.findViewById<TextView>(R.id.url_text).maxLines == 1) Int.MAX_VALUE else 1
        }
    }

    /**
     * The touch listener set in init reads this only when events arrive, after this initializer
     * has run.
     */
    private var touchEnabled  = true

    private val touchEnabledObserver = Observer<Boolean> {
        this.touchEnabled = it
    }

    /**
     * A true value hides the WebView and shows the failure view; false reverses it; a null from
     * take() changes nothing.
     */
    private val networkErrorObserver = Observer<SingleShot<Boolean>> { event ->
        event.take()?.let {
            if (it) {
                webView?.visibility = View.GONE
                networkFailure?.visibility = View.VISIBLE
            } else {
                networkFailure?.visibility = View.GONE
                webView?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The WebView is dimmed to half opacity while the overlay is shown; paymentClosedObserver and
     * handleBackPress restore full opacity.
     */
    private val paymentContentObserver = Observer<SingleShot<PWAPayOverlay.Content>> { event ->
        event.take()?.let {
            webView?.alpha = 0.5f
            pwaPayOverlay?.setContent(it)
            pwaPayOverlay?.visibility = View.VISIBLE
        }
    }

    /**
     * The event is never taken, so every emission closes and resets the overlay, including a
     * latest value that LiveData replays when the observer is added again.
     */
    private val paymentClosedObserver = Observer<SingleShot<Unit>> {
        webView?.alpha = 1.0f
        pwaPayOverlay?.visibility = View.GONE
        pwaPayOverlay?.reset()
    }

    private val urlObserver = Observer<SingleShot<String>> {
        it.take()?.let {
            // A fresh client is built for each URL and also supplies the chrome client, so both
            // always match the latest load.
            val client = PWAWebViewClient(it, webViewModel)

            webView.apply {
                webViewClient = client
                webChromeClient = client.chromeClient()
                loadUrl(it)
            }
        }
    }

    private val intentObserver = IntentBroadcaster(context)

    /**
     * Example: loading true at 0 ms posts the runnable for 500 ms; false at 300 ms removes it, so
     * the overlay never appears. Loads longer than 500 ms show it until false arrives.
     */
    private val loadingOverlayObserver = Observer<Boolean> { event ->
        event?.let { show ->
            progressOverlay?.let {
                if (show) {
                    // the overlay only appears if loading takes longer than 500 ms
                    it.postDelayed(showLayoutRunnable, 500)
                } else {
                    // removeCallbacks drops every pending post of this runnable, including several
                    // from repeated true values.
                    it.removeCallbacks(showLayoutRunnable)
                    it.visibility = View.GONE
                }
            }
        }
    }

    private val showLayoutRunnable = Runnable {
        progressOverlay?.visibility = View.VISIBLE
    }

    private val popupMessageObserver = Observer<Message> {
        if (it != null) {
            // A null Message is the close signal handled below. popupWebView is lateinit, so a
            // null must only arrive after a popup has been created here.
            // A popup still open is destroyed as the new one replaces it.
            if (::popupWebView.isInitialized && popupView.visibility == View.VISIBLE) popupWebView.destroy()
            // Each popup is a new WebView with JavaScript and DOM storage but without
            // multiple-window support.
            popupWebView = WebView(context)
            popupWebView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                userAgentString = UserAgentProvider.userAgent()
            }

            // After each history update the URL text, the lock icon and the tint of the back and
            // forward buttons are refreshed from the popup's own history.
            popupWebView.webViewClient = object : WebViewClient() {
                override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                    super.doUpdateVisitedHistory(view, url, isReload)
                    if (url == null) {
                        return
                    }

                    popupView.findViewById<TextView>(R.id.url_text).text = url
                    if (url.startsWith("https")) {
                        popupView.findViewById<ImageView>(R.id.lock_icon).visibility = View.VISIBLE
                    } else {
                        popupView.findViewById<ImageView>(R.id.lock_icon).visibility = View.GONE
                    }
                    val colorEnabled =
                            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.popup_navigation_enabled))
                    val colorDisabled =
                            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.popup_navigation_disabled))
                    popupView.findViewById<ImageView>(R.id.back_button).imageTintList =
                            if (popupWebView.canGoBack()) colorEnabled else colorDisabled
                    popupView.findViewById<ImageView>(R.id.forward_button).imageTintList =
                            if (popupWebView.canGoForward()) colorEnabled else colorDisabled
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    // The base WebViewClient cancels the load on an SSL error; the lock icon is
                    // also hidden.
                    super.onReceivedSslError(view, handler, error)
                    popupView.findViewById<ImageView>(R.id.lock_icon).visibility = View.GONE
                }
            }

            popupWebView.webChromeClient = object : WebChromeClient() {
                // A page calling window.close asks the view model to close the popup instead of
                // removing the view here.
                override fun onCloseWindow(window: WebView?) {
                    super.onCloseWindow(window)
                    webViewModel.closePopup()
                }
            }

            // The Message must carry a WebViewTransport, as in the onCreateWindow contract;
            // setting its webView and sending the message hands the new window to WebView, and any
            // other obj makes the cast throw.
            val transport = it.obj as WebView.WebViewTransport
            transport.webView = popupWebView
            it.sendToTarget()

            // Clearing the container first keeps just the newest popup WebView hosted.
            popupView.findViewById<FrameLayout>(R.id.web_view_container).removeAllViews()
            popupView.findViewById<FrameLayout>(R.id.web_view_container).addView(popupWebView)

            popupView.visibility = View.VISIBLE
        } else {
            // A null Message closes the popup: the WebView is destroyed and the popup view hidden.
            popupWebView.destroy()
            popupView.visibility = View.GONE
        }
    }

    /**
     * The overlay is bound to the fragment and view model before the URL is passed on.
     */
    fun startPayment(parent: Fragment, url: String) {
        pwaPayOverlay.setup(parent, webViewModel)

        // Remote content debugging is enabled only when the app is built debuggable.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        webViewModel.loadUrl(url)
    }

    /**
     * RESULT_OK maps to true; every other code, including RESULT_CANCELED, maps to false.
     */
    fun onPaymentResult(resultCode: Int) {
        pwaPayOverlay?.onResult(resultCode == Activity.RESULT_OK)
    }

    fun handleBackPress() {
        // A back press closes the overlay while it is shown; else it navigates the main WebView
        // back if it can.
        if (pwaPayOverlay.visibility == View.VISIBLE) {
            // close the payment overlay
            webView.alpha = 1.0f
            pwaPayOverlay.visibility = View.GONE
            pwaPayOverlay.reset()
            return
        }
        // With no history the back press does nothing and the caller gets no signal.
        if (webView.canGoBack()) {
            webView.goBack()
        }
    }

    /**
     * Only the main WebView is destroyed; a popup WebView is left as it is.
     */
    fun destroyWebView() {
        webView.destroy()
    }

    /**
     * Observers are added on each attach; LiveData ignores re-adding the same observer for the
     * same owner. A context that is not itself a LifecycleOwner, such as a wrapping
     * ContextWrapper, makes attachment throw.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        (context as? LifecycleOwner)?.let {
            webViewModel.url.observe(it, urlObserver)
            webViewModel.touchEnabled.observe(it, touchEnabledObserver)
            webViewModel.paymentContent.observe(it, paymentContentObserver)
            webViewModel.paymentClosed.observe(it, paymentClosedObserver)
            webViewModel.networkError.observe(it, networkErrorObserver)
            webViewModel.broadcastIntent.observe(it, intentObserver)
            webViewModel.loading.observe(it, loadingOverlayObserver)
            webViewModel.popupMessage.observe(it, popupMessageObserver)
        } ?: throw RuntimeException("lifecycle owner not found ")
    }

    fun setCallback(callback: CloseCallback) {
        webViewModel.setCallback(callback)
    }

    /*
    Sends a broadcast for each intent emitted by the view model
     */
    private class IntentBroadcaster(private val context: Context
    ) : Observer<SingleShot<Intent>> {

        /**
         * A null from take() sends nothing; otherwise the intent is broadcast through the view's
         * context.
         */
        override fun onChanged(event: SingleShot<Intent>) {
            event.take()?.let {
                context.sendBroadcast(it)
            }
        }
    }

    companion object
}
