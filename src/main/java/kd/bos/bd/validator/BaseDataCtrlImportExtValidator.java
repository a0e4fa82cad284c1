/*
 * Checks rows of an imported base data entity that takes part in control strategy before they are
 * saved, and fills in values the rows lack. It first runs batch queries to build lookup maps: the
 * stored create org of each row id, whether each create org is enabled in the control view, and
 * which parents each create org may use. One pass then fills blank control strategies from the
 * create org's strategy. A second pass checks each row in turn, records at most one error message
 * per row and defaults the use org. Rows without errors come back as the right array of the
 * result, and failing rows come back in its error map.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bd.utils.FieldPropUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mulimport.extplugin.MulImportCtrlBaseDataResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料导入控制规则验证
 */
public class BaseDataCtrlImportExtValidator {

	private static final String SYS_TYPE_U = "bos-bd-business";

	/**
	 * 导入前，对创建组织有效性校验，有则填充
	 */
	public MulImportCtrlBaseDataResult validateBeforeBaseDataImport(DynamicObject[] dataObjArr) {
		// The result starts from the full input array, so each early return hands every row on
		// unchecked.
		MulImportCtrlBaseDataResult mulImportCtrlBaseDataResult = new MulImportCtrlBaseDataResult(dataObjArr);
		// 非参与控制的基础资料不处理
		if (null == dataObjArr || dataObjArr.length == 0 || null == BaseDataServiceHelper.getCtrlStgyViewSchema(dataObjArr[0].getDataEntityType().getName())){
			// The entity is read from the first row only, so all rows are taken to be of one
			// entity type; entities with no control strategy view schema are not checked.
			return mulImportCtrlBaseDataResult;
		}

		String entityId = dataObjArr[0].getDataEntityType().getName();
		// 先获取控制视图，没有控制视图的基础资料不处理
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
		if (null == ctrlView) {
			return mulImportCtrlBaseDataResult;
		}
		// 先自定义外部应用是空
		String appId = "";
		// The orgs allowed to create this entity are fetched with an empty app id; the check
		// before the parent checks relies on this set.
		Set<Long> createOrgIds = new HashSet<>(BaseDataServiceHelper.getCreateOrgList(entityId, appId));

		// 是否树形
		boolean isTreeType = BaseDataCommonService.isTreeType(entityId);

		Long viewId = ctrlView.getLong("id");
		// 基础资料是否多版本类型
		boolean otherMasterIdType = BaseDataCommonService.isOtherMasterIdType(entityId);
		// 多版本类型的编码是关联属性，需要单独处理
		String numberField = otherMasterIdType ? "masterid.number" : "number";
		// 存储业务错误数据编码信息
		List<String> errorDataNumberList = new ArrayList<>(dataObjArr.length);
		// 存储业务错误数据信息
		Map<DynamicObject, String> errorMap = new HashMap<>(dataObjArr.length);
		// id2createOrgId
		Map<Long, Long> dataId2createOrgId = new HashMap<>(dataObjArr.length);
		// createOrgId2Enable
		Map<Long, Boolean> createOrgId2Enable = new HashMap<>(dataObjArr.length);
		// 数据id集合
		List<Long> dataIds = Arrays.stream(dataObjArr).map(data -> data.getLong("id")).collect(Collectors.toList());
		// 数据创建组织id集合
		Set<Long> dataCreateOrgIds = Arrays.stream(dataObjArr).map(data -> AbstractBaseDataService.getLongPropertyFromDynamicObject(data,"createorg")).collect(Collectors.toSet());
		// 数据上级id集合
		Set<Long> parentIds;
		if(isTreeType){
			// Only rows whose parent holds a loaded object add a parent id; parent ids stay empty
			// for flat entities.
			parentIds = Arrays.stream(dataObjArr).filter(data -> data.get("parent") instanceof DynamicObject).map(data -> data.getDynamicObject("parent").getLong("id")).collect(Collectors.toSet());
		}else{
			parentIds = new HashSet<>(1);
		}
		// 查询导入的基础资料数据
		QFilter[] idFilter = {new QFilter("id", "in", dataIds)};
		String selectFields = FieldPropUtils.getSelectField("id", "createorg");
		// Rows whose id is not yet stored get no entry here, so the create-org-change check
		// further down is skipped for them.
		DynamicObjectCollection dataCol = QueryServiceHelper.query(entityId, selectFields, idFilter);
		for (DynamicObject data : dataCol) {
			Long dataId = data.getLong("id");
			Long createOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(data, "createorg");
			dataId2createOrgId.put(dataId, createOrgId);
		}

		// 数据创建的组织视图
		QFilter[] createOrgFilter = {new QFilter("id", "in", dataCreateOrgIds), new QFilter("structure.view", "=", viewId)};
		String selectProps = FieldPropUtils.getSelectField("id", "enable", "structure.viewenable");
		// Only create orgs that belong to this control view are returned. An org outside the view
		// gets no enable entry, and the null lookup is not Boolean.FALSE, so such a row moves on
		// to the create permission check.
		DynamicObjectCollection createOrgCol = QueryServiceHelper.query("bos_org", selectProps, createOrgFilter);
		// 组织下可用上级
		Map<Long, Set<Long>> createOrgId2ParentIds = new HashMap<>(createOrgCol.size());
		// 上级状态
		Map<Long, Boolean> parentId2Enable = new HashMap<>(parentIds.size());
		// One parent query runs per create org, filtered by that org's base data visibility. A
		// parent id therefore counts as usable only for orgs whose filter returns it.
		for (DynamicObject createOrg : createOrgCol) {
			Long createOrgId = createOrg.getLong("id");
			// 创建组织启用状态
			createOrgId2Enable.put(createOrgId, createOrg.getBoolean("structure.viewenable"));
			// 上级是否启用
			DynamicObjectCollection parentCol = QueryServiceHelper.query(entityId,
					FieldPropUtils.getSelectField("id", "enable"),
					new QFilter[] {
							new QFilter("id", "in", parentIds),
							BaseDataServiceHelper.getBaseDataFilter(entityId,createOrgId)
					});
			Set<Long> allParentIds = new HashSet<>(parentCol.size());
			for (DynamicObject parentTemp : parentCol) {
				// The enable map is shared by all orgs; a parent returned for several orgs is
				// written again with the same record's enable value.
				parentId2Enable.put(parentTemp.getLong("id"),parentTemp.getBoolean("enable"));
				allParentIds.add(parentTemp.getLong("id"));
			}
			createOrgId2ParentIds.put(createOrgId,allParentIds);
		}
		// 获取创建组织对应的共享策略
        Map<String,String> ctrlStrategyMap = BaseDataServiceHelper.getBdCtrlStrgyBatch(entityId, new ArrayList<>(dataCreateOrgIds));
		for (DynamicObject dataObj : dataObjArr) {
			// An existing strategy is kept. The batch map is keyed by the create org id as a
			// string, and when it has no non-empty entry the field stays blank.
			if (StringUtils.isEmpty(dataObj.getString("ctrlstrategy"))) {
				Long createOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(dataObj,"createorg");
				String ctrlStrategy = ctrlStrategyMap.get(createOrgId.toString());
				if (StringUtils.isNotEmpty(ctrlStrategy)) {
					dataObj.set("ctrlstrategy", ctrlStrategy);
				}
			}
		}
		for (DynamicObject dataObj : dataObjArr) {
			Long dataId = dataObj.getLong("id");
			String number = dataObj.getString(numberField);
			long createOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(dataObj,"createorg");
			// A create org value of 0 is treated as missing. The row's number is stored so the row
			// can be left out of the saved array.
			if (0L == createOrgId) {
				errorMap.put(dataObj, ResManager.loadKDString("请填写创建组织信息。", "BaseDataCtrlImportExtPlugin_0",
						SYS_TYPE_U));
				// 存下编码，后续过滤
				errorDataNumberList.add(number);
			} else {
				// 依据数据id，判断历史创建组织，防止修改创建组织，只能使用组织转让功能来实现
				Long oldCreateOrgId = dataId2createOrgId.get(dataId);
				// For example, a stored create org of 100 and an imported 200 gives the error,
				// because changing the create org is left to ownership transfer.
				if (null != oldCreateOrgId && !oldCreateOrgId.equals(createOrgId)) {
					errorMap.put(dataObj, ResManager.loadKDString("导入不支持修改创建组织，请使用“管理权转让”功能。",
							"BaseDataCtrlImportExtPlugin_1", SYS_TYPE_U));
					errorDataNumberList.add(number);
				} else if (Boolean.FALSE.equals(createOrgId2Enable.get(createOrgId))) {
                    errorMap.put(dataObj, String.format(ResManager.loadKDString("组织“%s”为禁用/封存状态。",
                            "BaseDataCtrlImportExtPlugin_2", SYS_TYPE_U), dataObj.getDynamicObject("createorg").getString("number")));
					errorDataNumberList.add(number);
				} else if (!createOrgIds.contains(createOrgId)) {
					errorMap.put(dataObj, ResManager.loadKDString("找不到有权创建的业务组织，请检查功能权限或控制规则是否配置正确。",
							"BaseDataCtrlImportExtPlugin_3", SYS_TYPE_U));
					errorDataNumberList.add(number);
				} else {
					// Tree checks run in a fixed order, and each failure ends with continue, so a
					// row gets only the first message and never reaches the use org default.
					if(isTreeType){
						// 判断创建组织是否有上级的使用权
						Long parentId = AbstractBaseDataService.getLongPropertyFromDynamicObject(dataObj, "parent");
						String parentNumber = dataObj.get("parent") instanceof DynamicObject ? dataObj.getDynamicObject("parent").getString("number") : "";
						// A parent counts as usable only if the query for this create org returned
						// it.
						if(0L != parentId && !createOrgId2ParentIds.get(createOrgId).contains(parentId)){
							String createOrgNumber = dataObj.get("createorg") instanceof DynamicObject ? dataObj.getDynamicObject("createorg").getString("number") : "";
							errorMap.put(dataObj, String.format(ResManager.loadKDString("创建组织“%1$s”，没有上级“%2$s”的使用权。",
									"BaseDataCtrlImportExtPlugin_4", SYS_TYPE_U), createOrgNumber, parentNumber));
							errorDataNumberList.add(number);
							continue;
						}

						// 判断父级是否可用
						if(0L != parentId && Boolean.FALSE.equals(parentId2Enable.get(parentId))){
							errorMap.put(dataObj, String.format(ResManager.loadKDString("上级%s：该数据被禁用，请先启用再新增下级明细。",
									"BaseDataCtrlImportExtPlugin_5", SYS_TYPE_U), parentNumber));
							errorDataNumberList.add(number);
							continue;
						}

						DynamicObject parent = dataObj.getDynamicObject("parent");
						String ctrlStrategy = null != parent ? parent.getString("ctrlstrategy") : null;
						// For parent strategies "5" and "6", parent and child must share a create
						// org. For example, a parent created by org 100 and a child created by org
						// 200 fail.
						if("6".equals(ctrlStrategy) || "5".equals(ctrlStrategy)){
							// 共享控制，父上级需要和子创建组织一致
							Long parentOrg = AbstractBaseDataService.getLongPropertyFromDynamicObject(parent, "createorg");
							if(0L != parentId && !parentOrg.equals(createOrgId)){
								errorMap.put(dataObj, ResManager.loadKDString("“共享” 型策略下，所有层级的创建组织必须相同。",
										"BaseDataCtrlImportExtPlugin_6", SYS_TYPE_U));
								errorDataNumberList.add(number);
								continue;
							}
						}

                        // 无明细控制，新增数据有上级时校验上级的个性化
                        if (null != parent && TreeBaseDataCommonService.isAssignUnDetail(entityId) && !dataObj.getDataEntityState().getFromDatabase()) {
                            BaseDataCustomService service = new BaseDataCustomService(entityId);
                            Map<Long, String> customOrgInfo = service.getCustomOrgInfo(parent, createOrgId);
                            // The check is skipped when the entity has versions enabled. Only the
                            // first org name of the custom info is put in the message.
                            if (!CollectionUtils.isEmpty(customOrgInfo) && !BaseDataBusinessServiceUtils.isEnableVersion(entityId)) {
                                String orgName = new ArrayList<>(customOrgInfo.values()).get(0);
                                errorMap.put(dataObj, String.format(ResManager.loadKDString("%1$s在组织：“%2$s”存在下级资料或个性化记录，不允许添加下级资料。"
                                        , "BaseDataCtrlImportExtPlugin_7", SYS_TYPE_U), parentNumber, orgName));
                                errorDataNumberList.add(number);
                                continue;
                            }
                        }
					}

					// A use org of 0 is replaced by the create org, only for rows that passed
					// every check.
					Long useOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(dataObj, "useorg");
					if (0L == useOrgId) {
						// 没有使用组织的，赋值为创建组织
						dataObj.set("useorg", createOrgId);
					}
				}
			}
		}
		// 保存正确的数据
		DynamicObject[] saveDataObjArr = Arrays.stream(dataObjArr)
				.filter(dataObj -> !errorDataNumberList.contains(dataObj.getString(numberField)))
				.toArray(DynamicObject[]::new);
		// 重新赋值，给后续调用使用
		mulImportCtrlBaseDataResult.setRightDynamicObjectArr(saveDataObjArr);
		// 错误信息键值对
		mulImportCtrlBaseDataResult.setErrorMessage2DynamicObjectMap(errorMap);
		// The right array drops every row whose number matches a failing row's number, so a valid
		// row that shares a number with an invalid one is dropped as well; errors stay keyed by
		// row object.
		return mulImportCtrlBaseDataResult;
	}

}
