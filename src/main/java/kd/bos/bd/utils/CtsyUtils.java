/*
 * Helpers for cross-tenant calls. getAccessToken signs in to another tenant's server before an
 * open-API call: it posts the tenant's account id and number from its ctsy_tenant row to the
 * server's token endpoint and returns the access_token of the answer's data. It returns null when
 * the server gives none or cannot be reached, and callers turn that into their own message.
 */
package kd.bos.bd.utils;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

/**
 * 跨租户工具类
 */
public class CtsyUtils {

    private static final Log LOGGER = LogFactory.getLog(CtsyUtils.class);

    /** 获取访问令牌的接口 */
    public static final String TOKEN_API = "/kapi/oauth2/getToken";

    private CtsyUtils() {
    }

    /**
     * 获取目标租户的access_token
     * @param serverUrl 目标租户地址，如 host:8080/app
     * @param tenant 租户（ctsy_tenant）
     * @return access_token；获取不到时为null
     */
    public static String getAccessToken(String serverUrl, DynamicObject tenant) {
        Map<String, Object> body = new HashMap<>(2);
        body.put("accountId", tenant.getString("accountid"));
        body.put("tenantid", tenant.getString("number"));
        Map<String, String> header = new HashMap<>(1);
        header.put("Content-Type", "application/json");
        try {
            String result = HttpClientUtils.postjson(serverUrl + TOKEN_API, header, SerializationUtils.toJsonString(body));
            JSONObject data = JSONObject.parseObject(result).getJSONObject("data");
            return null == data ? null : data.getString("access_token");
        } catch (Exception e) {
            LOGGER.error("ctsy getAccessToken error, url: " + serverUrl, e);
            return null;
        }
    }
}
