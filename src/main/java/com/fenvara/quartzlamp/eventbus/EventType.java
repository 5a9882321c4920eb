package com.fenvara.quartzlamp.eventbus;

/**
 * What a MessageEvent tells: scan progress, connection changes and lamp notifications.
 */
public enum EventType {
    BT_START_SCAN,
    BT_UPDATE_SCAN,
    BT_END_SCAN,
    BT_CONNECTING,
    BT_CONNECTED,
    BT_DISCONNECTED,
    BT_NOTIFY_MESSAGE
}
