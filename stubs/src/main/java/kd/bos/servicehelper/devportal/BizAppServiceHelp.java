/*
 * Stand-in for the host platform: app ids by app number (metadata/apps.properties), and the id of
 * the app that an entity or form belongs to; null when the number names no such app or entity.
 */
package kd.bos.servicehelper.devportal;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;

public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    public static String getAppIdByAppNumber(String number) {
        try {
            return AppMetadataCache.getAppInfo(number).getId();
        } catch (KDBizException notAnApp) {
            return null;
        }
    }

    public static String getAppIdByFormNum(String formNumber) {
        try {
            return getAppIdByAppNumber(EntityMetadataCache.getBizAppNumber(formNumber));
        } catch (KDBizException notAnEntity) {
            return null;
        }
    }
}
