/*
 * Assigns base-data records owned by one org to a set of target orgs, creating the usage
 * relationships that let those orgs see the data, and reports failures per data id and per org. A
 * public call estimates the data-by-org product and takes one of two paths. Small jobs are
 * validated and assigned in one pass. Large jobs run under a process-wide lock, are split into
 * batches that are all validated before any is written, and are then assigned batch by batch. The
 * core assign widens the org set for strategy "1" data, optionally adds tree ancestors, and then
 * either delegates to BaseDataAssignService or walks the org hierarchy level by level. The
 * instance fields carry per-call state set by initAssignData and fillAssignMap, and later steps
 * read it, so calls on one instance share that state.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.ctsy.service.CtsyAssignSyncService;
import kd.bos.bd.ext.IAssignExtService;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bd.utils.BaseDataLocalLockUtils;
import kd.bos.bd.validator.BaseDataAssignValidator;
import kd.bos.bd.validator.FreeStrategyAssignValidator;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * Holds one entity id and the per-call assignment state. Separate entry points cover ordinary
 * assignment, free-strategy assignment and the automatic personalization check.
 */
@SdkInternal
public class AssignService {

    private static final Log LOGGER = LogFactory.getLog(AssignService.class);

    private static final String SYSTEM_TYPE = "bos-bd-business";

    private final String entityId;
    /**
     * Assigning org of the current call, written by initAssignData. It is read by the tree
     * auto-fill, the old-model level walk, the free-strategy table writes and the op log.
     */
    private Long assignOrgId;
    /**
     * Master id column name, used in raw SQL expressions such as "id != masterIdField" to pick
     * rows whose own id differs from their master id.
     */
    private String masterIdField;
    /**
     * Master id property name for ORM queries. It pairs with masterIdField: the same concept,
     * addressed through the ORM instead of SQL.
     */
    private String masterIdProp;
    /**
     * Property used to read a record's number: "masterid.number" when the entity keeps its master
     * id in another type, otherwise "number".
     */
    private final String numberPro;
    /**
     * When true, the core assign also assigns the tree nodes returned by assignAutoData. It can
     * only be true for tree entities.
     */
    private boolean autoFillSupNodeId;
    private final boolean isNewModel;
    private final boolean isTreeType;
    /**
     * Chooses between the two tree integrity helpers in assignAutoData and gates
     * autoIndividualOnOriginalModel. It stays false for non-tree entities.
     */
    private boolean isAssignUnDetail;
    /**
     * Map from a parent org to its direct child orgs among the targets, built by fillAssignMap.
     * Orgs with no parent are keyed under 0. handleAssignDataByLevel and writOpLog depend on it.
     */
    private Map<Long, Set<Long>> assignMap;
    /**
     * The very set passed by the caller, not a copy. Removals done through this field or through
     * the parameter therefore change the caller's set.
     */
    private Set<Long> orgIds;

    private static final String PARENTID = "parentId";

    private static final String FIELD_NUMBER = "FNUMBER";

    /**
     * Rejects a blank entity id with KDBizException before any metadata lookup.
     */
    public AssignService(String entityId) {
        if (StringUtils.isBlank(entityId)) {
            throw new KDBizException("entityId is empty");
        }
        this.isNewModel = BaseDataCommonService.isNewModel(entityId);
        this.entityId = entityId;
        this.isTreeType = BaseDataCommonService.isTreeType(entityId);
        // Tree entities turn on ancestor auto-fill by default; the two-argument constructor can
        // switch it off again.
        if (this.isTreeType) {
            this.autoFillSupNodeId = true;
            this.isAssignUnDetail = TreeBaseDataCommonService.isAssignUnDetail(entityId);
        }
        this.numberPro = BaseDataCommonService.isOtherMasterIdType(entityId) ? "masterid.number" : "number";
    }

    /**
     * @param entityId 基础资料标识
     * @param autoFillSupNodeId 是否自动填充上级节点，仅对树形基础资料生效
     */
    public AssignService(String entityId, boolean autoFillSupNodeId) {
        // Runs the full single-argument setup first and then narrows the auto-fill flag, so a true
        // argument has no effect on non-tree entities.
        this(entityId);
        // 非树形基础资料不自动填充上级节点
        this.autoFillSupNodeId = this.isTreeType && autoFillSupNodeId;
    }

    /**
     * Runs full validation, including the permission check (internalV false).
     */
    public BaseDataResponse assign(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, boolean isValidate) {
        return this.assign(assignOrgId, appId, dataIds, orgIds, isValidate, false);
    }

