/*
 * Stand-in for the host platform: a property of a dynamic type, read from the entity's metadata
 * file. Besides the host's members it keeps the storage column and the value kind that the
 * stand-in's ORM uses to read and write it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String alias;
    private final String kind;
    private DynamicObjectType parent;
    private LocaleString displayName;
    private boolean dbIgnore;

    public DynamicProperty(String name, String alias, String kind) {
        this.name = name;
        this.alias = alias == null ? "" : alias;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /**
     * The value kind: varchar, text, long, int, decimal, boolean, date, locale (a LocaleString),
     * basedata (a reference), entry, multilang (collections).
     */
    public String getKind() {
        return kind;
    }

    /** The column that holds the value in the type's table, or null. */
    public String getColumn() {
        return alias.isEmpty() || dbIgnore ? null : alias;
    }

    /** The value of a new object. */
    public Object getDefaultValue() {
        switch (kind) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "varchar":
            case "text":
                return "";
            case "locale":
                return new LocaleString();
            default:
                return null;
        }
    }

    /** A value brought to this property's kind: from JDBC, JSON or a caller. */
    public Object convert(Object v) {
        if (v == null) {
            return getDefaultValue();
        }
        switch (kind) {
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : v.toString().trim().isEmpty() ? 0L : Long.valueOf(v.toString().trim());
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : v.toString().trim().isEmpty() ? 0 : Integer.valueOf(v.toString().trim());
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case "boolean":
                if (v instanceof Boolean) {
                    return v;
                }
                return v instanceof Number ? ((Number) v).intValue() != 0
                        : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
            case "varchar":
            case "text":
                return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
            case "locale":
                return v instanceof LocaleString ? v : new LocaleString(v.toString());
            default:
                return v;
        }
    }

    /** The value as written to the column. */
    public Object toColumn(Object v) {
        if ("boolean".equals(kind)) {
            return Boolean.TRUE.equals(convert(v)) ? "1" : "0";
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return convert(v);
    }

    @Override
    public String toString() {
        return name;
    }
}
