/*
 * Callback that passes one result message string back to whoever registered it.
 */
package app.host;

public interface ResultCallback {
    void onResult(String message);
}
