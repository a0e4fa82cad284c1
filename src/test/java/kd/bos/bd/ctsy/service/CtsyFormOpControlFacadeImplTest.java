/*
 * The form host runs a save of a record through its lifecycle facades, where the module's
 * CtsyFormOpControlFacadeImpl stops it on a sub-tenant for an entity under base-data control (with
 * no sync record left, as after a successful sync), and lets it through on the group tenant, for an
 * entity without control, and for operations in its release list.
 */
package kd.bos.bd.ctsy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.TestData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs real form operations on the entity bd_ctsyoptest under two account ids and checks whether
 * the save goes through. Before each test putTenants saves a tenant of type "1" and one of type
 * "2" and switches the context to the child account. clear then restores the saved context and
 * deletes the tenants, the entity's control strategies and its records, so no test sees another's
 * data. The proxied IFormView collects each tip it is shown, which lets a test compare the
 * operation's message with what the user would see.
 */
class CtsyFormOpControlFacadeImplTest {

    private static final String ENTITY = "bd_ctsyoptest";
    private static final String CHILD = "ctsy_test_child";
    private static final String GROUP = "ctsy_test_group";
    private static final long VIEW = 8501L;

    /**
     * Filled by the view proxy below; JUnit creates a new instance for each test method, so each
     * test starts with an empty list.
     */
    private final List<String> tips = new ArrayList<>();
    /** A view that records its tips (whatever else the view offers stays unused). */
    private final IFormView view = (IFormView) Proxy.newProxyInstance(IFormView.class.getClassLoader(),
            new Class<?>[]{IFormView.class}, (proxy, method, args) -> {
                // Only showTipNotification is recorded; the handler returns null for every method,
                // so only calls that accept a null result work against this view.
                if ("showTipNotification".equals(method.getName())) {
                    tips.add((String) args[0]);
                }
                return null;
            });
    /**
     * The caller's context, restored in clear because asAccount installs a different context
     * object.
     */
    private RequestContext saved;

    @BeforeAll
    static void start() {
        TestData.start(VIEW, new long[]{8510L, 0L, 1L});
    }

    @BeforeEach
    void putTenants() {
        saved = RequestContext.get();
        // Both tenants are saved before the account switch, so saves run as the child account
        // unless a test calls asAccount(GROUP).
        SaveServiceHelper.save(new DynamicObject[]{tenant("T-GROUP", GROUP, "1"), tenant("T-CHILD", CHILD, "2")});
        asAccount(CHILD);
    }

    @AfterEach
    void clear() {
        RequestContext.set(saved);
        DeleteServiceHelper.delete("ctsy_tenant", new QFilter("accountid", "in", new String[]{GROUP, CHILD}).toArray());
        DeleteServiceHelper.delete("bd_bddefctrlstrtgy", new QFilter("basedataid", "=", ENTITY).toArray());
        // Deletes every record with a positive id, which covers each number saved by the tests.
        DeleteServiceHelper.delete(ENTITY, new QFilter("id", ">", 0L).toArray());
    }

    @Test
    void stopsSaveOfControlledEntityOnSubTenant() {
        // Control exists only after this call; without it a save by the child account passes, as
        // N-2 shows in the next test.
        TestData.strategy(VIEW, ENTITY, "5", true, null);
        OperationResult result = save("N-1");
        assertFalse(result.isSuccess());
        assertEquals(1, tips.size());
        // The refusal reaches the user once, as a tip with the same text as the operation result.
        assertEquals(tips.get(0), result.getMessage());
        // N-1 is not stored, so the save was stopped before the record was written.
        assertFalse(QueryServiceHelper.exists(ENTITY, new QFilter("number", "=", "N-1").toArray()));
        // 放行的操作不受管控
        assertTrue(new Modify().setContext(ENTITY, "modify", view).invokeOperation().isSuccess());
    }

    @Test
    void savesOnGroupTenantOrWithoutControl() {
        // N-2 is saved before any strategy exists, so it passes as the child account; N-3 passes
        // under control because the account is by then the group's.
        assertTrue(save("N-2").isSuccess());
        TestData.strategy(VIEW, ENTITY, "5", true, null);
        asAccount(GROUP);
        assertTrue(save("N-3").isSuccess());
        assertTrue(QueryServiceHelper.exists(ENTITY, new QFilter("number", "in", new String[]{"N-2", "N-3"}).toArray()));
        assertTrue(tips.isEmpty());
    }

    private OperationResult save(String number) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        data.set("number", number);
        // The save goes through FormOperate with the proxied view, so a tip raised by the control
        // lands in tips.
        return new FormOperate().setContext(ENTITY, "save", view, data).invokeOperation();
    }

    private static DynamicObject tenant(String number, String accountId, String type) {
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
        tenant.set("number", number);
        tenant.set("accountid", accountId);
        tenant.set("tenanttype", type);
        tenant.set("enable", true);
        return tenant;
    }

    private static void asAccount(String accountId) {
        // The current context is copied, not changed in place, so the object kept in saved still
        // holds the original account id for clear to restore.
        RequestContext context = RequestContext.get().copy();
        context.setAccountId(accountId);
        RequestContext.set(context);
    }
}
