/*
 * Callbacks for the results of card and alias requests, each result arriving with an ErrorInfo;
 * CardsFragment implements them and passes itself to every CardAliasApi call.
 */
package app.cards;

import java.util.ArrayList;

import app.model.AliasAssertResult;
import app.model.AliasInsertResult;
import app.model.CardItem;
import app.model.CardList;
import app.model.ErrorInfo;

public interface CardResultListener {
    void onCardsLoaded(CardList cardList, ErrorInfo errorInfo);
    void onAliasInsertResult(AliasInsertResult result, ErrorInfo error);
    void onAliasAssertInsertResult(AliasAssertResult result, ErrorInfo error);
    void onAliasAssertDefaultResult(AliasAssertResult result, ErrorInfo error);
    void onAliasAssertRetryResult(AliasAssertResult result, ErrorInfo error);
    void onDeleteCardResult(ErrorInfo error);
    /**
     * CardsFragment answers with isAdded(), so a caller can tell whether the fragment is still
     * attached to receive results.
     */
    boolean isActive();
    void onCardsUpdated(ArrayList<CardItem> cards, ErrorInfo error);
}
