/*
 * The group tenant's side of cross-tenant control. An assignment from org 8300 to orgs 8310, 8320
 * and 8330 goes to the child tenant of each target org (CT1 owns 8310, CT2 owns 8320, 8330 belongs
 * to none) with that tenant's orgs only, and a child's report reaches the group's open API (served
 * by the host, signed in with a token it handed out). A child that cannot be reached gets its
 * record failed, and a retry sends the record again once the child answers; a record that lacks
 * its data is failed by the retry. A child that answers with a failure fails the record too.
 */
package kd.bos.bd.ctsy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.bd.TestData;
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.OpenApi;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Drives the group tenant's services for assign, cancel of assign, change of management right and
 * retry, with every child tenant played by one local HttpServer on a port picked by the system.
 * start builds view 8301, the orgs, a strategy and two records X1 and X2 created by A, and starts
 * the host's open API for the group. Before each test the tenants are saved pointing at those
 * servers, with CT1 tied to B and CT2 to C; after each test the tenants, the sync records and the
 * org relations are removed. The services hand work to a thread pool, so each test waits on
 * ThreadPools.awaitIdle before checking SENT and the sync records.
 */
class CtsyGroupSideTest {

    private static final String ENTITY = "bdtest_ctsy";
    private static final long VIEW = 8301L;
    private static final long A = 8300L;
    private static final long B = 8310L;
    private static final long C = 8320L;
    private static final long D = 8330L;
    /**
     * Ids of the records saved in start, passed as the data set to every service call.
     */
    private static final Set<Long> DATA = new HashSet<>();
    /** What the child tenants were sent: the path, then the paramMap. */
    private static final List<Object[]> SENT = Collections.synchronizedList(new ArrayList<>());
    /**
     * Body of a success answer; reply is reset to it after the failure test. reply is volatile
     * because the server's handler threads read it while the test thread sets it.
     */
    private static final String ACCEPTED = "{\"status\":true}";
    /** What the child tenants answer an open-API call. */
    private static volatile String reply = ACCEPTED;
    private static HttpServer group;
    private static HttpServer child;

    /**
     * Kept so a test can repoint CT1 at another port and save it again.
     */
    private DynamicObject ct1;

