/*
 * A WebViewClient that reports one load result per page to the view model. onPageStarted clears a
 * failure flag, a main-frame error sets it and publishes a network error, and onPageFinished
 * publishes success only when no such error occurred. Its chrome client hands window-creation
 * requests to the view model as messages.
 */
package car.pace.pwakit.pwa.webview

import android.graphics.Bitmap
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Reports failed page loads and window.open requests of the page to the view model.
 */
class PWAWebViewClient(val url: String, private val webViewModel: PWAWebViewModel) : WebViewClient() {

    /**
     * Set by a main-frame error so that the onPageFinished of the same load does not also publish
     * a success.
     */
    private var failed = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        failed = false
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Errors of subresources such as images are ignored; only a failure of the main document
        // marks the page as failed.
        if (request?.isForMainFrame == true) {
            failed = true
            webViewModel.publishResult(true)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (!failed) {
            webViewModel.publishResult(false)
        }
    }

    fun chromeClient(): WebChromeClient = object : WebChromeClient() {
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            // Without a result message the new window is declined by returning false; otherwise
            // the view model receives the message and handles the window.
            webViewModel.publishMessage(resultMsg ?: return false)
            return true
        }
    }
}
