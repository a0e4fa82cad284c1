/*
 * Sends an assignment made on the group tenant to its child tenants, as CtsyCancelAssignService
 * does for a cancel. ctsyAssign does nothing unless the current tenant is the enabled group tenant;
 * otherwise it turns the records and the target orgs into numbers and, for every enabled child
 * tenant that owns some of the target orgs, posts one assign request with those orgs on the
 * cross-tenant thread pool. A request that fails is logged.
 */
package kd.bos.bd.ctsy.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.ctsy.pojo.CtsyParam;
import kd.bos.bd.ctsy.pojo.TenantType;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * 跨租户同步分配
 */
public class CtsyAssignSyncService extends CtsyCommonService {

    private static final Log LOGGER = LogFactory.getLog(CtsyAssignSyncService.class);

    private final String entityId;
    private final Long assignOrgId;
    private final String appId;

    public CtsyAssignSyncService(String entityId, Long assignOrgId, String appId) {
        this.entityId = entityId;
        this.assignOrgId = assignOrgId;
        this.appId = appId;
    }

    /**
     * 集团租户分配后，同步分配到目标组织所属的子租户
     */
    public void ctsyAssign(Set<Long> dataIds, Set<Long> orgIds) {
        Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache("ctsy_tenant",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        if (!ifCurrentTenantIsMaster(tenantMap) || validateParamIsEmpty(entityId, assignOrgId, dataIds, orgIds)) {
            return;
        }
        String numberPro = BaseDataCommonService.isOtherMasterIdType(entityId) ? "masterid.number" : "number";
        Set<String> dataNumbers = BusinessDataServiceHelper.loadFromCache(entityId, numberPro,
                new QFilter[]{new QFilter("id", "in", dataIds)}).values().stream()
                .map(data -> data.getString(numberPro)).collect(Collectors.toSet());
        Map<Long, String> orgId2Number = BusinessDataServiceHelper.loadFromCache(ENTITY_BOS_ORG, "id, number",
                new QFilter[]{new QFilter("id", "in", orgIds)}).values().stream()
                .collect(Collectors.toMap(org -> org.getLong("id"), org -> org.getString("number")));
        String useOrgNumber = Optional.ofNullable(BusinessDataServiceHelper.loadSingleFromCache(assignOrgId, ENTITY_BOS_ORG))
                .map(org -> org.getString("number")).orElse("");
        Map<Long, String> tenantId2Number = tenantMap.values().stream()
                .collect(Collectors.toMap(tenant -> tenant.getLong("id"), tenant -> tenant.getString("number")));
        Map<String, Set<String>> tenantNumber2OrgNumbers = getTenantOrgRelationship(orgId2Number, orgIds, tenantId2Number);
        for (DynamicObject tenant : tenantMap.values()) {
            Set<String> orgNumbers = tenantNumber2OrgNumbers.get(tenant.getString("number"));
            // 集团租户及不涉及目标组织的租户不同步
            if (TenantType.GROUP.getType().equals(tenant.getString("tenanttype")) || CollectionUtils.isEmpty(orgNumbers)) {
                continue;
            }
            CtsyParam.CSTY_BASE_ASSIGN_THREAD_POOL.execute(() -> assignToChildTenant(tenant, useOrgNumber, dataNumbers, orgNumbers));
        }
    }

    private void assignToChildTenant(DynamicObject tenant, String useOrgNumber, Set<String> dataNumbers, Set<String> orgNumbers) {
        try {
            String url = tenant.getString(SERVER_IP) + ":" + tenant.getString(SERVER_PORT)
                    + (StringUtils.isEmpty(tenant.getString(WEB_APP)) ? "" : tenant.getString(WEB_APP));
            String accessToken = CtsyUtils.getAccessToken(url, tenant);
            if (null == accessToken) {
                LOGGER.error("ctsy tenant assign: no access token of tenant " + tenant.getString("number"));
                return;
            }
            Map<String, String> header = new HashMap<>(2);
            header.put(CONTENT_TYPE, APPLICATION_JSON);
            header.put(ACCESS_TOKEN, accessToken);
            Map<String, Object> body = new HashMap<>(8);
            body.put(ENTITY_ID, entityId);
            body.put(APP_ID, appId);
            body.put("useOrgNumber", useOrgNumber);
            body.put(UID, String.valueOf(DB.genLongId("t_ctsy_ctrlstrategy_sync")));
            body.put("orgNumbers", orgNumbers);
            body.put("dataNumbers", dataNumbers);
            Map<String, Object> param = new HashMap<>(1);
            param.put(PARAM_MAP, body);
            String result = HttpClientUtils.postjson(url + CTSY_TENANT_ASSIGN_SYNC_API, header, SerializationUtils.toJsonString(param),
                    defaultConnectionTimeout, defaultReadTimeout);
            LOGGER.info("ctsy tenant assign result " + result);
        } catch (Exception e) {
            LOGGER.error("ctsy tenant assign error:", e);
        }
    }
}
