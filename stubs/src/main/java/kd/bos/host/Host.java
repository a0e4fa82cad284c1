/*
 * Stand-in for the host platform: its settings and its database. Settings come from host.properties
 * on the class path, then from the file named by the system property host.settings, then from
 * system properties of the same keys. Every DBRoute goes to the one H2 database at db.url.
 * start() does the host's start-up work: it runs the SQL scripts schema/*.sql on the class path
 * (in name order) and builds every entity of metadata/*.json, creating missing tables.
 */
package kd.bos.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

public final class Host {

    private static final Properties SETTINGS = new Properties();
    private static Properties registrations;
    private static JdbcConnectionPool pool;
    private static boolean started;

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

    /** Runs the schema scripts and builds all entity metadata, once. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        for (String script : resources("schema", ".sql")) {
            try (InputStream in = Host.class.getResourceAsStream("/schema/" + script)) {
                for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!sql.replaceAll("--[^\n]*", "").isBlank()) {
                        DB.execute(DBRoute.base, sql);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        EntityMetadataCache.loadAll();
    }

    /** The names of the files with that suffix in a directory of the class path (folders and jars). */
    public static TreeSet<String> resources(String dir, String suffix) {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = Host.class.getClassLoader().getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(dir + "/") && name.endsWith(suffix) && name.indexOf('/', dir.length() + 1) < 0) {
                            names.add(name.substring(dir.length() + 1));
                        }
                    }
                } else {
                    String[] files = new File(url.toURI()).list();
                    for (String name : files == null ? new String[0] : files) {
                        if (name.endsWith(suffix)) {
                            names.add(name);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    /**
     * A registration that ships with the module in host/registrations.properties: a queue's consumer, an
     * app's open-API controllers (openapi.<app>) or an event's plug-in (event.<event number>).
     */
    public static synchronized String registration(String key) {
        if (registrations == null) {
            registrations = new Properties();
            try (InputStream in = Host.class.getResourceAsStream("/host/registrations.properties")) {
                if (in != null) {
                    registrations.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return registrations.getProperty(key);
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
