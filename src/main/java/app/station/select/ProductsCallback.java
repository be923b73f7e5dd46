package app.station.select;

/**
 * Receives the products offered for the station filter (ProductRequests).
 */
public interface ProductsCallback {
    boolean isAlive();

    /**
     * @param body JSON array of products with Guid, AdditionalProductText, ProductCode,
     *             UnitMeasure and UnitPrice.
     */
    void onProductsLoaded(String body);

    /**
     * @param body "authorization_error" when the session has expired, else the error text.
     */
    void onProductsError(String body);
}
