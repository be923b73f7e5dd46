package app.model;

import java.io.Serializable;

/**
 * One card of the user. A fleet card has a number and holder; a payment card registered as alias
 * has alias and cardToken. expiryDate reads "YYYY-MM...". hasPreferences tells whether the
 * pinRequired and mileageRequired flags were set for the card.
 */
public class FleetCardData implements Serializable {
    private String cardId;
    private String cardNumber;
    private String holderName;
    private String expiryDate;
    private String alias;
    private String cardToken;
    private boolean isDefault;
    private boolean pinRequired;
    private boolean mileageRequired;
    private boolean hasPreferences;

    public String getCardId() {
        return cardId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getAlias() {
        return alias;
    }

    public String getCardToken() {
        return cardToken;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isPinRequired() {
        return pinRequired;
    }

    public boolean isMileageRequired() {
        return mileageRequired;
    }

    public boolean hasPreferences() {
        return hasPreferences;
    }
}