    /**
     * Chooses the small or large path from the product of data ids and org ids and records
     * observation metrics. Every failure on the large path becomes a failed BaseDataResponse
     * instead of an exception.
     */
    private BaseDataResponse assign(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, boolean isValidate, boolean internalV) {
        // The product is computed in long because an int could overflow: for example, 100000 ids ×
        // 30000 orgs is 3e9, above Integer.MAX_VALUE.
        long relSize = (long)dataIds.size() * (long)orgIds.size();
        // Try-with-resources closes the observe record on every return path, including the early
        // rejection below.
        try (ObserveRecord record = ObserveReporter.startRecord("bos", this.entityId, "bos_bd_ctrl_assign", new Date(), new HashMap(1))) {
            int batchSize = BaseDataCommon.getAssignBatchSize(this.isNewModel);
            boolean isOverLimit = relSize > (long)batchSize;
            // When configuration says to stop over-limit operations, the job is refused outright
            // with a message carrying the batch size, and nothing is validated or written.
            if (isOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {
                return new BaseDataResponse(false, ResManager.getKDString("AssignService_5", "bos-bd-business", new Object[]{batchSize}));
            }
            // Large means either above the configured batch size or more than 100000 data ids,
            // even with few orgs. For example, with a batch size of 50000, 1000 ids × 60 orgs =
            // 60000 takes the large path.
            boolean isLargeTask = isOverLimit || dataIds.size() > 100000;
            if (!isLargeTask) {
                BaseDataResponse response = this.executeSmallTask(assignOrgId, appId, dataIds, orgIds, isValidate, internalV);
                record.setDataCount(relSize);
                // The reported threshold is 500000 relationships for the new model and 50000 for
                // the old one.
                record.setDataCountThreshold(this.isNewModel ? 500000L : 50000L);
                return response;
            } else {
                boolean locked = false;
                BaseDataResponse busyResponse;
                try {
                    // 同一时间只允许一个大批量分配任务执行
                    locked = BaseDataLocalLockUtils.tryAssignLock();
                    if (locked) {
                        BaseDataResponse response = this.executeLagerAssignTask(assignOrgId, appId, dataIds, orgIds, isValidate, internalV);
                        record.setDataCount(relSize);
                        record.setDataCountThreshold(this.isNewModel ? 500000L : 50000L);
                        return response;
                    }

                    busyResponse = new BaseDataResponse(false, ResManager.loadKDString("当前有其它大批量数据在执行分配，请稍后再操作。", "AssignService_3", "bos-bd-business", new Object[0]));
                } catch (KDBizException e) {
                    LOGGER.error("分配发生异常，请联系管理员。", e);
                    String msg = ResManager.loadKDString("分配发生异常，请联系管理员。", "AssignService_4", "bos-bd-business", new Object[0]);
                    return new BaseDataResponse(false, StringUtils.isBlank(e.getMessage()) ? msg : e.getMessage());
                } catch (Throwable e) {
                    LOGGER.error("分配发生异常，请联系管理员。", e);
                    return new BaseDataResponse(false, ResManager.loadKDString("分配发生异常，请联系管理员。", "AssignService_4", "bos-bd-business", new Object[0]));
                } finally {
                    // The lock is released only if this call acquired it, so a busy rejection
                    // never frees another task's lock.
                    if (locked) {
                        BaseDataLocalLockUtils.releaseAssignLock();
                    }

                    // Clears the relationship-size value that the inner assign stores in the
                    // thread cache, so it does not leak to later work on the same thread.
                    ThreadCache.remove("bos_bd_ctrl_assign_rel_size");
                }

                return busyResponse;
            }
        }
    }

    /**
     * Splits the data ids into batches, validates every batch first, and returns the first failing
     * validation without writing anything. Only when all batches pass does batchExecute write
     * them.
     */
    private BaseDataResponse executeLagerAssignTask(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, boolean isValidate, boolean internalV) throws Exception {
        int batchSize = BaseDataCommon.getAssignBatchSize(this.isNewModel);
        // Each batch holds about batchSize relationships. For example, a batch size of 100000 and
        // 30 orgs gives 3333 ids per page. More orgs than batchSize gives 0, which falls back to
        // all ids in one page; the page is then capped at 100000 ids.
        int pageSize = batchSize / orgIds.size();
        pageSize = Math.min(pageSize == 0 ? dataIds.size() : pageSize, 100000);
        List<Set<Long>> batchDataIds = new ArrayList(10);
        BaseDataAssignValidator validator;
        if (!this.isTreeType) {
            int size = dataIds.size();
            // Ceiling division: 10000 ids with a page of 3333 give three full pages and a fourth
            // holding the remaining 1 id.
            int totalPage = size % pageSize > 0 ? size / pageSize + 1 : size / pageSize;
            List<Long> ids = new ArrayList(dataIds);

            for(int pageNo = 1; pageNo <= totalPage; ++pageNo) {
                int fromIndex = (pageNo - 1) * pageSize;
                int toIndex = Math.min(pageNo * pageSize, size);
                // Each page is copied into its own HashSet because the core assign adds
                // auto-filled tree ids to the set it receives.
                Set<Long> values = new HashSet(ids.subList(fromIndex, toIndex));
                validator = this.getValidator(assignOrgId, appId, values, orgIds, isValidate, internalV);
                BaseDataResponse rsp = validator.assignValidate();
                if (!rsp.isSuccess()) {
                    return rsp;
                }

                batchDataIds.add(values);
            }

            return this.batchExecute(batchDataIds, assignOrgId, orgIds, appId);
        } else {
            // 树形数据按整棵子树分批，保证同一子树在同一批次中
            List<TreeNode> nodes = (new TreeBaseDataCommonService(this.entityId)).buildTreeNodesById(new ArrayList(dataIds));
            Set<Long> pageDataIds = new HashSet(16);
            Iterator nodeIterator = nodes.iterator();

            while(nodeIterator.hasNext()) {
                TreeNode node = (TreeNode)nodeIterator.next();
                // Adds this root and all its descendants to the current batch.
                this.collectCancelDataIds(node, pageDataIds);
                if (pageDataIds.size() >= pageSize) {
                    validator = this.getValidator(assignOrgId, appId, pageDataIds, orgIds, isValidate, internalV);
                    BaseDataResponse rsp = validator.assignValidate();
                    if (!rsp.isSuccess()) {
                        return rsp;
                    }

                    batchDataIds.add(pageDataIds);
                    // A fresh set is started instead of clearing, because the filled set is now
                    // held in batchDataIds.
                    pageDataIds = new HashSet(16);
                }
            }

            // Handles the last partial batch, which may be smaller than pageSize.
            if (!pageDataIds.isEmpty()) {
                validator = this.getValidator(assignOrgId, appId, pageDataIds, orgIds, isValidate, internalV);
                BaseDataResponse rsp = validator.assignValidate();
                if (!rsp.isSuccess()) {
                    return rsp;
                }

                batchDataIds.add(pageDataIds);
            }

            return this.batchExecute(batchDataIds, assignOrgId, orgIds, appId);
        }
    }

    /**
     * With validation off, returns a validator whose assignValidate always succeeds. For internal
     * calls, returns one whose permission check does nothing while all other checks still run.
     * Otherwise returns the standard validator.
     */
    private BaseDataAssignValidator getValidator(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, boolean isValidate, boolean internalV) {
        if (!isValidate) {
            return new BaseDataAssignValidator(this.entityId, assignOrgId, appId, dataIds, orgIds) {
                public BaseDataResponse assignValidate() {
                    return new BaseDataResponse(true, "");
                }
            };
        } else {
            return (internalV ? new BaseDataAssignValidator(this.entityId, assignOrgId, appId, dataIds, orgIds) {
                protected void assignPermValidate(BaseDataResponse response) {
                }
            } : new BaseDataAssignValidator(this.entityId, assignOrgId, appId, dataIds, orgIds));
        }
    }

    /**
     * Assigns pre-validated batches one after another. A failed batch does not stop later batches;
     * its per-data, per-org messages are merged into one overall response marked failed.
     */
    private BaseDataResponse batchExecute(List<Set<Long>> batchDataIds, Long assignOrgId, Set<Long> orgIds, String appId) throws Exception {
        BaseDataResponse response = new BaseDataResponse(true, "");
        // The log source and op source id are captured once, before any batch runs.
        BDCtrlOperateSource sourceType = BDCtrlLogHelper.getLogSourceType();
        Long opSourceId = BDCtrlLogHelper.getOpSourceId();
        Iterator batchIterator = batchDataIds.iterator();

        while(batchIterator.hasNext()) {
            Set<Long> values = (Set)batchIterator.next();
            // Both values are restored before each batch, so every batch's control log carries the
            // source the call started with, whatever earlier batches left in the thread-local
            // state.
            BDCtrlLogHelper.setLogSourceType(sourceType);
            BDCtrlLogHelper.setOpSourceId(opSourceId);
            BaseDataResponse rsp = new BaseDataResponse(true, "");
            this.assign(assignOrgId, values, orgIds, rsp);
            // The control log is written for failed batches too, with their error result.
            this.saveCtrlLog(assignOrgId, values, orgIds, rsp);
            if (rsp.isSuccess()) {
                // The extension hook and the cross-system sync run only for batches that fully
                // succeeded.
                this.afterAssign(this.entityId, assignOrgId, values, orgIds);
                (new CtsyAssignSyncService(this.entityId, assignOrgId, appId)).ctsyAssign(values, orgIds);
            } else {
                response.setSuccess(false);
                Map<Long, Map<Long, String>> result = response.getResult();
                // The first failing batch's result map becomes the overall result, and later
                // failures are merged into it by data id.
                if (null == result) {
                    response.setResult(rsp.getResult());
                } else {
                    result.putAll(rsp.getResult());
                }
            }
        }

        return response;
    }

    /**
     * Depth-first collection of a node and every descendant id into the batch set. Null children
     * are skipped, and ids already present are ignored because of set semantics.
     */
    private void collectCancelDataIds(TreeNode node, Set<Long> pageDataIds) {
        pageDataIds.add(Long.valueOf(node.getId()));
        List<TreeNode> children = node.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            Iterator childIterator = children.iterator();

            while(childIterator.hasNext()) {
                TreeNode childNode = (TreeNode)childIterator.next();
                if (null != childNode) {
                    this.collectCancelDataIds(childNode, pageDataIds);
                }
            }

        }
    }

