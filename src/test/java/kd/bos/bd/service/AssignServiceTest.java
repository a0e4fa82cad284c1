/*
 * Assignment as the host calls it (AssignService.assign): records of control unit 5100 go to the
 * control units below it, on the bitmap model (bits) and the old one (use and assignment rows),
 * flat for the free strategy and level by level for the gradual one; a tree leaf takes its
 * ancestors along and a group alone is refused; the validator refuses orgs outside the view or
 * not control units and records whose strategy is not an assigning one; the free-strategy entry
 * assigns what it may and reports the rest; above the batch size the records go in batches.
 */
package kd.bos.bd.service;

import static kd.bos.bd.TestData.record;
import static kd.bos.bd.TestData.save;
import static kd.bos.bd.service.AssignTestData.A;
import static kd.bos.bd.service.AssignTestData.B;
import static kd.bos.bd.service.AssignTestData.B1;
import static kd.bos.bd.service.AssignTestData.C;
import static kd.bos.bd.service.AssignTestData.D;
import static kd.bos.bd.service.AssignTestData.usable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.basedata.BaseDataResponse;

/**
 * Strategies are set once: OLD uses the use-row model, while NEW and TREE use the bitmap model.
 * Records persist across tests, so each test uses its own number prefix (N, O, G, T, V, U, P, F,
 * L), and usable() filters by that prefix to stay blind to other tests' records.
 */
class AssignServiceTest {

    private static final String OLD = "bdtest_asgold";
    private static final String NEW = "bdtest_asgnew";
    private static final String TREE = "bdtest_asgtree";

    @BeforeAll
    static void data() {
        AssignTestData.start();
        AssignTestData.strategy(OLD, false);
        AssignTestData.strategy(NEW, true);
        AssignTestData.strategy(TREE, true);
    }

    /**
     * Every assignment is made by control unit 5100 (A) for app "bd". Record ids and target org
     * ids are passed as sets, so duplicates collapse.
     */
    private static BaseDataResponse assign(String entity, List<Long> ids, Long... orgIds) {
        return new AssignService(entity).assign(A, "bd", new HashSet<>(ids), new HashSet<>(List.of(orgIds)), true);
    }

    /**
     * Returns the first column of the first row, or 0 when the query returns no row.
     */
    private static int count(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    void newModelAssignsTwoRecordsToTwoOrgs() throws Exception {
        // Both records are created by A with strategy "2". The returned ids follow the order
        // given, so ids.get(0) is N1.
        List<Long> ids = save(NEW, true, record(NEW, "N1", A, "2"), record(NEW, "N2", A, "2"));
        BaseDataResponse response = assign(NEW, ids, B, C);
        assertTrue(response.isSuccess(), response.getErrorMsg());
        assertEquals(List.of("N1", "N2"), usable(NEW, B, "N"));
        assertEquals(List.of("N1", "N2"), usable(NEW, C, "N"));
        // 5130 was not a target, so it sees none of the N records.
        assertEquals(List.of(), usable(NEW, D, "N"));
        // The expected 4 is 2 records × 2 target orgs, each with one successful log row whose
        // operating org is A.
        assertEquals(4, count("select count(*) from t_bd_ctrllog where fentity = ? and fsuccess = '1' and foporgid = ? and fdataid in (?, ?)",
                NEW, A, ids.get(0), ids.get(1)));
    }

    @Test
    void oldModelWritesUseAndAssignRows() throws Exception {
        List<Long> ids = save(OLD, false, record(OLD, "O1", A, "2"), record(OLD, "O2", A, "2"));
        BaseDataResponse response = assign(OLD, ids, B, C);
        assertTrue(response.isSuccess(), response.getErrorMsg());
        assertEquals(List.of("O1", "O2"), usable(OLD, C, "O"));
        // On the old model the same 2 × 2 shows up as four use rows flagged as assigned by A.
        assertEquals(4, count("select count(*) from t_bdtest_asgoldUseReg where fisassign = '1' and fassignorgid = ? and fdataid in (?, ?)",
                A, ids.get(0), ids.get(1)));
    }

    @Test
    void graduallyStrategyGoesDownLevelByLevelOnTheOldModel() throws Exception {
        // Strategy "1" is the gradual one: a record has to pass down through each control unit on
        // the way to its target.
        List<Long> ids = save(OLD, false, record(OLD, "G1", A, "1"));
        // Only the deeper unit 5111 is named as a target. Its parent 5110 lies between it and A.
        BaseDataResponse response = assign(OLD, ids, B1);
        assertTrue(response.isSuccess(), response.getErrorMsg());
        // 5111 is reached through 5110, which gets the record too
        assertEquals(List.of("G1"), usable(OLD, B, "G"));
        assertEquals(List.of("G1"), usable(OLD, B1, "G"));
        // Exactly one use row shows that 5111 received the record from 5110 rather than from A, so
        // the last step is assigned by the parent.
        assertEquals(1, count("select count(*) from t_bdtest_asgoldUseReg where fassignorgid = ? and fuseorgid = ? and fdataid = ?",
                B, B1, ids.get(0)));
    }

    @Test
    void graduallyStrategyGoesDownTheOrgTreeOnTheNewModel() throws Exception {
        List<Long> ids = save(NEW, true, record(NEW, "G1", A, "1"));
        BaseDataResponse response = assign(NEW, ids, B1);
        assertTrue(response.isSuccess(), response.getErrorMsg());
        assertEquals(List.of("G1"), usable(NEW, B, "G"));
        assertEquals(List.of("G1"), usable(NEW, B1, "G"));
        // 5120 is a sibling of 5110 and is off the path from 5100 to 5111, so it gets nothing.
        assertEquals(List.of(), usable(NEW, C, "G"));
    }

    /**
     * The longnumber is the dotted path from the root; for example, T1 under no parent gives "T1",
     * and T11 under it gives "T1.T11". Only nodes marked as leaves are assignable on their own.
     */
    private static DynamicObject node(String number, DynamicObject parent, boolean leaf) {
        DynamicObject node = record(TREE, number, A, "2");
        node.set("parent", parent);
        node.set("longnumber", null == parent ? number : parent.getString("longnumber") + "." + number);
        node.set("isleaf", leaf);
        return node;
    }

    @Test
    void treeLeafTakesItsAncestorsAlongAndAGroupAloneIsRefused() throws Exception {
        DynamicObject group = node("T1", null, false);
        DynamicObject leaf = node("T11", group, true);
        DynamicObject other = node("T12", group, true);
        List<Long> ids = save(TREE, true, group, leaf, other);

        // Assigning the group T1 alone is refused as a whole. The message starts with the group's
        // number followed by a full-width colon, and 5110 gets no T record.
        BaseDataResponse refused = assign(TREE, List.of(ids.get(0)), B);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getErrorMsg().startsWith("T1："), refused.getErrorMsg());
        assertEquals(List.of(), usable(TREE, B, "T"));

        // Assigning the leaf T11 also brings its ancestor T1, but not its sibling T12, so 5110 can
        // use exactly T1 and T11.
        BaseDataResponse response = assign(TREE, List.of(ids.get(1)), B);
        assertTrue(response.isSuccess(), response.getErrorMsg());
        assertEquals(List.of("T1", "T11"), usable(TREE, B, "T"));
    }

