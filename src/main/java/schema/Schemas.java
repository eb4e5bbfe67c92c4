package schema;

import encoding.FieldEncoding;
import encoding.FieldSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Field schemas of the encoders: of() starts or retypes a schema, with() adds the next field,
 * register() keeps the finished schema.
 */
public final class Schemas {
    /**
     * The schemas registered so far, in order.
     */
    public static final List<Schema> registered = Collections.synchronizedList(new ArrayList<>());

    private Schemas() {}

    /**
     * A schema: the type it describes and its fields in order.
     */
    public static final class Schema {
        public final Class<?> type;
        public final List<FieldSpec> fields;

        Schema(Class<?> type, List<FieldSpec> fields) {
            this.type = type;
            this.fields = Collections.unmodifiableList(fields);
        }
    }

    /**
     * spec is a first FieldSpec or a schema built so far.
     */
    public static Schema of(Class<?> type, Object spec) {
        List<FieldSpec> fields = new ArrayList<>();
        if (spec instanceof Schema) fields.addAll(((Schema) spec).fields);
        else fields.add((FieldSpec) spec);
        return new Schema(type, fields);
    }

    public static Schema with(Schema base, int fieldNumber, FieldEncoding encoding) {
        List<FieldSpec> fields = new ArrayList<>(base.fields);
        fields.add(new FieldSpec(fieldNumber, encoding));
        return new Schema(base.type, fields);
    }

    public static void register(Schema schema) {
        registered.add(schema);
    }
}
