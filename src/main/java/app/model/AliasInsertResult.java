package app.model;

/**
 * Start of a card alias registration: the payment page to open (redirectUrl) and the token that
 * identifies the registration afterwards.
 */
public class AliasInsertResult {
    private String status;
    private String token;
    private String redirectUrl;

    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
