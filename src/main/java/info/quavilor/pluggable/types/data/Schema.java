package info.quavilor.pluggable.types.data;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The classes the objects of each bucket follow.
 */
public interface Schema {

    List<? extends DBSchema> getAll();

    /**
     * The entries of getAll() that are classes.
     */
    default List<DBClass> getAllClasses() {
        return getAll().stream().filter(DBClass.class::isInstance).map(DBClass.class::cast).collect(Collectors.toList());
    }
}
