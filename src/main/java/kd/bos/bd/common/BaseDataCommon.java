/*
 * Holds the shared constants for base data (entity identifiers, field keys, control-strategy
 * codes, and cache, lock and import keys) together with static helpers that read tunable limits
 * and switches. Batch sizes and switches come from application parameters that getAppParameter
 * loads at the global root-org level. getOpBatchSize falls back to a caller-given default when a
 * value is missing, non-positive or unparseable, while getBatchMax reads a JVM system property
 * instead. Lock keys and operation display names are built from the current request context and
 * the entity metadata cache. No mutable state is kept; every helper reads fresh on each call.
 */
package kd.bos.bd.common;

import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 基础资料公共变量
 */
public class BaseDataCommon {
	/**
	 * Used only to record failures that the helpers swallow before returning a default value.
	 */
	private static final Log LOGGER = LogFactory.getLog(BaseDataCommon.class);
    public static final String ENTITY_BASE_DATA_VIEW = "bd_basedataview";
    public static final String ENTITY_BD_CTRL_STRATEGY = "bd_bddefctrlstrtgy";
    public static final String ENTITY_BD_STRATEGY_ENTITY = "bd_bdctrlstrtgy";
    public static final String ENTITY_BD_CTRL_FIELD_CON = "bd_ctrlstgyfieldcfg";
    public static final String ENTITY_BD_SOLIDIFY_MAS = "bd_rel_solidify_msg";

    public static final String FIELD_CREATE_ORG = "createorg";
    public static final String FIELD_ADMIN_ORG = "adminorg";
    public static final String FIELD_CTRL_STRATEGY = "ctrlstrategy";
    public static final String FIELD_USE_ORG = "useorg";
    public static final String FIELD_BIT_INDEX = "bitindex";
    public static final String FIELD_BIT_SRC_INDEX = "srcindex";
    public static final String FIELD_BIT_SOURCE = "sourcedata";
    public static final String FIELD_SRC_ORG = "srccreateorg";
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_NUMBER = "number";
    public static final String FIELD_MASTER_ID = "masterid";
    public static final String FIELD_IS_LEAF = "isleaf";
    public static final String FIELD_LONG_NUMBER = "longnumber";
    public static final String FIELD_FULL_NAME = "fullname";
    public static final String FIELD_PARENT = "parent";
    public static final String FIELD_LEVEL = "level";
    public static final String FIELD_ENABLE = "enable";
    public static final String FIELD_UPDATE = "isallowupdate";
    public static final String FIELD_SHARE = "isallowshare";
    public static final String FIELD_DEFAULT_RULE = "defaultrule";

    public static final String FIELD_BASE_DATA = "basedata";
    public static final String FIELD_UPDATE_STATUS = "upgradestatus";
    public static final String FIELD_SYNC_DATA = "issyncdata";
    public static final String FIELD_SYNC_ALL_FIELD = "synallfield";
    public static final String FIELD_CHECK_STATUS = "checkstatus";
    public static final String FIELD_SOLIDIFY_OBJ = "solidifyobj";

    public static final String SUFFIX_USE_RANGE = "_U";
    public static final String SUFFIX_USE_REG = "UseReg";
    public static final String SUFFIX_USE_EXC = "Exc";

    /**
     * Control-strategy codes are kept as strings, so comparisons against them must use string
     * equality rather than numeric values.
     */
    public static final String CTRL_STRATEGY_CU_ASSIGN = "1";
    public static final String CTRL_STRATEGY_CU_FREE_ASSIGN = "2";
    public static final String CTRL_STRATEGY_OU_ASSIGN = "3";
    public static final String CTRL_STRATEGY_OU_FREE_ASSIGN = "4";
    public static final String CTRL_STRATEGY_GLOBAL_SHARE = "5";
    public static final String CTRL_STRATEGY_CU_SHARE = "6";
    public static final String CTRL_STRATEGY_PRIVATE = "7";

    public static final String VER_DATE = "2021-11-18";
    public static final String VER_NUMBER = "6.0";

    public static final char SQL_PARAM_SEPARATOR = ',';
    public static final String SQL_PARAM_PLACEHOLDER = "?";
    /**
     * Default returned by getBatchMax when the system property is absent, blank or not an integer.
     */
    public static final Integer BATCH_MAX = 1000;

