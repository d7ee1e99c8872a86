/*
 * Wraps a QuavilorObject fixed to Bucket.USER; one constructor makes an unsaved user from a name,
 * the other wraps a stored user by id and version.
 */
package info.quavilor.pluggable.types.data;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Version;
import info.quavilor.predefined.QuavilorObject;

/**
 * An object of the User bucket; its "username" field names the user.
 */
public class OUser extends QuavilorObject {

    /**
     * Starts with ObjectId.NEW and Version.NONE; a null username leaves the field absent, because
     * set removes a field on null.
     */
    public OUser(String username) {
        super(Bucket.USER, ObjectId.NEW, Version.NONE);
        set("username", username);
    }

    public OUser(ObjectId id, Version version) {
        super(Bucket.USER, id, version);
    }

    /**
     * Answers null when the field is missing instead of failing on get.
     */
    public String getUsername() {
        return has("username") ? get("username").getAsString() : null;
    }
}
