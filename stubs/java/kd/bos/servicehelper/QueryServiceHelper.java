/*
 * Stand-in for the form platform's query service: plain rows of one entity's table. A field list
 * is "path [alias], ..."; a basedata field, or its "field.id", gives the id.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Copies rows of one entity's table into DynamicObjects keyed by alias.
 */
public class QueryServiceHelper {

    /**
     * algoKey is ignored. A dotted path names a column of this one table rather than reaching a
     * referenced entity, as it would on the platform.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Object> params = new ArrayList<>();
        String where = QFilter.where(filters, params);
        String select = Stream.of(fields.split(",")).map(String::trim).map(f -> {
            String[] parts = f.split("\\s+");
            String column = parts[0].endsWith(".id") ? parts[0].substring(0, parts[0].length() - 3) : parts[0];
            return "t.\"" + column + "\" AS \"" + (parts.length > 1 ? parts[1] : parts[0]) + '"';
        }).collect(Collectors.joining(", "));
        return new DataSet("SELECT " + select + " FROM \"" + entity + "\" t" + where
            + (orderBy == null ? "" : " ORDER BY " + orderBy), params);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DataSet rows = queryDataSet(QueryServiceHelper.class.getName(), entity, fields, filters, orderBy);
        if (top > 0) {
            rows = rows.top(top);
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        List<String> names = Stream.of(fields.split(",")).map(f -> f.trim().replaceAll(".*\\s", "")).toList();
        DynamicObjectCollection result = new DynamicObjectCollection();
        rows.forEach(row -> {
            DynamicObject obj = new DynamicObject(type);
            names.forEach(name -> obj.set(name, row.get(name)));
            result.add(obj);
        });
        return result;
    }
}
