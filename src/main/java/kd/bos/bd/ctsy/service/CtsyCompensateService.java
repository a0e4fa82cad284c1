/*
 * After data is saved on a sub-tenant, the data is passed through a handler chain, first
 * CtsyAssignHandler and then CtsyIndividualizeHandler, both built for the same entity and number
 * field. On a non-sub-tenant it does nothing. Any Throwable is logged, never rethrown, so the
 * caller continues.
 */
package kd.bos.bd.ctsy.service;

import kd.bos.bd.ctsy.chain.BaseHandler;
import kd.bos.bd.ctsy.chain.CtsyAssignHandler;
import kd.bos.bd.ctsy.chain.CtsyIndividualizeHandler;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 跨租户数据域管控 业务补偿
 */
public class CtsyCompensateService {

    private static final Log LOGGER = LogFactory.getLog(CtsyCompensateService.class);

    public void compensate(String entity, DynamicObject[] dataArr) {
       if (!CtsyCommonService.ifCurrentIsSubTenant()) {
            return;
        }
        try {
            // Entities whose master id points elsewhere are matched by "masterid.number". All
            // others, and a blank entity, use "number".
            String numberField = StringUtils.isNotBlank(entity) && BaseDataCommonService.isOtherMasterIdType(entity) ? "masterid.number" : "number";
            BaseHandler.Builder builder = new BaseHandler.Builder();
            builder.addHandler(new CtsyAssignHandler(entity, numberField))
                    .addHandler(new CtsyIndividualizeHandler(entity, numberField));
            builder.build().doHandler(dataArr);
        } catch (Throwable e) {
            LOGGER.error("数据保存后，补偿处理数据分配和个性化的分发失败.", e);
        }

    }

}
