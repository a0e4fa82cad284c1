/*
 * Stand-in for the host platform: deep copies of data entities. Values and entry rows are
 * copied, referenced records are shared; with clearPrimaryKeyValue the copies (and their entry
 * rows) lose their primary keys, so that saving them inserts new rows.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DataEntityBase dataEntity) {
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            if (onlyDbProperty && p.isDbIgnore()) {
                continue;
            }
            Object v = source.get(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if (v instanceof LocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((LocaleString) v);
                copy.set(p.getName(), text);
            } else {
                copy.set(p.getName(), v);
            }
        }
        if (clearPrimaryKeyValue && copy.getDataEntityType().getPrimaryKey() != null) {
            copy.set(copy.getDataEntityType().getPrimaryKey().getName(), null);
        }
        return copy;
    }
}
