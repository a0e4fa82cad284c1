/*
 * The import's control check as the import host calls it before saving: each record of the batch
 * either gets what it lacks (control strategy, use org) and stays in the saved part, or gets the
 * message of the rule it breaks and is left out.
 */
package kd.bos.bd.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.CtrlTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mulimport.extplugin.MulImportCtrlBaseDataResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Both entities get the same strategy arguments once for the whole class. Records from both tests
 * stay in the shared store, so each test uses its own numbers (K0 to K4, and PA/PS).
 */
class BaseDataCtrlImportExtValidatorTest {

    private static final String FLAT = "bdtest_iimp";
    private static final String TREE = "bdtest_iimptree";

    @BeforeAll
    static void data() {
        // start has to run before strategy, which registers each entity's control strategy. Code
        // "1" is the value the first test later expects the validator to write into a passing
        // record.
        CtrlTestData.start();
        CtrlTestData.strategy(FLAT, "1", true, null);
        CtrlTestData.strategy(TREE, "1", true, null);
    }

    /**
     * Builds an unsaved record with a new global id. ctrlstrategy and useorg stay empty, so any
     * value found there later was written by the validator.
     */
    private static DynamicObject row(String entity, String number, Long createOrg) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", DB.genGlobalLongId());
        row.set("number", number);
        // A null org leaves createorg empty, which is how K2 breaks the rule that a creating org
        // is required. Otherwise the org is loaded as a bos_org record rather than set as a bare
        // id.
        row.set("createorg", null == createOrg ? null : BusinessDataServiceHelper.loadSingle(createOrg, "bos_org"));
        return row;
    }

    /**
     * Keys each rejected record's message by its number. Two rejected records with the same number
     * would keep only one message, so each batch uses distinct numbers.
     */
    private static Map<String, String> messages(MulImportCtrlBaseDataResult result) {
        Map<String, String> messages = new HashMap<>();
        result.getErrorMessage2DynamicObjectMap().forEach((row, message) -> messages.put(row.getString("number"), message));
        return messages;
    }

    @Test
    void eachRecordGetsTheMessageOfTheRuleItBreaks() throws Exception {
        // K0 is saved first, created by A, so the batch can carry an edit of an existing record.
        DynamicObject saved = CtrlTestData.records(FLAT, true, CtrlTestData.A, "K0", "1").get("K0");
        DynamicObject good = row(FLAT, "K1", CtrlTestData.A);
        DynamicObject moved = row(FLAT, "K0", CtrlTestData.B);
        // The batch row gets the saved record's key but B instead of A as creating org. That makes
        // it a change of creating org, which the import refuses.
        moved.set("id", saved.getPkValue());
        // Of the four records, only K1 (creating org A) should pass. K2 has no org, K0 changes its
        // org, and K3 names D, for which no creating org with rights is found.
        DynamicObject[] rows = {good, row(FLAT, "K2", null), moved, row(FLAT, "K3", CtrlTestData.D)};

        MulImportCtrlBaseDataResult result = new BaseDataCtrlImportExtValidator().validateBeforeBaseDataImport(rows);

        // The passing record comes back as the same instance, filled in place, so the asserts on
        // good read what the validator wrote: strategy "1" as set up for FLAT, and A as use org.
        assertEquals(1, result.getRightDynamicObjectArr().length);
        assertEquals(good, result.getRightDynamicObjectArr()[0]);
        assertEquals("1", good.getString("ctrlstrategy"));
        assertEquals(CtrlTestData.A, good.getDynamicObject("useorg").getPkValue());
        assertEquals(Map.of("K2", "请填写创建组织信息。",
                "K0", "导入不支持修改创建组织，请使用“管理权转让”功能。",
                "K3", "找不到有权创建的业务组织，请检查功能权限或控制规则是否配置正确。"), messages(result));

        // a creating org disabled in the control view is named
        DB.execute(DBRoute.base, "update t_org_structure set fenable = '0' where fid = ?", new Object[]{CtrlTestData.D});
        // D is re-enabled in finally, so a failing assert does not leave it disabled for other
        // tests using the same store.
        try {
            DynamicObject[] disabled = {row(FLAT, "K4", CtrlTestData.D)};
            // Run as a batch of its own, so the disabled org is K4's only fault. The org's name in
            // the message is "org" followed by D's id.
            assertEquals(Map.of("K4", "组织“org" + CtrlTestData.D + "”为禁用/封存状态。"),
                    messages(new BaseDataCtrlImportExtValidator().validateBeforeBaseDataImport(disabled)));
        } finally {
            DB.execute(DBRoute.base, "update t_org_structure set fenable = '1' where fid = ?", new Object[]{CtrlTestData.D});
        }
    }

    @Test
    void aTreeRecordNeedsAParentItsOrgMayUse() throws Exception {
        // Two roots: PA under strategy "1" and PS under strategy "6", which the expected message
        // calls shared.
        Map<String, DynamicObject> roots = CtrlTestData.save(TREE, true, Map.of("PA", CtrlTestData.node(TREE, "PA", null, "1"),
                "PS", CtrlTestData.node(TREE, "PS", null, "6")));
        DynamicObject underAssign = row(TREE, "PA.X", CtrlTestData.B);
        // Parents are reloaded from the store by key, so the validator sees the saved roots rather
        // than the objects passed to save.
        underAssign.set("parent", BusinessDataServiceHelper.loadSingle(roots.get("PA").getPkValue(), TREE));
        DynamicObject underShare = row(TREE, "PS.Y", CtrlTestData.B);
        underShare.set("parent", BusinessDataServiceHelper.loadSingle(roots.get("PS").getPkValue(), TREE));

        MulImportCtrlBaseDataResult result = new BaseDataCtrlImportExtValidator()
                .validateBeforeBaseDataImport(new DynamicObject[]{underAssign, underShare});

        // Both children are refused. B has no right to use PA, and under PS's shared strategy
        // every level must have the same creating org, which B's child breaks.
        assertEquals(0, result.getRightDynamicObjectArr().length);
        assertEquals(Map.of("PA.X", "创建组织“org6110”，没有上级“PA”的使用权。",
                "PS.Y", "“共享” 型策略下，所有层级的创建组织必须相同。"), messages(result));
    }
}
