/*
 * Runs a scheduled assignment of base-data records to organizations, where the record ids and
 * target org ids are the selected rows of two list pages named in the task parameters. execute
 * checks the parameters and reads both selections. It then either assigns everything in one
 * AssignService call or, for large jobs, takes the assign lock and hands off to largeTaskExecute,
 * which can validate first and then pages the records through batchExecuteAssign. Every outcome is
 * reported through notification as a serialized response, and progress percentages are pushed
 * between steps.
 */
package kd.bos.bd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntBinaryOperator;

import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataLocalLockUtils;
import kd.bos.bd.validator.BaseDataAssignValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 分配大批量定时任务.
 *
 */
public class LargeAssignmentTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(LargeAssignmentTask.class);

    private static final String SYSTEM_TYPE = "bos-bd-business";

    private static final String K_ASSIGN_ORG = "assignOrgId";

    private static final String K_APP_ID = "appId";

    private static final String K_ENTITY = "entity";

    private static final String K_DATA_PAGE_ID = "dataListPageId";

    private static final String K_ORG_PAGE_ID = "orgListPageId";

    private static final String K_IS_VALIDATE = "isValidate";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        // Any failed check is logged inside taskParamValidate; the caller only gets this generic
        // failure message.
        if (!taskParamValidate(param)) {
            notification(new BaseDataResponse(false, ResManager.loadKDString("分配任务执行失败，请联系管理员。",
                    "LargeAssignmentTask_0", SYSTEM_TYPE)));
            return;
        }

        // Parsing through String.valueOf means an absent flag becomes the text "null", which
        // parses as false and skips validation.
        boolean isValidate = Boolean.parseBoolean(String.valueOf(param.get(K_IS_VALIDATE)));
        String entityId = param.get(K_ENTITY).toString();
        Long assignOrgId = Long.valueOf(param.get(K_ASSIGN_ORG).toString());

        String appId = param.get(K_APP_ID).toString();
        // 分配组织
        Set<Long> orgIds = getPks(param, K_ORG_PAGE_ID);

        // Both selections are read only after taskParamValidate has confirmed that the two page
        // views are still open.
        Set<Long> dataIds = getPks(param, K_DATA_PAGE_ID);


        Object source = param.get("source");
        if (null != source) {
            BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.fromValue(source.toString()));
        }


        // 按是否新模型获取分配批量
        boolean newModel = BaseDataCommonService.isNewModel(entityId);

        int batchSize = BaseDataCommon.getAssignBatchSize(newModel);

        // 操作限制
        boolean isOverLimit = (long) dataIds.size() * orgIds.size() > batchSize;
        // The limit counts record-org pairs, cast to long so that, for example, 100000 records by
        // 50000 orgs (5e9 pairs) does not overflow int. When over the limit and termination is
        // configured, the task fails with the limit in the message.
        if (isOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {
            notification(new BaseDataResponse(false, ResManager.getKDString("LargeAssignmentTask_10",
                    SYSTEM_TYPE, batchSize)));
            return;
        }

        // Even within the pair limit, more than 100000 records counts as large, so it goes through
        // paging.
        boolean isLargeTask = isOverLimit || dataIds.size() > 100000;
        // 不是大批量，直接分配后返回
        if (!isLargeTask) {
            // Small jobs pass isValidate straight to AssignService and never take the assign lock.
            BaseDataResponse response = new AssignService(entityId).assign(assignOrgId, appId, dataIds, orgIds, isValidate);
            notification(response);
            return;
        }

        boolean locked = false;
        try {
            // The lock is released in finally only when this call acquired it, so a task that lost
            // the race never releases another task's lock.
            locked = BaseDataLocalLockUtils.tryAssignLock();
            if (locked) {
                largeTaskExecute(isValidate, entityId, assignOrgId, appId, orgIds, dataIds, batchSize);
            } else {
                BaseDataResponse response = new BaseDataResponse(false, ResManager.loadKDString(
                        "当前有其它大批量数据在执行分配，请稍后再操作。", "LargeAssignmentTask_8",
                        SYSTEM_TYPE));
                notification(response);
            }
        } catch (Exception e) {
            // Any exception during the large run is logged and reported as a generic failure
            // instead of propagating.
            LOGGER.error(e);
            notification(new BaseDataResponse(false, ResManager.loadKDString("分配任务执行失败，请联系管理员。",
                    "LargeAssignmentTask_9", SYSTEM_TYPE)));
        } finally {
            if (locked) {
                BaseDataLocalLockUtils.releaseAssignLock();
            }
        }
    }

    /**
     * Without validation, page n of N maps straight to 100*n/N. With validation, progress goes to
     * 10 before and 30 after one up-front validation over all records and orgs, and the paging
     * pass then fills 30 to 100. A failed validation is reported and no assignment runs.
     */
    private void largeTaskExecute(boolean isValidate, String entityId, Long assignOrgId, String appId,
                                  Set<Long> orgIds, Set<Long> dataIds, int batchSize) {
        // 大批量、不校验
        if (!isValidate) {
            BaseDataResponse response = batchExecuteAssign(entityId, appId, assignOrgId, dataIds, orgIds, batchSize,
                    (pageNo, totalPage) -> ((100 * pageNo / totalPage)));
            notification(response);
            return;
        }

        String msg = ResManager.loadKDString("正在分配", "LargeAssignmentTask_7", SYSTEM_TYPE);
        feedbackProgress(10, msg, new HashMap<>(1));

        // 大批量分配 - 批量校验
        BaseDataAssignValidator validator = new BaseDataAssignValidator(entityId, assignOrgId, appId, dataIds, orgIds);
        BaseDataResponse rsp = validator.assignValidate();

        feedbackProgress(30, msg, new HashMap<>(1));


        // 批量校验通过，可以执行；未通过直接返回
        if (!rsp.isSuccess()) {
            notification(rsp);
        } else {
            rsp = batchExecuteAssign(entityId, appId, assignOrgId, dataIds, orgIds, batchSize, (pageNo, totalPage) -> {
                int percent = (100 * pageNo / totalPage);
                // Scales page progress into the 30-100 band: page 2 of 4 gives 50, then 35+30 =
                // 65, and the last page gives 100.
                return (int) (percent * 0.7) + 30;
            });
            notification(rsp);
        }
    }

    /**
     * Assigns dataIds in pages with validation off, keeping failures from every page instead of
     * stopping at the first, and returns one merged response.
     */
    private BaseDataResponse batchExecuteAssign(String entityId, String appId,
                                                Long assignOrgId, Set<Long> dataIds, Set<Long> orgIds, int batchSize,
                                                IntBinaryOperator fun) {
        BaseDataResponse response = new BaseDataResponse(true, "");
        // 分页
        int pageSize = batchSize / orgIds.size();
        pageSize = Math.min(pageSize == 0 ? dataIds.size() : pageSize, 100000);
        int size = dataIds.size();
        // Ceiling division: 10000 records at 3333 per page gives 3 full pages plus a fourth
        // holding the last record.
        int totalPage = (size % pageSize) > 0 ? size / pageSize + 1 : size / pageSize;

        // Copying the set into a list fixes an order, so the subList ranges cover each id exactly
        // once.
        List<Long> ids = new ArrayList<>(dataIds);

        BDCtrlOperateSource sourceType = BDCtrlLogHelper.getLogSourceType();
        // 分页执行
        for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
            // Restores the log source captured before the loop on every page, so all pages are
            // logged with the same source.
            BDCtrlLogHelper.setLogSourceType(sourceType);
            int fromIndex = (pageNo - 1) * pageSize;
            int toIndex = Math.min(pageNo * pageSize, size);

            Set<Long> values = new HashSet<>(ids.subList(fromIndex, toIndex));
            BaseDataResponse rsp = new AssignService(entityId).assign(assignOrgId, appId, values, orgIds, false);
            // Progress is pushed after each page whether it succeeded or not.
            feedbackProgress(fun.applyAsInt(pageNo, totalPage),
                    ResManager.loadKDString("正在分配", "LargeAssignmentTask_7", SYSTEM_TYPE), new HashMap<>(1));
            // A failed page marks the whole response failed and merges its per-record results; a
            // later non-blank error message replaces an earlier one.
            if (!rsp.isSuccess()) {
                response.setSuccess(false);
                Map<Long, Map<Long, String>> result = response.getResult();
                if (null == result) {
                    response.setResult(rsp.getResult());
                } else {
                    result.putAll(rsp.getResult());
                }
                if (StringUtils.isNotBlank(rsp.getErrorMsg())) {
                    response.setErrorMsg(rsp.getErrorMsg());
                }
            }
        }
        return response;
    }

    /**
     * Reads the primary keys of the rows selected in the billlistap list of the page whose id is
     * stored under key. Keys are parsed from their string form, and duplicates collapse in the
     * set.
     */
    private Set<Long> getPks(Map<String, Object> param, String key) {
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(param.get(key).toString());
        BillList billList = (BillList) (Object) view.getControl("billlistap");
        // 列表选中行主键
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Set<Long> pks = new HashSet<>(rows.size());
        rows.forEach(e -> {
            pks.add(Long.valueOf(e.getPrimaryKeyValue().toString()));
        });

        return pks;
    }

    /**
     * 通知.
     *
     * @param response 响应
     */
    private void notification(BaseDataResponse response) {
        // Every exit path of execute ends here, sending the response as JSON under the response
        // key of the task's custom feedback data.
        Map<String, Object> result = new HashMap<>(16);
        result.put("response", SerializationUtils.toJsonString(response));
        feedbackCustomdata(result);
    }

    /**
     * 校验参数.
     *
     * @param param 参数
     * @return 是否通过
     */
    private boolean taskParamValidate(Map<String, Object> param) {
        // 列表页面id校验
        Object dataPageId = param.get(K_DATA_PAGE_ID);
        // 数据页面id
        if (StringUtils.isBlank(dataPageId)) {
            LOGGER.error(new KDBizException(
                    ResManager.loadKDString("数据页面ID不存在。", "LargeAssignmentTask_1", SYSTEM_TYPE)));
            return false;
        }
        // The data page must still be open in the current session, because its list selection is
        // read later.
        IFormView dataPageView = SessionManager.getCurrent().getViewNoPlugin(dataPageId.toString());
        if (null == dataPageView) {
            LOGGER.error(new KDBizException(
                    ResManager.loadKDString("数据页面已关闭。", "LargeAssignmentTask_2", SYSTEM_TYPE)));
            return false;
        }

        Object orgPageId = param.get(K_ORG_PAGE_ID);
        // 组织页面id
        if (StringUtils.isBlank(orgPageId) || null == SessionManager.getCurrent().getViewNoPlugin(param.get(K_ORG_PAGE_ID).toString())) {
            // The org page fails the same two ways, a blank id or a closed view, checked in one
            // condition.
            KDBizException exception = new KDBizException(
                    ResManager.loadKDString("组织页面已关闭。", "LargeAssignmentTask_3", SYSTEM_TYPE));
            LOGGER.error(exception);
            return false;
        }

        if (StringUtils.isBlank(param.get(K_ASSIGN_ORG))) {
            LOGGER.error(new KDBizException(
                    ResManager.loadKDString("分配组织不存在。", "LargeAssignmentTask_4", SYSTEM_TYPE)));
            return false;
        }

        // 校验应用id
        if (StringUtils.isBlank(param.get(K_APP_ID))) {
            LOGGER.error(new KDBizException(
                    ResManager.loadKDString("应用ID不存在。", "LargeAssignmentTask_5", SYSTEM_TYPE)));
            return false;
        }

        // 校验实体
        if (StringUtils.isBlank(param.get(K_ENTITY))) {
            LOGGER.error(new KDBizException(
                    ResManager.loadKDString("实体不存在。", "LargeAssignmentTask_6", SYSTEM_TYPE)));
            return false;
        }


        // isValidate and source are optional and are not checked here.
        return true;
    }

}
