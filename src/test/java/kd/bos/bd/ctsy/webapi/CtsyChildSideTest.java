/*
 * The child tenant's side of cross-tenant control, as the host's open API calls it. An
 * individualization sent by the group tenant for org 7110 is saved as a sync record, queued, applied
 * (7110 gets its own copy of the record) and reported back to the group tenant's server as a
 * success, and the record is gone. A use org that the child does not know is reported as a failure
 * at once, with nothing saved; a number the child does not hold is reported as a failure and its
 * record kept, and once the record arrives the compensation assigns it. A transfer of management
 * of a tree node moves its whole tree.
 */
package kd.bos.bd.ctsy.webapi;

import static kd.bos.bd.service.IndividualizeTestData.B;
import static kd.bos.bd.service.IndividualizeTestData.C;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.bd.ctsy.service.CtsyCompensateService;
import kd.bos.bd.service.ControlTestData;
import kd.bos.bd.service.IndividualizeTestData;
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OpenApi;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Plays the child tenant: the running account belongs to tenant CT, while tenant G is served by a
 * local HttpServer that keeps each report sent to the afterSyncRecordSave path. Requests come in
 * through OpenApi.call, and each test waits on ThreadPools.awaitIdle because the work is queued.
 * start builds the test data and a strategy for ENTITY with one record CI1, shared by all tests;
 * clear wipes the reports and sync records after each test, and stop removes the tenants.
 */
class CtsyChildSideTest {

    private static final String ENTITY = "bdtest_ctsyiv";
    /** The reports the group tenant got: the paramMap of each. */
    private static final List<JSONObject> REPORTS = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer group;
    /**
     * Holds the id of CI1; the copy made for B is found by this id as masterid.
     */
    private static List<Long> ids;

    @BeforeAll
    static void start() throws Exception {
        IndividualizeTestData.start();
        IndividualizeTestData.strategy(ENTITY, false);
        ids = IndividualizeTestData.records(ENTITY, false, "CI", 1, "2");
        group = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers a token request with a token and anything else with success; only report calls
        // are kept.
        group.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            JSONObject body = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.endsWith("/kapi/v2/ctsy/base/afterSyncRecordSave")) {
                REPORTS.add(body.getJSONObject("paramMap"));
            }
            byte[] answer = (CtsyUtils.TOKEN_API.equals(path) ? "{\"data\":{\"access_token\":\"tok\"}}" : "{\"status\":true}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        group.start();
        // G gets its own account id and CT the running one, so the code under test runs as child
        // tenant CT; both point at the local server.
        for (String[] spec : new String[][]{{"G", "1", "acc-group"}, {"CT", "2", RequestContext.get().getAccountId()}}) {
            DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
            tenant.set("number", spec[0]);
            tenant.set("tenanttype", spec[1]);
            tenant.set("enable", true);
            tenant.set("accountid", spec[2]);
            tenant.set("serverip", "127.0.0.1");
            tenant.set("serverport", String.valueOf(group.getAddress().getPort()));
            SaveServiceHelper.save(new DynamicObject[]{tenant});
        }
    }

    @AfterAll
    static void stop() {
        group.stop(0);
        DeleteServiceHelper.delete("ctsy_tenant", new QFilter("number", "in", List.of("G", "CT")).toArray());
    }

    @AfterEach
    void clear() {
        REPORTS.clear();
        DeleteServiceHelper.delete("ctsy_ctrlstrategy_sync", new QFilter("entityid", "=", ENTITY).toArray());
    }

    private static CustomApiResult<?> individualize(String uid, String useOrgNumber, String dataNumber) throws Exception {
        // The request names a single data number; the uid tells the calls apart in the sync
        // records.
        Map<String, Object> paramMap = JSONObject.parseObject("{\"entityid\":\"" + ENTITY + "\",\"useOrgNumber\":\""
                + useOrgNumber + "\",\"uid\":\"" + uid + "\",\"appid\":\"bd\",\"dataNumbers\":[\"" + dataNumber + "\"]}");
        CustomApiResult<?> result = (CustomApiResult<?>) OpenApi.call("ctsy", "/base/individualize", paramMap);
        // Waits for queued work so that reports and records are in place before the caller checks
        // them.
        ThreadPools.awaitIdle();
        return result;
    }

    private static List<DynamicObject> records(String uid) {
        // Sync records by uid; an empty list means none is stored for that uid.
        return QueryServiceHelper.query("ctsy_ctrlstrategy_sync", "id, syncstatus", new QFilter[]{new QFilter("uid", "=", uid)});
    }

