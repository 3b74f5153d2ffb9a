package com.ypy.eventbus;

/**
 * Replacement for the repackaged EventBus 2.x jar: hands on to greenrobot's EventBus 2.4.0, the
 * same API (subscribers are the onEvent* methods).
 */
public class EventBus extends de.greenrobot.event.EventBus {
    private static final EventBus defaultInstance = new EventBus();

    public static EventBus getDefault() {
        return defaultInstance;
    }
}
