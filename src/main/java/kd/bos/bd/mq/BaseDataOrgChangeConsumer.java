/*
 * Consumes organization-change messages whose body is a Long batch id. onMessage reads that
 * batch's pending view and org rows, groups org ids by view id, and passes them to consumer for
 * auto-assignment and then control-unit cleanup. It then deletes the batch rows and acks, and any
 * Throwable denies the message instead. autoAssignData finds the entities that have auto-assign on
 * in the affected views, groups them by app, dispatches one realtime job per app and notifies the
 * current user. A static upgrade flag makes updatingCheck throw ForceStopException, which halts
 * processing while the system is upgrading.
 */
package kd.bos.bd.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.sdk.annotation.SdkInternal;

/**
 * 组织变更管控消息消费者
 *
 */
@SdkInternal
public class BaseDataOrgChangeConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(BaseDataOrgChangeConsumer.class);

    /**
     * 系统类型
     */
    private final static String SYSTEM_TYPE = "bos-bd-business";

    /**
     * 系统升级标识
     */
    private static final String SYS_PORTAL_IS_UPDATING = "sys.portal.isUpdating";

    /**
     * Seeded from the system property when the class loads. The observer registered below re-reads
     * the property on every change, so each updatingCheck sees the current upgrade state.
     */
    private static boolean isUpgraded = Boolean.parseBoolean(System.getProperty(SYS_PORTAL_IS_UPDATING));

    static {
        ConfigurationUtil.observeChange(SYS_PORTAL_IS_UPDATING,
                (key, newValue) -> isUpgraded = Boolean.parseBoolean(System.getProperty(SYS_PORTAL_IS_UPDATING)));
    }

    /***
     * 组织变更管控策略消息消费者
     *
     * @param body         消息体，表示当前业务消息的ID
     * @param mqMsgId      表示当前业务消息实体Id，消息队列实例ID
     * @param resend       是否是重投消息
     * @param acker        消息确认接口
     */
    @Override
    public void onMessage(Object body, String mqMsgId, boolean resend, MessageAcker acker) {
        try {
            Map<Long, Set<Long>> viewOrgMap = new HashMap<>(16);
            // The body must be a Long. Any other type throws ClassCastException, which the catch
            // turns into a deny.
            Long bid = (Long) body;
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fviewid, forgid from t_bd_org_change_msg where", new Object[0])
                    .append("fbid = ?", new Object[]{bid})
                    .append("and", new Object[0])
                    .append("fstatus = ?", new Object[]{"0"});
            try (DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.basedata, sqlBuilder)) {
                // Groups org ids under their view id. For example, rows (v1,o1), (v1,o2) and
                // (v2,o3) give {v1:[o1,o2], v2:[o3]}, and a repeated pair collapses in the set.
                ds.forEach(r -> viewOrgMap.computeIfAbsent(r.getLong("fviewid"), k -> new HashSet<>(16))
                        .add(r.getLong("forgid")));
            }
            // When there are no pending rows, processing is skipped, but the batch rows are still
            // deleted and the message is acked.
            if (!viewOrgMap.isEmpty()) {
                consumer(viewOrgMap);
            }
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("delete from t_bd_org_change_msg where", new Object[0])
                    .append("fbid = ?", new Object[]{bid});
            // The delete runs only after consumer returns, so any exception before this point
            // leaves the batch rows in place and the message is denied.
            DB.execute(DBRoute.basedata, sqlBuilder);
            acker.ack(mqMsgId);
        } catch (Throwable e) {
            acker.deny(mqMsgId);
            logger.error(String.format("组织变更管控消息消费失败，失败的业务消息ID为【%s】。", String.valueOf(body)), e);
        }
    }

    /**
     * Auto-assignment always runs before control-unit cleanup. An upgrade check comes first and is
     * repeated before each view's cleanup, so an upgrade that starts midway stops the work between
     * views.
     */
    private void consumer(Map<Long, Set<Long>> viewOrgMap) {
        // 系统升级时停掉后续流程，为系统升级为成功而考虑。
        updatingCheck();
        // 开始处理自动分配数据
        autoAssignData(viewOrgMap);
        logger.info("【事件订阅】开始afterSetCtrlUintHandle处理设置为管控单元后清除分配数据的操作");
        for (Map.Entry<Long, Set<Long>> entry : viewOrgMap.entrySet()) {
            // afterSetCtrlUintHandle takes the view id and org ids as strings, so the Long values
            // are converted here.
            List<String> orgIds = entry.getValue().stream().map(Object::toString).collect(Collectors.toList());
            // 循环执行前检查一下升级的情况，循环次数较多的情况下，为系统升级成功考虑
            updatingCheck();
            // A failure for one view is only logged and the loop moves on to the next view, so it
            // neither stops the other views nor denies the message.
            try {
                BaseDataServiceHelper.afterSetCtrlUintHandle(entry.getKey().toString(), orgIds);
            } catch (Exception e) {
                logger.error("设置为管控单元后清除分配数据的操作异常", e);
            }
        }
        logger.info("【事件订阅】完成afterSetCtrlUintHandle处理设置为管控单元后清除分配数据的操作");
    }

    /**
     * Throws when the upgrade flag is set. Callers let it propagate to onMessage, which denies the
     * message.
     */
    private void updatingCheck() {
        if (isUpgraded) {
            ForceStopException ex = new ForceStopException();
            logger.error("系统正在升级中，暂时不处理组织变更时管控数据的消费。", ex);
            throw ex;
        }
    }


    /**
     * Reads the control strategies whose ctrlview is one of the changed views and whose autoassign
     * is true. It collects an entity-to-view map, the entity names and the distinct view names.
     */
    private void autoAssignData(Map<Long, Set<Long>> viewOrgMap) {

        // 没有组织视图时不处理
        if (CollectionUtils.isEmpty(viewOrgMap)) {
            return;
        }

        try {
            // 获取自动分配的基础资料实体ID与组织的视图ID
            StringJoiner entityNameJoiner = new StringJoiner("，");
            Set<String> viewNames = new HashSet<>(16);
            Map<String, Long> entityViewMap = new HashMap<>(viewOrgMap.size());
            QFilter[] filters = new QFilter[]{new QFilter("ctrlview", "in", viewOrgMap.keySet()),
                    new QFilter("autoassign", "=", Boolean.TRUE)};
            String fields = "basedataid.id, basedataid.name, ctrlview.id, ctrlview.name";
            try (DataSet ds = QueryServiceHelper
                    .queryDataSet(getClass().getName(), "bd_bddefctrlstrtgy", fields, filters, "", -1)) {
                for (Row row : ds) {
                    // If the same entity appears in more than one row, the view from the later row
                    // replaces the earlier one.
                    entityViewMap.put(row.getString("basedataid.id"), row.getLong("ctrlview.id"));
                    entityNameJoiner.add(row.getString("basedataid.name"));
                    viewNames.add(row.getString("ctrlview.name"));
                }
            }
            // 如果存在自动分配的情况启动自动分配任务，否则不用处理
            if (!entityViewMap.isEmpty()) {
                // 系统升级检查
                updatingCheck();
                // 获取实体所在的应用
                Map<String, Set<String>> appEntityMap = getAppEntityMap(entityViewMap);
                // 按照应用分发任务
                sendAutoAssignTask(viewOrgMap, entityViewMap, appEntityMap);

                // The view count comes from distinct view names and the entity count from distinct
                // entity ids. The joined name strings, separated by a full-width comma, fill the
                // message text.
                sendAutoAssignMessage(viewNames.size(), entityViewMap.size(), entityNameJoiner.toString(), String.join("，", viewNames));
            }
        } catch (ForceStopException e) {
            throw e;
        } catch (Exception e) {
            logger.error("组织调整开启自动分配基础资料大任务发生异常...", e);
        }
    }

    /**
     * Groups entities by the app number that MetadataService returns for each one. An entity with
     * no app is logged and left out, so no job is created for it.
     */
    private Map<String, Set<String>> getAppEntityMap(Map<String, Long> entityViewMap) {

        Map<String, Set<String>> appEntityMap = new HashMap<>(16);
        MetadataService service = ServiceFactory.getService(MetadataService.class);
        Map<String, String> entityAppMap = service.getAppNumberByEntityNumbers(new ArrayList<>(entityViewMap.keySet()));
        for (String entity : entityViewMap.keySet()) {
            String appId = entityAppMap.get(entity);
            if (StringUtils.isEmpty(appId)) {
                logger.error(String.format("实体%s对应的应用ID不存在，不处理该实体的自动分配任务.", entity));
                continue;
            }
            appEntityMap.computeIfAbsent(appId, k -> new HashSet<>(16)).add(entity);
        }
        return appEntityMap;
    }

    /**
     * Creates one job per app holding only that app's entities and the org sets of the views they
     * use. For example, app A with e1→v1 and e2→v1 gets evMap {e1:v1, e2:v1} and voMap {v1: orgs
     * of v1}.
     */
    private void sendAutoAssignTask(Map<Long, Set<Long>> viewOrgMap, Map<String, Long> entityViewMap, Map<String, Set<String>> appEntityMap) {
        for (Map.Entry<String, Set<String>> entry : appEntityMap.entrySet()) {
            Map<String, Long> evMap = new HashMap<>(16);
            Map<Long, Set<Long>> voMap = new HashMap<>(16);
            for (String entity : entry.getValue()) {
                Long viewId = entityViewMap.get(entity);
                evMap.put(entity, viewId);
                if (!voMap.containsKey(viewId)) {
                    voMap.put(viewId, viewOrgMap.get(viewId));
                }
            }
            dispatch(createRuntimeJob(voMap, evMap, entry.getKey()));
        }
    }

    /**
     * Dispatches the job through the schedule service. If the task client does not already know
     * the returned task id, it also registers the progress form and runs a
     * BackgroundTaskSubscriber on the base-data pool under CTRL_AUTO_ASSIGN_TASK.
     */
    private void dispatch(JobInfo job) {
        // 使用典型任务调度器实时调度执行任务
        JobFormInfo jobFormInfo = new JobFormInfo(job);
        // 任务执行进度展现页面标题
        jobFormInfo.setCaption(ResManager.loadKDString("任务执行进度", "BaseDataOrgChangeConsumer_4", SYSTEM_TYPE));
        // 设置任务可以在后台运行
        jobFormInfo.setCanBackground(true);
        // 设置任务提交后可以停止
        jobFormInfo.setCanStop(true);

        // 业务数据参数
        Map<String, Object> params = new HashMap<>(1);
        params.put("task_source", "event_org_save");
        jobFormInfo.setParams(params);
        // 点击后事件处理类
        jobFormInfo.setClickClassName("kd.bos.bd.task.AutoAssignTaskClick");
        // Dispatch happens before the existence check, so the job is scheduled whether or not a
        // subscriber is added.
        String taskId = ScheduleServiceHelper.dispatch(job);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (!TaskClientProxy.isExistTask(taskId)) {
            TaskClientProxy.addTask(jobFormInfo, taskInfo, null);
            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo,
                    taskId);
            BaseDataThreadPools.execute(subscriber, BaseDataTaskType.CTRL_AUTO_ASSIGN_TASK);
        }
    }


    /**
     * Builds a realtime job that runs as the current user and language, with a random UUID as its
     * id. The view-org and entity-view maps travel as JSON strings in the params for the task
     * class named here.
     */
    private JobInfo createRuntimeJob(Map<Long, Set<Long>> viewOrgMap, Map<String, Long> entityViewMap, String appId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(
                ResManager.loadKDString("组织更新，自动分配关联受控资料任务", "BaseDataOrgChangeConsumer_2", SYSTEM_TYPE));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByLang(Lang.get());
        // 配置任务执行的类
        jobInfo.setTaskClassname("kd.bos.bd.task.AutoAssignJobTask");

        // 业务数据参数
        Map<String, Object> params = new HashMap<>(1);
        params.put("task_source", "event_org_save");
        params.put("task_view_org", SerializationUtils.toJsonString(viewOrgMap));
        params.put("task_entity_view", SerializationUtils.toJsonString(entityViewMap));
        jobInfo.setParams(params);
        return jobInfo;
    }

    /**
     * Sends one notice in which the current user is both sender and recipient. Failures are logged
     * and swallowed, so they cannot affect the jobs already dispatched.
     */
    private void sendAutoAssignMessage(int viewSize, int entitySize, String entityName, String viewName) {
        try {
            // 给当前用户发消息&业务留痕
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setType("message");
            //通知·标题
            String title = ResManager.loadKDString("基础资料自动分配通知", "BaseDataOrgChangeConsumer_0", SYSTEM_TYPE);
            messageInfo.setMessageTitle(new LocaleString(title));
            String titleContent = ResManager.loadKDString("自动分配", "BaseDataOrgChangeConsumer_1", SYSTEM_TYPE);
            messageInfo.setMessageTag(new LocaleString(titleContent));
            String content = ResManager.loadKDString("因开启了组织更新自动分配基础资料的控制，本次组织信息更新共涉及【%1$s】%2$s个视图，会触发【%3$s】%4$s个相关联的基础资料类型的自动分配，详细分配结果请查看管控日志。","BaseDataOrgChangeConsumer_3", SYSTEM_TYPE);
            // Arguments follow the placeholders: view names for %1$s, view count for %2$s, entity
            // names for %3$s and entity count for %4$s.
            messageInfo.setMessageContent(new LocaleString(String.format(content, viewName, viewSize, entityName, entitySize)));
            messageInfo.setSenderId(RequestContext.get().getCurrUserId());
            List<Long> userIds = new ArrayList<>(Collections.singletonList(RequestContext.get().getCurrUserId()));
            messageInfo.setUserIds(userIds);
            //关联业务信息
            messageInfo.setEntityNumber("bd_autoassign");
            messageInfo.setNestEntityNumber("bd_autoassign");
            messageInfo.setBizDataId(-1L);
            messageInfo.setNestBillId(-1L);
            messageInfo.setNestBillno("OrgSaveEventBDCtrlServicePlugin");
            IMessageCenterService service = ServiceFactory.getService(IMessageCenterService.class);
            service.batchSendMessages(new ArrayList<>(Collections.singletonList(messageInfo)));
        } catch (Exception e) {
            logger.error("发送消息留痕通知失败，记录一下日志，不能影响自动分配主要流程.", e);
        }
    }

    /**
     * 强制停止
     */
    private static class ForceStopException extends RuntimeException {
    }

}
