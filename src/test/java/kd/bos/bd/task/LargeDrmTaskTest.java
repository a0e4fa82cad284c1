/*
 * The scheduler runs LargeDrmTask on more records than the transfer batch size (1 here): the task
 * validates and transfers them page by page.
 */
package kd.bos.bd.task;

import static kd.bos.bd.service.ControlTestData.A;
import static kd.bos.bd.service.ControlTestData.B;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bd.service.ControlTestData;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks that LargeDrmTask gives every passed record the target create org when a batch size of 1
 * forces one record per page. The batch-size row is written into the app parameter table before
 * the run and deleted in a finally block, so later tests get the default size even if the task
 * throws. The result is read back through the query service by id and create org.
 */
class LargeDrmTaskTest {

    private static final String ENTITY = "bdtest_drmtask";

    @Test
    void transfersPageByPage() throws Exception {
        ControlTestData.start();
        ControlTestData.strategy(ENTITY, true);
        List<Long> ids = ControlTestData.save(ENTITY, true, ControlTestData.record(ENTITY, "K1", "2"),
                ControlTestData.record(ENTITY, "K2", "2"));
        // A batch size of 1 turns the two records into two pages.
        DB.execute(DBRoute.base, "insert into t_host_appparam (fappid, forgid, fkey, fvalue) values (?, ?, ?, ?)",
                new Object[]{"83bfebc8000037ac", 100000L, "ctrl_drm_batch_size", "1"});
        Map<String, Object> params = new HashMap<>();
        params.put("entity", ENTITY);
        params.put("opOrgId", A);
        params.put("appId", "bd");
        params.put("targetOrgId", B);
        // dataIds is the list's toString form, such as [id1, id2].
        params.put("dataIds", ids.toString());
        try {
            new LargeDrmTask().execute(RequestContext.get(), params);
        } finally {
            DB.execute(DBRoute.base, "delete from t_host_appparam where fkey = ?", new Object[]{"ctrl_drm_batch_size"});
        }
        // Both records must now have createorg B; if the second page were skipped, the count would
        // be 1.
        QFilter[] filters = {new QFilter("id", "in", ids), new QFilter("createorg", "=", B)};
        assertEquals(2, QueryServiceHelper.query(ENTITY, "id", filters).size());
    }
}
