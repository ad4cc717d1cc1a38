/*
 * Checks that EventBus delivers dispatched events later on the main looper rather than inside
 * dispatch. It also checks that unregistering drops an event that was dispatched but not yet
 * delivered.
 */
package app.belnoren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    @Test
    public void deliversOnTheMainLooperAndNotAfterUnregistering() {
        EventBus bus = EventBus.getInstance(RuntimeEnvironment.getApplication());
        List<Object> heard = new ArrayList<>();
        EventBus.Receiver receiver = heard::add;
        bus.register(receiver, String.class);

        // Nothing arrives until the paused Robolectric main looper is idled, so delivery is
        // queued.
        bus.dispatch("first", String.class);
        assertEquals(0, heard.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first"), heard);

        // This event is dispatched before unregistering but delivered after it, and the receiver
        // must be skipped at delivery.
        bus.dispatch("second", String.class);
        bus.unregister(receiver, String.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first"), heard);
    }
}
