/*
 * Decides whether the selected base-data rows may have their management right transferred by the
 * using org; when they may not, it shows a notification and returns false. The constructor
 * resolves the entity number and runs init, which must come before validate. After the
 * function-permission check, validate either checks all rows at once through smallValidate or
 * splits large selections into pages. For tree entities it extends each set with tree node ids
 * from ChangeManageRightValidator, unless every row has strategy "5". Every path ends in
 * drmValidate, which queries the rows and applies basicsValidate's per-row rules.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataChangeOrgValidator extends AbstractBaseDataValidator {
    private static final String BOS_BD_BUSINESS = "bos-bd-business";
    /**
     * Permission item code for the transfer operation; validate passes the same literal to
     * checkPermission.
     */
    private static final String ORG_PERM_CHANGE = "4730fc9f000000ac";
    private static final String ORG_ENTITY = "bos_org";
    private String firstCtrlStrategy;

    public BaseDataChangeOrgValidator(IFormView view) {
        this.view = view;
        this.entity = this.getEntityNumber();
        this.init();
    }

    /**
     * Returns true only when every row passes. It returns false for missing permission, an
     * over-limit batch the configuration terminates, ids matching no rows, or any failed rule. On
     * the tree path the given list is appended to, so it must be mutable.
     */
    public boolean validate(List<Long> dataIds, long useOrgId) {
        long userId = RequestContext.get().getCurrUserId();
        this.firstCtrlStrategy = null;
        if (PermissionServiceHelper.checkPermission(userId, "DIM_ORG", useOrgId, this.getAppId(), this.entity, ORG_PERM_CHANGE) == 0) {
            // The entity form's localized caption names the data type in the permission message.
            String caption = FormMetadataCache.getFormConfig(this.entity).getCaption().getLocaleValue();
            this.view.showErrorNotification(String.format(ResManager.loadKDString("您没有“%s”的“管理权转让”操作的功能权限。", "BaseDataChangeOrgValidator_5", "bos-bd-business", new Object[0]), caption));
            return false;
        } else {
            int drmBatchSize = BaseDataCommon.getDrmBatchSize();
            boolean isOverLimit = dataIds.size() > drmBatchSize;
            // Going over the batch size stops the operation only when isOpTerminationOverLimit is
            // true; otherwise the selection is checked in pages.
            if (isOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {
                this.view.showTipNotification(ResManager.getKDString("BaseDataChangeOrgValidator_6", "bos-bd-business", new Object[]{drmBatchSize}));
                return false;
            } else {
                // A selection is paged when it is larger than the batch size or than 100000 ids;
                // with a batch size of 5000, 8000 ids are paged in pages of 5000.
                boolean isLargeTask = isOverLimit || dataIds.size() > 100000;
                if (!isLargeTask) {
                    return this.smallValidate(dataIds, useOrgId);
                } else {
                    // Large tasks are validated page by page
                    int pageSize = Math.min(drmBatchSize, 100000);
                    if (!BaseDataCommonService.isTreeType(this.entity)) {
                        int size = dataIds.size();
                        // Rounds up: 250001 ids with a page size of 100000 give 3 pages, the last
                        // one covering indexes 200000 to 250000.
                        int totalPage = size % pageSize > 0 ? size / pageSize + 1 : size / pageSize;
                        List<Long> ids = new ArrayList<>(dataIds);
                        String selectFields = this.selectFields(Arrays.asList("id", "ctrlstrategy", "createorg"));

                        for(int pageNo = 1; pageNo <= totalPage; ++pageNo) {
                            int fromIndex = (pageNo - 1) * pageSize;
                            int toIndex = Math.min(pageNo * pageSize, size);
                            // Each page is copied out of the sublist view before it is checked;
                            // the first page that fails ends validation.
                            List<Long> values = new ArrayList<>(ids.subList(fromIndex, toIndex));
                            if (!this.drmValidate(values, useOrgId, selectFields)) {
                                return false;
                            }
                        }
                    } else {
                        // Computed once over the whole selection and reused on every page, so tree
                        // expansion applies either to all pages or to none.
                        boolean isAllGlobalShare = this.isAllGlobalShare(dataIds);
                        TreeBaseDataCommonService treeBaseDataCommonService = new TreeBaseDataCommonService(this.entity);
                        List<TreeNode> nodes = treeBaseDataCommonService.buildTreeNodesById(dataIds);
                        List<Long> pageDataIds = new ArrayList<>(10);

                        // Each top-level node is flattened with all its descendants into the
                        // current page, so one subtree is never split across pages.
                        for (TreeNode node : nodes) {
                            this.collectCancelDataIds(node, pageDataIds);
                            // Size is checked only after a whole subtree is added, so a page can
                            // go past pageSize by up to the size of its last subtree.
                            if (pageDataIds.size() >= pageSize) {
                                if (!this.treeDrmValidate(pageDataIds, useOrgId, isAllGlobalShare)) {
                                    return false;
                                }

                                // A fresh list is needed because treeDrmValidate appended the
                                // expanded ids to the old one.
                                pageDataIds = new ArrayList<>(10);
                            }
                        }

                        // Checks the last partial page; an empty remainder means every full page
                        // already passed.
                        return pageDataIds.isEmpty() || this.treeDrmValidate(pageDataIds, useOrgId, isAllGlobalShare);
                    }

                    // Reached only on the non-tree path, after every page passes.
                    return true;
                }
            }
        }
    }

    /**
     * Adds the node and then its children recursively in depth-first pre-order, skipping null
     * children.
     */
    private void collectCancelDataIds(TreeNode node, List<Long> pageDataIds) {
        pageDataIds.add(Long.valueOf(node.getId()));
        List<TreeNode> children = node.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            for (TreeNode childNode : children) {
                if (null != childNode) {
                    this.collectCancelDataIds(childNode, pageDataIds);
                }
            }
        }

    }

    /**
     * The single-pass path. Tree entities whose rows are not all strategy "5" are extended with
     * the using org's related tree node ids, and tree queries also select longNumber, level and
     * isLeaf.
     */
    private boolean smallValidate(List<Long> dataIds, long useOrgId) {
        String selectFields;
        boolean isTreeType = BaseDataCommonService.isTreeType(this.entity);
        if (isTreeType && !this.isAllGlobalShare(dataIds)) {
            ChangeManageRightValidator validator = new ChangeManageRightValidator(this.entity);
            // Appends to the caller's list, so the ids checked can be more than the ids selected.
            dataIds.addAll(validator.getAllTreeNodeIds(new HashSet<>(dataIds), useOrgId));
        }

        if (isTreeType) {
            selectFields = this.selectFields(Arrays.asList("id", "ctrlstrategy", "createorg", "longNumber", "level", "isLeaf"));
        } else {
            selectFields = this.selectFields(Arrays.asList("id", "ctrlstrategy", "createorg"));
        }

        return this.drmValidate(dataIds, useOrgId, selectFields);
    }

    /**
     * The per-page form of the tree branch in smallValidate, applied to one collected page.
     */
    private boolean treeDrmValidate(List<Long> dataIds, long useOrgId, boolean isAllGlobalShare) {
        if (!isAllGlobalShare) {
            ChangeManageRightValidator validator = new ChangeManageRightValidator(this.entity);
            dataIds.addAll(validator.getAllTreeNodeIds(new HashSet<>(dataIds), useOrgId));
        }

        String selectFields = this.selectFields(Arrays.asList("id", "ctrlstrategy", "createorg", "longNumber", "level", "isLeaf"));
        return this.drmValidate(dataIds, useOrgId, selectFields);
    }

    /**
     * When no rows are found, the check fails without any message. The first row of the first
     * page gives the strategy, and the first row of each page the create org, that basicsValidate
     * compares every row against.
     */
    private boolean drmValidate(List<Long> dataIds, long useOrgId, String selectFields) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", dataIds)};
        DynamicObjectCollection collection = QueryServiceHelper.query(this.entity, selectFields, filters);
        if (collection.isEmpty()) {
            return false;
        } else {
            Map<Long, String> idNumberMap = new HashMap<>(collection.size());
            String ctrlStrategy = this.firstCtrlStrategy != null ? this.firstCtrlStrategy : ((DynamicObject)collection.get(0)).getString("ctrlstrategy");
            this.firstCtrlStrategy = ctrlStrategy;
            long createOrgId = ((DynamicObject)collection.get(0)).getLong("createorg");
            return this.basicsValidate(collection, useOrgId, createOrgId, ctrlStrategy, idNumberMap);
        }
    }

    /**
     * True only when the number of rows with strategy "5" among the ids equals the size of the
     * given list.
     */
    private boolean isAllGlobalShare(List<Long> dataIds) {
        QFilter[] filters = new QFilter[]{new QFilter("ctrlstrategy", "=", "5"), new QFilter("id", "in", dataIds)};
        DynamicObjectCollection col = QueryServiceHelper.query(this.entity, "id,number,ctrlStrategy", filters);
        return col.size() == dataIds.size();
    }

    /**
     * Rules run row by row in a fixed order; the first failure shows one message and returns
     * false.
     */
    private boolean basicsValidate(DynamicObjectCollection collection, long useOrgId, long createOrgId, String ctrlStrategy, Map<Long, String> idNumberMap) {
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", useOrgId)};
        DynamicObject useOrg = QueryServiceHelper.queryOne(ORG_ENTITY, "id,name", qFilters);
        // When the using org is not found, its name appears empty in the message.
        String useOrgName = null == useOrg ? "" : useOrg.getString("name");

        for (DynamicObject data : collection) {
            String msg;
            String number = data.getString(this.numberField);
            long orgId = data.getLong("createorg");
            // With using org 100 and a row created by org 200, the message names the row's number
            // and the using org, and suggests filtering by create org.
            if (orgId != useOrgId) {
                msg = ResManager.loadKDString("%1$s：执行转让的组织“%2$s”与基础数据的“创建组织”相同时，才能进行管理权转让。请通过“创建组织”字段进行过滤。", "BaseDataChangeOrgValidator_1", "bos-bd-business", new Object[0]);
                this.view.showTipNotification(String.format(msg, number, useOrgName));
                return false;
            }

            if (createOrgId != orgId) {
                this.view.showTipNotification(String.format(ResManager.loadKDString("%1$s：创建组织相同的数据才能进行管理权转让。", "BaseDataChangeOrgValidator_0", "bos-bd-business", new Object[0]), number));
                return false;
            }

            Object masterIdObj = data.get(this.masterIdPropName);
            Long masterId = this.getMasterId(masterIdObj);
            Long dataId = data.getLong("id");
            // A row whose id differs from its master id is personalized and is rejected under any
            // strategy, unlike the change-control check, which does this only for strategy "2".
            if (!dataId.equals(masterId)) {
                this.view.showTipNotification(String.format(ResManager.loadKDString("%s：个性化数据不允许转让管理权。", "BaseDataChangeOrgValidator_3", "bos-bd-business", new Object[0]), number));
                return false;
            }

            String currentStrategy = data.getString("ctrlstrategy");
            if (!ctrlStrategy.equals(currentStrategy)) {
                msg = ResManager.loadKDString("“控制策略”相同的数据才能转让管理权。", "BaseDataChangeOrgValidator_4", "bos-bd-business", new Object[0]);
                this.view.showTipNotification(msg);
                return false;
            }

            // Strategy "7" rows are rejected even when all selected rows share that strategy,
            // because the earlier same-strategy check would not catch them.
            if ("7".equals(currentStrategy)) {
                this.view.showTipNotification(String.format(ResManager.loadKDString("%s：私有型数据不允许转让管理权。", "BaseDataChangeOrgValidator_10", "bos-bd-business", new Object[0]), number));
                return false;
            }

            idNumberMap.put(data.getLong("id"), number);
        }

        return true;
    }

    /**
     * Returns the primary key of a referenced object, a Long unchanged, or anything else parsed
     * from its string form; a null value fails on toString.
     */
    private Long getMasterId(Object data) {
        if (data instanceof DynamicObject) {
            return (Long)((DynamicObject)data).getPkValue();
        } else {
            return data instanceof Long ? (Long)data : Long.valueOf(data.toString());
        }
    }
}
