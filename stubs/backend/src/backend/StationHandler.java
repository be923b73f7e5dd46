/*
 * Backend stand-in: station endpoints (stations by product, mandator and distance, details, PACE
 * point of interest, station PIN, favourites), the products of the station filter and the vehicle
 * icons (the pictures beside the data file).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.BackendServer.Call;
import backend.BackendServer.Session;

class StationHandler {
    private final BackendServer backend;

    StationHandler(BackendServer backend) {
        this.backend = backend;
        backend.route("controllers/station/GetStationsBasedOnProduct", this::stations);
        backend.route("controllers/station/GetMixedStationsMobileImproved", this::stations);
        backend.route("controllers/station/GetDetailsForStations", this::details);
        backend.route("controllers/station/CheckMatchingPPOIOptimized", this::ppoi);
        backend.route("controllers/station/ValidateStationPin", this::pin);
        backend.route("controllers/station/ChangeStatusFavoriteStation", this::favorite);
        backend.route("controllers/product/GetProducts", this::products);
        backend.route("images", this::image);
    }

    /**
     * Stations that sell ProductCode (none, "" or "no_selection": any), of the MandatorGuids[i]
     * (none: any), charging stations only unless ChargingStations=false, within Range metres of
     * Latitude/Longitude when given, nearest first. Nothing found answers [] to a product search and
     * the literal null to a plain location search (no ProductCode), as the app reads them.
     */
    private Object stations(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        String product = call.param("ProductCode");
        Set<String> mandators = new HashSet<>();
        for (Map.Entry<String, String> field : call.form.entrySet()) {
            if (field.getKey().toLowerCase().startsWith("mandatorguids[")) mandators.add(field.getValue());
        }
        double latitude = number(call.param("Latitude"));
        double longitude = number(call.param("Longitude"));
        double range = number(call.param("Range"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : backend.data.getAsJsonArray("stations")) {
            JsonObject station = forUser(element.getAsJsonObject(), session.user);
            if (!product.isEmpty() && !product.equals("no_selection") && !sells(station, product)) continue;
            if (!mandators.isEmpty() && !mandators.contains(station.get("mandatorGuid").getAsString())) continue;
            if (call.param("ChargingStations").equals("false")
                    && station.get("stationType").getAsString().equals("ChargingStation")) continue;
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                double km = distanceKm(latitude, longitude,
                        station.get("latitude").getAsDouble(), station.get("longitude").getAsDouble());
                if (!Double.isNaN(range) && km * 1000 > range) continue;
                station.addProperty("distance", km);
            }
            found.add(station);
        }
        found.sort(Comparator.comparingDouble(s -> s.has("distance") ? s.get("distance").getAsDouble() : 0));
        if (found.isEmpty() && !call.form.containsKey("ProductCode")) return "null";
        return found;
    }

    /** The stations of the JSON body {"stations":[{"Guid":..,"Type":..}]} that exist. */
    private Object details(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        JsonArray answer = new JsonArray();
        for (JsonElement wanted : JsonParser.parseString(call.body).getAsJsonObject().getAsJsonArray("stations")) {
            JsonObject station = backend.station("id", wanted.getAsJsonObject().get("Guid").getAsString());
            if (station != null) answer.add(forUser(station, session.user));
        }
        return answer;
    }

    /** The PACE point of interest of the station with this CardAcceptorId, or null. */
    private Object ppoi(Call call) throws IOException {
        if (backend.session(call) == null) return null;
        JsonObject station = backend.station("cardAcceptorId", call.param("CardAcceptorId"));
        if (station == null || station.get("poiId").getAsString().isEmpty()) return "null";
        JsonObject answer = new JsonObject();
        answer.add("pPOIId", station.get("poiId"));
        answer.add("providerId", station.get("providerId"));
        return answer;
    }

    /** true or false for the PIN of the station with this code (Guid); null for an unknown station. */
    private Object pin(Call call) throws IOException {
        if (backend.session(call) == null) return null;
        JsonObject station = backend.station("stationCode", call.param("Guid"));
        if (station == null) station = backend.station("id", call.param("Guid"));
        if (station == null) return "null";
        return String.valueOf(!station.has("stationPin")
                || station.get("stationPin").getAsString().equals(call.param("StationPIN")));
    }

    /**
     * Adds the station to the user's favourites, or takes it out again; the message says which, as
     * the pump screen reads it.
     */
    private Object favorite(Call call) throws IOException {
        Session session = backend.session(call);
        if (session == null) return null;
        JsonObject station = backend.station("id", call.param("StationGuid"));
        if (station == null) return BackendServer.answer(false, "Unknown station.");
        JsonArray favorites = BackendServer.list(session.user, "favorites");
        if (favorites.remove(station.get("id"))) {
            return BackendServer.answer(true, "FAVORITE_STATION_REMOVED");
        }
        favorites.add(station.get("id"));
        return BackendServer.answer(true, "FAVORITE_STATION_ADDED");
    }

    /** Every product the stations offer, once, with the price where it is first found. */
    private Object products(Call call) throws IOException {
        if (backend.session(call) == null) return null;
        JsonArray answer = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (JsonElement station : backend.data.getAsJsonArray("stations")) {
            for (JsonElement price : prices(station.getAsJsonObject())) {
                JsonObject product = price.getAsJsonObject();
                if (!seen.add(product.get("guid").getAsString())) continue;
                JsonObject row = new JsonObject();
                row.add("Guid", product.get("guid"));
                row.add("AdditionalProductText", product.get("name"));
                row.add("ProductCode", product.get("productCode"));
                row.add("UnitMeasure", product.get("unit"));
                row.add("UnitPrice", product.get("price"));
                answer.add(row);
            }
        }
        return answer;
    }

    /** A picture beside the data file (a vehicle's icon), e.g. /api/images/lng-small-tank.png. */
    private Object image(Call call) throws IOException {
        try (InputStream in = call.rest.endsWith(".png") ? StationHandler.class.getResourceAsStream("/" + call.rest) : null) {
            if (in == null) {
                BackendServer.send(call.exchange, 404, "");
                return null;
            }
            byte[] image = in.readAllBytes();
            call.exchange.getResponseHeaders().set("Content-Type", "image/png");
            call.exchange.sendResponseHeaders(200, image.length);
            call.exchange.getResponseBody().write(image);
        }
        return null;
    }

    /** The prices of all pumps and charging points of the station. */
    static List<JsonElement> prices(JsonObject station) {
        List<JsonElement> prices = new ArrayList<>();
        for (String points : new String[]{"pumps", "chargingPoints"}) {
            if (!station.has(points)) continue;
            for (JsonElement pump : station.getAsJsonArray(points)) {
                pump.getAsJsonObject().getAsJsonArray("fuelPrices").forEach(prices::add);
            }
        }
        return prices;
    }

    private static boolean sells(JsonObject station, String productCode) {
        for (JsonElement price : prices(station)) {
            if (price.getAsJsonObject().get("productCode").getAsString().equalsIgnoreCase(productCode)) return true;
        }
        return false;
    }

    /** A copy of the station as this user sees it: marked favourite or not, without its PIN. */
    private static JsonObject forUser(JsonObject station, JsonObject user) {
        JsonObject copy = station.deepCopy();
        copy.remove("stationPin");
        copy.addProperty("favorite", BackendServer.list(user, "favorites").contains(station.get("id")));
        return copy;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Great-circle distance in kilometres. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
