package session;

/**
 * Empty interface implemented by SessionController; it declares no methods.
 */
public interface SessionControllerKey {
}
