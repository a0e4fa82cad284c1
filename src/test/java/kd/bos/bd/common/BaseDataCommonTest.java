/*
 * BaseDataCommon's batch sizes come from the app parameters (t_host_appparam, at the root org):
 * a positive value is taken, anything else gives the default.
 */
package kd.bos.bd.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;

class BaseDataCommonTest {

    @BeforeAll
    static void start() {
        Host.start();
    }

    private static void setParam(String key, String value) {
        DB.execute(DBRoute.base, "delete from t_host_appparam where fkey = ?", new Object[]{key});
        if (value != null) {
            DB.execute(DBRoute.base, "insert into t_host_appparam (fappid, forgid, fkey, fvalue) values (?, ?, ?, ?)",
                    new Object[]{"83bfebc8000037ac", 100000L, key, value});
        }
    }

    @Test
    void batchSizeFromParameterOrDefault() {
        setParam("ctrl_drm_batch_size", "2000");
        assertEquals(2000, BaseDataCommon.getDrmBatchSize());
        setParam("ctrl_drm_batch_size", "0");
        assertEquals(100000, BaseDataCommon.getDrmBatchSize());
        setParam("ctrl_drm_batch_size", null);
    }
}
