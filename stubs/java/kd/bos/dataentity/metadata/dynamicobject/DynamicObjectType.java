/* Stand-in for the form platform's dynamic type: an entity, form or entry row with its fields. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.FieldProp;

public class DynamicObjectType {
    private final String name;
    private final Map<String, FieldProp> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, FieldProp> getProperties() {
        return properties;
    }

    public FieldProp getProperty(String name) {
        return properties.get(name);
    }
}
