/*
 * Stand-in for the host platform: a property of a data entity type.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    /** The column, blank for a property without one (entries, multi-language texts). */
    String getAlias();

    boolean isDbIgnore();

    IDataEntityType getParent();

    LocaleString getDisplayName();
}
