/*
 * Stand-in for the host platform: the permission service of the sign-in service. This stand-in
 * grants everything, so no data rule restricts any user (null: no rule).
 */
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

    default QFilter getDataRuleWithoutDim(long userId, String appId, String entity, String permItem, List<Long> orgIds) {
        return null;
    }
}
