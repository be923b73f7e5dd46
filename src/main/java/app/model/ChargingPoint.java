package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A charging point (EVSE). status is e.g. "Available", "Charging", "Occupied", "OutOfService";
 * connectors are plug names such as "CHAdeMO" or "Type 2 Outlet".
 */
public class ChargingPoint extends Pump {
    private String evseId;
    private String status;
    private ArrayList<String> connectors = new ArrayList<>();

    public String getEvseId() {
        return evseId;
    }

    public String getStatus() {
        return status;
    }

    public List<String> getConnectors() {
        return connectors;
    }
}
