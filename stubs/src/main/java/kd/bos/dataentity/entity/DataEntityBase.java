/*
 * Stand-in for the host platform: what every data entity has, its primary key value.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
