/*
 * Stand-in for the host platform: SQL text with its parameters, built piece by piece; pieces are
 * kept apart by a space ("where" then "fid = ?" gives "where fid = ?"), except after a dot or an
 * opening bracket. appendIn writes "field in (?, ?, ...)" with one parameter a value.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        separate(text);
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    public SqlBuilder append(Object text) {
        separate(String.valueOf(text));
        sql.append(text);
        return this;
    }

    private void separate(String next) {
        if (sql.length() == 0 || next.isEmpty()) {
            return;
        }
        char last = sql.charAt(sql.length() - 1);
        char first = next.charAt(0);
        if (!Character.isWhitespace(last) && last != '.' && last != '(' && !Character.isWhitespace(first)
                && first != ')' && first != ',') {
            sql.append(' ');
        }
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        return appendIn(field, Arrays.asList(values));
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        sql.append(' ').append(field);
        if (values == null || values.isEmpty()) {
            sql.append(" in (null) ");
            return this;
        }
        sql.append(" in (");
        int i = 0;
        for (Object value : values) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(value);
        }
        sql.append(") ");
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
