/*
 * Stand-in for the host platform: entity metadata, one JSON file per entity on the class path at
 * metadata/<entity>.json (format: see the README). A type is built when first asked for, and its
 * tables are created then when they are missing, as the platform does when it publishes an
 * entity: the main table, a table per entry, the language table <table>_L when the entity has
 * multi-language fields, and for a controlled base-data entity ("ctrl": true) its use tables
 * <table>_U, <table>UseReg, <table>Exc and <table>_bit. Tables that exist already get the
 * columns they lack (two entities may share a table). Each entity is also registered, as a
 * published entity is, in the tables of bos_entityobject (id = entity number) and bos_entitymeta
 * (id = the file's metaId, template flag, inherit path).
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.NameVersionEntryProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            synchronized (TYPES) {
                type = TYPES.get(entity);
                if (type == null) {
                    JSONObject file = read(entity);
                    type = build(entity, file);
                    TYPES.put(entity, type);
                    try {
                        createTables(type, file.getBooleanValue("ctrl"));
                        register(type, file.getString("metaId"));
                    } catch (RuntimeException e) {
                        TYPES.remove(entity);
                        throw e;
                    }
                }
            }
        }
        return type;
    }

    public static String getBizAppNumber(String entity) {
        return getDataEntityType(entity).getBizAppNumber();
    }

    /** The settings of an operation of the entity, e.g. its name by language. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDataEntityOperate(String entity, String operation) {
        Object op = getDataEntityType(entity).getOperations().get(operation);
        if (op == null) {
            throw new KDBizException("no operation " + operation + " in " + entity);
        }
        return (Map<String, Object>) op;
    }

    /** Builds every entity whose file is on the class path, creating its tables. */
    public static void loadAll() {
        for (String file : Host.resources("metadata", ".json")) {
            getDataEntityType(file.substring(0, file.length() - ".json".length()));
        }
    }

    private static JSONObject read(String entity) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + entity + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType build(String entity, JSONObject j) {
        if (j == null) {
            throw new KDBizException("entity not found: " + entity);
        }
        String kind = j.getString("kind");
        MainEntityType t = "basedata".equals(kind) ? new BasedataEntityType(entity)
                : "bill".equals(kind) ? new BillEntityType(entity) : new MainEntityType(entity);
        t.setDBRouteKey(j.containsKey("route") ? j.getString("route") : "sys");
        t.setBizAppNumber(j.getString("app"));
        t.setAppId(j.getString("appId"));
        t.setInheritPath(j.getString("inheritPath"));
        t.setOperations(j.containsKey("operations") ? j.getJSONObject("operations") : Collections.emptyMap());
        if (t instanceof BillEntityType) {
            ((BillEntityType) t).setBillStatus(j.getString("billStatus"));
        }
        if (t instanceof BasedataEntityType) {
            ((BasedataEntityType) t).setMasteridType(j.getIntValue("masteridType"));
        }
        fill(t, t, j, "fid");
        return t;
    }

    /** Adds the primary key, fields, language table and entries of a file part to a type. */
    private static void fill(MainEntityType main, EntityType t, JSONObject j, String pkColumn) {
        t.setAlias(j.getString("table"));
        t.setDBRouteKey(main.getDBRouteKey());
        t.setDbIgnore(j.getBooleanValue("dbIgnore"));
        t.setDisplayName(new LocaleString(j.containsKey("name") ? j.getString("name") : t.getName()));
        pkColumn = j.containsKey("pkColumn") ? j.getString("pkColumn") : pkColumn;
        FieldProp pk = "varchar".equals(j.getString("pk")) ? new VarcharProp("id", pkColumn) : new LongProp("id", pkColumn);
        t.addProperty(pk);
        t.setPrimaryKey(pk);
        if (t instanceof EntryType) {
            t.addProperty(new FieldProp("seq", "fseq", "int"));
        }
        JSONObject fields = j.containsKey("fields") ? j.getJSONObject("fields") : new JSONObject();
        DynamicObjectType lang = new DynamicObjectType(t.getName() + "_l");
        for (String name : fields.keySet()) {
            Object spec = fields.get(name);
            JSONObject f = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String type = spec instanceof JSONObject ? f.getString("type") : spec.toString();
            String ref = f.getString("ref");
            if (type.contains(":")) {
                ref = type.substring(type.indexOf(':') + 1);
                type = type.substring(0, type.indexOf(':'));
            }
            boolean isRef = "basedata".equals(type) || "parent".equals(type);
            String column = f.containsKey("column") ? f.getString("column") : "f" + name + (isRef ? "id" : "");
            DynamicProperty p;
            if ("parent".equals(type)) {
                p = new ParentBasedataProp(name, column, ref, f.containsKey("dlm") ? f.getString("dlm") : ".");
            } else if (isRef) {
                p = new BasedataProp(name, column, ref, f.getString("orgProp"));
            } else if ("varchar".equals(type)) {
                p = new VarcharProp(name, column);
            } else if ("long".equals(type)) {
                p = new LongProp(name, column);
            } else if ("text".equals(type)) {
                p = new LargeTextProp(name, column);
            } else {
                p = new FieldProp(name, column, type);
            }
            p.setDbIgnore(f.getBooleanValue("dbIgnore"));
            if (f.containsKey("name")) {
                p.setDisplayName(new LocaleString(f.getString("name")));
            }
            t.addProperty(p);
            if ("locale".equals(type)) {
                lang.addProperty(new VarcharProp(name, column));
            }
        }
        if (!lang.getProperties().isEmpty()) {
            FieldProp pkid = new LongProp("pkid", "fpkid");
            lang.getProperties().add(0, pkid);
            pkid.setParent(lang);
            lang.setPrimaryKey(pkid);
            lang.addProperty(new VarcharProp("localeid", "flocaleid"));
            lang.setAlias(t.getAlias() + "_L");
            lang.setDBRouteKey(t.getDBRouteKey());
            lang.setParent(t);
            t.addProperty(new DynamicLocaleProperty("multilanguagetext", lang));
        }
        JSONObject entries = j.containsKey("entries") ? j.getJSONObject("entries") : new JSONObject();
        for (String name : entries.keySet()) {
            JSONObject e = entries.getJSONObject(name);
            String kind = e.containsKey("kind") ? e.getString("kind") : "entry";
            EntryType et;
            switch (kind) {
                case "subentry":
                    et = new SubEntryType(name);
                    break;
                case "treeentry":
                    et = new TreeEntryType(name);
                    break;
                case "treesubentry":
                    et = new TreeSubEntryType(name);
                    break;
                case "linkentry":
                    et = new LinkEntryType(name);
                    break;
                case "nameversion":
                    et = new NameVersionEntryType(name);
                    break;
                default:
                    et = new EntryType(name);
            }
            et.setParent(t);
            et.setParentColumn(e.getString("parentColumn"));
            main.getAllEntities().put(name, et);
            fill(main, et, e, et instanceof SubEntryType ? "fdetailid" : "fentryid");
            t.addProperty("nameversion".equals(kind) ? new NameVersionEntryProp(name, et) : new EntryProp(name, et));
        }
    }

    private static void createTables(MainEntityType main, boolean ctrl) {
        for (EntityType t : main.getAllEntities().values()) {
            if (t.isDbIgnore()) {
                continue;
            }
            List<String> columns = new ArrayList<>();
            columns.add(t.getPkColumn() + " " + sqlType(t.getProperty("id")) + " not null primary key");
            if (t instanceof EntryType) {
                columns.add(((EntryType) t).getParentColumn() + " " + sqlType(t.getParent().getProperty("id")));
            }
            for (IDataEntityProperty p : t.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                if (dp.getColumn() != null && !(dp instanceof DynamicCollectionProperty) && !"id".equals(dp.getName())) {
                    columns.add(dp.getColumn() + " " + sqlType(dp));
                }
                if (dp instanceof DynamicLocaleProperty) {
                    DynamicObjectType lang = ((DynamicLocaleProperty) dp).getDynamicCollectionItemPropertyType();
                    List<String> cols = new ArrayList<>();
                    cols.add("fpkid bigint not null primary key");
                    cols.add(t.getPkColumn() + " " + sqlType(t.getProperty("id")));
                    for (IDataEntityProperty lp : lang.getProperties()) {
                        if (!"pkid".equals(lp.getName())) {
                            cols.add(lp.getAlias() + " varchar default ''");
                        }
                    }
                    create(lang.getAlias(), cols);
                }
            }
            create(t.getAlias(), columns);
        }
        if (ctrl) {
            String table = main.getAlias();
            String id = " bigint default 0";
            create(table + "_U", List.of("fdataid" + id, "fuseorgid" + id));
            create(table + "UseReg", List.of("fuseorgid" + id, "fdataid" + id, "fcreateorgid" + id, "fadminorgid" + id,
                    "fctrlstrategy varchar default ''", "fisassign char(1) default '0'", "fassignorgid" + id, "fmasterid" + id));
            create(table + "Exc", List.of("fdataid" + id, "fcreateorgid" + id, "fuseorgid" + id, "fnewdataid" + id));
            String bit = (table + "_bit").toUpperCase();
            create(bit, List.of("FORGID BIGINT NOT NULL", "FDATA BLOB NOT NULL", "CONSTRAINT PK_" + bit + " PRIMARY KEY (FORGID)"));
        }
    }

    /** Creates a table, or adds the columns it lacks; the first column is the primary key. */
    private static void create(String table, List<String> columns) {
        sql("create table if not exists " + table + " (" + String.join(", ", columns) + ")");
        for (String column : columns.subList(1, columns.size())) {
            if (!column.startsWith("CONSTRAINT")) {
                sql("alter table " + table + " add column if not exists " + column);
            }
        }
    }

    /** Runs on a connection of its own, so that no transaction of the caller is committed by DDL. */
    private static void sql(String sql, Object... params) {
        try (Connection c = Host.openConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            c.setAutoCommit(true);
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static void register(MainEntityType t, String metaId) {
        getDataEntityType("bos_entityobject");
        getDataEntityType("bos_entitymeta");
        String name = t.getDisplayName().getLocaleValue();
        sql("merge into t_meta_entityobject (fid, fnumber, fname) key (fid) values (?, ?, ?)", t.getName(), t.getName(), name);
        sql("merge into t_meta_entitydesign (fid, fnumber, fname, fistemplate, finheritpath) key (fnumber) values (?, ?, ?, '0', ?)",
                metaId == null ? t.getName() : metaId, t.getName(), name, t.getInheritPath() == null ? "" : t.getInheritPath());
    }

    private static String sqlType(DynamicProperty p) {
        String kind = p.getKind();
        if (p instanceof BasedataProp) {
            JSONObject ref = read(((BasedataProp) p).getBaseEntityId());
            kind = ref != null && "varchar".equals(ref.getString("pk")) ? "varchar" : "long";
        }
        switch (kind) {
            case "long":
                return "bigint default 0";
            case "int":
                return "int default 0";
            case "decimal":
                return "decimal(23,10) default 0";
            case "boolean":
                return "char(1) default '0'";
            case "date":
                return "timestamp";
            default:
                return "varchar default ''";
        }
    }
}
