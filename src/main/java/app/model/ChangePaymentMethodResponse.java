package app.model;

/**
 * Answer of ChangePaymentMethod. Nothing reads its content; only its arrival counts.
 */
public class ChangePaymentMethodResponse {
}
