/*
 * Two callbacks: one receives a chosen Receipt, the other an error message.
 */
package app.receipt;

import app.model.Receipt;

public interface ReceiptSelectionListener {
    void onReceiptSelected(Receipt receipt);

    void onSelectionError(String message);
}
