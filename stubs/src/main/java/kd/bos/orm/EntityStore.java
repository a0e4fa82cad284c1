/*
 * Stand-in for the host platform: the work under ORM and the service helpers, reading and
 * writing data entities in their tables by the entity metadata. Queries select field paths
 * through SqlContext; loads read whole records with their entries (referenced records two levels
 * deep, a reference to a missing record keeping just its id); saves insert or update a record
 * and rewrite its entry and language rows.
 */
package kd.bos.orm;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlContext;

public final class EntityStore {

    private static final Pattern AS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");
    /** How deep referenced records are read by a load. */
    private static final int REF_DEPTH = 2;

    private EntityStore() {
    }

    /** Rows of a select: their field names, the property that types each value, the values. */
    public static final class Rows {
        public final List<String> names = new ArrayList<>();
        public final List<DynamicProperty> types = new ArrayList<>();
        public final List<Object[]> values = new ArrayList<>();
    }

    public static Rows select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        SqlContext ctx = new SqlContext(type);
        Rows rows = new Rows();
        StringJoiner cols = new StringJoiner(", ");
        boolean entryField = false;
        for (String f : fields == null ? new String[]{"id"} : fields.split(",")) {
            f = f.trim();
            if (f.isEmpty()) {
                continue;
            }
            Matcher m = AS.matcher(f);
            String path = m.matches() ? m.group(1).trim() : f;
            SqlContext.Field field = ctx.resolve(path);
            entryField |= field.throughEntry;
            cols.add(field.column);
            rows.names.add(m.matches() ? m.group(2) : f);
            rows.types.add(valueType(field.property));
        }
        String where = QFilter.toSql(ctx, filters);
        StringJoiner order = new StringJoiner(", ");
        for (String o : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] words = o.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                order.add(ctx.column(words[0]) + (words.length > 1 ? " " + words[1] : ""));
            }
        }
        boolean distinct = ctx.joinsEntries() && !entryField && order.length() == 0;
        String sql = "select " + (top > 0 ? "top " + top + " " : "") + (distinct ? "distinct " : "") + cols
                + " from " + ctx.from() + (where == null ? "" : " where " + where)
                + (order.length() == 0 ? "" : " order by " + order);
        int n = rows.names.size();
        DB.query(DBRoute.of(type.getDBRouteKey()), sql, ctx.getParams().toArray(), rs -> {
            while (rs.next()) {
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) {
                    values[i] = rows.types.get(i).convert(rs.getObject(i + 1));
                }
                rows.values.add(values);
            }
            return null;
        });
        return rows;
    }

    /** The property that reads a selected column: a reference reads the referenced key. */
    private static DynamicProperty valueType(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return (DynamicProperty) ((BasedataProp) p).getComplexType().getPrimaryKey();
        }
        return "locale".equals(p.getKind()) ? new FieldProp(p.getName(), p.getAlias(), "varchar") : p;
    }

    public static DataSet queryDataSet(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Rows rows = select(entity, fields, filters, orderBy, top);
        return new DataSet(rows.names, rows.values);
    }

    /** Plain rows whose properties are the selected field paths (or their aliases). */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Rows rows = select(entity, fields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < rows.names.size(); i++) {
            if (!rowType.hasProperty(rows.names.get(i))) {
                rowType.addProperty(new FieldProp(rows.names.get(i), "", rows.types.get(i).getKind()));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] values : rows.values) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.set(rows.names.get(i), values[i]);
            }
            result.add(row);
        }
        return result;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (Object[] values : select(entity, "id", filters, orderBy, top).values) {
            pks.add(values[0]);
        }
        return pks;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !select(entity, "id", filters, null, 1).values.isEmpty();
    }

    // ---------------------------------------------------------------- whole records

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(type.getName());
        List<DynamicObject> list = read(main, main.getPkColumn(), keys(main, pks), REF_DEPTH, null);
        Map<Object, DynamicObject> byPk = new HashMap<>();
        list.forEach(o -> byPk.put(o.getPkValue(), o));
        List<DynamicObject> ordered = new ArrayList<>();
        for (Object pk : keys(main, pks)) {
            if (byPk.containsKey(pk)) {
                ordered.add(byPk.remove(pk));
            }
        }
        return ordered.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        return load(queryPrimaryKeys(entity, filters, orderBy, -1).toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] objs = load(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entity));
        return objs.length == 0 ? null : objs[0];
    }

    public static Map<Object, DynamicObject> loadMap(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    private static Set<Object> keys(DynamicObjectType type, Object[] pks) {
        Set<Object> keys = new LinkedHashSet<>();
        DynamicProperty pk = type.getProperty(type.getPrimaryKey().getName());
        for (Object pkValue : pks == null ? new Object[0] : pks) {
            if (pkValue != null) {
                keys.add(pk.convert(pkValue instanceof DynamicObject ? ((DynamicObject) pkValue).getPkValue() : pkValue));
            }
        }
        return keys;
    }

    /** The columned properties of a type, its primary key first. */
    private static List<DynamicProperty> columns(DynamicObjectType type) {
        List<DynamicProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getColumn() != null && !(dp instanceof DynamicCollectionProperty)) {
                list.add(dp);
            }
        }
        return list;
    }

    /**
     * Reads the rows of a type whose key column holds one of the keys; with owners given (entry
     * rows), adds each row to its owner's collection.
     */
    private static List<DynamicObject> read(DynamicObjectType type, String keyColumn, Collection<Object> keys, int depth,
                                            Map<Object, DynamicObjectCollection> owners) {
        List<DynamicObject> list = new ArrayList<>();
        if (keys.isEmpty()) {
            return list;
        }
        List<DynamicProperty> cols = columns(type);
        StringJoiner select = new StringJoiner(", ", "select ", "");
        cols.forEach(p -> select.add(p.getColumn()));
        select.add(keyColumn);
        String sql = select + " from " + type.getAlias() + " where " + keyColumn + " in (" + marks(keys.size()) + ")"
                + (type instanceof EntryType ? " order by fseq" : "");
        Map<DynamicProperty, Set<Object>> refIds = new LinkedHashMap<>();
        DB.query(DBRoute.of(type.getDBRouteKey()), sql, keys.toArray(), rs -> {
            while (rs.next()) {
                DynamicObject o = new DynamicObject(type);
                for (int i = 0; i < cols.size(); i++) {
                    DynamicProperty p = cols.get(i);
                    Object v = rs.getObject(i + 1);
                    if (p instanceof BasedataProp) {
                        v = valueType(p).convert(v);
                        if (v != null && !(v instanceof Long && (Long) v == 0L) && !"".equals(v)) {
                            refIds.computeIfAbsent(p, k -> new LinkedHashSet<>()).add(v);
                        }
                    }
                    o.set(p.getName(), v);
                }
                o.getDataEntityState().setFromDatabase(true);
                if (owners != null) {
                    Object owner = owners.keySet().iterator().next() instanceof String
                            ? rs.getString(cols.size() + 1) : (Object) rs.getLong(cols.size() + 1);
                    owners.get(owner).add(o);
                }
                list.add(o);
            }
            return null;
        });
        if (depth > 0) {
            for (Map.Entry<DynamicProperty, Set<Object>> e : refIds.entrySet()) {
                MainEntityType refType = ((BasedataProp) e.getKey()).getComplexType();
                Map<Object, DynamicObject> refs = new HashMap<>();
                read(refType, refType.getPkColumn(), new ArrayList<>(e.getValue()), depth - 1, null)
                        .forEach(r -> refs.put(r.getPkValue(), r));
                for (DynamicObject o : list) {
                    DynamicObject ref = o.getDynamicObject(e.getKey().getName());
                    if (ref != null && refs.containsKey(ref.getPkValue())) {
                        o.set(e.getKey().getName(), refs.get(ref.getPkValue()));
                    }
                }
            }
        }
        readChildren(type, list, depth);
        return list;
    }

    private static void readChildren(DynamicObjectType type, List<DynamicObject> list, int depth) {
        if (list.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            Map<Object, DynamicObjectCollection> owners = new LinkedHashMap<>();
            list.forEach(o -> owners.put(o.getPkValue(), o.getDynamicObjectCollection(p.getName())));
            DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            if (p instanceof DynamicLocaleProperty) {
                read(item, type.getPkColumn(), new ArrayList<>(owners.keySet()), 0, owners);
                for (DynamicObject o : list) {
                    for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                        for (IDataEntityProperty f : item.getProperties()) {
                            if (!"pkid".equals(f.getName()) && !"localeid".equals(f.getName())) {
                                o.getLocaleString(f.getName()).put(row.getString("localeid"), row.getString(f.getName()));
                            }
                        }
                    }
                }
            } else {
                read(item, ((EntryType) item).getParentColumn(), new ArrayList<>(owners.keySet()), depth, owners);
            }
        }
    }

    private static String marks(int n) {
        StringJoiner j = new StringJoiner(", ");
        for (int i = 0; i < n; i++) {
            j.add("?");
        }
        return j.toString();
    }

    // ---------------------------------------------------------------- writes

    /** Inserts new records (giving them ids) and updates stored ones, with their entries. */
    public static void save(DynamicObject[] objs) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject o : objs) {
                    MainEntityType type = EntityMetadataCache.getDataEntityType(o.getDataEntityType().getName());
                    Object pk = o.getPkValue();
                    boolean stored = !isEmpty(pk) && DB.query(DBRoute.of(type.getDBRouteKey()),
                            "select 1 from " + type.getAlias() + " where " + type.getPkColumn() + " = ?", new Object[]{pk}, ResultSet::next);
                    if (stored) {
                        deleteChildren(type, List.of(pk));
                    }
                    write(type, o, null, 0, stored);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static boolean isEmpty(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0 || pk.toString().trim().isEmpty();
    }

    private static void write(DynamicObjectType type, DynamicObject o, Object owner, int seq, boolean update) {
        String pkName = type.getPrimaryKey().getName();
        if (isEmpty(o.getPkValue())) {
            long id = DB.genGlobalLongId();
            o.set(pkName, type.getProperty(pkName).getKind().equals("varchar") ? String.valueOf(id) : id);
        }
        if (seq > 0) {
            o.set("seq", seq);
        }
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (DynamicProperty p : columns(type)) {
            if (!p.getName().equals(pkName)) {
                names.add(p.getColumn());
                values.add(columnValue(p, o.get(p.getName())));
            }
        }
        if (owner != null) {
            names.add(type instanceof EntryType ? ((EntryType) type).getParentColumn() : type.getParent().getPkColumn());
            values.add(owner);
        }
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        Object pk = o.getPkValue();
        if (update) {
            StringJoiner set = new StringJoiner(", ");
            names.forEach(n -> set.add(n + " = ?"));
            values.add(pk);
            DB.execute(route, "update " + type.getAlias() + " set " + set + " where " + type.getPkColumn() + " = ?", values.toArray());
        } else {
            names.add(0, type.getPkColumn());
            values.add(0, pk);
            DB.execute(route, "insert into " + type.getAlias() + " (" + String.join(", ", names) + ") values ("
                    + marks(names.size()) + ")", values.toArray());
        }
        o.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicLocaleProperty) {
                writeLanguages(type, (DynamicLocaleProperty) p, o);
            } else if (p instanceof DynamicCollectionProperty) {
                int i = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    write(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), row, pk, ++i, false);
                }
            }
        }
    }

    private static Object columnValue(DynamicProperty p, Object v) {
        if (p instanceof BasedataProp) {
            DynamicProperty key = valueType(p);
            return v == null ? key.convert(null) : key.convert(((DynamicObject) v).getPkValue());
        }
        return p.toColumn(v);
    }

    /** One row per language that any multi-language field of the record has text in. */
    private static void writeLanguages(DynamicObjectType type, DynamicLocaleProperty p, DynamicObject o) {
        DynamicObjectType lang = p.getDynamicCollectionItemPropertyType();
        List<String> fields = new ArrayList<>();
        Set<String> langs = new LinkedHashSet<>();
        for (IDataEntityProperty f : lang.getProperties()) {
            if (!"pkid".equals(f.getName()) && !"localeid".equals(f.getName())) {
                fields.add(f.getName());
                langs.addAll(o.getLocaleString(f.getName()).keySet());
            }
        }
        DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
        rows.clear();
        for (String l : langs) {
            DynamicObject row = rows.addNew();
            row.set("localeid", l);
            for (String f : fields) {
                LocaleString text = o.getLocaleString(f);
                row.set(f, text.get(l) == null ? "" : text.get(l));
            }
            write(lang, row, o.getPkValue(), 0, false);
        }
    }

    /** Deletes the entry and language rows under the given records of a type. */
    private static void deleteChildren(DynamicObjectType type, Collection<Object> keys) {
        if (keys.isEmpty()) {
            return;
        }
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            String ownerColumn = item instanceof EntryType ? ((EntryType) item).getParentColumn() : type.getPkColumn();
            String in = " in (" + marks(keys.size()) + ")";
            if (!(p instanceof DynamicLocaleProperty)) {
                List<Object> childKeys = new ArrayList<>();
                DB.query(route, "select " + item.getPkColumn() + " from " + item.getAlias() + " where " + ownerColumn + in,
                        keys.toArray(), rs -> {
                            while (rs.next()) {
                                childKeys.add(rs.getObject(1));
                            }
                            return null;
                        });
                deleteChildren(item, childKeys);
            }
            DB.execute(route, "delete from " + item.getAlias() + " where " + ownerColumn + in, keys.toArray());
        }
    }

    /** Deletes records with their entry and language rows; returns how many records there were. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(type.getName());
        List<Object> keys = new ArrayList<>(keys(main, pks));
        if (keys.isEmpty()) {
            return 0;
        }
        try (TXHandle tx = TX.required()) {
            try {
                deleteChildren(main, keys);
                int[] count = new int[1];
                DB.query(DBRoute.of(main.getDBRouteKey()), "select count(*) from " + main.getAlias() + " where "
                        + main.getPkColumn() + " in (" + marks(keys.size()) + ")", keys.toArray(), rs -> {
                            rs.next();
                            count[0] = rs.getInt(1);
                            return null;
                        });
                DB.execute(DBRoute.of(main.getDBRouteKey()), "delete from " + main.getAlias() + " where "
                        + main.getPkColumn() + " in (" + marks(keys.size()) + ")", keys.toArray());
                return count[0];
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** A record by key that must exist. */
    public static DynamicObject loadExisting(Object pk, String entity) {
        DynamicObject o = loadSingle(pk, entity);
        if (o == null) {
            throw new KDBizException("data not found: " + entity + " " + pk);
        }
        return o;
    }
}
