package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A fuel, charging, wash, H2, LNG or PACE station as the backend sends it. stationType is one of
 * StandardStation, H2Station, LNGStation, ChargingStation, Wash, WashMixt, MixtStation and
 * PaceStation; provider is the charging protocol ("OICP", "OCHP") where there is one. poiId and
 * providerId are the PACE point of interest found for the station (CheckMatchingPPOIOptimized).
 */
public class Station implements Serializable {
    private String id;
    private String name;
    private String stationType;
    private String cardAcceptorId;
    private String provider;
    private String poiId;
    private String providerId;
    private String street;
    private String postalCode;
    private String city;
    private double latitude;
    private double longitude;
    private Double distance;
    private String logoUrl;
    private String environment;
    private String stationCode;
    private String securityMessage;
    private String ewallet;
    private String preAuthCurrency;
    private int preAuthAmount;
    private boolean favorite;
    private boolean preferred;
    private boolean inactive;
    private boolean hasPin;
    private boolean header;
    private boolean userLocation;
    private ArrayList<Pump> pumps = new ArrayList<>();
    private ArrayList<ChargingPoint> chargingPoints = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The station's id under the name the station endpoints send it (Guid, StationGuid).
     */
    public String getGuid() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStationType() {
        return stationType;
    }

    /**
     * The station type under the name the details request sends it (Type).
     */
    public String getType() {
        return stationType;
    }

    public String getCardAcceptorId() {
        return cardAcceptorId;
    }

    public void setCardAcceptorId(String cardAcceptorId) {
        this.cardAcceptorId = cardAcceptorId;
    }

    public String getProvider() {
        return provider;
    }

    public String getPoiId() {
        return poiId;
    }

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getStreet() {
        return street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Kilometres from the user; null until the backend or ResponseParser sets it.
     */
    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getStationCode() {
        return stationCode;
    }

    public String getSecurityMessage() {
        return securityMessage;
    }

    public String getEwallet() {
        return ewallet;
    }

    public String getPreAuthCurrency() {
        return preAuthCurrency;
    }

    public int getPreAuthAmount() {
        return preAuthAmount;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public boolean isInactive() {
        return inactive;
    }

    public boolean hasPin() {
        return hasPin;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isUserLocation() {
        return userLocation;
    }

    public ArrayList<Pump> getPumps() {
        return pumps;
    }

    public void setPumps(ArrayList<Pump> pumps) {
        this.pumps = pumps;
    }

    public ArrayList<ChargingPoint> getChargingPoints() {
        return chargingPoints;
    }

    public void setChargingPoints(ArrayList<ChargingPoint> chargingPoints) {
        this.chargingPoints = chargingPoints;
    }

    /**
     * The text shown when the station is named in a message: its name and address.
     */
    @Override
    public String toString() {
        return "<b>" + name + "</b><br>" + (street != null ? street + ", " : "")
                + (postalCode != null ? postalCode + " " : "") + (city != null ? city : "");
    }
}
