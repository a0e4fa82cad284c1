/*
 * The assignment task as the scheduler runs it, on the selections of two list pages open in the
 * session: above the batch size (ctrl_assign_batch_size set to 2) three records are checked at
 * once and written in two pages, and the task reports one response; a page that is closed fails
 * the task before anything is read.
 */
package kd.bos.bd.task;

import static kd.bos.bd.TestData.record;
import static kd.bos.bd.service.AssignTestData.A;
import static kd.bos.bd.service.AssignTestData.B;
import static kd.bos.bd.service.AssignTestData.C;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bd.TestData;
import kd.bos.bd.service.AssignTestData;
import kd.bos.context.RequestContext;

/**
 * Runs LargeAssignmentTask through an anonymous subclass that keeps every progress percent and
 * every parsed response in lists instead of sending them, so the tests can assert on what the task
 * reports. The entity's data and strategy are built once per class. Each test sets the list-page
 * selections as system properties, and the paged test also sets the batch size. The after-each
 * hook clears all of these so one test's settings don't reach the next. Both tests run with the
 * same parameter map from params().
 */
class LargeAssignmentTaskTest {

    private static final String ENTITY = "bdtest_asgold";

    /**
     * Instance fields, so under JUnit's default per-method lifecycle each test starts with empty
     * lists.
     */
    private final List<Integer> progress = new ArrayList<>();
    private final List<JSONObject> responses = new ArrayList<>();

    @BeforeAll
    static void data() {
        AssignTestData.start();
        AssignTestData.strategy(ENTITY, false);
    }

    @AfterEach
    void reset() {
        // Resets the batch size that the paged test sets to 2.
        AssignTestData.param("ctrl_assign_batch_size", null);
        // The property names follow page.<id>, for the page ids data1 and org1 that params()
        // passes.
        System.clearProperty("page.data1");
        System.clearProperty("page.org1");
    }

    private void run(Map<String, Object> params) {
        // The response arrives as a JSON string under "response" and is parsed here, so tests can
        // read success and errorMsg directly.
        LargeAssignmentTask task = new LargeAssignmentTask() {
            @Override
            public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
                progress.add(percent);
            }

            @Override
            public void feedbackCustomdata(Map<String, Object> customData) {
                responses.add(JSON.parseObject((String) customData.get("response")));
            }
        };
        task.execute(RequestContext.get(), params);
    }

    /**
     * Both page ids are always passed; whether a page has a selection depends only on the system
     * properties a test sets.
     */
    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("entity", ENTITY);
        params.put("assignOrgId", A);
        params.put("appId", "bd");
        params.put("dataListPageId", "data1");
        params.put("orgListPageId", "org1");
        params.put("isValidate", true);
        return params;
    }

    @Test
    void checksAllThenAssignsPageByPage() throws Exception {
        List<Long> ids = TestData.save(ENTITY, false, record(ENTITY, "K1", A, "2"), record(ENTITY, "K2", A, "2"),
                record(ENTITY, "K3", A, "2"));
        // The data page selects all three saved ids as comma-separated text; the org page selects
        // C as the target.
        System.setProperty("page.data1", ids.get(0) + "," + ids.get(1) + "," + ids.get(2));
        System.setProperty("page.org1", String.valueOf(C));
        // With a batch size of 2, the three records are written in two pages: 2, then 1.
        AssignTestData.param("ctrl_assign_batch_size", "2");
        run(params());

        // Four progress reports ending at 100, while the three records still produce only one
        // response below.
        assertEquals(List.of(10, 30, 65, 100), progress);
        assertEquals(1, responses.size());
        assertTrue(responses.get(0).getBooleanValue("success"), responses.get(0).toString());
        // All three K records are now usable by C, so both write pages took effect.
        assertEquals(List.of("K1", "K2", "K3"), AssignTestData.usable(ENTITY, C, "K"));
    }

    @Test
    void closedPageFailsTheTask() throws Exception {
        List<Long> ids = TestData.save(ENTITY, false, record(ENTITY, "Z1", A, "2"));
        // Only the data page is set and page.org1 is left unset, so the org page counts as closed.
        System.setProperty("page.data1", String.valueOf(ids.get(0)));
        run(params());

        assertEquals(1, responses.size());
        assertFalse(responses.get(0).getBooleanValue("success"));
        // A generic failure text telling the user to contact the administrator, rather than the
        // cause.
        assertEquals("分配任务执行失败，请联系管理员。", responses.get(0).getString("errorMsg"));
        // Nothing was assigned, since no Z record is usable by B.
        assertEquals(List.of(), AssignTestData.usable(ENTITY, B, "Z"));
    }
}
