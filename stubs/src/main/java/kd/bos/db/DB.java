/*
 * Stand-in for the host platform: SQL against the stand-in's one H2 database. A call inside an
 * open transaction (TX) runs on its connection; outside one it runs on a connection of its own and
 * commits at once.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.host.Host;

public final class DB {

    private DB() {
    }

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    private static <T> T run(String sql, Work<T> work) {
        Connection current = TX.currentConnection();
        try {
            if (current != null) {
                return work.run(current);
            }
            try (Connection connection = Host.openConnection()) {
                connection.setAutoCommit(true);
                return work.run(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, Host.toJdbc(params[i]));
            }
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, (Object[]) null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return query(route, builder.getSQL(), builder.getParams(), handler);
    }

    /**
     * The route argument is not used here. Every query runs against the one H2 database, unlike
     * the host, where a DBRoute picks the database that holds the route's tables.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        Object[] values = params == null ? null : Arrays.stream(params).map(SqlParameter::getValue).toArray();
        return query(route, sql, values, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, (Object[]) null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder builder) {
        return queryDataSet(algoKey, route, builder.getSQL(), builder.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return query(route, sql, params, DataSet::of);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder builder) {
        return execute(route, builder.getSQL(), builder.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        return run(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    for (int i = 0; i < params.length; i++) {
                        ps.setObject(i + 1, Host.toJdbc(params[i]));
                    }
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return run(tableName, c -> {
            try (ResultSet rs = c.getMetaData().getTables(null, null, tableName.toUpperCase(), null)) {
                return rs.next();
            }
        });
    }

    /**
     * This is always false in this stub, which never splits a table. On the host, a table can be
     * set up for sharding.
     */
    public static boolean isSharded(String tableName) {
        return false;
    }

    public static long genGlobalLongId() {
        return genGlobalLongIds(1)[0];
    }

    /**
     * Each id here comes from a separate query on the H2 sequence host_id_seq of the one database,
     * not from the host's cluster-wide id generator.
     */
    public static long[] genGlobalLongIds(int count) {
        return run("id", c -> {
            long[] ids = new long[count];
            try (PreparedStatement ps = c.prepareStatement("select next value for host_id_seq")) {
                for (int i = 0; i < count; i++) {
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        ids[i] = rs.getLong(1);
                    }
                }
            }
            return ids;
        });
    }

    public static long genLongId(String tableName) {
        return genGlobalLongId();
    }
}
