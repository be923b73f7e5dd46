package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A pump, wash box or charging point of a station. type is the kind ("Wash", "WashBox", "H2",
 * "LNG", "OICP", ...), workstationId the station terminal that controls it.
 */
public class Pump implements Serializable {
    private int number;
    private String type;
    private String workstationId;
    private ArrayList<FuelPrice> fuelPrices = new ArrayList<>();

    public int getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    public String getWorkstationId() {
        return workstationId;
    }

    public ArrayList<FuelPrice> getFuelPrices() {
        return fuelPrices;
    }
}
