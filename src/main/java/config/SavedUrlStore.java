/*
 * Saves, removes and lists SavedUrlEntry records, each identified by its initial URL, and defines
 * the immutable entry type.
 */
package config;

/**
 * Remembers, per URL a payment started from, the page and pay id where it stopped.
 */
public interface SavedUrlStore {

    void saveEntry(SavedUrlEntry entry);

    /**
     * Takes the same key that identifies an entry in saveEntry: its initial URL.
     */
    void removeEntry(String initialUrl);

    Iterable<SavedUrlEntry> getEntries();

    /**
     * Immutable. PreferenceStore serializes it with Gson by field name, so renaming a field leaves
     * already-stored values unread.
     */
    final class SavedUrlEntry {
        private final String initialUrl;
        private final String finalUrl;
        private final String payId;

        public SavedUrlEntry(String initialUrl, String finalUrl, String payId) {
            this.initialUrl = initialUrl;
            this.finalUrl = finalUrl;
            this.payId = payId;
        }

        public String getInitialUrl() {
            return initialUrl;
        }

        public String getFinalUrl() {
            return finalUrl;
        }

        public String getPayId() {
            return payId;
        }
    }
}
