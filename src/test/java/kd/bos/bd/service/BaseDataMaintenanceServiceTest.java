/*
 * Maintenance of the use bitmaps, called the way the platform's dispatch calls it. In view 7400
 * the control unit 7400 has the control unit 7409 below it, and 7411 (no control unit) below that;
 * 7410 is a control unit of its own with 7412 (no control unit) below it. On the flat entity 7400
 * creates A1 (assign type) and A2 (shared to the control units below it), 7409 creates the audited
 * A3 and 7410 the unaudited A4 (both shared to every control unit), and 7411 creates A5 (and T5
 * on the tree entity, where it has no bitmap). The entity records solidify messages into
 * bdtest_maintrel.
 */
package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.roaringbitmap.RoaringBitmap;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.MessageQueues;

class BaseDataMaintenanceServiceTest {

    private static final String FLAT = "bdtest_maint";
    private static final String TREE = "bdtest_mainttree";
    private static final long P = 7400L;
    private static final long E = 7409L;
    private static final long N = 7410L;
    private static final long U = 7411L;
    private static final long V = 7412L;

    @BeforeAll
    static void data() {
        Host.start();
        sql("insert into t_org_viewschema (fid, fnumber, fname, ftreetype, fenable) values (7400, 'bdview7400', 'v', '16', '1')");
        sql("insert into t_org_org (fid, fnumber, fname, fenable, fstatus) values (7400, 'o7400', 'o', '1', 'C'),"
                + " (7409, 'o7409', 'o', '1', 'C'), (7410, 'o7410', 'o', '1', 'C'), (7411, 'o7411', 'o', '1', 'C'), (7412, 'o7412', 'o', '1', 'C')");
        sql("insert into t_org_structure (fid, forgid, fviewid, fenable, fparentid, fisctrlunit, flongnumber, fisfreeze) values"
                + " (7400, 7400, 7400, '1', 0, '1', '7400', '0'), (7409, 7409, 7400, '1', 7400, '1', '7400!7409', '0'),"
                + " (7411, 7411, 7400, '1', 7409, '0', '7400!7409!7411', '0'), (7410, 7410, 7400, '1', 0, '1', '7410', '0'),"
                + " (7412, 7412, 7400, '1', 7410, '0', '7410!7412', '0')");
        sql("insert into t_bd_defaultctrlstrategy (fid, fbasedataid, fctrlview, fctrlstrategy, fsolidifyobj, fenablesolidify,"
                + " fsolidifystatus, fmaxbitindex, fupgradestatus, fcheckstatus) values (7401, 'bdtest_maint', 7400, '1',"
                + " 'bdtest_maintrel', '1', '0', 9, '2', '0'), (7402, 'bdtest_mainttree', 7400, '1', null, '0', '0', 9, '2', '0')");
        String record = "insert into %s (fid, fnumber, fcreateorgid, fuseorgid, fctrlstrategy, fmasterid, fbitindex, fstatus, fenable) values %s";
        sql(String.format(record, "t_bdtest_maint", "(74001, 'A1', 7400, 7400, '1', 74001, 1, 'C', '1'),"
                + " (74002, 'A2', 7400, 7400, '6', 74002, 2, 'C', '1'), (74003, 'A3', 7409, 7409, '5', 74003, 3, 'C', '1'),"
                + " (74004, 'A4', 7410, 7410, '5', 74004, 4, 'A', '1'), (74005, 'A5', 7411, 7411, '7', 74005, 5, 'C', '1')"));
        sql(String.format(record, "t_bdtest_mainttree", "(74011, 'T1', 7400, 7400, '6', 74011, 1, 'C', '1'),"
                + " (74012, 'T2', 7400, 7400, '6', 74012, 2, 'A', '1'), (74013, 'T3', 7409, 7409, '1', 74013, 3, 'C', '1'),"
                + " (74015, 'T5', 7411, 7411, '7', 74015, 5, 'C', '1')"));
        // 7400 has lost its bits; 7410 holds the CU-shared A2 that is not its own, also as a solidified row
        BaseDataUseRelUpdateEngine.insert(List.of(bit(E, 9), bit(N, 2), bit(U, 1, 2, 5, 8), bit(V, 1, 4)), FLAT);
        BaseDataUseRelUpdateEngine.insert(List.of(bit(E, 2, 7)), TREE);
        sql("insert into t_bdtest_maintrel (fid, fuseorgid, fbitindex) values (74090, 7410, 2)");
    }

