/*
 * The model tasks as the scheduler runs them. The upgrade takes an old-model entity to bitmaps
 * after repairing its use rows; the restorer takes a bitmap entity back to use rows; the automatic
 * upgrade does the upgrade on a new tenant, one that started at version 6.0 or later, and turns its
 * own schedule off.
 */
package kd.bos.bd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.CtrlTestData;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each test builds entities with CtrlTestData, runs one model task directly, and reads the outcome
 * back. status() reads upgradestatus from the entity's default strategy. usable() collects the ids
 * that the base-data filter lets an org see. Tests compare those id sets before and after rather
 * than reading storage rows, except where a column is queried directly. The tasks are subclassed
 * only to keep the custom data they report.
 */
class ModelUpgradeTaskTest {

    @BeforeAll
    static void data() {
        CtrlTestData.start();
    }

    /**
     * Builds the base-data filter for the org and collects each matching id as a Long, so results
     * compare with the Set.of(...) of primary keys.
     */
    private static Set<Object> usable(String entity, long orgId) {
        Set<Object> ids = new HashSet<>();
        QueryServiceHelper.query(entity, "id", new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(entity, orgId)})
                .forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    /**
     * The tests expect "2" after an upgrade and "1" after a restore.
     */
    private static String status(String entity) {
        return QueryServiceHelper.queryOne("bd_bddefctrlstrtgy", "upgradestatus",
                new QFilter("basedataid", "=", entity).toArray()).getString("upgradestatus");
    }

    @Test
    void theUpgradeRepairsTheUseRowsAndBuildsTheBitmaps() throws Exception {
        String entity = "bdtest_iupg";
        DynamicObject config = CtrlTestData.strategy(entity, "1", false, null);
        Map<String, DynamicObject> r = CtrlTestData.records(entity, false, CtrlTestData.A, "U1", "1", "U2", "1");
        // B is assigned both records; the copy below is assigned to B as well.
        CtrlTestData.assign(entity, false, CtrlTestData.B, r.get("U1"), r.get("U2"));
        // 6110 individualized U1 but still has a use row of U1 itself; U3 lacks its creator's use row
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entity);
        // The copy shares U1's master id and is created by B, so it stands for B's individualized
        // U1.
        copy.set("id", DB.genGlobalLongId());
        copy.set("masterid", r.get("U1").getPkValue());
        copy.set("number", "U1");
        copy.set("createorg", CtrlTestData.B);
        copy.set("ctrlstrategy", "1");
        copy.set("status", "C");
        DynamicObject u3 = BusinessDataServiceHelper.newDynamicObject(entity);
        u3.set("id", DB.genGlobalLongId());
        // U3 is its own master, created by A.
        u3.set("masterid", u3.getPkValue());
        u3.set("number", "U3");
        u3.set("createorg", CtrlTestData.A);
        u3.set("ctrlstrategy", "1");
        u3.set("status", "C");
        // U2 is individualized by an org outside the view's tree as well
        DynamicObject outside = BusinessDataServiceHelper.newDynamicObject(entity);
        outside.set("id", DB.genGlobalLongId());
        outside.set("masterid", r.get("U2").getPkValue());
        outside.set("number", "U2");
        outside.set("createorg", 6999L);
        outside.set("ctrlstrategy", "1");
        outside.set("status", "C");
        // The three rows are saved directly through SaveServiceHelper.
        SaveServiceHelper.save(new DynamicObject[]{copy, u3, outside});
        CtrlTestData.assign(entity, false, CtrlTestData.B, copy);

        Map<String, Object> reported = new HashMap<>();
        // putAll keeps the latest values, so after the second run "message" holds that run's text.
        ModelUpgradeTask task = new ModelUpgradeTask() {
            @Override
            public void feedbackCustomdata(Map<String, Object> customData) {
                reported.putAll(customData);
            }
        };
        // The upgrade takes the primary key of the strategy, not the entity id.
        task.execute(RequestContext.get(), Map.of("config_pk", config.getPkValue()));

