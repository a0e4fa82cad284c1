/*
 * Stand-in for the host platform: the control plug-in an entity names in its default control
 * strategy (bd_bddefctrlstrtgy.plugin). Business checks before assign, cancel and transfer, and
 * notices after them. Every method has a neutral default (nothing refused, nothing done), so a
 * plug-in overrides only what it checks.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBaseDataCtrlPlugin {

    /** Data id to the orgs it may not be assigned to. */
    default Map<Long, List<Long>> assignCheck(List<Long> dataIds, List<Long> orgIds) {
        return new HashMap<>(0);
    }

    /** Data id to org id to the reason it may not be assigned there. */
    default Map<Long, Map<Long, String>> assignCheckWithDetail(List<Long> dataIds, List<Long> orgIds) {
        return new HashMap<>(0);
    }

    /** The (data id, org id) pairs whose assignment may not be cancelled. */
    default List<Long[]> unAssignCheck(List<Long[]> unAssignData) {
        return new ArrayList<>(0);
    }

    /** The (data id, org id, reason) triples whose assignment may not be cancelled. */
    default List<Object[]> unAssignCheckWitchDetail(List<Long[]> unAssignData) {
        return new ArrayList<>(0);
    }

    default void afterUnAssign(String entity, Map<Long, Set<Long>> cancelData) {
    }

    /** Data id to the reason its management right may not pass to the target org. */
    default Map<Long, String> orgPermChangeCheck(List<Long> dataIds, DynamicObject targetOrg) {
        return new HashMap<>(0);
    }

    default void afterPermChangeCheck(List<Long> dataIds) {
    }

    default void afterChangeCtrlStrategy(String entity, List<Long> dataIds, String ctrlStrategy) {
    }

    /** Called for each record an org has just individualized. */
    default void handleModify(DynamicObject data) {
    }

    default void beforeSaveIndividualizeData(String entity, Map<Long, Long> data2CreateOrg, Long useOrgId,
                                             Map<Long, DynamicObject> individualizeData) {
    }

    default void afterSaveIndividualizeData(String entity, Map<Long, Long> data2CreateOrg, Long useOrgId,
                                            Map<Long, DynamicObject> individualizeData) {
    }
}
