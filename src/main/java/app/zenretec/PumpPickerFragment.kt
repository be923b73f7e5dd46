/*
 * Lists the fuel products of the pump passed in the fragment arguments and, once one is tapped,
 * reserves that pump and routes the user by the replies. onViewCreated reads the station, pump and
 * pre-amount from the arguments and the user flags from Preferences, then builds both API objects
 * with this fragment as listener. The adapter calls onProductSelected, which stores the product
 * guid and starts the reservation. onReserved either authorizes the card at once or opens a
 * vehicle, PIN or mileage screen; onRedirect opens SaferPayActivity, whose result comes back
 * through onActivityResult and triggers authorization. onTransactionStarted opens the refuelling
 * screen, the error callbacks show a dialog, and the shared stopped flag holds back navigation
 * after onStop.
 */
package app.zenretec

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.AuthorizationApi
import app.api.StationFillingApi
import app.mileage.MileageFragment
import app.pincode.PinCodeContract
import app.pincode.PinCodeFragment
import app.refuel.RefuellingFragment
import app.stations.PumpItemAdapter
import app.util.AlertDialogs
import app.util.ApiErrorMessages
import app.util.Preferences
import app.vehicle.SelectVehicleFragment
import com.google.gson.Gson
import com.zenvoto.mobile_terminal.activities.SaferPayActivity
import app.host.NavigationCallback
import app.host.LoadingOverlay
import app.model.FuelPrice
import app.model.Pump
import app.model.Station
import com.polsat.stacjeneso.R
import databinding.FragmentSelectProductBinding
import org.json.JSONException
import org.json.JSONObject

/**
 * The same instance is handed to the product adapter and to both API objects as their listener, so
 * every callback below runs on it.
 */
class PumpPickerFragment : Fragment(), ProductSelectionListener, StationFillingListener, PinCodeContract {
    private lateinit var authorizationService: AuthorizationApi
    /**
     * Both flags are read from Preferences in onViewCreated and, with requestMileageInput, decide
     * in onReserved whether the card is authorized at once.
     */
    private var ignorePinFlag: Boolean = false
    private var isCarEWalletUser: Boolean = false
    /**
     * Each dialog is only assigned inside its error callback, and its dismiss helper runs only
     * from that dialog's own button, so it is always set before dismiss is called.
     */
    private lateinit var alertDialogFailedAuthCard: AlertDialog
    private lateinit var alertDialogFailReservePump: AlertDialog
    private lateinit var selectedStation: Station
    private lateinit var selectedPump: Pump
    /**
     * Elapsed-realtime millis of the last accepted tap; starting at 0 lets the first tap through
     * unless the device booted less than a second ago.
     */
    private var lastClickTime = 0L

    private lateinit var reservePumpService: StationFillingApi
    /**
     * Set in onReserved when another screen has to be opened, and cleared by showMessage and by
     * any SaferPay result.
     */
    private var awaitingResult: Boolean = false
    private lateinit var binding: FragmentSelectProductBinding

    /**
     * Empty until a product is tapped; it is then passed to every authorize call and bundled for
     * the next screen.
     */
    private var productGuid: String = ""

    /**
     * getInt returns 0 when the key is absent, so a missing pre-amount is sent to reservePump as
     * 0.
     */
    private var preAmountSelected: Int = 0

    companion object {
        private var fragmentTag = "SELECT_WASH_PRODUCT_FRAGMENT"
        /**
         * Lives in the companion, so all instances share it and the latest onStart or onStop of
         * any of them decides whether onReserved and onTransactionStarted navigate.
         */
        private var stopped = false
        val tag: String
            get() {
                return fragmentTag
            }
    }

    private fun dismissAuthCardDialog() {
        alertDialogFailedAuthCard.dismiss()
    }

