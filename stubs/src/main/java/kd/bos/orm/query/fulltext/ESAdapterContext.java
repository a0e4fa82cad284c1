/*
 * Stand-in for the host platform: whether the current query runs on the full-text index, which
 * the stand-in does not have.
 */
package kd.bos.orm.query.fulltext;

public final class ESAdapterContext {

    private ESAdapterContext() {
    }

    public static boolean isEsQuery() {
        return false;
    }
}
