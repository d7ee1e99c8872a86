/*
 * Pairs a list of device refs with the message text; both are stored and returned as given, and
 * the list is not copied.
 */
package info.quavilor.predefined;

import info.quavilor.common.typesystem.ObjectRef;

import java.util.List;

/**
 * A message to push to registered devices.
 */
public class PushMessage {

    private final List<ObjectRef> devices;
    private final String message;

    public PushMessage(List<ObjectRef> devices, String message) {
        this.devices = devices;
        this.message = message;
    }

    public List<ObjectRef> getDevices() {
        return devices;
    }

    public String getMessage() {
        return message;
    }
}
