/*
 * Replays failed individualization sync records for the entity, then forwards the same array to
 * the next link. getOpFilters narrows the base query to the individualization operation type.
 * Unlike the assign handler, the consumer service here is created without the entity.
 */
package kd.bos.bd.ctsy.chain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bd.ctsy.pojo.SyncOpTypeEnum;
import kd.bos.bd.ctsy.service.CtsyIndividualizeConsumerService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

/**
 * 控制策略同步个性化补偿处理器
 */
public class CtsyIndividualizeHandler extends BaseHandler {
    public CtsyIndividualizeHandler(String entity, String numberField) {
        this.init(entity, numberField);
    }

    @Override
    public List<QFilter> getOpFilters() {
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(new QFilter("optype", "=", SyncOpTypeEnum.OP_INDIVIDUALIZATION.getOpType()));
        return filters;
    }

    @Override
    public void doHandler(DynamicObject[] dataArr) {
        // A null or empty array returns here before doNextHandler, so any later links are skipped.
        if(null == dataArr || dataArr.length == 0){
            return;
        }
        Map<Object, DynamicObject> records = querySynRecord(dataArr);
        if(!CollectionUtils.isEmpty(records)){
            // A single service handles every matched record, and it is created only when at least
            // one failed record exists.
            CtsyIndividualizeConsumerService service = new CtsyIndividualizeConsumerService();
            records.values().forEach(service::compensateIndividualize);
        }
        doNextHandler(dataArr);
    }
}
