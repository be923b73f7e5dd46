/*
 * Turns calls from the payment web page bridge into LiveData updates for the view, and keeps a
 * per-URL record so a payment can be reopened where it stopped. loadUrl records the initial URL
 * and publishes either that URL or a resume URL built from a saved entry. showPayOverlay stores
 * the callback URL and state token and publishes formatted overlay content; notifyStatus needs
 * both of those values before it publishes a polling URL on the same URL stream. closePayOverlay
 * saves or removes the entry keyed by the initial URL, so loadUrl must have run first. It then
 * reports the close and calls the close callback.
 */
package pwa.bridge;

import android.content.Intent;
import android.os.Message;

import androidx.lifecycle.MutableLiveData;

import app.di.DeviceInfo;
import app.di.SingleShot;
import app.di.Translator;

import car.pace.pwakit.pay.PWAPayOverlay;
import car.pace.pwakit.pwa.webview.PWAWebView;
import car.pace.pwakit.pwa.webview.PWAWebViewModel;

import events.EventManager;

import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

import config.SavedUrlStore;
import config.ResourcesModel;

import com.polsat.stacjeneso.R;

public final class PwaPaymentPresenter extends PWAWebViewModel {
    private final SavedUrlStore sharedPreferencesModel;
    private final Translator uriUtils;
    private final EventManager eventManager;
    private final ResourcesModel resourcesModel;
    private final DeviceInfo deviceInfo;

    /**
     * Set only by loadUrl and used as the key for saved entries; it stays null until loadUrl has
     * run.
     */
    private String initialUrl;
    /**
     * callbackUrl and stateToken come from the latest pay overlay request; notifyStatus publishes
     * nothing while either is null.
     */
    private String callbackUrl;
    private String stateToken;
    private PWAWebView.CloseCallback closeCallback;

    /**
     * Set to true by startPayment and back to false once overlay content has been published;
     * unlike most streams here it is not wrapped in SingleShot.
     */
    private MutableLiveData<Boolean> loadingLiveData = new MutableLiveData<>();
    private MutableLiveData<SingleShot<PWAPayOverlay.Content>> payOverlayLiveData = new MutableLiveData<>();
    private MutableLiveData<SingleShot<Unit>> closeLiveData = new MutableLiveData<>();
    private MutableLiveData<SingleShot<String>> urlLiveData = new MutableLiveData<>();
    private MutableLiveData<SingleShot<Boolean>> statusLiveData = new MutableLiveData<>();
    private MutableLiveData<SingleShot<Intent>> intentLiveData = new MutableLiveData<>();
    private MutableLiveData<SingleShot<Boolean>> networkErrorLiveData = new MutableLiveData<>();
    /**
     * Holds the current popup message; closePopup clears it by setting null.
     */
    private MutableLiveData<Message> messageLiveData = new MutableLiveData<>();

