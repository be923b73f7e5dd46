/*
 * Object exposed to a web page's JavaScript. Each annotated method parses a JSON string with Gson
 * into a request object. It then posts a call to the web view's view model onto the main looper.
 * Parsing happens on the calling thread, and only the view model call moves to the main thread.
 * The nested request classes are plain Gson targets with getters.
 */
package pwa.bridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import car.pace.pwakit.pwa.webview.PWAWebView;

/**
 * The web app's calls into the view, as JSON texts; each request is handed to the view model on
 * the main thread.
 */
public final class PwaBridge {
    private final Gson gson = new Gson();
    /**
     * Bound to the main looper, so the posted view model calls run on the UI thread whichever
     * thread the script call arrives on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PWAWebView view;

    public PwaBridge(PWAWebView view) {
        this.view = view;
    }

    @JavascriptInterface
    public void showPayOverlay(String json) {
        // Malformed JSON makes Gson throw here, before anything is posted, so the view model is
        // not called.
        Request.PayOverlayRequest request = gson.fromJson(json, Request.PayOverlayRequest.class);
        mainHandler.post(() -> view.getWebViewModel().showPayOverlay(request));
    }

    /**
     * Without a JSON text the saved resume entry is dropped.
     */
    @JavascriptInterface
    public void closePayOverlay(String json) {
        Request.CloseRequest request = json == null ? null : gson.fromJson(json, Request.CloseRequest.class);
        // When no JSON was passed, the view model receives a null request.
        mainHandler.post(() -> view.getWebViewModel().closePayOverlay(request));
    }

    public static final class Request {

        /**
         * Gson fills these private fields by reflection, matching JSON keys to field names. A
         * missing key leaves its field null, and price stays a string rather than a number.
         */
        public static final class PayOverlayRequest {
            private String callbackUrl;
            private String state;
            private String currency;
            private String price;
            private String paymentMethod;
            private String title;
            private String description;
            private String details;

            public String getCallbackUrl() {
                return callbackUrl;
            }

            public String getState() {
                return state;
            }

            public String getCurrency() {
                return currency;
            }

            public String getPrice() {
                return price;
            }

            public String getPaymentMethod() {
                return paymentMethod;
            }

            public String getTitle() {
                return title;
            }

            public String getDescription() {
                return description;
            }

            public String getDetails() {
                return details;
            }
        }

        /**
         * Parsed the same way. Keys absent from the JSON, for example error on a close without
         * one, stay null.
         */
        public static final class CloseRequest {
            private String finalUrl;
            private String payId;
            private String status;
            private String error;

            public String getFinalUrl() {
                return finalUrl;
            }

            public String getPayId() {
                return payId;
            }

            public String getStatus() {
                return status;
            }

            public String getError() {
                return error;
            }
        }
    }
}
