package app.util;

public class PaymentState {

    /**
     * Process-wide mutable value, null until assigned; it holds text, not a PaymentType.
     */
    public static String paymentTypeName;

    public enum PaymentType {
        FUEL_CARD_PAYMENT,
        OTHER_PAYMENT,
    }
}
