/*
 * Extension implementations registered as service providers are found for their entity: by entity
 * id, or by a template in the entity's inherit path; an entity SPI outranks a template SPI, a
 * higher order wins, and an entity without any gets the default behaviour.
 */
package kd.bos.bd.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.annotation.BaseDataCtrlBusinessSPIParam;
import kd.bos.bd.ext.ChangeManageRightBusinessService;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.host.Host;

/**
 * The nested classes are the providers being looked up. Each carries BaseDataCtrlBusinessSPIParam,
 * which names entity ids or, with isTemplate, template numbers, along with an order. The tests ask
 * BaseDataBusinessServiceUtils for the sub-extension and change-manage-right services of
 * bd_exttest (matched by id), bd_exttest2 (matched through template bd_exttpl) and bd_exttpl
 * itself.
 */
class BaseDataBusinessServiceUtilsTest {

    @BeforeAll
    static void start() {
        // The host is started once so the registered providers can be loaded before any lookup.
        Host.start();
    }

    @Test
    void findsSubExtensionByEntityThenTemplate() {
        // bd_exttest matches EntitySubExt by id; bd_exttest2 has no entity provider, so the
        // template one answers.
        assertEquals(EntitySubExt.class, BaseDataBusinessServiceUtils.getBaseDataSubExtService("bd_exttest").getClass());
        assertEquals(TemplateSubExt.class, BaseDataBusinessServiceUtils.getBaseDataSubExtService("bd_exttest2").getClass());
        assertTrue(BaseDataBusinessServiceUtils.isEnableVersion("bd_exttest"));
        // The template entity is not matched by template providers (see the last check below), so
        // the default answers false.
        assertFalse(BaseDataBusinessServiceUtils.isEnableVersion("bd_exttpl"));
    }

    @Test
    void findsBusinessServiceByOrderEntityFirst() {
        // LowCmr (order 1) and HighCmr (order 5) both name bd_exttest; the higher order is chosen.
        assertEquals(HighCmr.class, BaseDataBusinessServiceUtils.getChangeManageRightService("bd_exttest").getClass());
        assertEquals(TemplateCmr.class, BaseDataBusinessServiceUtils.getChangeManageRightService("bd_exttest2").getClass());
        // A template provider is not applied to the template entity itself.
        assertFalse(BaseDataBusinessServiceUtils.getChangeManageRightService("bd_exttpl") instanceof TemplateCmr);
    }

    @BaseDataCtrlBusinessSPIParam(entityIds = "bd_exttest")
    public static class EntitySubExt implements IBaseDataSubExtService {
        @Override
        public boolean isEnableVersion(String entityId) {
            return true;
        }
    }

    @BaseDataCtrlBusinessSPIParam(isTemplate = true, templateNumbers = "bd_exttpl")
    public static class TemplateSubExt implements IBaseDataSubExtService {
    }

    @BaseDataCtrlBusinessSPIParam(entityIds = "bd_exttest", order = 1)
    public static class LowCmr extends ChangeManageRightBusinessService {
    }

    @BaseDataCtrlBusinessSPIParam(entityIds = "bd_exttest", order = 5)
    public static class HighCmr extends ChangeManageRightBusinessService {
    }

    @BaseDataCtrlBusinessSPIParam(isTemplate = true, templateNumbers = "bd_exttpl", order = 9)
    public static class TemplateCmr extends ChangeManageRightBusinessService {
    }
}
