/*
 * Decides whether data-rule strict control applies to an entity and records the decision on a
 * trace span when the span is realtime. A blank entity number, or an entity not in strong control
 * mode, always gets strict control. A strong-control entity gets it only when its cached
 * bd_bddefctrlstrtgy row, matched on basedataid, exists and has dr_strict_control_enable set.
 */
package kd.bos.bd.ext.impl;

import kd.bos.bd.common.BaseDataCommon;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ext.IDataRuleStrictCtrlExt;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataRuleStrictCtrlExtImpl implements IDataRuleStrictCtrlExt {

    @Override
    public boolean needStrictCtrl(String entityNum) {

        try (EntityTraceSpan span = EntityTracer.create("DataRuleStrictCtrlExtImpl", "needStrictCtrl")) {

            if (span.isRealtime()){
                span.addLocaleTag("entityNum", entityNum);
            }
            //非强管控模式的实体，仍然走严格控制。
            if (StringUtils.isNotBlank(entityNum) && BaseDataCommon.isStrongControlMode(entityNum)) {
                //走强管控
                QFilter[] filter = {new QFilter("basedataid", "=", entityNum)};
                // The row is loaded from cache, not straight from the database. If no strategy row
                // exists, the method returns false and strict control is off for this entity.
                DynamicObject config = BusinessDataServiceHelper
                        .loadSingleFromCache("bd_bddefctrlstrtgy", "dr_strict_control_enable", filter);
                if (span.isRealtime()){
                    span.addLocaleTag("config", config);
                }
                //强管控模式下, 控制模型为非强管控，不处理
                return config != null && config.getBoolean("dr_strict_control_enable");
            }
            if (span.isRealtime()){
                span.addLocaleTag("needStrictCtrl", "true");
            }
            return true;
        }
    }
}
