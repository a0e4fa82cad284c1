/*
 * SQL through DB inside TX.requiresNew: what a rolled-back transaction wrote is gone, what a
 * committed one wrote stays, and an inner requiresNew commits on its own.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

class TXTest {

    private static List<Long> ids() {
        return DB.query(DBRoute.base, "select fid from t_tx_test order by fid", rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong("fid"));
            }
            return ids;
        });
    }

    @Test
    void rollbackDropsAndCommitKeeps() {
        DB.execute(DBRoute.base, "create table if not exists t_tx_test (fid bigint primary key)");
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(DBRoute.base, "insert into t_tx_test (fid) values (?)", new Object[]{1L});
            try (TXHandle inner = TX.requiresNew()) {
                DB.execute(DBRoute.base, "insert into t_tx_test (fid) values (?)", new Object[]{2L});
            }
            tx.markRollback();
        }
        try (TXHandle tx = TX.requiresNew()) {
            SqlBuilder builder = new SqlBuilder().append("insert into t_tx_test (fid) values (?)", 3L);
            DB.execute(DBRoute.base, builder);
        }
        assertEquals(List.of(2L, 3L), ids());
    }
}
