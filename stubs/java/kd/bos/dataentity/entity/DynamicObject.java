/*
 * Stand-in for the form platform's data object. Values are kept by field name; a basedata field
 * holds the referenced object, "<field>_id" reads or sets its id, and a dotted path such as
 * "office.id" walks through references.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Metadata;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (FieldProp prop : type.getProperties().values()) {
            if (prop instanceof EntryProp) {
                values.put(prop.getName(), new DynamicObjectCollection());
            } else if (prop.getDefaultValue() != null) {
                values.put(prop.getName(), prop.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        FieldProp ref = idOf(name);
        if (ref != null) {
            Object obj = values.get(ref.getName());
            return obj == null ? null : ((DynamicObject) obj).getPkValue();
        }
        // A name that is neither a field, a dotted path nor a basedata "_id" gives null here; the
        // platform's DynamicObject throws for a property its type does not have.
        return null;
    }

    /** Setting "<basedata>_id" stores a reference that holds only the id until it is loaded. */
    public void set(String name, Object value) {
        FieldProp ref = idOf(name);
        if (ref == null) {
            values.put(name, value);
            return;
        }
        DynamicObject obj = null;
        long id = value == null ? 0L : ((Number) value).longValue();
        if (id != 0L) {
            obj = new DynamicObject(Metadata.get().entity(ref.getRefEntity()));
            obj.set("id", id);
        }
        values.put(ref.getName(), obj);
    }

    private FieldProp idOf(String name) {
        if (!name.endsWith("_id") || type.getProperty(name) != null) {
            return null;
        }
        FieldProp prop = type.getProperty(name.substring(0, name.length() - 3));
        return prop != null && prop.isBasedata() ? prop : null;
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    @Override
    public String toString() {
        Object label = values.containsKey("name") ? values.get("name") : values.get("number");
        return getPkValue() + (label == null ? "" : " " + label);
    }
}
