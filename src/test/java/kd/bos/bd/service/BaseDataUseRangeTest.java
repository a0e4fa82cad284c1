/*
 * Which records an org may use, asked the way the host's BaseDataServiceHelper asks. In view 8001
 * (control by org property) org 8100 is a control unit with control unit 8110 below it, and 8111
 * below 8110 is not a control unit. 8100 creates R1 and R2 (assign type) and R3 (private), and R2
 * is assigned to 8110. On the old model the use rows say so; on the new model the records get
 * their bits through BaseDataCommonService, whose solidify messages reach the relation table. A
 * strategy change that waits for another one moves the bits from the strategy the other one left.
 */
package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.TestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.host.MessageQueues;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

class BaseDataUseRangeTest {

    private static final String OLD = "bdtest_rangeold";
    private static final String NEW = "bdtest_rangenew";
    private static final String REL = "bdtest_rangerel";
    private static final long VIEW = 8001L;
    private static final long A = 8100L;
    private static final long B = 8110L;
    private static final long C = 8111L;

    @BeforeAll
    static void data() throws Exception {
        TestData.start(VIEW, new long[]{A, 0L, 1L}, new long[]{B, A, 1L}, new long[]{C, B, 0L});
        TestData.strategy(VIEW, OLD, "1", false, null);
        TestData.strategy(VIEW, NEW, "1", true, REL);

        Map<String, DynamicObject> old = records(OLD);
        TestData.save(OLD, false, old.values().toArray(new DynamicObject[0]));
        TestData.use(OLD, old.get("R2").getPkValue(), B);

        DynamicObject[] created = records(NEW).values().toArray(new DynamicObject[0]);
        TestData.save(NEW, true, created);
        TestData.bits(NEW, B, created[1]);
        MessageQueues.awaitIdle();
    }

    /** R1 and R2 of assign type and R3 private, created and audited by org A, each its own master; not saved. */
    private static Map<String, DynamicObject> records(String entity) {
        Map<String, DynamicObject> records = new LinkedHashMap<>();
        for (String[] spec : new String[][]{{"R1", "1"}, {"R2", "1"}, {"R3", "7"}}) {
            records.put(spec[0], TestData.record(entity, spec[0], A, spec[1]));
        }
        return records;
    }

    private static Set<String> numbers(String entity, QFilter filter) {
        Set<String> numbers = new HashSet<>();
        QFilter[] filters = {filter, new QFilter("number", "like", "R%")};
        QueryServiceHelper.query(entity, "number", filters).forEach(r -> numbers.add(r.getString("number")));
        return numbers;
    }

    private static Set<String> usable(String entity, long orgId, String numberPrefix) {
        return TestData.usable(entity, orgId, new QFilter("number", "like", numberPrefix + "%"));
    }

    @Test
    void oldModelAnswersFromUseRows() {
        assertEquals(Set.of("R1", "R2", "R3"), numbers(OLD, BaseDataServiceHelper.getBaseDataFilter(OLD, A)));
        assertEquals(Set.of("R2"), numbers(OLD, BaseDataServiceHelper.getBaseDataFilter(OLD, B)));
        assertEquals(Set.of("R2"), usable(OLD, B, "R"));
    }

    @Test
    void newModelAnswersFromBitmaps() {
        assertEquals(Set.of("R1", "R2", "R3"), numbers(NEW, BaseDataServiceHelper.getBaseDataFilter(NEW, A)));
        assertEquals(Set.of("R2"), numbers(NEW, BaseDataServiceHelper.getBaseDataFilter(NEW, B)));
        assertEquals(Set.of("R1", "R2", "R3"), usable(NEW, A, "R"));
        // 8111 is no control unit: it uses what its control unit 8110 uses
        assertEquals(Set.of("R2"), usable(NEW, C, "R"));
    }

    @Test
    void controlUnitOfAnOrgThatIsNone() {
        BaseDataCommonService service = new BaseDataCommonService();
        assertEquals(B, service.getSupCtrlUnitIfIsUnCtrlUint(NEW, C));
        assertEquals(B, service.getSupCtrlUnitIfIsUnCtrlUint(NEW, B));
        assertEquals(Set.of(B, A), new HashSet<>(service.getSupCtrlUnitIfIsUnCtrlUint(NEW, Arrays.asList(C, A))));
    }

    private static Set<String> related(long orgId, String numberPrefix) {
        return DB.query(DBRoute.base, "select r.fbitindex, t.fnumber from t_bdtest_rangerel r join t_bdtest_rangenew t "
                + "on t.fbitindex = r.fbitindex where r.fuseorgid = ? and t.fnumber like ?", new Object[]{orgId, numberPrefix + "%"}, rs -> {
                    Set<String> numbers = new HashSet<>();
                    while (rs.next()) {
                        numbers.add(rs.getString("fnumber"));
                    }
                    return numbers;
                });
    }

    @Test
    void solidifyMessagesReachTheRelationTable() {
        // the messages of the creation and of the assignment were consumed
        assertEquals(Set.of("R1", "R2", "R3"), related(A, "R"));
        assertEquals(Set.of("R2"), related(B, "R"));
    }

    @Test
    void strategyChangeAndTransferMoveTheBits() throws Exception {
        DynamicObject[] moved = {TestData.record(NEW, "M1", A, "1"), TestData.record(NEW, "M2", A, "1")};
        TestData.save(NEW, true, moved);
        BaseDataCommonService service = new BaseDataCommonService();
        assertEquals(Set.of(), usable(NEW, B, "M"));

        // M1 becomes globally shared: out of 8100's bitmap, and audited, so 8110 may use it
        service.changeStrategyOnNewModel(NEW, "5", List.of((Long) moved[0].getPkValue()));
        // M2 passes to 8110
        DynamicObject target = BusinessDataServiceHelper.loadSingle(B, "bos_org");
        service.changeOrgPermOnNewModel(NEW, target, List.of((Long) moved[1].getPkValue()), A);
        MessageQueues.awaitIdle();

        assertEquals(Set.of("M1", "M2"), usable(NEW, B, "M"));
        assertEquals(Set.of("M1"), usable(NEW, A, "M"));
        DynamicObject m2 = QueryServiceHelper.queryOne(NEW, "createorg, srccreateorg", new QFilter("number", "=", "M2").toArray());
        assertEquals(B, m2.getLong("createorg"));
        assertEquals(B, m2.getLong("srccreateorg"));
        assertEquals(Set.of(), related(A, "M"));
        assertEquals(Set.of("M2"), related(B, "M"));
    }

    @Test
    void aStrategyChangeThatWaitsForAnotherStartsFromItsResult() throws Exception {
        DynamicObject record = TestData.record(NEW, "K1", A, "1");
        TestData.save(NEW, true, record);
        List<Long> ids = List.of((Long) record.getPkValue());
        BaseDataCommonService service = new BaseDataCommonService();
        DLock lock = DLock.createReentrant(AbstractBaseDataService.getBaseDataUnifiedLockKey(NEW));
        lock.lock();
        Thread second = new Thread(() -> service.changeStrategyOnNewModel(NEW, "2", ids));
        try {
            second.start();
            while (second.isAlive() && second.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
            // the first change, K1 to global share, takes its bit out of 8100's bitmap
            service.changeStrategyOnNewModel(NEW, "5", ids);
        } finally {
            lock.unlock();
        }
        second.join();
        MessageQueues.awaitIdle();

        // free assignment again: 8100 uses K1 through its bitmap
        assertEquals(Set.of("K1"), usable(NEW, A, "K"));
        assertEquals(Set.of("K1"), related(A, "K"));
    }
}
