/*
 * Stand-in for the host platform: the org structure, answered by SQL from the org tables: each
 * view's orgs in t_org_structure (forgid, fviewid, fparentid, 0 above a view's root, flongnumber,
 * and whether the org is enabled or frozen in the view: fenable, fisfreeze, '1' or '0'), their
 * names in t_org_org (fid, fname), and the views' numbers in t_org_viewschema (fid, fnumber).
 * Each call reads the view once and walks it in memory. Superiors are listed nearest first.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Host;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** How org long numbers join their levels: with "!", as the module's own code reads them. */
    public static final class OrgSeparation {
        public String getLongNumberSep() {
            return "!";
        }
    }

    /** The orgs of one view, in long-number order. */
    private static final class View {
        final Map<Long, Long> parents = new LinkedHashMap<>();
        final Map<Long, List<Long>> children = new HashMap<>();
        final Map<Long, String> names = new HashMap<>();
        final Set<Long> enabled = new HashSet<>();
        final Set<Long> frozen = new HashSet<>();

        List<Long> superiors(Long orgId) {
            List<Long> superiors = new ArrayList<>();
            Long parent = parents.get(orgId);
            while (parent != null && parents.containsKey(parent) && !superiors.contains(parent)) {
                superiors.add(parent);
                parent = parents.get(parent);
            }
            return superiors;
        }

        List<Long> subordinates(Long orgId, boolean includeSelf, boolean onlyEnable) {
            List<Long> subordinates = new ArrayList<>();
            if (!parents.containsKey(orgId)) {
                return subordinates;
            }
            Deque<Long> todo = new ArrayDeque<>(Collections.singleton(orgId));
            while (!todo.isEmpty()) {
                Long id = todo.poll();
                if ((includeSelf || !id.equals(orgId)) && (!onlyEnable || enabled.contains(id))) {
                    subordinates.add(id);
                }
                todo.addAll(children.getOrDefault(id, Collections.emptyList()));
            }
            return subordinates;
        }

        TreeNode node(Long orgId, Set<Long> shown) {
            TreeNode node = new TreeNode(String.valueOf(parents.get(orgId)), String.valueOf(orgId), names.get(orgId));
            for (Long child : children.getOrDefault(orgId, Collections.emptyList())) {
                if (shown.contains(child)) {
                    node.addChild(node(child, shown));
                }
            }
            return node;
        }
    }

    private static View view(Long viewId) {
        View view = new View();
        String sql = "select s.forgid, s.fparentid, o.fname, s.fenable, s.fisfreeze from t_org_structure s"
                + " left join t_org_org o on o.fid = s.forgid where s.fviewid = ? order by s.flongnumber";
        DB.query(DBRoute.base, sql, new Object[]{viewId}, rs -> {
            while (rs.next()) {
                long orgId = rs.getLong(1);
                long parentId = rs.getLong(2);
                view.parents.put(orgId, parentId);
                view.children.computeIfAbsent(parentId, k -> new ArrayList<>()).add(orgId);
                view.names.put(orgId, rs.getString(3));
                if ("1".equals(rs.getString(4))) {
                    view.enabled.add(orgId);
                }
                if ("1".equals(rs.getString(5))) {
                    view.frozen.add(orgId);
                }
            }
            return null;
        });
        return view;
    }

    private static View view(String viewNumber) {
        Long viewId = DB.query(DBRoute.base, "select fid from t_org_viewschema where fnumber = ?", new Object[]{viewNumber},
                rs -> rs.next() ? rs.getLong(1) : null);
        return viewId == null ? new View() : view(viewId);
    }

    private static View view(OrgTreeParam param) {
        return param.getOrgViewId() != null ? view(param.getOrgViewId()) : view(param.getOrgViewNumber());
    }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        View view = view(viewNumber);
        Map<Long, List<Long>> superiors = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            if (view.parents.containsKey(orgId)) {
                superiors.put(orgId, view.superiors(orgId));
            }
        }
        return superiors;
    }

    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        return view(viewNumber).superiors(orgId);
    }

    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        View view = view(viewNumber);
        Map<Long, Long> parents = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            Long parent = view.parents.get(orgId);
            if (parent != null && view.parents.containsKey(parent)) {
                parents.put(orgId, parent);
            }
        }
        return parents;
    }

    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf, boolean onlyEnable) {
        return subordinates(view(viewId), orgIds, includeSelf, onlyEnable);
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf, boolean onlyEnable) {
        return subordinates(view(viewNumber), orgIds, includeSelf, onlyEnable);
    }

    private static List<Long> subordinates(View view, List<Long> orgIds, boolean includeSelf, boolean onlyEnable) {
        Set<Long> subordinates = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            subordinates.addAll(view.subordinates(orgId, includeSelf, onlyEnable));
        }
        return new ArrayList<>(subordinates);
    }

    public static Map<Long, List<Long>> getAllSubordinateOrgMap(Long viewId, List<Long> orgIds, boolean includeSelf) {
        View view = view(viewId);
        Map<Long, List<Long>> subordinates = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            subordinates.put(orgId, view.subordinates(orgId, includeSelf, false));
        }
        return subordinates;
    }

    public static List<Long> getAllOrgByViewId(long viewId, boolean onlyEnable) {
        View view = view(viewId);
        List<Long> orgIds = new ArrayList<>(view.parents.keySet());
        if (onlyEnable) {
            orgIds.retainAll(view.enabled);
        }
        return orgIds;
    }

    /** Each view's root org (the first of its orgs without a parent in it). */
    public static Map<Long, Long> getRootOrgId(List<Long> viewIds) {
        Map<Long, Long> roots = new HashMap<>(viewIds.size());
        for (Long viewId : viewIds) {
            View view = view(viewId);
            view.parents.entrySet().stream().filter(e -> !view.parents.containsKey(e.getValue())).findFirst()
                    .ifPresent(e -> roots.put(viewId, e.getKey()));
        }
        return roots;
    }

    /** The orgs of the param's range (all of the view when none is given) that it shows. */
    private static Set<Long> shown(View view, OrgTreeParam param) {
        Collection<Long> range = param.getOrgRangeList() == null ? view.parents.keySet() : param.getOrgRangeList();
        Set<Long> shown = new HashSet<>();
        for (Long orgId : range) {
            if (view.parents.containsKey(orgId) && (param.isIncludeDisable() || view.enabled.contains(orgId))
                    && (param.isIncludeFreeze() || !view.frozen.contains(orgId))) {
                shown.add(orgId);
                if (param.getTreeBuildType() == OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL) {
                    shown.addAll(view.superiors(orgId));
                }
            }
        }
        return shown;
    }

    /** The shown children of the param's org, each with its shown subtree. */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        View view = view(param);
        List<TreeNode> children = view.node(param.getId(), shown(view, param)).getChildren();
        return children == null ? new ArrayList<>() : children;
    }

    /** The root of the tree of shown orgs, or null when none is shown. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        View view = view(param);
        Set<Long> shown = shown(view, param);
        for (Map.Entry<Long, Long> org : view.parents.entrySet()) {
            if (shown.contains(org.getKey()) && !shown.contains(org.getValue())) {
                return view.node(org.getKey(), shown);
            }
        }
        return null;
    }

    public static OrgSeparation getOrgSeparation() {
        return new OrgSeparation();
    }

    /** Whether the platform runs as the edition that the setting edition.galaxyultimate names. */
    public static boolean isGalaxyUltimate() {
        return Boolean.parseBoolean(Host.setting("edition.galaxyultimate", "false"));
    }
}
