/*
 * Validates a batch delete of tree-structured base data. validate reads the operating org from the
 * createOrg option and stops with an error on every entity if it is missing when required.
 * Otherwise it sorts dataEntities so deeper long numbers come first, then gathers individualized
 * ids, assigned ids and referenced long numbers in bulk. deleteValidate then walks the sorted
 * array; each rejected node gets an error, its slot is nulled, and its own and its parent's long
 * numbers go into failNumberSet. When an ancestor is reached later, unableDelete finds a failed
 * descendant there and rejects the ancestor too.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @Description 树形基础资料删除校验.
 */
public class TreeBaseDataDeleteValidator extends AbstractValidator {

	/**
	 * 日志记录器.
	 */
	private static final Log LOGGER = LogFactory
			.getLog(TreeBaseDataDeleteValidator.class);

	private static final String SYS_TYPE_U = "bos-bd-business";

	private static final String LONG_NUMBER = "longnumber";

	/**
	 * 记录删除失败的基础资料长编码集合.
	 */
	private final Set<String> failNumberSet = new HashSet<>(16);

	/**
	 * 记录个性化的基础资料主键集合.
	 */
	private final Set<Long> customDataIds = new HashSet<>(16);

	/**
	 * 记录已分配的基础资料主键集合.
	 */
	private Set<Long> assignedDataIds = Collections.emptySet();

	/**
	 * Long numbers of referenced entities, filled in validate and read in deleteValidate.
	 */
	private final Set<String> existReferenceDataSet = new HashSet<>(16);

	@Override
	public void validate() {
		// Nothing to check for an empty or missing batch.
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}

