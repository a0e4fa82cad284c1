/*
 * The permission host asks its registered strict-control extensions, among them the module's
 * DataRuleStrictCtrlExtImpl, whether data rules apply strictly to an entity. With the app's strict
 * mode 2 (blacklist), a blacklisted entity is strongly controlled and follows the
 * dr_strict_control_enable switch of its default strategy row (off when there is none); any other
 * entity stays strict.
 */
package kd.bos.bd.ext.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.permission.api.ext.DataRuleStrictCtrlExtHelper;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Before each test, strict mode 2 is stored and the entity is blacklisted. After each test, both
 * are removed along with any strategy row a test saved, so no state leaks between tests.
 */
class DataRuleStrictCtrlExtImplTest {

    private static final String ENTITY = "bd_drstricttest";

    @BeforeEach
    void strictModeBlacklist() {
        Host.start();
        // The parameter row is stored under the org that the parameter service reports as its
        // root.
        long rootOrg = ((IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class)).getParamRootOrgId();
        DB.execute(DBRoute.base, "insert into t_host_appparam (fappid, forgid, fkey, fvalue) values (?, ?, ?, ?)",
                new Object[]{"83bfebc8000037ac", rootOrg, "datarule_strictmode", "2"});
        DynamicObject black = BusinessDataServiceHelper.newDynamicObject("perm_drctrl_blacklist");
        black.set("form", ENTITY);
        SaveServiceHelper.save(new DynamicObject[]{black});
    }

    /**
     * Deleting the strategy rows matters because strongControlFollowsStrategySwitch starts by
     * expecting no strategy row for the entity.
     */
    @AfterEach
    void clear() {
        DB.execute(DBRoute.base, "delete from t_host_appparam where fkey = ?", new Object[]{"datarule_strictmode"});
        DeleteServiceHelper.delete("perm_drctrl_blacklist", new QFilter("form", "=", ENTITY).toArray());
        DeleteServiceHelper.delete("bd_bddefctrlstrtgy", new QFilter("basedataid", "=", ENTITY).toArray());
    }

    @Test
    void strongControlFollowsStrategySwitch() {
        // The entity is blacklisted but has no default strategy row yet, so strict control is off.
        assertFalse(DataRuleStrictCtrlExtHelper.needStrictCtrl(ENTITY));
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("bd_bddefctrlstrtgy");
        strategy.set("basedataid", ENTITY);
        strategy.set("dr_strict_control_enable", true);
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        // With the switch saved as true, the blacklisted entity becomes strict.
        assertTrue(DataRuleStrictCtrlExtHelper.needStrictCtrl(ENTITY));
        strategy.set("dr_strict_control_enable", false);
        // Saving the same object again with the switch off makes the check answer false once more.
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        assertFalse(DataRuleStrictCtrlExtHelper.needStrictCtrl(ENTITY));
    }

    @Test
    void otherEntitiesStayStrict() {
        // bd_sample is not on the blacklist, so it stays strict whatever strategy rows exist.
        assertTrue(DataRuleStrictCtrlExtHelper.needStrictCtrl("bd_sample"));
    }
}
