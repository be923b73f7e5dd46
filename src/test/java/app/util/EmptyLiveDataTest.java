/*
 * Checks that LiveData made by EmptyLiveData.FACTORY hands an observer a null value.
 */
package app.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmptyLiveDataTest {

    @Test
    public void observersSeeNull() {
        LiveData<String> data = EmptyLiveData.FACTORY.create();
        AtomicBoolean called = new AtomicBoolean();
        data.observeForever(value -> {
            assertNull(value);
            called.set(true);
        });
        // Idling the main looper runs any work posted to it, so a value delivered through a post
        // also reaches the observer before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The flag shows the observer ran at all, since the null assertion alone would also pass
        // if it never did.
        assertTrue(called.get());
    }
}
