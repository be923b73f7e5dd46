/*
 * Holds a login answer as read-only values. The only exceptions are station and pump, whose
 * setters let the open transaction's station and pump be attached or replaced after the answer is
 * built.
 */
package app.model;

import java.util.List;

/**
 * Answer of the login calls (account/login, LogInGuest and the token refresh). result is
 * "success", "OpenSession" (a transaction of the user is still running; the getters from
 * getTransactionStatus to getPump then describe it), "LockedOut" (lockCount of maxCount attempts
 * used) or a failure text. modules lists the account's modules, e.g. "Charging Point".
 */
public class LoginResponse {
    private String result;
    private String username;
    private String firstName;
    private String lastName;
    private String email;
    private String userGuid;
    private String accountType;
    private String accessToken;
    private String refreshToken;
    private String mandatorGuid;
    private List<String> mandatorGuids;
    private List<String> modules;
    private boolean hasNews;
    private boolean hasAlias;
    private boolean hasMultipleCards;
    private boolean ignorePin;
    private boolean requestMileage;
    private boolean carEWalletUser;
    /**
     * This is a boxed Boolean, unlike the flags above, so it stays null when never set.
     */
    private Boolean allowNotifications;
    /**
     * This is a boxed Integer, so it stays null when never set.
     */
    private Integer reserveStationDistance;
    /**
     * These are plain ints, so both read 0 when never set, not only on a lockout.
     */
    private int lockCount;
    private int maxCount;
    private String transactionStatus;
    private String transactionGuid;
    private String transactionMatchCode;
    private String evseId;
    private String directId;
    /**
     * station and pump are the only fields with setters. setStation and setPump overwrite them in
     * place.
     */
    private Station station;
    private Pump pump;

    public String getResult() {
        return result;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getMandatorGuid() {
        return mandatorGuid;
    }

    public List<String> getMandatorGuids() {
        return mandatorGuids;
    }

    public List<String> getModules() {
        return modules;
    }

    public boolean hasNews() {
        return hasNews;
    }

    public boolean hasAlias() {
        return hasAlias;
    }

    public boolean hasMultipleCards() {
        return hasMultipleCards;
    }

    public boolean isIgnorePin() {
        return ignorePin;
    }

    public boolean isRequestMileage() {
        return requestMileage;
    }

    public boolean isCarEWalletUser() {
        return carEWalletUser;
    }

    /**
     * This can return null. Unboxing it straight into a boolean throws NullPointerException.
     */
    public Boolean getAllowNotifications() {
        return allowNotifications;
    }

    /**
     * This can return null. Assigning it to an int without a check throws NullPointerException.
     */
    public Integer getReserveStationDistance() {
        return reserveStationDistance;
    }

    public int getLockCount() {
        return lockCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    /**
     * Status of the transaction still open at login.
     */
    public String getTransactionStatus() {
        return transactionStatus;
    }

    public String getTransactionGuid() {
        return transactionGuid;
    }

    public String getTransactionMatchCode() {
        return transactionMatchCode;
    }

    public String getEvseId() {
        return evseId;
    }

    public String getDirectId() {
        return directId;
    }

    public Station getStation() {
        return station;
    }

    public void setStation(Station station) {
        this.station = station;
    }

    public Pump getPump() {
        return pump;
    }

    public void setPump(Pump pump) {
        this.pump = pump;
    }
}
