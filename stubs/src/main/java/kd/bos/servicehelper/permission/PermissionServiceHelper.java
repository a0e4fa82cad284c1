/*
 * Stand-in for the host platform: permission checks, which belong to the sign-in service. This
 * stand-in grants everything: every user is an administrator and holds every permission on all
 * orgs (1 means granted).
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean isAdminUser(long userId) {
        return true;
    }

    public static int checkPermission(long userId, String dimType, Long orgId, String appId, String entity, String permItem) {
        return 1;
    }

    public static int checkPermission(long userId, Long orgId, String appId, String entity, String permItem) {
        return 1;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }
}
