package app.model;

/**
 * A receipt of a finished transaction; receipt is its text. selected is the list's selection
 * state and does not come from the backend.
 */
public class Receipt {
    private String transactionGuid;
    private String transactionFlag;
    private String receiptStartDate;
    private String receiptEndDate;
    private String receipt;
    private String allocationDateTime;
    private String createdDateTime;
    private String status;
    private transient boolean selected;

    public String getTransactionGuid() {
        return transactionGuid;
    }

    public String getTransactionFlag() {
        return transactionFlag;
    }

    public String getReceiptStartDate() {
        return receiptStartDate;
    }

    public String getReceiptEndDate() {
        return receiptEndDate;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getAllocationDateTime() {
        return allocationDateTime;
    }

    public String getCreatedDateTime() {
        return createdDateTime;
    }

    public String getStatus() {
        return status;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
