/* Stand-in for the form platform's business data service: whole objects of an entity, with references. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.DataStore;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;

/**
 * Reads whole objects from the local store through QFilter SQL.
 */
public class BusinessDataServiceHelper {

    /**
     * The fields argument is ignored and every column loads, whereas the platform loads only the
     * listed fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        String where = QFilter.where(filters, params);
        return DataStore.get().load(Metadata.get().entity(entity), where, params, "\"id\"", 0).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] found = load(entity, "id", new QFilter("id", "=", pk).toArray());
        return found.length == 0 ? null : found[0];
    }

    /**
     * No cache is kept here: each call reads the store again.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        DynamicObject[] found = load(entity, "id", filters);
        return found.length == 0 ? null : found[0];
    }

    /** Replaces the id-only references of the objects' basedata fields by the loaded objects. */
    public static void loadRefence(Object[] objects, DynamicObjectType type) {
        for (Object o : objects) {
            DynamicObject obj = (DynamicObject) o;
            for (FieldProp prop : type.getProperties().values()) {
                long id = prop.isBasedata() ? obj.getLong(prop.getName() + "_id") : 0L;
                if (id != 0L) {
                    obj.set(prop.getName(), loadSingle(id, prop.getRefEntity()));
                }
            }
        }
    }

    public static void save(DynamicObject obj) {
        DataStore.get().save(obj);
    }
}
