package app.model;

import java.io.Serializable;

/**
 * A vehicle (LNG tank type) a product can be filled into; token identifies it as ProductGuid
 * when the transaction is authorised.
 */
public class VehicleProduct implements Serializable {
    private String token;
    private String name;
    private String iconUrl;
    private String videoUrl;

    public enum VideoType {
        GENERAL,
        CHECK,
        BIGGER,
        SMALLER
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
