/*
 * Stand-in for the host platform: the type of a data entity (an entity or one of its entries).
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    /** The table. */
    String getAlias();

    String getDBRouteKey();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    /** The entity or entry that holds this one, or null. */
    IDataEntityType getParent();

    boolean isDbIgnore();
}
