/*
 * Backend stand-in: the PACE point-of-interest service, for the app's "pace_poi_url" setting pointed at
 * {server}/api. Each PACE station of the data file is a gas station POI under its id.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class PoiHandler {
    PoiHandler(BackendServer backend) {
        for (JsonElement element : backend.data.getAsJsonArray("stations")) {
            JsonObject station = element.getAsJsonObject();
            if (!station.get("stationType").getAsString().equals("PaceStation")) continue;
            backend.route("poi/v1/gas-stations/" + station.get("id").getAsString(), call -> poi(station));
        }
    }

    private static Object poi(JsonObject station) {
        JsonObject attributes = new JsonObject();
        attributes.add("stationName", station.get("name"));
        attributes.add("latitude", station.get("latitude"));
        attributes.add("longitude", station.get("longitude"));
        JsonObject data = new JsonObject();
        data.add("id", station.get("id"));
        data.addProperty("type", "gasStation");
        data.add("attributes", attributes);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }
}