    private static void sql(String sql) {
        DB.execute(DBRoute.base, sql);
    }

    private static BaseDataUseRelBit bit(long orgId, int... indexes) {
        BaseDataUseRelBit bit = new BaseDataUseRelBit();
        bit.setOrgId(orgId);
        bit.setBit(RoaringBitmap.bitmapOf(indexes));
        return bit;
    }

    private static List<Integer> bits(long orgId, String entity) throws Exception {
        return BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(orgId, entity);
    }

    /** The indexes solidified for the org once the messages are consumed. */
    private static Set<Integer> related(long orgId) throws InterruptedException {
        MessageQueues.awaitIdle();
        return DB.query(DBRoute.base, "select fbitindex from t_bdtest_maintrel where fuseorgid = ?", new Object[]{orgId}, rs -> {
            Set<Integer> indexes = new HashSet<>();
            while (rs.next()) {
                indexes.add(rs.getInt(1));
            }
            return indexes;
        });
    }

    @Test
    void controlUnitGetsItsBitsBackAndNonCuOrgKeepsOnlyWhatItCreated() throws Exception {
        BaseDataMaintenanceService service = new BaseDataMaintenanceService(FLAT);
        Map<Long, int[]> corrected = service.correctOrgUseData(Set.of(P, U));
        // 7411 is no control unit and is left out
        assertEquals(Set.of(P), corrected.keySet());
        assertArrayEquals(new int[]{1}, corrected.get(P));
        assertEquals(List.of(1), bits(P, FLAT));
        // its own A1, its CU-shared A2 and the audited A3 shared to all are solidified
        assertEquals(Set.of(1, 2, 3), related(P));

        assertTrue(service.clearUnCuOrgBit(U));
        assertEquals(List.of(5), bits(U, FLAT));
        // with no bitmap yet, 7411 gets a row of its own
        assertTrue(new BaseDataMaintenanceService(TREE).clearUnCuOrgBit(U));
        assertEquals(1, (int) DB.query(DBRoute.base, "select count(*) from t_bdtest_mainttree_bit where forgid = ?",
                new Object[]{U}, rs -> rs.next() ? rs.getInt(1) : 0));
        assertEquals(List.of(5), bits(U, TREE));
    }

    @Test
    void eachOrgLosesTheCuSharesItMayNotUse() throws Exception {
        // 7409 comes first and may use A2; 7410 after it may not
        new BaseDataMaintenanceService(FLAT).correctOrgUseData(Set.of(E, N));
        assertEquals(Set.of(2, 3), related(E));
        // A2 leaves 7410's rows and bitmap; the unaudited A4 is shared to its creator only
        assertEquals(Set.of(3, 4), related(N));
        assertEquals(List.of(), bits(N, FLAT));
        assertEquals(List.of(9), bits(E, FLAT));
    }

    @Test
    void treeOrgInheritsTheAuditedCuSharesOfItsSuperiors() throws Exception {
        Map<Long, int[]> corrected = new BaseDataMaintenanceService(TREE).correctOrgUseData(Set.of(P, E));
        // on a tree entity CU-shared records are stored as owned
        assertArrayEquals(new int[]{1, 2}, corrected.get(P));
        // 7409 gets the audited T1 from 7400 but not the unaudited T2, which it held
        assertArrayEquals(new int[]{1, 3}, corrected.get(E));
        assertEquals(List.of(1, 3, 7), bits(E, TREE));
    }

    @Test
    void clearAllResetsEveryNonCuOrgWithBits() throws Exception {
        assertTrue(new BaseDataMaintenanceService(FLAT).clearAllUnCuOrgBit());
        assertEquals(List.of(5), bits(U, FLAT));
        assertEquals(List.of(), bits(V, FLAT));
    }

    @Test
    void clearingAControlUnitIsRefused() throws Exception {
        assertFalse(new BaseDataMaintenanceService(FLAT).clearUnCuOrgBit(E));
        assertEquals(List.of(9), bits(E, FLAT));
    }
}