    /**
     * Validates and assigns in one pass. Any exception becomes a failed response carrying the
     * exception message, and the thread-cache size entry is cleared whatever the outcome.
     */
    private BaseDataResponse executeSmallTask(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, boolean isValidate, boolean internalV) {
        BaseDataResponse response;
        try {
            BaseDataAssignValidator validator = this.getValidator(assignOrgId, appId, dataIds, orgIds, isValidate, internalV);
            response = validator.assignValidate();
            // The core assign does nothing when validation has already failed, so a failed
            // validation falls straight through with its own response.
            this.assign(assignOrgId, dataIds, orgIds, response);
        } catch (Exception e) {
            LOGGER.error("BaseDataAssignService assign error:", e);
            return new BaseDataResponse(false, e.getMessage());
        } finally {
            ThreadCache.remove("bos_bd_ctrl_assign_rel_size");
        }

        // The extension hook and the control log are skipped only when the response failed and
        // carries no per-data result. A partial failure with a result map still triggers both.
        if (response.isSuccess() || !CollectionUtils.isEmpty(response.getResult())) {
            this.afterAssign(this.entityId, assignOrgId, dataIds, orgIds);
            this.saveCtrlLog(assignOrgId, dataIds, orgIds, response);
        }

        // Cross-system sync is limited to fully successful assignments.
        if (response.isSuccess()) {
            (new CtsyAssignSyncService(this.entityId, assignOrgId, appId)).ctsyAssign(dataIds, orgIds);
        }

        return response;
    }

    /**
     * Submits the entity's assign extension, when one is registered, to the base-data thread pool.
     * The caller does not wait for it, and its outcome does not change the returned response.
     */
    private void afterAssign(String entityId, Long assignOrgId, Set<Long> dataIds, Set<Long> orgIds) {
        IAssignExtService assignExtService = BaseDataBusinessServiceUtils.getAssignExtService(entityId);
        if (null != assignExtService) {
            // 异步执行分配后扩展
            BaseDataThreadPools.execute(() -> {
                assignExtService.afterAssign(entityId, assignOrgId, dataIds, orgIds);
            }, BaseDataTaskType.CTRL_AUTO_ASSIGN_TASK);
        }

    }

    /**
     * Entry point for internal callers: validation stays on but the permission check is skipped.
     */
    protected BaseDataResponse assign(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
        return this.assign(assignOrgId, appId, dataIds, orgIds, true, true);
    }

    /**
     * Performs the actual assignment on an already-validated response. Failures are written into
     * that response as a data id → org id → message map. Both dataIds and orgIds may be modified
     * in place.
     */
    private void assign(Long assignOrgId, Set<Long> dataIds, Set<Long> orgIds, BaseDataResponse response) throws Exception {
        if (response.isSuccess()) {
            // Must run first: the org-expansion, tree auto-fill and old-model steps below read the
            // fields it sets.
            this.initAssignData(this.entityId, assignOrgId, orgIds);
            // If any of the data ids has control strategy "1", the whole call follows the
            // hierarchical path.
            boolean isCuAssign = this.isCuAssign(this.entityId, dataIds);
            if (isCuAssign) {
                // Widens the target set to cover the org path from the assigning org down to each
                // target, then builds the parent → children map used to assign level by level.
                this.fillSubordinateOrg(this.entityId, assignOrgId, orgIds);
                this.fillAssignMap(orgIds);
            } else {
                // Without the hierarchical path, the assigning org is simply dropped from the
                // targets, since it already owns the data.
                orgIds.remove(assignOrgId);
            }

            if (this.autoFillSupNodeId) {
                // Tree ancestors needed for a complete structure are added to the data set itself,
                // so they are assigned and logged with the rest.
                dataIds.addAll(this.assignAutoData(dataIds));
            }

            // The stored size reflects the expanded sets. The callers clear it in their finally
            // blocks.
            ThreadCache.put("bos_bd_ctrl_assign_rel_size", (long)dataIds.size() * (long)orgIds.size());
            Map<Long, Map<Long, String>> result;
            if (BaseDataCommonService.isNewModel(this.entityId)) {
                BaseDataAssignService baseDataAssignService = new BaseDataAssignService(this.entityId);
                baseDataAssignService.setAssignOrgId(assignOrgId);
                if (isCuAssign) {
                    // The assigning org is removed again before the batch call. The new-model
                    // service receives the hierarchy through assignMap instead.
                    orgIds.remove(assignOrgId);
                    baseDataAssignService.setAssignOrgMap(this.assignMap);
                    result = baseDataAssignService.batchCuAssign(dataIds, orgIds, assignOrgId);
                } else {
                    result = baseDataAssignService.batchAssign(new ArrayList(dataIds), new ArrayList(orgIds));
                }
            } else {
                // The old model reads the org set and assigning org from fields set by
                // initAssignData, so only the data ids are passed.
                result = this.executeAssignOnOldModel(new ArrayList(dataIds));
            }

            // Any non-empty result marks the response failed, even if most relationships were
            // written.
            if (!CollectionUtils.isEmpty(result)) {
                response.setSuccess(false);
                response.setResult(result);
            }

        }
    }

    /**
     * Writes a control log entry for an assign attempt. Nothing is logged when the data or org set
     * is empty, the entity id is blank, or no assigning org is given.
     */
    private void saveCtrlLog(Long assignOrgId, Set<Long> dataIds, Set<Long> orgIds, BaseDataResponse response) {
        boolean isEmptyData = CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(orgIds);
        if (!isEmptyData && !StringUtils.isBlank(this.entityId) && null != assignOrgId) {
            // The error message is attached only to failed responses.
            String operationInstruction = response.isSuccess() ? null : response.getErrorMsg();
            Map<String, Object> threadLocal = (Map)BDCtrlLogHelper.THREAD_LOCAL.get();
            // Defaults the log source to an interface operation when no caller has set one in the
            // thread-local state.
            if (null == threadLocal || null == threadLocal.get("source")) {
                BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
            }

            BDCtrlLogHelper.saveAssignLog(this.entityId, assignOrgId, new ArrayList(dataIds), new ArrayList(orgIds), response.getResult(), operationInstruction);
        }
    }

    /**
     * Builds assignMap from each target org's direct superior in the entity's control view. For
     * example, targets {B, C, D}, where B and C sit under assigning org A and D under B, give {A:
     * {B, C}, B: {D}}.
     */
    private void fillAssignMap(Set<Long> orgIds) {
        DynamicObject orgView = BaseDataServiceHelper.getCtrlview(this.entityId);
        String viewNumber = orgView.getString("number");
        Map<Long, Long> subordinateOrgMap = OrgUnitServiceHelper.getDirectSuperiorOrg(viewNumber, new ArrayList(orgIds));
        List<Map<String, Object>> orgList = new ArrayList(subordinateOrgMap.size());
        Set<Entry<Long, Long>> entrySet = subordinateOrgMap.entrySet();
        Iterator entryIterator = entrySet.iterator();

        while(entryIterator.hasNext()) {
            Entry<Long, Long> entry = (Entry)entryIterator.next();
            Map<String, Object> org = new HashMap(2);
            org.put("id", entry.getKey());
            org.put("parentId", entry.getValue());
            orgList.add(org);
        }

        // 上级组织 -> 直接下级组织
        this.assignMap = new HashMap(orgList.size());
        Iterator orgIterator = orgList.iterator();

        while(orgIterator.hasNext()) {
            Map<String, Object> org = (Map)orgIterator.next();
            Long orgId = Long.valueOf(org.get("id").toString());
            orgIds.add(orgId);
            // An org with no direct superior is grouped under key 0.
            Long parentOrgId = null == org.get("parentId") ? 0L : Long.parseLong(org.get("parentId").toString());
            // The assigning org is never recorded as a child, so assignment never flows back into
            // it.
            if (!this.assignOrgId.equals(orgId)) {
                Set<Long> orgIdSet = null == this.assignMap.get(parentOrgId) ? new HashSet(1) : (Set)this.assignMap.get(parentOrgId);
                orgIdSet.add(orgId);
                this.assignMap.put(parentOrgId, orgIdSet);
            }
        }

    }

