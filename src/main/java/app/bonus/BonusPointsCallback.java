package app.bonus;

import app.model.ErrorInfo;

/**
 * Receives the bonus points answer (BonusPointsApi): the raw body and a null error, or null and
 * the error.
 */
public interface BonusPointsCallback {
    boolean isActive();

    void onBonusPointsResult(String body, ErrorInfo error);
}
