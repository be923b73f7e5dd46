/*
 * Backend stand-in: the news of the data file, in pages.
 */
package backend;

import java.io.IOException;

import backend.BackendServer.Call;

class NewsHandler {
    private final BackendServer backend;

    NewsHandler(BackendServer backend) {
        this.backend = backend;
        backend.route("controllers/news/GetNews", this::news);
    }

    private Object news(Call call) throws IOException {
        if (backend.session(call) == null) return null;
        return BackendServer.page(backend.data.getAsJsonArray("news"), call);
    }
}
