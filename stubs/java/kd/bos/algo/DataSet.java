/*
 * Stand-in for the form platform's DataSet: a query kept as SQL with its parameters. Grouping,
 * joins, added fields, ordering and top compose a new SQL around the old one; the rows are read
 * when the set is iterated or counted.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.host.DataStore;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final String sql;
    private final List<Object> params;

    public DataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
    }

    private static String quote(String name) {
        return '"' + name.toLowerCase() + '"';
    }

    private static String columns(String alias, String[] names) {
        return Arrays.stream(names).map(n -> alias + "." + quote(n)).collect(Collectors.joining(", "));
    }

    public Grouping groupBy(String[] fields) {
        return new Grouping(this, fields);
    }

    public Join join(DataSet right) {
        return new Join(this, right, "JOIN");
    }

    public Join leftJoin(DataSet right) {
        return new Join(this, right, "LEFT JOIN");
    }

    public DataSet addField(String expression, String alias) {
        return new DataSet("SELECT x.*, " + expression + " AS " + quote(alias) + " FROM (" + sql + ") x", params);
    }

    public DataSet orderBy(String[] fields) {
        return new DataSet("SELECT * FROM (" + sql + ") x ORDER BY " + String.join(", ", fields), params);
    }

    public DataSet top(int n) {
        return new DataSet(sql + " LIMIT " + n, params);
    }

    public int count(String field, boolean distinct) {
        String sel = "COUNT(" + (distinct ? "DISTINCT " : "") + "x." + quote(field) + ")";
        Object n = DataStore.get().query("SELECT " + sel + " AS n FROM (" + sql + ") x", params).get(0).get("n");
        return ((Number) n).intValue();
    }

    @Override
    public Iterator<Row> iterator() {
        // Each iteration runs the SQL again, so a set here can be read any number of times; the
        // platform's DataSet is a stream that is read only once.
        return DataStore.get().query(sql, params).stream().map(Row::new).iterator();
    }

    @Override
    public void close() {
        // the rows are read anew by each iteration; nothing stays open
    }

    /** groupBy(...).sum(...).finish() */
    public static class Grouping {
        private final DataSet source;
        private final String[] keys;
        private final List<String> sums = new ArrayList<>();

        Grouping(DataSet source, String[] keys) {
            this.source = source;
            this.keys = keys;
        }

        public Grouping sum(String field) {
            sums.add("SUM(g." + quote(field) + ") AS " + quote(field));
            return this;
        }

        public DataSet finish() {
            String keyList = columns("g", keys);
            return new DataSet("SELECT " + keyList + (sums.isEmpty() ? "" : ", " + String.join(", ", sums))
                + " FROM (" + source.sql + ") g GROUP BY " + keyList, source.params);
        }
    }

    /** join(...).on(left, right).select(leftFields, rightFields).finish() */
    public static class Join {
        private final DataSet left;
        private final DataSet right;
        private final String kind;
        private String on;
        private String select;

        Join(DataSet left, DataSet right, String kind) {
            this.left = left;
            this.right = right;
            this.kind = kind;
        }

        public Join on(String leftField, String rightField) {
            on = "l." + quote(leftField) + " = r." + quote(rightField);
            return this;
        }

        public Join select(String[] leftFields, String[] rightFields) {
            select = columns("l", leftFields) + (rightFields.length == 0 ? "" : ", " + columns("r", rightFields));
            return this;
        }

        public DataSet finish() {
            List<Object> all = new ArrayList<>(left.params);
            all.addAll(right.params);
            return new DataSet("SELECT " + select + " FROM (" + left.sql + ") l " + kind + " (" + right.sql + ") r ON " + on, all);
        }
    }
}
