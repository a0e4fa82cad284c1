/*
 * Stand-in for the host platform: the apps, from metadata/apps.properties (app number = app id).
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.exception.KDBizException;

public final class AppMetadataCache {

    private static final Properties APPS = new Properties();

    static {
        try (InputStream in = AppMetadataCache.class.getResourceAsStream("/metadata/apps.properties")) {
            if (in != null) {
                APPS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        String id = APPS.getProperty(appNumber);
        if (id == null) {
            throw new KDBizException("app not found: " + appNumber);
        }
        return new AppInfo(id);
    }
}
