package info.quavilor.events.pubsub;

/**
 * A write and the object it left (its JSON).
 */
public class ObjectUpdate {

    private final Operation operation;
    private final String object;

    public ObjectUpdate(Operation operation, String object) {
        this.operation = operation;
        this.object = object;
    }

    public Operation getOperation() {
        return operation;
    }

    public String getObject() {
        return object;
    }
}
