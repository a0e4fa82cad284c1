/*
 * Transfers management rights over base-data records from one organization to a target
 * organization. Small id sets run in one synchronous pass, and large ones run in pages under a
 * local lock. Every path runs validate first: an extension hook can veto the whole transfer or
 * reject single ids, and the validator adds its own rejections. excFailedDataIds then merges those
 * rejections into the shared response and returns the ids that may proceed. drm applies the change
 * through the new-model service or, for old-model entities, by rewriting use-range and
 * use-registration rows, reassigning organization fields and refreshing caches. Transfer logs are
 * saved only for batches whose change returned normally.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.pojo.CtrlStrategyEnum;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bd.utils.BaseDataLocalLockUtils;
import kd.bos.bd.validator.ChangeManageRightValidator;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * @Description 管理权转让 
 * <p>1.小任务直接同步处理</p>
 * <p>2.大任务加锁后分批处理</p>
 **/
@SdkInternal
public class ChangeManageRightService {

    private static final Log logger = LogFactory.getLog(ChangeManageRightService.class);

    /**
     * Resource project passed to ResManager for every localized message in this class.
     */
    private static final String SYSTEM_TYPE = "bos-bd-business";

    /**
     * Entity from which the target organization is loaded, with only its id, number and name.
     */
    private static final String ORG_ENTITY = "bos_org";

    /**
     * Appended to an entity's table alias to form the name of its use-registration table.
     */
    private static final String BASEDATAUSEREGSUFFIX = "UseReg";

