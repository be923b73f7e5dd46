/*
 * Tests card rows inside a real RecyclerView hosted in a test activity. show() stores the payment
 * type in preferences before building the adapter, and records each swipe-panel action in the
 * shared actions list as "delete id" or "default id". It then lays the list out by idling the main
 * looper and returns it, so tests can read its child rows. The tests cover ordinary payment cards,
 * fleet cards under the fuel-card payment type, and a holder rebound to another card.
 */
package app.stations;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.polsat.stacjeneso.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.CardItem;
import app.testing.HostActivity;
import app.util.Preferences;

/** Card rows: what they show, and the actions of their swipe panel for each payment type. */
@RunWith(RobolectricTestRunner.class)
public class CardsAdapterTest {
    /**
     * Actions are kept in call order. JUnit creates a new instance for each test, so every test
     * starts with an empty list.
     */
    private final List<String> actions = new ArrayList<>();

    private RecyclerView show(String paymentType, CardItem... cards) {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The payment type is stored before the adapter is created and bound, because what the
        // rows offer depends on this stored value.
        Preferences.putString(host, "payment_type_value", paymentType);
        CardsAdapter adapter = new CardsAdapter(host, new CardsAdapter.CardActionListener() {
            @Override
            public void onDelete(CardItem card) {
                actions.add("delete " + card.getCardId());
            }

            @Override
            public void onSetDefault(CardItem card) {
                actions.add("default " + card.getCardId());
            }
        });
        adapter.setCards(new ArrayList<>(Arrays.asList(cards)));
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        host.setContentView(list);
        // Idling the main looper lets the RecyclerView run its layout pass, so getChildAt returns
        // rows that are already bound.
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static CardItem card(String id, String type, String number, String mask, boolean isDefault) {
        // Sets only the fields the rows show: the id, alias "alias-" + id, type, number, mask,
        // expiry year 2027 and month "09", and the default flag. Every other field is null.
        return new CardItem(id, "alias-" + id, null, type, number, mask, null, 2027, "09", null, null, null, isDefault);
    }

    @Test
    public void paymentCardRowsOfferDeleteAndDefault() {
        // One default VISA card and one non-default card, under the ordinary payment type.
        RecyclerView list = show("OTHER_PAYMENT", card("a", "VISA", "xxxx 4242", null, true),
                card("b", "CARD", "xxxx 1111", null, false));
        View first = list.getChildAt(0);
        assertEquals("xxxx 4242", ((TextView) first.findViewById(R.id.card_mask)).getText().toString());
        // The expiry is shown as month/year, so "09" and 2027 give "09/2027".
        assertEquals("09/2027", ((TextView) first.findViewById(R.id.card_expiration)).getText().toString());
        // The default card shows the default icon and hides the set-default action.
        assertEquals(View.VISIBLE, first.findViewById(R.id.icon_default).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.set_default_v).getVisibility());

        View second = list.getChildAt(1);
        // The row is itself a SwipeLayout, and a click opens its swipe panel.
        second.performClick();
        assertEquals(SwipeLayout.Status.Open, ((SwipeLayout) second).getOpenStatus());
        second.findViewById(R.id.set_default_v).performClick();
        second.findViewById(R.id.delete_v).performClick();
        // Each panel action reaches the listener with that row's card, in the order clicked.
        assertEquals(List.of("default b", "delete b"), actions);
    }

    @Test
    public void fleetCardRowsShowTheLabelAndCannotBeDeleted() {
        // A fleet card shows its mask text in the card_mask view in place of its number.
        RecyclerView list = show("FUEL_CARD_PAYMENT", card("f", "FLEETCARD", "7002", "Anna Fleet", false));
        View row = list.getChildAt(0);
        assertEquals("Anna Fleet", ((TextView) row.findViewById(R.id.card_mask)).getText().toString());
        // Fleet cards offer no delete action, but they can still be made the default.
        assertEquals(View.GONE, row.findViewById(R.id.delete_v).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.set_default_v).getVisibility());
    }

    @Test
    public void rowShownAgainForAnotherCardShowsThatCardsDefault() {
        RecyclerView list = show("OTHER_PAYMENT", card("a", "VISA", "xxxx 4242", null, true),
                card("b", "CARD", "xxxx 1111", null, false));
        // A fresh holder is bound first to the default card and then to the other one. The second
        // bind has to undo the icon and action state set by the first.
        RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, 0);
        list.getAdapter().onBindViewHolder(holder, 0);
        list.getAdapter().onBindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.icon_default).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.set_default_v).getVisibility());
    }
}