    private fun startReservePump() {
        //preventing double click
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return
        }
        lastClickTime = SystemClock.elapsedRealtime();
        // The cast throws ClassCastException if the host activity does not implement
        // LoadingOverlay.
        if(activity != null){
            (activity as LoadingOverlay).showLoading()
        }
        val gson = Gson()
        val selectedPumpJson = gson.toJson(selectedPump)
        // "selected_pump" is also written in onReserved and onRedirect, so the last writer
        // wins.
        Preferences.putString(context, "selected_pump", selectedPumpJson)
        // The reply comes back through the listener methods of this fragment, which was given to
        // StationFillingApi in onViewCreated.
        reservePumpService.reservePump(selectedStation, preAmountSelected, selectedPump)
    }

    private fun dismissReservePumpDialog() {
        alertDialogFailReservePump.dismiss()
    }

    private fun authorizeCard(productGuid: String) {
        // onActivityResult calls authorize with null and -999 instead of an empty string and -1.
        authorizationService.authorize("", -1, false, productGuid)
    }

    //CALLBACK OF RESERVE PUMP
    override fun showMessage(message: String?, isLocal: Boolean) {
        // Skipped once the fragment is detached, since the dialog needs the activity and the
        // fragment's resources.
        if (activity != null && isAdded) {
            awaitingResult = false
            var errorTitle = activity!!.resources.getText(R.string.message_title_fail_reserve_pump).toString()
            val errorMessage: String
            // message!! throws on null. A local message is shown as it is.
            if (isLocal) {
                errorMessage = message!!
            } else {
                // -999 stays when the message is not JSON or has no integer "Code" field.
                var errorCode = -999
                try {
                    // A message such as {"Code":1020} gives errorCode 1020, which switches the
                    // title to transaction aborted; the text comes from ApiErrorMessages for that
                    // code.
                    errorCode = JSONObject(message).getInt("Code")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                //error code 1020 gets the transaction aborted title
                if (errorCode == 1020)
                    errorTitle = resources.getString(R.string.transaction_aborted_title)

                errorMessage = ApiErrorMessages.getErrorMessage(errorCode, context)
            }
            alertDialogFailReservePump = AlertDialogs.createTwoButtonDialog(
                activity!!, errorTitle, errorMessage,
                activity!!.resources.getString(R.string.ok_text),
                View.OnClickListener {
                    dismissReservePumpDialog()
                }, null, null
            )
            alertDialogFailReservePump.show()
        }

        // Runs even when the dialog was skipped, so the overlay is hidden whenever an activity
        // exists.
        if(activity != null){
            (activity as LoadingOverlay).hideLoading()
        }
    }

    override fun showError() {
        //do nothing
    }

    //result of SaferPayActivity
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 8602 is the request code passed to startActivityForResult in onRedirect; any other
        // code goes to the default handling.
        if (requestCode == 8602) {
            awaitingResult = false
            // Only a canceled result that carries data is read; any other result does nothing
            // beyond clearing awaitingResult.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    val result: String? = data.getStringExtra("payment_status")
                    when (result) {
                        "success" -> {
                            if(activity != null){
                                (activity as LoadingOverlay).showLoading()
                            }
                            // The overlay shown here stays up until a later callback hides it.
                            authorizationService.authorize(null,-999, false, productGuid)
                        }
                        "cancel" -> {
                            val fragmentManager = this.fragmentManager
                            if (fragmentManager != null) {
                                // commitAllowingStateLoss does not throw if the activity has
                                // already saved its state; a status other than success or cancel
                                // is ignored.
                                val fragment: Fragment? = fragmentManager.findFragmentById(R.id.detail_fragment_container)
                                if (fragment != null)
                                    fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
                            }
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onReserved(station: Station?, pump: Pump?, requestMileageInput: Boolean) {
        // && binds tighter than ||, so this is (ignorePinFlag && !requestMileageInput) ||
        // isCarEWalletUser: a car e-wallet user always goes straight to authorization, whatever
        // the pin and mileage values.
        if(ignorePinFlag && !requestMileageInput || isCarEWalletUser){
            //payment auth
            authorizeCard(productGuid)
        } else {
            awaitingResult = true
        }

        // stopped lives in the companion object, so all instances share it; onStart sets it back.
        if(awaitingResult && !stopped && activity != null){
            (activity as LoadingOverlay).hideLoading()

            val bundle = Bundle()
            bundle.putSerializable("selected_station", station)
            bundle.putSerializable("selected_pump", pump)
            bundle.putSerializable("request_mileage", requestMileageInput)
            bundle.putString("product_guid", productGuid)

            val gson = Gson()
            val selectedPumpJson = gson.toJson(pump)
            // Overwrites the pump JSON stored in startReservePump with the pump returned by the
            // reservation.
            Preferences.putString(context, "selected_pump", selectedPumpJson)

            val newFragment: Fragment
            // Checked in order, so an LNG pump opens the vehicle screen even when mileage is
            // requested; pump!! throws if the pump is null.
            val fragmentTag: String  = when {
                pump!!.type == "LNG" -> {
                    newFragment = SelectVehicleFragment()
                    "SELECT_VEHICLE_FRAGMENT"
                }
                !requestMileageInput -> {
                    newFragment = PinCodeFragment()
                    "PIN_CODE_FRAGMENT"
                }
                else -> {
                    newFragment =  MileageFragment()
                    "MILEAGE_FRAGMENT"
                }
            }
            (activity as NavigationCallback).showFragment(newFragment.apply { arguments = bundle }, fragmentTag)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Assigned here because onViewCreated, which runs after this, reads binding to set up the
        // list.
        binding = DataBindingUtil.inflate(
            inflater, R.layout.fragment_select_product,
            container, false
        )
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    //CALLBACK FROM ADAPTER SELECT PRODUCTS
    override fun onProductSelected(selectedProduct: FuelPrice) {
        // Stored before reserving so onReserved and the authorize calls use this product's guid.
        productGuid = selectedProduct.guid
        startReservePump()
    }

    /**
     * Reports whether the fragment is still attached, for the listener contract.
     */
    override fun isActive(): Boolean {
        return isAdded
    }

    override fun onStart() {
        super.onStart()
        stopped = false
    }

    override fun onStop() {
        super.onStop()
        stopped = true
    }

    override fun showSuccess(message: String?) {
        //not used
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get and set selected pump
        selectedPump = arguments!!.getSerializable("selected_pump") as Pump
        selectedStation = arguments!!.getSerializable("selected_station") as Station
        preAmountSelected = arguments!!.getInt("pre_amount_selected")

        //set ignore pin flag from user config
        this.ignorePinFlag = Preferences.getBoolean(context,"ignore_pin_flag")
        this.isCarEWalletUser = Preferences.getBoolean(context, "is_car_e_wallet_user")
        // Both services exist before the adapter is attached below, so a product tap always finds
        // reservePumpService ready.
        this.reservePumpService = StationFillingApi(this, context)
        this.authorizationService = AuthorizationApi(this, context)

        val pumpProductList = selectedPump.fuelPrices

        val productItemAdapter = PumpItemAdapter(pumpProductList, this, selectedPump)
        val productsRecyclerView = binding.productsRecyclerView
        productsRecyclerView.adapter = productItemAdapter

        // A grid with one column shows one product per row.
        productsRecyclerView.layoutManager = GridLayoutManager(activity, 1)
        productsRecyclerView.setHasFixedSize(false)

        productsRecyclerView.adapter?.notifyDataSetChanged()
    }

    // TRANSACTION STARTED
    override fun onTransactionStarted(transactionId: String?, storeGuid: Boolean) {
        //save transactionID if asked to
        if (storeGuid) {
            // The guid is only saved when the caller asks for it through storeGuid.
            Preferences.putString(context, "m_transaction_guid", transactionId)
        }
        // end Loading
        if(activity != null) {
            (activity as LoadingOverlay).hideLoading()
        }
        // Uses the station and pump from the arguments, not the ones from the server;
        // addToBackStack lets back return here.
        if(!stopped){
            val bundle = Bundle()
            bundle.putSerializable("selected_station", selectedStation)
            bundle.putSerializable("selected_pump", selectedPump)
            bundle.putString("transactionGuid", transactionId)
            val refuellingFragment = RefuellingFragment()
            refuellingFragment.arguments = bundle

            activity!!.supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.pull_in_right, R.anim.push_out_left,
                    R.anim.pull_in_left, R.anim.push_out_right
                )
                .replace(R.id.content, refuellingFragment, "REFUELLING_FRAGMENT")
                .addToBackStack(null)
                .commit()
        }
    }

    // TRANSACTION ERROR
    override fun onTransactionError(error: String?, isLocal: Boolean?) {
        if (activity != null && isAdded) {
            // Defaults to the aborted title; codes 117 and 1017 switch it to the
            // card-authorization title, e.g. {"Code":117}.
            var errorTitle = resources.getString(R.string.transaction_aborted_title)
            val errorMessage: String
            // isLocal!! and error!! throw on null. When isLocal is true, the error text is
            // shown as is.
            if (isLocal!!) {
                errorMessage = error!!
            } else {
                var errorCode = -999
                try {
                    errorCode = JSONObject(error).getInt("Code")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                if(errorCode == 117 || errorCode == 1017)
                {
                    errorTitle = resources.getString(R.string.message_title_fail_authorize_card)
                }
                errorMessage = ApiErrorMessages.getErrorMessage(errorCode, context)
            }
            alertDialogFailedAuthCard = AlertDialogs.createTwoButtonDialog(
                activity!!, errorTitle, errorMessage,
                activity!!.resources.getString(R.string.ok_text),
                View.OnClickListener {
                    dismissAuthCardDialog()
                }, null, null
            )
            alertDialogFailedAuthCard.show()
        }

        // Hidden whenever an activity exists, even if the fragment is no longer added.
        if (activity != null) {
            (activity as LoadingOverlay).hideLoading()
        }
    }

    //call open saferpay activity
    override fun onRedirect(station: Station?, pump: Pump?, saferpayToken: String?, redirectUrl: String?) {
        // When the fragment has no activity the redirect is dropped and the overlay stays as it
        // was.
        if(activity != null){
            (activity as LoadingOverlay).hideLoading()

            val bundle = Bundle()
            bundle.putSerializable("selected_station", station)
            bundle.putSerializable("selected_pump", pump)
            bundle.putSerializable("saferpay_token", saferpayToken)
            bundle.putSerializable("redirect_url", redirectUrl)

            val gson = Gson()
            val selectedPumpJson = gson.toJson(pump)
            Preferences.putString(context, "selected_pump", selectedPumpJson)

            val intent = Intent(activity, SaferPayActivity::class.java)
            intent.putExtras(bundle)
            // Started from the fragment, so the result returns to this fragment's onActivityResult
            // under request code 8602.
            startActivityForResult(intent, 8602)
            // Called right after starting the activity, so the slide-up animation applies to this
            // transition.
            activity!!.overridePendingTransition(R.anim.slide_in_up, R.anim.stay)
        }
    }
}