    /**
     * Records the per-call assigning org and target set (the caller's set itself) and resolves the
     * master id column and property names for the entity.
     */
    private void initAssignData(String entityId, Long assignOrgId, Set<Long> orgIds) {
        this.assignOrgId = assignOrgId;
        this.orgIds = orgIds;
        this.masterIdField = BaseDataServiceHelper.getMasterIdFieldName(entityId);
        this.masterIdProp = BaseDataServiceHelper.getMasterIdPropName(entityId);
    }

    private List<Long> assignAutoData(Set<Long> ids) {
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(this.entityId);
        // Returns extra tree node ids to assign along with the given ones. Which helper runs
        // depends on isAssignUnDetail, and both are scoped to the current assigning org.
        return (List)(this.isAssignUnDetail ? service.getIntegrityNodeIds(ids, this.assignOrgId) : service.getIntegrityTreeNodeIds(ids, this.assignOrgId));
    }

    private boolean isCuAssign(String entityId, Set<Long> dataIds) {
        // An exists query: true as soon as at least one of the ids has control strategy "1".
        return QueryServiceHelper.exists(entityId, new QFilter[]{new QFilter("id", "in", dataIds), new QFilter("ctrlstrategy", "=", "1")});
    }

    /**
     * Adds every superior that the control view reports for the target orgs, then removes the
     * assigning org and its own superiors. For example, with chain R → A → B → C, assigning org A
     * and target C: adding C's superiors gives {R, A, B, C}, removing A's superiors {R} gives {A,
     * B, C}, and removing A gives {B, C}.
     */
    private void fillSubordinateOrg(String entityId, Long assignOrgId, Set<Long> orgIds) {
        DynamicObject orgView = BaseDataServiceHelper.getCtrlview(entityId);
        Map<Long, List<Long>> supMap = OrgUnitServiceHelper.getAllSuperiorOrgs(orgView.getString("number"), new ArrayList(orgIds));
        Iterator supIterator = supMap.values().iterator();

        while(supIterator.hasNext()) {
            List<Long> orgList = (List)supIterator.next();
            if (kd.bos.util.CollectionUtils.isNotEmpty(orgList)) {
                orgIds.addAll(orgList);
            }
        }

        // 排除分配组织自身及其上级组织
        List<Long> paramList = new ArrayList(1);
        paramList.add(assignOrgId);
        Map<Long, List<Long>> useOrgSupMap = OrgUnitServiceHelper.getAllSuperiorOrgs(orgView.getString("number"), paramList);
        Iterator useOrgSupIterator = useOrgSupMap.values().iterator();

        while(useOrgSupIterator.hasNext()) {
            List<Long> orgList = (List)useOrgSupIterator.next();
            if (!CollectionUtils.isEmpty(orgList)) {
                orgIds.removeAll(new HashSet(orgList));
            }
        }

        // The assigning org is removed here even when the superior lookup above does not return
        // it.
        orgIds.remove(assignOrgId);
    }

    /**
     * Old-model assignment of the ids already in this.orgIds from this.assignOrgId. Returns the
     * failure map, which is empty on success or when no ids are given.
     */
    private Map<Long, Map<Long, String>> executeAssignOnOldModel(List<Long> dataIds) {
        if (CollectionUtils.isEmpty(dataIds)) {
            return Collections.emptyMap();
        } else {
            Map<Long, String> dataIdNumberMap = this.initDataNumber(dataIds);
            Map<Long, Map<Long, String>> checkAssignRes = new HashMap(16);
            String selectProperties;
            // The extra tree columns are only loaded for the single record read below.
            if (this.isTreeType) {
                selectProperties = "id," + this.masterIdProp + ",number,createOrg.id,status,ctrlStrategy,isLeaf,longNumber";
            } else {
                selectProperties = "id," + this.masterIdProp + ",number,createOrg.id,status,ctrlStrategy";
            }

            // Only the first data id is loaded, and its control strategy decides the path for the
            // whole list.
            QFilter[] filters = new QFilter[]{new QFilter("id", "=", dataIds.get(0))};
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(this.entityId, selectProperties, filters);
            String firstCtrlStrategy = obj.getString("ctrlstrategy");
            // Strategy "2" assigns every id to every target directly. Any other strategy walks the
            // org hierarchy from the assigning org through assignMap.
            if (firstCtrlStrategy.equals("2")) {
                checkAssignRes = BaseDataServiceHelper.batchAssignWithDetail(this.entityId, this.assignOrgId, dataIds, new ArrayList(this.orgIds));
            } else {
                String selectFields = String.join(",", "id", "ctrlstrategy", this.numberPro, this.masterIdProp);
                this.handleAssignDataByLevel(this.assignOrgId, checkAssignRes, dataIds, dataIdNumberMap, selectFields);
            }

            this.writOpLog(this.assignOrgId);
            return checkAssignRes;
        }
    }

    /**
     * Reads id → number pairs straight from the entity's table with raw SQL.
     * handleAssignDataByLevel later adds numbers for personalized copies to this map.
     */
    private Map<Long, String> initDataNumber(List<Long> dataIds) {
        MainEntityType dt = (MainEntityType)EntityMetadataCache.getDataEntityType(this.entityId);
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid, fnumber from ", new Object[0]).append(dt.getAlias(), new Object[0]).append(" where ", new Object[0]);
        builder.appendIn("fid", dataIds.toArray());
        return (Map)DB.query(DBRoute.of(dt.getDBRouteKey()), builder, (rs) -> {
            Map<Long, String> idNumber = new HashMap(16);

            while(rs.next()) {
                idNumber.put(rs.getLong("FID"), rs.getString("FNUMBER"));
            }

            return idNumber;
        });
    }

