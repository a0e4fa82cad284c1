/*
 * Set-up shared by the test data helpers: a control view with its orgs, an entity's default
 * control strategy in a view, and records created by an org, saved with the use relation of their
 * creating org (a use row on the old model, a bit on the new one). Each helper brings its own view
 * and org ids, which must not collide: the tests share one in-memory database.
 */
package kd.bos.bd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class TestData {

    private static final Set<Long> VIEWS = new HashSet<>();

    private TestData() {
    }

    /**
     * Starts the host and puts the view in with its orgs, once per view. Each org is given parents
     * first as {id, parent id (0 for the root), 1 for a control unit or 0}; long numbers, levels and
     * leaves follow from the parents.
     */
    public static synchronized void start(long viewId, long[]... orgs) {
        Host.start();
        if (!VIEWS.add(viewId)) {
            return;
        }
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
        view.set("id", viewId);
        view.set("number", "bdview" + viewId);
        view.set("treetype", "16");
        view.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{view});
        Map<Long, String> longNumbers = new HashMap<>();
        Set<Long> parents = new HashSet<>();
        for (long[] org : orgs) {
            parents.add(org[1]);
        }
        for (long[] org : orgs) {
            long id = org[0];
            String longNumber = (0L == org[1] ? "" : longNumbers.get(org[1]) + "!") + id;
            longNumbers.put(id, longNumber);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_org");
            row.set("id", id);
            row.set("number", "org" + id);
            row.set("name", "org" + id);
            row.set("enable", true);
            row.set("status", "C");
            DynamicObject structure = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
            structure.set("id", id);
            structure.set("org", id);
            structure.set("view", viewId);
            structure.set("parent", org[1]);
            structure.set("isctrlunit", 1L == org[2]);
            structure.set("longnumber", longNumber);
            structure.set("level", longNumber.split("!").length);
            structure.set("isleaf", !parents.contains(id));
            structure.set("enable", true);
            structure.set("isfreeze", false);
            SaveServiceHelper.save(new DynamicObject[]{row, structure});
        }
    }

    /** The entity's default control strategy in the view; a solidify object turns solidify on. */
    public static DynamicObject strategy(long viewId, String entity, String ctrlStrategy, boolean newModel,
            String solidifyObj) {
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("bd_bddefctrlstrtgy");
        strategy.set("basedataid", entity);
        strategy.set("ctrlview", viewId);
        strategy.set("ctrlstrategy", ctrlStrategy);
        strategy.set("upgradestatus", newModel ? "2" : "0");
        strategy.set("checkstatus", newModel ? "0" : "1");
        strategy.set("solidifyobj", solidifyObj);
        strategy.set("enablesolidify", null != solidifyObj);
        strategy.set("solidifystatus", "0");
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        return strategy;
    }

    /** A record numbered number, created and used by the org with the strategy, audited and enabled, its own master; not saved. */
    public static DynamicObject record(String entity, String number, long orgId, String ctrlStrategy) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        long id = DB.genGlobalLongId();
        record.set("id", id);
        record.set("masterid", id);
        record.set("number", number);
        record.set("createorg", orgId);
        record.set("useorg", orgId);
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
                use(entity, record.getPkValue(), record.getDynamicObject("createorg").getPkValue());
            }
        }
        for (DynamicObject record : records) {
            ids.add((Long) record.getPkValue());
        }
        return ids;
    }

    /** A use row of the record for the org (old model). */
    public static void use(String entity, Object id, Object orgId) {
        DB.execute(DBRoute.base, "insert into t_" + entity + "_U (fdataid, fuseorgid) values (?, ?)",
                new Object[]{id, orgId});
    }

    /** Gives the org the bits of the saved records (new model). */
    public static void bits(String entity, long orgId, DynamicObject... records) throws Exception {
        List<Integer> bits = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            bits.add(record.getInt("bitindex"));
        }
        new BaseDataCommonService().saveOrUpdateRelBit(Map.of(orgId, bits), entity);
    }

    /** The numbers of the records matching the filter that the org may use. */
    public static Set<String> usable(String entity, long orgId, QFilter filter) {
        Set<String> numbers = new HashSet<>();
        BaseDataServiceHelper.queryBaseData(entity, orgId, filter, "number").forEach(r -> numbers.add(r.getString("number")));
        return numbers;
    }
}
