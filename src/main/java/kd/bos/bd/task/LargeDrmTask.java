/*
 * Transfers management rights for base data records from an operating organization to a target
 * organization as a scheduled task, and reports the outcome to the caller as a JSON response.
 * execute validates the parameters and parses the ids. A small set goes straight to
 * ChangeManageRightService; a large set takes a local lock and runs largeTaskExecute. The large
 * path splits the ids into pages, validates every page first (progress 0–50), then transfers page
 * by page (progress 50–100), merging per-page results into one response.
 */
package kd.bos.bd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.ChangeManageRightService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataLocalLockUtils;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LargeDrmTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(LargeChangeStrategyTask.class);
	private static final String SYSTEM_TYPE = "bos-bd-business";
	private static final String K_OP_ORG = "opOrgId";
	private static final String K_APP_ID = "appId";
	private static final String K_ENTITY = "entity";
	private static final String K_TAR_ORG = "targetOrgId";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {

		// If any required parameter is blank, the task ends with a generic failure response, and
		// the details go only to the log.
		if (!taskParamValidate(param)) {

			notification(new BaseDataResponse(false,
					ResManager.getKDString("LargeDrmTask_0", SYSTEM_TYPE)));

			return;
		}

		List<Long> dataIds = getPks(param);

		// 解析来源指标
		Object source = param.get("source");

		if (null != source) {
			BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.fromValue(source.toString()));
		}

		// A set larger than the configured batch size is refused outright when the over-limit
		// termination switch is on; otherwise it is still processed, in pages.
		int drmBatchSize = BaseDataCommon.getDrmBatchSize();

		boolean isOverLimit = dataIds.size() > drmBatchSize;

		if (isOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {

			notification(new BaseDataResponse(false,
					ResManager.getKDString("LargeDrmTask_1", SYSTEM_TYPE, drmBatchSize)));

			return;
		}

		// These parses run outside the try block, so a non-numeric org id throws out of execute
		// instead of producing a failure response.
		String entityId = param.get(K_ENTITY).toString();
		Long opOrgId = Long.valueOf(param.get(K_OP_ORG).toString());
		String appId = param.get(K_APP_ID).toString();
		Long targetOrgId = Long.valueOf(param.get(K_TAR_ORG).toString());

		// Only over-limit sets or sets of more than 100000 ids take the paged, locked path;
		// smaller sets are handled in one synchronous service call.
		boolean isLargeTask = isOverLimit || dataIds.size() > 100000;

		if (!isLargeTask) {

			ChangeManageRightService service = new ChangeManageRightService();
			BaseDataResponse response = service.changeManageRight(entityId, opOrgId, appId,
					new HashSet<>(dataIds), targetOrgId, true);
			notification(response);

			return;
		}

		// The lock is released in finally only if this run took it. When the lock is busy, the
		// caller gets a failure response instead of waiting.
		boolean locked = false;
		try {
			locked = BaseDataLocalLockUtils.tryDrmLock();
			
			if (locked) {
				largeTaskExecute(entityId, opOrgId, appId, dataIds, targetOrgId);
			} else {
				BaseDataResponse response = new BaseDataResponse(false,
						ResManager.getKDString("LargeDrmTask_2", SYSTEM_TYPE));
				notification(response);
			}
			
		} catch (Exception e) {
			
			LOGGER.error("管理权转让任务执行失败", e);
			
			notification(new BaseDataResponse(false,
					ResManager.getKDString("LargeDrmTask_3", SYSTEM_TYPE)));
		} finally {
			
			if (locked) {
				BaseDataLocalLockUtils.releaseDrmLock();
			}
		}
	}

	/**
	 * Makes two passes over the same pages: the first only validates and collects per-record
	 * failures into response, and the second transfers, with the target org loaded once. The
	 * transfer pass is skipped only when validation failed and every page was empty.
	 */
	private void largeTaskExecute(String entityId, Long opOrgId, String appId, List<Long> dataIds, Long targetOrgId) {

		BaseDataResponse response = new BaseDataResponse(true, "");
		String msg = ResManager.getKDString("LargeDrmTask_4", SYSTEM_TYPE);
		List<List<Long>> batchDataIds = getPageDataIds(entityId, dataIds);
		feedbackProgress(10, msg, new HashMap<String, Object>(1));
		boolean existSuccessfulData = false;

		for (int i = 0; i < batchDataIds.size(); i++) {

			List<Long> ids = batchDataIds.get(i);
			// The current page size is put into the thread cache before each validation call.
			ThreadCache.put("assign_query_max_size", ids.size());

			// 先验证
			BaseDataResponse rsp = new ChangeManageRightService() {
				// The anonymous subclass exposes the inherited innerValidate, so a single page can
				// be validated without running the transfer.
				private BaseDataResponse validate(String entityId, Long opOrgId, List<Long> dataIds, Long targetOrgId,
						String appId) {
					return super.innerValidate(entityId, opOrgId, dataIds, targetOrgId, appId);
				}
			}.validate(entityId, opOrgId, ids, targetOrgId, appId);

			if (!existSuccessfulData && !ids.isEmpty()) {
				existSuccessfulData = true;
			}

			// Validation fills the first half of the progress bar: with 4 pages, page 1 reports
			// (100*1/4)*0.5 = 12 and page 4 reports 50.
			int percent = (int) (((double) (100 * (i + 1)) / batchDataIds.size()) * 0.5);
			feedbackProgress(percent, msg, new HashMap<String, Object>(1));

			// Per-page results are merged before the success check, so failed ids from every page
			// are kept; the error message kept is that of the last failing page.
			excFailedDataIds(rsp, response);

			if (!rsp.isSuccess()) {
				response.setErrorMsg(rsp.getErrorMsg());
				response.setSuccess(false);
			}
		}

		if (!response.isSuccess() && !existSuccessfulData) {
			notification(response);
			return;
		}

		QFilter[] filters = { new QFilter("id", "=", targetOrgId) };
		DynamicObject targetOrg = BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name", filters);
		// The log source type is captured once and re-applied before each page, so every transfer
		// batch is logged with the same source.
		BDCtrlOperateSource sourceType = BDCtrlLogHelper.getLogSourceType();

		for (int i = 0; i < batchDataIds.size(); i++) {

			List<Long> ids = batchDataIds.get(i);

			if (ids.isEmpty()) {
				continue;
			}

			BDCtrlLogHelper.setLogSourceType(sourceType);
			new ChangeManageRightService() {

				private void innerDrm(String entityId, Long opOrgId, List<Long> dataIds, DynamicObject targetOrg,
						BaseDataResponse response) {

					// drm writes its outcome into the shared response, so the final notification
					// covers all pages together.
					super.drm(entityId, opOrgId, dataIds, targetOrg, response, appId);
				}
			}.innerDrm(entityId, opOrgId, ids, targetOrg, response);

			// The transfer pass maps onto 50–100: with 4 pages, page 1 reports 12 + 50 = 62.
			int percent = (int) (((double) (100 * (i + 1)) / batchDataIds.size()) * 0.5) + 50;
			feedbackProgress(percent, msg, new HashMap<String, Object>(1));
		}

		notification(response);
	}

	/**
	 * Merges one page's per-record result map into the accumulated response. The first non-null
	 * map is adopted as is, and later pages are added into it; a later entry under the same key
	 * replaces the earlier one.
	 */
	private void excFailedDataIds(BaseDataResponse rsp, BaseDataResponse response) {
		Map<Long, Map<Long, String>> result = response.getResult();
		Map<Long, Map<Long, String>> rs = rsp.getResult();

		if (null == result) {
			response.setResult(rs);
		} else if (null != rs) {
			result.putAll(rs);
		}
	}

	/**
	 * For flat entities, pages hold at most min(drm batch size, 100000) ids. For tree entities,
	 * every subtree returned by buildTreeNodesById is collected whole, and a page is closed only
	 * once it reaches the page size, so a page can exceed it.
	 */
	private List<List<Long>> getPageDataIds(String entityId, List<Long> dataIds) {

		// 获取每页大小
		int pageSize = Math.min(BaseDataCommon.getDrmBatchSize(), 100000);

		List<List<Long>> batchDataIds = new ArrayList<>(10);

		if (BaseDataCommonService.isTreeType(entityId)) {

			TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityId);
			List<TreeNode> nodes = service.buildTreeNodesById(new ArrayList<>(dataIds));
			List<Long> pageDataIds = new ArrayList<>(10);

			for (TreeNode node : nodes) {
				this.collectCancelDataIds(node, pageDataIds);

				if (pageDataIds.size() >= pageSize) {
					batchDataIds.add(pageDataIds);

					pageDataIds = new ArrayList<>(10);
				}
			}

			if (!pageDataIds.isEmpty()) {
				batchDataIds.add(pageDataIds);
			}
		} else {

			int size = dataIds.size();
			// Ceiling division: 250 ids with a page size of 100 gives 3 pages, [0,100), [100,200)
			// and [200,250).
			int totalPage = (size % pageSize > 0) ? (size / pageSize + 1) : (size / pageSize);

			int fromIndex, toIndex;

			for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
				fromIndex = (pageNo - 1) * pageSize;
				toIndex = Math.min(pageNo * pageSize, size);

				batchDataIds.add(new ArrayList<Long>(dataIds.subList(fromIndex, toIndex)));
			}
		}

		return batchDataIds;
	}

	/**
	 * Walks the tree depth-first in pre-order: a node's id is added before its children's, and
	 * null children are skipped.
	 */
	private void collectCancelDataIds(TreeNode node, List<Long> pageDataIds) {

		pageDataIds.add(Long.valueOf(node.getId()));

		List<TreeNode> children = node.getChildren();
		if (CollectionUtils.isEmpty(children)) {
			return;
		}

		for (TreeNode childNode : children) {
			if (null != childNode) {
				this.collectCancelDataIds(childNode, pageDataIds);
			}
		}
	}

	/**
	 * A missing dataIds value yields an empty list. Each parsed element is converted to Long
	 * through its string form, and duplicates are kept.
	 */
	private List<Long> getPks(Map<String, Object> params) {

		Object param = params.get("dataIds");
		List<Long> dataIds = new ArrayList<>(10);

		if (null != param) {

			List<?> ids = SerializationUtils.fromJsonStringToList(param.toString(), Long.class);
			ids.forEach(id -> dataIds.add(Long.valueOf(id.toString())));
		}

		return dataIds;
	}

	/**
	 * Serializes the response to JSON under the key response and sends it as the task's custom
	 * feedback data.
	 */
	private void notification(BaseDataResponse response) {

		Map<String, Object> result = new HashMap<>(16);
		result.put("response", SerializationUtils.toJsonString(response));
		this.feedbackCustomdata(result);
	}

	/**
	 * Checks entity, operating org, app id, target org and dataIds in that order, logging and
	 * returning false at the first blank one.
	 */
	private boolean taskParamValidate(Map<String, Object> params) {

		boolean entityBlank = StringUtils.isBlank(params.get(K_ENTITY));

		if (entityBlank) {
			LOGGER.error("实体不存在。", new IllegalArgumentException("entity is not exist."));
			return false;
		}

		boolean orgBlank = StringUtils.isBlank(params.get(K_OP_ORG));

		if (orgBlank) {
			LOGGER.error("执行变更策略的组织不存在。", new IllegalArgumentException("opOrg is not exist."));
			return false;
		}

		boolean appIdBlank = StringUtils.isBlank(params.get(K_APP_ID));

		if (appIdBlank) {
			LOGGER.error("应用ID不存在。", new IllegalArgumentException("appId is not exist."));
			return false;
		}

		boolean tarOrgIdBlank = StringUtils.isBlank(params.get(K_TAR_ORG));

		if (tarOrgIdBlank) {
			LOGGER.error("目标组织不存在。", new IllegalArgumentException("targetOrgId is not exist."));
			return false;
		}

		boolean dataIdsBlank = StringUtils.isBlank(params.get("dataIds"));

		if (dataIdsBlank) {
			LOGGER.error("数据不存在。", new IllegalArgumentException("dataIds is not exist."));
			return false;
		}

		return true;
	}
}
