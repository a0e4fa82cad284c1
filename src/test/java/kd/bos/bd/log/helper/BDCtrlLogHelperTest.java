/*
 * The control log says per record and org whether the operation succeeded: an assignment's
 * per-pair reasons fail only those pairs, a cancel failure without orgs fails its record for every
 * org, and the thread's log source is written once and then forgotten.
 */
package kd.bos.bd.log.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.host.Host;

class BDCtrlLogHelperTest {

    @BeforeAll
    static void start() {
        Host.start();
    }

    private static List<String> rows(String opType) {
        return DB.query(DBRoute.base, "select fdataid, forgid, fsuccess, fmessage, fsource from t_bd_ctrllog "
                + "where foptype = ? and fentity = 'bdtest_log' order by fdataid, forgid", new Object[]{opType}, rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getLong(1) + "/" + rs.getLong(2) + ":" + rs.getString(3) + ":" + rs.getString(4)
                                + ":" + rs.getString(5));
                    }
                    return rows;
                });
    }

    @Test
    void outcomePerRecordAndOrg() {
        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.API);
        BDCtrlLogHelper.saveAssignLog("bdtest_log", 1L, List.of(10L, 11L), List.of(2L, 3L),
                Map.of(11L, Map.of(3L, "refused")), "partly refused");
        assertEquals(List.of("10/2:1:null:4", "10/3:1:null:4", "11/2:1:null:4", "11/3:0:refused:4"), rows("assign"));
        assertNull(BDCtrlLogHelper.getLogSourceType());

        CancelAssignResult failed = new CancelAssignResult();
        failed.setDataId(10L);
        failed.setErrorMsg("in use");
        BDCtrlLogHelper.saveCancelAssignLog("bdtest_log", 1L, List.of(10L, 11L), List.of(2L, 3L), List.of(failed), null);
        assertEquals(List.of("10/2:0:in use:0", "10/3:0:in use:0", "11/2:1:null:0", "11/3:1:null:0"), rows("cancelassign"));
    }
}
