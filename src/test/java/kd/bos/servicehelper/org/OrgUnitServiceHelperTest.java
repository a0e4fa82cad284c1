/*
 * The org stand-in on a small tree of view 9001 ("t9001"): 9100 at the root, 9110 and 9120 below
 * it, and the disabled 9111 below 9110.
 */
package kd.bos.servicehelper.org;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Host;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;

class OrgUnitServiceHelperTest {

    @BeforeAll
    static void tree() {
        Host.start();
        DB.execute(DBRoute.base, "insert into t_org_viewschema (fid, fnumber) values (9001, 't9001')");
        long[][] orgs = {{9100, 0, 1}, {9110, 9100, 1}, {9120, 9100, 1}, {9111, 9110, 0}};
        for (long[] org : orgs) {
            DB.execute(DBRoute.base, "insert into t_org_org (fid, fnumber, fname, fenable) values (?, ?, ?, '1')",
                    new Object[]{org[0], "o" + org[0], "o" + org[0]});
            DB.execute(DBRoute.base, "insert into t_org_structure (fid, forgid, fviewid, fparentid, fisctrlunit, fenable)"
                    + " values (?, ?, 9001, ?, '1', ?)", new Object[]{org[0], org[0], org[1], String.valueOf(org[2])});
        }
    }

    @Test
    void superiorsAndSubordinates() {
        assertEquals(List.of(9110L, 9100L), OrgUnitServiceHelper.getAllSuperiorOrgs("t9001", 9111L));
        assertEquals(Map.of(9120L, List.of(9100L), 9100L, List.of()),
                OrgUnitServiceHelper.getAllSuperiorOrgs("t9001", List.of(9120L, 9100L, 1L)));
        assertEquals(List.of(9100L, 9110L, 9120L), OrgUnitServiceHelper.getAllSubordinateOrgs(9001L, List.of(9100L), true, true));
        assertEquals(List.of(9111L), OrgUnitServiceHelper.getAllSubordinateOrgs("t9001", List.of(9110L), false, false));
        assertEquals(Map.of(9110L, 9100L), OrgUnitServiceHelper.getDirectSuperiorOrg("t9001", List.of(9110L, 9100L)));
    }

    @Test
    void treeOfARangeKeepsItsParents() {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(9001L);
        param.setOrgRangeList(List.of(9111L));
        param.setIncludeDisable(true);
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
        assertEquals("9100", root.getId());
        assertEquals(1, root.getChildren().size());
        TreeNode child = root.getChildren().get(0);
        assertEquals("9110", child.getId());
        assertEquals("9111", child.getChildren().get(0).getId());
    }
}