    /**
     * Appended to the table alias to form the use-range table name cleared by
     * deleteBaseDataUseRange and deleteBaseDataUseRangeBatch.
     */
    private static final String BASEDATAUSERANGESUFFIX = "_U";
    /**
     * 管理权转让
     * @param entityId
     * @param useOrgId
     * @param appId
     * @param dataIds
     * @param targetOrgId
     * @param isValidate
     * @return
     */
    public BaseDataResponse changeManageRight(String entityId, Long useOrgId, String appId, Set<Long> dataIds, Long targetOrgId, boolean isValidate) {
        // 限制条数
        int drmBatchSize = BaseDataCommon.getDrmBatchSize();
        // A request over the configured batch size is either refused outright, when termination
        // over the limit is enabled, or sent to the paged path below.
        boolean isOverLimit = dataIds.size() > drmBatchSize;
        if (isOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {
            return new BaseDataResponse(false,
                                        ResManager.getKDString("ChangeManageRightService_2", SYSTEM_TYPE, new Object[]{drmBatchSize}));
        }
        // 限制大小
        boolean isLargeTask = isOverLimit || dataIds.size() > 100000;
        // Large means over the batch size or over 100000 ids; with a batch size of 50000, for
        // example, 60000 ids take the paged path even though 100000 is not reached.
        if (!isLargeTask) {// 同步处理
            // Stores the batch size in the thread cache under assign_query_max_size for the code
            // called during this synchronous pass.
            ThreadCache.put("assign_query_max_size", drmBatchSize);
            return executeSmallTask(entityId, useOrgId, appId, dataIds, targetOrgId, isValidate);
        } else {// 加锁分批处理
            boolean locked = false;
            try {
                // When the lock is not obtained the request fails immediately with a message; no
                // data is validated or changed.
                locked = BaseDataLocalLockUtils.tryDrmLock();
                if (locked) {
                    return executeLagerDrmTask(entityId, useOrgId, appId, dataIds, targetOrgId, isValidate);
                } else {
                    return new BaseDataResponse(false, ResManager.getKDString("ChangeManageRightService_3", SYSTEM_TYPE, new Object[]{}));
                }
            } catch (Exception e) {
                // Any exception from the paged run is logged and turned into a generic failure
                // response instead of being propagated.
                logger.error("管理权转让发生异常，请联系管理员。", e);
                return new BaseDataResponse(false, ResManager.getKDString("ChangeManageRightService_4", SYSTEM_TYPE, new Object[]{}));
            } finally {
                // The lock is released only if this call acquired it, and the cached query size is
                // removed on every exit from the large path.
                if (locked) {
                    BaseDataLocalLockUtils.releaseDrmLock();
                }
                ThreadCache.remove("assign_query_max_size");
            }
        }
    }
    /**
     * 执行大量数据的管理权转让
     * @param entityId 实体
     * @param useOrgId 使用组织
     * @param appId 应用标识
     * @param dataIds 数据
     * @param targetOrgId 目标使用组织
     * @param isValidate 是否校验
     * @return
     */
    private  BaseDataResponse executeLagerDrmTask(String entityId, Long useOrgId, String appId, Set<Long> dataIds, Long targetOrgId, boolean isValidate){
        // Shared response that collects the rejected ids of every page and is returned after all
        // batches have run.
        BaseDataResponse response = new BaseDataResponse(true, "");
        // Pages never exceed 100000 ids, even when the configured batch size is larger.
        int pageSize = Math.min(BaseDataCommon.getDrmBatchSize(), 100000);
        //循环处理大量数据的策略
        List<List<Long>> batchDataIds = new ArrayList<>(10);
        // Flat entities are cut into pages by list position; tree entities are paged by whole
        // subtrees, so a parent and its descendants are validated in the same page.
        if (!BaseDataCommonService.isTreeType(entityId)) { // 非树形的分页处理
            ThreadCache.put("assign_query_max_size", pageSize);
            int size = dataIds.size();
            // Ceiling division: 250001 ids with pageSize 100000 give 3 pages, covering indexes
            // 0-99999, 100000-199999 and 200000-250000.
            int totalPage = size % pageSize > 0 ? (size / pageSize + 1) : (size / pageSize);
            List<Long> ids = new ArrayList<>(dataIds);
            for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
                int fromIndex = (pageNo - 1) * pageSize;
                int toIndex = Math.min(pageNo * pageSize, size);
                // Copied into a fresh set because validate removes vetoed ids from the set it
                // receives.
                Set<Long> values = new HashSet<>(ids.subList(fromIndex, toIndex));
                // 检验失败的数据，直接放进response返回给调用方
                BaseDataResponse rsp = validate(entityId, useOrgId, appId, values, targetOrgId, isValidate);
                // A failed page ends the whole request before anything is transferred, since drm
                // runs only after every page has been validated.
                if (!rsp.isSuccess()) {
                    return rsp;
                }
                //排除检验不通过的数据、将检验通过的数据进行管理权转让的操作
                List<Long> drmIds = excFailedDataIds(rsp, values, response);
                if (!drmIds.isEmpty()) {
                    batchDataIds.add(drmIds);
                }
            }
            // 批量执行drm
            return batchExecuteDrm(entityId, batchDataIds, targetOrgId, useOrgId, response, appId);
        } else { // 树形的分页处理
            // Each returned node's children are walked by collectCancelDataIds, so every root
            // contributes its entire subtree to the current page.
            List<TreeNode> nodes = new TreeBaseDataCommonService(entityId).buildTreeNodesById(new ArrayList<>(dataIds));
            Set<Long> pageDataIds = new HashSet<>(16);
            for (TreeNode node : nodes) {
                collectCancelDataIds(node, pageDataIds);
                // Checked only after a whole subtree is added, so a page can exceed pageSize; with
                // pageSize 100, a page holding 90 ids that receives a 150-id subtree is validated
                // with 240.
                if (pageDataIds.size() >= pageSize) {
                    // Here the query cap follows the actual page size, which may be larger than
                    // pageSize.
                    ThreadCache.put("assign_query_max_size", pageDataIds.size());
                    BaseDataResponse rsp = validate(entityId, useOrgId, appId, pageDataIds, targetOrgId, isValidate);
                    if (rsp.isSuccess()) {
                        List<Long> drmIds = excFailedDataIds(rsp, pageDataIds, response);
                        if (!drmIds.isEmpty()) {
                            batchDataIds.add(drmIds);
                        }
                        // A new set is started because the validated one was already consumed by
                        // excFailedDataIds.
                        pageDataIds = new HashSet<>(16);
                    } else {
                        return rsp;
                    }
                }
            }
            // Validates the trailing page that never reached pageSize.
            if (!pageDataIds.isEmpty()) {
                BaseDataResponse rsp = validate(entityId, useOrgId, appId, pageDataIds, targetOrgId, isValidate);
                if (!rsp.isSuccess()) {
                    return rsp;
                }
                List<Long> drmIds = excFailedDataIds(rsp, pageDataIds, response);
                if (!drmIds.isEmpty()) {
                    batchDataIds.add(drmIds);
                }
            }
            return batchExecuteDrm(entityId, batchDataIds, targetOrgId, useOrgId, response, appId);
        }
    }
    /**
     * @param rsp
     * @param dataIds
     * @param response 返回的结果
     * @return
     */
    private List<Long> excFailedDataIds(BaseDataResponse rsp, Set<Long> dataIds, BaseDataResponse response){
        // With a null response, as in executeSmallTask, the rejections stay only in rsp; otherwise
        // the first page's map is adopted and later pages add to it.
        if(null != response) {
            Map<Long, Map<Long, String>> result = response.getResult();
            if(null == result) {
                response.setResult(rsp.getResult());
            }else {
                result.putAll(rsp.getResult());
            }
        }
        // Works on a copy so the given set is untouched; any id that is a key in rsp's result
        // counts as rejected, so ids {1,2,3} with result keys {2} return [1,3] in set order.
        Set<Long> copy = new HashSet<>(dataIds);
        // 这里返回的是校验通过的数据
        if (!CollectionUtils.isEmpty(rsp.getResult())) {
            copy.removeAll(rsp.getResult().keySet());
        }
        return new ArrayList<>(copy);
    }
    /**
     * 循环处理大量数据的管理权转让数据
     * @param entityId 实体
     * @param batchDataIds 批量数据
     * @param targetOrgId 目标使用组织
     * @param useOrgId 使用组织
     * @param response 返回的结果
     * @param appId 应用标识
     * @return
     */
    private BaseDataResponse batchExecuteDrm(String entityId, List<List<Long>> batchDataIds, Long targetOrgId, Long useOrgId, BaseDataResponse response, String appId){
        //获取目标组织的对象
        QFilter[] filters = new QFilter[] {new QFilter("id", "=", targetOrgId)};
        // Loaded once for all batches; drm passes it to the change methods and reads its id for
        // the log.
        DynamicObject targetOrg = BusinessDataServiceHelper.loadSingle(ORG_ENTITY, "id,number,name", filters);
        // The log source captured before the loop is set again before each batch, so every batch
        // logs under that same source.
        BDCtrlOperateSource sourceType = BDCtrlLogHelper.getLogSourceType();
        for (List<Long> dataIds : batchDataIds) {
            BDCtrlLogHelper.setLogSourceType(sourceType);
            //循环处理大量数据的管理权转让数据
            drm(entityId, useOrgId, dataIds, targetOrg, response, appId);
        }
        // A failing batch marks response unsuccessful inside drm, but the later batches still run.
        return response;
    }

