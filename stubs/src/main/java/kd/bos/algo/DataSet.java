/*
 * Stand-in for the host platform: rows read at once into memory, walked once by iterator, next or
 * forEach. Column names match in any case.
 */
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int position;

    public DataSet(List<String> fields, List<Object[]> data) {
        Map<String, Integer> index = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < fields.size(); i++) {
            index.putIfAbsent(fields.get(i), i);
        }
        rows = new ArrayList<>(data.size());
        for (Object[] values : data) {
            rows.add(new Row(index, values));
        }
    }

    /** Reads all rows of a JDBC result set, named by their column labels. */
    public static DataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();
        List<String> fields = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            fields.add(meta.getColumnLabel(i));
        }
        List<Object[]> data = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[count];
            for (int i = 1; i <= count; i++) {
                values[i - 1] = rs.getObject(i);
            }
            data.add(values);
        }
        return new DataSet(fields, data);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
