/*
 * Changes the control strategy of a set of base data records of one entity, checking first whether
 * the change is allowed and then rewriting the strategy, cleaning up the usage, range and cache
 * data tied to it, and writing logs. A caller enters through changeCtrlStrategy, which either
 * validates and changes everything in one pass or splits a large request into pages that are each
 * validated before any page is changed. Validation runs as a chain: required parameters,
 * permission, control view and data rule first, then either a flat-list check or a tree check,
 * then a target-strategy check. For tree entities, validation also adds every child node to the
 * caller's id set, so the change reaches whole subtrees. The instance caches the first strategy
 * value it reads in the strategy field, and later validation and the change log both read that
 * cached value.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.pojo.CtrlStrategyEnum;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bd.utils.BaseDataLocalLockUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 基础资料变更控制策略服务
 */
@SdkInternal
public class ChangeCtrlStrategyService {
    /**
     * Shared logger for errors that are caught and turned into failure responses or swallowed,
     * such as failed log writes and failed deletes.
     */
    private static final Log logger = LogFactory.getLog(ChangeCtrlStrategyService.class);
    /**
     * Resource project key passed to every ResManager lookup in this class, so all localized
     * messages come from the same bundle.
     */
    private static final String SYSTEM_TYPE = "bos-bd-business";
    private static final String CREATEORG = "createorg";
    private static final String NUMBER = "number";
    private static final String MASTERID_NUMBER = "masterid.number";
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    /**
     * Long-number property of tree entities; the text before its first delimiter is treated as the
     * long number of the root node.
     */
    private static final String LONGNUMBER = "longnumber";
    /**
     * Tree level property; level 1 marks a root node, and level 0 is rejected by treeValidate.
     */
    private static final String LEVEL = "level";
    /**
     * Property read as the display number: "masterid.number" when BaseDataCommonService reports
     * the entity as an other-master-id type, and "number" otherwise. generalValidate selects it
     * through selectFields and shows it in messages.
     */
    private final String numberField;
    /**
     * Name of the master-id property as resolved by BaseDataServiceHelper for this entity. A
     * record whose id differs from its master id is handled as personalized data throughout the
     * checks.
     */
    private final String masterIdPropName;
    /**
     * Organization entity loaded in generalValidate to show the name of the chosen use
     * organization in an error message.
     */
    private static final String ORG_ENTITY = "bos_org";
    // 基础资料变更控制策略接口的功能标识
    private static final String BD_CTRL_CHANGE_PERMITERM = "/IN0GIK354+3";
    /**
     * Primary key property used in every "id in (...)" filter built here.
     */
    private static final String ID = "id";
    /**
     * Dotted path to the creating organization's id, read in isAllModifiable to compare the
     * creators of nodes under the same root.
     */
    private static final String CREATEORG_ID = "createorg.id";
    //实体标识
    private final String entityId;
    /**
     * Control strategy cached for the life of this instance. setStrategy only fills it while it is
     * null, and getStrategy queries only when it is null, so the first value read wins and later
     * reads return it unchanged. That is why the log written after a change still receives the
     * strategy the data had before it.
     */
    private String strategy;

    public ChangeCtrlStrategyService(String entityId) {
        // Every query, cache key, permission check and table alias in this instance is resolved
        // from this entity id, so one instance serves one entity only.
        this.entityId = entityId;
        // Decided once at construction, so numberField stays fixed for all later calls.
        boolean isOtherMasterIdType = BaseDataCommonService.isOtherMasterIdType(entityId);
        this.numberField = isOtherMasterIdType ? MASTERID_NUMBER : NUMBER;
        this.masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
    }

    /**
     * 变化控制策略
     * 主要执行命令，记录日志
     * 大批量数据加锁后分批校验并执行，小批量直接执行
     *
     * @param dataIds      数据包ID
     * @param ctrlStrategy 目标控制策略
     * @param appId        应用ID
     * @param useOrgId     变更控制策略时，界面选择使用的组织，树形结构为树根节点创建组织
     * @param isValidate   是否需要在执行变更命令前进行数据校验
     * @return
     */
    public BaseDataResponse changeCtrlStrategy(Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId, boolean isValidate) {

        // The configured batch size limits how many ids one request may hold. When the count goes
        // over it and termination is enabled, the request is refused before any lock or query.
        int strategyBatchSize = BaseDataCommon.getChangeStrategyBatchSize();
        boolean isOverLimit = dataIds.size() > strategyBatchSize;
        if (isOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {
            return new BaseDataResponse(false, ResManager.getKDString("ChangeCtrlStrategyService_32", SYSTEM_TYPE,
                new Object[]{strategyBatchSize}));
        }
        // A request counts as large when it is over the configured limit or holds more than
        // 100,000 ids, whichever is smaller in effect. With a limit of 50,000, for example, 60,000
        // ids are large; with a limit of 200,000, 150,000 ids are still large because of the fixed
        // 100,000 bound.
        boolean isLargeTask = isOverLimit || dataIds.size() > 100_000;
        if (!isLargeTask) {
            // Small requests skip the lock and are validated and changed in one pass.
            return executeSmallTask(dataIds, ctrlStrategy, appId, useOrgId, isValidate);
        }

        boolean locked = false;

        try {
            // The lock lets only one large change run at a time. If tryCsLock returns false, the
            // caller gets a "please retry later" failure and nothing is validated or changed.
            locked = BaseDataLocalLockUtils.tryCsLock();
            return locked ? executeLagerChangeTask(dataIds, ctrlStrategy, appId, useOrgId, isValidate) :
                new BaseDataResponse(false,
                    ResManager.loadKDString("当前有其它大批量数据在执行变更策略，请稍后再操作。", "ChangeCtrlStrategyService_30", SYSTEM_TYPE));
        } catch (Exception e) {
            // Any exception from the large path, including one raised by the old-model save, is
            // logged and turned into a generic failure response instead of being passed to the
            // caller.
            logger.error("变更策略发生异常，请联系管理员。", e);
            return new BaseDataResponse(false, ResManager.loadKDString("变更策略发生异常，请联系管理员。", "ChangeCtrlStrategyService_31", SYSTEM_TYPE));
        } finally {
            // The lock is released only when this call acquired it, so a failed tryCsLock never
            // releases a lock held by another task.
            if (locked) {
                BaseDataLocalLockUtils.releaseCsLock();
            }
        }
    }

    /**
     * Splits the ids into pages of at most min(batch size, 100,000) and validates every page
     * before changing any of them. A page that fails validation ends the whole request with no
     * data changed. Validation may add child ids to each page set, and those expanded sets are
     * what get stored for execution.
     */
    private BaseDataResponse executeLagerChangeTask(Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId, boolean isValidate){
        int pageSize = Math.min(BaseDataCommon.getChangeStrategyBatchSize(), 100_000);
        List<List<Long>> batchDataIds = new ArrayList<>(10);
        if (!BaseDataCommonService.isTreeType(entityId)) {
            int size = dataIds.size();
            // Ceiling division for the page count. For example, 250,001 ids with a page size of
            // 100,000 give 3 pages, covering [0,100000), [100000,200000) and [200000,250001).
            int totalPage = size % pageSize > 0 ? size / pageSize + 1 : size / pageSize;
            List<Long> ids = new ArrayList<>(dataIds);
            for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
                int fromIndex = (pageNo - 1) * pageSize;
                int toIndex = Math.min(pageNo * pageSize, size);
                // The page is copied into a new HashSet because validate may add child ids to it.
                // The subList view of ids must stay unchanged so that later pages keep their
                // offsets.
                Set<Long> values = new HashSet<>(ids.subList(fromIndex, toIndex));
                BaseDataResponse rsp = validate(isValidate, values, ctrlStrategy, appId, useOrgId);
                if(!rsp.isSuccess()){
                    return rsp;
                }
                batchDataIds.add(new ArrayList(values));
            }
            return batchExecuteChange(batchDataIds, ctrlStrategy, useOrgId);
        }
        // Tree entities are paged by whole subtrees: each root TreeNode and all its descendants go
        // into the current page, so one subtree is never split across two pages. A page can
        // therefore end up larger than pageSize.
        List<TreeNode> nodes = new TreeBaseDataCommonService(entityId).buildTreeNodesById(new ArrayList<>(dataIds));
        Set<Long> pageDataIds = new HashSet<>(16);
        for (TreeNode node : nodes) {
            collectCancelDataIds(node,pageDataIds);
            // The page is closed only after a whole subtree has been added, once it reaches
            // pageSize. A fresh set is then started rather than clearing the old one, because the
            // old set is already stored in batchDataIds.
            if(pageDataIds.size() >= pageSize){
                BaseDataResponse rsp = validate(isValidate, pageDataIds,ctrlStrategy, appId, useOrgId);
                if(!rsp.isSuccess()){
                    return rsp;
                }
                batchDataIds.add(new ArrayList(pageDataIds));
                pageDataIds = new HashSet<>(16);
            }
        }

        // Handles the last subtrees that did not fill a page; an empty remainder is skipped.
        if(!pageDataIds.isEmpty()){
            BaseDataResponse rsp = validate(isValidate, pageDataIds, ctrlStrategy, appId, useOrgId);
            if(!rsp.isSuccess()){
                return rsp;
            }
            batchDataIds.add(new ArrayList(pageDataIds));
        }

        return batchExecuteChange(batchDataIds, ctrlStrategy, useOrgId);
    }

