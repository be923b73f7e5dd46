package app.model;

/**
 * An answer that could not be read, with the text to show for it.
 */
public class ParseError extends Exception {
    public ParseError(String message) {
        super(message);
    }
}
