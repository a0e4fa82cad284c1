/*
 * Data for the assign tests: view 5001 with control unit 5100 at the root, control units 5110 and
 * 5120 below it, control unit 5111 below 5110, and 5130 below 5100, which is no control unit.
 * Records are created by an org and usable by it: on the old model through a use row, on the new
 * model through its bit.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bd.TestData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class AssignTestData {

    public static final long VIEW = 5001L;
    public static final long A = 5100L;
    public static final long B = 5110L;
    public static final long B1 = 5111L;
    public static final long C = 5120L;
    public static final long D = 5130L;

    private AssignTestData() {
    }

    /** Starts the host and puts the view and its orgs in, once. */
    public static void start() {
        TestData.start(VIEW, new long[]{A, 0L, 1L}, new long[]{B, A, 1L}, new long[]{B1, B, 1L}, new long[]{C, A, 1L},
                new long[]{D, A, 0L});
    }

    /** The entity's default control strategy in view 5001, on the new (bitmap) model or the old one. */
    public static void strategy(String entity, boolean newModel) {
        TestData.strategy(VIEW, entity, "2", newModel, null);
    }

    /** The numbers of the records of the entity (with that number prefix) that the org may use. */
    public static List<String> usable(String entity, long orgId, String prefix) {
        List<String> numbers = new ArrayList<>();
        QFilter[] filters = {new QFilter("number", "like", prefix + "%"), BaseDataServiceHelper.getBaseDataFilter(entity, orgId)};
        QueryServiceHelper.query(entity, "number", filters, "number").forEach(r -> numbers.add(r.getString("number")));
        return numbers;
    }

    /** Sets an app parameter of the base-data app for the run, or removes it (null). */
    public static void param(String key, String value) {
        DB.execute(DBRoute.base, "delete from t_host_appparam where fkey = ?", new Object[]{key});
        if (value != null) {
            DB.execute(DBRoute.base, "insert into t_host_appparam (fappid, forgid, fkey, fvalue) values (?, ?, ?, ?)",
                    new Object[]{"83bfebc8000037ac", 100000L, key, value});
        }
    }
}
