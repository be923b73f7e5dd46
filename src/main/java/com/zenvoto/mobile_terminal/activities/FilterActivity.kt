/*
 * Presents a station filter screen whose controls are read from and written back to Preferences,
 * and reports through the "filter_status" result extra how it was closed. onCreate wires the
 * buttons and seek bar, starts a ProductRequests call with this activity as the ProductsCallback,
 * and blocks touches with showLoading. The overlay stays until onProductsLoaded or onProductsError
 * fills the fuel spinner and calls hideLoading. On the first layout pass the panel height is
 * stored and loadFilterState restores the saved search method, radius and charging switch.
 * setSearchMethod keeps the two search-method switches exclusive and expands or collapses the
 * panel through animateSearchPanel, which needs that stored height; applyFilters saves the
 * controls and closes the screen.
 */
package com.zenvoto.mobile_terminal.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import app.api.ProductRequests
import app.base.BaseActivity
import app.station.select.ProductsCallback
import app.stations.FuelTypeAdapter
import app.util.AlertDialogs
import app.util.PaymentState
import app.util.Preferences
import app.util.ViewHeightAnimator

import app.model.FuelPrice
import com.polsat.stacjeneso.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FilterActivity : BaseActivity(), ProductsCallback {

    private lateinit var fuelSpinner: Spinner
    private lateinit var fuelAdapter: FuelTypeAdapter

    /**
     * Panel height from the first global layout pass, used by animateSearchPanel as the expand
     * target; it is 0 until that pass runs.
     */
    private var layoutHeight = 0
    /**
     * True between showLoading and hideLoading; while it is set, back presses are ignored.
     */
    private var loading = false
    /**
     * Set in onCreate, cleared in onDestroy and reported by isAlive.
     */
    private var activityAlive = false
    /**
     * Chooses the filter_status that finishWithResult sends; only applyFilters sets it.
     */
    private var filtersChanged = false
    private var errorDialog: AlertDialog? = null
    private var gpsDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        activityAlive = true

        findViewById<TextView>(R.id.closeButton).setOnClickListener { finishWithResult() }
        findViewById<TextView>(R.id.applyButton).setOnClickListener { applyFilters() }
        findViewById<Button>(R.id.resetButton).setOnClickListener { resetFilters() }

        findViewById<SeekBar>(R.id.radiusSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only updates the label as the bar moves, for example progress 120 shows "120 km";
            // nothing is stored until applyFilters.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.radiusValueText).text = "$progress km"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        fuelSpinner = findViewById(R.id.fuel_type_spinner)
        fuelAdapter = FuelTypeAdapter(this, R.layout.fuel_type_item)
        fuelSpinner.adapter = fuelAdapter

        // Preselects radius search at 300 km; loadFilterState later runs in the layout pass and
        // overwrites the bar and label from the stored radius_search_value.
        if (Preferences.getBoolean(this, "is_default_filtering")) {
            val radiusCont = findViewById<FrameLayout>(R.id.radius_search_switch_cont)
            setSearchMethod(radiusCont)
            radiusCont.visibility = View.VISIBLE
            radiusCont.isClickable = true
            findViewById<TextView>(R.id.radiusValueText).text = "300 km"
            findViewById<SeekBar>(R.id.radiusSeekBar).progress = 300
        }

        // Runs on the first layout pass, so the panel has a real height before loadFilterState
        // expands or collapses it; the listener removes itself at the end, so the block runs once.
        findViewById<android.view.View>(R.id.filterPanel).viewTreeObserver.addOnGlobalLayoutListener(
            object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    layoutHeight = findViewById<android.view.View>(R.id.filterPanel).height
                    loadFilterState()
                    if (Preferences.getBoolean(this@FilterActivity, "charging_stations_available")) {
                        if ("contoso" == "fabrikam") {
                            findViewById<TextView>(R.id.chargingLabel).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.chargingRow).visibility = View.GONE
                        } else {
                            findViewById<TextView>(R.id.chargingLabel).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.chargingRow).visibility = View.VISIBLE
                        }
                    } else {
                        // Without charging stations the row is hidden and the stored charging flag
                        // is reset to false.
                        findViewById<TextView>(R.id.chargingLabel).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.chargingRow).visibility = View.GONE
                        Preferences.putBoolean(this@FilterActivity, "charging_stations_active", false)
                    }
                    findViewById<android.view.View>(R.id.filterPanel).viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        )

        // Radius search can only be tapped when both stored user coordinates are non-empty;
        // loadFilterState applies the same test.
        findViewById<FrameLayout>(R.id.radius_search_switch_cont).isClickable =
            !TextUtils.isEmpty(Preferences.getString(this, "user_latitude")) &&
            !TextUtils.isEmpty(Preferences.getString(this, "user_longitude"))

        val paymentType = Preferences.getString(applicationContext, "payment_type_value")
        val isOtherPayment = PaymentState.PaymentType.OTHER_PAYMENT.name == paymentType

        // The answer arrives through onProductsLoaded or onProductsError; each of them ends the
        // loading state opened next.
        ProductRequests(this, this).fetchProducts()

        showLoading()
    }

    override fun onDestroy() {
        super.onDestroy()
        activityAlive = false
    }

    override fun isAlive(): Boolean = activityAlive

    /**
     * Closing is blocked while products load, so the screen cannot close before the spinner is
     * filled.
     */
    override fun onBackPressed() {
        if (!loading) finishWithResult()
    }

    /**
     * Both closing paths set RESULT_CANCELED and differ only in the extra: filters_changed after
     * applyFilters, close otherwise. The slide-out transition is set after finish.
     */
    private fun finishWithResult() {
        val result = Intent()
        result.putExtra("filter_status", if (filtersChanged) "filters_changed" else "close")
        setResult(RESULT_CANCELED, result)
        finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down)
    }

    /**
     * Only the controls and the pace_stations preference change here; the saved search method,
     * radius, fuel and charging values stay as they are until applyFilters writes them.
     */
    private fun resetFilters() {
        val radiusCont = findViewById<FrameLayout>(R.id.radius_search_switch_cont)
        setSearchMethod(radiusCont)
        findViewById<SeekBar>(R.id.radiusSeekBar).progress = 300
        findViewById<TextView>(R.id.radiusValueText).text = "300 km"
        findViewById<Spinner>(R.id.fuel_type_spinner).setSelection(0)
        findViewById<SwitchCompat>(R.id.chargingSwitch).isChecked = false
        Preferences.putBoolean(this, "pace_stations", false)
    }

    /**
     * When the all-stations switch is on, the stored radius is 0; when the location switch is on,
     * the bar's progress is stored, for example 120. If neither is checked, the method and radius
     * preferences keep their old values.
     */
    private fun applyFilters() {
        Preferences.putBoolean(this, "is_default_filtering", false)

        if (findViewById<SwitchCompat>(R.id.allStationsSwitch).isChecked) {
            Preferences.putString(this, "filter_search_method", "all_stations_search")
            Preferences.remove(this, "other_location")
            Preferences.putInt(this, "radius_search_value", 0)
        } else if (findViewById<SwitchCompat>(R.id.userLocSwitch).isChecked) {
            Preferences.putString(this, "filter_search_method", "user_loc_stations_search")
            Preferences.remove(this, "other_location")
            Preferences.putInt(this, "radius_search_value", findViewById<SeekBar>(R.id.radiusSeekBar).progress)
        }

        // Every spinner item is a FuelPrice. The placeholder entry added first stands for "no
        // fuel selected".
        val selectedFuel = findViewById<Spinner>(R.id.fuel_type_spinner).selectedItem as FuelPrice
        // Stores the id of the chosen item; for the placeholder this is the id it was built with
        // in onProductsLoaded or onProductsError.
        Preferences.putString(this, "fuel_type_search_value", selectedFuel.id)

        findViewById<SwitchCompat>(R.id.chargingSwitch).isChecked

        Preferences.putBoolean(this, "charging_stations_active", findViewById<SwitchCompat>(R.id.chargingSwitch).isChecked)

        filtersChanged = true
        finishWithResult()
    }

    /**
     * all_stations_search restores all-stations search. user_loc_stations_search restores radius
     * search only when both coordinates are stored; otherwise it falls back to all stations and
     * rewrites the preference. Any other value, including none saved, selects radius search.
     */
    private fun loadFilterState() {
        if (Preferences.getString(this, "filter_search_method") == "all_stations_search") {
            val allCont = findViewById<FrameLayout>(R.id.search_all_switch_cont)
            setSearchMethod(allCont)
        } else if (Preferences.getString(this, "filter_search_method") == "user_loc_stations_search") {
            if (!TextUtils.isEmpty(Preferences.getString(this, "user_latitude")) &&
                !TextUtils.isEmpty(Preferences.getString(this, "user_longitude"))) {
                val radiusCont = findViewById<FrameLayout>(R.id.radius_search_switch_cont)
                setSearchMethod(radiusCont)
                radiusCont.visibility = View.VISIBLE
                radiusCont.isClickable = true
            } else {
                val allCont = findViewById<FrameLayout>(R.id.search_all_switch_cont)
                setSearchMethod(allCont)
                val radiusCont = findViewById<FrameLayout>(R.id.radius_search_switch_cont)
                radiusCont.visibility = View.GONE
                radiusCont.isClickable = false
                Preferences.putString(this, "filter_search_method", "all_stations_search")
            }
        } else {
            val radiusCont = findViewById<FrameLayout>(R.id.radius_search_switch_cont)
            setSearchMethod(radiusCont)
        }

        // The label shows the stored number, but SeekBar clamps progress to its max at the time of
        // the call, so the two can differ when the stored value is above that max.
        findViewById<SeekBar>(R.id.radiusSeekBar).progress = Preferences.getInt(this, "radius_search_value")
        findViewById<TextView>(R.id.radiusValueText).text = "${Preferences.getInt(this, "radius_search_value")} km"

        findViewById<SwitchCompat>(R.id.chargingSwitch).isChecked = Preferences.getBoolean(this, "charging_stations_active")
        // With charging on the range stops at 500 instead of 1000.
        findViewById<SeekBar>(R.id.radiusSeekBar).max =
            if (findViewById<SwitchCompat>(R.id.chargingSwitch).isChecked) 500 else 1000
        // Turning charging on also resets the radius to 50 km, while turning it off only widens
        // the range and keeps the radius. The listener is attached after the stored state is
        // applied, so restoring it does not trigger the reset.
        findViewById<SwitchCompat>(R.id.chargingSwitch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<SeekBar>(R.id.radiusSeekBar).max = 500
                findViewById<TextView>(R.id.radiusValueText).text = "50 km"
                findViewById<SeekBar>(R.id.radiusSeekBar).progress = 50
            } else {
                findViewById<SeekBar>(R.id.radiusSeekBar).max = 1000
            }
        }
    }

    /**
     * Acts only when given the paceSearchCont view. Turning pace on needs the GPS provider
     * enabled; if it is off, or the check throws, a dialog offers the location settings and the
     * switch stays off. Turning it off needs no check.
     */
    fun setPaceSearch(v: View) {
        if (v.id == findViewById<FrameLayout>(R.id.paceSearchCont).id) {
            var isLocationEnabled = false
            if (!findViewById<SwitchCompat>(R.id.paceSwitch).isChecked) {
                val locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val locationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                try {
                    isLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                } catch (_: Exception) {}
                if (!isLocationEnabled) {
                    gpsDialog = AlertDialogs.createTwoButtonDialog(
                        this, "Require GPS Access",
                        "In order to retrieve location mandatory stations, Location needs to be enabled",
                        getString(R.string.settings_text),
                        { gpsDialog?.dismiss(); startActivity(locationIntent) },
                        getString(R.string.cancel_text),
                        { gpsDialog?.dismiss() }
                    )
                    gpsDialog?.show()
                } else {
                    findViewById<SwitchCompat>(R.id.paceSwitch).isChecked = true
                }
            } else {
                findViewById<SwitchCompat>(R.id.paceSwitch).isChecked = false
            }
        }
    }

    /**
     * Three cases: the all-stations container checks that switch, unchecks and disables charging,
     * then collapses the panel. The radius container checks the location switch, enables charging
     * and expands the panel, returning early to skip the collapse. Any other view checks all
     * stations and collapses without touching charging.
     */
    fun setSearchMethod(v: View) {
        if (v.id == findViewById<FrameLayout>(R.id.search_all_switch_cont).id) {
            findViewById<SwitchCompat>(R.id.allStationsSwitch).isChecked = true
            findViewById<SwitchCompat>(R.id.userLocSwitch).isChecked = false
            findViewById<SwitchCompat>(R.id.chargingSwitch).isChecked = false
            findViewById<SwitchCompat>(R.id.chargingSwitch).isEnabled = false
        } else if (v.id == findViewById<FrameLayout>(R.id.radius_search_switch_cont).id) {
            findViewById<SwitchCompat>(R.id.allStationsSwitch).isChecked = false
            findViewById<SwitchCompat>(R.id.userLocSwitch).isChecked = true
            findViewById<SwitchCompat>(R.id.chargingSwitch).isEnabled = true
            animateSearchPanel(true)
            return
        } else {
            findViewById<SwitchCompat>(R.id.allStationsSwitch).isChecked = true
            findViewById<SwitchCompat>(R.id.userLocSwitch).isChecked = false
        }
        animateSearchPanel(false)
    }

    /**
     * Acts only on a visibility change: a GONE panel is expanded with 1 and layoutHeight, a
     * VISIBLE one is animated to height 0, and an INVISIBLE panel is left alone. Before the first
     * layout pass layoutHeight is still 0.
     */
    private fun animateSearchPanel(show: Boolean) {
        if (show && findViewById<ConstraintLayout>(R.id.filterPanel).visibility == View.GONE) {
            ViewHeightAnimator.expandToContent(findViewById(R.id.filterPanel), 1, layoutHeight)
        } else if (!show && findViewById<ConstraintLayout>(R.id.filterPanel).visibility == View.VISIBLE) {
            ViewHeightAnimator.animateHeight(findViewById(R.id.filterPanel), 0)
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE stops all touches on the window while loading; back presses are held off
     * separately through the loading flag.
     */
    fun showLoading() {
        loading = true
        findViewById<FrameLayout>(R.id.loadingOverlay)?.visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.loadingProgress)?.visibility = View.VISIBLE
        window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    fun hideLoading() {
        loading = false
        findViewById<FrameLayout>(R.id.loadingOverlay)?.visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.loadingProgress)?.visibility = View.INVISIBLE
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    /**
     * The placeholder comes first, so product i lands at spinner position i+1; two products give
     * three entries. A missing field or malformed body throws before the adapter is touched and is
     * passed on as json_exception, which leaves only the placeholder.
     */
    override fun onProductsLoaded(body: String) {
        try {
            val products = JSONArray(body)
            val fuelList = ArrayList<FuelPrice>()
            fuelList.add(FuelPrice("", getString(R.string.no_selection_label), "no_selection", "", "", ""))
            for (i in 0 until products.length()) {
                val product: JSONObject = products.getJSONObject(i)
                val guid = product.getString("Guid")
                val name = product.getString("AdditionalProductText")
                val type = product.getString("ProductCode")
                val unit = product.getString("UnitMeasure")
                val price = product.getString("UnitPrice")
                fuelList.add(FuelPrice(guid, name, type, unit, price, ""))
            }
            fuelAdapter.setItems(fuelList)
            // Restores the stored fuel choice; unknown ids fall back to the placeholder.
            selectFuelType(fuelAdapter, fuelSpinner)
            hideLoading()
        } catch (e: JSONException) {
            e.printStackTrace()
            onProductsError("json_exception")
        }
    }

    override fun onProductsError(body: String) {
        val fuelList = ArrayList<FuelPrice>()
        // Even on failure the spinner gets the placeholder, so applyFilters still finds an
        // FuelPrice to cast.
        fuelList.add(FuelPrice("", getString(R.string.no_selection_label), "no_selection", "", "", ""))
        fuelAdapter.setItems(fuelList)
        selectFuelType(fuelAdapter, fuelSpinner)
        // These are substring matches on the error body. An authorization error returns
        // "session_expired" to the caller and closes the screen, with no dialog on it.
        val message = if (body.contains("authorization_error")) {
            val result = Intent()
            result.putExtra("filter_status", "session_expired")
            setResult(RESULT_CANCELED, result)
            finish()
            overridePendingTransition(R.anim.stay, R.anim.slide_out_down)
            ""
        } else if (body.contains("json_exception")) {
            getString(R.string.json_error_text)
        } else {
            getString(R.string.fail_to_retrieve_products_body)
        }
        errorDialog = AlertDialogs.createTwoButtonDialog(
            this,
            getString(R.string.fail_to_retrieve_products_title),
            message,
            getString(R.string.ok_text),
            { errorDialog?.dismiss() },
            null,
            null
        )
        // After the authorization branch has called finish, isFinishing is true, so its dialog
        // with the empty message is not shown.
        if (!isFinishing) errorDialog?.show()
        // Every error path ends loading, including the one that closes the screen, so the window
        // takes touches again.
        hideLoading()
    }

    /**
     * Any negative index from indexOfId means the stored id is not in the list, and position 0,
     * the placeholder, is chosen.
     */
    private fun selectFuelType(adapter: FuelTypeAdapter, spinner: Spinner) {
        val index = adapter.indexOfId(Preferences.getString(this, "fuel_type_search_value"))
        spinner.setSelection(if (index > -1) index else 0)
    }
}
