package info.quavilor.common.typesystem;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The users and roles (by ref path) allowed and denied an operation. Each list travels in a
 * header as base64 of its comma-joined refs; an empty list as an empty string.
 */
public class Permission {

    private final Set<String> allowed = new TreeSet<>();
    private final Set<String> denied = new TreeSet<>();

    public static Permission fromB64String(String allow, String deny) {
        Permission permission = new Permission();
        permission.allowed.addAll(decode(allow));
        permission.denied.addAll(decode(deny));
        return permission;
    }

    private static Set<String> decode(String b64) {
        Set<String> refs = new TreeSet<>();
        if (b64 != null && !b64.isEmpty()) {
            refs.addAll(Arrays.asList(new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8).split(",")));
        }
        return refs;
    }

    private static String encode(Set<String> refs) {
        return Base64.getEncoder().encodeToString(String.join(",", refs).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A copy that can be changed without touching this one.
     */
    public Permission toMutablePermissions() {
        Permission copy = new Permission();
        copy.allowed.addAll(allowed);
        copy.denied.addAll(denied);
        return copy;
    }

    public Permission allow(String ref) {
        allowed.add(ref);
        return this;
    }

    public Permission deny(String ref) {
        denied.add(ref);
        return this;
    }

    public String allowToB64String() {
        return encode(allowed);
    }

    public String denyToB64String() {
        return encode(denied);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Permission && allowed.equals(((Permission) o).allowed) && denied.equals(((Permission) o).denied);
    }

    @Override
    public int hashCode() {
        return Objects.hash(allowed, denied);
    }
}
