/*
 * CtsyUtils signs in to another tenant's server over real HTTP: it sends the tenant's account and
 * number and takes the token from the answer, and gives null when the server refuses.
 */
package kd.bos.bd.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CtsyUtilsTest {

    @Test
    void getsTokenOfTenantOrNull() throws Exception {
        Host.start();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app" + CtsyUtils.TOKEN_API, exchange -> {
            JSONObject body = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean known = "acc-1".equals(body.getString("accountId")) && "T1".equals(body.getString("tenantid"));
            byte[] answer = ("{\"data\":{\"access_token\":\"tok-" + body.getString("tenantid") + "\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 401, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String url = "127.0.0.1:" + server.getAddress().getPort() + "/app";
            assertEquals("tok-T1", CtsyUtils.getAccessToken(url, tenant("acc-1")));
            assertNull(CtsyUtils.getAccessToken(url, tenant("acc-2")));
        } finally {
            server.stop(0);
        }
    }

    private static DynamicObject tenant(String accountId) {
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
        tenant.set("number", "T1");
        tenant.set("accountid", accountId);
        return tenant;
    }
}
