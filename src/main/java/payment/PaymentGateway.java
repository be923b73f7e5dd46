package payment;

public interface PaymentGateway {

    /**
     * Charges the payment shown in the pay overlay; true when it is paid.
     */
    boolean pay();
}
