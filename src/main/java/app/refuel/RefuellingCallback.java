package app.refuel;

/**
 * Implemented by the screen that receives status polling and cancel results.
 */
public interface RefuellingCallback {
    // Handles a transaction status payload
    void handleStatusUpdate(String data);

    boolean isActive();

    void cancelPolling();

    /**
     * Called if there was a problem cancelling the transaction.
     */
    void  showCancelFailure(String data) ;
}