    public PwaPaymentPresenter(SavedUrlStore sharedPreferencesModel, Translator uriUtils, EventManager eventManager,
            ResourcesModel resourcesModel, DeviceInfo deviceInfo) {
        super();
        this.sharedPreferencesModel = sharedPreferencesModel;
        this.uriUtils = uriUtils;
        this.eventManager = eventManager;
        this.resourcesModel = resourcesModel;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void publishMessage(Message message) {
        messageLiveData.setValue(message);
    }

    @Override
    public void publishResult(boolean networkError) {
        networkErrorLiveData.setValue(new SingleShot<>(networkError));
    }

    @Override
    public void showPayOverlay(PwaBridge.Request.PayOverlayRequest payOverlayRequest) {
        callbackUrl = payOverlayRequest.getCallbackUrl();
        stateToken = payOverlayRequest.getState();

        String currencySymbol;
        try {
            // Currency.getInstance throws IllegalArgumentException for a code it does not
            // recognise, and then the raw code is shown instead of a symbol.
            currencySymbol = Currency.getInstance(payOverlayRequest.getCurrency()).getSymbol();
        } catch (IllegalArgumentException e) {
            currencySymbol = payOverlayRequest.getCurrency();
        }
        // %.2f rounds to two decimals using the JVM default locale, not the device locale checked
        // below. For example, price "12.5" becomes "12.50", and for a German device it becomes
        // "12,50" before the currency symbol is appended. A price that is not numeric makes
        // parseDouble throw.
        String formattedPrice = String.format("%.2f", Double.parseDouble(payOverlayRequest.getPrice()));
        if (Locale.GERMANY.equals(deviceInfo.getLocale())) {
            formattedPrice = formattedPrice.replace(".", ",");
        }

        // Only the exact lowercase value "sepa" is swapped for a localized label; any other method
        // name is shown as sent.
        String paymentText = "sepa".equals(payOverlayRequest.getPaymentMethod())
                ? resourcesModel.getString(R.string.sepaPaymentMethod)
                : payOverlayRequest.getPaymentMethod();

        payOverlayLiveData.setValue(new SingleShot<>(
            new PWAPayOverlay.Content(
                payOverlayRequest.getTitle(),
                paymentText,
                formattedPrice + " " + currencySymbol,
                payOverlayRequest.getDescription(),
                payOverlayRequest.getDetails())));
        // postValue hands the update to the main thread later, so the loading flag may change
        // after the overlay content has already been delivered.
        loadingLiveData.postValue(Boolean.FALSE);
    }

    @Override
    public void closePayOverlay(PwaBridge.Request.CloseRequest closePayOverlayRequest) {
        // Remember where the payment ended so it can be resumed for this URL
        if (closePayOverlayRequest != null
                && (closePayOverlayRequest.getFinalUrl() != null || closePayOverlayRequest.getPayId() != null)) {
            // When only a pay ID is given, the resume URL falls back to the initial URL, and
            // loadUrl later adds the pay ID as the state parameter.
            String finalUrl = closePayOverlayRequest.getFinalUrl();
            sharedPreferencesModel.saveEntry(
                new SavedUrlStore.SavedUrlEntry(
                    initialUrl,
                    finalUrl != null ? finalUrl : initialUrl,
                    closePayOverlayRequest.getPayId()));
        }

        // A null request drops the saved entry, so the next loadUrl for this URL starts fresh. A
        // non-null request with neither a final URL nor a pay ID saves nothing and removes
        // nothing, so any earlier entry stays.
        if (closePayOverlayRequest == null) {
            sharedPreferencesModel.removeEntry(initialUrl);
        }

        // Status and error are reported as null when no request was given.
        eventManager.reportClose(
            initialUrl,
            closePayOverlayRequest != null ? closePayOverlayRequest.getStatus() : null,
            closePayOverlayRequest != null ? closePayOverlayRequest.getError() : null);
        PWAWebView.CloseCallback callback = getCloseCallback();
        // The close callback may not have been set yet.
        if (callback != null) {
            callback.close();
        }
    }

    @Override
    public void notifyStatus(boolean complete) {
        if (callbackUrl != null && stateToken != null) {
            // LinkedHashMap keeps the order state, then status_code. For example, token "abc" with
            // complete true yields state=abc and status_code=200; with complete false the code is
            // 499.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("state", stateToken);
            params.put("status_code", complete ? "200" : "499");
            String pollUrl = uriUtils.interpolate(callbackUrl, params);
            urlLiveData.setValue(new SingleShot<>(pollUrl));
        }
    }

    @Override
    public void publishLoadResult(boolean success, boolean validPayment) {
        // Only the load success flag is published.
        statusLiveData.setValue(new SingleShot<>(success));
    }

    @Override
    public void startPayment() {
        loadingLiveData.setValue(Boolean.TRUE);
        // Marks loading and emits a one-shot close event for the view.
        closeLiveData.setValue(new SingleShot<>(Unit.INSTANCE));
    }

    @Override
    public void closePopup() {
        messageLiveData.setValue(null);
    }

    @Override
    public MutableLiveData<SingleShot<PWAPayOverlay.Content>> getPaymentContent() {
        return payOverlayLiveData;
    }

    @Override
    public MutableLiveData<SingleShot<Intent>> getBroadcastIntent() {
        return intentLiveData;
    }

    @Override
    public MutableLiveData<SingleShot<Unit>> getPaymentClosed() {
        return closeLiveData;
    }

    @Override
    public MutableLiveData<Message> getPopupMessage() {
        return messageLiveData;
    }

    @Override
    public MutableLiveData<SingleShot<Boolean>> getNetworkError() {
        return networkErrorLiveData;
    }

    @Override
    public MutableLiveData<Boolean> getLoading() {
        return loadingLiveData;
    }

    @Override
    public MutableLiveData<SingleShot<String>> getUrl() {
        return urlLiveData;
    }

    @Override
    public void loadUrl(String url) {
        // Precondition: url must be non-null, because url.equals below would throw on null.
        initialUrl = url;
        // Resume from a saved entry for this URL, if there is one
        SavedUrlStore.SavedUrlEntry matchingEntry = null;
        // The first saved entry whose initial URL equals url wins, and any later duplicates are
        // ignored.
        for (SavedUrlStore.SavedUrlEntry savedUrlEntry : sharedPreferencesModel.getEntries()) {
            if (url.equals(savedUrlEntry.getInitialUrl())) {
                matchingEntry = savedUrlEntry;
                break;
            }
        }
        // With an entry holding final URL F and pay ID P, the page opens F with state=P
        // interpolated. With no entry it opens url unchanged.
        String redirectUrl = matchingEntry != null && matchingEntry.getFinalUrl() != null
                ? matchingEntry.getFinalUrl()
                : initialUrl;
        String fullUrl = matchingEntry != null && matchingEntry.getPayId() != null
                ? uriUtils.interpolate(
                    redirectUrl,
                    Collections.singletonMap("state", matchingEntry.getPayId()))
                : redirectUrl;
        urlLiveData.setValue(new SingleShot<>(fullUrl));
    }

    @Override
    public MutableLiveData<SingleShot<Boolean>> getStatusLiveData() {
        return statusLiveData;
    }

    @Override
    public void setCallback(PWAWebView.CloseCallback callback) {
        // Until this is called, closePayOverlay finds no callback and skips calling it.
        this.closeCallback = callback;
    }

    public PWAWebView.CloseCallback getCloseCallback() {
        return closeCallback;
    }
}