		// 获取删除操作的组织标识
		String useOrgIdStr = getOption().getVariableValue("createOrg", null);
		// With no createOrg option the org stays null, which turns off the creating-org check and
		// the missing-org rejection below; a non-numeric value makes Long.valueOf throw
		// NumberFormatException.
		Long useOrgId = null;
		if (StringUtils.isNotEmpty(useOrgIdStr)) {
			useOrgId = Long.valueOf(useOrgIdStr);
		}
		// Boolean.TRUE.equals treats a null result as not data-controlled.
		boolean isCtrlType = Boolean.TRUE.equals(BaseDataServiceHelper
				.checkBaseDataCtrl(this.entityKey));
		// 启用删除组织校验时，数据控制类型基础资料删除操作的组织不允许为空
		if (null == useOrgId && isCtrlType && BaseDataCommon.isCheckDelOpOrg()) {
			String msg = ResManager.getKDString("TreeBaseDataDeleteValidator_2",
					SYS_TYPE_U);
			Arrays.stream(dataEntities).forEach(e -> this.addErrorMessage(e, msg));
			return;
		}
		MainEntityType dt = EntityMetadataCache.getDataEntityType(this.entityKey);
		Set<Long> needJudgeAssignedDataIds = new HashSet<>(16);
		// Prefixing a backslash makes split treat the delimiter as a literal character; for a
		// delimiter such as '.', the regex becomes "\." instead of matching any character.
		String regex = "\\"
				+ BaseDataCommonService.getLongNumberDLM(getEntityKey());
		// 根据长编码内部排序.
		quickSortInternally(regex, useOrgId, isCtrlType, dt);
		BaseDataCheckRefrence check = new BaseDataCheckRefrence();
		// 是否忽略指定实体的引用.
		addIgnoreRefEntityIds(check);
		// The type of the first entity is used for the whole batch and is cast to
		// BasedataEntityType.
		IDataEntityType type = dataEntities[0].getDataEntity().getDataEntityType();
		BasedataEntityType entityType = (BasedataEntityType) type;
		String primaryKey = entityType.getPrimaryKey().getName();
		List<Object> dataIds = new ArrayList<>(dataEntities.length);
		Map<Object, String> pkNumberMap = new HashMap<>(16);
		// Without a longnumber property pkNumberMap stays empty, so reference results below cannot
		// be recorded by long number.
		boolean hasLnProp = null != dt.getProperty(LONG_NUMBER);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject baseData = getDynamicObject(dataEntity, useOrgId, isCtrlType, dt);
			Object pk = baseData.get(primaryKey);
			dataIds.add(pk);
			if (hasLnProp) {
				pkNumberMap.put(pk, baseData.getString(LONG_NUMBER));
			}
			// Only rows whose strategy is one of "1" to "4" are queued for the individualized and
			// assigned lookup.
			if (isCtrlType) {
				String ctrlStrategy = baseData.getString("ctrlstrategy");
				boolean isFreeAssign = "4".equals(ctrlStrategy)
						|| "2".equals(ctrlStrategy);
				boolean isCuAssign = "1".equals(ctrlStrategy)
						|| "3".equals(ctrlStrategy);
				if (isFreeAssign || isCuAssign) {
					needJudgeAssignedDataIds.add((Long) dataEntity.getBillPkId());
				}
			}
		}

		// 批量判断是否有数据被分配
		if (isCtrlType) {
			// This must run before deleteValidate, which reads customDataIds and assignedDataIds.
			validateAssign(needJudgeAssignedDataIds);
		}

		Map<Object, BaseDataCheckRefrenceResult> referenceResultMap = check.checkRef(
				entityType, dataIds.toArray());
		// Only the keys of the reference result are used. A referenced node's long number is put
		// into both sets, so its ancestors are rejected later by unableDelete.
		for (Object pk : referenceResultMap.keySet()) {
			String longNum = pkNumberMap.get(pk);
			if (null != longNum) {
				this.existReferenceDataSet.add(longNum);
				this.failNumberSet.add(longNum);
			}
		}

		deleteValidate(entityType, useOrgId, isCtrlType, dt);
	}

	/**
	 * 获取校验所需的动态对象.
	 *
	 * @return 动态对象
	 */
	private DynamicObject getDynamicObject(ExtendedDataEntity entity, Long orgId,
										   boolean isCtrlType, MainEntityType dt) {
		// 校验时，需要基础资料的创建组织、数据控制策略、长编码和启用状态。
		// 当前数据缺少这些字段时，从缓存重新加载
		DynamicObject baseData = entity.getDataEntity();
		// fields only decides whether a reload is needed; the whole object is then reloaded from
		// cache by primary key, not just the missing fields.
		DataEntityPropertyCollection properties = baseData.getDataEntityType()
				.getProperties();
		Set<String> fields = new HashSet<>(16);
		// createorg is needed only when an operating org was given.
		if (null != orgId && null == properties.get("createorg")) {
			fields.add("createorg");
		}
		if (isCtrlType && null == properties.get("ctrlstrategy")) {
			fields.add("ctrlstrategy");
		}
		if (null != dt.getProperty(LONG_NUMBER)
				&& null == properties.get(LONG_NUMBER)) {
			fields.add(LONG_NUMBER);
		}
		if (null != dt.getProperty("enable") && null == properties.get("enable")) {
			fields.add("enable");
		}
		if (null != dt.getProperty("parent") && null == properties.get("parent")) {
			fields.add("parent.longnumber");
		}
		if (!fields.isEmpty()) {
			return BusinessDataServiceHelper.loadSingleFromCache(
					baseData.getPkValue(), this.entityKey);
		}
		return baseData;
	}

	/**
	 * 进行删除操作校验.
	 */
	private void deleteValidate(BasedataEntityType entityType, Long useOrgId,
								boolean isCtrlType, MainEntityType dt) {
		boolean hasLnProp = null != dt.getProperty(LONG_NUMBER);
		boolean hasParentLnProp = null != dt.getProperty("parent");
		boolean hasEnableProp = null != dt.getProperty("enable");
		String dlm = BaseDataCommonService.getLongNumberDLM(entityType.getName());
		// With versioning enabled, the individualized and assigned checks below are skipped.
		boolean enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(this.entityKey);
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject dynamicObject = getDynamicObject(dataEntities[i], useOrgId,
					isCtrlType, dt);
			// 当前基础资料的长编码
			String currLongNumber = "";
			if (hasLnProp) {
				currLongNumber = dynamicObject.getString(LONG_NUMBER);
			}
			String parentLongNumber = "";
			if (hasParentLnProp) {
				parentLongNumber = dynamicObject.getString("parent.longnumber");
			}
			DynamicObject createOrg;
			// 当前业务组织不是数据的创建组织，不允许删除行为。
			if (null != useOrgId
					&& (createOrg = dynamicObject.getDynamicObject("createorg")) != null
					&& !Objects.equals(createOrg.getPkValue(), useOrgId)) {
				collFailNumber(currLongNumber, parentLongNumber, hasLnProp,
						hasParentLnProp);
				this.addErrorMessage(
						dataEntities[i],
						ResManager.loadKDString("当前业务组织不是基础数据的创建组织，不允许删除。",
								"TreeBaseDataDeleteValidator_1", SYS_TYPE_U));
				// Nulling the slot after adding the error removes the entity from dataEntities, so
				// later steps skip it.
				dataEntities[i] = null;
				continue;
			}
			Long dataId = (Long) dynamicObject.getPkValue();
			// 存在个性化数据，不能进行删除。
			if (isCtrlType && this.customDataIds.contains(dataId)
					&& !enableVersion) {
				collFailNumber(currLongNumber, parentLongNumber, hasLnProp,
						hasParentLnProp);
				this.addErrorMessage(
						dataEntities[i],
						ResManager.loadKDString("当前数据存在个性化数据，不允许删除。",
								"TreeBaseDataDeleteValidator_5", SYS_TYPE_U));
				dataEntities[i] = null;
				continue;
			}
			// 该数据已被分配，不能进行删除。
			if (isCtrlType && this.assignedDataIds.contains(dataId)
					&& !enableVersion) {
				collFailNumber(currLongNumber, parentLongNumber, hasLnProp,
						hasParentLnProp);
				this.addErrorMessage(dataEntities[i], ResManager.loadKDString(
						"数据已被分配，不允许删除。", "TreeBaseDataDeleteValidator_4",
						SYS_TYPE_U));
				dataEntities[i] = null;
				continue;
			}
			// 该数据已被引用，记录父节点长编码。
			if(this.existReferenceDataSet.contains(currLongNumber)){
				if(hasParentLnProp){
					this.failNumberSet.add(parentLongNumber);
				}
				continue;
			}
			// 失败长编码集合中存在当前节点自身或其下级时，拒绝删除该数据
			if (unableDelete(currLongNumber, dlm)) {
				collFailNumber(currLongNumber, parentLongNumber, hasLnProp,
						hasParentLnProp);
				this.addErrorMessage(dataEntities[i], ResManager
						.loadKDString("子节点未能删除。", "TreeBaseDataDeleteValidator_0",
								SYS_TYPE_U));
				dataEntities[i] = null;
			} else
			// 已禁用的节点不进行删除操作，也不报错
			if (hasEnableProp && !dynamicObject.getBoolean("enable")) {
				collFailNumber(currLongNumber, parentLongNumber, hasLnProp,
						hasParentLnProp);
				dataEntities[i] = null;
			}
		}
	}

	/**
	 * 收集删除失败的长编码.
	 */
	private void collFailNumber(String currLongNumber, String parentLongNumber,
								boolean hasLnProp, boolean hasParentLnProp) {
		if (hasLnProp) {
			this.failNumberSet.add(currLongNumber);
		}
		if (hasParentLnProp) {
			this.failNumberSet.add(parentLongNumber);
		}
	}

	/**
	 * 当前基础资料是否不能删除.
	 *
	 * @param currLongNumber 当前资料长编码
	 * @param dlm            分隔符
	 * @return true or false.
	 */
	private boolean unableDelete(String currLongNumber, String dlm) {
		// startsWith is only a prefilter; a match counts only after trimming whole segments. With
		// delimiter '.' and current "01", failed "01.02.03" trims to "01.02" then "01" and returns
		// true, while failed "010.1" trims to "010" and returns false.
		for (String longNum : this.failNumberSet) {
			if (StringUtils.isBlank(longNum)) {
				continue;
			}
			if (longNum.startsWith(currLongNumber)) {
				if (longNum.equals(currLongNumber)) {
					return true;
				}
				while (longNum.contains(dlm)) {
					// 获取父节点.
					longNum = StringUtils.substringBeforeLast(longNum, dlm);
					if (longNum.equals(currLongNumber)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 判断是否有数据被分配.
	 *
	 * @param needJudgeAssignedDataIds 需判断分配情况的基础资料主键集合
	 */
	private void validateAssign(Set<Long> needJudgeAssignedDataIds) {
		// Individualized ids are looked up first and then removed from the set, so the assigned
		// lookup only covers the rest.
		Set<Long> cusDataIds = new BaseDataCustomService(this.entityKey)
				.selectCustomDataIds(this.entityKey, needJudgeAssignedDataIds);
		this.customDataIds.addAll(cusDataIds);
		// 将已个性化的主键从中移除，不用再判断。
		needJudgeAssignedDataIds.removeAll(cusDataIds);
		if (needJudgeAssignedDataIds.isEmpty()) {
			return;
		}
		// If the lookup throws, assignedDataIds stays the empty set, so no entity is rejected as
		// assigned.
		try {
			BaseDataAssignService service = new BaseDataAssignService(this.entityKey);
			this.assignedDataIds = service
					.getAllAssignDataIds(needJudgeAssignedDataIds);
		} catch (Exception e) {
			// 获取已分配情况异常，此处不阻断校验
			LOGGER.error("获取已分配情况异常。", e);
		}
	}

	/**
	 * DATA ENTITIES 按长编码层级降序排序.
	 *
	 * @param regex 正则
	 */
	private void quickSortInternally(String regex, Long orgId, boolean isCtrlType,
									 MainEntityType dt) {
		// The comparator reloads both objects on each comparison and orders by segment count,
		// descending; "01.02" (two segments) sorts before "01" (one). Without a longnumber
		// property every count is 0 and all entities compare equal.
		Arrays.parallelSort(dataEntities, (src, pivot) -> {
			DynamicObject dynamicObject = getDynamicObject(src, orgId, isCtrlType, dt);
			DynamicObject dest = getDynamicObject(pivot, orgId, isCtrlType, dt);
			int srcLength = 0;
			int destLength = 0;
			if (null != dt.getProperty(LONG_NUMBER)) {
				srcLength = dynamicObject.getString(LONG_NUMBER).split(regex).length;
				destLength = dest.getString(LONG_NUMBER).split(regex).length;
			}
			return Integer.compare(destLength, srcLength);
		});
	}

	/**
	 * Fills both the ignore list and the check list of the reference checker from operation
	 * options.
	 */
	private void addIgnoreRefEntityIds(BaseDataCheckRefrence checker){
		refChecker(checker,"ignorerefentityids");
		refChecker(checker,"checkrefentityids");
	}

	/**
	 * The option value is a comma-separated list of entity ids; an absent or blank option leaves
	 * the checker unchanged, and blank items are skipped.
	 */
	private void refChecker(BaseDataCheckRefrence checker,String operateFlag) {
		RefObject<String> opValue = new RefObject<>();
		boolean success = this.getOption().tryGetVariableValue(operateFlag,opValue);
		if (!success) {
			return;
		}
		if(StringUtils.isBlank(opValue.getValue())){
			return;
		}
		String[] entityIds= StringUtils.split(opValue.getValue(), String.valueOf(','));
		for (String entityId:entityIds){
			if(!StringUtils.isBlank(entityId)){
				if("ignorerefentityids".equals(operateFlag)){
				checker.getIgnoreRefEntityIds().add(entityId);}
				else if("checkrefentityids".equals(operateFlag)){
					checker.getCheckRefEntityIds().add(entityId);
				}
			}
		}
	}
}
