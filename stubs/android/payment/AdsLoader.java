/*
 * STAND-IN (stubs/): the billing service behind the web app's pay overlay. It charges nothing:
 * every payment answers unpaid unless a test's own call to setPaid(true) sets it paid.
 */
package payment;

import android.content.Context;

public final class AdsLoader implements PaymentGateway {
    private boolean paid;

    public AdsLoader(Context context) {
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public boolean pay() {
        return paid;
    }
}
