package info.quavilor.pluggable.types.data;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Version;
import info.quavilor.predefined.QuavilorObject;

/**
 * An object of the Device bucket; its "deviceOs" and "deviceToken" fields name the device.
 */
public class ODevice extends QuavilorObject {

    public ODevice(ObjectId id, Version version) {
        super(Bucket.DEVICE, id, version);
    }
}
