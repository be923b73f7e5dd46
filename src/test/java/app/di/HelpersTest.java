/*
 * Unit checks for small helpers: a Koin container that gives device dimensions in pixels, a future
 * that settles only once, a value that can be taken once, the icon picker, and PRN matching.
 */
package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.icons.Icons;

import com.polsat.stacjeneso.R;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /** The container the web-app payment view is given: its device facts give a dimension in pixels once (8dp at density 2). */
    @Test
    @Config(qualifiers = "xhdpi")
    public void containerDeviceInfoGivesDimensionsInPixels() {
        KoinHolder.INSTANCE.start(RuntimeEnvironment.getApplication());
        // The container must be started first; get resolves DeviceInfo by its Kotlin class with no
        // qualifier and no parameters.
        DeviceInfo info = KoinHolder.INSTANCE.getKoin().get(JvmClassMappingKt.getKotlinClass(DeviceInfo.class), null, null);
        assertEquals(16.0, info.getDimensionPx(R.dimen.spacing_in_pixels), 0.0);
    }

    @Test
    public void valueFutureCompletesOnce() {
        ValueFuture<String> future = new ValueFuture<>();
        // With no value yet, a timed get throws TimeoutException. The first offer wins; a later
        // offer and cancel both return false and leave the first value.
        assertThrows(TimeoutException.class, () -> future.get(1, TimeUnit.MILLISECONDS));
        assertTrue(future.offerValue("first"));
        assertFalse(future.offerValue("second"));
        assertFalse(future.cancel(true));
        assertTrue(future.isDone());
        assertEquals("first", future.get());

        ValueFuture<String> canceled = new ValueFuture<>();
        // A future cancelled before any value reports cancelled, and get throws
        // CancellationException.
        assertTrue(canceled.cancel(false));
        assertTrue(canceled.isCancelled());
        assertThrows(CancellationException.class, canceled::get);
    }

    @Test
    public void singleShotIsTakenOnce() {
        SingleShot<String> shot = new SingleShot<>("event");
        assertFalse(shot.isTaken());
        // take answers the value once and null after that, and isTaken turns true after the first
        // take.
        assertEquals("event", shot.take());
        assertNull(shot.take());
        assertTrue(shot.isTaken());
    }

    @Test
    public void iconPickerPrefersTheNarrowestWideEnoughPng() {
        Icons.Icon small = new Icons.Icon("48x48", "image/png");
        Icons.Icon large = new Icons.Icon("96x96 192x192", "image/png");
        Icons.Icon webp = new Icons.Icon("512x512", "image/webp");
        Icons.Icon svg = new Icons.Icon("any", "image/svg+xml");
        Icons.Icon[] icons = {small, large, webp, svg};
        // For 64 the 48 px PNG is too narrow, so the 96/192 one is picked; for 40 the 48 px one is
        // the narrowest that is wide enough; for 1000 none is wide enough and the largest PNG is
        // taken. With no PNG, the WebP is picked over the JPEG; an SVG alone gives null.
        assertSame(large, IconPicker.instance.pickBestIcon(64, icons));
        assertSame(small, IconPicker.instance.pickBestIcon(40, icons));
        assertSame(large, IconPicker.instance.pickBestIcon(1000, icons));
        assertSame(webp, IconPicker.instance.pickBestIcon(64, new Icons.Icon[] {webp, new Icons.Icon("1024x1024", "image/jpeg")}));
        assertNull(IconPicker.instance.pickBestIcon(64, new Icons.Icon[] {svg}));
    }

    @Test
    public void prnMatchesNamespaceAndType() {
        // The PRN matches when its second and third colon parts are the namespace and the type;
        // token in place of card fails.
        assertTrue(PrnMatchKt.matchesPrn("prn:payment:card:1234", "payment", "card"));
        assertFalse(PrnMatchKt.matchesPrn("prn:payment:token:1234", "payment", "card"));
    }
}
