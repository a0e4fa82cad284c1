/*
 * Data for the individualize tests: view 7001 with org 7100 at the root and the control units 7110
 * and 7120 below it. Records are created by 7100, each its own master, and assigned to 7110: on
 * the old model through use rows, on the new model through bits.
 */
package kd.bos.bd.service;

import java.util.List;

import kd.bos.bd.TestData;
import kd.bos.dataentity.entity.DynamicObject;

public final class IndividualizeTestData {

    public static final long VIEW = 7001L;
    public static final long A = 7100L;
    public static final long B = 7110L;
    public static final long C = 7120L;

    private IndividualizeTestData() {
    }

    /** Starts the host and puts the view and its orgs in, once. */
    public static void start() {
        TestData.start(VIEW, new long[]{A, 0L, 1L}, new long[]{B, A, 1L}, new long[]{C, A, 1L});
    }

    /** The entity's default control strategy in view 7001, on the new (bitmap) model or the old one. */
    public static void strategy(String entity, boolean newModel) {
        TestData.strategy(VIEW, entity, "2", newModel, null);
    }

    /** Records numbered prefix1..prefixN created by org A with the given strategy, usable by A and assigned to B. */
    public static List<Long> records(String entity, boolean newModel, String prefix, int count, String ctrlStrategy)
            throws Exception {
        DynamicObject[] records = new DynamicObject[count];
        for (int i = 0; i < count; i++) {
            records[i] = TestData.record(entity, prefix + (i + 1), A, ctrlStrategy);
        }
        return save(entity, newModel, records);
    }

    /** Saves new records of org A and assigns them to B; their ids. */
    public static List<Long> save(String entity, boolean newModel, DynamicObject[] records) throws Exception {
        List<Long> ids = TestData.save(entity, newModel, records);
        if (newModel) {
            TestData.bits(entity, B, records);
        } else {
            for (Long id : ids) {
                TestData.use(entity, id, B);
            }
        }
        return ids;
    }
}
