/*
 * Stand-in for the host platform: transactions per thread over the stand-in's one database.
 * required joins the open transaction or opens one; requiresNew always opens its own.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.host.Host;

public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        TXHandle current = STACK.get().peek();
        if (current == null) {
            return requiresNew(name);
        }
        TXHandle handle = new TXHandle(current.connection, current.root());
        STACK.get().push(handle);
        return handle;
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        try {
            Connection connection = Host.openConnection();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection, null);
            STACK.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection of the thread's open transaction, or null outside one. */
    public static Connection currentConnection() {
        TXHandle current = STACK.get().peek();
        return current == null ? null : current.connection;
    }

    /** Runs the action after the open transaction commits, or at once outside one. */
    public static void afterCommit(Runnable action) {
        TXHandle current = STACK.get().peek();
        if (current == null) {
            action.run();
        } else {
            current.root().afterCommit.add(action);
        }
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }
}
