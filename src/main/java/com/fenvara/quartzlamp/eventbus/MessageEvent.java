package com.fenvara.quartzlamp.eventbus;

/**
 * Posted on the EventBus whenever the lamp list or a lamp changes. data holds the notified bytes
 * for BT_NOTIFY_MESSAGE and is null otherwise.
 */
public class MessageEvent {
    private final EventType type;
    private final Object data;

    public MessageEvent(EventType type, Object data) {
        this.type = type;
        this.data = data;
    }

    public EventType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