    @BeforeAll
    static void start() throws Exception {
        TestData.start(VIEW, new long[]{A, 0L, 1L}, new long[]{B, A, 1L}, new long[]{C, A, 1L}, new long[]{D, A, 1L});
        TestData.strategy(VIEW, ENTITY, "1", false, null);
        for (String number : new String[]{"X1", "X2"}) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // One generated id serves as both id and masterid of the record.
            long id = DB.genGlobalLongId();
            record.set("id", id);
            record.set("masterid", id);
            record.set("number", number);
            record.set("createorg", A);
            record.set("ctrlstrategy", "1");
            SaveServiceHelper.save(new DynamicObject[]{record});
            DATA.add(id);
        }
        // Port 0 lets the system choose a free port; the tenants read the chosen one through
        // getAddress.
        group = OpenApi.serve(0);
        // the child tenants: a sign-in that hands out a token, and open APIs that take what they get
        child = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path: the token path gets a token and is not recorded, and any
        // other path is recorded with its paramMap and answered with the current reply.
        child.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            JSONObject body = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!CtsyUtils.TOKEN_API.equals(path)) {
                SENT.add(new Object[]{path, body.getJSONObject("paramMap")});
            }
            byte[] answer = (CtsyUtils.TOKEN_API.equals(path) ? "{\"data\":{\"access_token\":\"tok\"}}" : reply)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        child.start();
    }

    @AfterAll
    static void stop() {
        group.stop(0);
        child.stop(0);
    }

    @BeforeEach
    void tenants() {
        SENT.clear();
        // G takes the current account id, which makes the running context the group tenant; it
        // gets no org relation.
        tenant("G", "1", RequestContext.get().getAccountId(), group.getAddress().getPort(), null);
        // CT1 and CT2 share the child server's port, so SENT tells them apart only by the
        // orgNumbers in each paramMap.
        ct1 = tenant("CT1", "2", "acc-ct1", child.getAddress().getPort(), B);
        tenant("CT2", "2", "acc-ct2", child.getAddress().getPort(), C);
    }

    @AfterEach
    void clear() {
        DeleteServiceHelper.delete("ctsy_tenant", new QFilter("number", "in", List.of("G", "CT1", "CT2")).toArray());
        DeleteServiceHelper.delete("ctsy_ctrlstrategy_sync", new QFilter("entityid", "=", ENTITY).toArray());
        // Org relations are removed by org id because tenant() inserts them with plain SQL,
        // outside the tenant entity.
        DB.execute(DBRoute.base, "delete from t_ctsy_tenantorgrelation where forgid in (?, ?)", new Object[]{B, C});
    }

    private static DynamicObject tenant(String number, String type, String accountId, int port, Long org) {
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
        tenant.set("number", number);
        tenant.set("tenanttype", type);
        tenant.set("enable", true);
        tenant.set("accountid", accountId);
        tenant.set("serverip", "127.0.0.1");
        tenant.set("serverport", String.valueOf(port));
        SaveServiceHelper.save(new DynamicObject[]{tenant});
        if (org != null) {
            DB.execute(DBRoute.base, "insert into t_ctsy_tenantorgrelation (fid, ftenantid, forgid, ftype) values (?, ?, ?, '1')",
                    new Object[]{DB.genGlobalLongId(), tenant.getPkValue(), org});
        }
        return tenant;
    }

    /**
     * Loads the sync record for ENTITY whose target tenant number matches the given one.
     */
    private static DynamicObject record(String tenantNumber) {
        return BusinessDataServiceHelper.loadSingle("ctsy_ctrlstrategy_sync", new QFilter[]{
                new QFilter("entityid", "=", ENTITY), new QFilter("tartenantnumber", "=", tenantNumber)});
    }

    /**
     * Returns the first paramMap whose orgNumbers contains the org number; orElseThrow fails the
     * test when no such call was made.
     */
    private static JSONObject sentTo(String orgNumber) {
        return SENT.stream().map(s -> (JSONObject) s[1])
                .filter(p -> p.getJSONArray("orgNumbers").contains(orgNumber)).findFirst().orElseThrow();
    }

    @Test
    void assignGoesToTheTenantsOfTheTargetOrgsAndTheirReportIsKept() throws Exception {
        // D is a target, but no tenant owns it, which is why only two calls are expected.
        new CtsyAssignSyncService(ENTITY, A, "bd").ctsyAssign(DATA, Set.of(B, C, D));
        ThreadPools.awaitIdle();

        assertEquals(2, SENT.size());
        // sentTo searches by org, so the check does not depend on the order in which the two sends
        // arrived.
        JSONObject toCt1 = sentTo("org" + B);
        assertEquals("/kapi/v2/ctsy/base/assign", SENT.get(0)[0]);
        // Org numbers are "org" followed by the org id, and CT1 is sent only its own org B.
        assertEquals(List.of("org" + B), toCt1.getJSONArray("orgNumbers"));
        assertEquals(Set.of("X1", "X2"), new HashSet<>(toCt1.getJSONArray("dataNumbers").toJavaList(String.class)));
        assertEquals("org" + A, toCt1.getString("useOrgNumber"));
        assertEquals(List.of("org" + C), sentTo("org" + C).getJSONArray("orgNumbers"));
        DynamicObject record = record("CT1");
        // The uid in the request is the one stored on the sync record, which ties the child's
        // later report to this record.
        assertEquals(toCt1.getString("uid"), record.getString("uid"));
        assertEquals("0", record.getString("optype"));
        assertEquals("0", record.getString("syncstatus"));
        // CT1's record lists org B in its org entries, matching what was sent to it.
        assertEquals(B, record.getDynamicObjectCollection("orgentryentity").get(0).getLong("orgid"));

        // the child reports one record refused, as a child tenant does
        CtsyCommonService.markMainTenant(record.getString("uid"), "2", "refused", Map.of("X1", "duplicate"));
        // Reloaded so the check sees what markMainTenant stored.
        record = record("CT1");
        assertEquals("2", record.getString("syncstatus"));
        assertEquals("refused", record.getString("remark"));
        Map<String, String> messages = new java.util.HashMap<>();
        record.getDynamicObjectCollection("dataentryentity")
                .forEach(d -> messages.put(d.getString("number"), d.getString("dataerrormsg")));
        // X2 got no message, so its error text reads as an empty string.
        assertEquals(Map.of("X1", "duplicate", "X2", ""), messages);
    }

    @Test
    void anUnreachableChildFailsItsRecordAndARetrySendsItAgain() throws Exception {
        // The port is taken from a ServerSocket that is closed straight away, so no server listens
        // on it when CT1 is pointed there.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ct1.set("serverport", String.valueOf(closed));
        SaveServiceHelper.save(new DynamicObject[]{ct1});
        new CtsyAssignSyncService(ENTITY, A, "bd").ctsyAssign(DATA, Set.of(B));
        ThreadPools.awaitIdle();
        DynamicObject record = record("CT1");
        assertEquals("2", record.getString("syncstatus"));
        // Nothing reached the child server: CT1 pointed at the closed port and CT2 was not a
        // target.
        assertEquals(List.of(), SENT);

        ct1.set("serverport", String.valueOf(child.getAddress().getPort()));
        SaveServiceHelper.save(new DynamicObject[]{ct1});
        // The retry runs by the record id, after CT1 points back at the live server, and sends the
        // request once.
        new CtsyRetryService().retry(List.of(record.getLong("id")));
        ThreadPools.awaitIdle();
        assertEquals("0", record("CT1").getString("syncstatus"));
        assertEquals(1, SENT.size());
        // The resend carries the record's original uid.
        assertEquals(record.getString("uid"), sentTo("org" + B).getString("uid"));

        // a record that has lost its data rows fails again, unsent
        DB.execute(DBRoute.base, "delete from t_ctsy_ctrlstrategy_data where fid = ?", new Object[]{record.getLong("id")});
        // With this record's data rows deleted, the retry marks it failed without calling the
        // child, so SENT still holds one entry.
        new CtsyRetryService().retry(List.of(record.getLong("id")));
        ThreadPools.awaitIdle();
        assertEquals("2", record("CT1").getString("syncstatus"));
        assertEquals(1, SENT.size());
    }

    @Test
    void aChildThatAnswersWithAFailureFailsTheRecordAndItsRetry() throws Exception {
        // Every non-token call now gets a failure with the message "refused"; finally restores the
        // success answer for the other tests.
        reply = "{\"status\":false,\"message\":\"refused\"}";
        try {
            // Change of management right, cancel of assign and assign each leave sync records for
            // ENTITY.
            new CtsyChangeManageRightService(ENTITY, A, B, "bd").changeManageRight(new ArrayList<>(DATA));
            new CtsyCancelAssignService(ENTITY, A).cancelAssign(DATA, Set.of(C));
            new CtsyAssignSyncService(ENTITY, A, "bd").ctsyAssign(DATA, Set.of(C));
            ThreadPools.awaitIdle();
            List<Long> ids = new ArrayList<>();
            QFilter[] filters = {new QFilter("entityid", "=", ENTITY)};
            for (DynamicObject record : QueryServiceHelper.query("ctsy_ctrlstrategy_sync", "id, optype, syncstatus, remark", filters)) {
                // The optype is the assertion message, so a failure shows which operation's record
                // was not failed.
                assertEquals("2", record.getString("syncstatus"), record.getString("optype"));
                assertEquals("refused", record.getString("remark"));
                ids.add(record.getLong("id"));
            }
            // One sync record for each call that reached the child server.
            assertEquals(SENT.size(), ids.size());

            new CtsyRetryService().retry(ids);
            ThreadPools.awaitIdle();
            for (DynamicObject record : QueryServiceHelper.query("ctsy_ctrlstrategy_sync", "optype, syncstatus", filters)) {
                assertEquals("2", record.getString("syncstatus"), record.getString("optype"));
            }
            // Each retry resends once and fails again, so SENT doubles.
            assertEquals(2 * ids.size(), SENT.size());
        } finally {
            reply = ACCEPTED;
        }
    }
}
