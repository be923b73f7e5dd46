/*
 * Shows payment cards in a RecyclerView, where each row is a swipe layout that pulls an action
 * panel out from the right edge. The caller supplies the list through setCards and receives delete
 * and set-default taps through CardActionListener. The adapter never edits the list itself.
 * Whether delete is offered depends on the stored payment type, which is read once when the
 * adapter is built. Binding fills in the masked number, the expiry, the default marker and a card
 * type icon.
 */
package app.stations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.polsat.stacjeneso.R;

import java.util.ArrayList;

import app.model.CardItem;
import app.util.PaymentState;
import app.util.Preferences;

public class CardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied. It is null until setCards is called, and getItemCount counts
     * that as empty.
     */
    private ArrayList<CardItem> cards;
    private Context context;
    /**
     * True only when the stored payment_type_value equals the OTHER_PAYMENT name. It is fixed for
     * the adapter's life, so a new adapter is needed to reflect a changed payment type.
     */
    private boolean isOtherPayment;
    private CardActionListener listener;


    /**
     * Receives the card of the row whose action was tapped. Removing the card or moving the
     * default flag is left to the implementer, and the rows change only after setCards or a notify
     * call.
     */
    public interface CardActionListener {
        void onDelete(CardItem cardItem);
        void onSetDefault(CardItem cardItem);
    }

    public CardsAdapter(Context context, CardActionListener listener) {
        this.context = context;
        this.listener = listener;

        isOtherPayment = Preferences.getString(context, "payment_type_value")
                .equals(PaymentState.PaymentType.OTHER_PAYMENT.name());
    }

    @Override
    public int getItemCount() {
        return cards == null ? 0 : cards.size();
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates CardViewHolder.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((CardViewHolder) holder).bind(cards.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout,
                parent, false);

        return new CardViewHolder(v);
    }

    /**
     * Replaces the list and redraws every row without comparing old and new items.
     */
    public void setCards(ArrayList<CardItem> cards) {
        this.cards = cards;
        notifyDataSetChanged();
    }


    /**
     * Wires the swipe and action clicks once, when the holder is created. Each tap looks up its
     * card by the current adapter position, so a reused holder acts on the card it shows now.
     */
    private class CardViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView maskView;
        TextView expirationView;
        ImageView typeIcon;
        ImageView defaultIcon;
        FrameLayout setDefaultView;
        SwipeLayout swipeLayout;

        private CardViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            maskView = v.findViewById(R.id.card_mask);
            expirationView = v.findViewById(R.id.card_expiration);
            typeIcon = v.findViewById(R.id.card_type_icon);
            defaultIcon = v.findViewById(R.id.icon_default);
            swipeLayout = v.findViewById(R.id.card_layout_frame);

            // The action panel slides in next to the surface from the right edge. Tapping the
            // surface of an open row closes it.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, v.findViewById(R.id.bottom_wrapper));
            swipeLayout.setClickToClose(true);
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {

                }

                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }
            });

            // Delete is offered only for the other payment type. Otherwise its view is removed
            // from the layout.
            if (!isOtherPayment) {
                v.findViewById(R.id.delete_v).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.delete_v).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is rebound with its current data before the listener is told.
                        notifyItemChanged(getAdapterPosition());
                        listener.onDelete(cards.get(getAdapterPosition()));
                    }
                });
            }
            // Set-default is wired for every payment type, and bind hides it on the default card's
            // row.
            setDefaultView = v.findViewById(R.id.set_default_v);
            setDefaultView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyItemChanged(getAdapterPosition());
                    listener.onSetDefault(cards.get(getAdapterPosition()));
                }
            });
        }

        /**
         * Sets every view the row shows, resetting visibility first, because the holder may
         * earlier have shown a different card.
         */
        @SuppressLint("DefaultLocale")
        private void bind(CardItem cardItem) {
            // Falls back to the full number field when no mask is set.
            maskView.setText(cardItem.getMask() != null ? cardItem.getMask() : cardItem.getNumber());
            // A null or zero year leaves the expiry blank. Otherwise it shows the month, a slash
            // and the year, so month 7 and year 28 read "7/28".
            expirationView.setText(
                    (cardItem.getExpiryYear() != null && cardItem.getExpiryYear() != 0)
                            ? String.format("%s/%d", cardItem.getExpiryMonth(), cardItem.getExpiryYear())
                            : "");

            // A null flag counts as not default. A row shown before for the default card is reset
            // first.
            defaultIcon.setVisibility(View.GONE);
            setDefaultView.setVisibility(View.VISIBLE);
            if (cardItem.isDefault() != null && cardItem.isDefault()) {
                defaultIcon.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_default));
                defaultIcon.setVisibility(View.VISIBLE);
                setDefaultView.setVisibility(View.GONE);
            }

            // Maps the type string to an icon. Matching is exact and case-sensitive, so "visa"
            // gets the generic cards icon like any unknown type. The value -1 marks a fleet card
            // because no resource id uses it.
            int drawable;

            switch (cardItem.getType()) {
                case "VISA":
                    drawable = R.drawable.ic_visa;
                    break;
                case "MASTERCARD":
                    drawable = R.drawable.ic_mastercard;
                    break;
                case "FLEETCARD":
                    drawable = -1;
                    break;
                default:
                    drawable = R.drawable.cards;
                    break;
            }

            // Fleet cards use their own coloured icon, so the tint is cleared
            if (drawable == -1) {
                typeIcon.setImageDrawable(context.getDrawable(R.drawable.fleet_card_payment_icon));
                typeIcon.setImageTintList(null);
            } else {
                typeIcon.setImageDrawable(context.getDrawable(drawable));
            }
        }

        /**
         * Opens the action panel when a closed row is tapped. A tap on an open row is handled by
         * the click-to-close setting.
         */
        @Override
        public void onClick(View v) {
            if(swipeLayout.getOpenStatus().equals(SwipeLayout.Status.Close)) {
                swipeLayout.open();
            }
        }
    }
}
