/*
 * Data for the delete, strategy, restore, upgrade and refresh tests: view 6001 with control unit
 * 6100 at the root, control units 6110 and 6120 below it, and 6111 below 6110 that is none.
 * Records are created by an org with a control strategy, audited, each its own master; on the new
 * model they get their bits through BaseDataCommonService, on the old model a use row.
 */
package kd.bos.bd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.MessageQueues;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class CtrlTestData {

    public static final long VIEW = 6001L;
    public static final long A = 6100L;
    public static final long B = 6110L;
    public static final long C = 6120L;
    public static final long D = 6111L;

    private static boolean started;

    private CtrlTestData() {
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
        org(A, 0L, true, "6100", 1);
        org(B, A, true, "6100!6110", 2);
        org(C, A, true, "6100!6120", 2);
        org(D, B, false, "6100!6110!6111", 3);
    }

    private static void org(long id, long parent, boolean ctrlUnit, String longNumber, int level) {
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
        structure.set("level", level);
        structure.set("isleaf", D == id || C == id);
        structure.set("enable", true);
        structure.set("isfreeze", false);
        SaveServiceHelper.save(new DynamicObject[]{org, structure});
    }

    /** The entity's default control strategy in view 6001; a solidify object turns solidify on. */
    public static DynamicObject strategy(String entity, String ctrlStrategy, boolean newModel, String solidifyObj) {
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("bd_bddefctrlstrtgy");
        strategy.set("basedataid", entity);
        strategy.set("ctrlview", VIEW);
        strategy.set("ctrlstrategy", ctrlStrategy);
        strategy.set("upgradestatus", newModel ? "2" : "0");
        strategy.set("checkstatus", newModel ? "0" : "1");
        strategy.set("solidifyobj", solidifyObj);
        strategy.set("enablesolidify", null != solidifyObj);
        strategy.set("solidifystatus", "0");
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        return strategy;
    }

    /** Records of the org, given as number and strategy pairs, saved with their use relation. */
    public static Map<String, DynamicObject> records(String entity, boolean newModel, long createOrg, String... specs)
            throws Exception {
        Map<String, DynamicObject> records = new LinkedHashMap<>();
        for (int i = 0; i < specs.length; i += 2) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
            long id = DB.genGlobalLongId();
            record.set("id", id);
            record.set("masterid", id);
            record.set("number", specs[i]);
            record.set("name", specs[i]);
            record.set("createorg", createOrg);
            record.set("useorg", createOrg);
            record.set("ctrlstrategy", specs[i + 1]);
            record.set("status", "C");
            record.set("enable", true);
            records.put(specs[i], record);
        }
        return save(entity, newModel, records);
    }

    /** A tree node created by 6100 under the parent (a root when null), not saved yet. */
    public static DynamicObject node(String entity, String number, DynamicObject parent, String ctrlStrategy) {
        DynamicObject node = BusinessDataServiceHelper.newDynamicObject(entity);
        long id = DB.genGlobalLongId();
        node.set("id", id);
        node.set("masterid", id);
        node.set("number", number);
        node.set("parent", null == parent ? 0L : parent.getPkValue());
        node.set("longnumber", null == parent ? number : parent.getString("longnumber") + "." + number);
        node.set("level", null == parent ? 1 : parent.getInt("level") + 1);
        node.set("createorg", A);
        node.set("useorg", A);
        node.set("ctrlstrategy", ctrlStrategy);
        node.set("status", "C");
        node.set("enable", true);
        return node;
    }

    /** Saves new records with their creating org's use relation. */
    public static Map<String, DynamicObject> save(String entity, boolean newModel, Map<String, DynamicObject> records)
            throws Exception {
        DynamicObject[] array = records.values().toArray(new DynamicObject[0]);
        if (newModel) {
            BaseDataCommonService service = new BaseDataCommonService();
            service.generateBaseDataBitIndexAndSourceId(array, entity);
            SaveServiceHelper.save(array);
            service.handleNewCtrlData(array);
            MessageQueues.awaitIdle();
        } else {
            SaveServiceHelper.save(array);
            for (DynamicObject record : array) {
                use(entity, record, record.getDynamicObject("createorg").getPkValue());
            }
        }
        return records;
    }

    /** Gives the org the use of the records: a bit on the new model, a use row on the old. */
    public static void assign(String entity, boolean newModel, long orgId, DynamicObject... records) throws Exception {
        if (newModel) {
            List<Integer> bits = new ArrayList<>(records.length);
            for (DynamicObject record : records) {
                bits.add(record.getInt("bitindex"));
            }
            new BaseDataCommonService().saveOrUpdateRelBit(Map.of(orgId, bits), entity);
            MessageQueues.awaitIdle();
        } else {
            for (DynamicObject record : records) {
                use(entity, record, orgId);
            }
        }
    }

    private static void use(String entity, DynamicObject record, Object orgId) {
        DB.execute(DBRoute.base, "insert into t_" + entity + "_U (fdataid, fuseorgid) values (?, ?)",
                new Object[]{record.getPkValue(), orgId});
    }
}
