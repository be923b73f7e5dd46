/*
 * Holds only a status text from the answer, read through getStatus.
 */
package app.model;

public class AliasAssertResult {
    private String status;

    public String getStatus() {
        return status;
    }
}
