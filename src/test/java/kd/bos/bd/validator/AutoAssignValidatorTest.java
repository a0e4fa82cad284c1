/*
 * The auto-assign plan limit as the host asks it (AutoAssignValidator.isAssignDataBeyondMaxNum):
 * in view 5002 control unit 5200 has 4000 control units below it and has created 5001 free
 * records. A plan that assigns them all to the orgs below 5200 goes beyond the old model's limit of
 * 20,000,000 record-org pairs; a filter condition on the detail that leaves 5000 records takes it
 * to the limit, which is not beyond it; the bitmap model has no limit. An entity without a control
 * view cannot be checked, and the manual check refuses an org assigning to itself.
 */
package kd.bos.bd.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.roaringbitmap.RoaringBitmap;

import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The fixture builds everything once. It creates a view whose root 5200 has 4000 control units
 * below it. It creates two entities with 5001 free records of the root each, one stored as use
 * rows and one as a bitmap. It adds a filter condition and three auto-assign plans, whose ids the
 * tests share as static fields. Each test then asks a new AutoAssignValidator about one plan or
 * one manual assignment.
 */
class AutoAssignValidatorTest {

    private static final String OLD = "bdtest_autoasg";
    private static final String NEW = "bdtest_autoasgnew";
    private static final long VIEW = 5002L;
    private static final long ROOT = 5200L;
    private static final int RECORDS = 5001;
    private static final int ORGS = 4000;
    private static long allPlan;
    private static long filteredPlan;
    private static long newModelPlan;

    @BeforeAll
    static void data() {
        Host.start();
        DB.execute(DBRoute.base, "insert into t_org_viewschema (fid, fnumber, ftreetype, fenable) values (?, ?, ?, ?)",
                new Object[]{VIEW, "bdview5002", "16", "1"});
        List<Object[]> orgs = new ArrayList<>();
        List<Object[]> structures = new ArrayList<>();
        // i runs from 0 to ORGS, giving 4001 orgs: the root at i = 0, and 4000 children with ids
        // 52,000,001 to 52,004,000.
        for (long i = 0; i <= ORGS; i++) {
            long id = i == 0 ? ROOT : 52_000_000L + i;
            orgs.add(new Object[]{id, "org" + id, "org" + id, "1", "C"});
            // Each child has parent ROOT, long number 5200!<id> and is a leaf; the root has parent
            // 0, long number 5200 and is not a leaf. All are control units, enabled and not
            // frozen.
            structures.add(new Object[]{id, id, VIEW, i == 0 ? 0L : ROOT, "1", i == 0 ? "5200" : "5200!" + id, i == 0 ? "0" : "1", "1", "0"});
        }
        DB.executeBatch(DBRoute.base, "insert into t_org_org (fid, fnumber, fname, fenable, fstatus) values (?, ?, ?, ?, ?)", orgs);
        DB.executeBatch(DBRoute.base, "insert into t_org_structure (fid, forgid, fviewid, fparentid, fisctrlunit, flongnumber, "
                + "fisleaf, fenable, fisfreeze) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", structures);
        records(OLD, false);
        records(NEW, true);
        // Condition 5201 excludes AA5001, so 5000 of the 5001 records meet it.
        DB.execute(DBRoute.base, "insert into t_bd_autoassignfilter (fid, ffilter) values (?, ?)", new Object[]{5201L, "number <> 'AA5001'"});
        // The plan ids are kept in static fields because the @BeforeAll method is static and runs
        // once.
        allPlan = plan(OLD, 0L);
        filteredPlan = plan(OLD, 5201L);
        newModelPlan = plan(NEW, 0L);
    }

