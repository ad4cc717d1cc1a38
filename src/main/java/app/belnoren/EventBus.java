/*
 * A single shared instance passes event data to receivers registered for an event class, with
 * callbacks delivered on the main looper. dispatch queues a message only if some receiver is
 * registered for that type at that moment. Delivery looks the receivers up again, so a receiver
 * removed in between is not called. The receiver map is static and locked on itself by register,
 * unregister, dispatch and delivery alike.
 */
package app.belnoren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBus {
    private static final Logger LOG = LoggerFactory.getLogger(EventBus.class);
    private static final Object INSTANCE_LOCK = new Object();
    private static EventBus instance;
    private static final Map<Class<?>, Set<Receiver>> receivers =
            new HashMap<Class<?>, Set<Receiver>>();
    private final Handler handler;

    public static EventBus getInstance(Context context) {
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                // Built from the application context, so the shared instance does not hold a
                // shorter-lived context.
                instance = new EventBus(context.getApplicationContext());
            }
            return instance;
        }
    }

    private EventBus(Context context) {
        // Delivers posted callbacks on the main thread
        class MainHandler extends Handler {
            public MainHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // Falls back to default Handler handling only when no receiver got the callback.
                if (!deliverTo(EventBus.this, (PendingCallback) msg.obj)) {
                    super.handleMessage(msg);
                }
            }
        }

        handler = new MainHandler(context.getMainLooper());
    }

    public interface Receiver {
        void doCallback(Object data);
    }

    public void dispatch(Object data, Class<?> eventType) {
        synchronized (receivers) {
            // With no receivers for this type, the event is dropped and no message is sent.
            if (receivers.get(eventType) != null) {
                PendingCallback msg = new PendingCallback();
                msg.payload = data;
                msg.eventType = eventType;
                Message message = handler.obtainMessage(0, msg);
                handler.sendMessage(message);
            }
        }
    }

    public void register(Receiver recv, Class<?> eventType) {
        synchronized (receivers) {
            LOG.debug("Registered receiver {}", recv);
            Set<Receiver> eventReceivers = receivers.get(eventType);
            if (eventReceivers == null) {
                eventReceivers = new HashSet<Receiver>();
                receivers.put(eventType, eventReceivers);
            }
            // Set semantics: registering the same receiver twice for one type has no extra effect,
            // and the order of callbacks is not defined.
            eventReceivers.add(recv);
        }
    }

    public void unregister(Receiver recv, Class<?> eventType) {
        synchronized (receivers) {
            LOG.debug("Unregistered receiver {}", recv);
            Set<Receiver> eventReceivers = receivers.get(eventType);
            if (eventReceivers != null) {
                eventReceivers.remove(recv);
                // Removing the empty set means dispatch sees no receivers for this type and stops
                // queuing messages for it.
                if (eventReceivers.isEmpty()) {
                    receivers.remove(eventType);
                }
            }
        }
    }

    private boolean deliver(PendingCallback msg) {
        synchronized (receivers) {
            boolean success = false;
            LOG.debug("Sending callback() to {} receivers", receivers.size());

            Set<Receiver> eventReceivers = receivers.get(msg.eventType);
            if (eventReceivers != null && !eventReceivers.isEmpty()) {
                // Callbacks run on the main thread while the receivers lock is held, so other
                // threads calling register, unregister or dispatch wait until every callback has
                // returned.
                for (Receiver recv : eventReceivers) {
                    success = true;
                    recv.doCallback(msg.payload);
                }
            }

            return success;
        }
    }

    /**
     * Static entry point through which the handler reaches the private deliver method.
     */
    public static boolean deliverTo(EventBus eventBus, EventBus.PendingCallback msg) {
        return eventBus.deliver(msg);
    }

    /**
     * Carries the payload and its event type as the Message object between dispatch and delivery.
     */
    private static class PendingCallback {
        public Object payload;
        public Class<?> eventType;

        private PendingCallback() {
        }
    }
}
