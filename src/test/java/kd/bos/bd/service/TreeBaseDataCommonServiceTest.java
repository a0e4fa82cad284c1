/*
 * A tree of org 7100 assigned to 7110 (old model): T1 with T11 and T12 below it, and T111 below
 * T11. The service finds a node's ancestors and a node's descendants; after T1 is individualized
 * for 7110, individualizing the chain below it repoints the copies to the copies of their parents
 * and keeps their leaf flags.
 */
package kd.bos.bd.service;

import static kd.bos.bd.service.IndividualizeTestData.B;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.pojo.AutoIndividualData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class TreeBaseDataCommonServiceTest {

    private static final String TREE = "bdtest_ivtree";
    private static long root;
    private static long child;
    private static long grandChild;
    private static long otherChild;

    @BeforeAll
    static void tree() throws Exception {
        IndividualizeTestData.start();
        IndividualizeTestData.strategy(TREE, false);
        // T111 and T12 are the leaves, and T1 and T11 are not.
        DynamicObject t1 = node("T1", null, false);
        DynamicObject t11 = node("T11", t1, false);
        DynamicObject t111 = node("T111", t11, true);
        DynamicObject t12 = node("T12", t1, true);
        List<Long> ids = IndividualizeTestData.save(TREE, false, new DynamicObject[]{t1, t11, t111, t12});
        root = ids.get(0);
        child = ids.get(1);
        grandChild = ids.get(2);
        otherChild = ids.get(3);
    }

    /**
     * The id is generated before the save and reused as masterid, so each node is its own master;
     * the parent is set as the object, whose longnumber builds the chain, e.g. T1.T11.T111 for
     * T111.
     */
    private static DynamicObject node(String number, DynamicObject parent, boolean leaf) {
        DynamicObject node = BusinessDataServiceHelper.newDynamicObject(TREE);
        long id = DB.genGlobalLongId();
        node.set("id", id);
        node.set("masterid", id);
        node.set("number", number);
        node.set("parent", parent);
        node.set("longnumber", null == parent ? number : parent.getString("longnumber") + "." + number);
        node.set("isleaf", leaf);
        node.set("createorg", IndividualizeTestData.A);
        node.set("ctrlstrategy", "1");
        node.set("status", "C");
        node.set("enable", true);
        return node;
    }

    @Test
    void ancestorsAndDescendants() {
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(TREE);
        // From grandChild, the path runs from the root down to the node itself, in that order.
        assertEquals(List.of(root, child, grandChild), service.getIntegrityNodeIds(Set.of(grandChild), B));
        // With false, all descendants of root are returned; the order is not fixed, so they are
        // compared as a set.
        assertEquals(Set.of(child, grandChild, otherChild),
                new HashSet<>(service.getChildNodeIdsByParentIds(List.of(root), null, false)));
        // With true, the list starts with child itself and then its descendant, in that order.
        assertEquals(List.of(child, grandChild), service.getChildNodeIdsByParentIds(List.of(child), null, true));
    }

    @Test
    void individualizedChainKeepsParentsAndLeaves() {
        // root is individualized first, so its copy already exists for the chain to point to.
        new IndividualizeService(TREE).individualize(B, Set.of(root));
        Map<Long, DynamicObject> copies = copies();
        long rootCopy = copies.get(root).getLong("id");

        // ListOrderedMap keeps insertion order, so each parent is listed before its child: root
        // with its existing copy's id, then child and grandChild with no copy yet.
        ListOrderedMap<Long, AutoIndividualData> chain = new ListOrderedMap<>();
        chain.put(root, new AutoIndividualData(null, rootCopy, true));
        chain.put(child, new AutoIndividualData(child, null, false));
        chain.put(grandChild, new AutoIndividualData(grandChild, null, false));
        assertTrue(new TreeBaseDataCommonService(TREE).autoIndividualOnGraduallyStrategy(chain, B));

        copies = copies();
        // Only root, child and grandChild have copies; otherChild is not in the chain.
        assertEquals(3, copies.size());
        assertFalse(copies.get(root).getBoolean("isleaf"));
        // child's copy points to root's copy, not to root.
        assertEquals(rootCopy, copies.get(child).getLong("parent"));
        assertFalse(copies.get(child).getBoolean("isleaf"));
        assertEquals(copies.get(child).getLong("id"), copies.get(grandChild).getLong("parent"));
        assertTrue(copies.get(grandChild).getBoolean("isleaf"));
        // The copy keeps the original's number, and B becomes its creator.
        assertEquals("T111", copies.get(grandChild).getString("number"));
        assertEquals(B, copies.get(grandChild).getLong("createorg"));
    }

    /** Org B's copies of the tree, keyed by the original's id. */
    private static Map<Long, DynamicObject> copies() {
        Map<Long, DynamicObject> copies = new HashMap<>();
        // The createorg filter keeps only B's copies, and masterid ties each copy to its original.
        QFilter[] filters = {new QFilter("createorg", "=", B), new QFilter("masterid", "in", List.of(root, child, grandChild, otherChild))};
        QueryServiceHelper.query(TREE, "id, masterid, parent, isleaf, number, createorg", filters)
                .forEach(r -> copies.put(r.getLong("masterid"), r));
        return copies;
    }
}
