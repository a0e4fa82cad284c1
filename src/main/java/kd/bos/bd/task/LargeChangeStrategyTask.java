/*
 * Runs a scheduled change of control strategy for base-data records whose ids arrive as a JSON
 * list in the task parameters. execute checks the parameters, parses the ids and either changes
 * them in one ChangeCtrlStrategyService call or, for large jobs, takes the change-strategy lock
 * and calls largeTaskExecute. That method splits the ids into pages with getPageDataIds, keeping
 * tree subtrees together. It validates every page before changing any, then changes page by page
 * and merges the failures. Results and progress go back through notification and feedbackProgress.
 */
package kd.bos.bd.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.ChangeCtrlStrategyService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataLocalLockUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 作用: 变更管控策略大批量任务， 批量校验 并分页执行
 *
 */
public class LargeChangeStrategyTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(LargeChangeStrategyTask.class);

    private static final String SYSTEM_TYPE = "bos-bd-business";

    private static final String K_OP_ORG = "opOrgId";

    private static final String K_APP_ID = "appId";

    private static final String K_ENTITY = "entity";

    private static final String K_STRATEGY = "strategy";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        // 校验参数
        if (!taskParamValidate(param)) {
            // Failures are logged inside taskParamValidate; the caller only sees this generic
            // failure message.
            notification(new BaseDataResponse(false, ResManager.getKDString("LargeChangeStrategyTask_1",
                    SYSTEM_TYPE)));
            return;
        }

        String entityId = param.get(K_ENTITY).toString();
        Long opOrgId = Long.valueOf(param.get(K_OP_ORG).toString());
        String appId = param.get(K_APP_ID).toString();
        // 目标管控策略
        String strategy = param.get(K_STRATEGY).toString();

        // Ids come from the JSON list itself, not from a page selection, so no view needs to be
        // open.
        Set<Long> dataIds = getPks(param);


        Object source = param.get("source");
        if (null != source) {
            BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.fromValue(source.toString()));
        }

        int strategyBatchSize = BaseDataCommon.getChangeStrategyBatchSize();

        // 超出批量限制且配置为超限终止时，直接返回失败
        boolean isOverLimit = dataIds.size() > strategyBatchSize;
        // Unlike assignment, the limit counts records only. When over the limit and termination is
        // configured, the task fails with the limit in the message.
        if (isOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {
            notification(new BaseDataResponse(false, ResManager.getKDString("LargeChangeStrategyTask_3",
                    SYSTEM_TYPE, strategyBatchSize)));
            return;
        }

        // More than 100000 records counts as large even when within the configured limit.
        boolean isLargeTask = isOverLimit || dataIds.size() > 100000;

        if (!isLargeTask) {
            ChangeCtrlStrategyService service = new ChangeCtrlStrategyService(entityId);
            // Small jobs make one service call with the flag set to true and skip the lock.
            BaseDataResponse response = service.changeCtrlStrategy(dataIds, strategy, appId, opOrgId, true);
            notification(response);
            return;
        }


        boolean locked = false;
        try {
            // Only one large change holds this lock at a time; finally releases it only when this
            // call took it.
            locked = BaseDataLocalLockUtils.tryCsLock();
            if (locked) {
                largeTaskExecute(entityId, opOrgId, appId, strategy, dataIds);
            } else {
                BaseDataResponse response = new BaseDataResponse(false, ResManager.getKDString("LargeChangeStrategyTask_0",
                        SYSTEM_TYPE));
                notification(response);
            }
        } catch (Exception e) {
            LOGGER.error(e);
            notification(new BaseDataResponse(false, ResManager.getKDString("LargeChangeStrategyTask_1",
                    SYSTEM_TYPE)));
        } finally {
            if (locked) {
                BaseDataLocalLockUtils.releaseCsLock();
            }
        }
    }

    /**
     * 大批量执行.
     *
     * @param entityId 单据标识
     * @param opOrgId  操作组织
     * @param appId    应用id
     * @param strategy 策略
     * @param dataIds  数据id
     */
    private void largeTaskExecute(String entityId, Long opOrgId, String appId, String strategy, Set<Long> dataIds) {
        String msg = ResManager.getKDString("LargeChangeStrategyTask_2", SYSTEM_TYPE);

        // Pages are built before the first progress update, so tree loading for tree entities
        // happens before the 10% report.
        List<Set<Long>> batchDataIds = getPageDataIds(entityId, dataIds);
        feedbackProgress(10, msg, new HashMap<>(1));

        // 批量校验
        ChangeCtrlStrategyService service = new ChangeCtrlStrategyService(entityId);

        // Every page is validated before any page is changed, so the first failing page reports
        // its response and stops the task before any change runs.
        for (int i = 0; i < batchDataIds.size(); i++) {
            BaseDataResponse rsp = service.validate(true, batchDataIds.get(i), strategy, appId, opOrgId);
            // Validation fills 0 to 40: with 4 pages, page 1 gives 100*1/4.0*0.4 = 10 and the last
            // page gives 40.
            int percent = (int) (100 * (i + 1) / (double) batchDataIds.size() * 0.4);
            feedbackProgress(percent, msg, new HashMap<>(1));
            // 未通过直接返回
            if (!rsp.isSuccess()) {
                notification(rsp);
                return;
            }
        }

        // Captures the log source once and re-applies it before each page, so every page logs with
        // the same source.
        BDCtrlOperateSource sourceType = BDCtrlLogHelper.getLogSourceType();

        // 开始执行
        BaseDataResponse response = new BaseDataResponse(true, "");
        for (int i = 0; i < batchDataIds.size(); i++) {
            BDCtrlLogHelper.setLogSourceType(sourceType);
            // Runs the inherited change method on each page directly, since validation has already
            // covered every page above; the page set is copied into a list for that call.
            BaseDataResponse rsp = new ChangeCtrlStrategyService(entityId) {
                private BaseDataResponse innerChange(List<Long> dataIds, String ctrlStrategy, Long useOrgId) {
                    return super.change(dataIds, ctrlStrategy, useOrgId);
                }
            }.innerChange(new ArrayList<>(batchDataIds.get(i)), strategy, opOrgId);

            // Execution fills 40 to 100: with 4 pages, page 2 gives 50*0.6+40 = 70 and the last
            // page gives 100.
            int percent = (int) (100 * (i + 1) / (double) batchDataIds.size() * 0.6) + 40;
            feedbackProgress(percent, msg, new HashMap<>(1));

            // A failed page does not stop the loop; it marks the overall response failed and
            // merges its per-record results.
            if (!rsp.isSuccess()) {
                response.setSuccess(false);
                Map<Long, Map<Long, String>> result = response.getResult();
                if (null == result) {
                    response.setResult(rsp.getResult());
                } else {
                    result.putAll(rsp.getResult());
                }
            }

        }
        notification(response);
    }

    // 将要处理的数据id分页拆分，树形数据按节点连同其下级一起收集
    private List<Set<Long>> getPageDataIds(String entityId, Set<Long> dataIds) {
        // 每页数量不超过100000
        int pageSize = Math.min(BaseDataCommon.getChangeStrategyBatchSize(), 100000);
        List<Set<Long>> batchDataIds = new ArrayList<>(10);

        // For tree entities, each selected id is built into a node and its whole subtree is added
        // to the current page before the size check. A subtree is therefore never split, and a
        // page can exceed pageSize: with pageSize 1000 and subtrees of 600, 600 and 300 ids, the
        // pages hold 1200 and 300. Ids shared by subtrees on one page are counted once by the set.
        if (BaseDataCommonService.isTreeType(entityId)) {
            List<TreeNode> nodes = new TreeBaseDataCommonService(entityId).buildTreeNodesById(new ArrayList<>(dataIds));
            Set<Long> pageDataIds = new HashSet<>(16);
            for (TreeNode node : nodes) {
                collectCancelDataIds(node, pageDataIds);
                if (pageDataIds.size() >= pageSize) {
                    // Stores the full page and starts a fresh set for the following subtrees.
                    batchDataIds.add(new HashSet<>(pageDataIds));
                    pageDataIds = new HashSet<>(16);
                }
            }
            // The partial last page is kept only if it holds ids.
            if (!pageDataIds.isEmpty()) {
                batchDataIds.add(new HashSet<>(pageDataIds));
            }
        } else {
            int size = dataIds.size();
            // Flat entities are split by ceiling division: 2500 ids with pageSize 1000 give the
            // ranges 0-1000, 1000-2000 and 2000-2500.
            int totalPage = (size % pageSize) > 0 ? size / pageSize + 1 : size / pageSize;
            List<Long> ids = new ArrayList<>(dataIds);
            for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
                int fromIndex = (pageNo - 1) * pageSize;
                int toIndex = Math.min(pageNo * pageSize, size);
                batchDataIds.add(new HashSet<>(ids.subList(fromIndex, toIndex)));
            }
        }
        return batchDataIds;
    }

    /**
     * Adds this node's id and then, depth-first, the id of every non-null descendant to the page
     * set.
     */
    private void collectCancelDataIds(TreeNode node, Set<Long> pageDataIds) {
        pageDataIds.add(Long.valueOf(node.getId()));
        List<TreeNode> children = node.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            for (TreeNode childNode : children) {
                if (null != childNode) {
                    collectCancelDataIds(childNode, pageDataIds);
                }
            }
        }
    }

    /**
     * Parses the dataIds parameter as a JSON list and converts each element to Long through its
     * string form. A missing parameter yields an immutable empty set, and duplicate ids collapse.
     */
    private Set<Long> getPks(Map<String, Object> params) {
        Object param = params.get("dataIds");
        if (null == param) {
            return Collections.emptySet();
        }
        List<?> ids = SerializationUtils.fromJsonStringToList(param.toString(), Long.class);
        Set<Long> dataIds = new HashSet<>(ids.size());
        ids.forEach(id -> dataIds.add(Long.valueOf(id.toString())));
        return dataIds;
    }

    /**
     * 通知.
     *
     * @param response 响应
     */
    private void notification(BaseDataResponse response) {
        // Serializes the response to JSON under the response key and sends it as the task's custom
        // feedback data.
        Map<String, Object> result = new HashMap<>(16);
        result.put("response", SerializationUtils.toJsonString(response));
        feedbackCustomdata(result);
    }

    /**
     * 校验参数.
     *
     * @param params 参数
     * @return boolean
     */
    private boolean taskParamValidate(Map<String, Object> params) {
        // Each required parameter is checked in turn, and the first blank one is logged and fails
        // the task; source is optional and not checked.
        if (StringUtils.isBlank(params.get(K_ENTITY))) {
            LOGGER.error("实体不存在。",
                    new IllegalArgumentException("entity is not exist."));
            return false;
        }

        if (StringUtils.isBlank(params.get(K_OP_ORG))) {
            LOGGER.error("执行变更策略的组织不存在。",
                    new IllegalArgumentException("opOrg is not exist."));
            return false;
        }

        if (StringUtils.isBlank(params.get(K_APP_ID))) {
            LOGGER.error("应用ID不存在。", new IllegalArgumentException("appId is not exist."));
            return false;
        }

        if (StringUtils.isBlank(params.get(K_STRATEGY))) {
            LOGGER.error("目标策略不存在。",
                    new IllegalArgumentException("strategy is not exist."));
            return false;
        }

        if (StringUtils.isBlank(params.get("dataIds"))) {
            LOGGER.error("数据不存在。",
                    new IllegalArgumentException("dataIds is not exist."));
            return false;
        }

        return true;
    }
}
