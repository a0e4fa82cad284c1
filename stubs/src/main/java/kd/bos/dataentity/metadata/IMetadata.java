/*
 * Stand-in for the host platform: anything of the metadata that has a name.
 */
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
