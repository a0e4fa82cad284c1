/*
 * The individualize task on a set above the batch size (the app parameters indiv_batch_size and
 * ctrl_strategy_batch_size set to 2): three records go in two pages, every page is checked before
 * any is written, and the task reports one response.
 */
package kd.bos.bd.task;

import static kd.bos.bd.service.IndividualizeTestData.B;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bd.service.IndividualizeTestData;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Runs LargeIndividualizeTask on three records, with both batch parameters set to 2. A subclass of
 * the task keeps the progress percents and custom-data maps in local lists. setParam writes app
 * parameter rows directly. The after-each hook deletes both rows so later tests get the default
 * sizes. The result is counted by master id and create org through the query service.
 */
class LargeIndividualizeTaskTest {

    private static final String ENTITY = "bdtest_ivtask";

    @BeforeAll
    static void data() {
        IndividualizeTestData.start();
        IndividualizeTestData.strategy(ENTITY, false);
    }

    /**
     * Deletes any row for the key first, so setting a key twice leaves one row; a null value only
     * deletes.
     */
    private static void setParam(String key, String value) {
        DB.execute(DBRoute.base, "delete from t_host_appparam where fkey = ?", new Object[]{key});
        if (value != null) {
            DB.execute(DBRoute.base, "insert into t_host_appparam (fappid, forgid, fkey, fvalue) values (?, ?, ?, ?)",
                    new Object[]{"83bfebc8000037ac", 100000L, key, value});
        }
    }

    @AfterEach
    void resetParams() {
        setParam("indiv_batch_size", null);
        setParam("ctrl_strategy_batch_size", null);
    }

    @Test
    void pagesAboveTheBatchSizeAndReportsOnce() throws Exception {
        // Three records numbered with prefix K; their ids are matched below as master ids.
        List<Long> ids = IndividualizeTestData.records(ENTITY, false, "K", 3, "2");
        setParam("indiv_batch_size", "2");
        setParam("ctrl_strategy_batch_size", "2");
        List<Integer> progress = new ArrayList<>();
        List<Map<String, Object>> notifications = new ArrayList<>();
        LargeIndividualizeTask task = new LargeIndividualizeTask() {
            @Override
            public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
                progress.add(percent);
            }

            @Override
            public void feedbackCustomdata(Map<String, Object> customData) {
                notifications.add(customData);
            }
        };
        Map<String, Object> params = new HashMap<>();
        params.put("entity", ENTITY);
        params.put("opOrgId", B);
        params.put("appId", "bd");
        // Here dataIds is JSON array text, such as [1,2,3].
        params.put("dataIds", JSON.toJSONString(ids));
        task.execute(RequestContext.get(), params);

        // Five reports ending at 100, and only one notification after all pages rather than one
        // per page.
        assertEquals(List.of(5, 10, 20, 60, 100), progress);
        assertEquals(1, notifications.size());
        // The response is JSON text inside the custom-data map, so it is cast and parsed before
        // success is read.
        String response = (String) notifications.get(0).get("response");
        assertTrue(JSON.parseObject(response).getBooleanValue("success"), response);
        // Each of the three masters now has a copy created by B, which needs both pages (2 + 1) to
        // have been written.
        assertEquals(3, QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("masterid", "in", ids),
                new QFilter("createorg", "=", B)}).size());
    }
}
