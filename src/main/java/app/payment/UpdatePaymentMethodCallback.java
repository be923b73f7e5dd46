/*
 * Callback for a payment method change: its response or error details, plus an isActive check.
 */
package app.payment;

import app.model.ChangePaymentMethodResponse;
import app.model.ErrorInfo;

public interface UpdatePaymentMethodCallback {
    boolean isActive();
    void onPaymentMethodUpdated(ChangePaymentMethodResponse response, ErrorInfo errorInfo);
}
