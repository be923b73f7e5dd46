package app.util;

public class PaymentState {

    /**
     * The backend root URL, process-wide and null until assigned (from the login screen's server URL).
     */
    public static String baseUrl;

    public enum PaymentType {
        FUEL_CARD_PAYMENT,
        OTHER_PAYMENT,
    }
}