    /**
     * 收集树节点到集合中
     */
    private void collectCancelDataIds(TreeNode node,Set<Long> pageDataIds){
        // Adds the node and, recursively, every non-null child in depth-first order. Duplicates
        // collapse because the target is a Set. TreeNode ids are strings and are parsed to Long
        // here.
        pageDataIds.add(Long.valueOf(node.getId()));
        List<TreeNode> children = node.getChildren();
        if(!CollectionUtils.isEmpty(children)){
            for (TreeNode childNode: children){
                if(null != childNode){
                    collectCancelDataIds(childNode,pageDataIds);
                }
            }
        }
    }

    /**
     * Runs the change for each validated page in order. A failing page does not stop the later
     * pages: the combined response is marked failed, and each page's per-id result map is merged
     * into it. If every page succeeds, the response stays successful with an empty message.
     */
    private BaseDataResponse batchExecuteChange(List<List<Long>> batchDataIds, String ctrlStrategy, Long useOrgId){
        BaseDataResponse response = new BaseDataResponse(true, "");
        // The log source type is read once before the loop and set again before every page, so
        // each page's change log is written with the same source even if an earlier page's
        // processing changed it.
        BDCtrlOperateSource sourceType = BDCtrlLogHelper.getLogSourceType();
        for (List<Long> dataIds : batchDataIds) {
            BDCtrlLogHelper.setLogSourceType(sourceType);
            BaseDataResponse rsp = change(dataIds, ctrlStrategy, useOrgId);
            if(!rsp.isSuccess()){
                response.setSuccess(false);
                Map<Long, Map<Long, String>> result = response.getResult();
                if(null == result){
                    response.setResult(rsp.getResult());
                }else{
                    result.putAll(rsp.getResult());
                }
            }
        }
        return response;
    }

    private BaseDataResponse executeSmallTask(Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId, boolean isValidate) {
        // The ids are copied so that validate can add tree child ids without changing the caller's
        // set. The expanded copy is then passed to change, so children are changed together with
        // their selected roots.
        Set<Long> ids = new HashSet<>(dataIds);
        BaseDataResponse response = validate(isValidate, ids, ctrlStrategy, appId, useOrgId);
        return response.isSuccess() ?
            change(new ArrayList<>(ids), ctrlStrategy, useOrgId) : response;
    }

    /**
     * Performs the change, then notifies the entity's control plugin, updates the global-share
     * cache and writes the change log. The log gets the strategy cached during validation, which
     * is the strategy before the change.
     */
    protected BaseDataResponse change(List<Long> dataIds, String ctrlStrategy, Long useOrgId) {
        BaseDataResponse response = executeChangeCtrlStrategy(dataIds, ctrlStrategy, useOrgId);
        if (response.isSuccess()) {
            // 操作成功之后异步通知插件
            IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
            if (baseDataCtrlPlugin != null) {
                // The plugin is called on a pool thread that carries the current request context,
                // so a slow plugin does not hold up the response. The list it receives is the same
                // one executeChangeCtrlStrategy already trimmed of ids the extension skipped.
                BaseDataThreadPools.executeIncludeRequestContext(() -> baseDataCtrlPlugin.afterChangeCtrlStrategy(entityId, dataIds, ctrlStrategy),
                    BaseDataTaskType.CTRL_STRATEGY_CHANGE_TASK);
            }
        }
        // 目标策略为全局共享型时，缓存中增加该基础资料的创建组织
        if (CtrlStrategyEnum.GLOBAL_SHARE.getCtrlStrategy().equals(ctrlStrategy)) {
            // This cache update runs whether or not the change succeeded. The use organization is
            // added to the cached global-share creator list only when it is missing, and the
            // entity's has-global-share flag is cleared so it gets recomputed.
            List<Long> allCreateOrgIds = BaseDataCtrlCache.getGlobalShareDataCreateOrg(entityId);
            if (!allCreateOrgIds.contains(useOrgId)) {
                List<Long> createOrgIds = new ArrayList<>(10);
                createOrgIds.add(useOrgId);
                BaseDataCtrlCache.updateGlobalShareDataCreateOrg(entityId, createOrgIds);
                BaseDataCtrlCache.cleanHasGlobalShareData(entityId);
            }
        }
        // Because the strategy was cached during validation, this returns the strategy from before
        // the change rather than querying the new value. It queries the database only if no
        // earlier call on this instance has cached a strategy.
        String oldCtrlStrategy = this.getStrategy(dataIds);
        BDCtrlLogHelper.saveChangeCtrlStrategyLog(entityId, useOrgId, dataIds, oldCtrlStrategy, response);
        return response;
    }


    /**
     * 校验
     *
     * @param isValidate
     * @param dataIds
     * @param ctrlStrategy
     * @param appId
     * @param useOrgId
     * @return
     */
    public BaseDataResponse validate(boolean isValidate, Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId) {
        // Entry check for the change path. When isValidate is true, the full rule chain runs
        // first. The target-strategy check always runs. For tree entities, every child of the
        // given ids is then added to dataIds itself, so the caller's set grows to include whole
        // subtrees before isAllModifiable checks it.
        BaseDataResponse response;
        if (isValidate) {
            response = changeValidate(dataIds, ctrlStrategy, appId, useOrgId);
            if (!response.isSuccess()) {
                return response;
            }
        }
        //校验原始策略与目标策略是否相同
        response = targetStrategyVerification(getStrategy(dataIds), ctrlStrategy, dataIds);
        if (!response.isSuccess()) {
            return response;
        }
        if (BaseDataCommonService.isTreeType(entityId)) {
            // Field list for the child query; it includes longnumber, level and createorg because
            // isAllModifiable groups nodes by root long number and compares their creating
            // organizations.
            List<String> fields = Arrays.asList("id", "ctrlstrategy", "createorg", masterIdPropName, NUMBER, "level", "longnumber");
            List<Long> changeDataIds = new ArrayList<>(dataIds);
            TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityId);
            List<DynamicObject> nodes = service.getChildNodesByParentIds(changeDataIds, null, fields, true);
            for (DynamicObject child : nodes) {
                dataIds.add(child.getLong(ID));
            }
            response = this.isAllModifiable(ctrlStrategy, dataIds, nodes);
        }

