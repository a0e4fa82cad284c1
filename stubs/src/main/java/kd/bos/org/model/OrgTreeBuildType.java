/*
 * Stand-in for the host platform: how an org tree is built. FILL_HIDDEN_PARENT_ALL keeps every
 * ancestor of a shown org in the tree, even one that would be hidden itself.
 */
package kd.bos.org.model;

public enum OrgTreeBuildType {
    FILL_HIDDEN_PARENT_ALL
}
