/*
 * Data for the individualize tests: view 7001 with org 7100 at the root and the control units 7110
 * and 7120 below it. Records are created by 7100, each its own master, and assigned to 7110: on
 * the old model through use rows, on the new model through bits.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class IndividualizeTestData {

    public static final long VIEW = 7001L;
    public static final long A = 7100L;
    public static final long B = 7110L;
    public static final long C = 7120L;

    private static boolean started;

    private IndividualizeTestData() {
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
        view.set("number", "bdview7001");
        view.set("treetype", "16");
        view.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{view});
        org(A, 0L, "7100");
        org(B, A, "7100!7110");
        org(C, A, "7100!7120");
    }

    private static void org(long id, long parent, String longNumber) {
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
        structure.set("isctrlunit", true);
        structure.set("longnumber", longNumber);
        structure.set("isleaf", parent != 0L);
        structure.set("enable", true);
        structure.set("isfreeze", false);
        SaveServiceHelper.save(new DynamicObject[]{org, structure});
    }

    /** The entity's default control strategy in view 7001, on the new (bitmap) model or the old one. */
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

    /** Records numbered prefix1..prefixN created by org A with the given strategy, usable by A and assigned to B. */
    public static List<Long> records(String entity, boolean newModel, String prefix, int count, String ctrlStrategy)
            throws Exception {
        DynamicObject[] records = new DynamicObject[count];
        for (int i = 0; i < count; i++) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
            long id = DB.genGlobalLongId();
            record.set("id", id);
            record.set("masterid", id);
            record.set("number", prefix + (i + 1));
            record.set("createorg", A);
            record.set("useorg", A);
            record.set("ctrlstrategy", ctrlStrategy);
            record.set("status", "C");
            record.set("enable", true);
            records[i] = record;
        }
        return save(entity, newModel, records);
    }

    /** Saves new records of org A and assigns them to B; their ids. */
    public static List<Long> save(String entity, boolean newModel, DynamicObject[] records) throws Exception {
        List<Long> ids = new ArrayList<>(records.length);
        if (newModel) {
            BaseDataCommonService service = new BaseDataCommonService();
            service.generateBaseDataBitIndexAndSourceId(records, entity);
            SaveServiceHelper.save(records);
            service.handleNewCtrlData(records);
            List<Integer> bits = new ArrayList<>(records.length);
            for (DynamicObject record : records) {
                bits.add(record.getInt("bitindex"));
                ids.add((Long) record.getPkValue());
            }
            service.saveOrUpdateRelBit(Map.of(B, bits), entity);
        } else {
            SaveServiceHelper.save(records);
            String table = "t_" + entity;
            for (DynamicObject record : records) {
                ids.add((Long) record.getPkValue());
                for (long org : new long[]{A, B}) {
                    DB.execute(DBRoute.base, "insert into " + table + "_U (fdataid, fuseorgid) values (?, ?)",
                            new Object[]{record.getPkValue(), org});
                }
            }
        }
        return ids;
    }
}
