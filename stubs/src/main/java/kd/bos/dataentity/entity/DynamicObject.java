/*
 * Stand-in for the host platform: a data entity of a dynamic type, its values by property name.
 * A reference holds the referenced record as a DynamicObject, an entry its rows as a
 * DynamicObjectCollection. Besides the property names, "<reference>_id" reads and sets a
 * reference by id, and "<reference>.<property>" reads through a reference; setting "<x>_id"
 * where x is no reference of the type does nothing.
 */
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            values.put(prop.getName(), prop instanceof DynamicCollectionProperty
                    ? new DynamicObjectCollection(((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType(), this)
                    : prop.getDefaultValue());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("no property " + name + " in " + type.getName());
        }
        return p;
    }

    private static DynamicProperty idReference(DynamicObjectType type, String name) {
        if (name.length() > 3 && name.toLowerCase().endsWith("_id")) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            return p instanceof BasedataProp ? p : null;
        }
        return null;
    }

    public Object get(String name) {
        if (!type.hasProperty(name)) {
            DynamicProperty ref = idReference(type, name);
            if (ref != null) {
                Object v = values.get(ref.getName());
                return v == null ? 0L : ((DynamicObject) v).getPkValue();
            }
            int dot = name.indexOf('.');
            if (dot > 0 && type.hasProperty(name.substring(0, dot))) {
                // a path through a reference, e.g. "org.id" of a loaded record
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
        }
        return values.get(property(name).getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            p = idReference(type, name);
            if (p == null) {
                if (name.toLowerCase().endsWith("_id")) {
                    return;
                }
                property(name);
            }
        }
        if (p instanceof BasedataProp) {
            value = reference((BasedataProp) p, value);
        } else if (!(p instanceof DynamicCollectionProperty)) {
            value = p.convert(value);
        }
        values.put(p.getName(), value);
    }

    /** A reference value from a record or an id; an empty id is no reference. */
    private static Object reference(BasedataProp p, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof Number && ((Number) value).longValue() == 0 || value.toString().trim().isEmpty()) {
            return null;
        }
        DynamicObjectType refType = p.getComplexType();
        DynamicObject ref = new DynamicObject(refType);
        ref.set(refType.getPrimaryKey().getName(), value);
        return ref;
    }

    @Override
    public Object getPkValue() {
        if (type.getPrimaryKey() != null) {
            return values.get(type.getPrimaryKey().getName());
        }
        return type.hasProperty("id") ? values.get("id") : null;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : v.toString().trim().isEmpty() ? 0 : Integer.parseInt(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
