/*
 * Data for the cancel-assignment, transfer and toolbar tests: view 6501 with org 6600 at the root,
 * 6610 and 6620 below it and 6611 below 6610, all control units. Records are created by 6600,
 * each its own master unless made as a copy; an org gets a record on the old model through use
 * and assignment rows, on the new model through its bitmap.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.TestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class ControlTestData {

    public static final long VIEW = 6501L;
    public static final long A = 6600L;
    public static final long B = 6610L;
    public static final long C = 6611L;
    public static final long D = 6620L;

    private ControlTestData() {
    }

    /** Starts the host and puts the view and its orgs in, once. */
    public static void start() {
        TestData.start(VIEW, new long[]{A, 0L, 1L}, new long[]{B, A, 1L}, new long[]{C, B, 1L}, new long[]{D, A, 1L});
    }

    /** The entity's default control strategy in view 6501, on the new (bitmap) model or the old one. */
    public static void strategy(String entity, boolean newModel) {
        TestData.strategy(VIEW, entity, "2", newModel, null);
    }

    /** A new record of org A, its own master. */
    public static DynamicObject record(String entity, String number, String ctrlStrategy) {
        return TestData.record(entity, number, A, ctrlStrategy);
    }

    /** A tree node of org A under the given parent (null for a root). */
    public static DynamicObject node(String entity, String number, DynamicObject parent) {
        DynamicObject node = record(entity, number, "2");
        node.set("parent", null == parent ? null : parent.getPkValue());
        node.set("longnumber", null == parent ? number : parent.getString("longnumber") + "." + number);
        node.set("level", null == parent ? 1 : parent.getInt("level") + 1);
        node.set("isleaf", null != parent);
        return node;
    }

    /** Saves new records, usable by their creating orgs; their ids. */
    public static List<Long> save(String entity, boolean newModel, DynamicObject... records) throws Exception {
        return TestData.save(entity, newModel, records);
    }

    /** Assigns saved records to an org, by org A on the old model. */
    public static void assign(String entity, boolean newModel, long orgId, Long... ids) throws Exception {
        if (newModel) {
            List<Integer> bits = new ArrayList<>(ids.length);
            QFilter[] filters = {new QFilter("id", "in", Arrays.asList(ids))};
            BusinessDataServiceHelper.loadFromCache(entity, "bitindex", filters).values()
                    .forEach(record -> bits.add(record.getInt("bitindex")));
            new BaseDataCommonService().saveOrUpdateRelBit(Map.of(orgId, bits), entity);
        } else {
            BaseDataServiceHelper.batchAssignWithDetail(entity, A, Arrays.asList(ids), List.of(orgId));
        }
    }

    /** The numbers of the records an org may use. */
    public static Set<String> usable(String entity, long orgId) {
        return TestData.usable(entity, orgId, new QFilter("id", ">", 0L));
    }
}
