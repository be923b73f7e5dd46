/*
 * Shows the user's cards and drives the add, set-default and delete requests through CardAliasApi,
 * with this fragment as the listener for every result. onCreateView reads the arguments and the
 * stored payment type, then calls loadCards, whose result in onCardsLoaded builds the adapter rows
 * and wires the row actions. Adding a card runs as a chain: insertAlias, then onAliasInsertResult
 * starts InsertAliasActivity with request code 2000, onActivityResult sends assertAliasInsert, and
 * onAliasAssertInsertResult reloads the list. Delete and default results also end in loadCards on
 * success. All error dialogs share the errorDialog field, so each dismiss helper closes whichever
 * dialog was stored last.
 */
package app.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvoto.mobile_terminal.activities.fragments.cards.InsertAliasActivity;
import com.polsat.stacjeneso.R;

import app.station.select.StationsTabsFragment;

import app.stations.CardsAdapter;

import java.util.ArrayList;
import java.util.Objects;

import app.host.LoadingOverlay;
import app.host.DrawerHost;
import app.host.NavigationCallback;

import app.util.AlertDialogs;
import app.util.PaymentState;
import app.util.Preferences;

import app.model.AliasAssertResult;
import app.model.AliasInsertResult;
import app.model.CardItem;
import app.model.CardList;
import app.model.ErrorInfo;
import app.model.FleetCardData;

import app.api.CardAliasApi;

/**
 * Lists the user's cards in one of two modes, chosen by the stored payment type. OTHER_PAYMENT
 * shows cardList.getCards() and allows adding cards; any other type converts fleet cards into
 * CardItem rows. The host activity is cast to LoadingOverlay, DrawerHost and
 * NavigationCallback, so it must implement all three. Every request first calls showLoading on the
 * host, and every result calls hideLoading.
 */
public class CardsFragment extends Fragment implements CardResultListener {
    /**
     * Captured in onCreate; every cast to a host interface is guarded by a null check on this
     * field.
     */
    private Activity activity;
    private RecyclerView cardsRecyclerView;
    private TextView emptyView;
    /**
     * Kept in a field so the button handlers created with the dialog can dismiss it later.
     */
    private AlertDialog deleteConfirmDialog;
    private AlertDialog defaultCardDialog;
    private AlertDialog errorDialog;
    /**
     * Recomputed on each onCreateView from the stored payment type; it selects which list
     * onCardsLoaded reads and which default request a row sends.
     */
    private boolean otherPaymentType;
    /**
     * Compared with "SELECT_PUMP_FRAGMENT" after a successful default assert to choose between
     * popping the back stack and opening the stations tabs.
     */
    private String fragmentName;
    /**
     * Read only to derive pendingDefaultFleetCard; onAliasAssertDefaultResult resets it to false.
     */
    private boolean setDefaultFleetCard;
    /**
     * Only ever set to true here, in onCreateView, when set_default_fleet_card is true and
     * from_qr_code is false; callers read it through the getter.
     */
    private boolean pendingDefaultFleetCard = false;
    private boolean fromQrCode;
    /**
     * Applied to the host's back button in onResume.
     */
    private boolean enableBackButton;

    public CardsFragment() {}

    public boolean getPendingDefaultFleetCard() {
        return pendingDefaultFleetCard;
    }

