package app.host;

/**
 * Callback pair for a yes/no prompt: onConfirm on acceptance, onCancel on refusal.
 */
public interface ConfirmationCallback {
    void onConfirm();
    void onCancel();
}
