/*
 * The solidify restore as the control-strategy page calls it: org 6100 creates R1 and R2 (assign
 * type), S5 (global share) and S6 (share among control units) on the bitmap model, and R2 is
 * assigned to 6110. The relation table is then spoilt, and the restore rebuilds it from the
 * bitmaps and the shared records on a pool thread.
 */
package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bd.CtrlTestData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class BaseDataRelBitRestoreServiceTest {

    private static final String ENTITY = "bdtest_irestore";

    private static Set<String> related(long orgId) {
        return DB.query(DBRoute.base, "select t.fnumber from t_bdtest_irestorerel r join t_bdtest_irestore t "
                + "on t.fbitindex = r.fbitindex where r.fuseorgid = ?", new Object[]{orgId}, rs -> {
                    Set<String> numbers = new HashSet<>();
                    while (rs.next()) {
                        numbers.add(rs.getString(1));
                    }
                    return numbers;
                });
    }

    @Test
    void restoreRebuildsTheRelationTableOnce() throws Exception {
        CtrlTestData.start();
        CtrlTestData.strategy(ENTITY, "1", true, "bdtest_irestorerel");
        var records = CtrlTestData.records(ENTITY, true, CtrlTestData.A, "R1", "1", "R2", "1", "S5", "5", "S6", "6");
        CtrlTestData.assign(ENTITY, true, CtrlTestData.B, records.get("R2"));
        DB.execute(DBRoute.base, "delete from t_bdtest_irestorerel");
        DB.execute(DBRoute.base, "insert into t_bdtest_irestorerel (fid, fuseorgid, fbitindex) values (1, ?, ?)",
                new Object[]{CtrlTestData.B, records.get("R1").getInt("bitindex")});

        new BaseDataRelBitRestoreService(ENTITY).relBitRestore();
        QFilter[] filters = {new QFilter("basedataid", "=", ENTITY)};
        for (int i = 0; i < 100 && !QueryServiceHelper.queryOne("bd_bddefctrlstrtgy", "solidifystatus", filters)
                .getBoolean("solidifystatus"); i++) {
            Thread.sleep(100);
        }

        assertEquals(Set.of("R1", "R2", "S5", "S6"), related(CtrlTestData.A));
        // 6110 uses R2, the global share and, below 6100, 6100's share
        assertEquals(Set.of("R2", "S5", "S6"), related(CtrlTestData.B));
        assertNull(BaseDataRelBitRestoreService.getSolidifyProgressInfo(ENTITY));
        assertThrows(KDBizException.class, () -> new BaseDataRelBitRestoreService(ENTITY).relBitRestore());
    }
}
