/*
 * Stand-in for the host platform: a property holding one plain value.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
