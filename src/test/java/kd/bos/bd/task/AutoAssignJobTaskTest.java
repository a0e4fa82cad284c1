/*
 * An org change message as the host runs it: in view 8401 org 8410 has become a control unit below
 * 8400, whose auto-assign plan assigns its free records numbered J.. to the control units below
 * it. The consumer dispatches AutoAssignJobTask, which assigns J1 (not K1, outside the plan's
 * condition) to 8410, and nothing to control unit 8420, which did not change.
 */
package kd.bos.bd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bd.TestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

class AutoAssignJobTaskTest {

    private static final String ENTITY = "bdtest_autoasgjob";
    private static final long VIEW = 8401L;

    @Test
    void orgBecomingControlUnitGetsThePlansRecords() throws Exception {
        TestData.start(VIEW, new long[]{8400L, 0L, 1L}, new long[]{8410L, 8400L, 1L}, new long[]{8420L, 8400L, 1L});
        DynamicObject strategy = TestData.strategy(VIEW, ENTITY, "2", false, null);
        strategy.set("autoassign", true);
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        TestData.save(ENTITY, false, TestData.record(ENTITY, "J1", 8400L, "2"), TestData.record(ENTITY, "K1", 8400L, "2"));
        DB.execute(DBRoute.base, "insert into t_bd_autoassignfilter (fid, ffilter) values (?, ?)", new Object[]{8402L, "number like 'J%'"});
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("bd_autoassign");
        plan.set("id", DB.genGlobalLongId());
        plan.set("basedata", ENTITY);
        plan.set("ctrlstrategy", "2");
        plan.set("enable", true);
        DynamicObject detail = plan.getDynamicObjectCollection("entryentity").addNew();
        detail.set("assignorg", 8400L);
        detail.set("filtercondition", 8402L);
        detail.set("useorg", 8400L);
        detail.set("containssub", true);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        DB.execute(DBRoute.base, "insert into t_bd_org_change_msg (fid, fbid, fviewid, forgid, fstatus) values (?, ?, ?, ?, '0')",
                new Object[]{DB.genGlobalLongId(), 8403L, VIEW, 8410L});

        assertEquals("ack", ((Map<?, ?>) Start.mq("kd.base.bd.ctrl.orgchange_queue", "8403")).get("outcome"));
        ThreadPools.awaitIdle();

        QFilter all = new QFilter("id", ">", 0L);
        assertEquals(Set.of("J1"), TestData.usable(ENTITY, 8410L, all));
        assertEquals(Set.of(), TestData.usable(ENTITY, 8420L, all));
    }
}
