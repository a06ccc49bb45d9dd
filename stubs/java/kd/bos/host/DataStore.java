/*
 * Stand-in for the form platform's data layer: every entity of the metadata is a table of an
 * embedded H2 database; entries and multi-basedata fields are child tables "<table>_<field>" that
 * load and save with their parent. Basedata fields store the referenced id; boolean fields '1'/'0'.
 */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class DataStore {
    private static final Pattern RELATIVE = Pattern.compile("today([+-]\\d+)?(?: (\\d{2}:\\d{2}(?::\\d{2})?))?");
    private static DataStore current;
    private static int databases;
    private final Connection conn;
    private long nextId = 1_000_000L;

    public DataStore(Metadata meta) {
        try {
            conn = DriverManager.getConnection("jdbc:h2:mem:fatvs" + (++databases) + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        meta.entities().values().forEach(type -> createTable(type.getName(), type, false));
        current = this;
    }

    public static DataStore get() {
        return current;
    }

    private void createTable(String table, DynamicObjectType type, boolean child) {
        StringBuilder sql = new StringBuilder("CREATE TABLE \"" + table + "\" (\"id\" BIGINT PRIMARY KEY");
        if (child) {
            sql.append(", \"parentid\" BIGINT, \"seq\" INT");
        }
        for (FieldProp prop : type.getProperties().values()) {
            if (prop instanceof EntryProp) {
                createTable(table + "_" + prop.getName(), ((EntryProp) prop).getDynamicCollectionItemPropertyType(), true);
            } else if (!"id".equals(prop.getName())) {
                sql.append(", \"").append(prop.getName()).append("\" ").append(sqlType(prop));
            }
        }
        update(sql.append(')').toString(), List.of());
    }

    private static String sqlType(FieldProp prop) {
        switch (prop.getKind()) {
            case "date": return "TIMESTAMP";
            case "decimal": return "DECIMAL(23,10)";
            case "int": return "INT";
            case "bool": return "CHAR(1)";
            case "long":
            case "basedata": return "BIGINT";
            default: return "VARCHAR(4000)";
        }
    }

    public List<Map<String, Object>> query(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= columns; i++) {
                    Object v = rs.getObject(i);
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public void update(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    /** Loads whole objects, their entries and the objects their basedata fields name. */
    public DynamicObjectCollection load(DynamicObjectType type, String where, List<Object> params, String orderBy, int top) {
        String sql = "SELECT * FROM \"" + type.getName() + "\" t" + where
            + (orderBy == null ? "" : " ORDER BY " + orderBy) + (top > 0 ? " LIMIT " + top : "");
        DynamicObjectCollection result = new DynamicObjectCollection();
        Map<String, DynamicObject> refs = new HashMap<>();
        query(sql, params).forEach(row -> result.add(toObject(type, type.getName(), row, refs)));
        return result;
    }

    private DynamicObject toObject(DynamicObjectType type, String table, Map<String, Object> row, Map<String, DynamicObject> refs) {
        DynamicObject obj = new DynamicObject(type);
        for (FieldProp prop : type.getProperties().values()) {
            Object v = row.get(prop.getName());
            if (prop instanceof EntryProp) {
                String child = table + "_" + prop.getName();
                DynamicObjectType itemType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                for (Map<String, Object> r : query("SELECT * FROM \"" + child + "\" WHERE \"parentid\" = ? ORDER BY \"seq\"", List.of(row.get("id")))) {
                    obj.getDynamicObjectCollection(prop.getName()).add(toObject(itemType, child, r, refs));
                }
            } else if (v == null) {
                obj.set(prop.getName(), null);
            } else if (prop.isBasedata()) {
                String key = prop.getRefEntity() + "#" + v;
                if (!refs.containsKey(key)) {
                    DynamicObjectType refType = Metadata.get().entity(prop.getRefEntity());
                    DynamicObjectCollection found = load(refType, " WHERE \"id\" = ?", List.of(v), null, 0);
                    refs.put(key, found.isEmpty() ? null : found.get(0));
                }
                obj.set(prop.getName(), refs.get(key));
            } else {
                obj.set(prop.getName(), fromDb(prop.getKind(), v));
            }
        }
        return obj;
    }

    private static Object fromDb(String kind, Object v) {
        switch (kind) {
            case "bool": return "1".equals(v.toString());
            case "int": return ((Number) v).intValue();
            case "long": return ((Number) v).longValue();
            default: return v;
        }
    }

    /**
     * The platform generates ids with its own id service. Here ids come from a counter that starts
     * at 1,000,000 for each DataStore. saveRow raises the counter to any larger id it stores, so
     * the next newId returns one more than the highest id seen so far.
     */
    public long newId() {
        return ++nextId;
    }

    /** Inserts or replaces the object and its entry rows. */
    public void save(DynamicObject obj) {
        saveRow(obj.getDataEntityType().getName(), obj, null, 0);
    }

    private void saveRow(String table, DynamicObject obj, Object parentId, int seq) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        nextId = Math.max(nextId, obj.getLong("id"));
        List<String> columns = new ArrayList<>(List.of("\"id\""));
        List<Object> values = new ArrayList<>(List.of(obj.getLong("id")));
        if (parentId != null) {
            columns.addAll(List.of("\"parentid\"", "\"seq\""));
            values.addAll(List.of(parentId, seq));
        }
        List<EntryProp> entries = new ArrayList<>();
        for (FieldProp prop : obj.getDataEntityType().getProperties().values()) {
            if (prop instanceof EntryProp) {
                entries.add((EntryProp) prop);
            } else if (!"id".equals(prop.getName())) {
                columns.add("\"" + prop.getName() + "\"");
                values.add(toDb(obj.get(prop.getName())));
            }
        }
        update("MERGE INTO \"" + table + "\" (" + String.join(", ", columns) + ") KEY(\"id\") VALUES ("
            + "?, ".repeat(values.size() - 1) + "?)", values);
        for (EntryProp entry : entries) {
            String child = table + "_" + entry.getName();
            update("DELETE FROM \"" + child + "\" WHERE \"parentid\" = ?", List.of(obj.getLong("id")));
            int i = 0;
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
                saveRow(child, row, obj.getLong("id"), i++);
            }
        }
    }

    /** A value as a column holds it: a basedata object's id, a timestamp, a boolean's '1'/'0'. */
    public static Object toDb(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v;
    }

    /** Loads a data file: {"entity": [{"field": value, ...}, ...], ...}. */
    @SuppressWarnings("unchecked")
    public void loadFile(String path) throws IOException {
        Map<String, List<Map<String, Object>>> data = new ObjectMapper().readValue(new File(path), LinkedHashMap.class);
        data.forEach((entity, records) -> records.forEach(rec -> save(fromJson(Metadata.get().entity(entity), rec))));
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromJson(DynamicObjectType type, Map<String, Object> rec) {
        DynamicObject obj = new DynamicObject(type);
        rec.forEach((field, v) -> {
            FieldProp prop = type.getProperty(field);
            if (prop == null) {
                throw new IllegalArgumentException(type.getName() + " has no field " + field);
            }
            if (prop instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                for (Object item : (List<Object>) v) {
                    obj.getDynamicObjectCollection(field).add(item instanceof Map ? fromJson(itemType, (Map<String, Object>) item)
                        : fromJson(itemType, Map.of("fbasedataid", item)));
                }
            } else if (prop.isBasedata()) {
                obj.set(field + "_id", v);
            } else {
                obj.set(field, parse(prop.getKind(), v));
            }
        });
        return obj;
    }

    /** Turns typed or stored text into a field value; dates may be "today-3 10:00" or "2026-01-05". */
    public static Object parse(String kind, Object v) {
        if (v == null || "null".equals(v)) {
            return null;
        }
        String s = v.toString();
        switch (kind) {
            case "date": return parseDate(s);
            case "decimal": return new BigDecimal(s);
            case "int": return Integer.valueOf(s);
            case "long": return Long.valueOf(s);
            case "bool": return "1".equals(s) || "true".equals(s);
            default: return s;
        }
    }

    private static Date parseDate(String text) {
        String s = text.replace('@', ' ');
        Matcher m = RELATIVE.matcher(s);
        if (m.matches()) {
            LocalDate day = LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
            LocalTime time = m.group(2) == null ? LocalTime.MIDNIGHT : LocalTime.parse(m.group(2));
            return Date.from(day.atTime(time).atZone(ZoneId.systemDefault()).toInstant());
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
