/*
 * Replays failed assign sync records for the entity, then passes the same array to the next link.
 * getOpFilters limits the base query to the assign operation type. Each matching record is sent to
 * an assign consumer service created for the entity.
 */
package kd.bos.bd.ctsy.chain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bd.ctsy.pojo.SyncOpTypeEnum;
import kd.bos.bd.ctsy.service.CtsyAssignConsumerService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

/**
 * 控制策略同步分配补偿处理器
 */
public class CtsyAssignHandler extends BaseHandler {
    public CtsyAssignHandler(String entity, String numberField) {
        this.init(entity, numberField);
    }

    @Override
    public List<QFilter> getOpFilters() {
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(new QFilter("optype", "=", SyncOpTypeEnum.OP_ASSIGN.getOpType()));
        return filters;
    }

    @Override
    public void doHandler(DynamicObject[] dataArr) {
       // A null or empty array returns here without calling doNextHandler, so the rest of the
       // chain never runs.
       if(null == dataArr || dataArr.length == 0){
           return;
       }
        Map<Object, DynamicObject> assignRecord = querySynRecord(dataArr);
        if(!CollectionUtils.isEmpty(assignRecord)){
            // One service instance, bound to entity, is created per call and handles every
            // matching record in turn.
            CtsyAssignConsumerService service = new CtsyAssignConsumerService(entity);
            assignRecord.values().forEach(service::compensateAssign);
        }
        doNextHandler(dataArr);
    }
}