    @Test
    void orgOutsideTheViewIsRefused() throws Exception {
        List<Long> ids = save(NEW, true, record(NEW, "V1", A, "2"));
        // 5999 is not an org of view 5001. The whole request fails, so even the valid target 5110
        // does not receive V1.
        BaseDataResponse response = assign(NEW, ids, B, 5999L);
        assertFalse(response.isSuccess());
        assertEquals("组织：5999,不在视图中。", response.getErrorMsg());
        assertEquals(List.of(), usable(NEW, B, "V"));
    }

    @Test
    void orgThatIsNoControlUnitIsRefused() throws Exception {
        List<Long> ids = save(NEW, true, record(NEW, "U1", A, "2"));
        // 5130 is in the view but is flagged as no control unit.
        BaseDataResponse response = assign(NEW, ids, D);
        assertFalse(response.isSuccess());
        assertEquals("组织：5130,不是管控单元，不能分配。", response.getErrorMsg());
    }

    @Test
    void privateRecordIsRefused() throws Exception {
        // Strategy "7" is not an assigning strategy, so the validator refuses the record before
        // anything is written.
        List<Long> ids = save(OLD, false, record(OLD, "P1", A, "7"));
        BaseDataResponse response = assign(OLD, ids, B);
        assertFalse(response.isSuccess());
        assertEquals("“控制策略”为“分配”类型的数据才能分配。", response.getErrorMsg());
        assertEquals(List.of(), usable(OLD, B, "P"));
    }

    @Test
    void freeStrategyEntryAssignsWhatItMayAndReportsTheRest() throws Exception {
        List<Long> ids = save(OLD, false, record(OLD, "F1", A, "2"), record(OLD, "F2", A, "1"));
        // F1 has strategy "2" and is assigned. F2 has strategy "1" and is refused, yet the
        // response still succeeds. The refusal is reported in the result map as record id → target
        // org → message.
        BaseDataResponse response = new AssignService(OLD).executeAssignOnFreeStrategy(A, "bd", new HashSet<>(ids), new HashSet<>(Set.of(B)));
        assertTrue(response.isSuccess(), response.getErrorMsg());
        assertEquals(Map.of(ids.get(1), Map.of(B, "该接口只能分配“控制策略”为“自由分配”类型的数据。")), response.getResult());
        assertEquals(List.of("F1"), usable(OLD, B, "F"));
        // The use row written through this entry carries strategy '2' for 5110.
        assertEquals(1, count("select count(*) from t_bdtest_asgoldUseReg where fctrlstrategy = '2' and fuseorgid = ? and fdataid = ?",
                B, ids.get(0)));
    }

    @Test
    void aboveTheBatchSizeEveryBatchIsCheckedThenWritten() throws Exception {
        List<Long> ids = save(OLD, false, record(OLD, "L1", A, "2"), record(OLD, "L2", A, "2"), record(OLD, "L3", A, "2"));
        // With a batch size of 2, the three records go in two batches of 2 and 1. The finally
        // block removes the parameter so that later tests use the default size.
        AssignTestData.param("ctrl_assign_batch_size", "2");
        try {
            BaseDataResponse response = assign(OLD, ids, B);
            assertTrue(response.isSuccess(), response.getErrorMsg());
        } finally {
            AssignTestData.param("ctrl_assign_batch_size", null);
        }
        // All three records are usable afterwards, so no batch was lost.
        assertEquals(List.of("L1", "L2", "L3"), usable(OLD, B, "L"));
    }
}
