/*
 * Cancels the assignment of base data records to using organizations and returns one result per
 * record or per failure. A public call checks its parameters and then the user's permission,
 * resolves the application id used for the operation log, and hands off to executeTask. Small jobs
 * run directly. Large jobs are split into pages and run while holding a JVM-wide lock, so only one
 * large job runs at a time. Each page goes either to the new-model path (validator, assign
 * service, extension hooks, log, ctsy follow-up) or to BaseDataCancelAdapter. All errors are
 * appended to the instance's shared result list, so one instance serves one call.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.ctsy.service.CtsyCancelAssignService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.internal.BaseDataCancelAdapter;
import kd.bos.bd.validator.BaseDataCancelAssignAPIValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class BaseDataCancelAssignService {

  private static final Log LOGGER = LogFactory.getLog(BaseDataCancelAssignService.class);
  private static final String SYSTEM_TYPE = "bos-bd-business";
  /**
   * Static, so it is shared by every instance in the JVM; executeTask only ever uses tryLock, so a
   * competing large job fails at once instead of waiting.
   */
  private static final ReentrantLock LOCK = new ReentrantLock();
  /**
   * Collects both error entries and paged results; every early return hands back this same list.
   */
  private final List<CancelAssignResult> result;
  private final String entity;
  private final String appId;
  private final Long opOrgId;
  private final Set<Long> dataIds;
  private final Set<Long> orgIds;

  public BaseDataCancelAssignService(String entity, String appId, Long opOrgId, Set<Long> dataIds,
      Set<Long> orgIds) {
    this.result = new ArrayList<>(16);
    this.entity = entity;
    this.appId = appId;
    this.dataIds = dataIds;
    this.opOrgId = opOrgId;
    this.orgIds = orgIds;
  }

  /**
   * 基础资料取消分配的服务接口
   *
   * @return 执行结果
   */
  public List<CancelAssignResult> cancelAssign() {
    // A true return from validateParam means a failure entry was already added to result.
    if (validateParam(entity, appId, opOrgId, dataIds, orgIds)) {
      return result;
    }
    if (!permValidate(entity, appId, opOrgId)) {
      return result;
    }
    // May be null when the entity has no business app number; executeTask still runs with that
    // null value.
    String opLogAppId = getOpLogAppId(entity);
    return executeTask(entity, opLogAppId, opOrgId, dataIds, orgIds);
  }

  /**
   * 旧版取消分配接口，以当前组织作为操作组织
   *
   * @param entityId 实体id
   * @param dataIds  取消分配数据id
   * @param orgIds   使用组织id
   * @return 取消分配结果
   */
  @Deprecated
  public List<CancelAssignResult> cancelAssign(String entityId, Set<Long> dataIds,
      Set<Long> orgIds) {
    // This deprecated overload checks only ids and entity. It skips the appId check, the
    // org-existence check and permValidate, and acts as the request context's current org.
    if (validateParam(entityId, dataIds, orgIds)) {
      return result;
    }
    String opLogAppId = getOpLogAppId(entityId);
    Long currentOrgId = RequestContext.get().getOrgId();
    return executeTask(entityId, opLogAppId, currentOrgId, dataIds, orgIds);
  }

  private List<CancelAssignResult> executeTask(String entityId,
      String appId, Long opOrgId, Set<Long> dataIds, Set<Long> orgIds) {
    // The record is closed by try-with-resources on every exit path, including early error
    // returns.
    try (ObserveRecord record = ObserveReporter.startRecord("bos", entityId,
            "bos_bd_ctrl_unassign", new Date(), new HashMap<>(1))) {
      int cancelAssignBatchSize = BaseDataCommon.getCancelAssignBatchSize();
      // Casting to long before multiplying avoids int overflow; for example, 100000 records times
      // 50000 orgs is 5,000,000,000, which is past the int range.
      long relSize = (long) dataIds.size() * orgIds.size();
      boolean relOverLimit = relSize > cancelAssignBatchSize;

      // When the relation count is over the limit and termination is configured, nothing runs;
      // only a failure entry carrying the limit is returned.
      if (relOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {
        setParamEmptyResult(ResManager.getKDString("BaseDataCancelAssignService_3", SYSTEM_TYPE,
                cancelAssignBatchSize));
        return result;
      }

      boolean isNewModel = BaseDataCommonService.isNewModel(entityId);
      // large tasks are paged and run under the global lock
      boolean isLargeTask = relOverLimit || dataIds.size()
              > 100_000;
      if (!isLargeTask) {
        List<CancelAssignResult> cancelAssignResults =
                executeCancel(entityId, appId, opOrgId, dataIds, orgIds);
        record.setDataCount(relSize);
        // The observe threshold depends on the data model only: 500000 for the new model, 50000
        // otherwise.
        record.setDataCountThreshold(isNewModel ? 500000L : 50000L);
        return cancelAssignResults;
      }

      boolean locked = false;
      try {
        // Non-blocking: if another large job holds the lock, locked stays false and the code falls
        // through to the busy message below.
        locked = LOCK.tryLock();
        if (locked) {
          List<CancelAssignResult> cancelAssignResults =
                  executeCancelAssign(entityId, dataIds, orgIds, appId, opOrgId);
          record.setDataCount(relSize);
          record.setDataCountThreshold(isNewModel ? 500000L : 50000L);
          return cancelAssignResults;
        }
        setParamEmptyResult(
            ResManager.getKDString("BaseDataCancelAssignService_1", SYSTEM_TYPE));
      } catch (Throwable e) {
        // Any Throwable from the paged run is logged and turned into a generic failure entry.
        // Results already added by earlier pages stay in result.
        LOGGER.error("取消分配发生异常，请联系管理员。", e);
        setParamEmptyResult(
            ResManager.getKDString("BaseDataCancelAssignService_2", SYSTEM_TYPE));
      } finally {
        // Unlock only when tryLock succeeded; unlocking a lock this thread does not hold would
        // throw IllegalMonitorStateException.
        if (locked) {
          LOCK.unlock();
        }
      }
    }
    // Reached after a busy-lock or exception outcome; result then holds the failure entry plus any
    // pages that finished.
    return result;
  }

  private String getOpLogAppId(String entityId) {
    String opLogAppId = null;
    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
    String appNumber = mainEntityType.getBizAppNumber();
    if (!StringUtils.isBlank(appNumber)) {
      try {
        // If the app lookup throws, the entity's own app id is used instead.
        opLogAppId = AppMetadataCache.getAppInfo(appNumber).getId();
      } catch (Exception ex) {
        opLogAppId = mainEntityType.getAppId();
      }
    }
    return opLogAppId;
  }

  private List<CancelAssignResult> executeCancelAssign(String entityId, Set<Long> dataIds,
      Set<Long> orgIds, String appId, Long opOrgId) {
    BDCtrlOperateSource sourceType = BDCtrlLogHelper.getLogSourceType();
    int batchSize = BaseDataCommon.getCancelAssignBatchSize();
    // Spreads the batch budget over the orgs. For example, a batch size of 10000 with 3 orgs gives
    // 3333 records per page. With more orgs than the batch size, integer division gives 0, so the
    // page falls back to all records; the result is then capped at 100000.
    int pageSize = batchSize / orgIds.size();
    pageSize = Math.min(pageSize == 0 ? dataIds.size() : pageSize, 100000);
    if (BaseDataCommonService.isTreeType(entityId)) {
      List<TreeNode> nodes = new TreeBaseDataCommonService(entityId)
          .buildTreeNodesById(new ArrayList<>(dataIds));
      Set<Long> pageDataIds = new HashSet<>(16);
      // Each top-level node adds its whole subtree before the size check, so a page can go past
      // pageSize. Pages are only cut between top-level nodes, which keeps a subtree within one
      // call.
      for (TreeNode node : nodes) {
        collectCancelDataIds(node, pageDataIds);
        if (pageDataIds.size() >= pageSize) {
          // Reapplies the source type captured before paging, so every page's log carries the same
          // source.
          BDCtrlLogHelper.setLogSourceType(sourceType);
          result.addAll(executeCancel(entityId, appId, opOrgId, pageDataIds, orgIds));
          pageDataIds = new HashSet<>(16);
        }
      }
      // Flushes the last partial page; it is skipped when the ids ended exactly on a page cut.
      if (!pageDataIds.isEmpty()) {
        BDCtrlLogHelper.setLogSourceType(sourceType);
        result.addAll(executeCancel(entityId, appId, opOrgId, pageDataIds, orgIds));
      }
    } else {
      int size = dataIds.size();
      // Ceiling division. For example, 7000 ids with pageSize 3333 give 3 pages: [0,3333),
      // [3333,6666) and [6666,7000). The last page is trimmed by toIndex.
      int totalPage = size % pageSize > 0 ? size / pageSize + 1 : size / pageSize;
      List<Long> cancelDataIds = new ArrayList<>(dataIds);
      for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
        int fromIndex = (pageNo - 1) * pageSize;
        int toIndex = Math.min(pageNo * pageSize, size);
        Set<Long> values = new HashSet<>(cancelDataIds.subList(fromIndex, toIndex));
        BDCtrlLogHelper.setLogSourceType(sourceType);
        result.addAll(executeCancel(entityId, appId, opOrgId, values, orgIds));
      }
    }
    return result;
  }

  private List<CancelAssignResult> executeCancel(String entityId, String appId, Long opOrgId,
      Set<Long> dataIds, Set<Long> orgIds) {
    // Chooses the implementation per entity model; both paths return their own result list, which
    // callers append to or return.
    if (BaseDataCommonService.isNewModel(entityId)) {
      return executeCancelOnNewModel(entityId, appId, opOrgId, dataIds, orgIds);
    }
    return new BaseDataCancelAdapter(entityId, appId, opOrgId).executeCancel(dataIds, orgIds);
  }

  private List<CancelAssignResult> executeCancelOnNewModel(String entityId, String appId,
      Long opOrgId, Set<Long> dataIds, Set<Long> orgIds) {
    BaseDataCancelAssignAPIValidator validator = new BaseDataCancelAssignAPIValidator(entityId);
    BaseDataAssignService newService = new BaseDataAssignService(entityId);
    // When validation fails, the log is still saved and the validator's failures are returned; no
    // hooks or cancel run.
    if (!validator.validate(dataIds, orgIds)) {
      BDCtrlLogHelper.saveCancelAssignLog(entityId, opOrgId, new ArrayList(dataIds),
          new ArrayList(orgIds), validator.getResult(), null);
      return validator.getResult();
    }
    // getCancelData swaps the map's keys and values and empties its input, so the validator's map
    // is consumed here.
    Map<Long, Set<Long>> cancelData = getCancelData(validator.getCancelData());
    newService.setOpOrgId(opOrgId);
    newService.setAppId(appId);
    List<CancelAssignResult> result = validator.getResult();
    try {
      // Extension hook that runs before unassigning; it may veto the whole operation through
      // isExecute.
      ExtActionInfo extActionInfo =
          BaseDataCancelAdapter.beforeUnAssign(entityId, cancelData, new ArrayList<>(16), result);
      if (!extActionInfo.isExecute()) {
        return result;
      }
      // Swaps the map back to its earlier orientation after the hook. The next line's cancel
      // consumes it, and afterUnAssign receives yet another swapped copy.
      cancelData = getCancelData(cancelData);
      newService.cancelAssign(cancelData);
      BaseDataCancelAdapter.afterUnAssign(entityId, getCancelData(cancelData));
    } catch (Exception e) {
      LOGGER.error("BaseDataCancelAssignService error:", e);
      for (CancelAssignResult car : validator.getResult()) {
        if (car.isSuccess()) {
          car.setSuccess(false);
          car.setErrorMsg(ResManager.getKDString("BaseDataCancelAssignService_2", SYSTEM_TYPE));
        }
      }
    }
    BDCtrlLogHelper.saveCancelAssignLog(entityId, opOrgId, new ArrayList(dataIds),
        new ArrayList(orgIds), validator.getResult(), null);
    // True when at least one result succeeded; the ctsy follow-up runs only in that case.
    boolean isSuccess =
        validator.getResult().stream().filter(CancelAssignResult::isSuccess)
            .map(CancelAssignResult::isSuccess).findAny().orElse(Boolean.FALSE);
    if (isSuccess) {
      try {
        // Runs for the full input id sets, not only the ids that succeeded; failures are only
        // logged.
        new CtsyCancelAssignService(entityId, opOrgId).cancelAssign(dataIds, orgIds);
      } catch (Exception e) {
        LOGGER.error("invoke CtsyCancelAssignService error:", e);
      }
    }
    return validator.getResult();
  }

  /**
   * Depth-first walk that adds the node and all its non-null descendants. Node ids are parsed as
   * Long, so a non-numeric id would throw NumberFormatException.
   */
  private void collectCancelDataIds(TreeNode node, Set<Long> pageDataIds) {
    pageDataIds.add(Long.valueOf(node.getId()));
    List<TreeNode> children = node.getChildren();
    if (CollectionUtils.isEmpty(children)) {
      return;
    }
    for (TreeNode childNode : children) {
      if (null != childNode) {
        collectCancelDataIds(childNode, pageDataIds);
      }
    }
  }

  /**
   * Swaps a map of key to value-set. For example, {A:{1,2}, B:{1}} becomes {1:{A,B}, 2:{A}}. It
   * removes entries from the input while iterating, so the input is always left empty and must
   * support iterator removal.
   */
  private Map<Long, Set<Long>> getCancelData(Map<Long, Set<Long>> cancelData) {
    Map<Long, Set<Long>> result = new HashMap<>(cancelData.size());
    Iterator<Map.Entry<Long, Set<Long>>> iterator = cancelData.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<Long, Set<Long>> next = iterator.next();
      Long key = next.getKey();
      for (Iterator<Long> it = next.getValue().iterator(); it.hasNext(); ) {
        result.computeIfAbsent(it.next(), k -> new HashSet<>()).add(key);
        it.remove();
      }
      iterator.remove();
    }
    return result;
  }

  private boolean validateParam(String entityId, String appId, Long opOrgId, Set<Long> dataIds,
      Set<Long> orgIds) {
    if (validateParam(entityId, dataIds, orgIds)) {
      return true;
    }
    if (StringUtils.isEmpty(appId)) {
      setParamEmptyResult("appId is empty");
      return true;
    }
    // Passes only when the operate org is non-null and exists in bos_org; a null org gets the same
    // "operate org not exist" entry.
    if (null != opOrgId && QueryServiceHelper.exists("bos_org", opOrgId)) {
      return false;
    }
    setParamEmptyResult("operate org not exist");
    return true;
  }

  private boolean validateParam(String entityId, Set<Long> dataIds, Set<Long> orgIds) {
    // Checks run in a fixed order and stop at the first failure, so each call adds at most one
    // message.
    if (CollectionUtils.isEmpty(dataIds)) {
      setParamEmptyResult("dataIds is empty");
      return true;
    }
    if (CollectionUtils.isEmpty(orgIds)) {
      setParamEmptyResult("orgIds is empty");
      return true;
    }
    if (StringUtils.isEmpty(entityId)) {
      setParamEmptyResult("entityId is empty");
      return true;
    }
    return false;
  }

  protected boolean permValidate(String entity, String appId, Long orgId) {
    long userId = RequestContext.get().getCurrUserId();
    // Permission is granted only when checkPermission returns 1 for the current user, the given
    // org, the app, the entity and the fixed permission item id.
    boolean hasCancelAssignPerm = 1 == PermissionServiceHelper
        .checkPermission(userId, orgId, appId, entity, "80513209000000ac");
    if (!hasCancelAssignPerm) {
      // On denial, the message includes the form's localized caption.
      String caption = FormMetadataCache.getFormConfig(entity).getCaption().getLocaleValue();
      setParamEmptyResult(
          ResManager.getKDString("BaseDataCancelAssignService_0", SYSTEM_TYPE, caption));
    }
    return hasCancelAssignPerm;
  }

  /**
   * Despite its name, used for every failure entry: permission denial, busy lock, over-limit and
   * exceptions, not just empty parameters.
   */
  private void setParamEmptyResult(String errorMsg) {
    CancelAssignResult car = new CancelAssignResult();
    car.setSuccess(false);
    car.setErrorMsg(errorMsg);
    result.add(car);
  }
}
