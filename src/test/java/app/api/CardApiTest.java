/*
 * Tests card handling through the app's API classes: loading a user's cards, adding a payment card
 * whose page must first be marked paid, setting a default, deleting, and showing that repeated
 * loads start no extra network threads. The shared Answers object acts as each listener interface
 * through as(), and next() gives each recorded callback as its name followed by its arguments.
 * Answers.logIn logs a user in before the calls that need a session.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.NetworkDispatcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.cards.CardResultListener;
import app.model.AliasAssertResult;
import app.model.AliasInsertResult;
import app.model.CardList;
import app.model.FleetCardData;
import app.testing.Answers;
import app.testing.Backend;
import callbacks.CardsCallback;

/** The card jobs through the app's API classes against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardApiTest {
    @Rule
    public final Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Answers answers = new Answers();

    @Test
    public void paymentCardIsAddedOnceItsPageIsPaid() {
        CardResultListener listener = answers.as(CardResultListener.class);
        CardAliasApi.fetchCardsForUser(context, listener);
        Object[] refused = answers.next();
        assertEquals("onCardsLoaded", refused[0]);
        // Before any login, fetching cards still answers onCardsLoaded, but with the error
        // argument set.
        assertNotNull(refused[2]);

        Answers.logIn(context, "ben.card@example.com", "Alias2024");
        CardAliasApi.insertAlias(context, listener);
        // insertAlias answers a token for the new card's payment page; asserting that token gives
        // failure until the server marks it paid, and success afterwards.
        String token = ((AliasInsertResult) answers.next()[1]).getToken();
        CardAliasApi.assertAliasInsert(context, listener, token, true);
        assertEquals("failure", ((AliasAssertResult) answers.next()[1]).getStatus());

        backend.server.setPaid(token);
        CardAliasApi.assertAliasInsert(context, listener, token, true);
        assertEquals("success", ((AliasAssertResult) answers.next()[1]).getStatus());
        List<FleetCardData> cards = cards(listener);
        assertFalse(cards.get(0).isDefault());
        // After the insert, the second listed card is the default and the first is not.
        assertTrue(cards.get(1).isDefault());

        CardAliasApi.setDefaultAlias(context, listener, "alias-visa-4242");
        assertEquals("success", ((AliasAssertResult) answers.next()[1]).getStatus());
        CardAliasApi.deleteAlias(context, listener, cards.get(1).getAlias());
        // The first delete answers nothing in the result slot; deleting the same alias again
        // answers a value there, and the remaining first card is then the default.
        assertNull(answers.next()[1]);
        CardAliasApi.deleteAlias(context, listener, cards.get(1).getAlias());
        assertNotNull(answers.next()[1]);
        assertTrue(cards(listener).get(0).isDefault());
    }

    @Test
    public void userCardsNeedASession() {
        CardsCallback callback = answers.as(CardsCallback.class);
        CardService.fetchUserCards(context, callback);
        // Without a session, fetching user cards answers with the error argument set.
        assertNotNull(answers.next()[2]);

        Answers.logIn(context, "anna.fleet@example.com", "Fleet2024");
        CardService.fetchUserCards(context, callback);
        @SuppressWarnings("unchecked")
        List<FleetCardData> cards = (List<FleetCardData>) answers.next()[1];
        assertEquals("7002840000123456", cards.get(0).getCardNumber());
    }

    @Test
    public void cardsLoadedAgainStartNoThreads() {
        Answers.logIn(context, "anna.fleet@example.com", "Fleet2024");
        CardResultListener listener = answers.as(CardResultListener.class);
        cards(listener);
        // Live Volley NetworkDispatcher threads are counted after the first load; two more loads
        // must not raise that count.
        long threads = networkThreads();
        cards(listener);
        cards(listener);
        assertTrue(networkThreads() <= threads);
    }

    private static long networkThreads() {
        // Dispatcher threads are picked out of all live threads by their class.
        return Thread.getAllStackTraces().keySet().stream().filter(NetworkDispatcher.class::isInstance).count();
    }

    private List<FleetCardData> cards(CardResultListener listener) {
        CardAliasApi.fetchCardsForUser(context, listener);
        return ((CardList) answers.next()[1]).getCards();
    }
}
