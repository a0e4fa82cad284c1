/*
 * The delete operation as the host runs it: the registered delete check, the host's reference
 * check, the delete, and the use relations going with the records. Org 6100 creates the records;
 * the operating org is given as the createOrg option.
 */
package kd.bos.bd.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.roaringbitmap.RoaringBitmap;

import kd.bos.bd.CtrlTestData;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Operations;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each test saves fresh records and passes their keys to Operations.run. The answer holds "done"
 * (the deleted keys) and "errors" (each key mapped to its messages). One record's failure does not
 * stop the others in the same run.
 */
class BaseDataDeleteValidatorTest {

    private static final String NEW = "bdtest_idel";
    private static final String OLD = "bdtest_idelold";
    private static final String TREE = "bdtest_ideltree";
    /**
     * Passes A, the org that creates the records in these tests, as the operating org.
     */
    private static final Map<String, Object> BY_A = Map.of("createOrg", CtrlTestData.A);

    @BeforeAll
    static void data() {
        CtrlTestData.start();
        // NEW and TREE use the flag true and OLD uses false. The tests show the two models:
        // per-org use bits (bitindex in a bitmap) for true, and rows in a _U table for false.
        CtrlTestData.strategy(NEW, "1", true, null);
        CtrlTestData.strategy(OLD, "1", false, null);
        CtrlTestData.strategy(TREE, "1", true, null);
    }

    private static Object id(Map<String, DynamicObject> records, String number) {
        return records.get(number).getPkValue();
    }

    private static boolean exists(String entity, Object id) {
        return QueryServiceHelper.exists(entity, new QFilter("id", "=", id).toArray());
    }

