/*
 * Cancelling assignments the way the platform's dispatch calls BaseDataCancelAssignService: on the
 * bitmap model through BaseDataCancelAssignAPIValidator and BaseDataAssignService, on the old
 * model through BaseDataCancelAdapter, and the refusals that keep an assignment in place.
 */
package kd.bos.bd.service;

import static kd.bos.bd.service.ControlTestData.A;
import static kd.bos.bd.service.ControlTestData.B;
import static kd.bos.bd.service.ControlTestData.C;
import static kd.bos.bd.service.ControlTestData.D;
import static kd.bos.bd.service.ControlTestData.assign;
import static kd.bos.bd.service.ControlTestData.node;
import static kd.bos.bd.service.ControlTestData.record;
import static kd.bos.bd.service.ControlTestData.save;
import static kd.bos.bd.service.ControlTestData.usable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * ControlTestData sets up the view and orgs. NEW and TREE use the bitmap model and OLD the use-row
 * model. Records persist across tests, so each test uses its own numbers and checks usable() with
 * contains.
 */
class BaseDataCancelAssignServiceTest {

    private static final String NEW = "bdtest_cancelnew";
    private static final String OLD = "bdtest_cancelold";
    private static final String TREE = "bdtest_canceltree";

    @BeforeAll
    static void data() {
        ControlTestData.start();
        ControlTestData.strategy(NEW, true);
        ControlTestData.strategy(OLD, false);
        ControlTestData.strategy(TREE, true);
    }

    /**
     * Runs after each test so that only aLargeRequestIsCancelledPageByPage sees a batch size of 1.
     */
    @AfterEach
    void defaultBatchSize() {
        DB.execute(DBRoute.base, "delete from t_host_appparam where fkey = ?", new Object[]{"ctrl_unassign_batch_size"});
    }

    /**
     * Every cancellation is made by A for app "bd". The result list can hold several entries, one
     * per result the service reports.
     */
    private static List<CancelAssignResult> cancel(String entity, Set<Long> dataIds, Set<Long> orgIds) {
        return new BaseDataCancelAssignService(entity, "bd", A, dataIds, orgIds).cancelAssign();
    }

