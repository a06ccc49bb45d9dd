/*
 * Stand-in for the form platform's metadata service: reads the entity schema and form metadata
 * that ship as JSON resources and builds the dynamic types of entities, forms and entry rows.
 * A field spec is a kind ("text", "date", "decimal", "int", "long", "bool"), "->entity" for a
 * basedata field, "*entity" for a multi-basedata field or an object for an entry; "=value" after a
 * kind gives its default. Int and decimal fields default to 0, as the platform stores them.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class Metadata {
    private static Metadata current;
    private final Map<String, Map<String, Object>> entitySpecs = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entities = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> forms;

    @SuppressWarnings("unchecked")
    public Metadata() {
        entitySpecs.putAll(read("metadata/entities.json"));
        entitySpecs.putAll(read("bos-entities.json"));
        forms = (Map) read("metadata/forms.json");
        entitySpecs.forEach((name, spec) -> entities.put(name, build(name, spec, Map.of())));
        current = this;
    }

    public static Metadata get() {
        return current;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> read(String resource) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(resource)) {
            return new ObjectMapper().readValue(in, LinkedHashMap.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    public Map<String, DynamicObjectType> entities() {
        return entities;
    }

    public DynamicObjectType entity(String name) {
        DynamicObjectType type = entities.get(name);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity " + name);
        }
        return type;
    }

    public Map<String, Object> form(String formId) {
        return forms.get(formId);
    }

    /** The type of a form's model: its entity's fields or its own, with the form's defaults. */
    @SuppressWarnings("unchecked")
    public DynamicObjectType formType(String formId) {
        Map<String, Object> form = forms.get(formId);
        Map<String, Object> defaults = (Map<String, Object>) form.getOrDefault("defaults", Map.of());
        String entity = (String) form.get("entity");
        return entity != null ? build(entity, entitySpecs.get(entity), defaults)
            : build(formId, (Map<String, Object>) form.get("fields"), defaults);
    }

    @SuppressWarnings("unchecked")
    private DynamicObjectType build(String name, Map<String, Object> spec, Map<String, Object> defaults) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.getProperties().put("id", new FieldProp("id", "long", null, null));
        spec.forEach((field, value) -> {
            FieldProp prop;
            if (value instanceof Map) {
                prop = new EntryProp(field, "entry", build(name + "_" + field, (Map<String, Object>) value, Map.of()));
            } else {
                String[] kind = value.toString().split("=", 2);
                Object def = defaults.containsKey(field) ? defaults.get(field) : kind.length > 1 ? kind[1] : null;
                if (kind[0].startsWith("->")) {
                    prop = new FieldProp(field, "basedata", kind[0].substring(2), null);
                } else if (kind[0].startsWith("*")) {
                    prop = new EntryProp(field, "mulbasedata",
                        build(name + "_" + field, Map.of("fbasedataid", "->" + kind[0].substring(1)), Map.of()));
                } else {
                    Object given = def != null ? def : "int".equals(kind[0]) || "decimal".equals(kind[0]) ? "0" : null;
                    prop = new FieldProp(field, kind[0], null, DataStore.parse(kind[0], given));
                }
            }
            type.getProperties().put(field, prop);
        });
        return type;
    }
}