    /** The entity's strategy in view 5002 and RECORDS free records AA1.. of ROOT, usable by it. */
    private static void records(String entity, boolean newModel) {
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("bd_bddefctrlstrtgy");
        strategy.set("basedataid", entity);
        strategy.set("ctrlview", VIEW);
        strategy.set("ctrlstrategy", "2");
        // upgradestatus "2" for the bitmap entity, the same value the model tasks set after an
        // upgrade.
        strategy.set("upgradestatus", newModel ? "2" : "0");
        strategy.set("checkstatus", newModel ? "0" : "1");
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        // The table name comes from the entity's alias; the use-row table is that name plus _U.
        String table = EntityMetadataCache.getDataEntityType(entity).getAlias();
        List<Object[]> rows = new ArrayList<>();
        List<Object[]> useRows = new ArrayList<>();
        RoaringBitmap bits = new RoaringBitmap();
        for (int i = 1; i <= RECORDS; i++) {
            long id = DB.genGlobalLongId();
            // Each record is its own master, created and used by ROOT, with strategy 2, status C,
            // enabled, and bit index i.
            rows.add(new Object[]{id, id, "AA" + i, ROOT, ROOT, "2", "C", "1", i});
            useRows.add(new Object[]{id, ROOT});
            // Bits 1 to 5001 match the fbitindex values, so the bitmap says ROOT uses every
            // record.
            bits.add(i);
        }
        DB.executeBatch(DBRoute.base, "insert into " + table + " (fid, fmasterid, fnumber, fcreateorgid, fuseorgid, fctrlstrategy, "
                + "fstatus, fenable, fbitindex) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", rows);
        // Each entity is written to only one store: a single bitmap row for ROOT, or one use row
        // per record.
        if (newModel) {
            BaseDataUseRelBit rel = new BaseDataUseRelBit();
            rel.setOrgId(ROOT);
            rel.setBit(bits);
            BaseDataUseRelUpdateEngine.insert(List.of(rel), entity);
        } else {
            DB.executeBatch(DBRoute.base, "insert into " + table + "_U (fdataid, fuseorgid) values (?, ?)", useRows);
        }
    }

    /** An enabled free-strategy plan of the entity: ROOT assigns to the orgs below it what meets the condition. */
    private static long plan(String entity, long filterConditionId) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("bd_autoassign");
        long id = DB.genGlobalLongId();
        plan.set("id", id);
        plan.set("basedata", entity);
        plan.set("ctrlstrategy", "2");
        plan.set("enable", true);
        DynamicObjectCollection details = plan.getDynamicObjectCollection("entryentity");
        DynamicObject detail = details.addNew();
        detail.set("assignorg", ROOT);
        // 0 for the plans without a condition; 5201 points at the row inserted in data().
        detail.set("filtercondition", filterConditionId);
        detail.set("useorg", ROOT);
        // containssub extends the detail to the orgs below ROOT.
        detail.set("containssub", true);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return id;
    }

    @Test
    void planOverTheOldModelLimitIsBeyondIt() {
        // 5001 records × 4000 orgs = 20,004,000 pairs, above 20,000,000.
        assertTrue(new AutoAssignValidator().isAssignDataBeyondMaxNum(OLD, allPlan));
    }

    @Test
    void filterConditionOfTheDetailTakesThePlanToTheLimitWhichIsNotBeyondIt() {
        // 5000 × 4000 = 20,000,000, equal to the limit and not beyond it; this also calls the
        // overload that takes a list of plan ids.
        assertFalse(new AutoAssignValidator().isAssignDataBeyondMaxNum(OLD, List.of(filteredPlan)));
    }

    @Test
    void bitmapModelHasNoLimit() {
        // The same 5001 records and 4000 orgs, but the bitmap entity reports false.
        assertFalse(new AutoAssignValidator().isAssignDataBeyondMaxNum(NEW, newModelPlan));
    }

    @Test
    void entityWithoutControlViewCannotBeChecked() {
        assertThrows(KDBizException.class, () -> new AutoAssignValidator().isAssignDataBeyondMaxNum("bdtest_noview", allPlan));
    }

    @Test
    void manualCheckRefusesAnOrgAssigningToItself() {
        // Falls back to 0 if AA7 is not found.
        long id = DB.query(DBRoute.base, "select fid from t_bdtest_autoasg where fnumber = 'AA7'", null, rs -> rs.next() ? rs.getLong(1) : 0L);
        // AA7 is assigned from ROOT to ROOT itself.
        BaseDataResponse response = new AutoAssignValidator().validateAssignData(OLD, ROOT, "bd", Set.of(id), Set.of(ROOT));
        assertFalse(response.isSuccess());
        // The result maps data id to target org to message, and the message starts with the record
        // number AA7.
        assertEquals(Map.of(id, Map.of(ROOT, "AA7：分配组织不能将数据分配给自己。")), response.getResult());
    }
}
