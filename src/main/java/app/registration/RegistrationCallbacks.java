/*
 * Contract for checking the registration screen is attached and reporting the outcome.
 */
package app.registration;

public interface RegistrationCallbacks {
    boolean isFragmentActive();
    void onRegistrationSuccess(String message);
    void onRegistrationError(String errorCode);
}
