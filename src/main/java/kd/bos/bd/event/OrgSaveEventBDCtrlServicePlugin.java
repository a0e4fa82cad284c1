/*
 * Reacts to an organization save business event by working out, for each business view, which
 * organizations are now control units, and recording that. The operation parameters come from the
 * event variables as JSON with "add" and "update" sections keyed by organization ID. One pass over
 * this JSON builds cancelled control-unit pairs. A second pass builds a view-to-organization map
 * from explicit flags, new or re-parented organizations and a database check. That map is first
 * stored as change-message rows in its own transaction and announced on a message queue, then both
 * maps are written to the control logs.
 */
package kd.bos.bd.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgSaveEventBDCtrlServicePlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(OrgSaveEventBDCtrlServicePlugin.class);

    /**
     * Key in the event variables JSON whose value is itself JSON text, parsed a second time to get
     * the operation parameters.
     */
    private static final String BEC_EVENT_OPERATION_PARAMS = "becEventOperationParams";

    @Override
    public Object handleEvent(KDBizEvent evt) {
        logger.info("【事件订阅】开始更新管控策略");

        // Null means the event carried no variables or no operation parameters, so the handler
        // ends without any change.
        JSONObject params = getBecEventOperationParams(evt);
        if (params == null) {
            return null;
        }

        Map<Long, List<String>> addCtrlUnitMap = new HashMap<>(64);
        Map<Long, List<String>> cancelCtrlUnitMap = new HashMap<>(64);
        // Both sections feed the same two maps, so flags changed on new and on updated
        // organizations are collected together.
        getChangedData(params, "add", addCtrlUnitMap, cancelCtrlUnitMap);
        getChangedData(params, "update", addCtrlUnitMap, cancelCtrlUnitMap);

        Map<Long, Set<Long>> viewOrgMap = getViewOrgInfoFromSaveEvt(params);
        // The change message is sent before the logs are written, and its own database and queue
        // failures are caught inside the method.
        sendOrgChangMsg(viewOrgMap);

        // A failure while logging is only recorded, so the handler still returns normally after
        // the messages have gone out.
        try {
            saveSetCtrlLog(viewOrgMap);
            saveCancelCtrlLog(cancelCtrlUnitMap);
        } catch (Exception e) {
            logger.error("记录日志失败", e);
        }

        logger.info("【事件订阅】完成更新管控策略");
        return null;
    }


    // 处理取消控制单元
    private void saveCancelCtrlLog(Map<Long, List<String>> cancelCtrlUnitMap) {
        if (CollectionUtils.isEmpty(cancelCtrlUnitMap)) {
            return;
        }

        for (Map.Entry<Long, List<String>> entry : cancelCtrlUnitMap.entrySet()) {
            Long viewId = entry.getKey();
            // Organization IDs are kept as decimal strings while collecting and are turned back
            // into Long values here.
            List<Long> orgIds = entry.getValue().stream().map(Long::valueOf).collect(Collectors.toList());
            BDCtrlLogHelper.saveCancelCtrlUnitLog(viewId, orgIds);
        }
    }

    // 处理设置控制单元的日志
    private void saveSetCtrlLog(Map<Long, Set<Long>> viewOrgMap) {
        if (CollectionUtils.isEmpty(viewOrgMap)) {
            return;
        }

        for (Map.Entry<Long, Set<Long>> entry : viewOrgMap.entrySet()) {
            Long viewId = entry.getKey();
            // The helper takes a list, so the set of organization IDs is copied into one for each
            // view.
            BDCtrlLogHelper.saveSetCtrlUnitLog(viewId, new ArrayList<>(entry.getValue()));
        }
    }


    // 收集控制单元的变更数据
    private void getChangedData(JSONObject params, String operation, Map<Long, List<String>> addCtrlUnitMap, Map<Long, List<String>> cancelCtrlUnitMap) {
        // A missing section means that operation changed nothing.
        JSONObject opJson = params.getJSONObject(operation);
        if (opJson == null) {
            return;
        }
        Set<Map.Entry<String, Object>> entries = opJson.entrySet();
        for (Map.Entry<String, Object> orgEntry : entries) {
            // Every value must be a JSON object; any other value throws a ClassCastException, and
            // this runs outside the handler's logging try block.
            JSONObject idJson = (JSONObject) orgEntry.getValue();
            JSONObject entityJson = idJson.getJSONObject("structure");
            if (entityJson == null) {
                continue;
            }
            // The key of each entry is the organization ID and must parse as a long.
            long id = Long.parseLong(orgEntry.getKey());
            getChangedProperty(id, entityJson, addCtrlUnitMap, cancelCtrlUnitMap);
        }
    }

    // 在组织管控策略中，记录控制单元的维度发生了哪些新增/取消的控制单元配置
    // {"9":{"structure":{"property":{"2":{"isctrlunit":{"newValue":"true","oldValue":"false"},"name":"我227","numberreassign":{"newValue":"false","oldValue":"false"},"namereassign":{"newValue":"false","oldValue":"false"},"viewparent":{"newValue":"2","oldValue":"0"}}}}}}
    // 上面结构中。其中9是组织ID，2是业务视图ID
    private void getChangedProperty(long id, JSONObject entityJson, Map<Long, List<String>> addCtrlUnitMap, Map<Long, List<String>> cancelCtrlUnitMap) {
        JSONObject proJson = entityJson.getJSONObject("property");
        if (proJson == null) {
            return;
        }
        Set<Map.Entry<String, Object>> entrySet = proJson.entrySet();
        for (Map.Entry<String, Object> viewEntry : entrySet) {
            JSONObject viewJson = (JSONObject) viewEntry.getValue();
            JSONObject cuJson = viewJson.getJSONObject("isctrlunit");
            if (cuJson == null) {
                continue;
            }
            Object newValue = cuJson.get("newValue");
            // Boolean.parseBoolean accepts "true" in any letter case. With the sample above,
            // organization 9 in view 2 with newValue "true" gives addCtrlUnitMap {2: ["9"]}.
            if (StringUtils.isNotBlank(newValue) && Boolean.parseBoolean(newValue.toString())) {
                addCtrlUnitMap.computeIfAbsent(Long.valueOf(viewEntry.getKey()), v -> new ArrayList<>(64)).add(Long.toString(id));
            }

            // Any other non-blank newValue, such as "false" or "no", counts as a cancel only when
            // oldValue was true. When newValue is blank, neither map changes.
            if (StringUtils.isNotBlank(newValue) && !Boolean.parseBoolean(newValue.toString())
                    && Boolean.parseBoolean(String.valueOf(cuJson.get("oldValue")))) {

                cancelCtrlUnitMap.computeIfAbsent(Long.valueOf(viewEntry.getKey()), v -> new ArrayList<>(64)).add(Long.toString(id));
            }

        }
    }

    private JSONObject getBecEventOperationParams(KDBizEvent evt) {
        String evtVariables = evt.getVariables();
        logger.info("【事件订阅】组织保存操作传递的操作参数：" + evtVariables);
        if (StringUtils.isBlank(evtVariables)) {
            return null;
        }
        // The value under the parameter key may be a string or a nested object; toString lets both
        // be parsed again as a JSON object.
        JSONObject paramJsonObj = JSON.parseObject(evtVariables);
        Object opParamJson = paramJsonObj.get(BEC_EVENT_OPERATION_PARAMS);
        if (StringUtils.isBlank(opParamJson)) {
            return null;
        }
        return JSON.parseObject(opParamJson.toString());
    }

    /**
     * ctrlUnitData gathers pairs from two sources. One is organizations whose control-unit flag
     * was set true in an update. The other is organizations that the database confirms as active,
     * unfrozen control units, among those new, newly added to a view, or below a re-parented
     * organization.
     */
    private Map<Long, Set<Long>> getViewOrgInfoFromSaveEvt(JSONObject params) {
        // 1. 获取新增组织在各视图下的数据 key: 视图ID, value: 组织的ID
        JSONObject addJson = params.getJSONObject("add");
        Map<Long, Set<Long>> newViewOrgMap = getNewViewOrgMap(addJson);

        // 包含控制单元的组织的数据 key: 视图ID, value: 组织的ID
        Map<Long, Set<Long>> ctrlUnitData = new HashMap<>(16);

        // 2. 收集修改组织维度对应的业务组织。
        JSONObject updateJson = params.getJSONObject("update");
        // Besides returning the view membership changes, this call fills ctrlUnitData with
        // directly flagged organizations.
        Map<Long, Set<Long>> updateViewOrgMap = getUpdateViewOrgMap(updateJson, ctrlUnitData);

        // 3. 查询修改后，维度对应的业务组织属于控制单元的数据
        selectCuOrgFromDb(newViewOrgMap, updateViewOrgMap, ctrlUnitData);

        return ctrlUnitData;
    }

    // 获取新增的组织数据 key:视图ID, value:组织的ID
    private Map<Long, Set<Long>> getNewViewOrgMap(JSONObject addJson) {
        if (null == addJson) {
            return Collections.emptyMap();
        }

        Map<Long, Set<Long>> result = new HashMap<>(16);

        for (Map.Entry<String, Object> entry : addJson.entrySet()) {
            JSONObject orgJson = (JSONObject) entry.getValue();
            JSONObject structureJson = orgJson.getJSONObject("structure");
            if (structureJson == null) {
                continue;
            }
            JSONObject proJson = structureJson.getJSONObject("property");
            if (proJson == null) {
                continue;
            }
            long orgId = Long.parseLong(entry.getKey());
            // Inverts organization-to-views into view-to-organizations. For example, organization
            // 9 with property keys "2" and "5" gives {2: {9}, 5: {9}}.
            proJson.keySet().forEach(e -> result.computeIfAbsent(Long.parseLong(e), k -> new HashSet<>(16)).add(orgId));
        }
        return result;
    }

    // 获取修改后的组织数据
    private Map<Long, Set<Long>> getUpdateViewOrgMap(JSONObject updateJson, Map<Long, Set<Long>> ctrlUnitData) {
        if (null == updateJson) {
            return Collections.emptyMap();
        }

        Map<Long, Set<Long>> result = new HashMap<>(16);

        // 缓存存在上下级关系的视图
        Map<Long, Set<Long>> viewParentOrgMap = new HashMap<>(16);

        for (Map.Entry<String, Object> entry : updateJson.entrySet()) {
            JSONObject orgJson = (JSONObject) entry.getValue();
            JSONObject structureJson = orgJson.getJSONObject("structure");
            if (structureJson == null) {
                continue;
            }
            long orgId = Long.parseLong(entry.getKey());

            // 1. 收集属于组织结构视图的组织
            JSONObject addJson = structureJson.getJSONObject("add");
            if (null != addJson) {
                // Keys of structure.add are the IDs of views the organization was added to.
                addJson.keySet().forEach(e -> result.computeIfAbsent(Long.parseLong(e), k -> new HashSet<>(16)).add(orgId));
            }

            // 2. 收集属于保存信息的组织。过滤属于控制单元的组织。查找上下级存在修改的数据
            collCtrlUnitData(structureJson.getJSONObject("property"), orgId, ctrlUnitData, viewParentOrgMap);
        }

        // 3.如果存在上下级关系变更。查询组织结构，继续收集属于修改视图的数据
        collectSubOrg(viewParentOrgMap, result);

        return result;
    }

    // 收集视图对应的所有组织
    private void collectSubOrg(Map<Long, Set<Long>> viewParentOrgMap, Map<Long, Set<Long>> viewOrgMap) {
        if (viewParentOrgMap.isEmpty()) {
            return;
        }

        for (Map.Entry<Long, Set<Long>> entry : viewParentOrgMap.entrySet()) {
            // For each view, the subordinates of its re-parented organizations are fetched and
            // merged into that view's set. An empty result leaves the view unchanged.
            List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(entry.getKey(), new ArrayList(entry.getValue()), true, false);
            if (CollectionUtils.isEmpty(orgIds)) {
                continue;
            }
            viewOrgMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16)).addAll(orgIds);
        }
    }


    private void collCtrlUnitData(JSONObject proJson,
                                  Long orgId,
                                  Map<Long, Set<Long>> ctrlUnitData,
                                  Map<Long, Set<Long>> viewParentOrgMap) {
        if (null == proJson) {
            return;
        }
        for (Map.Entry<String, Object> viewEntry : proJson.entrySet()) {
            Long viewId = Long.valueOf(viewEntry.getKey());
            JSONObject viewJson = (JSONObject) viewEntry.getValue();

            // 2.1 过滤属于控制单元的组织
            JSONObject cuJson = viewJson.getJSONObject("isctrlunit");
            // A flag set true in the update is trusted directly, without the database check
            // applied to the other sources.
            if (null != cuJson) {
                Object newValue = cuJson.get("newValue");
                if (StringUtils.isNotBlank(newValue) && Boolean.parseBoolean(newValue.toString())) {
                    ctrlUnitData.computeIfAbsent(viewId, k -> new HashSet<>(16)).add(orgId);
                }
            }

            // 2.2 查找上下级关系发生改变的组织数据
            JSONObject parentJson = viewJson.getJSONObject("viewparent");
            if (parentJson == null) {
                continue;
            }
            // Raw values are compared. In the sample, newValue "2" and oldValue "0" differ, so the
            // organization is recorded for view 2. If both are absent they count as equal.
            if (!Objects.equals(parentJson.get("newValue"), parentJson.get("oldValue"))) {
                viewParentOrgMap.computeIfAbsent(viewId, k -> new HashSet<>(16)).add(orgId);
            }
        }
    }

    // 查询组织管控信息
    private void selectCuOrgFromDb(Map<Long, Set<Long>> newViewOrgMap,
                                   Map<Long, Set<Long>> updateViewOrgMap,
                                   Map<Long, Set<Long>> ctrlUnitData) {
        // With no new or moved organizations there is nothing to check in the database.
        if (newViewOrgMap.isEmpty() && updateViewOrgMap.isEmpty()) {
            return;
        }
        // View IDs and organization IDs are merged across both maps, so the query can return pairs
        // that were never linked. The loop below keeps only pairs found in one of the maps. For
        // example, new {2: {9}} and update {5: {11}} query views {2, 5} and organizations {9, 11},
        // and a returned row (5, 9) is dropped.
        Set<Long> viewIds = new HashSet<>(newViewOrgMap.keySet());
        viewIds.addAll(updateViewOrgMap.keySet());

        Set<Long> orgIds = new HashSet<>(16);
        newViewOrgMap.values().forEach(orgIds::addAll);
        updateViewOrgMap.values().forEach(orgIds::addAll);

        // Only structure rows marked as control units whose organization is enabled and that are
        // not frozen are returned.
        QFilter[] filters = new QFilter[]{
                new QFilter("view", "in", viewIds),
                new QFilter("org", "in", orgIds),
                new QFilter("isctrlunit", "=", Boolean.TRUE),
                new QFilter("org.enable", "=", Boolean.TRUE),
                new QFilter("isfreeze", "=", Boolean.FALSE)
        };

        // 查询业务组织
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "bos_org_structure", "view, org", filters)) {
            // Each row is checked against new organizations first, then against updated ones.
            // Either match adds the pair, and the set ignores duplicates.
            for (Row row : ds) {
                Long viewId = row.getLong("view");
                Long orgId = row.getLong("org");
                Set<Long> ids = newViewOrgMap.get(viewId);
                if (!CollectionUtils.isEmpty(ids) && ids.contains(orgId)) {
                    ctrlUnitData.computeIfAbsent(viewId, k -> new HashSet<>(16)).add(orgId);
                    continue;
                }
                ids = updateViewOrgMap.get(viewId);
                if (!CollectionUtils.isEmpty(ids) && ids.contains(orgId)) {
                    ctrlUnitData.computeIfAbsent(viewId, k -> new HashSet<>(16)).add(orgId);
                }
            }
        }
    }

    /**
     * 发送组织变更消息
     *
     * @param viewOrgMap key:视图ID, value: 组织ID集合
     */
    public void sendOrgChangMsg(Map<Long, Set<Long>> viewOrgMap) {
        // An empty map sends neither rows nor a message.
        if (CollectionUtils.isEmpty(viewOrgMap)) {
            return;
        }
        boolean publishMsg = true;

        // One batch ID is shared by every row written in this call and is also the body of the
        // published message.
        long businessId = DB.genGlobalLongId();
        // requiresNew runs the inserts in their own transaction, separate from any transaction the
        // caller may hold.
        try (TXHandle tx = TX.requiresNew("save_org_change_msg_tx")) {
            try {
                Date opTime = new Date();
                String insert = "insert into t_bd_org_change_msg (fid, fbid, fviewid, forgid, foptime, fstatus) values (?, ?, ?, ?, ?, ?)";
                // Rows are flushed every 10000 and the rest at the end. For example, 25000 pairs
                // give batches of 10000, 10000 and 5000.
                List<Object[]> params = new ArrayList<>(10000);
                for (Map.Entry<Long, Set<Long>> entry : viewOrgMap.entrySet()) {
                    Long viewId = entry.getKey();
                    Set<Long> orgIds = entry.getValue();

                    for (Long orgId : orgIds) {
                        params.add(new Object[]{DB.genGlobalLongId(), businessId, viewId, orgId, opTime, "0"});
                        if (10000 == params.size()) {
                            DB.executeBatch(DBRoute.basedata, insert, params);
                            params.clear();
                        }
                    }
                }
                if (!params.isEmpty()) {
                    DB.executeBatch(DBRoute.basedata, insert, params);
                }
            } catch (Throwable e) {
                // After any failure the inserts are rolled back and nothing is published, so the
                // message never names a batch that was not stored.
                publishMsg = false;
                tx.markRollback();
                logger.error("保存组织变更消息失败", e);
            }
        }

        if (publishMsg) {
            MessagePublisher publisher = null;
            try {
                // Publishing failures are only logged. The stored rows stay committed and are not
                // sent again here.
                publisher = MQFactory.get().createPartitionPublisher("base", "kd.base.bd.ctrl.orgchange_queue", PartitionStrategy.APP_ID);
                publisher.publish(businessId, "bos");
            } catch (Exception e) {
                logger.error(e);
            } finally {
                // The publisher is closed even when publishing throws, and is skipped when it was
                // never created.
                if (null != publisher) {
                    publisher.close();
                }
            }
        }
    }
}
