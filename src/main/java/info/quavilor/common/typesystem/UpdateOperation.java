/*
 * Describes one field change, either set or increment, with its value already turned into a Gson
 * JsonElement, and applies it to an object's JSON fields. PartialUpdate keeps these operations in
 * the order they were added.
 */
package info.quavilor.common.typesystem;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * One change of one field: setting it to a value, or incrementing a number by an amount.
 */
public class UpdateOperation {

    private static final Gson GSON = new Gson();

    public enum Operator {
        set, increment
    }

    /**
     * The field an operation changes.
     */
    public static class Field {

        private final String name;

        public Field(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final Field field;
    private final Operator operator;
    private final JsonElement value;

    public UpdateOperation(String field, Operator operator, Object value) {
        this.field = new Field(field);
        this.operator = operator;
        // A JsonElement is kept as is; any other value goes through Gson, so set("done", true)
        // stores a JSON boolean.
        this.value = value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value);
    }

    public static UpdateOperation set(String field, Object value) {
        return new UpdateOperation(field, Operator.set, value);
    }

    public static UpdateOperation increment(String field, Number by) {
        return new UpdateOperation(field, Operator.increment, by);
    }

    public Field getField() {
        return field;
    }

    public JsonElement getValue() {
        return value;
    }

    /**
     * Applies this operation to an object's fields; an absent number counts as 0.
     */
    public void applyTo(JsonObject data) {
        if (operator == Operator.set) {
            // Adding a copy keeps later edits of the target object from changing this operation's
            // stored value.
            data.add(field.getName(), value.deepCopy());
        } else {
            JsonElement old = data.get(field.getName());
            // A missing or JSON-null field counts as 0, so incrementing an absent field by 2 gives
            // 2.
            double sum = (old == null || old.isJsonNull() ? 0 : old.getAsDouble()) + value.getAsDouble();
            // Whole sums are stored as long, so 1 + 2 gives 3 rather than 3.0, while 1 + 0.5 stays
            // 1.5.
            data.add(field.getName(), new JsonPrimitive(sum == Math.rint(sum) ? (Number) (long) sum : sum));
        }
    }
}
