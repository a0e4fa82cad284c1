/*
 * Data for the assign tests: view 5001 with control unit 5100 at the root, control units 5110 and
 * 5120 below it, control unit 5111 below 5110, and 5130 below 5100, which is no control unit.
 * Records are created by an org and usable by it: on the old model through a use row, on the new
 * model through its bit.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class AssignTestData {

    public static final long VIEW = 5001L;
    public static final long A = 5100L;
    public static final long B = 5110L;
    public static final long B1 = 5111L;
    public static final long C = 5120L;
    public static final long D = 5130L;

    private static boolean started;

    private AssignTestData() {
    }

    /** Starts the host and puts the view and its orgs in, once. */
    public static synchronized void start() {
        Host.start();
        if (started) {
            return;
        }
        started = true;
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
        view.set("id", VIEW);
        view.set("number", "bdview5001");
        view.set("treetype", "16");
        view.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{view});
        org(A, 0L, true, "5100");
        org(B, A, true, "5100!5110");
        org(B1, B, true, "5100!5110!5111");
        org(C, A, true, "5100!5120");
        org(D, A, false, "5100!5130");
    }

    private static void org(long id, long parent, boolean ctrlUnit, String longNumber) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", id);
        org.set("number", "org" + id);
        org.set("name", "org" + id);
        org.set("enable", true);
        org.set("status", "C");
        DynamicObject structure = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        structure.set("id", id);
        structure.set("org", id);
        structure.set("view", VIEW);
        structure.set("parent", parent);
        structure.set("isctrlunit", ctrlUnit);
        structure.set("longnumber", longNumber);
        structure.set("isleaf", id != A && id != B);
        structure.set("enable", true);
        structure.set("isfreeze", false);
        SaveServiceHelper.save(new DynamicObject[]{org, structure});
    }

    /** The entity's default control strategy in view 5001, on the new (bitmap) model or the old one. */
    public static void strategy(String entity, boolean newModel) {
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("bd_bddefctrlstrtgy");
        strategy.set("basedataid", entity);
        strategy.set("ctrlview", VIEW);
        strategy.set("ctrlstrategy", "2");
        strategy.set("upgradestatus", newModel ? "2" : "0");
        strategy.set("checkstatus", newModel ? "0" : "1");
        strategy.set("enablesolidify", false);
        SaveServiceHelper.save(new DynamicObject[]{strategy});
    }

    /** A record numbered number, created and used by org with the strategy, audited and enabled, its own master; not saved. */
    public static DynamicObject record(String entity, String number, long org, String ctrlStrategy) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        long id = DB.genGlobalLongId();
        record.set("id", id);
        record.set("masterid", id);
        record.set("number", number);
        record.set("createorg", org);
        record.set("useorg", org);
        record.set("ctrlstrategy", ctrlStrategy);
        record.set("status", "C");
        record.set("enable", true);
        return record;
    }

    /** Saves new records, each usable by its creating org; their ids. */
    public static List<Long> save(String entity, boolean newModel, DynamicObject... records) throws Exception {
        List<Long> ids = new ArrayList<>(records.length);
        if (newModel) {
            BaseDataCommonService service = new BaseDataCommonService();
            service.generateBaseDataBitIndexAndSourceId(records, entity);
            SaveServiceHelper.save(records);
            service.handleNewCtrlData(records);
        } else {
            SaveServiceHelper.save(records);
            for (DynamicObject record : records) {
                DB.execute(DBRoute.base, "insert into t_" + entity + "_U (fdataid, fuseorgid) values (?, ?)",
                        new Object[]{record.getPkValue(), record.getLong("createorg")});
            }
        }
        for (DynamicObject record : records) {
            ids.add((Long) record.getPkValue());
        }
        return ids;
    }

    /** The numbers of the records of the entity (with that number prefix) that the org may use. */
    public static List<String> usable(String entity, long orgId, String prefix) {
        List<String> numbers = new ArrayList<>();
        QFilter[] filters = {new QFilter("number", "like", prefix + "%"), BaseDataServiceHelper.getBaseDataFilter(entity, orgId)};
        QueryServiceHelper.query(entity, "number", filters, "number").forEach(r -> numbers.add(r.getString("number")));
        return numbers;
    }

    /** Sets an app parameter of the base-data app for the run, or removes it (null). */
    public static void param(String key, String value) {
        DB.execute(DBRoute.base, "delete from t_host_appparam where fkey = ?", new Object[]{key});
        if (value != null) {
            DB.execute(DBRoute.base, "insert into t_host_appparam (fappid, forgid, fkey, fvalue) values (?, ?, ?, ?)",
                    new Object[]{"83bfebc8000037ac", 100000L, key, value});
        }
    }
}