    /**
     * 按组织层级逐级向下级组织分配；若上级组织已有个性化数据，仅当其为逐级分配策略时以个性化数据继续向下分配
     */
    private void handleAssignDataByLevel(Long parentId, Map<Long, Map<Long, String>> checkAssignRes, List<Long> dataIds, Map<Long, String> dataIdNumberMap, String selectFields) {
        // Recursion stops at an org with no children in assignMap, and also when the data list for
        // a branch is empty.
        if (this.assignMap.containsKey(parentId)) {
            if (!CollectionUtils.isEmpty(dataIds)) {
                Map<Long, Long> dataIdMasterIdMap = this.getDataIdMasterIdMap(dataIds);
                // Selects rows that share a master id with the data, were created by this parent
                // org and have an id different from their master id, meaning this org's
                // personalized copies.
                QFilter[] filters = new QFilter[]{new QFilter(this.masterIdProp, "in", dataIdMasterIdMap.values()), QFilter.sqlExpress("id", "!=", this.masterIdField), new QFilter("createorg", "=", parentId)};
                Map<Object, DynamicObject> individuation = BusinessDataServiceHelper.loadFromCache(this.entityId, selectFields, filters);
                Map<Long, String> personalDataMap = new HashMap(individuation.size());
                Iterator dataObjIterator = individuation.values().iterator();

                while(dataObjIterator.hasNext()) {
                    DynamicObject data = (DynamicObject)dataObjIterator.next();
                    Long mid = AbstractBaseDataService.getLongPropertyFromDynamicObject(data, this.masterIdProp);
                    Object dataId = data.getPkValue();
                    // The value is stored as "id_strategy" and split apart again below, so the id
                    // part must not contain an underscore.
                    personalDataMap.put(mid, dataId + "_" + data.getString("ctrlstrategy"));
                    dataIdNumberMap.put((Long)dataId, data.getString(this.numberPro));
                }

                List<Long> assignDataIds = new ArrayList(dataIds.size());
                Iterator dataIdIterator = dataIds.iterator();

                while(dataIdIterator.hasNext()) {
                    Long dataId = (Long)dataIdIterator.next();
                    Long masterId = dataIdMasterIdMap.get(dataId);
                    // Data without a personalized copy is passed on unchanged. A copy with
                    // strategy "1" takes the original's place. A copy with any other strategy
                    // drops that data from this branch and everything below it.
                    if (!personalDataMap.containsKey(masterId)) {
                        assignDataIds.add(dataId);
                    } else if ("1".equals(personalDataMap.get(masterId).split("_")[1])) {
                        assignDataIds.add(Long.valueOf(personalDataMap.get(masterId).split("_")[0]));
                    }
                }

                List<Long> subOrgIds = new ArrayList((Collection)this.assignMap.get(parentId));
                // Assigns from this parent org to its direct children only. Deeper levels are
                // handled by the recursion below.
                Map<Long, Map<Long, String>> checkAssignReMap = BaseDataServiceHelper.batchAssignWithDetail(this.entityId, parentId, assignDataIds, subOrgIds);
                if (!CollectionUtils.isEmpty(checkAssignReMap)) {
                    Iterator checkIterator = checkAssignReMap.entrySet().iterator();

                    while(checkIterator.hasNext()) {
                        Entry<Long, Map<Long, String>> entry = (Entry)checkIterator.next();
                        checkAssignRes.computeIfAbsent(entry.getKey(), (k) -> {
                            return new HashMap(16);
                        }).putAll((Map)entry.getValue());
                    }
                }

                Iterator subOrgIterator = subOrgIds.iterator();

                while(subOrgIterator.hasNext()) {
                    Long org = (Long)subOrgIterator.next();
                    // Each child receives this level's possibly substituted id list, so a
                    // personalized copy made at a higher level is what flows further down.
                    this.handleAssignDataByLevel(org, checkAssignRes, assignDataIds, dataIdNumberMap, selectFields);
                }
            }
        }
    }