    /**
     * Evaluates to 86400.
     */
    public static final int BIT_CACHE_TIME_OUT = 24 * 60 * 60;
    public static final String BIT_CACHE_UPDATE_LOCK_KEY = "bd_cache_update";
	/**
	 * 组织间引用关系表的标识后缀
	 */
    public static final String BASE_DATA_USE_REL_TABLE_SUFFIX = "_bit";
	/**
	 * 数据已更新的状态
	 */
    public static final String UPDATE_STATUS_UPDATE = "2";


    public static final String SUBMIT_WITH_NEW_DATA = "new_submit";

	/**
	 * 导入方式标记
	 */
    public static final String IMPORT_TYPE_KEY = "importtype";

	/**
	 * 导入数据属性
	 */
    public static final String IMPORT_DATA_PROP = "importprop";
    
    public static final String IMPORT_TYPE_NEW = "new";
    public static final String IMPORT_TYPE_OVERRIDE = "override";
    public static final String IMPORT_TYPE_OVERRIDE_NEW = "overridenew";

	/**
	 * 下面两个变量代表组织控制公共查询的控制条件是否开启, 以及开启后的过滤条件. 过滤条件的格式为字符串化的fliter json串
	 */
	public static final String CACHE_IS_COMMON_SEARCH = "bd_list_common_search";
	public static final String CACHE_COMMON_SEARCH_FILTER = "bd_list_common_search_filter";
	/**
	 * 当前用户是否使用了默认使用组织过滤条件控制
	 */
	public static final String CACHE_USE_FILTER_DEFAULT = "bd_use_filter_default";

	/**
	 * 所有的使用默认使用组织过滤条件均成功
	 */
	public static final String CACHE_RM_DEFAULT_SUCCESS = "bd_rm_default_success";
	/**
	 * "业务参数侦听"  存放客户自定义参数的前缀
	 */
	public static final String KEY_CUSTOM_PARAM_PREFIX = "CTRL_OP_";

	public static final int DYN_LOAD_MAX_SIZE = 100000;

	public static final String KEY_ASSIGN_QUERY_MAX_SIZE = "assign_query_max_size";

    /**
     * 获取当前系统允许一次查询的批量大小
     * */
    public static int getBatchMax() {
        // The property is read on every call, so a change takes effect at once; a parsed zero or
        // negative value is returned as is, unlike getOpBatchSize.
        String batchProp = System.getProperty("bd_ser_batch_max");
        if (StringUtils.isBlank(batchProp)) {
            return BATCH_MAX;
        } else {
            try {
                // For example "500" yields 500, while "abc" throws NumberFormatException and
                // yields 1000.
                return Integer.parseInt(batchProp);
            } catch (NumberFormatException e) {
            	LOGGER.info("ignore exception");
                return BATCH_MAX;
            }
        }
    }

    /**
     * 生成基础资料秒级锁的key
     * @param code 基础资料对象标识
     * @return 锁key
     * */
    public static String getBaseDataUnifiedLockKey(String code) {
        // The key is scoped by the current account, so code x under account 42 gives "bd_x_42" and
        // the same code under another account does not collide; a current RequestContext is
        // required.
        return String.format("bd_%s_%s", code, RequestContext.get().getAccountId());
    }
    
    /**
     * Resolves an operation's display name from entity metadata, returning op itself when the
     * entity name is blank, the lookup throws, the name is not a map, or it has no zh_CN entry.
     */
    public static String getOpName(String dataEntityName,String op){
    	if(StringUtils.isBlank(dataEntityName)){
    		return op;
    	}
    	try{
    		Map<String, Object> operatonSetting = EntityMetadataCache.getDataEntityOperate(dataEntityName, op);
    		Object object = operatonSetting.get("name");
    		// The name is expected as a locale-keyed map, and only the zh_CN entry is read; any
    		// other type falls through to returning op.
    		if(object instanceof Map) {
    			Map<Object, Object> opName = (Map<Object, Object>) object; 
    			Object localeName = opName.get("zh_CN");//取简体中文国际化值
    			return  null == localeName ? op : localeName.toString();
    		}
    	}catch(Exception e){
    		LOGGER.error(e);
    	}
    	return op;
    }