        assertEquals(true, reported.get("success"), String.valueOf(reported.get("message")));
        assertEquals("2", status(entity));
        // A sees U1, U2 and U3, including U3 through its repaired creator row.
        assertEquals(Set.of(r.get("U1").getPkValue(), r.get("U2").getPkValue(), u3.getPkValue()), usable(entity, CtrlTestData.A));
        // B sees its own copy in place of U1, and the original U2.
        assertEquals(Set.of(copy.getPkValue(), r.get("U2").getPkValue()), usable(entity, CtrlTestData.B));
        // a copy whose org has no parent in the tree takes the original as its source
        assertEquals(r.get("U2").getPkValue(), DB.query(DBRoute.base, "select fsourcedataid from t_bdtest_iupg where fid = ?",
                new Object[]{outside.getPkValue()}, rs -> rs.next() ? rs.getLong(1) : null));
        // an upgraded entity is not upgraded again
        task.execute(RequestContext.get(), Map.of("config_pk", config.getPkValue()));
        // The second run reports only this message key; success is not checked again.
        assertEquals("ModelUpgradeTask_10", reported.get("message"));
    }

    @Test
    void theRestorerWritesTheUseRowsBackFromTheBitmaps() throws Exception {
        String entity = "bdtest_irest";
        // The same flag true goes to strategy, records and assign for this entity.
        CtrlTestData.strategy(entity, "1", true, null);
        Map<String, DynamicObject> r = CtrlTestData.records(entity, true, CtrlTestData.A, "R1", "1", "R2", "1");
        CtrlTestData.assign(entity, true, CtrlTestData.B, r.get("R2"));

        Map<String, Object> reported = new HashMap<>();
        new BaseDataModelRestorerTask() {
            @Override
            public void feedbackCustomdata(Map<String, Object> customData) {
                reported.putAll(customData);
            }
        }.execute(RequestContext.get(), Map.of("entity", entity));

        assertEquals(true, reported.get("success"), String.valueOf(reported.get("message")));
        // "1" after the restore, against "2" after an upgrade.
        assertEquals("1", status(entity));
        assertEquals(Set.of(r.get("R1").getPkValue(), r.get("R2").getPkValue()), usable(entity, CtrlTestData.A));
        assertEquals(Set.of(r.get("R2").getPkValue()), usable(entity, CtrlTestData.B));
        // fisassign and the assigning org are joined as text, so the expected value is "1"
        // followed by A's id.
        String assignedBy = DB.query(DBRoute.base, "select fisassign, fassignorgid from t_bdtest_irestUseReg where fuseorgid = ?",
                new Object[]{CtrlTestData.B}, rs -> rs.next() ? rs.getString(1) + rs.getLong(2) : null);
        assertEquals("1" + CtrlTestData.A, assignedBy);
    }

    @Test
    void theAutomaticUpgradeUpgradesOnANewTenantAndStopsItsSchedule() throws Exception {
        String entity = "bdtest_iauto";
        DynamicObject config = CtrlTestData.strategy(entity, "1", false, null);
        config.set("checkstatus", "0");
        SaveServiceHelper.save(new DynamicObject[]{config});
        Map<String, DynamicObject> r = CtrlTestData.records(entity, false, CtrlTestData.A, "W1", "1");
        // A schedule row for the task to switch off; after the run, its two columns read "n" and
        // "0".
        DB.execute(DBRoute.base, "insert into t_sch_schedule (fid, frepeatmode, fstatus) values ('31G7/04245HL', 'd', '1')");
        // Marks the tenant as initialized at 6.0, which counts as new; the row is deleted in
        // finally so the version test starts without it.
        DB.execute(DBRoute.base, "insert into t_bas_default_params (fid, fparam_key, fparam_value) "
                + "values (11536202212195552, 'cosmic_initial_version_6', '6.0')");
        try {
            new BaseDataAutoUpgradeTask().execute(RequestContext.get(), Map.of());
        } finally {
            DB.execute(DBRoute.base, "delete from t_bas_default_params where fid = 11536202212195552");
        }

        assertEquals("2", status(entity));
        assertEquals(Set.of(r.get("W1").getPkValue()), usable(entity, CtrlTestData.A));
        String schedule = DB.query(DBRoute.base, "select frepeatmode, fstatus from t_sch_schedule where fid = '31G7/04245HL'",
                rs -> rs.next() ? rs.getString(1) + rs.getString(2) : null);
        assertEquals("n0", schedule);
    }

    @Test
    void aTenantIsNewWhenItStartedAtTheFeatureVersionOrLater() {
        Map<String, Boolean> isNew = new HashMap<>();
        // 5.9 is below 6.0 and 6.1 is above; 6.0.1 checks a third version part, which also counts
        // as later.
        for (String initial : new String[]{"5.9", "6.1", "6.0.1"}) {
            // The fid is fixed, so each pass must delete its row before the next insert.
            DB.execute(DBRoute.base, "insert into t_bas_default_params (fid, fparam_key, fparam_value) "
                    + "values (11536202212195552, 'cosmic_initial_version_6', ?)", new Object[]{initial});
            try {
                isNew.put(initial, BaseDataCommonService.isNewTenantByFeatureOfCosmic("6.0"));
            } finally {
                DB.execute(DBRoute.base, "delete from t_bas_default_params where fid = 11536202212195552");
            }
        }
        assertEquals(Map.of("5.9", false, "6.1", true, "6.0.1", true), isNew);
    }
}
