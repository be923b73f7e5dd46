package app.mileage;

/**
 * Callbacks from the mileage authorization request back to its screen.
 */
public interface MileageCallbacks {
	void onTransactionResult(String result, boolean success);
	/**
	 * Lets requests skip UI work when the screen is inactive.
	 */
	boolean isActive2();
	void openPinFragment(int mileageNumber);
}
