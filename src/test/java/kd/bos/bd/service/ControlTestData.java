/*
 * Data for the cancel-assignment, transfer and toolbar tests: view 6001 with org 6100 at the root,
 * 6110 and 6120 below it and 6111 below 6110, all control units. Records are created by 6100,
 * each its own master unless made as a copy; an org gets a record on the old model through use
 * and assignment rows, on the new model through its bitmap.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ControlTestData {

    public static final long VIEW = 6001L;
    public static final long A = 6100L;
    public static final long B = 6110L;
    public static final long C = 6111L;
    public static final long D = 6120L;

    private static boolean started;

    private ControlTestData() {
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
        view.set("number", "bdview6001");
        view.set("treetype", "16");
        view.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{view});
        org(A, 0L, "6100", 1);
        org(B, A, "6100!6110", 2);
        org(C, B, "6100!6110!6111", 3);
        org(D, A, "6100!6120", 2);
    }

    private static void org(long id, long parent, String longNumber, int level) {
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
        structure.set("level", level);
        structure.set("isleaf", id == C || id == D);
        structure.set("enable", true);
        structure.set("isfreeze", false);
        SaveServiceHelper.save(new DynamicObject[]{org, structure});
    }

    /** The entity's default control strategy in view 6001, on the new (bitmap) model or the old one. */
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

    /** A new record of org A, its own master. */
    public static DynamicObject record(String entity, String number, String ctrlStrategy) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        long id = DB.genGlobalLongId();
        record.set("id", id);
        record.set("masterid", id);
        record.set("number", number);
        record.set("createorg", A);
        record.set("useorg", A);
        record.set("ctrlstrategy", ctrlStrategy);
        record.set("status", "C");
        record.set("enable", true);
        return record;
    }

    /** A tree node of org A under the given parent (null for a root). */
    public static DynamicObject node(String entity, String number, DynamicObject parent) {
        DynamicObject node = record(entity, number, "2");
        node.set("parent", null == parent ? null : parent.getPkValue());
        node.set("longnumber", null == parent ? number : parent.getString("longnumber") + "." + number);
        node.set("level", null == parent ? 1 : parent.getInt("level") + 1);
        node.set("isleaf", null != parent);
        return node;
    }

    /** Saves new records, usable by their creating orgs; their ids. */
    public static List<Long> save(String entity, boolean newModel, DynamicObject... records) throws Exception {
        List<Long> ids = new ArrayList<>(records.length);
        if (newModel) {
            BaseDataCommonService service = new BaseDataCommonService();
            service.generateBaseDataBitIndexAndSourceId(records, entity);
            SaveServiceHelper.save(records);
            service.handleNewCtrlData(records);
        } else {
            SaveServiceHelper.save(records);
        }
        for (DynamicObject record : records) {
            ids.add((Long) record.getPkValue());
            if (!newModel) {
                DB.execute(DBRoute.base, "insert into t_" + entity + "_U (fdataid, fuseorgid) values (?, ?)",
                        new Object[]{record.getPkValue(), record.getLong("createorg.id")});
            }
        }
        return ids;
    }

    /** Assigns saved records to an org, by org A on the old model. */
    public static void assign(String entity, boolean newModel, long orgId, Long... ids) throws Exception {
        if (newModel) {
            List<Integer> bits = new ArrayList<>(ids.length);
            QFilter[] filters = {new QFilter("id", "in", Arrays.asList(ids))};
            BusinessDataServiceHelper.loadFromCache(entity, "bitindex", filters).values()
                    .forEach(record -> bits.add(record.getInt("bitindex")));
            new BaseDataCommonService().saveOrUpdateRelBit(Map.of(orgId, bits), entity);
        } else {
            BaseDataServiceHelper.batchAssignWithDetail(entity, A, Arrays.asList(ids), List.of(orgId));
        }
    }

    /** The numbers of the records an org may use. */
    public static Set<String> usable(String entity, long orgId) {
        Set<String> numbers = new HashSet<>();
        BaseDataServiceHelper.queryBaseData(entity, orgId, new QFilter("id", ">", 0L), "number")
                .forEach(r -> numbers.add(r.getString("number")));
        return numbers;
    }
}
