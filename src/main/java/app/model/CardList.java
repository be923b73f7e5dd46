package app.model;

import java.util.ArrayList;

/**
 * The user's cards (GetCardsForUser): cards are the payment cards (aliases) used at the pump,
 * fleetCards the fleet cards of the account.
 */
public class CardList {
    private ArrayList<FleetCardData> cards = new ArrayList<>();
    private ArrayList<FleetCardData> fleetCards = new ArrayList<>();

    public ArrayList<FleetCardData> getCards() {
        return cards;
    }

    public ArrayList<FleetCardData> getFleetCards() {
        return fleetCards;
    }
}
