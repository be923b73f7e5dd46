package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * A product offered at a pump with its price. getId is the product code that the station filter
 * stores and sends as ProductCode; getGuid identifies the product when a transaction is
 * authorised.
 */
public class FuelPrice implements Serializable {
    private String guid;
    private String name;
    private String productCode;
    private String unit;
    private String price;
    private String currency;
    private ArrayList<VehicleProduct> vehicleProducts;

    public FuelPrice(String guid, String name, String productCode, String unit, String price, String currency) {
        this.guid = guid;
        this.name = name;
        this.productCode = productCode;
        this.unit = unit;
        this.price = price;
        this.currency = currency;
    }

    public String getGuid() {
        return guid;
    }

    public String getId() {
        return productCode;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public ArrayList<VehicleProduct> getVehicleProducts() {
        return vehicleProducts;
    }

    /**
     * The same product at the same price counts once when the prices of several pumps are merged.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FuelPrice)) return false;
        FuelPrice other = (FuelPrice) o;
        return Objects.equals(guid, other.guid) && Objects.equals(productCode, other.productCode)
                && Objects.equals(name, other.name) && Objects.equals(price, other.price)
                && Objects.equals(currency, other.currency) && Objects.equals(unit, other.unit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(guid, productCode, name, price, currency, unit);
    }
}
