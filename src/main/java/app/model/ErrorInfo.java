package app.model;

import org.json.JSONObject;

/**
 * A failed call. error holds the server's JSON answer when the server refused the request; it is
 * null for transport and parse failures, whose cause is kept instead.
 */
public class ErrorInfo {
    private JSONObject error;
    private Throwable cause;

    public ErrorInfo() {
    }

    public ErrorInfo(JSONObject error, Throwable cause) {
        this.error = error;
        this.cause = cause;
    }

    public JSONObject getError() {
        return error;
    }
}
