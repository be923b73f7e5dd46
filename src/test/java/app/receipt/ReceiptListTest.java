/*
 * Tests how the receipt history view model pages through a local backend, and how the receipt
 * adapter binds rows and reacts to clicks. The paging test seeds extra receipts, logs in, and
 * observes the receipts result forever. It then drives requestReload, taking each result from a
 * list shared with that observer. The adapter tests bind rows by hand into view holders and click
 * them. They read selection and detail state back from the same view model.
 */
package app.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.polsat.stacjeneso.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.model.NewsResult;
import app.model.Receipt;
import app.testing.Answers;
import app.testing.Backend;
import app.util.ApplicationViewModelFactory;
import databinding.ReceiptHistoryLayoutBinding;

/** The receipt list's paging through the view model and its row selection through the adapter. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptListTest {
    /**
     * A fresh backend server runs for each test, with the app's server URL pointed at it.
     */
    @Rule
    public final Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The view model comes straight from the app's factory rather than a ViewModelProvider, so the
     * test owns it and can call its methods directly.
     */
    private final ReceiptHistoryViewModel viewModel = new ApplicationViewModelFactory(RuntimeEnvironment.getApplication())
            .create(ReceiptHistoryViewModel.class);

    /**
     * Asks for a reload and waits until the observer has added a result. It then removes that
     * result, so the next call has to wait for a new one rather than reading this one again.
     */
    private List<Receipt> nextPage(List<NewsResult<List<Receipt>>> results) {
        viewModel.requestReload(true);
        Backend.await(() -> !results.isEmpty());
        return results.remove(0).getData();
    }

    @Test
    public void nextPageFollowsFromTheReceiptsLoaded() {
        JsonArray receipts = backend.server.user("anna.fleet@example.com").getAsJsonArray("receipts");
        // Appends 22 receipts, old-0 to old-21, after those the server already holds for the user.
        for (int i = 0; i < 22; i++) receipts.add(new Gson().fromJson("{transactionGuid:'old-" + i + "'}", JsonObject.class));
        Answers.logIn(context, "anna.fleet@example.com", "Fleet2024");
        List<NewsResult<List<Receipt>>> results = new ArrayList<>();
        viewModel.getReceiptsResult().observeForever(result -> results.add((NewsResult) result));

        List<Receipt> first = nextPage(results);
        // A full page holds 20 receipts.
        assertEquals(20, first.size());
        assertEquals("t-3", first.get(0).getTransactionGuid());
        // Appending the loaded page is what moves the view model to the next page, so the
        // following reload asks for page two.
        viewModel.appendReceipts(first);
        List<Receipt> second = nextPage(results);
        assertEquals(2, viewModel.getPageNumber());
        // old-21, the last receipt seeded, sits at index 4 of page two, which makes page two
        // shorter than 20.
        assertEquals("old-21", second.get(4).getTransactionGuid());
        viewModel.appendReceipts(second);
        // a short last page: a reload asks for that page again
        nextPage(results);
        // The page number stays at 2 instead of moving to 3, because page two came back with fewer
        // than 20 receipts.
        assertEquals(2, viewModel.getPageNumber());
    }

    @Test
    public void rowsToggleSelectionOrOpenTheirReceipt() {
        // All three share one timestamp. The middle receipt is aborted and has no receipt text;
        // the other two are completed with text.
        List<Receipt> receipts = new Gson().fromJson("[{status:'Completed',receipt:'R1',createdDateTime:'2025-02-14T17:41:00.000+0000'},"
                + "{status:'Aborted',createdDateTime:'2025-02-14T17:41:00.000+0000'},{status:'Completed',receipt:'R3',createdDateTime:'2025-02-14T17:41:00.000+0000'}]",
                new TypeToken<List<Receipt>>() { }.getType());
        viewModel.appendReceipts(receipts);
        // With selection off, a plain click opens a receipt's detail instead of toggling it.
        viewModel.getSelectionEnabled().setValue(false);
        ReceiptAdapter adapter = new ReceiptAdapter(viewModel);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is inflated against a throwaway parent without attaching, so its layout
            // params resolve but no RecyclerView is involved.
            View row = LayoutInflater.from(context).inflate(R.layout.receipt_history_layout, new FrameLayout(context), false);
            adapter.onBindViewHolder(new ReceiptViewHolder(new ReceiptHistoryLayoutBinding(null, row)), i);
            rows.add(row);
        }
        // The aborted row appends its status to the date and hides the chevron, since it has no
        // receipt to open.
        assertTrue(((TextView) rows.get(1).findViewById(R.id.receiptDate)).getText().toString().endsWith(" Aborted"));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.receipt_item_chevron).getVisibility());

        // A click on the aborted row leaves the detail empty. A click on a completed row posts
        // that very receipt object.
        rows.get(1).performClick();
        assertNull(viewModel.getReceiptDetail().getValue());
        rows.get(2).performClick();
        assertSame(receipts.get(2), viewModel.getReceiptDetail().getValue());

        // A long click turns selection on and selects row 0. The plain click that follows then
        // adds row 1, even though it is aborted.
        rows.get(0).performLongClick();
        rows.get(1).performClick();
        assertEquals(true, viewModel.getSelectionEnabled().getValue());
        assertEquals(List.of(receipts.get(0), receipts.get(1)), viewModel.getSelectedReceipts().getValue());
        // A selected row's date text is drawn in white.
        assertEquals(context.getColor(R.color.white), ((TextView) rows.get(1).findViewById(R.id.receiptDate)).getCurrentTextColor());
        // Row 0 is deselected first. A long click while selection is on then ends selection mode
        // and empties the selected list.
        rows.get(0).performClick();
        rows.get(1).performLongClick();
        assertEquals(false, viewModel.getSelectionEnabled().getValue());
        assertEquals(0, viewModel.getSelectedReceipts().getValue().size());
    }

    @Test
    public void rowShownAgainForAnItemWithoutReceiptHidesTheChevron() {
        viewModel.appendReceipts(new Gson().fromJson("[{status:'Completed',receipt:'R1',createdDateTime:'2025-02-14T17:41:00.000+0000'},"
                + "{status:'NoReceipt',createdDateTime:'2025-02-14T17:41:00.000+0000'}]", new TypeToken<List<Receipt>>() { }.getType()));
        ReceiptAdapter adapter = new ReceiptAdapter(viewModel);
        View row = LayoutInflater.from(context).inflate(R.layout.receipt_history_layout, new FrameLayout(context), false);
        ReceiptViewHolder holder = new ReceiptViewHolder(new ReceiptHistoryLayoutBinding(null, row));
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.receipt_item_chevron).getVisibility());
        // The same holder is rebound to an item without a receipt. The chevron that the first bind
        // made visible must be hidden again, because holders are reused.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.GONE, row.findViewById(R.id.receipt_item_chevron).getVisibility());
    }
}
