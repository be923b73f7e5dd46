/*
 * The outcome of a fetch as NewsResult reports it: success or error.
 */
package app.model;

public enum ResourceStatus {
    SUCCESS,
    ERROR
}
