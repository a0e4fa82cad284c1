/*
 * Stand-in for the host platform: app ids by app number (metadata/apps.properties). Given the
 * number of an entity instead, it answers with the id of the entity's app, as the module asks it
 * for the app of a business object; null when the number names neither.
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
            try {
                return AppMetadataCache.getAppInfo(EntityMetadataCache.getBizAppNumber(number)).getId();
            } catch (KDBizException neither) {
                return null;
            }
        }
    }
}
