/*
 * Shows one station's details in a fragment. The station arrives serialized in the arguments, the
 * host activity is switched to a back-button, drawerless mode, and for stations typed
 * "PaceStation" a loader is asked to fetch it by id. The loader's callback showStation then fills
 * the name, city and street views, binds the first pump's prices to the list, and fetches a point
 * of interest to draw as a marker inside the container. The activity captured in onCreate gates
 * all of this.
 */
package app.pace

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.api.PaceStationLoader
import app.di.Result
import app.host.DrawerHost
import app.stations.PriceArrayAdapter
import com.polsat.stacjeneso.R
import app.model.FuelPrice
import app.model.Station
import app.map.MapManager

class PaceStationFragment: Fragment(), PaceStationView {
    /**
     * Emptied by clearViews on every onDestroyView.
     */
    val viewCache = mutableMapOf<Int, View>()
    private var mActivity: FragmentActivity? = null
    private var paceHelper: PaceStationLoader? = null
    /**
     * Set from the arguments in onCreateView and replaced by each showStation call; it must be set
     * before onCreateView reads its name.
     */
    private lateinit var mSelectedStation: Station

    private lateinit var stationNameTextView: TextView
    private lateinit var cityTextView: TextView
    private lateinit var addressTextView: TextView
    private lateinit var fuelTypesListView: ListView
    private lateinit var fuelProducts: ArrayList<FuelPrice?>
    private lateinit var fuelAdapter: PriceArrayAdapter

    private lateinit var paceContainer: ConstraintLayout
    private val mapManager = MapManager()

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Kept so onCreateView can reach the host as DrawerHost and build the loader. Nothing
        // is wired while it is null.
        mActivity = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pace_station, container, false)

        stationNameTextView = view.findViewById(R.id.pace_station_name_textview)
        cityTextView = view.findViewById(R.id.pace_city_name_textview)
        addressTextView = view.findViewById(R.id.pace_address_name_textview)
        fuelTypesListView = view.findViewById(R.id.pace_fuel_types_listview)
        paceContainer = view.findViewById(R.id.pace_container)

        if (mActivity != null) {
            arguments?.let {
                // The arguments need a "selected_station" entry: a missing key makes this cast
                // throw.
                mSelectedStation = it.getSerializable("selected_station") as Station
            }
            (mActivity as DrawerHost).setBackButtonVisibility(View.VISIBLE)
            (mActivity as DrawerHost).setToolbarTitle(mSelectedStation.name)
            (mActivity as DrawerHost).setDrawerEnabled(false, false)
            // The type must match this exact string; other stations still get the toolbar setup
            // but leave their views empty.
            if (mSelectedStation.stationType == "PaceStation") {
                // Built once per fragment instance, so a recreated view reuses the same loader.
                if (paceHelper == null) {
                    paceHelper = PaceStationLoader(this@PaceStationFragment, mActivity)
                }
                paceHelper!!.fetchPaceStations(mSelectedStation.id)

            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    /**
     * Reports the back press as handled whenever the fragment is attached.
     */
    override fun handleBackPress(): Boolean {
        return isAdded
    }

    fun clearViews() {
        viewCache.clear()
    }

    override fun showStation(paceStation: Station) {
        mSelectedStation = paceStation

        stationNameTextView.text = mSelectedStation.name
        cityTextView.text = mSelectedStation.city
        addressTextView.text = mSelectedStation.street
        // Only the first pump's prices are listed; a station with no pumps throws here.
        fuelProducts = mSelectedStation.pumps[0].fuelPrices
        fuelAdapter = PriceArrayAdapter(fuelProducts, mActivity!!.applicationContext)

        fuelTypesListView.adapter = fuelAdapter
        // Load the station's POI data and show it inside the container
        mapManager.fetch(mActivity!!.applicationContext, "https://fueling-app-2.dev.k8s.pacelink.net/", listOf("prn:poi:gas-stations:${mSelectedStation.id}")) { result ->
            // A screen left before the answer draws nothing: it has no context any more.
            if (result is Result.Success && isAdded) {
                // A successful result with no value draws nothing; otherwise the single point is
                // passed as a one-element list.
                result.value?.let { poi ->
                    mapManager.showMarkers(requireContext(), listOf(poi), false, paceContainer, 60.0f)
                }
            }
        }
    }
}
