/*
 * Callbacks for mileage transaction results, activity checks and PIN navigation.
 */
package app.mileage;

public interface MileageCallbacks {
	void onTransactionResult(String result, boolean isLocal);
	boolean isActive();
	void openPinFragment(int mileageNumber);
}
