/*
 * Adapts a Writer to Android debug logging: characters collect in a buffer, and each newline sends
 * the buffered text as one Log.d entry under the tag. flush and close send any partial line, while
 * consecutive newlines log nothing because an empty buffer is skipped.
 */
package app.logging;

import android.util.Log;

import java.io.Writer;

@Deprecated
public class LogWriter extends Writer {
    private final String tag;
    private StringBuilder buffer = new StringBuilder(128);

    public LogWriter(String tag) {
        this.tag = tag;
    }

    private void flushLine() {
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }

    @Override
    public void close() {
        flushLine();
    }

    @Override
    public void flush() {
        flushLine();
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        for (int i = 0; i < len; i++) {
            char c = cbuf[off + i];
            if (c == '\n') {
                flushLine();
            } else {
                buffer.append(c);
            }
        }
    }
}
