/*
 * Individualizes base data records for an operating organization as a scheduled task, and reports
 * the outcome as a JSON response. execute validates the parameters and parses the ids into a set.
 * Small sets go straight to BaseDataServiceHelper.individualize; large sets take a local lock and
 * call largeTaskExecute. The large path splits the ids into pages, validates all of them first and
 * stops at the first failing page (progress up to 20), then individualizes page by page (progress
 * 20–100), and reports one combined response at the end.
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
import kd.bos.bd.service.IndividualizeService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataLocalLockUtils;
import kd.bos.bd.validator.BaseDataIndividualizeValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料个性化任务执行器
 */
public class LargeIndividualizeTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(LargeIndividualizeTask.class);
    private static final String SYSTEM_TYPE_B = "bos-bd-business";
    private static final String K_OP_ORG = "opOrgId";
	private static final String K_APP_ID = "appId";
	private static final String K_ENTITY = "entity";
	
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {

		if(!taskParamValidate(param)){
			notification(new BaseDataResponse(false,
					ResManager.getKDString("LargeIndividualizeTask_0", SYSTEM_TYPE_B)));
			return;
		}
		
		String entityId = param.get(K_ENTITY).toString();
		Long opOrgId = Long.valueOf(param.get(K_OP_ORG).toString());
		String appId = param.get(K_APP_ID).toString();
		Set<Long> dataIds = this.getPks(param);

		Object source = param.get("source");

		if (null != source) {
			BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.fromValue(source.toString()));
		}

		// An over-limit set is refused only when the termination switch is on; otherwise it is
		// processed in pages.
		int batchSize = BaseDataCommon.getIndividualizeBatchSize();

		boolean isOverLimit = dataIds.size() > batchSize;

		if (isOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {
			notification(new BaseDataResponse(false,
					ResManager.getKDString("LargeIndividualizeTask_1", SYSTEM_TYPE_B, batchSize)));

			return;
		}

		// The large-task threshold here is 20000 ids. dataIds.size() counts distinct ids, because
		// getPks returns a set.
		boolean isLargeTask = isOverLimit || dataIds.size() > 20000;

		if (!isLargeTask) {
			// 小任务直接调用个性化
			BaseDataResponse response = BaseDataServiceHelper.individualize(entityId, opOrgId, appId, dataIds);
			notification(response);
			return;
		}

		// 以下是大任务

		boolean locked = false;

		// Only the large path runs inside this try. A busy lock gives a failure response, and any
		// exception is logged and reported with the same generic message as a parameter failure.
		// The lock is released only if this run took it.
		try {
			
			locked = BaseDataLocalLockUtils.tryIvLock();
			
			if(locked) {
				this.largeTaskExecute(entityId, opOrgId, appId, dataIds);
			} else {
				BaseDataResponse response = new BaseDataResponse(false,
						ResManager.getKDString("LargeIndividualizeTask_2", SYSTEM_TYPE_B));
				notification(response);
			}
		} catch (Exception e) {
			
			LOGGER.error("后台大任务执行个性化异常.", e);
			
			notification(new BaseDataResponse(false,
					ResManager.getKDString("LargeIndividualizeTask_0", SYSTEM_TYPE_B)));
		} finally {
			
			if(locked) {
				BaseDataLocalLockUtils.releaseIvLock();
			}
		}
	}

	/**
	 * One validator, built with the entity's master id property name, checks every page before any
	 * individualization starts. On the first failing page, that page's response is sent and
	 * nothing is individualized.
	 */
	private void largeTaskExecute(String entityId, Long opOrgId, String appId, Set<Long> dataIds) {
		
		String msg = ResManager.getKDString("LargeIndividualizeTask_3", SYSTEM_TYPE_B);
		List<Set<Long>> batchDataIds = this.getPageDataIds(entityId, dataIds);
		
		feedbackProgress(5, msg, new HashMap<String, Object>(1));
		
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        BaseDataIndividualizeValidator validator = new BaseDataIndividualizeValidator(entityId, masterIdPropName);
        
		for (int i = 0; i < batchDataIds.size(); i++) {
			// 先验证
            BaseDataResponse rsp = validator.validateIndividualize(opOrgId, appId, batchDataIds.get(i));
            
            // Validation maps onto 0–20: with 2 pages, page 1 reports (100*1/2)*0.2 = 10 and page
            // 2 reports 20.
            int percent = (int) (((double) (100 * (i + 1)) / batchDataIds.size()) * 0.2);
            feedbackProgress(percent, msg, new HashMap<String, Object>(1));
            
            if(!rsp.isSuccess()) {
            	this.notification(rsp);
            	return;
            }
		}

		BDCtrlOperateSource sourceType = BDCtrlLogHelper.getLogSourceType();
		BaseDataResponse response = new BaseDataResponse(true, "");
		for (int i = 0; i < batchDataIds.size(); i++) {

			// The captured log source type is re-applied before each page, so all pages are logged
			// with the same source.
			BDCtrlLogHelper.setLogSourceType(sourceType);
			new IndividualizeService(entityId) {
				// A non-empty error map marks the shared response failed and appends the joined
				// errors to its message. Messages of every failing page remain, and later pages
				// still run.
				private void innerIndividualize(Set<Long> dataIds, Long useOrgId) {
					Map<Long, String> errorMap = super.individualize(useOrgId, dataIds);
					if (!CollectionUtils.isEmpty(errorMap)) {
						response.setSuccess(false);
						String errors = String.join("\n", errorMap.values());
						String prevMsg = response.getErrorMsg();
						response.setErrorMsg(StringUtils.isBlank(prevMsg) ? errors : prevMsg + "\n" + errors);
					}
				}
			}.innerIndividualize(batchDataIds.get(i), opOrgId);

			// Individualization maps onto 20–100: with 2 pages, page 1 reports 40 + 20 = 60 and
			// page 2 reports 100.
			int percent = (int) (((double) (100 * (i + 1)) / batchDataIds.size()) * 0.8) + 20;
			feedbackProgress(percent, msg, new HashMap<String, Object>(1));
		}

		notification(response);
	}

	/**
	 * Page size comes from the change-strategy batch size, capped at 100000. Tree entities hand
	 * paging to TreeBaseDataCommonService.buildPageDataIds. Flat entities are cut into consecutive
	 * slices of a list copy of the set, so which ids share a page follows the set's iteration
	 * order.
	 */
	private List<Set<Long>> getPageDataIds(String entityId, Set<Long> dataIds) {

		// 获取每页大小
		int pageSize = Math.min(BaseDataCommon.getChangeStrategyBatchSize(), 100000);

		if (BaseDataCommonService.isTreeType(entityId)) {
			TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityId);
			return service.buildPageDataIds(dataIds, pageSize);
		} else {
			List<Set<Long>> batchDataIds = new ArrayList<>(10);
			int size = dataIds.size();
			// Ceiling division: 45000 ids with a page size of 20000 gives 3 pages, of 20000, 20000
			// and 5000 ids.
			int totalPage = (size % pageSize > 0) ? (size / pageSize + 1) : (size / pageSize);
			int fromIndex, toIndex;

			List<Long> ids = new ArrayList<>(dataIds);

			for (int pageNo = 1; pageNo <= totalPage; pageNo++) {

				fromIndex = (pageNo - 1) * pageSize;
				toIndex = Math.min(pageNo * pageSize, size);

				batchDataIds.add(new HashSet<Long>(ids.subList(fromIndex, toIndex)));
			}

			return batchDataIds;
		}
	}

	/**
	 * A missing value yields an empty immutable set. Parsed elements are converted to Long through
	 * their string form, and duplicates collapse.
	 */
	private Set<Long> getPks(Map<String, Object> params) {
		
		Object param = params.get("dataIds");
		
		if(null == param) {
			return Collections.emptySet();
		}
		
        List<?> ids = SerializationUtils.fromJsonStringToList(param.toString(), Long.class);
        Set<Long> dataIds = new HashSet<>(ids.size());
        ids.forEach(id -> dataIds.add(Long.valueOf(id.toString())));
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
	 * Checks entity, operating org, app id and dataIds in that order; the first blank parameter is
	 * logged and the method returns false.
	 */
	private boolean taskParamValidate(Map<String, Object> params) {
		
		boolean entityBlank = StringUtils.isBlank(params.get(K_ENTITY));
		if(entityBlank) {
			LOGGER.error("实体不存在。", new IllegalArgumentException("entity is not exist."));
			return false;
		}
		
		boolean orgBlank = StringUtils.isBlank(params.get(K_OP_ORG));
		if(orgBlank) {
			LOGGER.error("执行个性化的组织不存在。", new IllegalArgumentException("opOrg is not exist."));
			return false;
		}
		
		boolean appIdBlank = StringUtils.isBlank(params.get(K_APP_ID));
		if(appIdBlank) {
			LOGGER.error("应用ID不存在。", new IllegalArgumentException("appId is not exist."));
			return false;
		}
		
		boolean dataIdsBlank = StringUtils.isBlank(params.get("dataIds"));
		if(dataIdsBlank) {
			LOGGER.error("数据不存在。", new IllegalArgumentException("dataIds is not exist."));
			return false;
		}
		
		return true;
	}
}
