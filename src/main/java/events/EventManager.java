/*
 * Receiver for close events, each reported as URL, status and error strings.
 */
package events;

public interface EventManager {

    void reportClose(String url, String status, String error);
}
