/*
 * Runs as a scheduled job that builds index and bit data for every default control strategy record
 * still pending upgrade, then switches its own schedule off. If the tenant check fails or nothing
 * is pending, it also marks every strategy record's check status as passed in one SQL update. It
 * then evicts the cached bd_bddefctrlstrtgy entities, because that update bypasses the ORM. When
 * records were processed, only the schedule is reset, so their check status stays as the upgrade
 * service leaves it.
 */
package kd.bos.bd.task;

import java.util.Date;
import java.util.Map;

import kd.bos.bd.service.BaseDataAutoUpgradeService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 针对宇宙版本， 资料模型自动升级
 *
 */
public class BaseDataAutoUpgradeTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(BaseDataAutoUpgradeTask.class);
	
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    	// Tenants failing this feature check skip the upgrade entirely, but the schedule is still
    	// stopped and every check is still marked passed.
    	if (!BaseDataCommonService.isNewTenantByFeatureOfCosmic("6.0")) {
    		updateTaskCycleAndCheckStatus();
    		return;
    	}
        QFilter[] filters = new QFilter[] {
        		new QFilter("upgradestatus", "!=", "2"),
        		new QFilter("checkstatus", "=", false)
        };
        // 查询出还未升级且未通过校验的资料模型
        DynamicObjectCollection collection = QueryServiceHelper.query("bd_bddefctrlstrtgy",
                "basedataid", filters);
        // Pending means upgradestatus is not "2" and checkstatus is false; with no such rows there
        // is nothing to upgrade.
        if (collection.isEmpty()) {
        	updateTaskCycleAndCheckStatus();
        	return;
        }
        
        
        BaseDataAutoUpgradeService service = new BaseDataAutoUpgradeService();
        for (DynamicObject data : collection) {
        	// Failures are logged per entity, so one bad record does not stop the others from
        	// being upgraded.
        	try {
        		service.generateIndexAndFillBit(data.getString("basedataid"));
        	} catch (Exception e) {
        		LOGGER.error(e);
        	}
        }
        // Only the schedule is reset on this path; check status is not forced to passed for the
        // records just processed.
        updateTaskCycle();
    }
    
    private void updateTaskCycleAndCheckStatus() {
		updateTaskCycle();
		// 更新所有的checkstatus为通过
        DB.execute(DBRoute.base, "update T_BD_DefaultCtrlStrategy set fcheckstatus = '1', fmodifytime = ?;", new Object[] {new Date()});    		
		// Evicting this type's cache is needed because the update above writes the table directly;
		// otherwise cached records would keep the old check status.
		DynamicObjectType dt = (DynamicObjectType) EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
		cacheManager.removeByDt();		
    }
    
    /**
     * Sets the fixed schedule row to non-repeating with status '0', so the job does not fire again
     * on its own after this pass.
     */
    private void updateTaskCycle() {
    	// 重置执行周期为不循环
    	DB.execute(DBRoute.base, "UPDATE T_SCH_SCHEDULE SET FREPEATMODE = 'n', FSTATUS = '0' WHERE FID = '31G7/04245HL';");    	
    }
}
