/*
 * An org save raises the business event; the registered plug-in writes the orgs that became
 * control units as an org-change batch and publishes it, and the org-change consumer takes the
 * batch: it starts auto-assignment for the entities of the view (telling the user) and clears the
 * use rows of those orgs that are no control units after all. In view 8201, org 8210 is added as
 * a control unit, 8230 is added but frozen, 8220 is flagged a control unit in the update while
 * its structure row says it is none, and 8200 stops being one.
 */
package kd.bos.bd.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

class OrgSaveEventTest {

    private static final String ENTITY = "bdtest_orgchg";
    private static final long VIEW = 8201L;
    private static final long P = 8200L;
    private static final long Q = 8210L;
    private static final long R = 8220L;
    private static final long S = 8230L;

    @BeforeAll
    static void data() {
        Host.start();
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
        view.set("id", VIEW);
        view.set("number", "bdview8201");
        view.set("name", "orgchg view");
        view.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{view});
        org(P, 0L, true, false);
        org(Q, P, true, false);
        org(R, P, false, false);
        org(S, P, true, true);
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("bd_bddefctrlstrtgy");
        strategy.set("basedataid", ENTITY);
        strategy.set("ctrlview", VIEW);
        strategy.set("ctrlstrategy", "1");
        strategy.set("autoassign", true);
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        // X (assign type) and Y (shared) are both used by R
        for (String[] spec : new String[][]{{"X", "1"}, {"Y", "6"}}) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            long id = DB.genGlobalLongId();
            record.set("id", id);
            record.set("masterid", id);
            record.set("number", spec[0]);
            record.set("createorg", P);
            record.set("ctrlstrategy", spec[1]);
            SaveServiceHelper.save(new DynamicObject[]{record});
            DB.execute(DBRoute.base, "insert into t_bdtest_orgchg_U (fdataid, fuseorgid) values (?, ?)", new Object[]{id, R});
        }
    }

    private static void org(long id, long parent, boolean ctrlUnit, boolean frozen) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", id);
        org.set("number", "org" + id);
        org.set("enable", true);
        DynamicObject structure = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        structure.set("id", id);
        structure.set("org", id);
        structure.set("view", VIEW);
        structure.set("parent", parent);
        structure.set("isctrlunit", ctrlUnit);
        structure.set("enable", true);
        structure.set("isfreeze", frozen);
        SaveServiceHelper.save(new DynamicObject[]{org});
        SaveServiceHelper.save(new DynamicObject[]{structure});
    }

    private static List<String> rows(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
            return rows;
        });
    }

    private static String flag(boolean value) {
        return "{\"" + VIEW + "\":{\"isctrlunit\":{\"newValue\":\"" + value + "\",\"oldValue\":\"" + !value + "\"}}}";
    }

    @Test
    void orgSaveLeadsToAConsumedOrgChangeBatch() throws Exception {
        List<MessageInfo> messages = new ArrayList<>();
        ServiceFactory.register(IMessageCenterService.class, new IMessageCenterService() {
            public void batchSendMessages(List<MessageInfo> sent) {
                messages.addAll(sent);
            }
        });
        String params = "{\"add\":{\"" + Q + "\":{\"structure\":{\"property\":{\"" + VIEW + "\":{}}}},"
                + "\"" + S + "\":{\"structure\":{\"property\":{\"" + VIEW + "\":{}}}}},"
                + "\"update\":{\"" + R + "\":{\"structure\":{\"property\":" + flag(true) + "}},"
                + "\"" + P + "\":{\"structure\":{\"property\":" + flag(false) + "}}}}";
        try {
            Start.event("bos_org.save", JSON.toJSONString(java.util.Map.of("becEventOperationParams", params)));
            ThreadPools.awaitIdle();
        } finally {
            ServiceFactory.register(IMessageCenterService.class, new IMessageCenterService() {
            });
        }

        // the batch was consumed and removed
        assertEquals(List.of(), rows("select fid from t_bd_org_change_msg"));
        // Q and R were set as control units (S is frozen), P was cancelled
        assertEquals(List.of("cancelctrlunit/" + P, "setctrlunit/" + Q, "setctrlunit/" + R),
                rows("select foptype || '/' || forgid from t_bd_ctrllog where fviewid = ? order by 1", VIEW));
        // R is no control unit in its structure: it keeps the shared record only
        assertEquals(List.of("Y"), rows("select d.fnumber from t_bdtest_orgchg_U u join t_bdtest_orgchg d on d.fid = u.fdataid"
                + " where u.fuseorgid = ?", R));
        // the user is told of the auto-assignment of the view's entity
        assertEquals(1, messages.size());
        String content = messages.get(0).getMessageContent().getLocaleValue();
        assertTrue(content.contains("orgchg view") && content.contains("orgchg records"), content);
    }

    @Test
    void aBatchIdOfAnotherTypeIsDeniedAndTheBatchKept() throws Exception {
        DB.execute(DBRoute.base, "insert into t_bd_org_change_msg (fid, fbid, fviewid, forgid, fstatus) values (?, ?, ?, ?, '0')",
                new Object[]{DB.genGlobalLongId(), 77L, VIEW, Q});
        String queue = "kd.base.bd.ctrl.orgchange_queue";
        assertEquals("dropped", ((java.util.Map<?, ?>) Start.mq(queue, "\"77\"")).get("outcome"));
        assertEquals(1, rows("select fid from t_bd_org_change_msg where fbid = 77").size());
        assertEquals("ack", ((java.util.Map<?, ?>) Start.mq(queue, "77")).get("outcome"));
        assertEquals(List.of(), rows("select fid from t_bd_org_change_msg where fbid = 77"));
    }
}