    @Test
    void anIndividualizationIsAppliedAndReportedBack() throws Exception {
        assertTrue(individualize("u-1", "org" + B, "CI1").isStatus());

        // The copy for B is the record with CI1's id as masterid and B as createorg.
        QFilter[] copyOfB = {new QFilter("masterid", "=", ids.get(0)), new QFilter("createorg", "=", B)};
        assertEquals(1, QueryServiceHelper.query(ENTITY, "id", copyOfB).size());
        assertEquals(1, REPORTS.size());
        assertEquals("u-1", REPORTS.get(0).getString("uid"));
        // syncStatus "1" marks success in the report; the failure tests expect "2".
        assertEquals("1", REPORTS.get(0).getString("syncStatus"));
        assertEquals(List.of(), records("u-1"));
    }

    @Test
    void anUnknownUseOrgIsReportedAtOnceAndNothingSaved() throws Exception {
        // A true status only means the request was taken; the failure arrives in the report.
        assertTrue(individualize("u-2", "org-none", "CI1").isStatus());
        assertEquals(1, REPORTS.size());
        assertEquals("2", REPORTS.get(0).getString("syncStatus"));
        // No sync record is saved for the unknown org.
        assertEquals(List.of(), records("u-2"));
    }

    @Test
    void aNumberTheChildDoesNotHoldFailsAndTheRecordIsKept() throws Exception {
        // No record CI9 was created, so the child does not hold this number.
        assertTrue(individualize("u-3", "org" + B, "CI9").isStatus());
        assertEquals(1, REPORTS.size());
        assertEquals("2", REPORTS.get(0).getString("syncStatus"));
        // The failed record stays, with syncstatus "2".
        assertEquals("2", records("u-3").get(0).getString("syncstatus"));
    }

    @Test
    void aTransferOfATreeNodeMovesItsWholeTree() throws Exception {
        String tree = "bdtest_ctsytree";
        // Uses a second test data set, with its own orgs A and B and a strategy for the tree
        // entity.
        ControlTestData.start();
        ControlTestData.strategy(tree, true);
        DynamicObject root = ControlTestData.node(tree, "CM1", null);
        // CM11 is saved under CM1.
        ControlTestData.save(tree, true, root, ControlTestData.node(tree, "CM11", root));
        // Only CM11 is named in dataNumbers, with B as the target org.
        Map<String, Object> paramMap = JSONObject.parseObject("{\"entityid\":\"" + tree + "\",\"useOrgNumber\":\"org"
                + ControlTestData.A + "\",\"uid\":\"u-4\",\"appid\":\"bd\",\"targetOrgNumber\":\"org" + ControlTestData.B
                + "\",\"orgNumbers\":[\"org" + ControlTestData.B + "\"],\"dataNumbers\":[\"CM11\"]}");
        assertTrue(((CustomApiResult<?>) OpenApi.call("ctsy", "/base/changeManageRight", paramMap)).isStatus());
        ThreadPools.awaitIdle();

        assertEquals("1", REPORTS.get(0).getString("syncStatus"));
        QFilter[] ofB = {new QFilter("number", "like", "CM1%"), new QFilter("createorg", "=", ControlTestData.B)};
        // CM1 and CM11 both have B as createorg, though only CM11 was sent.
        assertEquals(2, QueryServiceHelper.query(tree, "id", ofB).size());
    }

    @Test
    void anAssignmentOfARecordNotYetHereIsCompensatedWhenItArrives() throws Exception {
        // Assigns CA1 from org A to org C before any record CA1 exists on this tenant.
        Map<String, Object> paramMap = JSONObject.parseObject("{\"entityid\":\"" + ENTITY + "\",\"useOrgNumber\":\"org"
                + IndividualizeTestData.A + "\",\"uid\":\"u-5\",\"appid\":\"bd\",\"orgNumbers\":[\"org" + C
                + "\"],\"dataNumbers\":[\"CA1\"]}");
        assertTrue(((CustomApiResult<?>) OpenApi.call("ctsy", "/base/assign", paramMap)).isStatus());
        ThreadPools.awaitIdle();
        // The assignment is reported as failed and its record kept as failed.
        assertEquals("2", REPORTS.get(0).getString("syncStatus"));
        assertEquals("2", records("u-5").get(0).getString("syncstatus"));

        // Creates CA1 now, then runs the compensation for the new record.
        Long id = IndividualizeTestData.records(ENTITY, false, "CA", 1, "2").get(0);
        new CtsyCompensateService().compensate(ENTITY, BusinessDataServiceHelper.load(new Object[]{id},
                kd.bos.entity.EntityMetadataCache.getDataEntityType(ENTITY)));
        // The assignment appears as one row in the entity's _U table with CA1's id and use org C.
        assertEquals(1, (int) kd.bos.db.DB.query(kd.bos.db.DBRoute.base, "select count(*) from t_" + ENTITY
                + "_U where fdataid = ? and fuseorgid = ?", new Object[]{id, C}, rs -> rs.next() ? rs.getInt(1) : 0));
    }
}
