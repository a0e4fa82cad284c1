/*
 * Extension implementations registered as service providers are found for their entity: by entity
 * id, or by a template in the entity's inherit path; an entity SPI outranks a template SPI, a
 * higher order wins, and an entity without any gets the default behaviour, whose duplicate-number
 * check finds the records whose number another record of the org already has.
 */
package kd.bos.bd.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.annotation.BaseDataCtrlBusinessSPIParam;
import kd.bos.bd.ext.ChangeManageRightBusinessService;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BaseDataBusinessServiceUtilsTest {

    @BeforeAll
    static void start() {
        Host.start();
    }

    @Test
    void findsSubExtensionByEntityThenTemplate() {
        assertEquals(EntitySubExt.class, BaseDataBusinessServiceUtils.getBaseDataSubExtService("bd_exttest").getClass());
        assertEquals(TemplateSubExt.class, BaseDataBusinessServiceUtils.getBaseDataSubExtService("bd_exttest2").getClass());
        assertTrue(BaseDataBusinessServiceUtils.isEnableVersion("bd_exttest"));
        assertFalse(BaseDataBusinessServiceUtils.isEnableVersion("bd_exttpl"));
    }

    @Test
    void findsBusinessServiceByOrderEntityFirst() {
        assertEquals(HighCmr.class, BaseDataBusinessServiceUtils.getChangeManageRightService("bd_exttest").getClass());
        assertEquals(TemplateCmr.class, BaseDataBusinessServiceUtils.getChangeManageRightService("bd_exttest2").getClass());
        assertFalse(BaseDataBusinessServiceUtils.getChangeManageRightService("bd_exttpl") instanceof TemplateCmr);
    }

    @Test
    void defaultServiceFindsNumbersTakenInOrg() {
        Object orgX = save("bos_org", "NSV-X", null, null).getPkValue();
        Object orgT = save("bos_org", "NSV-T", null, null).getPkValue();
        DynamicObject taken = save("bd_sample", "NSV-1", orgX, null);
        save("bd_sample", "NSV-1", orgT, null);
        DynamicObject copied = save("bd_sample", "NSV-2", orgX, null);
        // 个性化数据（同一主档）不算重复
        save("bd_sample", "NSV-2", orgT, copied.getPkValue());
        List<Long> ids = Arrays.asList((Long) taken.getPkValue(), (Long) copied.getPkValue());
        assertEquals(Collections.singletonList(taken.getPkValue()),
                BaseDataBusinessServiceUtils.getChangeManageRightService("bd_sample").numberSameValidate("bd_sample", (Long) orgT, ids));
    }

    private static DynamicObject save(String entity, String number, Object orgId, Object masterId) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        data.set("number", number);
        if (null != orgId) {
            data.set("createorg", orgId);
        }
        SaveServiceHelper.save(new DynamicObject[]{data});
        if (null != orgId) {
            data.set("masterid", null == masterId ? data.getPkValue() : masterId);
            SaveServiceHelper.save(new DynamicObject[]{data});
        }
        return data;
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
