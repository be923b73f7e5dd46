/*
 * A news entry with its header text and HTML content, both read-only.
 */
package app.model;

public class NewsItem {
    private String header;
    private String html;

    public String getHeader() {
        return header;
    }

    public String getHtml() {
        return html;
    }
}
