/*
 * Turns a numeric error code into a user-facing message taken from string resources, and offers a
 * check for whether a string parses as an int. getErrorMessage maps each listed code to its own
 * resource and falls back to a generic unknown-error title for any other code. It then appends the
 * code in brackets so the raw value stays visible. The one exception is -999, which joins two
 * resources and returns without the bracketed suffix.
 */
package app.util;

import android.content.Context;

import com.polsat.stacjeneso.R;

public class ApiErrorMessages {
    /**
     * Every lookup goes through the given context's resources, so the text follows that context's
     * configuration; the context must be non-null.
     */
    public static String getErrorMessage(int errorCode, Context context) {
        String errorText = "";
        // For example, 116 gives the insufficient_funds resource text followed by ' [116]', and an
        // unlisted code such as 5 gives the unknown_error_title text followed by ' [5]'.
        switch (errorCode) {
            case 100:
                errorText = context.getResources().getString(R.string.do_not_honour_100);
                break;
            case 102:
                errorText = context.getResources().getString(R.string.suspected_fraud_error_body_102);
                break;
            case 104:
                errorText = context.getResources().getString(R.string.restricted_card_error_body_104);
                break;
            case 115:
                errorText = context.getResources().getString(R.string.requested_function_not_supported_error_body_115);
                break;
            case 116:
                errorText = context.getResources().getString(R.string.insufficient_funds_error_body_116);
                break;
            case 117:
                errorText = context.getResources().getString(R.string.incorrect_pin_error_body_117);
                break;
            case 122:
                errorText = context.getResources().getString(R.string.security_violation_error_body_122);
                break;
            case 185:
                errorText = context.getResources().getString(R.string.product_not_allowed_error_body_185);
                break;
            case 186:
                errorText = context.getResources().getString(R.string.pin_tries_exceeded_error_body_186);
                break;
            case 193:
                errorText = context.getResources().getString(R.string.validation_failed_error_body_193);
                break;
            case 199:
                errorText = context.getResources().getString(R.string.aborted_error_body_199);
                break;
            case 390:
                errorText = context.getResources().getString(R.string.unknown_pump_error_body_390);
                break;
            case 391:
                errorText = context.getResources().getString(R.string.pump_in_use_error_body_391);
                break;
            case 392:
                errorText = context.getResources().getString(R.string.faulty_pump_error_body_392);
                break;
            case 393:
                errorText = context.getResources().getString(R.string.wrong_location_error_body_393);
                break;
            case 396:
                errorText = context.getResources().getString(R.string.pump_not_available_error_body_396);
                break;
            case 904:
                errorText = context.getResources().getString(R.string.format_error_error_body_904);
                break;
            case 906:
                errorText = context.getResources().getString(R.string.cutover_error_body_906);
                break;
            case 909:
                errorText = context.getResources().getString(R.string.system_malfunction_error_body_909);
                break;
            case 921:
                errorText = context.getResources().getString(R.string.security_error_error_body_921);
                break;
            case 922:
                errorText = context.getResources().getString(R.string.sequence_error_body_922);
                break;
            case 948:
                errorText = context.getResources().getString(R.string.device_unavailable_error_body_948);
                break;
            case 949:
                errorText = context.getResources().getString(R.string.logged_out_error_body_949);
                break;
            case 1001:
                errorText = context.getResources().getString(R.string.user_has_no_card_fail_body_1001);
                break;
            case 1002:
                errorText = context.getResources().getString(R.string.user_has_multiple_cards_fail_body_1002);
                break;
            case 1003:
                errorText = context.getResources().getString(R.string.terminal_not_found_fail_body_1003);
                break;
            case 1004:
                errorText = context.getResources().getString(R.string.user_has_active_transaction_fail_body_1004);
                break;
            case 1005:
                errorText = context.getResources().getString(R.string.error_send_request_to_sma_fail_body_1005);
                break;
            case 1006:
                errorText = context.getResources().getString(R.string.reserve_pump_error_fail_body_1006);
                break;
            case 1007:
                errorText = context.getResources().getString(R.string.pump_number_parsing_fail_body_1007);
                break;
            case 1008:
                errorText = context.getResources().getString(R.string.user_has_no_active_transaction_fail_body_1008);
                break;
            case 1009:
                errorText = context.getResources().getString(R.string.error_save_response_from_sma_fail_body_1009);
                break;
            case 1010:
                errorText = context.getResources().getString(R.string.unknown_pump_fail_body_1010);
                break;
            case 1011:
                errorText = context.getResources().getString(R.string.logged_out_server_fail_body_1011);
                break;
            case 1012:
                errorText = context.getResources().getString(R.string.mobile_auth_fail_body_1012);
                break;
            case 1013:
                errorText = context.getResources().getString(R.string.sma_not_found_in_pool_fail_body_1013);
                break;
            case 1014:
                errorText = context.getResources().getString(R.string.reserve_pump_webapi_fail_body_1014);
                break;
            case 1015:
                errorText = context.getResources().getString(R.string.authorize_pump_webapi_fail_body_1015);
                break;
            case 1016:
                errorText = context.getResources().getString(R.string.reserve_pump_wcf_fail_body_1016);
                break;
            case 1017:
                errorText = context.getResources().getString(R.string.authorize_card_pump_wcf_fail_body_1017);
                break;
            case 1018:
                errorText = context.getResources().getString(R.string.database_not_reserved_fail_body_1018);
                break;
            case 1019:
                errorText = context.getResources().getString(R.string.database_not_started_fail_body_1019);
                break;
            case 1020:
                errorText = context.getResources().getString(R.string.mppa_timeout_wait_fail_body_1020);
                break;
            case 1021:
                errorText = context.getResources().getString(R.string.already_exist_request_fail_body_1021);
                break;
            case 1022:
                errorText = context.getResources().getString(R.string.user_not_authorized_fail_body_1022);
                break;
            case 1023:
                errorText = context.getResources().getString(R.string.webapi_timeout_wait_status_change_fail_body_1023);
                break;
            case 1026:
                errorText = context.getResources().getString(R.string.webapi_timeout_wait_status_change_fail_body_1026);
                break;
            case 1037:
                errorText = context.getResources().getString(R.string.transaction_aborted_fail_body_1037);
                break;
            case 1041:
                errorText = context.getResources().getString(R.string.card_is_inactive_body_1041);
                break;
            // The only case that returns early: the server_error_title and json_error_text
            // resources joined by ': ', without the code suffix added at the end.
            case -999:
                errorText = context.getResources().getString(R.string.server_error_title)
                        + ": " +
                        context.getResources().getString(R.string.json_error_text);
                return errorText;
            // Any code not listed, including negative values other than -999, lands here and still
            // gets its number appended.
            default:
                errorText = context.getResources().getString(R.string.unknown_error_title);
        }
        // Reached by every case except -999, with one space before the bracketed code, for example
        // '<text> [1004]'.
        return errorText + " [" + errorCode + "]";
    }

    /**
     * Returns true only when Integer.parseInt accepts the whole string: an optional leading sign
     * followed by decimal digits that fit in an int. So '42' and '-7' pass, while '4.2', ' 42' and
     * '2147483648' (one above Integer.MAX_VALUE) fail. A null string also returns false, because
     * parseInt reports it as a NumberFormatException.
     */
    public static boolean isInteger(String s) {
        try {
            // The parsed value is discarded; only whether parsing throws matters.
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
}
