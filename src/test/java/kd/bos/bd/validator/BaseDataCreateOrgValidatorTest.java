/*
 * Create-org check of bd_createorgsample, controlled on view 9301: org 9310 is a control unit
 * named in the strategy's create orgs, 9320 is named too but no control unit, 9340 is a control
 * unit that the strategy leaves out, 9330 is not on the view. The user holds the new-permission
 * on all orgs (the permission stand-in grants).
 */
package kd.bos.bd.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The fixture writes view 9301 and its orgs straight into the org tables. It then saves the
 * entity's default strategy, a data view on 9301, and a control strategy naming 9310 and 9320 as
 * create orgs. validateNewPerm is called for one org, giving a response whose error message
 * explains a refusal, and for a set of orgs, giving one response per org. Each refused org is
 * expected to fail a different check.
 */
class BaseDataCreateOrgValidatorTest {

    private static final String ENTITY = "bd_createorgsample";

    @BeforeAll
    static void data() {
        Host.start();
        DB.execute(DBRoute.base, "insert into t_org_viewschema (fid, fnumber) values (9301, 't9301')");
        // Each pair is an org id and its control-unit flag; -1 means the org gets no structure
        // row, so it is not on the view.
        long[][] orgs = {{9310, 1}, {9320, 0}, {9330, -1}, {9340, 1}};
        for (long[] org : orgs) {
            DB.execute(DBRoute.base, "insert into t_org_org (fid, fnumber, fname, fenable) values (?, ?, ?, '1')",
                    new Object[]{org[0], "o" + org[0], "o" + org[0]});
            if (org[1] >= 0) {
                // 9310 is the root with parent 0, and the others hang under it; fisctrlunit stores
                // the flag as text.
                DB.execute(DBRoute.base, "insert into t_org_structure (fid, forgid, fviewid, fparentid, fisctrlunit, fenable)"
                        + " values (?, ?, 9301, ?, ?, '1')", new Object[]{org[0], org[0], org[0] == 9310 ? 0 : 9310, String.valueOf(org[1])});
            }
        }
        DynamicObject def = BusinessDataServiceHelper.newDynamicObject("bd_bddefctrlstrtgy");
        def.set("basedataid", ENTITY);
        def.set("ctrlview", 9301L);
        save(def);
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject("bd_basedataview");
        view.set("basedata", ENTITY);
        view.set("ctrlview", 9301L);
        save(view);
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("bd_bdctrlstrtgy");
        strategy.set("basedataview", view);
        // Two create-org entries; 9340 is not among them.
        strategy.getDynamicObjectCollection("entryentity").addNew().set("createorg", 9310L);
        strategy.getDynamicObjectCollection("entryentity").addNew().set("createorg", 9320L);
        save(strategy);
    }

    private static void save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    @Test
    void controlUnitNamedByTheStrategyMayCreate() {
        // 9310 is on the view, is a control unit and is a named create org, so it passes with no
        // message.
        BaseDataResponse response = BaseDataCreateOrgValidator.validateNewPerm(ENTITY, "bd", 9310L);
        assertTrue(response.isSuccess());
        assertNull(response.getErrorMsg());
    }

    @Test
    void orgsThatMayNotCreateAreRefused() {
        // outside the view: with permission on all orgs, the permission list is the view's orgs
        assertEquals("o9330：没有“bd_createorgsample”新增的权限。",
                BaseDataCreateOrgValidator.validateNewPerm(ENTITY, "bd", 9330L).getErrorMsg());
        // 9340 is an enabled control unit on the view, but it is not a create org.
        assertEquals("组织“o9340”不允许创建基础数据，请联系管理员在“基础数据管控策略”的“控制规则”处添加创建组织。",
                BaseDataCreateOrgValidator.validateNewPerm(ENTITY, "bd", 9340L).getErrorMsg());
        // 9320 is a named create org but fails the control-unit check; the app id here is
        // nosuchapp.
        assertEquals("o9320：创建组织不是控制视图上的管控单元，不能新增数据，请先设置为管控单元。",
                BaseDataCreateOrgValidator.validateNewPerm(ENTITY, "nosuchapp", 9320L).getErrorMsg());
        // an entity without a control view takes any org
        assertTrue(BaseDataCreateOrgValidator.validateNewPerm("bd_cfgsample", "bd", 9330L).isSuccess());
    }

    @Test
    void batchKeepsTheFirstFailureOfEachOrg() {
        // The batch form takes a set of orgs and a flag, true here and false in the last check.
        Map<Long, BaseDataResponse> responses = BaseDataCreateOrgValidator.validateNewPerm(ENTITY, "bd",
                Set.of(9310L, 9320L, 9330L, 9340L), true);
        assertTrue(responses.get(9310L).isSuccess());
        // In the batch, 9330 gets the not-on-view message, not the permission message that the
        // single call gives.
        assertEquals("o9330：控制视图上不存在该组织，不能新增。", responses.get(9330L).getErrorMsg());
        assertEquals("组织“o9340”不允许创建基础数据，请联系管理员在“基础数据管控策略”的“控制规则”处添加创建组织。",
                responses.get(9340L).getErrorMsg());
        assertEquals("o9320：创建组织不是控制视图上的管控单元，不能新增数据，请先设置为管控单元。",
                responses.get(9320L).getErrorMsg());
        // An empty entity id fails the org with the parameter message before any org check runs.
        assertEquals("参数“entityId”为空。", BaseDataCreateOrgValidator.validateNewPerm("", "bd",
                Set.of(9310L), false).get(9310L).getErrorMsg());
    }
}
