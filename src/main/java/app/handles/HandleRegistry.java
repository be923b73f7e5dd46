package app.handles;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/** Manages registration and release of handles. */
public class HandleRegistry implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {
    /**
     * Maps each acquired handle to the Session that owns it; put replaces any earlier owner, so a
     * handle has at most one.
     */
    private final GoogleMap content;
    private final Map<Marker, Session> sessions = new HashMap<>();

    public HandleRegistry(GoogleMap content) {
        // Allocated but never stored.
        new HashMap<>();
        this.content = content;
    }

    /**
     * Answers only through the owning session's delegate; false when the handle is unknown or that
     * session has no delegate.
     */
    @Override
    public boolean onMarkerClick(Marker handle) {
        Session session = sessions.get(handle);
        return session != null && session.listener != null && session.listener.onMarkerClick(handle);
    }

    /**
     * Sessions keep no info-window callback (setCallback ignores it), so there is no one to tell.
     */
    @Override
    public void onInfoWindowClick(Marker handle) {
    }

    public Session newSession() {
        return new Session();
    }

    /** Release a handle. */
    public boolean release(Marker handle) {
        Session session = sessions.get(handle);
        return session != null && session.release(handle);
    }

    public class Session {
        private final Set<Marker> handles = new HashSet<>();
        private GoogleMap.OnMarkerClickListener listener;

        public Marker acquire(MarkerOptions params) {
            Marker handle = content.addMarker(params);
            handles.add(handle);
            // Registering here lets the registry route onMarkerClick(handle) and release(handle) to this
            // session.
            sessions.put(handle, this);

            return handle;
        }

        public void releaseAll() {
            // Each handle gets remove() and leaves the shared map; the set is cleared only after the
            // loop, since removing from it while iterating would throw.
            for (Marker handle : handles) {
                handle.remove();
                sessions.remove(handle);
            }
            handles.clear();
        }

        public boolean release(Marker handle) {
            // Only handles this session holds are released, so a second release of the same handle
            // returns false without calling remove() again.
            if (handles.remove(handle)) {
                sessions.remove(handle);
                handle.remove();
                return true;
            }
            return false;
        }

        public void setCallback(GoogleMap.OnInfoWindowClickListener callback) {
            // no-op
        }

        public void setDelegate(GoogleMap.OnMarkerClickListener listener) {
            this.listener = listener;
        }
    }
}
