/*
 * Individualizing records of org 7100 that are assigned to 7110, for 7110: on the old model the
 * copies take the originals' place in 7110's use rows, on the new model in its bitmap, and belong
 * to 7110; the validator refuses a record already individualized for the org, and an empty id set.
 */
package kd.bos.bd.service;

import static kd.bos.bd.service.IndividualizeTestData.A;
import static kd.bos.bd.service.IndividualizeTestData.B;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.roaringbitmap.RoaringBitmap;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.validator.BaseDataIndividualizeValidator;
import kd.bos.bd.validator.FreeStrategyIndividualizeValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * The records and strategies are set up once for the whole class, so each test uses its own number
 * prefix (IO, FO, IN, FN, VO) to keep its records apart from the others.
 */
class IndividualizeServiceTest {

    private static final String OLD = "bdtest_ivold";
    private static final String NEW = "bdtest_ivnew";

    @BeforeAll
    static void data() {
        IndividualizeTestData.start();
        IndividualizeTestData.strategy(OLD, false);
        IndividualizeTestData.strategy(NEW, true);
    }

    /** Copies made for B of the given originals, keyed by original (master) id. */
    private static Map<Long, DynamicObject> copies(String entity, List<Long> originals) {
        Map<Long, DynamicObject> copies = new HashMap<>();
        // Originals are their own masters and were created by A, so the createorg filter keeps
        // only B's copies; the map assumes one copy per original, since a second copy would
        // overwrite the first.
        QFilter[] filters = {new QFilter("masterid", "in", originals), new QFilter("createorg", "=", B)};
        for (DynamicObject row : QueryServiceHelper.query(entity, "id, masterid, number, sourcedata, srcindex, bitindex, useorg, org", filters)) {
            copies.put(row.getLong("masterid"), row);
        }
        return copies;
    }

