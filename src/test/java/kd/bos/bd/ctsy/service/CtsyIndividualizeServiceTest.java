/*
 * The group tenant sends an individualization for org 7110 to the child tenant bound to 7110 (and
 * to no other), over real HTTP, after saving a sync record for it; a tenant that is not the group
 * tenant sends nothing.
 */
package kd.bos.bd.ctsy.service;

import static kd.bos.bd.service.IndividualizeTestData.B;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import kd.bos.bd.service.IndividualizeTestData;
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Drives CtsyIndividualizeService.ctsyIndividualize from the group tenant against one local
 * HttpServer that stands in for every tenant, with the web app prefix "/app". The server hands out
 * a token on the token path and records each individualize body, counting down a latch so the test
 * waits for the send without a fixed sleep. The finally block stops the server and deletes the
 * tenant rows with plain SQL even when an assertion fails.
 */
class CtsyIndividualizeServiceTest {

    private static final String ENTITY = "bdtest_ivold";

    /**
     * Every tenant points at the same host and port; web_app is why both server paths start with
     * "/app".
     */
    private static DynamicObject tenant(String number, String type, String accountId, int port) {
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
        tenant.set("number", number);
        tenant.set("tenanttype", type);
        tenant.set("enable", true);
        tenant.set("accountid", accountId);
        tenant.set("serverip", "127.0.0.1");
        tenant.set("serverport", String.valueOf(port));
        tenant.set("web_app", "/app");
        SaveServiceHelper.save(new DynamicObject[]{tenant});
        return tenant;
    }

    /**
     * Counts the sync records for ENTITY, used to show that a call made by a tenant that is not
     * the group saved nothing.
     */
    private static int syncRecords() {
        return QueryServiceHelper.query("ctsy_ctrlstrategy_sync", "id",
                new QFilter[]{new QFilter("entityid", "=", ENTITY)}).size();
    }

    @Test
    void sendsToTheChildTenantOfTheUseOrg() throws Exception {
        IndividualizeTestData.start();
        // Two records numbered CS1 and CS2, as the check on dataNumbers expects.
        List<Long> ids = IndividualizeTestData.records(ENTITY, false, "CS", 2, "2");
        List<JSONObject> bodies = new ArrayList<>();
        // A count of one: the test needs only the first individualize call to arrive.
        CountDownLatch sent = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app" + CtsyUtils.TOKEN_API, exchange -> {
            byte[] answer = "{\"data\":{\"access_token\":\"tok\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.createContext("/app/kapi/v2/ctsy/base/individualize", exchange -> {
            bodies.add(JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] answer = "{\"status\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            sent.countDown();
        });
        server.start();
        int port = server.getAddress().getPort();
        // CG takes the current account id, so the service runs as the group tenant.
        DynamicObject group = tenant("CG", "1", RequestContext.get().getAccountId(), port);
        DynamicObject child = tenant("CT1", "2", "acc-ct1", port);
        // CT2 shares the port but has no org relation, so a call to it would show up as a second
        // body.
        DynamicObject other = tenant("CT2", "2", "acc-ct2", port);
        // Only CT1 is tied to org B, which makes it the only target.
        DB.execute(DBRoute.base, "insert into t_ctsy_tenantorgrelation (fid, ftenantid, forgid, ftype) values (?, ?, ?, '1')",
                new Object[]{DB.genGlobalLongId(), child.getPkValue(), B});
        try {
            new CtsyIndividualizeService(ENTITY, B).ctsyIndividualize(new HashSet<>(ids));
            // Waits up to ten seconds; await returns false on timeout and the assertion then
            // fails.
            assertTrue(sent.await(10, TimeUnit.SECONDS));
            assertEquals(1, bodies.size());
            JSONObject body = bodies.get(0).getJSONObject("paramMap");
            assertEquals(ENTITY, body.getString("entityid"));
            assertEquals("org" + B, body.getString("useOrgNumber"));
            assertEquals(Set.of("CS1", "CS2"), new HashSet<>(body.getJSONArray("dataNumbers").toJavaList(String.class)));
            DynamicObject record = QueryServiceHelper.queryOne("ctsy_ctrlstrategy_sync", "uid, optype, tartenantnumber",
                    new QFilter[]{new QFilter("entityid", "=", ENTITY)});
            assertEquals("1", record.getString("optype"));
            assertEquals("CT1", record.getString("tartenantnumber"));
            // The uid sent equals the saved sync record's uid, linking the child's later report to
            // it.
            assertEquals(record.getString("uid"), body.getString("uid"));

            // not the group tenant: nothing is saved or sent
            group.set("accountid", "acc-other");
            SaveServiceHelper.save(new DynamicObject[]{group});
            new CtsyIndividualizeService(ENTITY, B).ctsyIndividualize(new HashSet<>(ids));
            // Still the one record from the first call.
            assertEquals(1, syncRecords());
        } finally {
            server.stop(0);
            DB.execute(DBRoute.base, "delete from t_ctsy_tenant where fid in (?, ?, ?)",
                    new Object[]{group.getPkValue(), child.getPkValue(), other.getPkValue()});
        }
    }
}
