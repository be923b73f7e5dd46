package app.model;

/**
 * Outcome of a fetch delivered through LiveData: a status, the data on success and the error
 * message otherwise.
 */
public class NewsResult<T> {
    private final ResourceStatus status;
    private final T data;
    private final String message;

    public NewsResult(ResourceStatus status, T data, String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }

    public ResourceStatus getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