    /**
     * The answer map holds values of mixed types, so the errors entry needs an unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static Map<Object, List<String>> errors(Map<String, Object> answer) {
        return (Map<Object, List<String>>) answer.get("errors");
    }

    @Test
    void deleteTakesTheBitsOfTheRecordsItDeletes() throws Exception {
        // D2 is then assigned to B, and that is what blocks its delete. D1 under strategy "1" and
        // D3 under "7" are not assigned and are deleted.
        Map<String, DynamicObject> r = CtrlTestData.records(NEW, true, CtrlTestData.A, "D1", "1", "D2", "1", "D3", "7");
        CtrlTestData.assign(NEW, true, CtrlTestData.B, r.get("D2"));

        Map<String, Object> answer = Operations.run(NEW, "delete", List.of(id(r, "D1"), id(r, "D2"), id(r, "D3")), BY_A);

        // Set.copyOf makes the compare ignore the order of done.
        assertEquals(Set.of(id(r, "D1"), id(r, "D3")), Set.copyOf((List<?>) answer.get("done")));
        assertEquals(List.of("数据已被分配，不允许删除。"), errors(answer).get(id(r, "D2")));
        assertTrue(exists(NEW, id(r, "D2")));
        assertFalse(exists(NEW, id(r, "D1")));
        // A's use bitmap is read after the delete. The bits of D1 and D3 are gone, while D2's bit
        // stays because D2 was not deleted. The bit indexes come from the records as returned by
        // records().
        RoaringBitmap bit = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(Set.of(CtrlTestData.A), NEW)
                .get(CtrlTestData.A).getBit();
        assertFalse(bit.contains(r.get("D1").getInt("bitindex")));
        assertFalse(bit.contains(r.get("D3").getInt("bitindex")));
        assertTrue(bit.contains(r.get("D2").getInt("bitindex")));
    }

    @Test
    void deleteOnTheOldModelTakesTheUseRows() throws Exception {
        Map<String, DynamicObject> r = CtrlTestData.records(OLD, false, CtrlTestData.A, "O1", "7");

        Operations.run(OLD, "delete", List.of(id(r, "O1")), BY_A);

        assertFalse(exists(OLD, id(r, "O1")));
        // The query answers true when any use row still names O1.
        boolean used = DB.query(DBRoute.base, "select 1 from t_bdtest_idelold_U where fdataid = ?",
                new Object[]{id(r, "O1")}, rs -> rs.next());
        assertFalse(used);
    }

    @Test
    void anIndividualizedRecordStays() throws Exception {
        Map<String, DynamicObject> r = CtrlTestData.records(NEW, true, CtrlTestData.A, "I1", "2");
        // The copy points masterid and sourcedata at I1 and is created by B under strategy "2".
        // Its existence is what blocks the delete of I1.
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(NEW);
        copy.set("id", DB.genGlobalLongId());
        copy.set("masterid", id(r, "I1"));
        copy.set("sourcedata", id(r, "I1"));
        copy.set("number", "I1");
        // createorg is set here as a bare id, not a loaded org record.
        copy.set("createorg", CtrlTestData.B);
        copy.set("ctrlstrategy", "2");
        SaveServiceHelper.save(new DynamicObject[]{copy});

        Map<String, Object> answer = Operations.run(NEW, "delete", List.of(id(r, "I1")), BY_A);

        assertEquals(List.of("当前数据存在个性化数据，不允许删除。"), errors(answer).get(id(r, "I1")));
        assertTrue(exists(NEW, id(r, "I1")));
    }

    @Test
    void withoutTheOperatingOrgNothingIsDeleted() throws Exception {
        Map<String, DynamicObject> r = CtrlTestData.records(NEW, true, CtrlTestData.A, "N1", "7");

        // With no createOrg option, the check refuses the record with the text
        // BaseDataDeleteValidator_3 and nothing is deleted.
        Map<String, Object> answer = Operations.run(NEW, "delete", List.of(id(r, "N1")), Map.of());

        assertEquals(List.of("BaseDataDeleteValidator_3"), errors(answer).get(id(r, "N1")));
        assertTrue(exists(NEW, id(r, "N1")));
    }

    @Test
    void onlyTheCreatingOrgDeletes() throws Exception {
        Map<String, DynamicObject> r = CtrlTestData.records(NEW, true, CtrlTestData.A, "C1", "7");

        // B operates on a record that A created, so the check refuses it and the message names B's
        // org.
        Map<String, Object> answer = Operations.run(NEW, "delete", List.of(id(r, "C1")), Map.of("createOrg", CtrlTestData.B));

        assertEquals(List.of("组织“org6110”不是基础数据的创建组织，不允许删除。"), errors(answer).get(id(r, "C1")));
        assertTrue(exists(NEW, id(r, "C1")));
    }

    @Test
    void aTreeNodeStaysWhileAChildOfItIsReferenced() throws Exception {
        // P has children C1 and C2. Q is a separate root, disabled before the save.
        DynamicObject p = CtrlTestData.node(TREE, "P", null, "1");
        DynamicObject c1 = CtrlTestData.node(TREE, "C1", p, "1");
        DynamicObject c2 = CtrlTestData.node(TREE, "C2", p, "1");
        DynamicObject q = CtrlTestData.node(TREE, "Q", null, "1");
        q.set("enable", false);
        CtrlTestData.save(TREE, true, Map.of("P", p, "C1", c1, "C2", c2, "Q", q));
        // A bdtest_idelref record points its node field at C1, so the host's reference check finds
        // C1 referenced.
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("bdtest_idelref");
        ref.set("id", DB.genGlobalLongId());
        ref.set("number", "ref");
        ref.set("node", c1.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{ref});

        // All four keys go in one run. Only C2 is deleted: C1 is referenced, P keeps a child that
        // was not deleted, and Q, being disabled, is skipped.
        Map<String, Object> answer = Operations.run(TREE, "delete",
                List.of(p.getPkValue(), c1.getPkValue(), c2.getPkValue(), q.getPkValue()), BY_A);

        assertEquals(List.of(c2.getPkValue()), answer.get("done"));
        assertEquals(List.of("子节点未能删除。"), errors(answer).get(p.getPkValue()));
        // The reference message starts with the name of the referring entity.
        assertTrue(errors(answer).get(c1.getPkValue()).get(0).startsWith("referenced by bdtest_idelref"));
        // a disabled node is left as it is, without a message
        assertFalse(errors(answer).containsKey(q.getPkValue()));
        assertTrue(exists(TREE, q.getPkValue()));

        // references from an entity that the operation is told to ignore don't keep the node
        answer = Operations.run(TREE, "delete", List.of(c1.getPkValue()),
                Map.of("createOrg", CtrlTestData.A, "ignorerefentityids", "bdtest_idelref"));
        // C1 is deleted even though the reference record still points at it, because
        // bdtest_idelref is on the ignore list.
        assertEquals(List.of(c1.getPkValue()), answer.get("done"));
    }
}