    public boolean getFromQrCode() {
        return fromQrCode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the activity is available when onCreateView starts
        // the first request.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cards, container, false);
        final Bundle bundle = getArguments();

        // With no arguments, or an empty bundle, all flags keep their false defaults and
        // fragmentName stays null.
        if (bundle != null && !bundle.isEmpty()) {
            fragmentName = bundle.getString("fragment_name");
            setDefaultFleetCard = bundle.getBoolean("set_default_fleet_card");
            fromQrCode = bundle.getBoolean("from_qr_code");
            // For example set_default_fleet_card true with from_qr_code false marks a pending
            // default; with from_qr_code true it does not.
            if (setDefaultFleetCard && !fromQrCode) {
                pendingDefaultFleetCard = true;
            }
            enableBackButton = bundle.getBoolean("enable_back_button");
            final boolean addCard = bundle.getBoolean("dialog_add_card");
            // The add request starts right away; clearing the arguments bundle leaves it empty, so
            // a later onCreateView skips this whole block and does not start a second add.
            if (addCard) {
                addCard();
                bundle.clear();
            }
        }

        String currentPaymentType = Preferences.getString(requireContext(), "payment_type_value");
        // Only an exact match with the OTHER_PAYMENT enum name selects payment-card mode; every
        // other stored value selects fleet mode.
        otherPaymentType = currentPaymentType.equals(PaymentState.PaymentType.OTHER_PAYMENT.name());

        // The add button is hidden in fleet mode, although its click listener is still attached
        // below.
        if (!otherPaymentType) {
            View addCardBtn = view.findViewById(R.id.add_new_card_fb);
            addCardBtn.setVisibility(View.GONE);
        }

        cardsRecyclerView = view.findViewById(R.id.cards_alias_rv);

        emptyView = view.findViewById(R.id.no_cards_tv);

        view.findViewById(R.id.add_new_card_fb).setOnClickListener(this::onAddCardClick);

        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.cards_sw_to_ref);

        // The swipe spinner is stopped at once because loadCards shows the host's loading overlay
        // instead.
        swipeRefreshLayout.setOnRefreshListener(() -> onRefreshCards(swipeRefreshLayout));

        loadCards();

