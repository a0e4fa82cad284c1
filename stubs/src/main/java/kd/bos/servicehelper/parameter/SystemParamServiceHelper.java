/*
 * Stand-in for the host platform: app parameters, read from the settings table t_host_appparam
 * (fappid, forgid, fkey, fvalue), one row per app, org and key, that Host creates at start. A run
 * sets a parameter by putting a row there.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** The parameter's value, or null when none is set. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return DB.query(DBRoute.base, "select fvalue from t_host_appparam where fappid = ? and forgid = ? and fkey = ?",
                new Object[]{param.getAppId(), param.getOrgId(), key}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