    /** Ids among the given numbers that org B may use. */
    private static Set<Long> usableByB(String entity, String prefix) {
        // queryBaseData with B returns only the records B may use; because copies keep their
        // original's number, the prefix matches both originals and copies.
        Set<Long> ids = new HashSet<>();
        BaseDataServiceHelper.queryBaseData(entity, B, new QFilter("number", "like", prefix + "%"), "id")
                .forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    /**
     * Checks one copy per original, each used by B and none reusing an original's id, and that for
     * the prefix B may now use exactly the copies, with the originals dropped.
     */
    private static void assertOldModelCopies(String prefix, List<Long> originals) {
        Map<Long, DynamicObject> copies = copies(OLD, originals);
        assertEquals(originals.size(), copies.size());
        Set<Long> copyIds = new HashSet<>();
        copies.values().forEach(c -> copyIds.add(c.getLong("id")));
        copies.values().forEach(c -> assertEquals(B, c.getLong("useorg")));
        assertTrue(originals.stream().noneMatch(copyIds::contains));
        assertEquals(copyIds, usableByB(OLD, prefix));
    }

    @Test
    void oldModelCopiesTakeTheUseRows() throws Exception {
        // Two records with strategy "2", each assigned to B through a use row.
        List<Long> ids = IndividualizeTestData.records(OLD, false, "IO", 2, "2");
        BaseDataResponse response = new IndividualizeService(OLD).individualize(B, "bd", new HashSet<>(ids));
        assertTrue(response.isSuccess(), response.getErrorMsg());
        assertOldModelCopies("IO", ids);

        List<Long> free = IndividualizeTestData.records(OLD, false, "FO", 2, "2");
        // The free-strategy path returns a map of failures by id instead of a response; an empty
        // map means every record was copied.
        Map<Long, String> failed = new IndividualizeService(OLD).executeIndividualizeOnFreeStrategy(B, "bd",
                new HashSet<>(free), null);
        assertTrue(failed.isEmpty(), failed.toString());
        assertOldModelCopies("FO", free);
    }

    @Test
    void newModelCopiesTakeTheBits() throws Exception {
        // IN records are made with strategy "1" and FN with "2", so both paths run on the bitmap
        // model.
        List<Long> ids = IndividualizeTestData.records(NEW, true, "IN", 2, "1");
        List<Long> free = IndividualizeTestData.records(NEW, true, "FN", 2, "2");
        assertTrue(new IndividualizeService(NEW).individualize(B, "bd", new HashSet<>(ids)).isSuccess());
        assertTrue(new IndividualizeService(NEW).executeIndividualizeOnFreeStrategy(B, "bd", new HashSet<>(free), null)
                .isEmpty());

        // B's bitmap after both runs: each original's bit should be cleared and each copy's bit
        // set.
        RoaringBitmap bBits = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(Set.of(B), NEW).get(B).getBit();
        for (List<Long> originals : List.of(ids, free)) {
            Map<Long, DynamicObject> copies = copies(NEW, originals);
            assertEquals(2, copies.size());
            for (Long original : originals) {
                DynamicObject copy = copies.get(original);
                // The original's bitindex is read so it can be compared with the copy's srcindex
                // and looked up in B's bitmap.
                int originalBit = QueryServiceHelper.queryOne(NEW, "bitindex", new QFilter("id", "=", original).toArray())
                        .getInt("bitindex");
                assertEquals(original, copy.getLong("sourcedata"));
                assertEquals(originalBit, copy.getInt("srcindex"));
                assertFalse(bBits.contains(originalBit));
                assertTrue(bBits.contains(copy.getInt("bitindex")));
                assertEquals(B, copy.getLong("org"));
            }
        }
        Set<Long> copyIds = new HashSet<>();
        copies(NEW, ids).values().forEach(c -> copyIds.add(c.getLong("id")));
        // Only the IN copies are checked against what B may use.
        assertEquals(copyIds, usableByB(NEW, "IN"));
        // the copies count as individualized data of their originals
        assertEquals(new HashSet<>(ids), new BaseDataCustomService(NEW).selectCustomDataIds(NEW, ids));
    }

    @Test
    void validatorRefusesIndividualizedAndEmpty() throws Exception {
        // VO1 is individualized first, and VO2 is left as it is.
        List<Long> ids = IndividualizeTestData.records(OLD, false, "VO", 2, "2");
        String masterId = BaseDataServiceHelper.getMasterIdPropName(OLD);
        assertTrue(new IndividualizeService(OLD).individualize(B, "bd", Set.of(ids.get(0))).isSuccess());

        BaseDataIndividualizeValidator validator = new BaseDataIndividualizeValidator(OLD, masterId);
        // Validating both fails, and the message names only the already individualized VO1.
        BaseDataResponse again = validator.validateIndividualize(B, "bd", new HashSet<>(ids));
        assertFalse(again.isSuccess());
        assertTrue(again.getErrorMsg().contains("VO1"), again.getErrorMsg());
        assertFalse(again.getErrorMsg().contains("VO2"), again.getErrorMsg());
        assertTrue(validator.validateIndividualize(B, "bd", Set.of(ids.get(1))).isSuccess());
        assertEquals("dataIds is empty", validator.validateIndividualize(B, "bd", new HashSet<>()).getErrorMsg());
        // the record's own creator cannot individualize it
        assertFalse(validator.validateIndividualize(A, "bd", Set.of(ids.get(1))).isSuccess());

        // the free-strategy validator drops the individualized record and keeps the other
        FreeStrategyIndividualizeValidator free = new FreeStrategyIndividualizeValidator(OLD, masterId);
        // Passed as a mutable set because the validator removes the failed ids from it, yet it
        // still reports success.
        Set<Long> remaining = new HashSet<>(ids);
        assertTrue(free.validateIndividualize(B, "bd", remaining).isSuccess());
        assertEquals(Set.of(ids.get(1)), remaining);
        assertEquals(Set.of(ids.get(0)), free.getIndividualizeFailMap().keySet());
    }
}
