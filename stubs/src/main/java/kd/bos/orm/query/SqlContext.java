/*
 * Stand-in for the host platform: turns the field paths of one entity into columns of a select,
 * joining the tables on the way. "createorg.number" joins the referenced entity's table,
 * "entryentity.org" the entry's table; "createorg" and "createorg.id" read the reference column
 * itself. Parameters are collected in the order the SQL text is written.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class SqlContext {

    /** A resolved field: its column with table alias, and the property that reads its value. */
    public static final class Field {
        public final String column;
        public final DynamicProperty property;
        public final boolean throughEntry;

        Field(String column, DynamicProperty property, boolean throughEntry) {
            this.column = column;
            this.property = property;
            this.throughEntry = throughEntry;
        }
    }

    private final MainEntityType main;
    private final String prefix;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, String> aliases = new HashMap<>();
    private final Map<String, Boolean> entryPaths = new HashMap<>();
    final List<Object> params;
    private int joinCount;

    public SqlContext(MainEntityType main) {
        this(main, "T", new ArrayList<>());
    }

    SqlContext(MainEntityType main, String prefix, List<Object> params) {
        this.main = main;
        this.prefix = prefix;
        this.params = params;
        aliases.put("", prefix + "0");
    }

    public MainEntityType getMainType() {
        return main;
    }

    public List<Object> getParams() {
        return params;
    }

    /** The alias of the entity's own table. */
    public String mainAlias() {
        return prefix + "0";
    }

    /** The from clause: the main table and the joins made so far. */
    public String from() {
        return main.getAlias() + " " + prefix + "0" + joins;
    }

    public boolean joinsEntries() {
        return entryPaths.containsValue(Boolean.TRUE);
    }

    public Field resolve(String path) {
        String[] parts = path.trim().split("\\.");
        int start = parts.length > 1 && parts[0].equalsIgnoreCase(main.getName()) ? 1 : 0;
        DynamicObjectType type = main;
        String alias = aliases.get("");
        String key = "";
        boolean throughEntry = false;
        for (int i = start; i < parts.length; i++) {
            DynamicProperty p = type.getProperty(parts[i]);
            if (p == null) {
                throw new IllegalArgumentException("no field " + path + " in " + main.getName());
            }
            boolean last = i == parts.length - 1;
            boolean refId = i == parts.length - 2 && p instanceof BasedataProp
                    && parts[i + 1].equalsIgnoreCase(((BasedataProp) p).getComplexType().getPrimaryKey().getName());
            if (last || refId) {
                DynamicProperty read = refId ? (DynamicProperty) ((BasedataProp) p).getComplexType().getPrimaryKey() : p;
                return new Field(alias + "." + p.getColumn(), read, throughEntry);
            }
            DynamicObjectType next;
            String on;
            String from = alias;
            if (p instanceof EntryProp) {
                next = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                on = "%s." + ((EntryType) next).getParentColumn() + " = " + from + "." + type.getPkColumn();
                throughEntry = true;
            } else if (p instanceof BasedataProp) {
                next = ((BasedataProp) p).getComplexType();
                on = "%s." + next.getPkColumn() + " = " + from + "." + p.getColumn();
            } else {
                throw new IllegalArgumentException("no field " + path + " in " + main.getName());
            }
            key = key + parts[i].toLowerCase() + ".";
            alias = aliases.get(key);
            if (alias == null) {
                alias = prefix + (++joinCount);
                aliases.put(key, alias);
                entryPaths.put(key, throughEntry);
                joins.append(" left join ").append(next.getAlias()).append(' ').append(alias)
                        .append(" on ").append(String.format(on, alias));
            }
            type = next;
        }
        throw new IllegalArgumentException("no field " + path + " in " + main.getName());
    }

    /** The column of a field path with its table alias. */
    public String column(String path) {
        return resolve(path).column;
    }

    /** A context for a sub-select on another entity that shares this one's parameters. */
    SqlContext subContext(MainEntityType other) {
        return new SqlContext(other, prefix + "S" + (++joinCount) + "_", params);
    }
}
