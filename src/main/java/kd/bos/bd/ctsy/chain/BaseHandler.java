/*
 * Forms a chain of responsibility that replays failed control-strategy sync records for an entity.
 * Builder links handlers head to tail through next() and returns the head, and each doHandler
 * passes the same array on through doNextHandler. querySynRecord loads the FAIL-status rows of
 * ctsy_ctrlstrategy_sync that match the entity and the data numbers, narrowed by each subclass's
 * getOpFilters. init must run before querySynRecord, because that query reads entity and
 * numberField.
 */
package kd.bos.bd.ctsy.chain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class BaseHandler {
    String entity;
    String numberField = "number";
    private BaseHandler next;


    void init(String entity, String numberField) {
        this.entity = entity;
        this.numberField = numberField;
    }

    public void next(BaseHandler next){
        this.next = next;
    }

    Map<Object, DynamicObject> querySynRecord(DynamicObject[] dataArr){
        List<String> numbers = new ArrayList<>(dataArr.length);
        // Each element's numberField value is collected without removing duplicates, which the
        // "in" filter tolerates.
        Arrays.stream(dataArr).forEach(e -> numbers.add(e.getString(numberField)));
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("dataentryentity.number", "in", numbers));
        filters.add(new QFilter("entityid", "=", entity));
        // Only records whose sync previously failed are selected for compensation.
        filters.add(new QFilter("syncstatus", "=", CtsyRecordSyncStatus.FAIL.getStatus()));

        // A subclass may return null, in which case no operation-type narrowing is applied.
        List<QFilter> opFilters = getOpFilters();
        if(null != opFilters){
            filters.addAll(opFilters);
        }
        return  BusinessDataServiceHelper.loadFromCache("ctsy_ctrlstrategy_sync", filters.toArray(new QFilter[]{}));
    }

    public abstract List<QFilter> getOpFilters();

    public abstract void doHandler(DynamicObject[] dataArr);

    void doNextHandler(DynamicObject[] dataArr){
        if(null != next){
            next.doHandler(dataArr);
        }
    }

    public static class Builder{
        private BaseHandler head;
        private BaseHandler tail;
        /**
         * The first call sets both head and tail, and later calls append after the tail; build()
         * returns null if no handler was ever added.
         */
        public Builder addHandler(BaseHandler handler){
            if(null == head){
                tail = handler;
                head = handler;
            }else{
                tail.next(handler);
                tail = handler;
            }
            return this;
        }

        public BaseHandler build(){
            return head;
        }
    }

}
