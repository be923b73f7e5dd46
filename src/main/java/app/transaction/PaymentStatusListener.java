package app.transaction;

/**
 * used to receive transaction status updates while the payment is polled
 */
public interface PaymentStatusListener {
    boolean isAttached();
    void handleTransactionResponse(String transactionJsonData);
    /**
     * Called more than once in a flow, so repeated calls must be harmless.
     */
    void stopPolling();

}