    /**
     * Depth-first walk that adds the node's id, parsed from its string form, then recurses into
     * non-null children; the set absorbs ids reached twice.
     */
    private void collectCancelDataIds(TreeNode node, Set<Long> pageDataIds) {
        pageDataIds.add(Long.valueOf(node.getId()));
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        children.forEach(childNode -> {
            if (null != childNode) {
                collectCancelDataIds(childNode, pageDataIds);
            }
        });
    }
    /**
     * 同步执行少量数据的管理权转让
     * @param entityId
     * @param useOrgId
     * @param appId
     * @param dataIds
     * @param targetOrgId
     * @param isValidate
     * @return
     */
    private BaseDataResponse executeSmallTask(String entityId, Long useOrgId, String appId, Set<Long> dataIds,
                                              Long targetOrgId, boolean isValidate) {
        // In this path validate removes vetoed ids from the caller's own dataIds set.
        BaseDataResponse rsp = validate(entityId, useOrgId, appId, dataIds, targetOrgId, isValidate);
        if (!rsp.isSuccess()) {
            return rsp;
        }
        // A null response is passed, so rsp itself carries the rejections back to the caller.
        List<Long> drmIds = excFailedDataIds(rsp, dataIds, null);
        // If every id was rejected, no organization is loaded and rsp is returned still marked
        // successful, with its per-id rejections.
        if (!drmIds.isEmpty()) {
            QFilter[] filters = new QFilter[] {new QFilter("id", "=", targetOrgId)};
            DynamicObject targetOrg =            BusinessDataServiceHelper.loadSingle(ORG_ENTITY, "id,number,name", filters);
            drm(entityId, useOrgId, drmIds, targetOrg, rsp, appId);
        }
        return rsp;
    }
    /**
     * 管理权转让处理
     * @param entityId 实体
     * @param useOrgId 使用组织
     * @param dataIds  数据
     * @param targetOrg 目标组织
     * @param response  返回结果
     * @param appId 应用标识
     */
    protected void drm(String entityId, Long useOrgId, List<Long> dataIds, DynamicObject targetOrg, BaseDataResponse response, String appId){
        // The entity's model chooses the change path; both paths receive only ids that passed
        // validation.
        try {
            if (BaseDataCommonService.isNewModel(entityId)) {
                changeOrgPermOnNewModel(useOrgId, targetOrg, dataIds, entityId);
            } else {
                changeOrgPermOnOldModel(useOrgId, targetOrg, dataIds, entityId);
            }
        } catch (Exception e) {
            // The failure is reported through the shared response instead of being thrown, and the
            // early return skips the log for this batch.
            logger.error("ChangeManageRightService ERROR:" + e);
            response.setSuccess(false);
            response.setErrorMsg(ResManager.loadKDString("管理权转让异常，请联系管理员。", "ChangeManageRightService_0", SYSTEM_TYPE));
            return;
        }
        // Logged against the target organization's id, and only after the change returned
        // normally.
        BDCtrlLogHelper.saveChangeManageRightLog(entityId, dataIds, useOrgId, targetOrg.getLong("id"));
    }
    /**
     * 校验
     * @param entityId 实体
     * @param useOrgId 使用组织
     * @param appId 应用
     * @param dataIds 需要转让的数据dataIds
     * @param targetOrgId 目标使用组织
     * @param isValidate 是否校验
     * @return
     */
    private BaseDataResponse validate(String entityId, Long useOrgId, String appId, Set<Long> dataIds, Long targetOrgId, boolean isValidate){
        // The extension is asked first; it may cancel the transfer or map single ids to messages,
        // keyed by data id.
        IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entityId);
        ExtActionInfo extActionInfo = ext.beforePermChange(entityId, useOrgId, targetOrgId, dataIds);
        Map<Long, Map<Long, String>> data = extActionInfo.getData();
        // A veto fails the whole request; when the extension supplied per-id messages, they are
        // attached as the result.
        if (!extActionInfo.isExecute()) {
            String msg = ResManager.loadKDString("业务取消了管理权转让操作。", "ChangeManageRightService_1", SYSTEM_TYPE);// 业务取消了管理权转让操作。
            if (data.isEmpty()) {
                return new BaseDataResponse(false, msg);
            } else {
                BaseDataResponse response = new BaseDataResponse(false, msg);
                response.setResult(data);
                return response;
            }
        }
        BaseDataResponse response = new BaseDataResponse(true, "");
        response.setResult(data);
        // Ids the extension rejected are removed from the given set, so the validator sees only
        // the remaining ids.
        dataIds.removeAll(data.keySet());
        if (isValidate) {
            // If the validator fails, its response is returned with the extension's rejections
            // merged in, so the caller sees both.
            BaseDataResponse vr = getValidate(entityId, useOrgId, appId, dataIds, targetOrgId, true);
            if (!vr.isSuccess()) {
                if (null == vr.getResult()) {
                    vr.setResult(data);
                } else {
                    vr.getResult().putAll(data);
                }
                return vr;
            }
            // On success the validator's per-id rejections join the extension's, and
            // excFailedDataIds later drops all of them.
            response.getResult().putAll(null == vr.getResult() ? Collections.emptyMap() : vr.getResult());
        }
        return response;
    }
    /**
     * 检验
     * @param entityId 实体
     * @param useOrgId 使用组织
     * @param appId 应用标识
     * @param dataIds 需要转让的数据dataIds
     * @param targetOrgId 目标使用组织
     * @param isValidatePerm 是否检验权限等数据
     * @return
     */
    protected BaseDataResponse getValidate(String entityId, Long useOrgId, String appId, Set<Long> dataIds,
                                           Long targetOrgId, boolean isValidatePerm) {
        // Overridable hook; validate always calls it with the permission flag set to true.
        return new ChangeManageRightValidator(entityId).validate(useOrgId, appId, dataIds, targetOrgId, isValidatePerm);
    }
    /**
     * 检验
     * @param entityId 实体
     * @param opOrgId 使用组织
     * @param dataIds 需要转让的数据dataIds
     * @param targetOrgId 目标使用组织
     * @param appId 应用标识
     * @return
     */
    protected BaseDataResponse innerValidate(String entityId, Long opOrgId, List<Long> dataIds, Long targetOrgId,
                                             String appId) {
        // Same extension step as validate, but the hook receives a copy of the list.
        IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entityId);
        ExtActionInfo extActionInfo = ext.beforePermChange(entityId, opOrgId, targetOrgId, new HashSet<>(dataIds));
        Map<Long, Map<Long, String>> data = extActionInfo.getData();
        if (!extActionInfo.isExecute()) {
            String msg = ResManager.loadKDString("业务取消了管理权转让操作。", "ChangeManageRightService_1", SYSTEM_TYPE);
            if (data.isEmpty()) {
                return new BaseDataResponse(false, msg);
            } else {
                BaseDataResponse response = new BaseDataResponse(false, msg);
                response.setResult(data);
                return response;
            }
        }
        ChangeManageRightValidator validator = new ChangeManageRightValidator(entityId);
        // Unlike validate, the validator here runs on the full list before the extension's vetoed
        // ids are removed.
        BaseDataResponse response = validator.validateBeforeChangeManage(opOrgId, appId, dataIds, targetOrgId);
        // Removes vetoed ids from the caller's list after validation, then merges the extension's
        // messages into whatever the validator returned.
        dataIds.removeAll(data.keySet());
        if (!data.isEmpty()) {
            if (null == response.getResult()) {
                response.setResult(data);
            } else {
                response.getResult().putAll(data);
            }
        }
        return response;
    }


    /**
     * 新模型变更管理组织
     *
     * @param useOrgId
     * @param org
     * @param ids
     * @param entityId
     */
    private void changeOrgPermOnNewModel(Long useOrgId, DynamicObject org, List<Long> ids, String entityId) {
        // An empty list does nothing, and the control plugin is not notified.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        BaseDataCommonService service = new BaseDataCommonService();

        // The new-model change is handled entirely by BaseDataCommonService; this method only adds
        // the plugin callback.
        service.changeOrgPermOnNewModel(entityId, org, ids, useOrgId);

        // If the entity has a control plugin, it is told which ids changed after the data is
        // updated.
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
        if (baseDataCtrlPlugin != null) {
            baseDataCtrlPlugin.afterPermChangeCheck(ids);
        }
    }

    /**
     * 旧模型管理权转让
     *
     * @param useOrgId
     * @param targetOrg
     * @param ids
     * @param entityId
     */
    private void changeOrgPermOnOldModel(Long useOrgId, DynamicObject targetOrg, List<Long> ids, String entityId) {
        long targetOrgId = targetOrg.getLong("id");

        // Cached copies of the loaded records are cleared before their organization fields are
        // rewritten.
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityId));
        BaseDataServiceHelper.clearCache(load);

        List<Long> deleteIds = new ArrayList<>(load.length);
        List<Object[]> deleteParams = new ArrayList<>(load.length);
        List<Object[]> updateParams = new ArrayList<>(load.length);

        // After the loop this holds the strategy of the last loaded record, which decides the
        // global-share cache update below.
        String dataCtrlStrategy = null;
        for (DynamicObject data : load) {
            String ctrlStrategy = data.getString("ctrlstrategy");
            Long dataId = data.getLong("id");
            // Records whose strategy is neither '1' nor '2' lose all their use-range rows; the
            // others lose only the source organization's rows and have their registration rows
            // pointed at the target.
            if (!"1".equals(ctrlStrategy) && !"2".equals(ctrlStrategy)) {
                // 当转让数据为无控制策略数据时，进行分配组织删除
                deleteIds.add(dataId);
            } else {
                // 当转让数据为 全局共享数据时，进行分配组织循环删除
                deleteParams.add(new Object[]{dataId, useOrgId});
                // 修改基础资料分配组织
                updateParams.add(new Object[]{targetOrgId, targetOrgId, targetOrgId, dataId});
            }
            dataCtrlStrategy = ctrlStrategy;
        }
        if (!CollectionUtils.isEmpty(deleteIds)) {
            // 删除无控制策略的分配组织数据
            deleteBaseDataUseRange(entityId, deleteIds);
        }
        if (!CollectionUtils.isEmpty(deleteParams)) {
            // 删除全局共享的分配组织数据
            deleteBaseDataUseRangeBatch(entityId, deleteParams);
        }
        if (!CollectionUtils.isEmpty(updateParams)) {
            // 修改基础资料的分配组织
            updateAssignOrg(entityId, updateParams);
        }

        // Every loaded record, whatever its strategy, gets the target as create, source-create and
        // owning organization.
        List<DynamicObject> saveData = new ArrayList<>(load.length);
        for (DynamicObject data : load) {
            data.set("createorg", targetOrg);
            data.set("srccreateorg", targetOrg);
            data.set("org", targetOrg);
            saveData.add(data);
        }

        if (!saveData.isEmpty()) {
            // Saved before handleUseData, which reads the strategy of these same objects and
            // passes each one to the organization change handler.
            SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
            this.handleUseData(saveData);

            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
            // 更新分配数据原创建组织
            String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityId);
            SqlBuilder builder = new SqlBuilder();
            // Rows that share a master id with a transferred record but have a different fid get
            // the target as source create organization; the master rows were changed by the save
            // above.
            builder.append("update ")
                    .append(dt.getAlias())
                    .append("set fsrccreateorgid = ?", targetOrgId)
                    .append("where ").appendIn(masterIdFieldName, ids.toArray())
                    .append("and fid !=" + masterIdFieldName);
            DB.execute(DBRoute.of(dt.getDBRouteKey()), builder);
        }

        // Records in the cache that the target organization now has use-range data for this
        // entity.
        BaseDataCtrlCache.updateIsHasBaseDataUseRange(entityId, targetOrgId, Boolean.TRUE);

        // Runs only when the last record's strategy is global share; the target is added to the
        // cached create organizations once, and the has-global-share flag is then cleared.
        if (CtrlStrategyEnum.GLOBAL_SHARE.getCtrlStrategy().equals(dataCtrlStrategy)) {
            // 更新全局共享数据已存在的创建组织缓存
            List<Long> allCreateOrgIds = BaseDataCtrlCache.getGlobalShareDataCreateOrg(entityId);
            if (!allCreateOrgIds.contains(targetOrgId)) {
                List<Long> createOrgIds = new ArrayList<>(10);
                createOrgIds.add(targetOrgId);
                BaseDataCtrlCache.updateGlobalShareDataCreateOrg(entityId, createOrgIds);
                BaseDataCtrlCache.cleanHasGlobalShareData(entityId);
            }
        }
        // 清除原使用组织和目标使用组织的数据过滤信息
        BaseDataCtrlCache.clearBaseDataFilter(entityId, new HashSet<>(Arrays.asList(useOrgId, targetOrgId)));

        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
        if (baseDataCtrlPlugin != null) {
            baseDataCtrlPlugin.afterPermChangeCheck(ids);
        }

    }

    private void handleUseData(List<DynamicObject> doc) {
        // Needs a non-empty list, which the caller ensures by checking saveData; table names come
        // from the first record's entity, so all records must share one entity type.
        DynamicObject dataInfo = doc.get(0);
        String baseDataTableName = dataInfo.getDataEntityType().getAlias();
        String baseDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;

        String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        List<Long> deleteDataIds = new ArrayList<>(doc.size());

        // Records with strategy '1' or '2' keep their registration rows, which updateAssignOrg
        // already rewrote; only the other records' rows are deleted.
        for (DynamicObject data : doc) {
            String ctrlStrategy = data.getString("ctrlstrategy");
            if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)) {
                continue;
            }
            deleteDataIds.add((Long) data.getPkValue());
        }
        Throwable e = null;

        deleteUseReg:
        {
            // The delete runs in its own new transaction, which is settled when the handle closes.
            TXHandle h = TX.requiresNew();
             try {
                try {
                    // Breaking out of the labeled block skips the SQL but still closes the handle
                    // and runs the organization change handlers.
                    if (deleteDataIds.isEmpty()) {
                        break deleteUseReg;
                    }
                    SqlBuilder sbd = new SqlBuilder();
                    sbd.append("delete from ", new Object[0]).append(baseDataUseRegTableName).append(" where ");
                    sbd.appendIn("fdataid", deleteDataIds.toArray());
                    DB.execute(dbRoute, sbd);

                } catch (Exception e1) {

                    // A failed delete marks the transaction for rollback and the exception
                    // propagates, so the change handlers below do not run.
                    h.markRollback();

                    throw e1;
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (h != null) {
                    // If closing fails after an earlier error, the close error is attached as
                    // suppressed, so the first error stays the thrown one.
                    if (e != null) {
                        try {
                            h.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        h.close();
                    }
                }
            }
        }

        // Runs for each record after the delete transaction has closed.
        for (DynamicObject obj : doc) {
            BaseDataServiceHelper.baseDataOrgChangeHandler(obj);
        }

    }

    /**
     * 更新分配组织
     * @param entityId 实体
     * @param updateParams 参数
     */
    private void updateAssignOrg(String entityId, List<Object[]> updateParams) {

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        String dbRouteKey = entityType.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        String baseDataTableName = entityType.getAlias();
        String dataBaseUseReg = baseDataTableName + BASEDATAUSEREGSUFFIX;
        // Each parameter row is the target id three times followed by the data id, matching the
        // four placeholders.
        StringBuilder deleteUseRegSql = new StringBuilder();
        deleteUseRegSql.append("update ")
            .append(dataBaseUseReg)
            .append(" set fassignorgid = ? ,fcreateorgid = ?,fadminorgid = ? where fdataid = ? ");
        try {
            TXHandle txHandle = TX.requiresNew();
            Throwable e = null;

            try {
                List<Object[]> params = new ArrayList<>(1000);
                for (Object[] tempDataIds : updateParams) {
                    params.add(tempDataIds);
                    // Sent in batches of 1000 rows inside one new transaction; 2500 rows run as
                    // 1000, 1000 and 500.
                    if (params.size() == 1000) {
                        DB.executeBatch(dbRoute, deleteUseRegSql.toString(), params);
                        params.clear();
                    }
                }
                if (!CollectionUtils.isEmpty(params)) {
                    DB.executeBatch(dbRoute, deleteUseRegSql.toString(), params);
                    params.clear();
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (txHandle != null) {
                    if (e != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        txHandle.close();
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged here and rethrown to changeOrgPermOnOldModel.
            logger.error("修复分配组织报错", e);
            throw new RuntimeException(e);
        }

    }

    private void deleteBaseDataUseRangeBatch(String entityId, List<Object[]> deleteParams) {
        StringBuilder deleteUseRangeSql = new StringBuilder();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        String dbRouteKey = entityType.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        String baseDataTableName = entityType.getAlias();
        String dataBaseUseReg = baseDataTableName + BASEDATAUSEREGSUFFIX;
        String baseDataUseRange = baseDataTableName + BASEDATAUSERANGESUFFIX;
        // Both statements take the same (data id, use org id) pair, so each batch removes the
        // source organization's rows from the use-range table and from the use-registration table.
        deleteUseRangeSql.append("delete ")
            .append(baseDataUseRange)
            .append(" where fdataid = ? and fuseorgid =? ");

        StringBuilder deleteUseRegSql = new StringBuilder();
        deleteUseRegSql.append("delete ")
            .append(dataBaseUseReg)
            .append(" where fdataid = ? and fuseorgid = ? ");

        try {

            TXHandle txHandle = TX.requiresNew();
            Throwable e = null;
            try {
                List<Object[]> params = new ArrayList<>(1000);
                for (Object[] tempDataIds : deleteParams) {
                    params.add(tempDataIds);
                    // Both tables are cleared 1000 pairs at a time within the one new transaction.
                    if (params.size() == 1000) {
                        DB.executeBatch(dbRoute, deleteUseRangeSql.toString(), params);
                        DB.executeBatch(dbRoute, deleteUseRegSql.toString(), params);
                        params.clear();
                    }
                }
                if (!CollectionUtils.isEmpty(params)) {
                    DB.executeBatch(dbRoute, deleteUseRangeSql.toString(), params);
                    DB.executeBatch(dbRoute, deleteUseRegSql.toString(), params);
                    params.clear();
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (txHandle != null) {
                    if (e != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        txHandle.close();
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and rethrown, so the caller stops before the update and the save.
            logger.error("删除分配数据报错", e);
            throw new RuntimeException(e);
        }
    }

    private void deleteBaseDataUseRange(String entityId, List<Long> dataIds) {
        try {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityId);
            String baseDataTableName = dt.getAlias();
            String dbRouteKey = dt.getDBRouteKey();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            String baseDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
            // One single-parameter row per id, all sent in one batch with no paging.
            String deleteUseRangeSql = "delete from " + baseDataUseRangeTableName + " where fdataid = ?";
            List<Object[]> paramsList = new ArrayList<>(dataIds.size());
            for (Long dataId : dataIds) {
                paramsList.add(new Object[] {dataId});
            }
            DB.executeBatch(dbRoute, deleteUseRangeSql, paramsList);

        } catch (Exception e) {
            // Failures are logged and rethrown, so the old-model transfer stops.
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

}
