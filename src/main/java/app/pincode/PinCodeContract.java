package app.pincode;

/**
 * Listener for the results of a PIN authorization request.
 */
public interface PinCodeContract {

    boolean isActive();

    /**
     * @param transactionGuid guid of the started transaction.
     * @param storeGuid whether the guid should be stored in the preferences.
     */
    void onTransactionStarted(String transactionGuid, boolean storeGuid);

    /**
     * @param errorMessage to be displayed on the error dialog, or the JSON error body.
     * @param isLocal whether errorMessage is already a readable message.
     */
    void onTransactionError(String errorMessage, Boolean isLocal);
}
