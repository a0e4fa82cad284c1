/*
 * The use-range refresh as the scheduler runs it: on the old model, org 6100's share record H1
 * lacks the use rows of the control units below it; the task gives them their rows and records
 * the entity, so a later run leaves it alone. The unaudited share record H2 stays with 6100.
 */
package kd.bos.bd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bd.CtrlTestData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class BDRefreshBaseDataUseRangeTaskTest {

    private static final String ENTITY = "bdtest_irefresh";

    private static Set<Long> users(Object dataId) {
        return DB.query(DBRoute.base, "select fuseorgid from t_bdtest_irefresh_U where fdataid = ?", new Object[]{dataId}, rs -> {
            Set<Long> orgs = new HashSet<>();
            while (rs.next()) {
                orgs.add(rs.getLong(1));
            }
            return orgs;
        });
    }

    @Test
    void theControlUnitsBelowGetTheSharedRecordOnce() throws Exception {
        CtrlTestData.start();
        CtrlTestData.strategy(ENTITY, "6", false, null);
        Map<String, DynamicObject> records = CtrlTestData.records(ENTITY, false, CtrlTestData.A, "H1", "6", "H2", "6");
        Object h1 = records.get("H1").getPkValue();
        Object h2 = records.get("H2").getPkValue();
        DB.execute(DBRoute.base, "update t_bdtest_irefresh set fstatus = 'A' where fid = ?", new Object[]{h2});
        assertEquals(Set.of(CtrlTestData.A), users(h1));
        // the deadline is the end of the day, so the run is not cut short
        Map<String, Object> params = Map.of("endtime", "24");

        new BDRefreshBaseDataUseRangeTask().execute(RequestContext.get(), params);

        assertEquals(Set.of(CtrlTestData.A, CtrlTestData.B, CtrlTestData.C), users(h1));
        assertEquals(Set.of(CtrlTestData.A), users(h2));
        boolean recorded = DB.query(DBRoute.base, "select 1 from t_bd_refreshbasedatarecord where fentityid = ?",
                new Object[]{ENTITY}, rs -> rs.next());
        assertTrue(recorded);
        DB.execute(DBRoute.base, "delete from t_bdtest_irefresh_U where fuseorgid = ?", new Object[]{CtrlTestData.C});
        new BDRefreshBaseDataUseRangeTask().execute(RequestContext.get(), params);
        assertEquals(Set.of(CtrlTestData.A, CtrlTestData.B), users(h1));
    }
}
