/*
 * Stand-in for the host platform: builds the script that puts preset data into another database.
 * genInsertSQLScript reads the rows of a table that match a condition (SQL text, as the caller
 * gives it) and writes, under the key "sql", a delete of the rows that match the same condition
 * followed by one insert per row with the values written out, so that running the script again
 * replaces the rows. Statements end with ";" and are separated by new lines; no rows give "".
 */
package kd.bos.sqlscript;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {

    /**
     * The rows of the table with the given columns (comma separated) where the condition holds
     * (all rows when it is blank, and then no delete). The last two arguments are further options
     * of the host that the module passes as null; the stand-in reads none.
     */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where,
                                                  Object option1, Object option2) {
        boolean all = where == null || where.trim().isEmpty();
        List<String> statements = new ArrayList<>();
        DB.query(route, "select " + fields + " from " + table + (all ? "" : " where " + where), (ResultSet rs) -> {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringJoiner values = new StringJoiner(", ");
                for (int i = 1; i <= n; i++) {
                    values.add(literal(rs.getObject(i)));
                }
                statements.add("INSERT INTO " + table + " (" + fields + ") VALUES (" + values + ");");
            }
            return null;
        });
        if (!statements.isEmpty() && !all) {
            statements.add(0, "DELETE FROM " + table + " WHERE " + where + ";");
        }
        return Collections.singletonMap("sql", String.join("\n", statements));
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Date) {
            v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) v);
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
