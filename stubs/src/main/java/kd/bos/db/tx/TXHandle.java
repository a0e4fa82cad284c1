/*
 * Stand-in for the host platform: one level of a transaction. The handle that opened the
 * connection commits it on close unless some level marked a rollback; a joined handle only passes
 * its mark on. Actions registered with afterCommit run once the commit is done.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

    final Connection connection;
    final TXHandle owner;
    final List<Runnable> afterCommit = new ArrayList<>();
    boolean rollback;
    private boolean closed;

    TXHandle(Connection connection, TXHandle owner) {
        this.connection = connection;
        this.owner = owner;
    }

    public void markRollback() {
        root().rollback = true;
    }

    TXHandle root() {
        return owner == null ? this : owner;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (owner != null) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (!rollback) {
            afterCommit.forEach(Runnable::run);
        }
    }
}
