/* Stand-in for the form platform's row of a DataSet: values by column name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : ((Number) v).intValue();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : ((Number) v).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