        return response;
    }

    /**
     * 目标策略校验
     *
     * @param currStrategy  当前策略
     * @param targetStrategy 目标策略
     * @return
     */
    private BaseDataResponse targetStrategyVerification(String currStrategy, String targetStrategy, Set<Long> dataIds) {
        // Rejects a change to the same strategy and any target not allowed for the platform
        // edition or for tree entities. When personalized data exists among the ids, it also
        // limits changes to moves among strategies "1", "6" and "7". For example, current "1" to
        // target "5" fails only when such data exists, while "1" to "6" passes either way.
        if (Objects.equals(currStrategy, targetStrategy)) {
            return new BaseDataResponse(false, ResManager.loadKDString("数据原始策略和目标策略不能相等。", "ChangeCtrlStrategyService_28", SYSTEM_TYPE));
        }
        boolean isTreeType = BaseDataCommonService.isTreeType(entityId);
        // The edition is read on every call; the current and target strategies are compared only
        // as strings.
        boolean isGalaxyUltimate = OrgUnitServiceHelper.isGalaxyUltimate();
        //旗舰版下 目标策略不支持1和6
        boolean versionNotSupported = isGalaxyUltimate && ("1".equals(targetStrategy) || "6".equals(targetStrategy));
        //树形 目标策略不支持私有型和自由分配型
        boolean typeNotSupported = isTreeType && ("7".equals(targetStrategy) || "2".equals(targetStrategy));
        String msg = ResManager.loadKDString("目标策略类型不支持。", "ChangeCtrlStrategyService_29", SYSTEM_TYPE);
        if (versionNotSupported || typeNotSupported) {
            return new BaseDataResponse(false, msg);
        }
        // The second filter relates the master-id property to the id property. If no row matches
        // both filters, there is no personalized data among the ids and any remaining target is
        // accepted.
        QFilter filter = new QFilter(ID, QCP.in, dataIds);
        QFilter filtermaster = new QFilter(masterIdPropName, QCP.not_equals, ID, true);
        if (!QueryServiceHelper.exists(entityId, new QFilter[]{filter, filtermaster})) {
            return new BaseDataResponse(true, "");
        }
        //存在个性化数据时，策略1、6、7只能在彼此之间变更
        if ("1".equals(currStrategy)) {
            if ("7".equals(targetStrategy) || "6".equals(targetStrategy)) {
                return new BaseDataResponse(true, "");
            }
            return new BaseDataResponse(false, msg);
        } else if ("7".equals(currStrategy)) {
            if ("1".equals(targetStrategy) || "6".equals(targetStrategy)) {
                return new BaseDataResponse(true, "");
            }
            return new BaseDataResponse(false, msg);
        } else if ("6".equals(currStrategy)) {
            if ("7".equals(targetStrategy) || "1".equals(targetStrategy)) {
                return new BaseDataResponse(true, "");
            }
            return new BaseDataResponse(false, msg);
        }

        // A current strategy other than "1", "6" or "7" accepts any target that passed the earlier
        // checks, even when personalized data exists.
        return new BaseDataResponse(true, "");
    }


    /**
     * 校验
     *
     * @param dataIds
     * @param ctrlStrategy
     * @param appId
     * @param useOrgId
     * @return
     */
    public BaseDataResponse validate(Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId) {
        // Validation-only counterpart of changeCtrlStrategy. It uses the same over-limit refusal
        // and the same paging rules, but runs only changeValidate on each page and takes no lock.
        // It does not run the target-strategy check, the child expansion or isAllModifiable, and
        // it never changes data.
        int strategyBatchSize = BaseDataCommon.getChangeStrategyBatchSize();
        boolean isOverLimit = dataIds.size() > strategyBatchSize;
        if (isOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {
            return new BaseDataResponse(false, ResManager.getKDString("ChangeCtrlStrategyService_32", SYSTEM_TYPE,
                new Object[]{strategyBatchSize}));
        }
        boolean isLargeTask = isOverLimit || dataIds.size() > 100_000;
        if (!isLargeTask) {
            return changeValidate(dataIds, ctrlStrategy, appId, useOrgId);
        }

        int pageSize = Math.min(strategyBatchSize, 100_000);
        if (!BaseDataCommonService.isTreeType(entityId)) {
            int size = dataIds.size();
            // Same ceiling page count as the change path: for example, 100,001 ids with a page
            // size of 100,000 give two pages.
            int totalPage = size % pageSize > 0 ? size / pageSize + 1 : size / pageSize;
            List<Long> ids = new ArrayList<>(dataIds);
            for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
                int fromIndex = (pageNo - 1) * pageSize;
                int toIndex = Math.min(pageNo * pageSize, size);
                Set<Long> values = new HashSet<>(ids.subList(fromIndex, toIndex));
                BaseDataResponse rsp = changeValidate(values, ctrlStrategy, appId, useOrgId);
                if(!rsp.isSuccess()){
                    return rsp;
                }
            }
            return new BaseDataResponse(true, "");
        }
        List<TreeNode> nodes = new TreeBaseDataCommonService(entityId).buildTreeNodesById(new ArrayList<>(dataIds));
        Set<Long> pageDataIds = new HashSet<>(16);
        for (TreeNode node : nodes) {
            collectCancelDataIds(node,pageDataIds);
            if(pageDataIds.size() >= pageSize){
                BaseDataResponse rsp = changeValidate(pageDataIds, ctrlStrategy, appId, useOrgId);
                // The set can be cleared and reused here, unlike the change path, because the page
                // ids are not kept after they are validated.
                pageDataIds.clear();
                if(!rsp.isSuccess()){
                    return rsp;
                }

            }
        }
        if(!pageDataIds.isEmpty()){
            BaseDataResponse rsp = changeValidate(pageDataIds, ctrlStrategy, appId, useOrgId);
            if(!rsp.isSuccess()){
                return rsp;
            }
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * 变更策略校验方法
     *
     * @param dataIds      数据包ID
     * @param ctrlStrategy 目标控制策略
     * @param appId        应用ID
     * @param useOrgId     变更控制策略时，界面选择使用的组织，树形结构为树根节点创建组织
     * @return
     */
    private BaseDataResponse changeValidate(Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId) {
        // Runs the shared checks (parameters, strategy code, permission, control view, data rule)
        // and only if they pass runs the tree or flat rules. The first failing check's response is
        // returned unchanged.
        BaseDataResponse response = preValidate(dataIds, ctrlStrategy, appId, useOrgId);
        if (response.isSuccess()) {
            response = BaseDataCommonService.isTreeType(entityId) ? treeValidate(dataIds, useOrgId)
                : generalValidate(dataIds, useOrgId);
        }

        return response;
    }

    /**
     * Asks the entity's extension service whether to proceed. If it declines, a failure carrying
     * its per-id data is returned and nothing is changed. Otherwise the ids it listed are removed
     * from dataIds, which is the caller's list, and the remaining ids are changed through the new
     * or old assignment model and then logged.
     */
    private BaseDataResponse executeChangeCtrlStrategy(List<Long> dataIds, String newBdCtrl, Long useOrgId) {
        BaseDataResponse response = new BaseDataResponse(true, "");
        IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entityId);
        ExtActionInfo extActionInfo = ext.beforeChangeCtrlStrategy(entityId, dataIds, useOrgId, newBdCtrl);
        if (!extActionInfo.isExecute()) {
            response.setSuccess(false);
            response.setResult(extActionInfo.getData());
            response.setErrorMsg(ResManager.loadKDString("业务取消了变更控制策略的操作。", "ChangeCtrlStrategyService_26", SYSTEM_TYPE));
            return response;
        }
        // The ids the extension reported are skipped rather than treated as failures. Because this
        // changes the list passed in, the plugin notification and the change log in change() see
        // only the ids that were actually changed.
        dataIds.removeAll(extActionInfo.getData().keySet());
        if (BaseDataCommonService.isNewModel(entityId)) {
            try {
                // On the new model, any exception becomes a failure response carrying its message,
                // and no log is written for that call.
                new BaseDataCommonService().changeStrategyOnNewModel(entityId, newBdCtrl, dataIds);
            } catch (Exception e) {
                logger.error("操作失败", e);
                return new BaseDataResponse(false, e.getMessage());
            }
        } else {
            // The old-model path catches no exception here, so a failed save reaches the caller;
            // in the large path, changeCtrlStrategy turns it into a generic failure.
            this.changeStrategyOnOldModel(newBdCtrl, dataIds);
        }
        // An app log entry is written for each changed record; saveCtrlChangeLog never throws.
        this.saveCtrlChangeLog(dataIds, String.valueOf(newBdCtrl), useOrgId);

        return response;
    }

    /**
     * 1、创建组织相同,创建组织与使用组织一致
     * 2、控制策略相同
     * 3、自由分配型的个性化数据不能变更
     * 4、已分配的数据不能变更
     * 5、不能存在个性化数据
     */
    private BaseDataResponse generalValidate(Set<Long> dataIds, Long useOrgId) {
        //获取第一条数据的创建组织、策略
        String selectFields = this.selectFields(Arrays.asList(ID, CTRLSTRATEGY, CREATEORG));
        // Loads every id with its master id, number, strategy and creating organization. The first
        // row sets the reference creating organization and strategy, which every other row must
        // match. Because rows come back in query order, which row is first is not fixed, but the
        // checks fail the same way whichever row it is.
        QFilter filter = new QFilter(ID, QCP.in, dataIds);
        DynamicObjectCollection collection = QueryServiceHelper.query(this.entityId, selectFields, new QFilter[]{filter});

        BaseDataResponse response = dataExistValidate(dataIds, collection);
        if (!response.isSuccess()) {
            return response;
        }
        String ctrlStrategy = collection.get(0).getString(CTRLSTRATEGY);
        // Only fills the strategy cache if it is still empty, so a strategy already read earlier
        // in this instance is kept.
        this.setStrategy(ctrlStrategy);
        Long createOrgId = this.getCreateOrgId(collection.get(0));
        Map<Long, String> idNumberMap = new HashMap<>(collection.size());
        for (DynamicObject dynamicObject : collection) {
            Long orgId = this.getCreateOrgId(dynamicObject);
            // numberField may be "masterid.number", so the number in messages is the master
            // record's number for other-master-id entities.
            String number = dynamicObject.getString(this.numberField);

            // 创建组织相同
            if (!orgId.equals(createOrgId)) {
                return new BaseDataResponse(false, ResManager.loadKDString("创建组织相同的数据才能变更控制策略。", "ChangeCtrlStrategyService_1", SYSTEM_TYPE));
            }
            // 控制策略相同
            if (!ctrlStrategy.equals(dynamicObject.getString(CTRLSTRATEGY))) {
                return new BaseDataResponse(false, ResManager.loadKDString("“控制策略”相同的数据才能变更控制策略。", "ChangeCtrlStrategyService_2", SYSTEM_TYPE));
            }
            // 创建组织与使用组织一致
            if (!orgId.equals(useOrgId)) {
                // The organization's name is only used for the message; if the organization cannot
                // be loaded, the message shows an empty name.
                DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(ORG_ENTITY, new QFilter[]{new QFilter(ID, "=", useOrgId)});
                String msgName = "";
                if (view != null) {
                    msgName = view.getString("name");
                }
                return new BaseDataResponse(false, String.format(ResManager.loadKDString("%1$s：组织“%2$s”不是基础数据的创建组织，不允许变更控制策略。", "ChangeCtrlStrategyService_3", SYSTEM_TYPE, new Object[0]), number, msgName));
            }
            String strategy = dynamicObject.getString(CTRLSTRATEGY);
            Long masterId = dynamicObject.getLong(this.masterIdPropName);
            Long dataId = dynamicObject.getLong(ID);
            // Strategy "2" with id different from master id is personalized free-assign data and
            // cannot be changed.
            if ("2".equals(strategy) && !dataId.equals(masterId)) {
                return new BaseDataResponse(false, String.format(ResManager.loadKDString("%1$s：“自由分配”的个性化数据不允许变更控制策略。", "ChangeCtrlStrategyService_4", SYSTEM_TYPE, new Object[0]), number));
            }
            idNumberMap.put(dataId, number);
        }

        // 需要变更的基础数据可以使用的组织情况（已分配的情况不允许变更）
        if (BaseDataCommonService.isNewModel(entityId)) {
            // On the new model, the result of the assignment check is returned directly and
            // checkFreeAssign is not run.
            return assignValidate(useOrgId, ctrlStrategy, idNumberMap);
        } else {
            // On the old model, one assigned record is enough to fail, and its number is looked up
            // from the map built above.
            Long assignDataId = getAssignResult(dataIds);
            // 说明已分配
            if (null != assignDataId) {
                String number = idNumberMap.get(assignDataId);
                return new BaseDataResponse(false, String.format(ResManager.loadKDString("%1$s：已分配的基础数据不允许变更控制策略。", "ChangeCtrlStrategyService_5", SYSTEM_TYPE, new Object[0]), number));
            }
        }

        // 校验是否存在个性化数据
        return this.checkFreeAssign(new ArrayList<>(dataIds));

    }

    /**
     * First value wins: once strategy is set, later calls leave it unchanged, even if they come
     * from a different batch or a different node.
     */
    private void setStrategy(String strategy) {
        if (null == this.strategy) {
            this.strategy = strategy;
        }
    }

    /**
     * Returns the cached strategy if there is one; otherwise it reads the strategy of whichever
     * single row queryOne returns for these ids and caches it. If no row matches, null is returned
     * and the cache stays empty.
     */
    private String getStrategy(Collection<Long> dataIds) {
        if (null != this.strategy) {
            return this.strategy;
        }
        QFilter filter = new QFilter(ID, QCP.in, dataIds);
        DynamicObject dataObj = QueryServiceHelper.queryOne(this.entityId, CTRLSTRATEGY, new QFilter[]{filter});
        if (null != dataObj) {
            this.strategy = dataObj.getString(CTRLSTRATEGY);
        }
        return this.strategy;
    }


    /**
     * 检查数据是否都传入，是否都存在
     *
     * @param dataIds  传入的数据包
     * @param dataList 数据包查询的结果
     * @return
     */
    private BaseDataResponse dataExistValidate(Set<Long> dataIds, DynamicObjectCollection dataList) {
        // Compares only counts: the input is a Set so it has no duplicates, and a shorter result
        // means some ids no longer exist. The message is singular for one id and general for
        // several.
        if (null == dataList || dataIds.size() != dataList.size()) {
            String opMsg;
            if (dataIds.size() == 1) {
                opMsg = ResManager.loadKDString("执行变更控制策略的数据已经不存在。", "ChangeCtrlStrategyService_17", SYSTEM_TYPE);
            } else {
                opMsg = ResManager.loadKDString("执行变更控制策略的数据中，有部分数据不存在。", "ChangeCtrlStrategyService_0", SYSTEM_TYPE);
            }
            return new BaseDataResponse(false, opMsg);
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * 树形结构校验
     */
    private BaseDataResponse treeValidate(Set<Long> dataIds, Long useOrgId) {
        // 查询出所有待变更的节点
        String selectProperties = ID + ", ctrlstrategy, createOrg"
            + "," + this.masterIdPropName + ",number,level,longnumber";
        // Loads every selected node and checks, in order: level not 0 and long number present,
        // every non-root having its root selected, root creating organization equal to useOrgId,
        // same strategy among roots, no personalized roots, no assigned roots, and finally no
        // free-assign or first-level private data below them. The first failing check is returned.
        QFilter qFilter = new QFilter(ID, QCP.in, dataIds);
        DynamicObjectCollection nodes = QueryServiceHelper.query(this.entityId, selectProperties, new QFilter[]{qFilter});
        BaseDataResponse response = dataExistValidate(dataIds, nodes);
        if (!response.isSuccess()) {
            return response;
        }

        Map<Long, Set<Long>> rootNodeMap = new HashMap<>(dataIds.size());
        Set<String> longNumbers = new HashSet<>(16);
        // Each node's strategy is offered to the cache, but only the first value is kept because
        // of setStrategy's first-wins rule.
        for (DynamicObject obj : nodes) {
            //校验 层级必须大于0  数据必须存在长编码字段
            int level = obj.getInt(LEVEL);
            Long dataId = obj.getLong(ID);
            String longNumber = obj.getString(LONGNUMBER);
            String number = obj.getString(NUMBER);
            if (level == 0) {
                return new BaseDataResponse(false, String.format(ResManager.loadKDString("%s：级次不能为0。", "ChangeCtrlStrategyService_23", SYSTEM_TYPE, new Object[0]), number));
            }
            if (StringUtils.isEmpty(longNumber)) {
                return new BaseDataResponse(false, String.format(ResManager.loadKDString("%s：长编码不能为空。", "ChangeCtrlStrategyService_24", SYSTEM_TYPE, new Object[0]), number));
            }
            // 所有的根节点
            if (1 == level) {
                Set<Long> childs = rootNodeMap.get(dataId);
                if (null == childs) {
                    childs = new HashSet<>(16);
                }
                childs.add(dataId);
                rootNodeMap.put(dataId, childs);
                // Root long numbers are collected so that checkAllRootSelected can test each
                // non-root's prefix against them.
                longNumbers.add(longNumber);
            }
            this.setStrategy(obj.getString(CTRLSTRATEGY));
        }
        // If no level-1 node was selected, the set is empty and the request fails at once.
        response = this.checkAllRootSelected(longNumbers, nodes);
        if (!response.isSuccess()) {
            return response;
        }

        //校验当前操作组织使用
        response = isCurrentUseOrg(nodes, useOrgId);
        if (!response.isSuccess()) {
            return response;
        }
        //相同的控制策略
        response = isTheSameCtrlStrategy(nodes);
        if (!response.isSuccess()) {
            return response;
        }
        //根节点不能是个性化资料
        response = isRootNodeIdentify(nodes);
        if (!response.isSuccess()) {
            return response;
        }

        //根节点已分配不能变更
        response = isRootNodeAssign(nodes);
        if (!response.isSuccess()) {
            return response;
        }
        //判断是否存在自由分配型或私有型数据
        response = checkHaveFreeIdentifyOrPrivate(new ArrayList<>(dataIds));
        if (!response.isSuccess()) {
            return response;
        }
        return new BaseDataResponse(true, "");

    }

    /**
     * 通用验证
     *
     * @param dataIds      数据包ID
     * @param ctrlStrategy 目标控制策略
     * @param appId        应用ID
     * @param useOrgId     变更控制策略时，界面选择使用的组织，树形结构为树根节点创建组织
     * @return
     */
    private BaseDataResponse preValidate(Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId) {
        // A missing appId is filled from the entity's metadata; it stays null if the entity is
        // unknown, and paramIsNotNull then rejects it.
        appId = null != appId ? appId : this.getAppId(this.entityId);
        // 必填验证
        BaseDataResponse paramValidateResponse = this.paramIsNotNull(dataIds, ctrlStrategy, appId, useOrgId);
        if (!paramValidateResponse.isSuccess()) {
            return paramValidateResponse;
        }
        // 传入控制策略正确性验证
        boolean isCtrlStrategyCorrect = this.isCtrlStrategyExist(ctrlStrategy);
        if (!isCtrlStrategyCorrect) {
            return new BaseDataResponse(false, "ctrlStrategy is not exist");
        }

        // 当前操作人员是否有该操作权限
        long userId = RequestContext.get().getCurrUserId();
        // A permission result of 0 means the user lacks the function permission on the use
        // organization, and the message shows the form's localized caption.
        if (PermissionServiceHelper.checkPermission(userId, "DIM_ORG", useOrgId, appId, this.entityId, BD_CTRL_CHANGE_PERMITERM) == 0) {
            String caption = FormMetadataCache.getFormConfig(entityId).getCaption().getLocaleValue();
            return new BaseDataResponse(false, String.format(ResManager.loadKDString("您没有“%s”的“变更控制策略”操作的功能权限。", "ChangeCtrlStrategyService_6", SYSTEM_TYPE), caption));
        }

        // 基础资料根节点管控视图不能为空
        if (null == BaseDataServiceHelper.getCtrlview(this.entityId)) {
            return new BaseDataResponse(false, ResManager.loadKDString("获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。", "ChangeCtrlStrategyService_7", SYSTEM_TYPE));
        }

        // 校验数据规则 dataRule + 组织结构
        BaseDataResponse response = this.checkDataRule(useOrgId, appId, dataIds);
        if (!response.isSuccess()) {
            return response;
        }

        return new BaseDataResponse(true, "");
    }


    /**
     * 根据表单标识获取应用ID
     *
     * @param entityId 实体标识
     * @return 应用ID
     */
    private String getAppId(String entityId) {
        // Returns the entity's app id from the metadata cache, or null when the entity id is null
        // or has no metadata.
        if (null != entityId) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            return null != mainEntityType ? mainEntityType.getAppId() : null;
        } else {
            return null;
        }
    }

    /**
     * 校验传参非空
     *
     * @param dataIds      数据包ID
     * @param ctrlStrategy 目标控制策略
     * @param appId        应用ID
     * @param useOrgId     变更控制策略时，界面选择使用的组织，树形结构为树根节点创建组织
     */
    private BaseDataResponse paramIsNotNull(Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId) {
        // Checks the parameters in a fixed order and reports only the first one missing. For
        // example, with an empty id set and a null useOrgId, only "dataIds is empty" is returned.
        // An empty ctrlStrategy string is rejected here, as well as null.
        BaseDataResponse response = new BaseDataResponse(false, "");
        if (null == this.entityId) {
            response.setErrorMsg("entityId is empty");
        } else if (CollectionUtils.isEmpty(dataIds)) {
            response.setErrorMsg("dataIds is empty");
        } else if (StringUtils.isEmpty(ctrlStrategy)) {
            response.setErrorMsg("ctrlStrategy is empty");
        } else if (null == appId) {
            response.setErrorMsg("appId is empty");
        } else if (null == useOrgId) {
            response.setErrorMsg("useOrgId is empty");
        } else {
            response.setSuccess(true);
        }
        return response;
    }

    /**
     * 校验控制策略正确性
     */
    private boolean isCtrlStrategyExist(String ctrlStrategy) {
        // Only codes "1", "2", "5", "6" and "7" are accepted; any other text, including "3" or
        // "4", fails preValidate. A null value never reaches this switch, because paramIsNotNull
        // rejects it first.
        switch (ctrlStrategy) {
            case "1":
            case "2":
            case "7":
            case "6":
            case "5":
                return true;
            default:
                return false;
        }
    }

    /**
     * 校验是不是所有都已拥有根节点
     */
    private BaseDataResponse checkAllRootSelected(Set<String> longNumbers, DynamicObjectCollection nodes) {
        // Every non-root node must belong to a root that was selected too. Each non-root whose
        // root is missing adds its own line to the message, so all offenders are reported together
        // rather than only the first.
        String errorMsg = ResManager.loadKDString("变更控制策略只支持从一级资料变更。", "ChangeCtrlStrategyService_8", SYSTEM_TYPE);
        if (CollectionUtils.isEmpty(longNumbers)) {
            return new BaseDataResponse(false, errorMsg);
        }

        boolean isAllContainRoot = true;
        StringBuilder noticeMsg = new StringBuilder();
        String longNumberDLM = BaseDataCommonService.getLongNumberDLM(this.entityId);
        for (DynamicObject obj : nodes) {
            int level = obj.getInt(LEVEL);
            String longNumber = obj.getString(LONGNUMBER);
            String number = obj.getString(NUMBER);

            if (1 == level) {
                continue;
            }
            // The root long number is the text before the first delimiter. For example, with a "."
            // delimiter, "A.B.C" gives "A", and the node passes only if "A" was collected from a
            // selected level-1 node.
            String rootLongNumber = longNumber.substring(0, longNumber.indexOf(longNumberDLM));
            if (!longNumbers.contains(rootLongNumber)) {
                isAllContainRoot = false;
                noticeMsg.append(number).append(":");
                noticeMsg.append(ResManager.loadKDString("变更控制策略只支持从一级资料变更。", "ChangeCtrlStrategyService_8", SYSTEM_TYPE));
                noticeMsg.append("\n");
            }
        }
        if (!isAllContainRoot) {
            return new BaseDataResponse(false, noticeMsg.toString());
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * 当前使用组织对不对,需要所有根节点都满足
     */
    private BaseDataResponse isCurrentUseOrg(DynamicObjectCollection nodes, Long useOrgId) {
        // Only root nodes are checked; children may have other creating organizations, which
        // isAllModifiable handles later. A creating organization of an unexpected type becomes 0L
        // and so never matches.
        for (DynamicObject obj : nodes) {
            long level = obj.getLong(LEVEL);
            boolean isRootNode = 1L == level;
            if (isRootNode) {
                Long createOrgId;
                if (obj.get("createorg") instanceof DynamicObject) {
                    createOrgId = (Long) obj.getDynamicObject("createorg").getPkValue();
                } else if (obj.get("createorg") instanceof Long) {
                    createOrgId = (Long) obj.get("createorg");
                } else {
                    createOrgId = 0L;
                }
                if (!createOrgId.equals(useOrgId)) {
                    String number = obj.getString(NUMBER);
                    return new BaseDataResponse(false, number + "：" + String.format(ResManager.loadKDString("使用组织与%s相同时才能变更控制策略。", "ChangeCtrlStrategyService_9", SYSTEM_TYPE), ResManager.loadKDString("创建组织", "ChangeCtrlStrategyService_10", SYSTEM_TYPE)));
                }
            }
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * 所有根节点控制策略是否相同
     */
    private BaseDataResponse isTheSameCtrlStrategy(DynamicObjectCollection nodes) {
        // The reference strategy comes from the first node, which need not be a root, but only
        // root nodes are compared with it.
        String ctrlStrategy = nodes.get(0).getString(CTRLSTRATEGY);
        for (DynamicObject obj : nodes) {
            long level = obj.getLong(LEVEL);
            boolean isRootNode = 1L == level;
            String tempCtrlStrategy = obj.getString(CTRLSTRATEGY);
            if (!isRootNode || tempCtrlStrategy.equals(ctrlStrategy)) {
                continue;
            }
            return new BaseDataResponse(false, ResManager.loadKDString("“控制策略”相同的数据才能变更控制策略。", "ChangeCtrlStrategyService_2", SYSTEM_TYPE));
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * 是否是根节点是非个性化资料
     */
    private BaseDataResponse isRootNodeIdentify(DynamicObjectCollection treeNodes) {
        // A root whose id differs from its master id is personalized data. It is rejected when its
        // strategy is "1" or "2"; personalized roots with other strategies pass this check.
        for (DynamicObject obj : treeNodes) {
            long level = obj.getLong(LEVEL);
            boolean isRootNode = 1L == level;

            if (isRootNode) {
                Long masterId = obj.getLong(this.masterIdPropName);
                String ctrlStrategy = obj.getString(CTRLSTRATEGY);
                boolean isCuAssignType = "1".equals(ctrlStrategy);
                boolean isAssignType = "2".equals(ctrlStrategy);
                Long dataId = obj.getLong(ID);
                if (!dataId.equals(masterId)) {
                    if (isCuAssignType) {
                        return new BaseDataResponse(false, String.format(ResManager.loadKDString("%s：当前资料逐级分配的个性化数据，不允许变更控制策略。", "ChangeCtrlStrategyService_11", SYSTEM_TYPE), obj.get(NUMBER)));
                    } else if (isAssignType) {
                        return new BaseDataResponse(false, String.format(ResManager.loadKDString("%s：当前资料自由分配的个性化数据，不允许变更控制策略。", "ChangeCtrlStrategyService_12", SYSTEM_TYPE), obj.get(NUMBER)));
                    }
                }
            }
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * 根节点是否已分配
     */
    private BaseDataResponse isRootNodeAssign(DynamicObjectCollection nodes) {
        // 是否新分配模型
        boolean isNewModel = BaseDataCommonService.isNewModel(this.entityId);

        // Collects only roots with strategy "1" or "2", since those are the strategies this check
        // treats as assignable. The old model asks the UseReg table; the new model checks
        // assignment through BaseDataAssignService, using the first node's strategy and creating
        // organization.
        Map<Long, String> idNumberMap = new HashMap<>(nodes.size());
        Set<Long> dataIds = new HashSet<>(nodes.size());
        for (DynamicObject obj : nodes) {
            long level = obj.getLong(LEVEL);
            boolean isRootNode = 1L == level;
            String ctrlStrategy = obj.getString(CTRLSTRATEGY);
            // 只有根节点是逐级分配或者自由分配才会有分配的情况
            boolean isTypeOfAssign = "1".equals(ctrlStrategy) || "2".equals(ctrlStrategy);
            if (isRootNode && isTypeOfAssign) {
                Long id = obj.getLong(ID);
                dataIds.add(id);
                String number = obj.getString(NUMBER);
                idNumberMap.put(id, number);
            }
        }
        // 新模型判断分配，走新逻辑
        if (isNewModel) {
            String ctrlStrategy = nodes.get(0).getString(CTRLSTRATEGY);
            // The creating organization of the first node is used as the organization for the
            // new-model check; treeValidate has already required it to equal useOrgId when that
            // node is a root.
            Long useOrgId = nodes.get(0).getLong(CREATEORG);
            return assignValidateOnNewModel(useOrgId, ctrlStrategy, idNumberMap);
        } else {
            Long assignDataId = getAssignResult(dataIds);
            // 说明已分配
            if (null != assignDataId) {
                String number = idNumberMap.get(assignDataId);
                return new BaseDataResponse(false, String.format(ResManager.loadKDString("%1$s：已分配的基础数据不允许变更控制策略。", "ChangeCtrlStrategyService_5", SYSTEM_TYPE, new Object[0]), number));
            }
        }

        return new BaseDataResponse(true, "");
    }

    /**
     * Returns the first id in the entity's UseReg table, named after the table alias plus
     * "UseReg", that has an assigned row (FisAssign = '1'), or null if none exists. An empty or
     * null id set returns null without running a query.
     */
    private Long getAssignResult(Set<Long> dataIds) {
        if (CollectionUtils.isNotEmpty(dataIds)) {
            IDataEntityType dt = ORM.create().getDataEntityType(this.entityId);
            String dataTableUseName = dt.getAlias() + "UseReg";
            SqlBuilder sql = new SqlBuilder();
            sql.append("SELECT top 1 fdataid from ").append(dataTableUseName).append(" where ").appendIn("fdataid", dataIds.toArray())
                .append(" and FisAssign = '1' ");
            // The query runs on the entity's own DB route; only the first row is read.
            return DB.query(DBRoute.of(dt.getDBRouteKey()), sql, (rs) -> rs.next() ? rs.getLong(1) : null);
        } else {
            return null;
        }
    }


    /**
     * 新分配模型下分配校验
     */
    private BaseDataResponse assignValidateOnNewModel(Long orgId, String ctrlStrategy, Map<Long, String> idNumberMap) {
        // Any failure while reading assignment data becomes a failure response instead of an
        // exception. If assigned ids are found, the first one in the copied list is named in the
        // message, with the number taken from idNumberMap.
        Set<Long> alreadyAssignDataIds;
        try {
            alreadyAssignDataIds = this.getAssignDataIds(orgId, ctrlStrategy, new HashSet<>(idNumberMap.keySet()));
        } catch (Exception e) {
            logger.error("从位图数据中获取已分配情况异常", e);
            return new BaseDataResponse(false, ResManager.loadKDString("查询已分配情况异常，暂时无法进行管控策略变更。", "ChangeCtrlStrategyService_13", SYSTEM_TYPE));
        }

        if (CollectionUtils.isEmpty(alreadyAssignDataIds)) {
            return new BaseDataResponse(true, "");
        } else {
            ArrayList<Long> dataIds = new ArrayList<>(alreadyAssignDataIds);
            Long dataId = dataIds.get(0);
            String number = idNumberMap.get(dataId);
            String msg = String.format(ResManager.loadKDString("%1$s：已分配的基础数据不允许变更控制策略。",
                "ChangeCtrlStrategyService_5", SYSTEM_TYPE, new Object[0]), number);
            return new BaseDataResponse(false, msg);
        }
    }

    /**
     * 获取基础资料中已经分配的数据包ID集合
     */
    private Set<Long> getAssignDataIds(Long orgId, String ctrlStrategy, Set<Long> dataIds) throws Exception {
        // Only strategies "1" and "2" are checked for assignment; for any other strategy an
        // immutable empty set is returned and no query runs.
        Set<Long> alreadyAssignDataIds = Collections.emptySet();
        if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)) {
            alreadyAssignDataIds = new BaseDataAssignService(entityId).getAllAssignTypeData(dataIds, orgId);
        }
        return alreadyAssignDataIds;
    }

    /**
     * 校验下级资料中是否存在自由分配型或一级私有型数据
     */
    private BaseDataResponse checkHaveFreeIdentifyOrPrivate(List<Long> ids) {
        // A quick check over the whole table comes first: if no row in the entity has strategy "2"
        // or "7", the child scan is skipped.
        if (!this.haveFreeAssignOrPrivate()) {
            return new BaseDataResponse(true, "");
        }
        TreeBaseDataCommonService treeService = new TreeBaseDataCommonService(this.entityId);
        List<String> selectFields = Arrays.asList(CTRLSTRATEGY, LONGNUMBER, LEVEL);
        List<DynamicObject> childNodes = treeService.getChildNodesByParentIds(ids, null, selectFields, true);

        StringBuilder noticeMsg = new StringBuilder();
        String longNumberDLM = BaseDataCommonService.getLongNumberDLM(this.entityId);
        for (DynamicObject obj : childNodes) {
            String ctrlStrategy = obj.getString(CTRLSTRATEGY);
            String longNumber = obj.getString(LONGNUMBER);
            // The message shows the root long number. It falls back to the node's own number when
            // the long number is empty or has no delimiter. The number field is not in the select
            // list, so the fallback depends on what the query returns for an unselected field.
            String rootLongNumber = obj.getString(NUMBER);
            if (StringUtils.isNotEmpty(longNumber) && longNumber.contains(longNumberDLM)) {
                rootLongNumber = longNumber.substring(0, longNumber.indexOf(longNumberDLM));
            }
            switch (ctrlStrategy) {
                case "7":
                    // A private node ("7") fails only at level 1; deeper private nodes are
                    // allowed.
                    long level = obj.getLong(LEVEL);
                    if (1 == level) {
                        return new BaseDataResponse(false, String.format(ResManager.loadKDString("%s：“私有型”数据不允许变更控制策略。", "ChangeCtrlStrategyService_16", SYSTEM_TYPE), rootLongNumber));
                    }
                    break;
                case "2":
                    // Any free-assign ("2") node among the children fails at once with its root
                    // long number.
                    noticeMsg.append(String.format(ResManager.loadKDString("%s：当前资料或者下级资料存在策略为自由分配的数据，不支持变更控制策略。", "ChangeCtrlStrategyService_15", SYSTEM_TYPE), rootLongNumber));
                    return new BaseDataResponse(false, noticeMsg.toString());
                default:
                    break;
            }
        }

        return new BaseDataResponse(true, "");
    }

    /**
     * 判断实体表中是否存在自由分配型或私有型的数据
     *
     * @return
     */
    private boolean haveFreeAssignOrPrivate() {
        // Returns true as soon as one row in the entity's table has strategy "2" or "7"; this
        // covers every row in the table, not only the ids being changed.
        IDataEntityType dt = ORM.create().getDataEntityType(this.entityId);
        String dataTableName = dt.getAlias();
        SqlBuilder sbd = new SqlBuilder();
        sbd.append("select fid,fctrlstrategy from ").append(dataTableName).append(" where ");
        sbd.append(String.format("fctrlstrategy = '%s'", "2"));
        //私有型数据
        sbd.append(String.format(" or fctrlstrategy = '%s'", "7"));
        return DB.query(DBRoute.of(dt.getDBRouteKey()), sbd, (rs) -> {
            if (rs.next()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        });

    }

    /**
     * 分配校验
     *
     * @param orgId
     * @param idNumberMap
     */
    private BaseDataResponse assignValidate(Long orgId, String ctrlStrategy, Map<Long, String> idNumberMap) {
        // Same logic as assignValidateOnNewModel, used by the flat path. When several ids are
        // assigned, the one named is whichever the set's iterator returns first.
        Set<Long> alreadyAssignDataIds;
        try {
            alreadyAssignDataIds = this.getAssignDataIds(orgId, ctrlStrategy, new HashSet<>(idNumberMap.keySet()));
        } catch (Exception e) {
            logger.error("从位图数据中获取已分配情况异常", e);
            return new BaseDataResponse(false, ResManager.loadKDString("查询已分配情况异常，暂时无法进行管控策略变更。", "ChangeCtrlStrategyService_13", SYSTEM_TYPE));
        }

        if (CollectionUtils.isEmpty(alreadyAssignDataIds)) {
            return new BaseDataResponse(true, "");
        }
        Long dataId = alreadyAssignDataIds.iterator().next();

        String number = idNumberMap.get(dataId);
        String msg = String.format(ResManager.loadKDString("%1$s：已分配的基础数据不允许变更控制策略。", "ChangeCtrlStrategyService_5", SYSTEM_TYPE, new Object[0]), number);
        return new BaseDataResponse(false, msg);

    }

    /**
     * 查看数据是否满足数据规则
     *
     * @param useOrgId 使用组织
     * @param appId    应用ID
     * @param dataIds  数据包
     * @return
     */
    private BaseDataResponse checkDataRule(Long useOrgId, String appId, Set<Long> dataIds) {
        // A null rule filter means the user has no data rule for this function, so every record
        // passes.
        QFilter dataRuleFilter = this.getDataRuleFilter(appId, Collections.singletonList(useOrgId));
        if (null == dataRuleFilter) {
            return new BaseDataResponse(true, "");
        }

        // Every id matching the rule is loaded for the whole entity, not just the requested ids;
        // membership is then tested per record.
        Set<Long> idsMatchDataRule = this.selectMatchDataRuleIds(dataRuleFilter);
        QFilter filter = new QFilter(ID, QCP.in, dataIds);
        DynamicObjectCollection doc = QueryServiceHelper.query(this.entityId, "id,number", filter.toArray());

        List<String> messages = new ArrayList<>(10);
        // Every requested record outside the rule gets its own line, so the user sees all blocked
        // numbers at once, joined by newlines.
        for (DynamicObject data : doc) {
            long dataId = data.getLong("id");
            if (idsMatchDataRule.contains(dataId)) {
                continue;
            }
            String number = data.getString("number");
            String msg = ResManager.loadKDString("%1$s：很抱歉，您没有“变更控制策略”操作所需的数据规则权限，请联系管理员。",
                "ChangeCtrlStrategyService_18", SYSTEM_TYPE);

            messages.add(String.format(msg, number));
        }

        if (!messages.isEmpty()) {
            StringJoiner stringJoiner = new StringJoiner("\n");
            messages.forEach(stringJoiner::add);
            return new BaseDataResponse(false, stringJoiner.toString());
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * 获取“变更数据控制策略”数据规则过滤器，不包含维度过滤
     *
     * @param appId    应用ID
     * @param orgIds   组织ID集合
     * @return 过滤器
     */
    private QFilter getDataRuleFilter(String appId, List<Long> orgIds) {
        // Builds the rule for the current user, the app and this function, limited to the given
        // organizations and without dimension filtering. It may return null, which checkDataRule
        // treats as no restriction.
        long currUserId = RequestContext.get().getCurrUserId();
        PermissionService service = (PermissionService) ServiceFactory.getService(PermissionService.class);
        return service.getDataRuleWithoutDim(currUserId, appId, this.entityId, BD_CTRL_CHANGE_PERMITERM, orgIds);
    }

    /**
     * 查询满足数据规则的数据包主键
     *
     * @param dataRuleFilter 数据规则过滤器
     * @return 满足数据规则的
     */
    private Set<Long> selectMatchDataRuleIds(QFilter dataRuleFilter) {
        // Runs the data-rule filter over the entity and returns the matching ids as a set of
        // Longs.
        DynamicObjectCollection doc = QueryServiceHelper.query(this.entityId, "id", new QFilter[]{dataRuleFilter});

        return doc.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 校验是否为个性化数据
     *
     * @param ids 数据包
     * @return
     */
    private BaseDataResponse checkFreeAssign(List<Long> ids) {

        // The display number comes from masterid.number whenever the master-id property is not
        // "masterid", and from number otherwise.
        boolean isMaterialInfo = false;
        String selectFields;
        if (!"masterid".equals(this.masterIdPropName)) {
            selectFields = ID + ',' + NUMBER + ',' + this.masterIdPropName
                + ',' + CTRLSTRATEGY + ',' + MASTERID_NUMBER;
            isMaterialInfo = true;
        } else {
            selectFields = ID + ',' + NUMBER + ',' + this.masterIdPropName + ',' + CTRLSTRATEGY;
        }

        ORM orm = ORM.create();
        QFilter filter = new QFilter(ID, QCP.in, ids);
        // Values are read with get(...).toString(), so a null id, master id or strategy would
        // throw.
        List<DynamicObject> list = orm.query(this.entityId, selectFields, new QFilter[]{filter});
        boolean isTreeType = BaseDataCommonService.isTreeType(this.entityId);
        for (DynamicObject obj : list) {
            String id = obj.get(ID).toString();
            String masterId = obj.get(this.masterIdPropName).toString();
            String ctrlStrategy = obj.get(CTRLSTRATEGY).toString();
            // Tree entities reject personalized data with strategy "1" or "2" and any private
            // ("7") record. Flat entities reject only personalized free-assign ("2") data. The
            // first offending record ends the check.
            if (isTreeType) {
                boolean checkIdentify = (ctrlStrategy.equals("2") || ctrlStrategy.equals("1")) && !masterId.equals(id);
                if (checkIdentify) {
                    StringBuilder noticeMsg = new StringBuilder();
                    Object number = isMaterialInfo ? obj.get(MASTERID_NUMBER) : obj.get(NUMBER);
                    noticeMsg.append(number).append("：");
                    if (ctrlStrategy.equals("2")) {
                        noticeMsg.append(ResManager.loadKDString("自由分配的个性化数据不允许变更控制策略。", "ChangeCtrlStrategyService_19", SYSTEM_TYPE));
                    } else {
                        noticeMsg.append(ResManager.loadKDString("逐级分配的个性化数据不允许变更控制策略。", "ChangeCtrlStrategyService_20", SYSTEM_TYPE));
                    }
                    return new BaseDataResponse(false, noticeMsg.toString());
                } else if (ctrlStrategy.equals("7")) {
                    return new BaseDataResponse(false, ResManager.loadKDString("“私有型”数据不允许变更控制策略。", "ChangeCtrlStrategyService_21", SYSTEM_TYPE));
                }
            } else {
                boolean checkIdentify = ctrlStrategy.equals("2") && !masterId.equals(id);
                if (checkIdentify) {
                    Object number = isMaterialInfo ? obj.get(MASTERID_NUMBER) : obj.get(NUMBER);
                    return new BaseDataResponse(false, String.format(ResManager.loadKDString("%s：自由分配的个性化数据不允许变更控制策略。", "ChangeCtrlStrategyService_25", SYSTEM_TYPE, new Object[0]), number));
                }
            }
        }
        return new BaseDataResponse(true, "");
    }


    /**
     * Puts the master-id property and number field in front of the given fields and joins them
     * with commas. For example, with master id "masterid" and number field "number", the input
     * [id, ctrlstrategy, createorg] gives "masterid,number,id,ctrlstrategy,createorg".
     */
    private String selectFields(List<String> customSelectFields) {
        List<String> selectFields = new ArrayList<>(Arrays.asList(this.masterIdPropName, this.numberField));
        selectFields.addAll(customSelectFields);
        return String.join(String.valueOf(','), selectFields);
    }

    /**
     * Reads the creating organization whether the query returned it as a referenced DynamicObject,
     * in which case its primary key is used, or as a raw Long. Any other value, including null,
     * becomes 0L, which then fails the equality checks in generalValidate.
     */
    private Long getCreateOrgId(DynamicObject data) {
        Object createOrg = data.get(CREATEORG);
        if (createOrg instanceof DynamicObject) {
            return (Long) ((DynamicObject) createOrg).getPkValue();
        }
        if (createOrg instanceof Long) {
            return (Long) createOrg;
        }
        return 0L;
    }

    /**
     * Fills an operation log entry from the current request context. The organization falls back
     * to the context organization when opOrg is null, and the operation name is resolved per
     * entity for "bdctrlchange".
     */
    private OpLogAppInfo buildAppLogInfo(Date opTime, Long opOrg, String appId) {
        RequestContext context = RequestContext.get();
        Long userId = context.getCurrUserId();
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setUserID(userId);
        if (opOrg == null) {
            appLogInfo.setOrgID(context.getOrgId());
        } else {
            appLogInfo.setOrgID(opOrg);
        }
        appLogInfo.setClientIP(context.getLoginIP());
        appLogInfo.setClientType(context.getClient());
        appLogInfo.setClientName(context.getClient());
        appLogInfo.setAccountId(context.getAccountId());
        appLogInfo.setTenantId(context.getTenantId());
        appLogInfo.setLanguage(context.getLang().name());
        appLogInfo.setOpTime(opTime);
        appLogInfo.setOpName("bdctrlchange", BaseDataCommon.getOpName(entityId, "bdctrlchange"));
        appLogInfo.setBizObjID(entityId);
        appLogInfo.setBizAppID(appId);
        return appLogInfo;
    }

    /**
     * Writes one app log entry per changed record, all with the same timestamp. The app id is
     * resolved from the entity's app number; if that lookup throws, the entity's app id is used,
     * and a blank app number leaves it null. Any exception is only logged, so logging never fails
     * the change.
     */
    private void saveCtrlChangeLog(List<Long> dataIds, String newBdCtrl, Long useOrgId) {
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityId);
            String appNumber = met.getBizAppNumber();
            String appId = null;
            if (!StringUtils.isBlank(appNumber)) {
                try {
                    appId = AppMetadataCache.getAppInfo(appNumber).getId();
                } catch (Exception ex) {
                    // 获取失败时使用实体的应用ID
                    appId = met.getAppId();
                }
            }
            List<AppLogInfo> bdCtrlLogs = new ArrayList<>(dataIds.size());
            Date date = new Date();
            // Each row read from the query becomes one entry showing the creating organization's
            // number, the data number and the new strategy code.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                entityId, "number, createorg.number", new QFilter[]{new QFilter(ID, QCP.in, dataIds)}, "", -1)) {
                String finalAppId = appId;
                ds.forEach(row -> {
                    OpLogAppInfo appLogInfo = buildAppLogInfo(date, useOrgId, finalAppId);
                    MultiLangEnumBridge desc = new MultiLangEnumBridge("组织(编码)：%1$s,变更数据(编码)：%2$s,控制策略代码为：%3$s。",
                        "ChangeCtrlStrategyService_27", "bos-bd-business");
                    appLogInfo.setOpDesc(desc, new String[]{
                        row.getString("createorg.number"), row.getString("number"), newBdCtrl});
                    bdCtrlLogs.add(appLogInfo);
                });
            }
            LogServiceHelper.addBatchLog(bdCtrlLogs);
        } catch (Exception e) {
            // 记录日志失败不影响正常流程
            logger.error("saveCtrlChangeLog error:", e);
        }
    }

    /**
     * 判断变更类型是否可用
     *
     * @param newBdCtrl
     * @param ids
     * @param nodes
     * @return
     */
    private BaseDataResponse isAllModifiable(Object newBdCtrl, Collection<Long> ids, List<DynamicObject> nodes) {
        // Target "1" is always allowed. For any other target, nodes are grouped by root long
        // number, and a root whose group has more than one creating organization cannot be
        // changed. The ids of such groups are removed from ids, which is validate's own set, and a
        // failure listing each root is returned.
        if (newBdCtrl.equals("1")) {
            return new BaseDataResponse(true, "");
        }

        String dlm = BaseDataCommonService.getLongNumberDLM(this.entityId);
        // 先对所有的节点按根节点长编码分类组装

        Map<String, List<DynamicObject>> longNumberDataIdMap = new HashMap<>(16);
        for (DynamicObject obj : nodes) {
            String longNumber = obj.getString(LONGNUMBER);
            // The key stays null for a non-root without a delimiter, so such nodes are grouped
            // together under a null key.
            String rootLongNumber = null;
            int level = obj.getInt(LEVEL);
            if (1 == level) {
                rootLongNumber = longNumber;
            } else if (longNumber.contains(dlm)) {
                rootLongNumber = longNumber.substring(0, longNumber.indexOf(dlm));
            }
            List<DynamicObject> dataIds = longNumberDataIdMap.get(rootLongNumber);
            if (null == dataIds) {
                dataIds = new ArrayList<>(16);
            }
            dataIds.add(obj);
            longNumberDataIdMap.put(rootLongNumber, dataIds);
        }

        Set<String> unModifiableRootLongNumbers = new HashSet<>(nodes.size());
        for (DynamicObject obj : nodes) {
            String longNumber = obj.getString(LONGNUMBER);
            int level = obj.getInt(LEVEL);
            String rootLongNumber = null;
            if (1 == level) {
                rootLongNumber = longNumber;
            } else if (longNumber.contains(dlm)) {
                rootLongNumber = longNumber.substring(0, longNumber.indexOf(dlm));
            }
            // 同一根节点下创建组织不同则不可变更
            List<DynamicObject> sameRootLongNumberNodes = longNumberDataIdMap.get(rootLongNumber);
            if (CollectionUtils.isEmpty(sameRootLongNumberNodes)) {
                continue;
            }
            // The first node of a group is the reference; the root is marked if any other node in
            // the group has a different creating organization. For example, a root created by org
            // 1 with a child created by org 2 is marked.
            Long createOrgId = sameRootLongNumberNodes.get(0).getLong(CREATEORG_ID);
            for (DynamicObject node : sameRootLongNumberNodes) {
                if (!createOrgId.equals(node.getLong(CREATEORG_ID))) {
                    unModifiableRootLongNumbers.add(rootLongNumber);
                }
            }
        }

        if (!unModifiableRootLongNumbers.isEmpty()) {
            StringBuilder noticeMsg = new StringBuilder();
            for (String rootLongNumber : unModifiableRootLongNumbers) {
                List<DynamicObject> unModifiableNodes = longNumberDataIdMap.get(rootLongNumber);
                List<Long> unModifiableIds = new ArrayList<>(unModifiableNodes.size());
                unModifiableNodes.forEach(obj -> unModifiableIds.add(obj.getLong(ID)));
                // Removes the whole subtree from the caller's set before the failure is returned.
                ids.removeAll(unModifiableIds);
                noticeMsg.append(rootLongNumber).append("：");
                noticeMsg
                    .append(ResManager.loadKDString("变更失败，其下级资料的创建组织不同，只支持变更为“逐级分配”。",
                        "ChangeCtrlStrategyService_22", SYSTEM_TYPE))
                    .append("\\r\\n");
            }
            return new BaseDataResponse(false, noticeMsg.toString());
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * 处理旧分配模型下的管控策略变更
     *
     * @param newBdCtrl
     * @param ids
     */
    private void changeStrategyOnOldModel(Object newBdCtrl, List<Long> ids) {
        // Order matters here. The cache is cleared while the records still hold their old
        // strategy, and the UseReg rows are read by clearCacheAssign before handleUseData deletes
        // them. Only after that is the new strategy set, saved, and the UseReg data handled.
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(this.entityId));

        // 清除管控策略缓存
        clearCache(load);

        // 清除使用范围表(_U)中的数据
        deleteBaseDataUseRange(ids);

        // 清除Exc表中的数据
        deleteBaseDataExc(ids);

        // 当前节点
        List<DynamicObject> allChildList = new ArrayList<>(ids.size());
        for (DynamicObject dynamicObject : load) {
            allChildList.add(dynamicObject);
            // The new strategy is set in memory only after clearCache has read the old value from
            // the first record.
            dynamicObject.set(CTRLSTRATEGY, newBdCtrl);

        }

        // 修改数据，重新存入
        SaveServiceHelper.save(allChildList.toArray(new DynamicObject[0]));

        // 处理使用登记表(UseReg)中的数据
        this.handleUseData(allChildList);
    }

    /**
     * 清除缓存
     */
    private void clearCache(DynamicObject[] load) {
        // 得到dataInfo的某些基本信息
        DynamicObject dataInfo = load[0];
        // The first loaded record stands in for all of them: its strategy and creating
        // organization decide which caches are cleared. The local control cache is always cleared
        // in full.
        String ctrlStrategy = dataInfo.getString(CTRLSTRATEGY);
        String baseDataTableName = dataInfo.getDataEntityType().getAlias();
        String baseDataUseRegTableName = baseDataTableName + "UseReg";
        String entityID = dataInfo.getDataEntityType().getName();
        Long createOrgID = 0L;
        BaseDataCtrlCacheMrg.getLocalCtrlCache().clear();
        if (dataInfo.get(CREATEORG) instanceof DynamicObject) {
            DynamicObject createOrg = (DynamicObject) dataInfo.get(CREATEORG);
            createOrgID = (Long) createOrg.getPkValue();
        } else if (dataInfo.get(CREATEORG) instanceof Long) {
            createOrgID = (Long) dataInfo.get(CREATEORG);
        }
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();

        // 全局共享，清除该实体的基础资料过滤缓存
        if ("5".equals(ctrlStrategy)) {
            BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
            BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityID);
            // 分配,清除基础资料过滤缓存
        } else if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)) {
            this.clearCacheAssign(baseDataUseRegTableName, load, entityID, type);
            // 组织间共享
        } else if ("6".equals(ctrlStrategy)) {
            this.clearCacheCuShare(entityID, createOrgID, type);
            // 清除私有型缓存
        } else if ("7".equals(ctrlStrategy)) {
            String key = entityID + createOrgID;
            BaseDataCtrlCacheMrg.clearCache(type, key);
            BaseDataCtrlCache.clearBaseDataUseRange(entityID, createOrgID);
        }

    }

    /**
     * 清除改变前分配或自由分配的缓存
     */
    private void clearCacheAssign(String baseDataUseRegTableName, DynamicObject[] dataInfos, String entityID, String type) {
        // Finds every organization that has UseReg rows for these records and clears the filter
        // cache and use-range cache for each of them. With no UseReg rows, nothing is cleared.
        List<Object> pks = new ArrayList<>(dataInfos.length);
        for (DynamicObject dataInfo : dataInfos) {
            pks.add(dataInfo.getPkValue());
        }
        String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
        SqlBuilder builder = new SqlBuilder();
        builder.append("select distinct fuseorgid from ").append(baseDataUseRegTableName).append(" where ").appendIn("fdataid", pks);
        Set<Long> result = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.of(dbRouteKey), builder)) {
            // 只查出来组织，组装成对应的key，清除缓存
            ds.forEach(r -> result.add(r.getLong("fuseorgid")));
        }

        if (CollectionUtils.isNotEmpty(result)) {
            List<String> keys = new ArrayList<>(result.size());
            result.forEach(e -> keys.add(entityID + e));
            BaseDataCtrlCacheMrg.clearCache(type, keys.toArray(new String[0]));
            BaseDataCtrlCache.clearBaseDataUseRange(entityID, result);
        }
    }


    /**
     * 清除改变前组织间共享的缓存
     */
    private void clearCacheCuShare(String entityID, Long createOrgID, String type) {
        // Clears the filter cache for the creating organization's subordinate organizations within
        // the entity's control view. Without a control view it returns without clearing anything.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityID);
        if (null == ctrlView) {
            return;
        }
        List<Long> useOrgList = new ArrayList<>();
        useOrgList.add(createOrgID);
        List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlView.getPkValue(), useOrgList, true, true);
        List<String> keys = new ArrayList<>(orgList.size());
        for (Long org : orgList) {
            String key = entityID + org;
            keys.add(key);
        }
        if (CollectionUtils.isNotEmpty(keys)) {
            BaseDataCtrlCacheMrg.clearCache(type, keys.toArray(new String[0]));
        }
    }

    /**
     * 删除基础数据Exc表中的数据
     */
    private void deleteBaseDataExc(List<Long> dataIDs) {
        // Deletes the records' rows from the table named after the alias plus "Exc". A null list
        // becomes an empty list. Failures are only logged, so the strategy change continues.
        try {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(this.entityId);
            String baseDataTableName = dt.getAlias();
            String dbRouteKey = dt.getDBRouteKey();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            String baseDataUseRangeTableName = baseDataTableName + "Exc";
            // The Long ids are changed into a List<Object>, the form appendIn receives here.
            List<Object> dataIdList = Optional.ofNullable(dataIDs).orElseGet(Collections::emptyList).stream().map(Object.class::cast).collect(Collectors.toList());
            SqlBuilder sbd = new SqlBuilder();
            sbd.append("delete from " + baseDataUseRangeTableName + " where ");
            sbd.appendIn("fdataid", dataIdList);
            DB.execute(dbRoute, sbd);
        } catch (Exception e) {
            logger.error("deleteBaseDataExc:", e);
        }
    }

    /**
     * 处理管控策略改变后各主数据对应的使用登记表数据
     */
    private void handleUseData(List<DynamicObject> saveData) {
        // 变更策略之后删除使用登记表(UseReg)中的数据
        DynamicObject dataInfo = saveData.get(0);
        // Deletes all UseReg rows of the saved records and then runs the platform's post-change
        // handler on them. The first record's type decides the table name, so all records must
        // belong to this entity.
        String baseDataTableName = dataInfo.getDataEntityType().getAlias();
        String baseDataUseRegTableName = baseDataTableName + "UseReg";
        String entityID = dataInfo.getDataEntityType().getName();
        String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        SqlBuilder sbd = new SqlBuilder();
        sbd.append("delete from ").append(baseDataUseRegTableName).append(" where ");
        List<Object> dataIds = saveData.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        sbd.appendIn("fdataid", dataIds);
        // The delete runs in its own new transaction, so it commits or rolls back apart from any
        // transaction the caller holds. On error, the transaction is marked for rollback and the
        // exception is thrown again, so the handler below does not run.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DB.execute(dbRoute, sbd);
            } catch (Exception e1) {
                h.markRollback();
                throw e1;
            }
        }
        // 变更控制策略后续业务处理
        BaseDataServiceHelper.baseDataCtrlChangeHandler(saveData);
    }

    /**
     * 删除基础数据使用范围表(_U)中的数据
     */
    private void deleteBaseDataUseRange(List<Long> dataIDs) {
        // Deletes the records' rows from the table named after the alias plus "_U". A failure is
        // only logged, so a missing or locked table does not stop the Exc cleanup or the save that
        // follow.
        try {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(this.entityId);
            String baseDataTableName = dt.getAlias();
            String dbRouteKey = dt.getDBRouteKey();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            String baseDataUseRangeTableName = baseDataTableName + "_U";
            List<Object> dataIdList = Optional.ofNullable(dataIDs).orElseGet(Collections::emptyList).stream().map(Object.class::cast).collect(Collectors.toList());
            SqlBuilder sbd = new SqlBuilder();
            sbd.append("delete from ").append(baseDataUseRangeTableName).append(" where ");
            sbd.appendIn("fdataid", dataIdList);
            DB.execute(dbRoute, sbd);
        } catch (Exception e) {
            //删除失败不影响其它表操作
            logger.error(e.getMessage(), e);
        }
    }
}