    /**
     * A new-version assign reads the bit-assign key with a default of 10,000,000; otherwise the
     * legacy key applies with a default of 500,000.
     */
    public static int getAssignBatchSize(boolean newVersion) {
        String key;
		int defaultValue;
		if (newVersion) {
			key = "ctrl_bitassign_batch_size";
			defaultValue = 10000000;
		} else {
			key = "ctrl_assign_batch_size";
			defaultValue = 500000;
		}
        return getOpBatchSize(key, defaultValue);
    }

    public static int getCancelAssignBatchSize() {
        return getOpBatchSize("ctrl_unassign_batch_size", 10000000);
    }

    public static int getChangeStrategyBatchSize() {
    	return getOpBatchSize("ctrl_strategy_batch_size", 100000);
    }

    /**
     * Each of these getters pairs its own parameter key with its own default and shares the same
     * fallback rules in getOpBatchSize.
     */
    public static int getDrmBatchSize() {
        return getOpBatchSize("ctrl_drm_batch_size", 100000);
    }
    public static int getIndividualizeBatchSize() {
        return getOpBatchSize("indiv_batch_size", 20000);
    }

    /**
	 * 批量操作数据量超出上限时是否终止操作
	 */
    public static boolean isOpTerminationOverLimit() {
		// A missing parameter means false, and Boolean.parseBoolean treats anything other than
		// "true" in any case as false.
		Object object = getAppParameter("ctrl_op_stop_over_limit");
		return null != object && Boolean.parseBoolean(object.toString());
    }

	/**
	 * 是否开启强控模式。
	 */
	public static boolean isStrongControlMode(String bizAppId) {
		// strictmode is matched with Objects.equals against the strings "1" and "2", so a
		// non-string value never matches and the method returns false.
		Object strictmode = getAppParameter("datarule_strictmode");
		// The filter is built before the branch but is used only in modes 1 and 2, to look up
		// bizAppId in the form field of the whitelist or blacklist.
		QFilter filter = new QFilter("form", "=", bizAppId);
		if (Objects.equals("1", strictmode)) {
			// 启用权限增强，则白名单中有的对象不需要增强，反之，则需要增强
			return null == BusinessDataServiceHelper.loadSingleFromCache("perm_drctrl_whitelist", "id", new QFilter[]{filter});
		} else if (Objects.equals("2", strictmode)) {
			// 启用权限减弱，则黑名单中有的对象需要减弱，反之，则不用减弱
			return null != BusinessDataServiceHelper.loadSingleFromCache("perm_drctrl_blacklist", "id", new QFilter[]{filter});
		}
		return false;
	}

    /**
     * For example "2000" yields 2000, "0" or "-5" yields defaultValue, and "abc" logs the parse
     * error and yields defaultValue.
     */
    private static int getOpBatchSize(String key, int defaultValue) {
		try {
			Object object = getAppParameter(key);
			if (null == object) {
				return defaultValue;
			}
			int size = Integer.parseInt(object.toString());
			return size <= 0 ? defaultValue : size;
		} catch (Exception e) {
			LOGGER.error(e);
			return defaultValue;
		}
	}

	/**
	 * A new AppParam is built on each call with a fixed app id and view type, the root org id and
	 * account book 0, and the value is read through the parameter cache.
	 */
	private static Object getAppParameter(String key) {
		AppParam appParam = new AppParam();
		appParam.setAppId("83bfebc8000037ac");
		appParam.setViewType("15");
		IParameterHelperService service = (IParameterHelperService)ServiceSvcFactory.getService(IParameterHelperService.class);
		appParam.setOrgId(service.getParamRootOrgId()); // 参数级别为全局级
		appParam.setActBookId(0L);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
	}

	/**
	 * 是否检查已删除组织
	 */
	public static boolean isCheckDelOpOrg() {
		// A missing parameter defaults to true, so the check stays on unless the value is present
		// and parses as something other than "true".
		Object object = getAppParameter("ctrl_op_del_check_org");
		if (null == object) {
			return true;
		}
		return Boolean.parseBoolean(object.toString());
	}
}
