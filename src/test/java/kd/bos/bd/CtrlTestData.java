/*
 * Data for the delete, strategy, restore, upgrade and refresh tests: view 6001 with control unit
 * 6100 at the root, control units 6110 and 6120 below it, and 6111 below 6110 that is none.
 * Records are created by an org with a control strategy, audited, each its own master; on the new
 * model they get their bits through BaseDataCommonService, on the old model a use row.
 */
package kd.bos.bd;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MessageQueues;

public final class CtrlTestData {

    public static final long VIEW = 6001L;
    public static final long A = 6100L;
    public static final long B = 6110L;
    public static final long C = 6120L;
    public static final long D = 6111L;

    private CtrlTestData() {
    }

    /** Starts the host and puts the view and its orgs in, once. */
    public static void start() {
        TestData.start(VIEW, new long[]{A, 0L, 1L}, new long[]{B, A, 1L}, new long[]{C, A, 1L}, new long[]{D, B, 0L});
    }

    /** The entity's default control strategy in view 6001; a solidify object turns solidify on. */
    public static DynamicObject strategy(String entity, String ctrlStrategy, boolean newModel, String solidifyObj) {
        return TestData.strategy(VIEW, entity, ctrlStrategy, newModel, solidifyObj);
    }

    /** Records of the org, given as number and strategy pairs, saved with their use relation. */
    public static Map<String, DynamicObject> records(String entity, boolean newModel, long createOrg, String... specs)
            throws Exception {
        Map<String, DynamicObject> records = new LinkedHashMap<>();
        for (int i = 0; i < specs.length; i += 2) {
            DynamicObject record = TestData.record(entity, specs[i], createOrg, specs[i + 1]);
            record.set("name", specs[i]);
            records.put(specs[i], record);
        }
        return save(entity, newModel, records);
    }

    /** A tree node created by 6100 under the parent (a root when null), not saved yet. */
    public static DynamicObject node(String entity, String number, DynamicObject parent, String ctrlStrategy) {
        DynamicObject node = TestData.record(entity, number, A, ctrlStrategy);
        node.set("parent", null == parent ? 0L : parent.getPkValue());
        node.set("longnumber", null == parent ? number : parent.getString("longnumber") + "." + number);
        node.set("level", null == parent ? 1 : parent.getInt("level") + 1);
        return node;
    }

    /** Saves new records with their creating org's use relation. */
    public static Map<String, DynamicObject> save(String entity, boolean newModel, Map<String, DynamicObject> records)
            throws Exception {
        TestData.save(entity, newModel, records.values().toArray(new DynamicObject[0]));
        if (newModel) {
            MessageQueues.awaitIdle();
        }
        return records;
    }

    /** Gives the org the use of the records: a bit on the new model, a use row on the old. */
    public static void assign(String entity, boolean newModel, long orgId, DynamicObject... records) throws Exception {
        if (newModel) {
            TestData.bits(entity, orgId, records);
            MessageQueues.awaitIdle();
        } else {
            for (DynamicObject record : records) {
                TestData.use(entity, record.getPkValue(), orgId);
            }
        }
    }
}
