/*
 * Bundles what a transaction sends on commit: the refs it read with their versions, the full
 * objects it wrote, its field-level partial updates and the refs it deleted. The lists are kept as
 * passed, not copied, so later changes by whoever built them show through the getters.
 */
package info.quavilor.common.typesystem;

import info.quavilor.pluggable.types.data.OObject;

import java.util.List;

/**
 * What a transaction read, wrote, partially updated and deleted, sent at once on commit.
 */
public class TransactionCommitInfo {

    private final List<ObjectRef> readSet;
    private final List<OObject> writeSet;
    private final List<PartialUpdate> partialUpdates;
    private final List<ObjectRef> deleteSet;

    public TransactionCommitInfo(List<ObjectRef> readSet, List<OObject> writeSet, List<PartialUpdate> partialUpdates, List<ObjectRef> deleteSet) {
        this.readSet = readSet;
        this.writeSet = writeSet;
        this.partialUpdates = partialUpdates;
        this.deleteSet = deleteSet;
    }

    public List<ObjectRef> getReadSet() {
        return readSet;
    }

    public List<OObject> getWriteSet() {
        return writeSet;
    }

    public List<PartialUpdate> getPartialUpdates() {
        return partialUpdates;
    }

    public List<ObjectRef> getDeleteSet() {
        return deleteSet;
    }
}
