/*
 * Checks whether the selected base-data rows may have their control strategy changed, before a
 * toolbar click goes on. On the first failed check it shows a notification and cancels the
 * BeforeItemClickEvent. The constructor stores the event and view, resolves the entity number and
 * runs init; this must come before validate, which reads entity, numberField and masterIdPropName.
 * validate checks the function permission for the using org and loads the rows. It compares each
 * row with the first row and the using org, then passes the id-to-number map it built to
 * assignValidate, which blocks data that is already assigned.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataChangeCtrlValidator extends AbstractBaseDataValidator {
    private static final Log LOGGER = LogFactory.getLog(BaseDataChangeCtrlValidator.class);
    /**
     * Permission item code for the change-control-strategy operation; validate passes the same
     * literal to checkPermission.
     */
    private static final String BD_CTRL_CHANGE = "/IN0GIK354+3";
    /**
     * Every failed check sets this event's cancel flag, which stops the click.
     */
    private BeforeItemClickEvent event;

    public BaseDataChangeCtrlValidator(BeforeItemClickEvent event, IFormView view) {
        this.event = event;
        this.view = view;
        this.entity = this.getEntityNumber();
        this.init();
    }

    /**
     * Returns without cancelling only when every row passes and assignValidate finds nothing
     * assigned. An id list that matches no rows cancels with no message.
     */
    public void validate(Long useOrgId, List<Long> dataIds) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appId = this.view.getFormShowParameter().getAppId();
        // A result of 0 means no permission for this org, app and entity; any other value lets the
        // checks go on.
        if (PermissionServiceHelper.checkPermission(userId, "DIM_ORG", useOrgId, appId, this.entity, BD_CTRL_CHANGE) == 0) {
            this.view.showErrorNotification(ResManager.loadKDString("您在当前组织没有“变更控制策略”操作的功能权限。", "BaseDataChangeCtrlValidator_1", "bos-bd-business", new Object[0]));
            this.event.setCancel(true);
        } else {
            String selectFields = this.selectFields(Arrays.asList("id", "ctrlstrategy", "createorg"));
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", dataIds)};
            DynamicObjectCollection collection = QueryServiceHelper.query(this.entity, selectFields, filters);
            if (collection.isEmpty()) {
                this.event.setCancel(true);
            } else {
                // The first row's strategy and create org are the reference that every later row
                // is compared against.
                String ctrlStrategy = ((DynamicObject)collection.get(0)).getString("ctrlstrategy");
                Long createOrgId = this.getCreateOrgId((DynamicObject)collection.get(0));
                Map<Long, String> idNumberMap = new HashMap<>(collection.size());
                String createOrgName = this.getCreateOrgName();

                for (DynamicObject dynamicObject : collection) {
                    Long orgId = this.getCreateOrgId(dynamicObject);
                    String number = dynamicObject.getString(this.numberField);
                    String msg;
                    // Each row must be created by the using org; with using org 100 and a row
                    // created by org 200, the row's number and the create-org name are shown and
                    // checking stops.
                    if (!orgId.equals(useOrgId)) {
                        msg = String.format(ResManager.loadKDString("%1$s：“使用组织”与“%2$s”相同时才能变更控制策略。", "BaseDataChangeCtrlValidator_3", "bos-bd-business", new Object[0]), number, createOrgName);
                        this.view.showTipNotification(msg);
                        this.event.setCancel(true);
                        return;
                    }

                    if (!orgId.equals(createOrgId)) {
                        msg = String.format(ResManager.loadKDString("%s相同的数据才能变更控制策略。", "BaseDataChangeCtrlValidator_5", "bos-bd-business", new Object[0]), createOrgName);
                        this.view.showTipNotification(msg);
                        this.event.setCancel(true);
                        return;
                    }

                    String strategy = dynamicObject.getString("ctrlstrategy");
                    // Rows whose strategy differs from the first row's are rejected, so one change
                    // only ever covers rows with a single strategy.
                    if (!ctrlStrategy.equals(strategy)) {
                        msg = ResManager.loadKDString("“控制策略”相同的数据才能变更控制策略。", "BaseDataChangeCtrlValidator_4", "bos-bd-business", new Object[0]);
                        this.view.showTipNotification(msg);
                        this.event.setCancel(true);
                        return;
                    }

                    // A row whose id differs from its master id is a personalized copy; only under
                    // strategy "2" does that cause rejection here.
                    Long masterId = dynamicObject.getLong(this.masterIdPropName);
                    Long dataId = dynamicObject.getLong("id");
                    // Personalized data of the free-assignment strategy cannot be changed
                    if ("2".equals(strategy) && !dataId.equals(masterId)) {
                        msg = String.format(ResManager.loadKDString("%s：自由分配的个性化数据不允许变更控制策略。", "BaseDataChangeCtrlValidator_8", "bos-bd-business", new Object[0]), number);
                        this.view.showTipNotification(msg);
                        this.event.setCancel(true);
                        return;
                    }

                    // Only rows that pass every check are recorded, so assignValidate sees just
                    // validated ids, and its message can show the data number.
                    idNumberMap.put(dataId, number);
                }

                this.assignValidate(useOrgId, ctrlStrategy, idNumberMap);
            }
        }
    }

    /**
     * Asks getAssignDataIds which ids are already assigned to the org under the strategy, passing
     * a new set built from the map keys. A lookup exception is logged and treated as a block, so
     * the event is cancelled rather than allowed through.
     */
    public void assignValidate(Long orgId, String ctrlStrategy, Map<Long, String> idNumberMap) {
        Set<Long> alreadyAssignDataIds;
        try {
            alreadyAssignDataIds = this.getAssignDataIds(this.entity, orgId, ctrlStrategy, new HashSet<>(idNumberMap.keySet()));
        } catch (Exception e) {
            LOGGER.error("从位图数据中获取已分配情况异常", e);
            this.view.showTipNotification(ResManager.loadKDString("查询已分配情况异常，暂时无法进行管控策略变更。", "BaseDataChangeCtrlValidator_7", "bos-bd-business", new Object[0]));
            this.event.setCancel(true);
            return;
        }

        if (!CollectionUtils.isEmpty(alreadyAssignDataIds)) {
            // Only the first id in the set's iteration order is reported, so a single message
            // names one number even when several are assigned.
            Long dataId = new ArrayList<>(alreadyAssignDataIds).get(0);
            String number = idNumberMap.get(dataId);
            String msg = String.format(ResManager.loadKDString("%1$s：数据未分配才能变更控制策略。", "BaseDataChangeCtrlValidator_6", "bos-bd-business", new Object[0]), number);
            this.view.showTipNotification(msg);
            this.event.setCancel(true);
        }
    }
}
