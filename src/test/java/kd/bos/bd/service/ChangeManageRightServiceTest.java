/*
 * Transferring the management right the way the platform's dispatch calls ChangeManageRightService:
 * org 6600 hands records to 6610 on the bitmap and on the old model, a tree goes whole, and
 * ChangeManageRightValidator keeps back what may not move (a copy, a record assigned outside the
 * target, a number the target already has, a record outside the user's data rule).
 */
package kd.bos.bd.service;

import static kd.bos.bd.service.ControlTestData.A;
import static kd.bos.bd.service.ControlTestData.B;
import static kd.bos.bd.service.ControlTestData.D;
import static kd.bos.bd.service.ControlTestData.assign;
import static kd.bos.bd.service.ControlTestData.node;
import static kd.bos.bd.service.ControlTestData.record;
import static kd.bos.bd.service.ControlTestData.save;
import static kd.bos.bd.service.ControlTestData.usable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.TestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Each test moves records from A to B through transfer(). Where a rule holds a record back, the
 * test checks that its creating org is still A.
 */
class ChangeManageRightServiceTest {

    private static final String NEW = "bdtest_drmnew";
    private static final String OLD = "bdtest_drmold";
    private static final String TREE = "bdtest_drmtree";

    @BeforeAll
    static void data() {
        // Sets up NEW and TREE on the bitmap model and OLD on the old model.
        ControlTestData.start();
        ControlTestData.strategy(NEW, true);
        ControlTestData.strategy(OLD, false);
        ControlTestData.strategy(TREE, true);
    }

    private static BaseDataResponse transfer(String entity, List<Long> ids) {
        // The ids go in as a set, so a duplicate id in the list is sent only once.
        return new ChangeManageRightService().changeManageRight(entity, A, "bd", new HashSet<>(ids), B, true);
    }

    private static long createOrg(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "createorg", new QFilter("number", "=", number).toArray())
                .getLong("createorg");
    }

    @Test
    void transfersOnTheBitmapModel() throws Exception {
        List<Long> ids = save(NEW, true, record(NEW, "N1", "2"));

        assertTrue(transfer(NEW, ids).isSuccess());

        assertEquals(B, createOrg(NEW, "N1"));
        assertTrue(usable(NEW, B).contains("N1"));
        // After the transfer A loses use of N1, so the transfer moves use as well as the createorg
        // field.
        assertFalse(usable(NEW, A).contains("N1"));
    }

    @Test
    void transfersOnTheOldModel() throws Exception {
        List<Long> ids = save(OLD, false, record(OLD, "O1", "2"));

        assertTrue(transfer(OLD, ids).isSuccess());

        assertEquals(B, createOrg(OLD, "O1"));
        assertTrue(usable(OLD, B).contains("O1"));
        assertFalse(usable(OLD, A).contains("O1"));
    }

    @Test
    void aTreeNodeTakesItsWholeTree() throws Exception {
        DynamicObject root = node(TREE, "T1", null);
        DynamicObject child = node(TREE, "T11", root);
        List<Long> ids = save(TREE, true, root, child);

        // Only the child's id (second in save order) is sent. The assertion on T1 shows the root
        // moves with it.
        assertTrue(transfer(TREE, List.of(ids.get(1))).isSuccess());

        assertEquals(B, createOrg(TREE, "T1"));
        assertEquals(B, createOrg(TREE, "T11"));
    }

    @Test
    void aPersonalizedCopyIsNotTransferred() throws Exception {
        Long original = save(NEW, true, record(NEW, "I1", "2")).get(0);
        DynamicObject copy = record(NEW, "I1", "2");
        copy.set("masterid", original);
        Long copyId = save(NEW, true, copy).get(0);

        BaseDataResponse response = transfer(NEW, List.of(copyId));

        assertFalse(response.isSuccess());
        assertTrue(response.getErrorMsg().startsWith("I1"));
        assertEquals(A, createOrg(NEW, "I1"));
    }

    @Test
    void aStepByStepRecordAssignedOutsideTheTargetStays() throws Exception {
        List<Long> ids = save(NEW, true, record(NEW, "S1", "1"), record(NEW, "S2", "1"));
        // D lies outside the target B, and this assignment is what keeps S1 back.
        assign(NEW, true, D, ids.get(0));

        BaseDataResponse response = transfer(NEW, ids);

        assertTrue(response.isSuccess());
        // The response still reports success. The result is keyed by the records held back, here
        // only S1, while S2 moves.
        assertEquals(Set.of(ids.get(0)), response.getResult().keySet());
        assertEquals(A, createOrg(NEW, "S1"));
        assertEquals(B, createOrg(NEW, "S2"));
    }

    @Test
    void aRecordWhoseNumberTheTargetHasStays() throws Exception {
        List<Long> ids = save(NEW, true, record(NEW, "E1", "2"), record(NEW, "E2", "2"));
        // B now owns its own E1, so A's E1 may not come to B, while E2, which has no such clash,
        // moves.
        save(NEW, true, TestData.record(NEW, "E1", B, "2"));

        BaseDataResponse response = transfer(NEW, ids);

        assertEquals(Set.of(ids.get(0)), response.getResult().keySet());
        // The check queries by id because the number E1 now matches two records, A's and B's.
        assertEquals(A, QueryServiceHelper.queryOne(NEW, "createorg", new QFilter("id", "=", ids.get(0)).toArray())
                .getLong("createorg"));
        assertEquals(B, createOrg(NEW, "E2"));
    }

    @Test
    void aRecordOutsideTheUsersDataRuleIsNotTransferred() throws Exception {
        List<Long> ids = save(NEW, true, record(NEW, "U1", "2"), record(NEW, "U2", "2"));
        // The data rule hides U2 from the user. The finally block registers a PermissionService
        // with no overrides so later tests are not filtered.
        ServiceFactory.register(PermissionService.class, new PermissionService() {
            @Override
            public QFilter getDataRuleWithoutDim(long userId, String appId, String entity, String permItem, List<Long> orgIds) {
                return new QFilter("number", "!=", "U2");
            }
        });
        BaseDataResponse response;
        try {
            response = transfer(NEW, ids);
        } finally {
            ServiceFactory.register(PermissionService.class, new PermissionService() {
            });
        }

        assertFalse(response.isSuccess());
        assertTrue(response.getErrorMsg().startsWith("U2"));
        // Unlike the number and assignment cases, the whole transfer fails here: U1, which the
        // rule allows, also stays with A.
        assertEquals(A, createOrg(NEW, "U1"));
    }
}
