package events;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the reported closes in memory, one "url status error" line each.
 */
public final class MemoryStorage implements EventManager {
    private final List<String> closes = new ArrayList<>();

    @Override
    public void reportClose(String url, String status, String error) {
        closes.add(url + " " + status + " " + error);
    }
}
