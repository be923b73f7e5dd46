/*
 * Binds the view model's receipt list to rows of one layout. Each bind colours the row by the
 * receipt's selected flag, attaches click handlers and builds a date-and-status line. A long click
 * toggles selection and turns selection mode on or off through the view model's selectedReceipts
 * list and selectionEnabled flag. A plain click toggles selection while that mode is on; otherwise
 * it opens the receipt through selectReceipt(position).
 */
package app.receipt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.polsat.stacjeneso.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;

import app.model.Receipt;

import app.util.ViewExtensionsKt;

/** receipt recycler view adapter. */
public final class ReceiptAdapter extends RecyclerView.Adapter<ReceiptViewHolder> {
    private final ReceiptHistoryViewModel viewModel;

    public ReceiptAdapter(ReceiptHistoryViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public ReceiptViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id returned by getItemViewType, so it is inflated
        // directly.
        ViewDataBinding itemRowBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), viewType, parent, false);
        return new ReceiptViewHolder(itemRowBinding);
    }

    @Override
    public int getItemCount() {
        List<Receipt> receipts = viewModel.getReceiptsList().getValue();
        // The list is null before the LiveData has a value, giving zero rows.
        return receipts != null ? receipts.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single row type. Returning the layout id itself spares onCreateViewHolder a
        // lookup from type to layout.
        return R.layout.receipt_history_layout;
    }

    @Override
    public void onBindViewHolder(ReceiptViewHolder holder, int position) {
        // bind applies pending bindings at once, so the colours and text set below come after
        // them.
        holder.bind(viewModel, position);
        List<Receipt> receipts = viewModel.getReceiptsList().getValue();
        Receipt receipt = receipts != null ? receipts.get(position) : null;
        // Both branches set colour and background because recycled rows keep the look of the item
        // they showed before.
        if (receipt.isSelected()) {
            ((TextView) holder.itemView.findViewById(R.id.receiptDate))
                    .setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                            R.color.white));
            holder.itemView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.recycler_view_selected_item_background));
        } else {
            ((TextView) holder.itemView.findViewById(R.id.receiptDate))
                    .setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                            R.color.infoTextColorGrey));
            holder.itemView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.recycler_view_item_background));
        }
        // Listeners are replaced on every bind, so they capture this row's current receipt and
        // position.
        holder.itemView.findViewById(R.id.receipt_row).setOnLongClickListener(view -> onItemLongClick(receipt, this, holder, view));
        holder.itemView.findViewById(R.id.receipt_row).setOnClickListener(view -> onItemClick(this, receipt, holder, position, view));
        TextView textView = holder.itemView.findViewById(R.id.receiptDate);
        String allocationDateTime = receipt.getAllocationDateTime();
        String createdDateTime = receipt.getCreatedDateTime();
        String status = receipt.getStatus();
        Context context = holder.itemView.getContext();
        ImageView imageView = holder.itemView.findViewById(R.id.receipt_item_chevron);
        // The receipt text doubles as failReason: the chevron shows only when the receipt has
        // text.
        textView.setText(buildStatusText(allocationDateTime, createdDateTime, status, context, imageView, receipt.getReceipt()));
    }

    /**
     * Returns the row text and, as a side effect, sets the icon's visibility. Example: status
     * "NoReceipt" with an empty createdDateTime gives the formatted allocation time, a space and
     * the no-receipts label.
     */
    private String buildStatusText(String allocationDateTime, String createdDateTime, String status, Context context, ImageView icon, String failReason) {
        String text;
        int statusText;
        // A switch on a String throws NullPointerException when status is null.
        switch (status) {
            case "Incomplete":
                text = formatDate(allocationDateTime) + " " + context.getResources().getString(R.string.receipt_status_incomplete);
                icon.setVisibility(View.GONE);
                break;
            case "Aborted":
                if (failReason == null) {
                    ViewExtensionsKt.setVisible(icon, false);
                } else {
                    ViewExtensionsKt.setVisible(icon, true);
                }
                statusText = R.string.receipt_status_aborted;
                // The creation time is preferred when present and non-empty; otherwise the
                // allocation time is used.
                if (createdDateTime != null && !Objects.equals(createdDateTime, "")) {
                    // The char ' ' joins the String on its left as a single space, the same result
                    // as " ".
                    text = formatDate(createdDateTime) + ' ' + context.getResources().getString(statusText);
                } else {
                    text = formatDate(allocationDateTime) + ' ' + context.getResources().getString(statusText);
                }
                break;
            case "NoReceipt":
                statusText = R.string.receipt_status_no_receipts;
                if (createdDateTime != null && !Objects.equals(createdDateTime, "")) {
                    text = formatDate(createdDateTime) + ' ' + context.getResources().getString(statusText);
                } else {
                    text = formatDate(allocationDateTime) + ' ' + context.getResources().getString(statusText);
                }
                break;
            // Other statuses show only the date with no label; the icon is set below.
            default:
                text = createdDateTime != null && !Objects.equals(createdDateTime, "")
                        ? formatDate(createdDateTime) : formatDate(allocationDateTime);
                break;
        }
        // A non-null failReason shows the icon for every status; a null one hides it, as a
        // recycled row may still show it from an earlier item.
        if (failReason != null) {
            ViewExtensionsKt.setVisible(icon, true);
        } else {
            ViewExtensionsKt.setVisible(icon, false);
        }
        return text;
    }

    private String formatDate(String date) {
        try {
            // Input needs milliseconds and a numeric zone offset such as +0000. Any other shape
            // lands in the catch block. The output uses the device's default time zone.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            return formatter.format(parser.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            return "Wrong Date Format";
        }
    }

    /**
     * Returning true consumes the long press, so the click listener does not also fire for it.
     */
    private static final boolean onItemLongClick(Receipt receipt, ReceiptAdapter adapter, ReceiptViewHolder holder, View view) {
        receipt.setSelected(!receipt.isSelected());
        if (receipt.isSelected()) {
            // The first selection switches the adapter into selection mode, where a plain click
            // toggles instead of opening.
            adapter.viewModel.getSelectionEnabled().setValue(true);
            ((TextView) holder.itemView.findViewById(R.id.receiptDate))
                    .setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                            R.color.white));
            holder.itemView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.recycler_view_selected_item_background));
            // The list inside the LiveData is changed in place; setValue is not called, so
            // observers get no notification for this change.
            adapter.viewModel.getSelectedReceipts().getValue().add(receipt);
        } else {
            ((TextView) holder.itemView.findViewById(R.id.receiptDate))
                    .setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                            R.color.infoTextColorGrey));
            holder.itemView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.recycler_view_item_background));
            adapter.viewModel.getSelectedReceipts().getValue().remove(receipt);
            if (adapter.viewModel.getSelectedReceipts().getValue().isEmpty()) {
                // Deselecting the last receipt leaves selection mode.
                adapter.viewModel.getSelectionEnabled().setValue(false);
            }
        }
        return true;
    }

    /**
     * Either toggles selection, mirroring onItemLongClick without switching the mode on, or opens
     * the receipt.
     */
    private static final void onItemClick(ReceiptAdapter adapter, Receipt receipt, ReceiptViewHolder holder, int position, View view) {
        Boolean isSelectionEnabled = adapter.viewModel.getSelectionEnabled().getValue();
        if (isSelectionEnabled) {
            receipt.setSelected(!receipt.isSelected());
            if (receipt.isSelected()) {
                ((TextView) holder.itemView.findViewById(R.id.receiptDate))
                        .setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                                R.color.white));
                holder.itemView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.recycler_view_selected_item_background));
                adapter.viewModel.getSelectedReceipts().getValue().add(receipt);
                // Returning here skips the deselect path below.
                return;
            }
            ((TextView) holder.itemView.findViewById(R.id.receiptDate))
                    .setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                            R.color.infoTextColorGrey));
            holder.itemView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.recycler_view_item_background));
            adapter.viewModel.getSelectedReceipts().getValue().remove(receipt);
            if (adapter.viewModel.getSelectedReceipts().getValue().isEmpty()) {
                adapter.viewModel.getSelectionEnabled().setValue(false);
            }
        } else if (!Objects.equals(receipt.getStatus(), "Aborted") && receipt.getReceipt() != null) {
            adapter.viewModel.selectReceipt(position);
        }
    }
}
