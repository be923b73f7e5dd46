package app.model;

/**
 * A row of the cards screen. type is "VISA", "MASTERCARD" or "FLEETCARD"; mask is the label shown
 * instead of the number when set. The constructor keeps its callers' thirteen-slot order; slots
 * 3, 7 and 10 to 12 carry nothing that is read.
 */
public class CardItem {
    private String cardId;
    private String alias;
    private String type;
    private String number;
    private String mask;
    private Integer expiryYear;
    private String expiryMonth;
    private Boolean isDefault;

    public CardItem(String cardId, String alias, String slot3, String type, String number, String mask,
                    String slot7, Integer expiryYear, String expiryMonth, String slot10,
                    String slot11, String slot12, Boolean isDefault) {
        this.cardId = cardId;
        this.alias = alias;
        this.type = type;
        this.number = number;
        this.mask = mask;
        this.expiryYear = expiryYear;
        this.expiryMonth = expiryMonth;
        this.isDefault = isDefault;
    }

    public String getCardId() {
        return cardId;
    }

    public String getAlias() {
        return alias;
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public String getMask() {
        return mask;
    }

    public Integer getExpiryYear() {
        return expiryYear;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public Boolean isDefault() {
        return isDefault;
    }
}
