/*
 * Stand-in for the host platform: whether an entity is queried through the full-text index. The
 * stand-in keeps no such index, so every query goes to the database.
 */
package kd.bos.orm.datasync.agent;

public final class DataSyncAgent {

    private DataSyncAgent() {
    }

    public static boolean isQueryEnable(String entity) {
        return false;
    }
}
