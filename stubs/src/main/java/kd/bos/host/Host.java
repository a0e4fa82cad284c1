/*
 * Stand-in for the host platform: its settings and its database. Settings come from host.properties
 * on the class path, then from the file named by the system property host.settings, then from
 * system properties of the same keys. Every DBRoute goes to the one H2 database at db.url, where the
 * settings table of app parameters (t_host_appparam) is created on first use.
 */
package kd.bos.host;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

import org.h2.jdbcx.JdbcConnectionPool;

public final class Host {

    private static final Properties SETTINGS = new Properties();
    private static JdbcConnectionPool pool;

    static {
        try (InputStream in = Host.class.getResourceAsStream("/host.properties")) {
            if (in != null) {
                SETTINGS.load(in);
            }
            String file = System.getProperty("host.settings");
            if (file != null) {
                try (InputStream f = new FileInputStream(file)) {
                    SETTINGS.load(f);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Host() {
    }

    public static String setting(String key, String defaultValue) {
        return System.getProperty(key, SETTINGS.getProperty(key, defaultValue));
    }

    public static synchronized Connection openConnection() throws SQLException {
        if (pool == null) {
            pool = JdbcConnectionPool.create(setting("db.url", "jdbc:h2:mem:bd;MODE=MSSQLServer;DB_CLOSE_DELAY=-1"),
                    setting("db.user", "sa"), setting("db.password", ""));
            pool.setMaxConnections(64);
            try (Connection c = pool.getConnection(); Statement st = c.createStatement()) {
                st.execute("create sequence if not exists host_id_seq start with 100000 increment by 1");
                st.execute("create table if not exists t_host_appparam (fappid varchar(50) not null, forgid bigint not null,"
                        + " fkey varchar(100) not null, fvalue varchar(2000), primary key (fappid, forgid, fkey))");
            }
        }
        return pool.getConnection();
    }

    /** The JDBC form of a parameter value. */
    public static Object toJdbc(Object value) {
        if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }
}
