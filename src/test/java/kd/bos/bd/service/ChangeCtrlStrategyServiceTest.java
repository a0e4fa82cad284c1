/*
 * Changing the control strategy as the list's toolbar and the scheduler call it: org 6100 creates
 * the records (strategy "1", assign by control unit); after a change to a share strategy control
 * unit 6110 below it may use them. Old model, bitmap model and tree; then the rules that refuse.
 */
package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bd.CtrlTestData;
import kd.bos.bd.task.LargeChangeStrategyTask;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Every test adds records with a number prefix of its own (S, O, P, A1, F1, E1, T), and the checks
 * filter on that prefix, because all tests share the entities set up once in data().
 */
class ChangeCtrlStrategyServiceTest {

    private static final String NEW = "bdtest_ichg";
    private static final String OLD = "bdtest_ichgold";
    private static final String TREE = "bdtest_ichgtree";

    /**
     * Sets up three entities under one strategy "1": NEW on the bitmap model, OLD on the old
     * model, and TREE on the bitmap model. None of them solidifies into a relation table.
     */
    @BeforeAll
    static void data() {
        CtrlTestData.start();
        CtrlTestData.strategy(NEW, "1", true, null);
        CtrlTestData.strategy(OLD, "1", false, null);
        CtrlTestData.strategy(TREE, "1", true, null);
    }

    private static Set<Long> ids(Map<String, DynamicObject> records, String... numbers) {
        Set<Long> ids = new HashSet<>();
        for (String number : numbers) {
            ids.add((Long) records.get(number).getPkValue());
        }
        return ids;
    }

    /**
     * Builds a fresh service for the entity on each call, so no state carries from one change to
     * the next. The operating org is passed through unchanged, which lets a test act as an org
     * that is not the creator.
     */
    private static BaseDataResponse change(String entity, Set<Long> ids, String strategy, long org) {
        return new ChangeCtrlStrategyService(entity).changeCtrlStrategy(ids, strategy, "bd", org, true);
    }

    private static Set<String> usable(String entity, long orgId, String prefix) {
        Set<String> numbers = new HashSet<>();
        // The org's base data filter alone would also match records from other tests, so a number
        // prefix narrows it. With prefix "P" the tree check sees both "P" and "PC".
        QFilter[] filters = {BaseDataServiceHelper.getBaseDataFilter(entity, orgId), new QFilter("number", "like", prefix + "%")};
        QueryServiceHelper.query(entity, "number", filters).forEach(r -> numbers.add(r.getString("number")));
        return numbers;
    }

    @Test
    void aChangeToShareOnTheBitmapModelLetsTheOrgsBelowUseTheRecords() throws Exception {
        Map<String, DynamicObject> r = CtrlTestData.records(NEW, true, CtrlTestData.A, "S1", "1", "S2", "1");
        // This baseline shows that under strategy "1" org B cannot use A's records, so the later
        // check proves it is the change that grants use.
        assertEquals(Set.of(), usable(NEW, CtrlTestData.B, "S"));

        BaseDataResponse response = change(NEW, ids(r, "S1", "S2"), "6", CtrlTestData.A);

        assertTrue(response.isSuccess(), response.getErrorMsg());
        assertEquals(Set.of("S1", "S2"), usable(NEW, CtrlTestData.B, "S"));
        // Checks the stored ctrlstrategy field as well as visibility, so a change that only moved
        // bits would fail here.
        assertEquals("6", QueryServiceHelper.queryOne(NEW, "ctrlstrategy", new QFilter("number", "=", "S1").toArray())
                .getString("ctrlstrategy"));
    }

    @Test
    void aChangeToShareOnTheOldModelRewritesTheUseRows() throws Exception {
        Map<String, DynamicObject> r = CtrlTestData.records(OLD, false, CtrlTestData.A, "O1", "1");
        assertEquals(Set.of(), usable(OLD, CtrlTestData.B, "O"));

        assertTrue(change(OLD, ids(r, "O1"), "6", CtrlTestData.A).isSuccess());

        assertEquals(Set.of("O1"), usable(OLD, CtrlTestData.B, "O"));
    }

