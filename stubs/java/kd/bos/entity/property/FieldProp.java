/* Stand-in for the form platform's property metadata: one field of an entity or form. */
package kd.bos.entity.property;

public class FieldProp {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final Object defaultValue;

    public FieldProp(String name, String kind, String refEntity, Object defaultValue) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    /** text, date, decimal, int, long, bool, basedata, mulbasedata or entry. */
    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean isBasedata() {
        return "basedata".equals(kind);
    }
}
