/*
 * Stand-in for the form platform's query filter: a condition on a field (=, !=, <, <=, >, >=, in,
 * not in) or a text with ? placeholders, joined by "and". It becomes SQL whose values are
 * parameters; "field.id" names the basedata column itself.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.host.DataStore;

/**
 * Filters nest through and() and become SQL with ? parameters in toSql, which where() joins for
 * the service helpers.
 */
public class QFilter {
    private static final Set<String> OPERATORS = Set.of("=", "!=", "<", "<=", ">", ">=", "in", "not in");
    private final String property;
    private final String cp;
    private final Object value;
    private final Object[] params;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        // Only the eight listed operators are accepted here, while the platform's QFilter also
        // takes others such as like and is null.
        if (!OPERATORS.contains(cp)) {
            throw new IllegalArgumentException("unknown operator " + cp);
        }
        this.property = property.endsWith(".id") ? property.substring(0, property.length() - 3) : property;
        this.cp = cp;
        this.value = value;
        this.params = null;
    }

    private QFilter(String expression, Object[] params) {
        this.property = expression;
        this.cp = null;
        this.value = null;
        this.params = params;
    }

    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, params);
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** Appends this filter's SQL to sql and its values to params. */
    public String toSql(List<Object> out) {
        StringBuilder sql = new StringBuilder("(");
        if (cp == null) {
            sql.append(property);
            for (Object p : params) {
                out.add(DataStore.toDb(p));
            }
        } else if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            if (values.isEmpty()) {
                sql.append("in".equals(cp) ? "1 = 0" : "1 = 1");
            } else {
                sql.append('"').append(property).append("\" ").append(cp).append(" (").append("?, ".repeat(values.size() - 1)).append("?)");
                values.forEach(v -> out.add(DataStore.toDb(v)));
            }
        } else {
            sql.append('"').append(property).append("\" ").append(cp.equals("!=") ? "<>" : cp).append(" ?");
            out.add(DataStore.toDb(value));
        }
        for (QFilter and : ands) {
            sql.append(" AND ").append(and.toSql(out));
        }
        return sql.append(')').toString();
    }

    /** " WHERE ..." for the filters, or "" when there are none. */
    public static String where(QFilter[] filters, List<Object> out) {
        List<String> parts = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    parts.add(f.toSql(out));
                }
            }
        }
        return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
    }
}
