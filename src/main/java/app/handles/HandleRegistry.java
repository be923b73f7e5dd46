package app.handles;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Manages registration and release of handles. */
public class HandleRegistry implements y2.c_2.b_2, y2.c_2.c_3 {
    /**
     * Maps each acquired handle to the Session that owns it; put replaces any earlier owner, so a
     * handle has at most one.
     */
    private final y2.c_2 content;
    private final Map<a3.c_2, Session> sessions = new HashMap<>();

    public HandleRegistry(y2.c_2 content) {
        // Allocated but never stored.
        new HashMap<>();
        this.content = content;
    }

    /**
     * Answers only through the owning session's delegate; false when the handle is unknown or that
     * session has no delegate.
     */
    @Override
    public boolean a(a3.c_2 handle) {
        Session session = sessions.get(handle);
        return session != null && session.listener != null && session.listener.a(handle);
    }

    public Session newSession() {
        return new Session();
    }

    /** Release a handle. */
    public boolean release(a3.c_2 handle) {
        Session session = sessions.get(handle);
        return session != null && session.release(handle);
    }

    public class Session {
        private final Set<a3.c_2> handles = new HashSet<>();
        private y2.c_2.c_3 listener;

        public a3.c_2 acquire(a3.d_2 params) {
            a3.c_2 handle = content.a(params);
            handles.add(handle);
            // Registering here lets the registry route a(handle) and release(handle) to this
            // session.
            sessions.put(handle, this);

            return handle;
        }

        public void releaseAll() {
            // Each handle gets b() and leaves the shared map; the set is cleared only after the
            // loop, since removing from it while iterating would throw.
            for (a3.c_2 handle : handles) {
                handle.b();
                sessions.remove(handle);
            }
            handles.clear();
        }

        public boolean release(a3.c_2 handle) {
            // Only handles this session holds are released, so a second release of the same handle
            // returns false without calling b() again.
            if (handles.remove(handle)) {
                sessions.remove(handle);
                handle.b();
                return true;
            }
            return false;
        }

        public void setCallback(y2.c_2.b_2 callback) {
            // no-op
        }

        public void setDelegate(y2.c_2.c_3 listener) {
            this.listener = listener;
        }
    }
}
