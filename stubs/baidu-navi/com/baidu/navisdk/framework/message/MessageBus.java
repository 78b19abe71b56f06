/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.framework.message.MessageBus (not served): an in-process event bus by event class. */
package com.baidu.navisdk.framework.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageBus {
    public interface EventListener {
        void onEvent(Object event);
    }

    private static final MessageBus INSTANCE = new MessageBus();
    private final Map<EventListener, List<Class<?>>> listeners = new LinkedHashMap<>();

    public static MessageBus getInstance() {
        return INSTANCE;
    }

    public synchronized void register(EventListener l, Class<?>... events) {
        List<Class<?>> list = listeners.get(l);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(l, list);
        }
        for (Class<?> c : events) if (!list.contains(c)) list.add(c);
    }

    public synchronized void unregister(EventListener l) {
        listeners.remove(l);
    }

    /** Hands [event] to each listener registered for its class. */
    public void post(Object event) {
        List<EventListener> to = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<EventListener, List<Class<?>>> e : listeners.entrySet()) {
                for (Class<?> c : e.getValue()) {
                    if (c.isInstance(event)) {
                        to.add(e.getKey());
                        break;
                    }
                }
            }
        }
        for (EventListener l : to) l.onEvent(event);
    }
}
