package callbacks;

import java.util.ArrayList;

import app.model.ErrorInfo;
import app.model.FleetCardData;

/**
 * Receives the user's cards (CardService): a list and a null error, or null and the error.
 */
public interface CardsCallback {
    boolean isActive();

    void onResult(ArrayList<FleetCardData> cards, ErrorInfo error);
}