    /**
     * Maps each data id to its master id through an ORM DataSet. Ids not found in the entity are
     * simply absent from the result.
     */
    private Map<Long, Long> getDataIdMasterIdMap(List<Long> dataIds) {
        Map<Long, Long> id2MstIdMap = new HashMap(0);
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", dataIds)};
        ORM orm = ORM.create();
        DataSet ds = orm.queryDataSet(this.getClass().getName(), this.entityId, "id, " + this.masterIdProp, filters);
        Throwable error = null;

        try {
            ds.forEach((row) -> {
                id2MstIdMap.put(row.getLong("id"), row.getLong(this.masterIdProp));
            });
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            // The DataSet is always closed. A close failure is attached as suppressed to an
            // in-flight exception instead of replacing it.
            if (ds != null) {
                if (error != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return id2MstIdMap;
    }

    /**
     * Writes one application op log entry on a pool thread, using the current RequestContext
     * passed to the task. It is skipped when assignMap holds no entries.
     */
    private void writOpLog(Long opOrg) {
        if (!CollectionUtils.isEmpty(this.assignMap)) {
            BaseDataThreadPools.submit(() -> {
                Date opTime = new Date();
                MainEntityType met = (MainEntityType)EntityMetadataCache.getDataEntityType(this.entityId);
                String appNumber = met.getBizAppNumber();
                AppLogInfo appLogInfo = this.buildAppLogInfo(opTime, opOrg, this.entityId, BizAppServiceHelp.getAppIdByAppNumber(appNumber));
                List<AppLogInfo> logs = new ArrayList(1);
                logs.add(appLogInfo);
                LogServiceHelper.addBatchLog(logs);
                return Boolean.TRUE;
            }, BaseDataTaskType.CTRL_OPLOG_WRITE_TASK, RequestContext.get());
        }
    }

    /**
     * Fills the op log from the current request context. A null opOrg falls back to the context's
     * org, and the description points readers to the control log.
     */
    private AppLogInfo buildAppLogInfo(Date opTime, Long opOrg, String entity, String appId) {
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
        appLogInfo.setOpName("assign_new", BaseDataCommon.getOpName(entity, "assign_new"));
        appLogInfo.setBizObjID(entity);
        appLogInfo.setBizAppID(appId);
        appLogInfo.setOpDesc(new MultiLangEnumBridge("操作完成，详情可见管控日志，具体路径：【基础服务云】-【企业建模】-【管控策略】-【管控日志】。", "AssignService_2", "bos-bd-business"), new String[0]);
        return appLogInfo;
    }

    /**
     * Sorts the given data by control strategy, "1" for gradual and "2" for free, and runs the
     * matching personalization check. Ids with other strategies are ignored, and the whole step
     * runs only when isAssignUnDetail is set.
     */
    public void autoIndividualOnOriginalModel(Long assignOrgId, List<Long> dataIds, Set<Long> orgIds, Map<Long, Set<Long>> unableAssignMap) {
        if (this.isAssignUnDetail) {
            List<Long> freeDataIds = new ArrayList(10);
            List<Long> graduallyDataIds = new ArrayList(10);
            QFilter[] baseDataFilters = new QFilter[]{new QFilter("id", "in", dataIds)};
            DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), this.entityId, "id, ctrlstrategy", baseDataFilters);
            Throwable error = null;

            try {
                Iterator rowIterator = ds.iterator();

                while(rowIterator.hasNext()) {
                    Row row = (Row)rowIterator.next();
                    String strategy = row.getString("ctrlstrategy");
                    if ("1".equals(strategy)) {
                        graduallyDataIds.add(row.getLong("id"));
                    } else if ("2".equals(strategy)) {
                        freeDataIds.add(row.getLong("id"));
                    }
                }
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                if (ds != null) {
                    if (error != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }

            // The master id names are resolved here because this entry point does not go through
            // initAssignData.
            this.masterIdField = BaseDataServiceHelper.getMasterIdFieldName(this.entityId);
            this.masterIdProp = BaseDataServiceHelper.getMasterIdPropName(this.entityId);
            if (!graduallyDataIds.isEmpty()) {
                this.autoIndividualWithGraduallyDataOnOriginalModel(assignOrgId, graduallyDataIds, orgIds, unableAssignMap);
            }

            if (!freeDataIds.isEmpty()) {
                this.autoIndividualWithFreeDataOnOriginalModel(freeDataIds, orgIds, unableAssignMap);
            }

        }
    }

    /**
     * Checks gradual-strategy data for personalized copies among the targets. Direct child control
     * units of the assigning org are checked at once, while deeper targets are reached by walking
     * from the assigning org down through their superior chains.
     */
    private void autoIndividualWithGraduallyDataOnOriginalModel(Long assignOrgId, List<Long> dataIds, Set<Long> orgIds, Map<Long, Set<Long>> unableAssignMap) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entityId);
        // 查询不是分配组织直接下级的管控单元
        SqlBuilder builder = new SqlBuilder();
        // Selects the target orgs that are control units in this control view but whose parent is
        // not the assigning org.
        builder.append("select forgid from t_org_structure where fisctrlunit = '1' and ", new Object[0]).append("fviewid = ?", new Object[]{ctrlView.getPkValue()}).append("and", new Object[0]).append("fparentid != ?", new Object[]{assignOrgId}).append("and", new Object[0]).appendIn("forgid", orgIds.toArray());
        Set<Long> unDirectSubOrgIds = (Set)DB.query(DBRoute.base, builder, (rs) -> {
            Set<Long> result = new HashSet(16);

            while(rs.next()) {
                result.add(rs.getLong("forgid"));
            }

            return result;
        });
        Map<Long, Long> id2MstIdMap = this.getDataIdMasterIdMap(dataIds);
        // When every target is a direct child, one check over all targets is enough.
        if (unDirectSubOrgIds.isEmpty()) {
            this.individualWithGraduallyDataOnOriginalModel(dataIds, orgIds, unableAssignMap, id2MstIdMap);
        } else {
            Map<Long, Set<Long>> assignOrgMap = new HashMap(unableAssignMap.size() + 1);
            // The indirect orgs are removed from the caller's set, which then becomes the
            // assigning org's child set in assignOrgMap.
            orgIds.removeAll(unDirectSubOrgIds);
            assignOrgMap.put(assignOrgId, orgIds);
            Map<Long, List<Long>> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), new ArrayList(unDirectSubOrgIds));
            Iterator superiorIterator = superiors.entrySet().iterator();

            while(superiorIterator.hasNext()) {
                Entry<Long, List<Long>> entry = (Entry)superiorIterator.next();
                List<Long> suppers = (List)entry.getValue();
                // Each org is appended to the end of its own superior list, so the chain ends with
                // the org itself.
                suppers.add(entry.getKey());
                boolean isBuild = false;

                // 从分配组织开始，逐级记录上级到直接下级的关系
                for(int i = 0; i < suppers.size() - 1; ++i) {
                    Long supper = suppers.get(i);
                    if (assignOrgId.equals(supper)) {
                        assignOrgMap.computeIfAbsent(assignOrgId, (k) -> {
                            return new HashSet(16);
                        }).add(suppers.get(i + 1));
                        isBuild = true;
                    } else if (isBuild) {
                        assignOrgMap.computeIfAbsent(supper, (k) -> {
                            return new HashSet(16);
                        }).add(suppers.get(i + 1));
                    }
                }
            }

            // The direct children are checked first, then each child's subtree is walked
            // recursively.
            Set<Long> childOrgIds = (Set)assignOrgMap.get(assignOrgId);
            if (!CollectionUtils.isEmpty(childOrgIds)) {
                this.individualWithGraduallyDataOnOriginalModel(dataIds, childOrgIds, unableAssignMap, id2MstIdMap);
                Iterator childIterator = childOrgIds.iterator();

                while(childIterator.hasNext()) {
                    Long childOrgId = (Long)childIterator.next();
                    this.eachIndividualWithGraduallyDataOnOriginalModel(assignOrgMap, childOrgId, dataIds, unableAssignMap);
                }
            }

        }
    }

    /**
     * Handles one org in the assignOrgMap tree. If this org holds personalized copies of the data,
     * those copies replace the originals and its children are checked against them. Its children
     * are visited in either case.
     */
    private void eachIndividualWithGraduallyDataOnOriginalModel(Map<Long, Set<Long>> assignOrgMap, Long assignOrgId, List<Long> dataIds, Map<Long, Set<Long>> unableAssignMap) {
        Set<Long> childOrgIds = (Set)assignOrgMap.get(assignOrgId);
        if (!CollectionUtils.isEmpty(childOrgIds)) {
            Map<Long, Long> dataIdMasterIdMap = this.getDataIdMasterIdMap(dataIds);
            QFilter[] filters = new QFilter[]{new QFilter(this.masterIdProp, "in", dataIdMasterIdMap.values()), QFilter.sqlExpress("id", "!=", this.masterIdField), new QFilter("createorg", "=", assignOrgId)};
            Map<Long, Long> personalized = new HashMap(16);
            DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), this.entityId, "id, " + this.masterIdProp, filters);
            Throwable error = null;

            try {
                ds.forEach((row) -> {
                    personalized.put(row.getLong("id"), row.getLong(this.masterIdProp));
                });
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                if (ds != null) {
                    if (error != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }

            List<Long> assignDataIds;
            if (!personalized.isEmpty()) {
                // 用本组织的个性化数据替换原数据继续向下级处理
                Map<Long, Long> mstId2IdMap = (Map)dataIdMasterIdMap.entrySet().stream().collect(Collectors.toMap(Entry::getValue, Entry::getKey));
                Iterator masterIdIterator = personalized.values().iterator();

                while(masterIdIterator.hasNext()) {
                    Long masterId = (Long)masterIdIterator.next();
                    Long originalId = mstId2IdMap.get(masterId);
                    if (null != originalId) {
                        dataIdMasterIdMap.remove(originalId);
                    }
                }

                // Originals whose master has a copy in this org are removed and the copies added,
                // so the list below holds each master once.
                dataIdMasterIdMap.putAll(personalized);
                assignDataIds = new ArrayList(dataIdMasterIdMap.keySet());
                this.individualWithGraduallyDataOnOriginalModel(assignDataIds, childOrgIds, unableAssignMap, dataIdMasterIdMap);
            } else {
                assignDataIds = new ArrayList(dataIds);
            }

            Iterator childIterator = childOrgIds.iterator();

            while(childIterator.hasNext()) {
                Long childOrgId = (Long)childIterator.next();
                this.eachIndividualWithGraduallyDataOnOriginalModel(assignOrgMap, childOrgId, assignDataIds, unableAssignMap);
            }

        }
    }

    /**
     * Groups, per creating org, the original data ids that have personalized copies in that org.
     * The grouping goes through the master id and is handed to the tree service together with
     * unableAssignMap for it to handle.
     */
    private void individualWithGraduallyDataOnOriginalModel(List<Long> dataIds, Set<Long> orgIds, Map<Long, Set<Long>> unableAssignMap, Map<Long, Long> id2MstIdMap) {
        Map<Long, Set<Long>> personalizedMap = new HashMap(orgIds.size());
        QFilter[] filters = new QFilter[]{QFilter.sqlExpress("id", "!=", this.masterIdField), new QFilter("createorg", "in", orgIds), new QFilter(this.masterIdProp, "in", id2MstIdMap.values())};
        Map<Long, Long> mstId2IdMap = (Map)id2MstIdMap.entrySet().stream().collect(Collectors.toMap(Entry::getValue, Entry::getKey));
        DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), this.entityId, "createorg, " + this.masterIdProp, filters);
        Throwable error = null;

        try {
            Iterator rowIterator = ds.iterator();

            while(rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                // Rows whose master is not among the given data are ignored.
                Long dataId = mstId2IdMap.get(row.getLong(this.masterIdProp));
                if (null != dataId) {
                    personalizedMap.computeIfAbsent(row.getLong("createorg"), (k) -> {
                        return new HashSet(16);
                    }).add(dataId);
                }
            }
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (ds != null) {
                if (error != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        // The tree service is called only when at least one personalized copy was found.
        if (!personalizedMap.isEmpty()) {
            (new TreeBaseDataCommonService(this.entityId)).autoIndividualOnGraduallyStrategy(dataIds, personalizedMap, unableAssignMap, id2MstIdMap);
        }

    }

    /**
     * Free-strategy counterpart. It matches the master property against the given ids themselves
     * and groups the resulting master ids by creating org before handing them to the tree service.
     */
    private void autoIndividualWithFreeDataOnOriginalModel(List<Long> dataIds, Set<Long> orgIds, Map<Long, Set<Long>> unableAssignMap) {
        QFilter[] filters = new QFilter[]{new QFilter("createorg", "in", orgIds), new QFilter(this.masterIdProp, "in", dataIds), QFilter.sqlExpress("id", "!=", this.masterIdField)};
        Map<Long, Set<Long>> personalizedMap = new HashMap(orgIds.size());
        DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), this.entityId, "createorg," + this.masterIdProp, filters);
        Throwable error = null;

        try {
            Iterator rowIterator = ds.iterator();

            while(rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                Long orgId = row.getLong("createorg");
                personalizedMap.computeIfAbsent(orgId, (k) -> {
                    return new HashSet(10);
                }).add(row.getLong(this.masterIdProp));
            }
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (ds != null) {
                if (error != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        if (!personalizedMap.isEmpty()) {
            (new TreeBaseDataCommonService(this.entityId)).autoIndividualOnFreeStrategy(dataIds, personalizedMap, unableAssignMap);
        }

    }

    /**
     * Assigns free-strategy data. On a validation failure it logs and returns at once. Otherwise
     * it assigns the ids that passed, adds a failure entry for the ids the validator excluded,
     * logs, and turns any thrown error into a failed response.
     */
    public BaseDataResponse executeAssignOnFreeStrategy(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
        FreeStrategyAssignValidator validator = new FreeStrategyAssignValidator(this.entityId, assignOrgId, appId, dataIds, orgIds);
        BaseDataResponse response = validator.assignValidate();
        if (!response.isSuccess()) {
            this.saveCtrlLog(assignOrgId, dataIds, orgIds, response);
            return response;
        } else {
            try {
                this.initAssignData(this.entityId, assignOrgId, orgIds);
                // Removes the assigning org from the caller's set itself, since this.orgIds refers
                // to the same set.
                this.orgIds.remove(assignOrgId);
                Map<Long, String> unEnableAssignFail = validator.getUnEnableAssignFail();
                Map<Long, Map<Long, String>> result;
                if (BaseDataCommonService.isNewModel(this.entityId)) {
                    BaseDataAssignService baseDataAssignService = new BaseDataAssignService(this.entityId);
                    baseDataAssignService.setAssignOrgId(assignOrgId);
                    Set<Long> ids = new HashSet(dataIds);
                    if (!CollectionUtils.isEmpty(unEnableAssignFail)) {
                        // Ids the validator marked as unable to be assigned are kept out of the
                        // write.
                        ids.removeAll(unEnableAssignFail.keySet());
                    }

                    result = baseDataAssignService.batchAssign(new ArrayList(ids), new ArrayList(orgIds));
                } else {
                    Set<Long> ids = new HashSet(dataIds);
                    if (!CollectionUtils.isEmpty(unEnableAssignFail)) {
                        ids.removeAll(unEnableAssignFail.keySet());
                    }

                    result = this.assignFreeStrategyOnOldModelWithOutTreeType(new ArrayList(ids));
                }

                // An empty result is replaced with a mutable map so the excluded ids can be added
                // below.
                if (CollectionUtils.isEmpty(result)) {
                    result = new HashMap(16);
                }

                response.setResult(result);
                // Each excluded id gets the validator's message for every target org. For example,
                // one excluded id and 3 orgs give 3 entries under that id.
                if (!CollectionUtils.isEmpty(unEnableAssignFail)) {
                    Iterator failIterator = unEnableAssignFail.entrySet().iterator();

                    while(failIterator.hasNext()) {
                        Entry<Long, String> entry = (Entry)failIterator.next();
                        Long dataId = entry.getKey();
                        Map<Long, String> failData = result.computeIfAbsent(dataId, (k) -> {
                            return new HashMap(16);
                        });
                        orgIds.forEach((orgId) -> {
                            failData.put(orgId, entry.getValue());
                        });
                    }
                }

                this.saveCtrlLog(assignOrgId, dataIds, orgIds, response);
            } catch (Throwable e) {
                LOGGER.error("AssignService.executeAssignOnFreeStrategy error:", e);
                return new BaseDataResponse(false, e.getMessage());
            }

            return response;
        }
    }

    /**
     * Old-model free-strategy assignment through direct table writes. The plugin check and the
     * before-hook collect per-data, per-org failures, and the before-hook can cancel the write, in
     * which case only those failures are returned.
     */
    private Map<Long, Map<Long, String>> assignFreeStrategyOnOldModelWithOutTreeType(List<Long> dataIds) {
        if (CollectionUtils.isEmpty(dataIds)) {
            return Collections.emptyMap();
        } else {
            Map<Long, Map<Long, String>> checkAssignRes = this.businessAssignValidate(dataIds, new ArrayList(this.orgIds));
            IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(this.entityId);
            ExtActionInfo extActionInfo = ext.handleBeforeAssign(this.entityId, this.assignOrgId, dataIds, new ArrayList(this.orgIds));
            mergeErrorInformation(checkAssignRes, (Map)extActionInfo.getData());
            if (!extActionInfo.isExecute()) {
                return checkAssignRes;
            } else {
                BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(this.entityId);
                String tableName = dt.getAlias();
                DBRoute route = DBRoute.of(dt.getDBRouteKey());
                // Both table updates share one transaction. A failure in either marks it for
                // rollback and is rethrown, so neither table keeps a partial write.
                TXHandle h = TX.required();
                Throwable error = null;

                try {
                    try {
                        this.updateOrgUseRegData(tableName, route, dataIds, checkAssignRes);
                        this.updateOrgUseRangData(tableName, route, dataIds, checkAssignRes);
                    } catch (Throwable e) {
                        LOGGER.error("批量保存基础数据使用关系失败", e);
                        h.markRollback();
                        throw e;
                    }
                } catch (Throwable e) {
                    error = e;
                    throw e;
                } finally {
                    if (h != null) {
                        if (error != null) {
                            try {
                                h.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        } else {
                            h.close();
                        }
                    }

                }

                // The after-hook runs only after the transaction has closed, and its messages are
                // merged into the same failure map.
                extActionInfo = ext.handleAfterAssign(this.entityId, this.assignOrgId, dataIds, new ArrayList(this.orgIds));
                mergeErrorInformation(checkAssignRes, (Map)extActionInfo.getData());
                this.writOpLog(this.assignOrgId);
                return checkAssignRes;
            }
        }
    }

    /**
     * Merges per-org messages into the target map by data id. Null message maps are skipped, and a
     * message for an org already present is overwritten.
     */
    private static void mergeErrorInformation(Map<Long, Map<Long, String>> assignCheckResMap, Map<Long, Map<Long, String>> data) {
        Iterator entryIterator = data.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Entry<Long, Map<Long, String>> entry = (Entry)entryIterator.next();
            Map<Long, String> orgMsg = (Map)entry.getValue();
            if (null != orgMsg) {
                assignCheckResMap.computeIfAbsent(entry.getKey(), (k) -> {
                    return new HashMap(16);
                }).putAll(orgMsg);
            }
        }

    }

    /**
     * Inserts the missing registration rows into the entity's "usereg" table. Each row has the
     * assigning org as creator, admin and assigner, strategy "2" and the assign flag "1". Pairs
     * that failed validation or already exist are skipped.
     */
    private void updateOrgUseRegData(String tableName, DBRoute route, List<Long> dataIds, Map<Long, Map<Long, String>> checkAssignRes) {
        String regTable = tableName + "usereg";
        Map<Long, Set<Long>> existData = this.queryExistData(regTable, route, dataIds);
        String insertSql = " insert into " + regTable + "(FUseOrgID, FDataID, FCreateOrgID, FAdminOrgID, FCtrlStrategy,FIsAssign, FAssignOrgID) values(?, ?, ?, ?, ?, ?, ?) ";
        List<Object[]> params = new ArrayList(10000);
        Iterator<Long> dataIdIterator = dataIds.iterator();

        while(dataIdIterator.hasNext()) {
            Long dataId = dataIdIterator.next();
            Map<Long, String> verificationFailedData = checkAssignRes.get(dataId);
            Iterator<Long> orgIdIterator = this.orgIds.iterator();

            while(orgIdIterator.hasNext()) {
                Long orgId = orgIdIterator.next();
                // 跳过校验失败或已存在的使用关系
                if (null != verificationFailedData && verificationFailedData.containsKey(orgId)) {
                    continue;
                }

                Set<Long> existDataIds = existData.get(orgId);
                if (null == existDataIds || !existDataIds.contains(dataId)) {
                    params.add(new Object[]{orgId, dataId, this.assignOrgId, this.assignOrgId, "2", "1", this.assignOrgId});
                    // Rows are flushed every 10000. For example, 15000 new pairs run as one batch
                    // of 10000 here and 5000 after the loop.
                    if (params.size() >= 10000) {
                        DB.executeBatch(route, insertSql, params);
                        params = new ArrayList(10000);
                    }
                }
            }
        }

        if (!params.isEmpty()) {
            DB.executeBatch(route, insertSql, params);
        }
    }

    /**
     * Inserts the missing pairs into the "_U" range table, skipping pairs that failed validation,
     * are personalized in the "Exc" table, or are already in "_U". It then marks every target org
     * in the control cache as having a use range.
     */
    private void updateOrgUseRangData(String tableName, DBRoute route, List<Long> dataIds, Map<Long, Map<Long, String>> checkAssignRes) {
        Map<Long, Set<Long>> allExcData = this.getIndividualizeData(tableName, route, dataIds);
        Map<Long, Set<Long>> alreadyAssignData = this.getAlreadyAssignData(tableName, route, dataIds);
        String insertSql = " insert into " + tableName + "_U (FUseOrgID, FDataID) values(?, ?)";
        List<Object[]> params = new ArrayList(10000);
        Iterator<Long> dataIdIterator = dataIds.iterator();

        while(dataIdIterator.hasNext()) {
            Long dataId = dataIdIterator.next();
            Map<Long, String> verificationFailedData = checkAssignRes.get(dataId);
            Iterator<Long> orgIdIterator = this.orgIds.iterator();

            while(orgIdIterator.hasNext()) {
                Long orgId = orgIdIterator.next();
                // 跳过校验失败、已个性化或已分配的数据
                if (null != verificationFailedData && verificationFailedData.containsKey(orgId)) {
                    continue;
                }

                Set<Long> excludeDataIds = allExcData.get(orgId);
                if (null == excludeDataIds || !excludeDataIds.contains(dataId)) {
                    Set<Long> assignedDataIds = alreadyAssignData.get(orgId);
                    if (null == assignedDataIds || !assignedDataIds.contains(dataId)) {
                        params.add(new Object[]{orgId, dataId});
                        if (params.size() == 10000) {
                            DB.executeBatch(route, insertSql, params);
                            params = new ArrayList(10000);
                        }
                    }
                }
            }
        }

        if (!params.isEmpty()) {
            DB.executeBatch(route, insertSql, params);
        }

        // The cache is updated for all target orgs, including those for which no row was inserted.
        Map<Long, Boolean> cacheMap = new HashMap(this.orgIds.size());
        this.orgIds.forEach((orgId) -> {
            cacheMap.putIfAbsent(orgId, Boolean.TRUE);
        });
        BaseDataCtrlCache.updateIsHasBaseDataUseRangeBatch(this.entityId, cacheMap);
    }

    /**
     * Returns, per org, the data ids that have rows in the entity's "Exc" table.
     */
    private Map<Long, Set<Long>> getIndividualizeData(String tableName, DBRoute route, List<Long> dataIds) {
        String excTable = tableName + "Exc";
        return this.queryExistData(excTable, route, dataIds);
    }

    /**
     * Returns, per org, the data ids that already have rows in the entity's "_U" table.
     */
    private Map<Long, Set<Long>> getAlreadyAssignData(String tableName, DBRoute route, List<Long> dataIds) {
        String rangTable = tableName + "_U";
        return this.queryExistData(rangTable, route, dataIds);
    }

    /**
     * Generic lookup of existing (org, data) pairs in the given table, limited to this.orgIds and
     * the given data ids and returned as org id → data ids. It must run after initAssignData has
     * set orgIds.
     */
    private Map<Long, Set<Long>> queryExistData(String tableName, DBRoute route, List<Long> dataIds) {
        SqlBuilder builder = new SqlBuilder();
        builder.append(" select fdataid,fuseorgid from ", new Object[0]).append(tableName, new Object[0]).append("  where ", new Object[0]).appendIn("fuseorgid", this.orgIds.toArray()).append("  and ", new Object[0]).appendIn("fdataid", dataIds.toArray());
        Map<Long, Set<Long>> result = new HashMap(this.orgIds.size());
        DataSet ds = DB.queryDataSet(AssignService.class.getName(), route, builder);
        Throwable error = null;

        try {
            ds.forEach((r) -> {
                result.computeIfAbsent(r.getLong("fuseorgid"), (k) -> {
                    return new HashSet(10);
                }).add(r.getLong("fdataid"));
            });
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (ds != null) {
                if (error != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return result;
    }

    /**
     * Runs the entity's control plugin check. The detailed check with its own messages is
     * preferred. Otherwise the plain check's failing org list for each data id gets one generic
     * "business check failed" message. Without a plugin, nothing fails.
     */
    private Map<Long, Map<Long, String>> businessAssignValidate(List<Long> dataIds, List<Long> orgIds) {
        IBaseDataCtrlPlugin plugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(this.entityId);
        if (null == plugin) {
            return new HashMap(0);
        } else {
            Map<Long, Map<Long, String>> assignCheckResMap = plugin.assignCheckWithDetail(dataIds, orgIds);
            if (!CollectionUtils.isEmpty(assignCheckResMap)) {
                return assignCheckResMap;
            } else {
                Map<Long, List<Long>> assignCheckRes = plugin.assignCheck(dataIds, orgIds);
                if (CollectionUtils.isEmpty(assignCheckRes)) {
                    return new HashMap(0);
                } else {
                    String msg = ResManager.loadKDString("业务校验失败。", "AssignService_1", "bos-bd-business", new Object[0]);
                    assignCheckResMap = new HashMap(16);
                    Iterator entryIterator = assignCheckRes.entrySet().iterator();

                    while(entryIterator.hasNext()) {
                        Entry<Long, List<Long>> entry = (Entry)entryIterator.next();
                        Long dataId = entry.getKey();
                        Map<Long, String> failReason = assignCheckResMap.computeIfAbsent(dataId, (k) -> {
                            return new HashMap(16);
                        });
                        List<Long> failOrgIds = (List)entry.getValue();
                        if (!CollectionUtils.isEmpty(failOrgIds)) {
                            failOrgIds.forEach((orgId) -> {
                                failReason.put(orgId, msg);
                            });
                        }
                    }

                    return assignCheckResMap;
                }
            }
        }
    }
}
