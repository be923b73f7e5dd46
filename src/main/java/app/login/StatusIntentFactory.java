/*
 * Maps a server transaction status string to an Intent for MainActivity. The Intent's extras name
 * the fragment to show under FRAGMENT_IN_FLOW, together with the data that fragment needs. Cases
 * that break share the putExtras at the end, while some cases return early. Unknown statuses, and
 * cases missing required data, go to appendStationsTab. The flags request_mileage, ignore_pin_flag
 * and payment_type_value come from Preferences. A null status throws NullPointerException at the
 * switch.
 */
package app.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.polsat.stacjeneso.R;

import app.util.PaymentState;
import app.util.Preferences;

import app.model.Pump;
import app.model.Station;

public class StatusIntentFactory {
    public static Intent buildIntent(Activity activity, String status,
                                     String transactionGuid, String matchCode,
                                     Station station, Pump pump, String evseId,
                                     String directId) {
        Bundle bundle = new Bundle();
        // Read once up front; only WAITING_FOR_MOBILEAUTH_RESPONSE and PUMP_RESERVED use it.
        boolean mileageRequested = Preferences.getBoolean(activity, "request_mileage");
        Intent intent = new Intent(activity, MainActivity.class);
        switch (status) {
            case "STARTED":
                // Station and pump are added only as a pair; if either is null, neither is put.
                if (station != null && pump != null) {
                    bundle.putSerializable("selected_station", station);
                    bundle.putSerializable("selected_pump", pump);
                }
                bundle.putString("status", activity.getResources().getString(R.string.started_status));
                bundle.putString("transactionGuid", transactionGuid);
                bundle.putString("FRAGMENT_IN_FLOW", "REFUELLING_FRAGMENT");
                break;
            // Both charging statuses share this branch and the trigger_pulled_status text. Here a
            // non-null station is enough, and the pump is stored even when null. evseId and
            // directId are skipped when they are null, empty or the text "null".
            case "OCHP_STARTED":
            case "CHARGING_IN_PROGRESS":
                if (station != null) {
                    bundle.putSerializable("selected_station", station);
                    bundle.putSerializable("selected_pump", pump);
                }
                if (evseId != null && !evseId.equals("") && !evseId.equals("null")) {
                    bundle.putString("evseId", evseId);
                }
                bundle.putBoolean("is_charging_point", true);
                bundle.putString("status", activity.getResources().getString(R.string.trigger_pulled_status));
                bundle.putString("transactionGuid", transactionGuid);
                if (directId != null && !directId.equals("") && !directId.equals("null"))
                    bundle.putString("directId", directId);
                bundle.putString("FRAGMENT_IN_FLOW", "REFUELLING_FRAGMENT");
                break;
            case "TRIGGER_PULLED":
                if (station != null && pump != null) {
                    bundle.putSerializable("selected_station", station);
                    bundle.putSerializable("selected_pump", pump);
                }
                bundle.putString("status", activity.getResources().getString(R.string.trigger_pulled_status));
                bundle.putString("transactionGuid", transactionGuid);
                bundle.putString("FRAGMENT_IN_FLOW", "REFUELLING_FRAGMENT");
                break;
            case "COMPLETED":
                if (station != null && pump != null) {
                    bundle.putSerializable("selected_station", station);
                    bundle.putSerializable("selected_pump", pump);
                }
                bundle.putString("status", activity.getResources().getString(R.string.completed_status));
                bundle.putString("transactionGuid", transactionGuid);
                bundle.putString("FRAGMENT_IN_FLOW", "REFUELLING_FRAGMENT");
                break;
            // Only the fragment name is set; no transactionGuid or station travels with the
            // receipt screen.
            case "RECEIPT_RECEIVED":
                bundle.putString("FRAGMENT_IN_FLOW", "RECEIPT_FRAGMENT");
                break;
            case "WAITING_FOR_RECEIPT":
                // A match code that is null, empty or the literal "null" falls back to the
                // stations tab. Otherwise the station is stored even if it is null.
                if (TextUtils.isEmpty(matchCode) || matchCode.equals("null"))
                    return appendStationsTab(intent, bundle);
                bundle.putSerializable("selected_station", station);
                bundle.putString("transaction_match_code", matchCode);
                bundle.putString("environment_in_use", "indoor");
                bundle.putBoolean("waiting_for_receipt", true);
                bundle.putString("FRAGMENT_IN_FLOW", "PIN_CODE_FRAGMENT");
                break;
            case "WAITING_FOR_MOBILEAUTH_RESPONSE":
                if (TextUtils.isEmpty(matchCode) || matchCode.equals("null"))
                    return appendStationsTab(intent, bundle);
                bundle.putSerializable("selected_station", station);
                bundle.putString("transaction_match_code", matchCode);
                bundle.putString("environment_in_use", "indoor");
                // For example, with request_mileage true the intent opens MILEAGE_FRAGMENT;
                // otherwise it opens PIN_CODE_FRAGMENT. Returning here has the same effect as
                // breaking to the shared tail.
                if (!mileageRequested) {
                    bundle.putString("FRAGMENT_IN_FLOW", "PIN_CODE_FRAGMENT");
                } else {
                    bundle.putString("FRAGMENT_IN_FLOW", "MILEAGE_FRAGMENT");
                }
                intent.putExtras(bundle);
                return intent;
            case "PUMP_RESERVED":
                // This status leads anywhere but the stations tab only for FUEL_CARD_PAYMENT. Any
                // other stored payment type goes to the stations tab.
                if (!Preferences.getString(activity, "payment_type_value").equals(PaymentState.PaymentType.FUEL_CARD_PAYMENT.name()))
                    return appendStationsTab(intent, bundle);
                if (station != null && pump != null) {
                    bundle.putSerializable("selected_station", station);
                    bundle.putSerializable("selected_pump", pump);
                }
                boolean ignorePinCode = Preferences.getBoolean(activity, "ignore_pin_flag");
                // Worked cases: mileage requested gives MILEAGE_FRAGMENT whatever ignore_pin_flag
                // holds. With no mileage and ignore_pin_flag true, the result is the stations tab,
                // still carrying the station and pump put above. With no mileage and the flag
                // false, the result is PIN_CODE_FRAGMENT.
                if (!mileageRequested) {
                    if (ignorePinCode) {
                        return appendStationsTab(intent, bundle);
                    }
                    bundle.putString("FRAGMENT_IN_FLOW", "PIN_CODE_FRAGMENT");
                } else
                    bundle.putString("FRAGMENT_IN_FLOW", "MILEAGE_FRAGMENT");
                intent.putExtras(bundle);
                return intent;
            case "INDOOR_RESERVED":
                // Same match-code fallback as the waiting cases; a usable code leads to
                // QRCODE_FRAGMENT in the indoor environment.
                if (TextUtils.isEmpty(matchCode) || matchCode.equals("null"))
                    return appendStationsTab(intent, bundle);
                bundle.putSerializable("selected_station", station);
                bundle.putString("transaction_match_code", matchCode);
                bundle.putString("environment_in_use", "indoor");
                bundle.putString("FRAGMENT_IN_FLOW", "QRCODE_FRAGMENT");
                break;
            default:
                return appendStationsTab(intent, bundle);
        }
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Sets FRAGMENT_IN_FLOW to the stations tab fragment but keeps anything already in the bundle.
     * Extras put before a fallback still reach MainActivity.
     */
    private static Intent appendStationsTab(Intent intent, Bundle bundle) {
        bundle.putString("FRAGMENT_IN_FLOW", "STATIONS_VIEW_TABS_FRAGMENT");
        intent.putExtras(bundle);
        return intent;
    }
}