    @Test
    void theChildrenOfATreeNodeChangeWithIt() throws Exception {
        DynamicObject p = CtrlTestData.node(TREE, "P", null, "1");
        DynamicObject c = CtrlTestData.node(TREE, "PC", p, "1");
        CtrlTestData.save(TREE, true, Map.of("P", p, "PC", c));

        // Only the parent's id is passed. PC passes the check below only because the change
        // carries the node's children with it.
        assertTrue(change(TREE, Set.of((Long) p.getPkValue()), "6", CtrlTestData.A).isSuccess());

        assertEquals(Set.of("P", "PC"), usable(TREE, CtrlTestData.B, "P"));
    }

    @Test
    void anAssignedRecordKeepsItsStrategy() throws Exception {
        Map<String, DynamicObject> r = CtrlTestData.records(NEW, true, CtrlTestData.A, "A1", "1");
        // Assigning A1 to B is what makes the change refused. An unassigned record of the same
        // kind goes through, as S1 and S2 show.
        CtrlTestData.assign(NEW, true, CtrlTestData.B, r.get("A1"));

        BaseDataResponse response = change(NEW, ids(r, "A1"), "7", CtrlTestData.A);

        assertFalse(response.isSuccess());
        // The refusal message starts with the record's number and a full-width colon, so it names
        // which record was kept back.
        assertEquals("A1：已分配的基础数据不允许变更控制策略。", response.getErrorMsg());
    }

    @Test
    void onlyTheCreatingOrgChanges() throws Exception {
        Map<String, DynamicObject> r = CtrlTestData.records(NEW, true, CtrlTestData.A, "F1", "1");

        // B is below A but did not create F1, and being a control unit below the creator is not
        // enough.
        BaseDataResponse response = change(NEW, ids(r, "F1"), "7", CtrlTestData.B);

        assertEquals("F1：组织“org6110”不是基础数据的创建组织，不允许变更控制策略。", response.getErrorMsg());
    }

    @Test
    void theSameStrategyIsNoChange() throws Exception {
        Map<String, DynamicObject> r = CtrlTestData.records(NEW, true, CtrlTestData.A, "E1", "1");

        BaseDataResponse response = change(NEW, ids(r, "E1"), "1", CtrlTestData.A);

        // This message carries no record number, unlike the per-record refusals above, because it
        // rejects the request as a whole.
        assertEquals("数据原始策略和目标策略不能相等。", response.getErrorMsg());
    }

    /** The scheduler's task, recording what it reports. */
    private static BaseDataResponse runTask(Set<Long> ids, String strategy) {
        Map<String, Object> reported = new HashMap<>();
        // The task reports its outcome only through feedbackCustomdata. Overriding it captures
        // that map, and the "response" entry is then read back as JSON.
        LargeChangeStrategyTask task = new LargeChangeStrategyTask() {
            @Override
            public void feedbackCustomdata(Map<String, Object> customData) {
                reported.putAll(customData);
            }
        };
        Map<String, Object> params = new HashMap<>();
        params.put("entity", NEW);
        params.put("opOrgId", CtrlTestData.A);
        params.put("appId", "bd");
        params.put("strategy", strategy);
        // The task takes its ids as a JSON string rather than as a collection.
        params.put("dataIds", JSON.toJSONString(ids));
        task.execute(RequestContext.get(), params);
        return JSON.parseObject((String) reported.get("response"), BaseDataResponse.class);
    }

    @Test
    void theTaskChangesPageByPageOverTheBatchSize() throws Exception {
        Map<String, DynamicObject> r = CtrlTestData.records(NEW, true, CtrlTestData.A, "T1", "1", "T2", "1", "T3", "1");
        // Sets the batch size to 2 so the three ids span two pages, two then one. The finally
        // block deletes the setting so later tests run with the default.
        DB.execute(DBRoute.base, "insert into t_host_appparam (fappid, forgid, fkey, fvalue) values (?, ?, ?, ?)",
                new Object[]{"83bfebc8000037ac", 100000L, "ctrl_strategy_batch_size", "2"});
        try {
            assertTrue(runTask(ids(r, "T1", "T2", "T3"), "5").isSuccess());
        } finally {
            DB.execute(DBRoute.base, "delete from t_host_appparam where fkey = 'ctrl_strategy_batch_size'");
        }
        // All three, including T3 on the second page, must be usable by B, which shows every page
        // was changed.
        assertEquals(Set.of("T1", "T2", "T3"), usable(NEW, CtrlTestData.B, "T"));
    }
}