        return view;
    }

    @Override
    public void onCardsLoaded(CardList cardList, ErrorInfo errorInfo) {
        // Hidden first, because loadCards showed the overlay before this request.
        if (activity != null) {
            ((LoadingOverlay) activity).hideLoading();
        }
        if (cardList != null) {
            // Emptiness is judged on the list that matches the current mode, so a user with only
            // fleet cards sees the empty view in payment mode.
            if ((otherPaymentType && cardList.getCards().size() == 0) || (!otherPaymentType && cardList.getFleetCards().size() == 0)) {
                emptyView.setVisibility(View.VISIBLE);
                cardsRecyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                cardsRecyclerView.setVisibility(View.VISIBLE);
                // A pool size of zero for view type 0 stops rows of that type from being kept for
                // reuse, so each bind gets a newly created view.
                cardsRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false);
                cardsRecyclerView.setLayoutManager(linearLayoutManager);
                cardsRecyclerView.setHasFixedSize(true);

                // Set-default is routed by mode: payment rows go through makePaymentCardDefault,
                // fleet rows through makeFleetCardDefault.
                final CardsAdapter.CardActionListener cardActionListener = new CardsAdapter.CardActionListener() {
                    @Override
                    public void onSetDefault(CardItem card) {
                        if (otherPaymentType) {
                            makePaymentCardDefault(card);
                        } else {
                            makeFleetCardDefault(card);
                        }

                    }

                    @Override
                    public void onDelete(CardItem card) {
                        deleteConfirmDialog = AlertDialogs.createTwoButtonDialog(
                                activity,
                                getResources().getString(R.string.delete_card_confirmation_title),
                                getResources().getString(R.string.delete_card_confirmation_body),
                                getResources().getString(R.string.yes_text),
                                view -> onConfirmDelete(card, view),
                                getResources().getString(R.string.no_text),
                                this::onCancelDelete);

                        deleteConfirmDialog.show();
                    }

                    private void onCancelDelete(View view) {
                        deleteConfirmDialog.dismiss();
                    }

                    private void onConfirmDelete(CardItem card, View view) {
                        deleteConfirmDialog.dismiss();
                        deleteCard(card);
                    }
                };

                final CardsAdapter cardsAdapter = new CardsAdapter(requireContext(), cardActionListener);
                ArrayList<CardItem> cards = new ArrayList<CardItem>();

                if (otherPaymentType) {
                    // Payment cards come in the fleet card shape; a row keeps the card's alias, the
                    // key of set default and delete. No brand is sent: the generic card icon shows.
                    for (FleetCardData paymentCard : cardList.getCards()) {
                        // The expiry string is cut by position: characters 0 to 3 become the year
                        // and 5 to 6 the month, so "2027-03-31" gives 2027 and "03"; a null expiry
                        // gives 0 and an empty month.
                        String expiry = paymentCard.getExpiryDate();
                        cards.add(new CardItem(paymentCard.getCardId(), paymentCard.getAlias(), null, "CARD",
                                paymentCard.getCardNumber(), null, null,
                                expiry != null ? Integer.parseInt(expiry.substring(0, 4)) : 0,
                                expiry != null ? expiry.substring(5, 7) : "", null, null, null,
                                paymentCard.isDefault()));
                    }
                } else {
                    for (FleetCardData fleetCard : cardList.getFleetCards()) {
                        String idCardExpiryMonth = "";
                        int idCardExpiryYear = 0;
                        if (fleetCard.getExpiryDate() != null) {
                            idCardExpiryYear = Integer.parseInt(fleetCard.getExpiryDate().substring(0, 4));
                            idCardExpiryMonth = fleetCard.getExpiryDate().substring(5, 7);
                        }
                        // These flags are stored globally rather than per card, so each card that
                        // has preferences overwrites them and the last such card in the list wins.
                        final boolean preferencesFetched = fleetCard.hasPreferences();
                        if (preferencesFetched) {
                            // The stored flag is the inverse: a card that requires a PIN saves
                            // ignore_pin_flag as false.
                            final boolean ignorePinFlag = !fleetCard.isPinRequired();
                            final boolean requestMileage = fleetCard.isMileageRequired();
                            Preferences.putBoolean(requireContext(), "ignore_pin_flag", ignorePinFlag);
                            Preferences.putBoolean(requireContext(), "request_mileage", requestMileage);
                        }

                        // The holder name labels the row when present and non-empty; otherwise the
                        // card number is used.
                        String cardLabel;
                        if (fleetCard.getHolderName() != null && !fleetCard.getHolderName().isEmpty()) {
                            cardLabel = fleetCard.getHolderName();
                        } else {
                            cardLabel = fleetCard.getCardNumber();
                        }

                        final CardItem cardItem = new CardItem(
                                fleetCard.getCardId(),
                                null,
                                null,
                                "FLEETCARD",
                                fleetCard.getCardNumber(),
                                cardLabel,
                                null,
                                idCardExpiryYear,
                                idCardExpiryMonth,
                                null,
                                null,
                                null,
                                preferencesFetched);

                        cards.add(cardItem);
                    }
                }
                cardsAdapter.setCards(cards);
                cardsRecyclerView.setAdapter(cardsAdapter);

                // In fleet mode this prompt appears after every non-empty load until
                // default_fleet_card_set becomes true, which only onAliasAssertDefaultResult
                // writes.
                boolean defaultFleetCardSet = Preferences.getBoolean(requireContext(), "default_fleet_card_set");
                if (!otherPaymentType && !defaultFleetCardSet) {
                    defaultCardDialog = AlertDialogs.createTwoButtonDialog(
                            activity,
                            getResources().getString(R.string.select_default_fleet_card_header),
                            getResources().getString(R.string.select_default_fleet_card_body),
                            activity.getResources().getString(R.string.ok_text),
                            this::dismissDefaultCardDialog,
                            null,
                            null);
                    defaultCardDialog.show();
                }
            }
        } else {
            // With a null list the empty view is shown but the recycler's visibility is left as it
            // was.
            emptyView.setVisibility(View.VISIBLE);
            errorDialog = AlertDialogs.createTwoButtonDialog(
                    activity,
                    getResources().getString(R.string.fail_to_get_cards_title),
                    getResources().getString(R.string.fail_to_get_cards_body),
                    activity.getResources().getString(R.string.ok_text),
                    this::dismissFetchErrorDialog,
                    null,
                    null);
            errorDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, so the toolbar is restored when returning from
        // InsertAliasActivity or another screen.
        if (activity != null) {
            ((DrawerHost) activity).setBackButtonVisibility(enableBackButton ? View.VISIBLE : View.GONE);
            ((DrawerHost) activity).setToolbarTitle(getString(R.string.cards_menu_item));
        }
    }

    private void dismissFetchErrorDialog(View view) {
        errorDialog.dismiss();
    }

    /**
     * First step of the add-card chain; the overlay shown here stays up until onAliasInsertResult
     * fails or onActivityResult handles the returned activity.
     */
    private void addCard() {
        if (activity != null) {
            ((LoadingOverlay) activity).showLoading();
        }
        CardAliasApi.insertAlias(requireContext(), this);
    }

    /**
     * Payment cards are made default by alias, while fleet cards below are made default by card
     * id.
     */
    private void makePaymentCardDefault(CardItem card) {
        if (activity != null) {
            ((LoadingOverlay) activity).showLoading();
        }
        CardAliasApi.setDefaultAlias(requireContext(), this, card.getAlias());
    }

    private void makeFleetCardDefault(CardItem card) {
        if (activity != null) {
            ((LoadingOverlay) activity).showLoading();
        }
        CardAliasApi.setCardDefault(requireContext(), this, card.getCardId());
    }

    @Override
    public void onAliasInsertResult(AliasInsertResult result, ErrorInfo error) {
        // On success the overlay is not hidden here; it stays up while InsertAliasActivity runs
        // and is hidden in onActivityResult, which matches request code 2000.
        if (result != null && Objects.equals(result.getStatus(), "success")) {
            if (Objects.equals(result.getStatus(), "success")) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("token", result.getToken());
                bundle.putSerializable("redirect_url", result.getRedirectUrl());
                Intent intent = new Intent(activity, InsertAliasActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 2000);
            }
        } else {
            if (activity != null) {
                ((LoadingOverlay) activity).hideLoading();
                // getResources needs the fragment to be attached, so the dialog is built only
                // while isAdded is true.
                if (isAdded()) {
                    errorDialog = AlertDialogs.createTwoButtonDialog(
                            activity,
                            getResources().getString(R.string.fail_alias_insert_header),
                            getResources().getString(R.string.fail_alias_insert_body),
                            activity.getResources().getString(R.string.ok_text),
                            this::dismissAliasInsertErrorDialog,
                            null,
                            null);
                    errorDialog.show();
                }
            }
        }
    }

    private void dismissAliasInsertErrorDialog(View view) {
        errorDialog.dismiss();
    }

    @Override
    public void onDeleteCardResult(ErrorInfo error) {
        if (activity != null) {
            ((LoadingOverlay) activity).hideLoading();
        }
        // A null error counts as success and triggers a reload, which shows the overlay again.
        if (error == null) {
            loadCards();
        } else {
            if (activity != null && isAdded()) {
                errorDialog = AlertDialogs.createTwoButtonDialog(
                        activity,
                        getResources().getString(R.string.fail_to_delete_card_title),
                        getResources().getString(R.string.fail_to_delete_card_body),
                        activity.getResources().getString(R.string.ok_text),
                        this::dismissDeleteErrorDialog,
                        null,
                        null);
                errorDialog.show();
            }
        }
    }

    private void dismissDeleteErrorDialog(View view) {
        errorDialog.dismiss();
    }

    @Override
    public void onAliasAssertInsertResult(AliasAssertResult result, ErrorInfo error) {
        if (activity != null) {
            ((LoadingOverlay) activity).hideLoading();
        }
        // Success only reloads the list; the new card appears after onCardsLoaded runs.
        if (result != null && Objects.equals(result.getStatus(), "success")) {
            if (Objects.equals(result.getStatus(), "success")) {
                loadCards();
            }
        } else if (activity != null && isAdded()) {
            errorDialog = AlertDialogs.createTwoButtonDialog(
                    activity,
                    getResources().getString(R.string.fail_alias_assert_insert_header),
                    getResources().getString(R.string.fail_alias_assert_insert_body),
                    activity.getResources().getString(R.string.ok_text),
                    this::dismissAssertErrorDialog,
                    null,
                    null);
            errorDialog.show();
        }
    }

    @Override
    public void onAliasAssertDefaultResult(AliasAssertResult result, ErrorInfo error) {
        if (activity != null) {
            ((LoadingOverlay) activity).hideLoading();
        }
        // After a successful default, the list reloads and the fragment either returns to the pump
        // selection screen or replaces itself with the stations tabs.
        if (result != null && Objects.equals(result.getStatus(), "success")) {
            if (Objects.equals(result.getStatus(), "success")) {
                loadCards();
                if (fragmentName != null && fragmentName.equals("SELECT_PUMP_FRAGMENT")) {
                    getParentFragmentManager().popBackStack();
                } else {
                    ((NavigationCallback) activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
                }
            }
        } else if (activity != null && isAdded()) {
            errorDialog = AlertDialogs.createTwoButtonDialog(
                    activity,
                    getResources().getString(R.string.fail_alias_assert_insert_header),
                    getResources().getString(R.string.fail_alias_assert_insert_body),
                    activity.getResources().getString(R.string.ok_text),
                    this::dismissAssertInsertDialog,
                    null,
                    null);
            errorDialog.show();
        }
        // Written after both success and failure, so the default-card prompt in onCardsLoaded does
        // not appear again either way.
        Preferences.putBoolean(requireContext(), "default_fleet_card_set", true);
        setDefaultFleetCard = false;
    }

    private void dismissAssertInsertDialog(View view) {
        errorDialog.dismiss();
    }

    @Override
    public void onAliasAssertRetryResult(AliasAssertResult result, ErrorInfo error) {
        if (activity != null) {
            ((LoadingOverlay) activity).hideLoading();
        }
        // Same handling as the insert assert: reload on success, error dialog otherwise.
        if (result != null && Objects.equals(result.getStatus(), "success")) {
            if (Objects.equals(result.getStatus(), "success")) {
                loadCards();
            }
        } else if (activity != null && isAdded()) {
            errorDialog = AlertDialogs.createTwoButtonDialog(
                    activity,
                    getResources().getString(R.string.fail_alias_assert_insert_header),
                    getResources().getString(R.string.fail_alias_assert_insert_body),
                    activity.getResources().getString(R.string.ok_text),
                    this::dismissAssertRetryDialog,
                    null,
                    null);
            errorDialog.show();
        }
    }

    private void dismissAssertRetryDialog(View view) {
        errorDialog.dismiss();
    }

    private void dismissAssertErrorDialog(View view) {
        errorDialog.dismiss();
    }

    @Override
    public boolean isActive() {
        // Tells CardAliasApi whether results can still be shown; it is false once the fragment is
        // detached.
        return isAdded();
    }

    @Override
    public void onCardsUpdated(ArrayList<CardItem> cards, ErrorInfo error) {
        // do nothing
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2000) {
            if (activity != null) {
                ((LoadingOverlay) activity).hideLoading();
            }
            // Only RESULT_OK with insert_status "success" continues to the assert. Every other
            // outcome just closes the request with hideLoading.
            if (Activity.RESULT_OK == resultCode && data != null && Objects.equals(data.getStringExtra("insert_status"), "success")) {
                String aliasToken = data.getStringExtra("token");
                // showLoading is called again because a new request follows.
                if (activity != null) {
                    ((LoadingOverlay) activity).showLoading();
                }
                // True when no adapter has been set yet or the adapter holds no rows; passed to
                // assertAliasInsert to say whether the list showed any cards.
                final boolean emptyList = cardsRecyclerView.getAdapter() == null || cardsRecyclerView.getAdapter().getItemCount() == 0;
                CardAliasApi.assertAliasInsert(requireContext(), this, aliasToken, emptyList);
            }
        }
        // Called for every request code so that results meant for other handlers still pass on to
        // the base Fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the overlay before fetching; onCardsLoaded always hides it, whether the list arrives
     * or not.
     */
    private void loadCards() {
        if (activity != null) {
            ((LoadingOverlay) activity).showLoading();
        }
        CardAliasApi.fetchCardsForUser(requireContext(), this);
    }

    private void onAddCardClick(View view) {
        addCard();
    }

    private void onRefreshCards(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setRefreshing(false);
        loadCards();
    }

    /**
     * Deletion is keyed by the row's alias and, like the other requests, shows the overlay until
     * onDeleteCardResult hides it.
     */
    private void deleteCard(CardItem card) {
        if (activity != null) {
            ((LoadingOverlay) activity).showLoading();
        }
        CardAliasApi.deleteAlias(requireContext(), this, card.getAlias());
    }

    private void dismissDefaultCardDialog(View view) {
        defaultCardDialog.dismiss();
    }
}