    /**
     * Fails unless the service reported exactly one result.
     */
    private static CancelAssignResult only(List<CancelAssignResult> results) {
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    void cancelsOnTheBitmapModel() throws Exception {
        Long n1 = save(NEW, true, record(NEW, "N1", "2")).get(0);
        assign(NEW, true, B, n1);
        assign(NEW, true, D, n1);

        // Only the assignment to B is cancelled, so D keeps N1.
        CancelAssignResult result = only(cancel(NEW, Set.of(n1), Set.of(B)));

        assertTrue(result.isSuccess());
        assertEquals(List.of(B), result.getOrgIds());
        assertFalse(usable(NEW, B).contains("N1"));
        assertTrue(usable(NEW, D).contains("N1"));
    }

    @Test
    void cancelsOnTheOldModel() throws Exception {
        Long o1 = save(OLD, false, record(OLD, "O1", "2")).get(0);
        assign(OLD, false, B, o1);

        assertTrue(only(cancel(OLD, Set.of(o1), Set.of(B))).isSuccess());

        assertFalse(usable(OLD, B).contains("O1"));
        // The count falls back to -1 when no row is returned, which would fail the check. So 0
        // means the query ran and no use-reg row remains for O1.
        int regRows = DB.query(DBRoute.base, "select count(*) from t_bdtest_canceloldUseReg where fdataid = ?",
                new Object[]{o1}, rs -> rs.next() ? rs.getInt(1) : -1);
        assertEquals(0, regRows);
    }

    @Test
    void aLargeRequestIsCancelledPageByPage() throws Exception {
        // A batch size of 1 makes the two records below come back as two results.
        DB.execute(DBRoute.base, "insert into t_host_appparam (fappid, forgid, fkey, fvalue) values (?, ?, ?, ?)",
                new Object[]{"83bfebc8000037ac", 100000L, "ctrl_unassign_batch_size", "1"});
        List<Long> ids = save(NEW, true, record(NEW, "P1", "2"), record(NEW, "P2", "2"));
        assign(NEW, true, B, ids.toArray(new Long[0]));

        List<CancelAssignResult> results = cancel(NEW, Set.copyOf(ids), Set.of(B));

        assertEquals(2, results.size());
        assertTrue(results.stream().allMatch(CancelAssignResult::isSuccess));
        assertFalse(usable(NEW, B).contains("P1") || usable(NEW, B).contains("P2"));
    }

    @Test
    void theCreatingOrgKeepsItsRecord() throws Exception {
        Long c1 = save(NEW, true, record(NEW, "C1", "2")).get(0);
        assign(NEW, true, B, c1);

        // A is C1's creating org, so the cancellation for A is refused while B's assignment is
        // removed.
        List<CancelAssignResult> results = cancel(NEW, Set.of(c1), Set.of(A, B));

        // Picks the first refused result. orElseThrow fails the test if every result succeeded.
        CancelAssignResult refused = results.stream().filter(r -> !r.isSuccess()).findFirst().orElseThrow();
        assertEquals(List.of(A), refused.getOrgIds());
        assertTrue(refused.getErrorMsg().startsWith("C1"));
        assertTrue(usable(NEW, A).contains("C1"));
        assertFalse(usable(NEW, B).contains("C1"));
    }

    /** Saves a personalized copy of the record made by the org. */
    private static void copy(Long original, String number, String ctrlStrategy, long orgId) {
        // The copy shares the original's masterid, is created by the given org and points back to
        // the original through sourcedata.
        DynamicObject copy = record(NEW, number, ctrlStrategy);
        copy.set("masterid", original);
        copy.set("createorg", orgId);
        copy.set("sourcedata", original);
        SaveServiceHelper.save(new DynamicObject[]{copy});
    }

    @Test
    void aPersonalizedCopyInTheOrgKeepsTheAssignment() throws Exception {
        Long i1 = save(NEW, true, record(NEW, "I1", "2")).get(0);
        assign(NEW, true, B, i1);
        copy(i1, "I1", "2", B);

        // B's own personalized copy of I1 keeps the assignment in place.
        assertFalse(only(cancel(NEW, Set.of(i1), Set.of(B))).isSuccess());
        assertTrue(usable(NEW, B).contains("I1"));

        // a step-by-step record is kept as well by a copy that an org below made
        Long s3 = save(NEW, true, record(NEW, "S3", "1")).get(0);
        assign(NEW, true, B, s3);
        // Here the copy is made by C, not by B.
        copy(s3, "S3", "1", C);

        CancelAssignResult refused = only(cancel(NEW, Set.of(s3), Set.of(B)));
        assertFalse(refused.isSuccess());
        // The refusal names the copying org by its number, which is "org" followed by its id.
        assertTrue(refused.getErrorMsg().contains("org" + C), refused.getErrorMsg());
        assertTrue(usable(NEW, B).contains("S3"));
    }

    @Test
    void aStepByStepRecordStaysWhileAnOrgBelowHasIt() throws Exception {
        Long s1 = save(NEW, true, record(NEW, "S1", "1")).get(0);
        assign(NEW, true, B, s1);
        assign(NEW, true, C, s1);

        // S1 is also assigned to C, so cancelling B on its own is refused.
        assertFalse(only(cancel(NEW, Set.of(s1), Set.of(B))).isSuccess());
        assertTrue(usable(NEW, B).contains("S1"));

        // Cancelling B and C in one request succeeds as a single result that lists both orgs.
        List<CancelAssignResult> both = cancel(NEW, Set.of(s1), Set.of(B, C));
        assertEquals(Set.of(B, C), Set.copyOf(only(both).getOrgIds()));
        assertFalse(usable(NEW, B).contains("S1") || usable(NEW, C).contains("S1"));
    }

    @Test
    void aTreeParentStaysWhileItsChildIsAssigned() throws Exception {
        DynamicObject parent = node(TREE, "T1", null);
        DynamicObject child = node(TREE, "T11", parent);
        List<Long> ids = save(TREE, true, parent, child);
        assign(TREE, true, B, ids.toArray(new Long[0]));

        // The parent T1 cannot be cancelled on its own while its child T11 is still assigned to B.
        assertFalse(only(cancel(TREE, Set.of(ids.get(0)), Set.of(B))).isSuccess());

        // Cancelling parent and child together yields two results and removes both from B.
        assertEquals(2, cancel(TREE, Set.copyOf(ids), Set.of(B)).size());
        assertFalse(usable(TREE, B).contains("T1") || usable(TREE, B).contains("T11"));
    }

    @Test
    void oldModelStepByStepRecordStaysWhileAnOrgBelowHasIt() throws Exception {
        Long s2 = save(OLD, false, record(OLD, "S2", "1")).get(0);
        assign(OLD, false, B, s2);
        assign(OLD, false, C, s2);

        // The old model refuses the same step-by-step cancellation as the bitmap model does.
        assertFalse(only(cancel(OLD, Set.of(s2), Set.of(B))).isSuccess());
        assertTrue(usable(OLD, B).contains("S2"));
    }
}
