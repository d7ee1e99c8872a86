package info.quavilor.common.typesystem;

import java.util.ArrayList;
import java.util.List;

/**
 * The update operations on one object, in the order they were added.
 */
public class PartialUpdate {

    private final ObjectRef ref;
    private final List<UpdateOperation> operations = new ArrayList<>();

    public PartialUpdate(ObjectRef ref) {
        this.ref = ref;
    }

    public void addUpdateOperation(UpdateOperation operation) {
        operations.add(operation);
    }

    public ObjectRef getRef() {
        return ref;
    }

    public List<UpdateOperation> getOperations() {
        return operations;
    }
}
