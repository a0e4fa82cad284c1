/*
 * Works on tree-shaped base data for a single entity: it finds the ancestors and descendants of
 * given nodes, rebuilds them into TreeNode trees, and fixes the parent and isleaf fields after
 * data is individualized into organizations. Ancestors are found by cutting segments off the
 * longnumber path. Descendants are found either by a longnumber prefix match or by querying one
 * level of children at a time. Loaded rows become TreeNode objects that are linked to their parent
 * id. The resulting roots are then walked depth-first to collect ids or row data. Whenever the
 * service returned by getBaseDataSubExtService builds a non-empty node list, that list is returned
 * in place of the built-in result. The TreeNode flags isExpend and isCheckable serve as visited
 * markers while trees are linked, and the two climbing methods give these flags different
 * meanings.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bd.pojo.AutoIndividualData;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;

/**
 * 树形基础资料公共服务
 */
@SdkInternal
public class TreeBaseDataCommonService extends BaseDataCommonService
{
    /**
     * Maximum number of longnumber prefixes joined into one OR filter by selectNodeByLongNumber;
     * for example, 250 parents are queried in three batches of 100, 100 and 50.
     */
    private static final int BATCH_LONG_NUMBER_SIZE = 100;

    /**
     * Parent-count threshold used by getNodesByParentIds: with more than 300 parent ids, children
     * are loaded level by level through parent filters instead of by longnumber prefix.
     */
    private static final int DEFAULT_MAX_FACTOR = 300;

    /**
     * 树形基础资料公共服务
     *
     * @param entity 基础资料Key
     */
    public TreeBaseDataCommonService(String entity)
    {
        // A null or empty key is rejected before init runs, so no instance is ever created without
        // an entity key.
        if (StringUtils.isEmpty(entity))
        {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        super.init(entity);
    }

    /**
     * 是否支持末端分配
     *
     * @param entity 基础资料Key
     * @return 是否支持末端分配
     */
    public static boolean isAssignUnDetail(String entity)
    {
        // 判断是否树形数据
        if (!isTreeTypeBaseData(entity))
        {
            // Non-tree entities never support assignment of non-leaf nodes.
            return false;
        }
        DynamicObject config = getCtrlStrategyConfig(entity);
        // With no control strategy configuration, the answer is false rather than an exception.
        if (null == config)
        {
            return false;
        }
        // The answer is just the assignundetail flag of the control strategy configuration.
        return config.getBoolean("assignundetail");
    }

    /**
     * 检查树形数据数据是否支持分配
     *
     * @param ids      数据id
     * @param useOrgId 使用组织
     * @param needAll  是否查询所有可以分配的节点id,false：仅查询不可以分配的节点id,并返回节点编码
     * @return 数据id Map
     */
    public Map<Long, String> checkTreeDataAssign(List<Long> ids, Long useOrgId, boolean needAll)
    {
        // 不可分配的节点
        Map<Long, String> noticeIdsMap = new HashMap<>(ids.size());
        // 叶子节点
        List<DynamicObject> leafList = this.getLeafNodes(ids, noticeIdsMap);
        // 可分配节点
        Map<Long, String> treeIdsMap = this.getAllTreeNode(leafList, useOrgId);
        // In needAll mode the result is every node of the rebuilt trees that start from the leaf
        // inputs, keyed by id. Leaf inputs map to their number, and tree nodes map to
        // TreeNode.getLongNumber, which getIntegrityNodes fills with the number field.
        if (needAll)
        {
            return treeIdsMap;
        }
        // Otherwise the method starts from every id that was found and removes the ones reachable
        // from a leaf input. For example, with A a parent, B a leaf under A and C a non-leaf with
        // no input leaf below it, B and A are removed and only C and its number are returned.
        for (Long id : ids)
        {
            if (treeIdsMap.containsKey(id))
            {
                // 可分配的节点移除
                noticeIdsMap.remove(id);
            }
        }
        // Ids that the query did not find never appear in the returned map.
        return noticeIdsMap;
    }

    /**
     * 获取叶子节点
     * @param ids 数据id
     * @param nodesMap 不可分配的节点
     * @return 叶子节点
     */
    private List<DynamicObject> getLeafNodes(List<Long> ids, Map<Long, String> nodesMap)
    {
        String selectFields = "id,number,isleaf,longnumber";
        // Loads all given ids, leaf or not, because every found row is recorded in nodesMap before
        // the leaf check.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
        DynamicObjectCollection coll = QueryServiceHelper.query(this.entity, selectFields, filters);
        List<DynamicObject> leafList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(coll))
        {
            return leafList;
        }
        for (DynamicObject dynamicObject : coll)
        {
            Long id = dynamicObject.getLong("id");
            // Every found row is first recorded as not assignable together with its number, and
            // checkTreeDataAssign later removes the ones that turn out to be assignable.
            nodesMap.put(id, dynamicObject.getString("number"));
            // Only leaf rows go on to the ancestor lookup, so a non-leaf input becomes assignable
            // only when it is an ancestor of some input leaf.
            if (dynamicObject.getBoolean("isleaf"))
            {
                leafList.add(dynamicObject);
            }
        }

        return leafList;
    }

    /**
     * 获取所有可以分配的树形节点
     *
     * @param collection 数据集
     * @return 树形节点
     */
    public Map<Long, String> getAllTreeNode(Collection<DynamicObject> collection, Long useOrgId)
    {
        // Input ids are the keys and numbers are the values; ids added later from the rebuilt
        // trees use TreeNode.getLongNumber as their value.
        Map<Long, String> treeIdsMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(collection))
        {
            return treeIdsMap;
        }
        // Every input id is kept as a starting point for the upward climb, including rows whose
        // longnumber is blank.
        Set<Long> leafNodeIds = new HashSet<>(collection.size());
        List<String> longNumberList = new ArrayList<>(10);
        String dlm = BaseDataCommonService.getLongNumberDLM(entity);
        for (DynamicObject obj : collection)
        {
            Long dataId = obj.getLong("id");
            leafNodeIds.add(dataId);
            String longNumber = obj.getString("longnumber");
            // Rows without a longnumber cannot be placed in a tree, so they are neither mapped nor
            // used to find ancestors.
            if (StringUtils.isBlank(longNumber))
            {
                continue;
            }
            treeIdsMap.put(dataId, obj.getString("number"));
            longNumberList.add(longNumber);
            // Each ancestor path is added as well. With a delimiter of ".", "01.02.03" adds
            // "01.02" and "01". Leaves that share ancestors add the same prefix more than once.
            if (longNumber.contains(dlm))
            {
                this.getLongNumbers(longNumberList, longNumber, dlm);
            }
        }
        if (longNumberList.isEmpty())
        {
            return treeIdsMap;
        }
        // The input leaves and all their ancestors are loaded under the organization's base data
        // filter and linked into trees, and every node of those trees is then added to the map.
        List<TreeNode> integrityNodes = this.getIntegrityNodes(longNumberList, leafNodeIds, useOrgId);
        this.eachBuildNodeMapping(integrityNodes, treeIdsMap);
        return treeIdsMap;
    }

    /**
     * 构建整棵树id映射
     *
     * @param nodes      树节点集合
     * @param treeIdsMap 节点Id映射集合
     */
    private void eachBuildNodeMapping(List<TreeNode> nodes, Map<Long, String> treeIdsMap)
    {
        // Depth-first walk that puts each node and all its descendants into the map, overwriting
        // any earlier entry for the same id.
        if (CollectionUtils.isEmpty(nodes))
        {
            return;
        }
        for (TreeNode node : nodes)
        {
            treeIdsMap.put(Long.valueOf(node.getId()), node.getLongNumber());
            this.eachBuildNodeMapping(node.getChildren(), treeIdsMap);
        }
    }

    /**
     * 获取树形数据叶子节点完整的节点id集合
     *
     * @param dataIds      数据id
     * @param currentOrgId 当前组织
     * @return 树形数据节点id
     */
    public List<Long> getIntegrityTreeNodeIds(Collection<Long> dataIds, Long currentOrgId)
    {

        // 仅查询叶子节点
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", dataIds), new QFilter("isleaf", "=", Boolean.TRUE)};
        // Only rows that are leaves are loaded, so non-leaf ids in dataIds contribute nothing to
        // the result.
        DynamicObjectCollection collection = QueryServiceHelper.query(this.entity, "id, longnumber", filters);
        if (collection.isEmpty())
        {
            // No leaf among the inputs means there are no trees to rebuild.
            return Collections.emptyList();
        }
        String dlm = BaseDataCommonService.getLongNumberDLM(entity);
        List<String> longNumList = new ArrayList<>(10);
        // The leaf ids are the starting points of the upward climb; leaves with a blank longnumber
        // stay in this set but are never loaded as nodes.
        Set<Long> leafDataIds = new HashSet<>(collection.size());
        for (DynamicObject data : collection)
        {
            String longNumber = data.getString("longnumber");
            leafDataIds.add(data.getLong("id"));
            if (StringUtils.isNotBlank(longNumber))
            {
                longNumList.add(longNumber);
                if (longNumber.contains(dlm))
                {
                    // Adds every ancestor path of the leaf so that the whole chain up to its root
                    // is loaded in one query.
                    this.getLongNumbers(longNumList, longNumber, dlm);
                }

            }
        }
        return this.getIntegrityTreeNodeIds(leafDataIds, longNumList, currentOrgId);
    }

    /**
     * 根据长编码获取树形数据节点完整的节点id
     *
     * @param dataIds      数据id
     * @param longNumList  长编码
     * @param currentOrgId 当前组织
     * @return 树形数据节点id
     */
    private List<Long> getIntegrityTreeNodeIds(Set<Long> dataIds, List<String> longNumList, Long currentOrgId)
    {

        // Roots of the trees rebuilt from the start ids; each root carries its linked descendants
        // as children.
        List<TreeNode> nodes = this.getIntegrityRootNodes(dataIds, longNumList, currentOrgId);
        if (nodes.isEmpty())
        {
            return Collections.emptyList();
        }
        List<Long> integrityNodeIds = new ArrayList<>(longNumList.size());
        for (TreeNode node : nodes)
        {
            // Ids are collected root first and then depth-first through the children, so a parent
            // always comes before its descendants.
            integrityNodeIds.add(Long.valueOf(node.getId()));
            this.eachCollectChildDataIds(node.getChildren(), integrityNodeIds);
        }

        return integrityNodeIds;
    }

    /**
     * 获取树形数据节点完整的节点id集合
     *
     * @param dataIds      数据id
     * @param currentOrgId 当前组织
     * @return 树形数据节点id
     */
    public List<Long> getIntegrityNodeIds(Set<Long> dataIds, Long currentOrgId)
    {

        // Unlike the leaf-only variant, every given id is used here, so non-leaf nodes also start
        // an upward climb to their root.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", dataIds)};
        DynamicObjectCollection collection = QueryServiceHelper.query(this.entity, "longnumber", filters);
        String dlm = BaseDataCommonService.getLongNumberDLM(entity);
        List<String> longNumList = new ArrayList<>(10);
        for (DynamicObject data : collection)
        {
            String longNumber = data.getString("longnumber");
            if (StringUtils.isNotBlank(longNumber))
            {
                longNumList.add(longNumber);
                if (longNumber.contains(dlm))
                {
                    this.getLongNumbers(longNumList, longNumber, dlm);
                }
            }
        }
        // All given ids are passed on as starting points, even those whose longnumber is blank.
        return getIntegrityTreeNodeIds(dataIds, longNumList, currentOrgId);
    }

    /**
     * 获取树完整的根节点
     *
     * @param dataId 树数据Id
     * @param currentOrgId 当前组织
     * @return 树形数据节点
     */
    public List<TreeNode> getIntegrityRootNodes(Set<Long> dataId, List<String> longNumList, Long currentOrgId)
    {

        // An empty id set gives an empty list without any query.
        List<TreeNode> nodes = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(dataId))
        {
            return nodes;
        }
        // The organization's base data filter limits the loaded nodes to data available to
        // currentOrgId. An ancestor removed by this filter is therefore missing, and its child is
        // treated as a root.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entity, currentOrgId);
        // Only nodes whose longnumber is in the list are loaded, that is, the start nodes plus
        // their ancestor paths.
        QFilter[] filters = new QFilter[]{filter, new QFilter("longnumber", "in", longNumList.toArray())};
        String selectFields = buildSelectFields(Collections.emptyList());
        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters).values();
        List<TreeNode> allNodes = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(values))
        {
            return nodes;
        }
        // These nodes carry no row data; only the ids, parent ids, number, ctrlstrategy and
        // longnumber are copied from the row.
        values.forEach(e -> allNodes.add(this.createTreeNode(e.getString("id"), e, false)));
        // 创建扩展
        List<TreeNode> treeNodes = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entity).buildIntegrityNodes(allNodes);
        // A non-empty result from the extension service replaces the built-in linking.
        if (!CollectionUtils.isEmpty(treeNodes))
        {
            return treeNodes;
        }
        // Nodes that are not start ids are only ancestors; they get linked when a climb passes
        // through them.
        for (TreeNode node : allNodes)
        {
            if (!dataId.contains(Long.valueOf(node.getId())))
            {
                continue;
            }
            //执行父节点查找
            TreeNode root = this.getIntegrityNode(allNodes, node);
            // In this method isCheckable marks a root that is already collected, so a root shared
            // by several start nodes is added only once.
            if (!root.isCheckable())
            {
                nodes.add(root);
                root.setCheckable(true);
            }
        }
        return nodes;
    }

    /**
     * 根据长代码查询树的完整节点
     *
     * @param numberList 长代码集合
     * @param leafNodeIds 叶子节点
     * @param currentOrgId 当前组织
     * @return 树形数据节点
     */
    public List<TreeNode> getIntegrityNodes(List<String> numberList, Set<Long> leafNodeIds, Long currentOrgId)
    {

        // An empty list of longnumbers gives an empty result without any query.
        List<TreeNode> nodes = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(numberList))
        {
            return nodes;
        }
        QFilter[] filters = new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(entity, currentOrgId),
                new QFilter("longnumber", "in", numberList.toArray())};
        String selectFields = this.buildSelectFields(Collections.emptyList());
        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters).values();
        if (!CollectionUtils.isEmpty(values))
        {
            List<TreeNode> allNodes = new ArrayList<>(16);
            for (DynamicObject value : values)
            {
                TreeNode node = this.createTreeNode(value.getString("id"), value, false);
                // The leaf flag is copied from the row because only leaf nodes start a climb
                // below.
                node.setLeaf(value.getBoolean("isleaf"));
                // The number, not the longnumber, is stored through setLongNumber, and
                // eachBuildNodeMapping later reads it back through getLongNumber.
                node.setLongNumber(value.getString("number"));
                allNodes.add(node);
            }

            // 创建扩展
            List<TreeNode> treeNodes = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entity).buildIntegrityNodes(allNodes);
            if (!CollectionUtils.isEmpty(treeNodes))
            {
                return treeNodes;
            }
            //执行父节点查找
            for (TreeNode node : allNodes)
            {
                //仅从指定的叶子节点向上查找
                if (node.isLeaf() && leafNodeIds.contains(Long.valueOf(node.getId())))
                {
                    TreeNode root = this.getIntegrityNode(allNodes, node);
                    if (!root.isCheckable())
                    {
                        // isCheckable marks a root that is already collected, so two leaves under
                        // the same root add it only once.
                        nodes.add(root);
                        root.setCheckable(true);
                    }
                }
            }
        }

        return nodes;
    }

    /**
     * 向上查找父节点，构建完整的树并返回根节点
     * @param nodes 节点集合
     * @param node 节点实体
     */
    private TreeNode getIntegrityNode(List<TreeNode> nodes, TreeNode node)
    {
        // The climb returns the topmost node it can reach, which becomes the root of the tree. For
        // a chain A, B, C where C is the leaf, C is attached to B, B is attached to A, and A is
        // returned because it has no parent id.
        String pid = node.getParentid();
        if (StringUtils.isEmpty(pid))
        {
            // A node without a parent id is a root, and so is a node whose parent was not loaded,
            // because no match is found in the loop below.
            return node;
        }
        for (TreeNode parent : nodes)
        {
            if (pid.equals(parent.getId()))
            {
                // isExpend records that the node is already attached, so a node reached from
                // several descendants is added to its parent only once.
                if (!node.isExpend())
                {
                    parent.addChild(node);
                    node.setExpend(true);
                }
                // Recursion continues from the parent, and the returned root replaces node as the
                // value of this method.
                node = getIntegrityNode(nodes, parent);
            }
        }
        return node;
    }

    /**
     * 获取长编码
     *
     * @param numberList 编码集合
     * @param longNumber 长代码
     * @param dlm        分隔符
     */
    private void getLongNumbers(List<String> numberList, String longNumber, String dlm)
    {
        // Callers must first check that longNumber contains the delimiter; otherwise lastIndex is
        // -1 and substring throws.
        int lastIndex = longNumber.lastIndexOf(dlm);
        String number = longNumber.substring(0, lastIndex);
        // Adds the path without its last segment and recurses until only the first segment
        // remains. With a delimiter of ".", "01.02.03" adds "01.02" and then "01".
        numberList.add(number);
        if (number.contains(dlm))
        {
            this.getLongNumbers(numberList, number, dlm);
        }
    }

    /**
     * 递归查找整颗树，获取整颗树的子节点
     *
     * @param parentDataIds 父节点ID
     * @param customFilter  自定义过滤条件
     * @param fields        额外查询字段
     * @param includeParent 是否包含父节点
     * @return 子节点
     */
    public List<DynamicObject> getChildNodesByParentIds(List<Long> parentDataIds, QFilter customFilter, List<String> fields, boolean includeParent)
    {
        // An empty or null parent list gives a new empty list without any query.
        if (CollectionUtils.isEmpty(parentDataIds))
        {
            return new ArrayList<>(0);
        }

        // Builds the full trees below the parents; the nodes carry their rows, loaded either by
        // longnumber prefix or level by level.
        List<TreeNode> nodes = getNodesByParentIds(parentDataIds, customFilter, fields);
        List<DynamicObject> dataList = new ArrayList<>(parentDataIds.size());
        // A set copy makes the membership checks below constant time.
        Set<Long> pIds = new HashSet<>(parentDataIds);
        for (TreeNode node : nodes)
        {
            // Only roots that are requested parents are used. When customFilter excludes an
            // intermediate node, its descendants form separate roots that are dropped here, and so
            // do parents nested under another requested parent, since they are children rather
            // than roots.
            if (!pIds.contains(Long.valueOf(node.getId())))
            {
                continue;
            }
            if (includeParent)
            {
                // The data cast holds because getNodesByParentIds builds its nodes with their rows
                // attached.
                dataList.add((DynamicObject) node.getData());
            }
            // Without includeParent, nested requested parents are left out of the result, but
            // their descendants are still collected.
            this.eachCollectChildNodes(node.getChildren(), dataList, pIds, includeParent);
        }

        return dataList;
    }

    /**
     * 递归查找整颗树，获取整颗树的子节点
     *
     * @param parentDataIds 父节点ID
     * @param customFilter  自定义过滤条件
     * @param fields        额外查询字段
     * @return 子节点
     */
    public List<DynamicObject> getChildNodesByParentIds(Set<Long> parentDataIds, QFilter customFilter, List<String> fields)
    {
        // An empty or null parent set gives a new empty list without any query.
        if (CollectionUtils.isEmpty(parentDataIds))
        {
            return new ArrayList<>(0);
        }

        String selectFields = this.buildSelectFields(fields);
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", parentDataIds)};
        // The parent rows are read with a plain query and are not filtered by customFilter; only
        // descendants are filtered.
        DynamicObjectCollection collection = QueryServiceHelper.query(this.entity, selectFields, filters);

        if (collection.isEmpty())
        {
            return new ArrayList<>(0);
        }

        Map<String, TreeNode> nodeMap = new HashMap<>(collection.size());
        for (DynamicObject data : collection)
        {
            String dataId = data.getString("id");
            // Parent nodes keep their rows so that they can be returned in the data list.
            nodeMap.put(dataId, createTreeNode(dataId, data, true));
        }

        List<TreeNode> nodes = new ArrayList<>(10);
        // 递归子节点
        nodeMap.putAll(this.hierarchicalQueryChildNodes(parentDataIds, customFilter, selectFields, false));
        // 查找叶子节点的父节点
        nodeMap.values().forEach(node -> this.eachFindParentNode(node, nodeMap, nodes));

        List<DynamicObject> dataList = new ArrayList<>(parentDataIds.size());
        //完整的子节点过滤
        for (TreeNode node : nodes)
        {
            // Nested requested parents are always included here, because the collection below
            // passes includeParent as true.
            if (parentDataIds.contains(Long.valueOf(node.getId())))
            {
                dataList.add((DynamicObject) node.getData());
                this.eachCollectChildNodes(node.getChildren(), dataList, parentDataIds, true);
            }

        }

        return dataList;
    }

    /**
     * 递归查找整颗树，获取整颗树的子节点id
     *
     * @param parentDataIds 父节点ID
     * @param customFilter  自定义过滤条件
     * @param includeParent 是否包含父节点ID
     * @return 子节点ID
     */
    public List<Long> getChildNodeIdsByParentIds(List<Long> parentDataIds, QFilter customFilter, boolean includeParent)
    {
        if (CollectionUtils.isEmpty(parentDataIds))
        {
            return Collections.emptyList();
        }
        // Only the default select fields are needed because just ids are collected.
        List<TreeNode> nodes = this.getNodesByParentIds(parentDataIds, customFilter, Collections.emptyList());
        Set<Long> pIds = new HashSet<>(parentDataIds);
        List<Long> dataIds = new ArrayList<>(parentDataIds.size());
        for (TreeNode node : nodes)
        {
            Long dataId = Long.valueOf(node.getId());
            if (!pIds.contains(dataId))
            {
                continue;
            }
            // The root id comes first, followed by all its descendants in depth-first order.
            dataIds.add(dataId);
            this.eachCollectChildDataIds(node.getChildren(), dataIds);
        }
        if (includeParent)
        {
            return dataIds;
        }
        // Removes every requested parent id, including nested ones. With parents A and B, where B
        // is under A and C is under B, the list [A, B, C] becomes [C].
        dataIds.removeAll(pIds);
        return dataIds;
    }

    /**
     * 获取存在可见下级的节点（非末级节点）
     *
     * @param orgId        组织ID
     * @param dataIds      基础资料ID集合
     * @param selectFields 要查询的字段，多个字段用逗号间隔
     * @return 存在可见下级的节点数据
     */
    public Collection<DynamicObject> getUnLastVisibleNodeByIds(Long orgId, Collection<Long> dataIds,
                                                               String selectFields)
    {
        // Empty input gives an empty list without any query.
        if (CollectionUtils.isEmpty(dataIds))
        {
            return Collections.emptyList();
        }
        // Selects the rows available to orgId whose parent is one of dataIds; each such row shows
        // that its parent has at least one visible child.
        QFilter[] filters = new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(this.entity, orgId),
                new QFilter("parent", "in", dataIds)};
        List<Long> notLastVisibleNodeIds = new ArrayList<>(dataIds.size());
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), this.entity, "parent", filters))
        {
            // One entry is added per child row, so a parent with three visible children is listed
            // three times.
            ds.forEach(e -> notLastVisibleNodeIds.add(e.getLong("parent")));
        }
        if (notLastVisibleNodeIds.isEmpty())
        {
            return Collections.emptyList();
        }
        // Only the parents found above are returned, with the caller's selectFields.
        return QueryServiceHelper.query(this.entity, selectFields,
                new QFilter[]{new QFilter("id", "in", notLastVisibleNodeIds)});
    }

    /**
     * 纠正分配末端的层级结构
     *
     * @param orgId          组织Id
     * @param resetLeaves    需设置为叶子的节点
     * @param original2CurrPkMap key:源数据Id 、value：本地化后数据Id
     */
    public void correctTreeDataHierarchy(Long orgId, List<Long> resetLeaves,
                                         Map<Long, Long> original2CurrPkMap)
    {

        // 判断是否支持末端分配
        if (CollectionUtils.isEmpty(resetLeaves) || !isAssignUnDetail(entity))
        {
            // Nothing is corrected when there are no nodes to reset or when the entity does not
            // support assigning non-leaf nodes.
            return;
        }
        // The bill entity type supplies the table alias and the database route used by the raw
        // update below.
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        SqlBuilder builder = new SqlBuilder();
        // The leaf flag is written with a direct SQL update on fid and fisleaf, not through
        // SaveServiceHelper.
        builder.append("update ").append(dt.getAlias()).append(
                        " set fisleaf = '1' where ")
                .appendIn("fid", resetLeaves.toArray());
        DB.execute(DBRoute.of(dt.getDBRouteKey()), builder);
        // 已经是末端的无需纠正,对末端节点的父级进行设置层级关系,查找存在子节点的并启用自动分配
        if (CollectionUtils.isEmpty(original2CurrPkMap))
        {
            // Without a mapping from original ids to localized ids, there are no parents to
            // re-point.
            return;
        }
        // Maps each subordinate organization to its parent organization in the entity's control
        // view.
        Map<Long, Long> childParentMap = this.getChildParentOrgMap(orgId);

        // Loads the rows created in subordinate organizations whose parent is one of the original
        // ids.
        DynamicObject[] childNodes = this.getChildNodes(original2CurrPkMap.keySet(), childParentMap);
        if (childNodes == null || childNodes.length == 0)
        {
            return;
        }
        List<Long> masterIds = new ArrayList<>(childNodes.length);
        Map<Long, List<Object[]>> correctParentDataMap = new HashMap<>(childNodes.length);
        for (DynamicObject node : childNodes)
        {
            Long originalParentId = this.getLongPropertyFromDynamicObject(node, "parent");
            // Children whose original parent was not localized are left unchanged.
            Long currParentId = original2CurrPkMap.get(originalParentId);
            if (null == currParentId)
            {
                continue;
            }
            //根据原始父级的masterId查询新的父级
            Object[] values = new Object[]{null, node, currParentId};
            DynamicObject parent = node.getDynamicObject("parent");
            Long parentMasterId = this.getLongPropertyFromDynamicObject(parent, masterIdPropName);
            values[0] = parentMasterId;
            Long createOrgId = this.getLongPropertyFromDynamicObject(node, "createorg");
            // Rows are grouped by the child's creating organization so that each organization can
            // be individualized on its own.
            correctParentDataMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(values);
            masterIds.add(parentMasterId);
        }
        // Individualizes the localized parents into the chosen organizations and returns their new
        // copies, keyed by organization and then by master id.
        Map<Long, Map<Long, DynamicObject>> newParentMap = this.executeAutoIndividual(masterIds, correctParentDataMap,
                childParentMap);

        if (CollectionUtils.isEmpty(newParentMap))
        {
            return;
        }
        // Re-points each child to the copy of its parent in its own organization or in the nearest
        // ancestor organization.
        this.correctParentInfo(childNodes, correctParentDataMap, newParentMap, childParentMap);
    }

    /**
     * 获取子父级组织Map
     *
     * @param orgId 组织ID
     * @return 组织映射关系，key:组织ID、value：父级组织ID
     */
    private Map<Long, Long> getChildParentOrgMap(Long orgId)
    {
        // The organization tree is read from the entity's control view.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(String.valueOf(ctrlView.get("number")));
        // The tree build type and the flags for disabled and frozen organizations make the map
        // cover organizations under orgId whatever their status.
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        param.setId(orgId);
        param.setIncludeDisable(true);
        param.setIncludeFreeze(true);
        List<TreeNode> treeNodes = OrgUnitServiceHelper.getTreeChildren(param);
        if (CollectionUtils.isEmpty(treeNodes))
        {
            return Collections.emptyMap();
        }
        Map<Long, Long> childParentOrgMap = new HashMap<>(16);
        // The map holds child organization id as key and parent organization id as value.
        this.buildChildParentOrg(treeNodes, childParentOrgMap);
        return childParentOrgMap;
    }

    /**
     * 构建子级与父级映射关系
     *
     * @param treeNodes      树节点集合
     * @param childParentOrg 子级与父级映射
     */
    private void buildChildParentOrg(List<TreeNode> treeNodes, Map<Long, Long> childParentOrg)
    {
        if (CollectionUtils.isEmpty(treeNodes))
        {
            return;
        }
        for (TreeNode node : treeNodes)
        {
            String pid = node.getParentid();
            // Nodes without a parent id add no entry, but their children are still visited.
            if (StringUtils.isNotBlank(pid))
            {
                childParentOrg.put(Long.valueOf(node.getId()), Long.valueOf(pid));
            }
            this.buildChildParentOrg(node.getChildren(), childParentOrg);
        }
    }

    /**
     * 获取下级组织中指定父级的子节点
     *
     * @param parentIds        指定父级数据
     * @param childParentOrgMap 组织映射关系
     * @return 子节点数据
     */
    private DynamicObject[] getChildNodes(Collection<Long> parentIds, Map<Long, Long> childParentOrgMap)
    {
        // No subordinate organizations means there are no child rows to correct.
        if (childParentOrgMap.keySet().isEmpty())
        {
            return new DynamicObject[0];
        }
        QFilter[] filters = new QFilter[]{new QFilter("createorg", "in", childParentOrgMap.keySet()),
                new QFilter("parent", "in", parentIds)};
        // Rows are loaded with full data, not plain-queried, because correctParentInfo changes
        // their parent and saves them.
        return BusinessDataServiceHelper.load(entity, "parent, createorg, " + masterIdPropName, filters);
    }

    /**
     * 纠正父级关系
     *
     * @param childNodes           错误父级数据集合
     * @param correctParentDataMap 纠正的父级数据
     * @param newParentMap         父级节点
     * @param childParentMap       组织关系映射
     */
    private void correctParentInfo(DynamicObject[] childNodes,
                                   Map<Long, List<Object[]>> correctParentDataMap,
                                   Map<Long, Map<Long, DynamicObject>> newParentMap,
                                   Map<Long, Long> childParentMap)
    {

        List<DynamicObject> updateParentNodes = new ArrayList<>(childNodes.length);
        for (Map.Entry<Long, List<Object[]>> entry : correctParentDataMap.entrySet())
        {
            Long createOrgId = entry.getKey();
            // Copies of parents that were individualized into the child's own organization, keyed
            // by master id.
            Map<Long, DynamicObject> parentMstId2DataMap = newParentMap.get(createOrgId);
            for (Object[] value : entry.getValue())
            {
                Long parentmaterId = (Long) value[0];
                // When the child's organization received no copies, the nearest ancestor
                // organization that holds this master id is used; the map found this way then
                // stays in use for the remaining rows of the same organization.
                if (CollectionUtils.isEmpty(parentMstId2DataMap))
                {
                    parentMstId2DataMap = this.getParentMstId2Data(parentmaterId, createOrgId, newParentMap,
                            childParentMap);
                }
                // A child with no matching parent copy keeps its current parent.
                DynamicObject newParent = parentMstId2DataMap.get(parentmaterId);
                if (null != newParent)
                {
                    //重新指定新的父级
                    DynamicObject node = (DynamicObject) value[1];
                    node.set("parent", newParent);
                    updateParentNodes.add(node);
                }
            }
        }
        if (!updateParentNodes.isEmpty())
        {
            // All re-pointed children are saved in one call.
            SaveServiceHelper.save(updateParentNodes.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取父级数据映射，父级数据必须是该组织的本地化数据
     *
     * @param parentmastId         父级原数据masterId
     * @param orgId                组织ID
     * @param newParentMap         父级节点
     * @param childParentOrgMap 组织关系映射
     * @return 父级数据集合，key：parentId、value：父级数据
     */
    private Map<Long, DynamicObject> getParentMstId2Data(Long parentmastId, Long orgId,
                                                         Map<Long, Map<Long, DynamicObject>> newParentMap,
                                                         Map<Long, Long> childParentOrgMap)
    {
        // Reaching the top of the organization chain gives an empty map, so the caller finds no
        // new parent.
        Long parentOrgId = childParentOrgMap.get(orgId);
        if (null == parentOrgId)
        {
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> parentMstId2DataMap = newParentMap.get(parentOrgId);
        if (!CollectionUtils.isEmpty(parentMstId2DataMap) && parentMstId2DataMap.containsKey(parentmastId))
        {
            return parentMstId2DataMap;
        }
        // Climbs one organization at a time. For organizations C under B under A, with copies only
        // in A holding master M, a call for C checks B, then A, and returns A's map.
        return this.getParentMstId2Data(parentmastId, parentOrgId, newParentMap, childParentOrgMap);
    }

    /**
     * 执行自动分配
     *
     * @param masterIds            masterId
     * @param correctParentDataMap 纠正父级数据映射
     * @param childParentOrgMap 组织关系映射
     * @return 自动分配新指定父级的节点
     */
    private Map<Long, Map<Long, DynamicObject>> executeAutoIndividual(List<Long> masterIds,
                                                                      Map<Long, List<Object[]>> correctParentDataMap,
                                                                      Map<Long, Long> childParentOrgMap)
    {

        // Decides which organization each localized parent is individualized into: either the
        // child's own organization or a higher one that needs the same parent.
        Map<Long, Set<Long>> autoIndividualMap = this.disassembleAutoIndividualData(correctParentDataMap,
                childParentOrgMap);
        if (CollectionUtils.isEmpty(autoIndividualMap))
        {
            return Collections.emptyMap();
        }
        IndividualizeService service = new IndividualizeService(this.entity);
        // Each organization is individualized with its own set of localized parent ids.
        autoIndividualMap.forEach(service::individualize);

        QFilter[] filters = new QFilter[]{new QFilter("createorg", "in", autoIndividualMap.keySet()),
                new QFilter(masterIdPropName, "in", masterIds),
                QFilter.sqlExpress("id", "!=", masterIdFieldName)};
        DynamicObject[] customDataArr = BusinessDataServiceHelper.load(entity,
                "id, isleaf, createorg, " + masterIdPropName, filters);
        if (customDataArr == null || customDataArr.length == 0)
        {
            return Collections.emptyMap();
        }
        Map<Long, Map<Long, DynamicObject>> newParentMap = new HashMap<>(customDataArr.length);
        for (DynamicObject customData : customDataArr)
        {
            // The copies act as parents of the corrected children, so they are marked as non-leaf.
            customData.set("isleaf", Boolean.FALSE);
            Long createOrgId = this.getLongPropertyFromDynamicObject(customData, "createorg");
            Long masterId = this.getLongPropertyFromDynamicObject(customData, masterIdPropName);
            // Copies are grouped by their creating organization and then keyed by master id, which
            // is the lookup shape used by correctParentInfo.
            newParentMap.computeIfAbsent(createOrgId, k -> new HashMap<>(16)).put(masterId, customData);
        }
        // The non-leaf flags are saved before the map is returned.
        SaveServiceHelper.save(customDataArr);
        return newParentMap;
    }

    /**
     * 拆分成需要自动的数据
     *
     * @param correctParentDataMap 指定父级关系为本体数据
     * @param childParentOrgMap 组织关系映射
     * @return 本体数据集合
     */
    private Map<Long, Set<Long>> disassembleAutoIndividualData(Map<Long, List<Object[]>> correctParentDataMap,
                                                               Map<Long, Long> childParentOrgMap)
    {
        // Builds, for each organization, the list of its ancestor organizations from nearest to
        // farthest. With C under B and B under A, C maps to [B, A] and B maps to [A].
        Map<Long, List<Long>> supperOrgMap = new HashMap<>(childParentOrgMap.size());
        for (Map.Entry<Long, Long> entry : childParentOrgMap.entrySet())
        {
            Long orgId = entry.getKey();
            Long parentId = entry.getValue();

            supperOrgMap.computeIfAbsent(orgId, k -> new ArrayList<>(10)).add(parentId);
            // Adds the ancestors above the direct parent.
            this.buildSupperOrg(orgId, parentId, childParentOrgMap, supperOrgMap);
        }

        Map<Long, Set<Long>> autoIndividualMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Object[]>> entry : correctParentDataMap.entrySet())
        {
            Long createOrgId = entry.getKey();
            List<Long> supperOrgIds = supperOrgMap.get(createOrgId);
            if (CollectionUtils.isEmpty(supperOrgIds))
            {
                //无父组织直接自动分配本体数据
                entry.getValue().forEach(e -> autoIndividualMap
                        .computeIfAbsent(createOrgId, k -> new HashSet<>(16)).add((Long) e[2]));
            }
            else
            {
                //存在父组织判断父数据是否能够在父组织生效，如果父数据在父组织不存在或是不生效，则在该组织下自动分配
                for (Object[] value : entry.getValue())
                {
                    // Picks the farthest ancestor organization that also has children needing the
                    // same parent master id, so that a single copy there can serve the
                    // organizations below it.
                    Long autoIndividualOrgId = this.getAutoIndividualOrg((Long) value[0], createOrgId, supperOrgIds,
                            correctParentDataMap);
                    autoIndividualMap.computeIfAbsent(autoIndividualOrgId, k -> new HashSet<>(16))
                            .add((Long) value[2]);
                }
            }
        }
        return autoIndividualMap;
    }

    /**
     * 获取自动分配的组织
     *
     * @param masterId             原始父级数据masterId
     * @param currOrgId            当前组织
     * @param supperOrgIds         父级组织ID
     * @param correctParentDataMap 指定父级关系为本体数据
     * @return 自动分配组织Id
     */
    private Long getAutoIndividualOrg(Long masterId, Long currOrgId, List<Long> supperOrgIds,
                                      Map<Long, List<Object[]>> correctParentDataMap)
    {
        // Scans from the end of the list, which is the farthest ancestor, so the highest matching
        // organization wins. For ancestors [B, A] where A's entries hold master M, A is returned.
        for (int i = supperOrgIds.size() - 1; i >= 0; i--)
        {
            Long parentId = supperOrgIds.get(i);
            List<Object[]> supperDataArr = correctParentDataMap.get(parentId);
            if (CollectionUtils.isEmpty(supperDataArr))
            {
                continue;
            }
            for (Object[] data : supperDataArr)
            {
                if (masterId.equals(data[0]))
                {
                    return parentId;
                }
            }
        }
        // With no ancestor needing the same parent, the child's own organization is used.
        return currOrgId;
    }

    /**
     * 构建组织映射关系
     *
     * @param currentOrgId 最底层组织
     * @param orgId        源组织
     * @param childParent  父子级关系
     * @param supperOrgMap 全部父级组织关系
     */
    private void buildSupperOrg(Long currentOrgId, Long orgId, Map<Long, Long> childParent,
                                Map<Long, List<Long>> supperOrgMap)
    {
        // Walks up the map and appends each ancestor to currentOrgId's list; the walk ends at an
        // organization with no parent entry.
        Long parentId = childParent.get(orgId);
        if (null != parentId)
        {
            supperOrgMap.computeIfAbsent(currentOrgId, k -> new ArrayList<>(10)).add(parentId);
            this.buildSupperOrg(currentOrgId, parentId, childParent, supperOrgMap);
        }
    }

    /**
     * 根据父节点查询整棵树的节点
     *
     * @param pIds   父节点ID
     * @param filter 自定义过滤条件
     * @param fields 额外查询字段
     * @return 树形节点
     */
    private List<TreeNode> getNodesByParentIds(List<Long> pIds, QFilter filter, Collection<String> fields)
    {
        String selectFields = this.buildSelectFields(fields);
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", pIds)};
        // Parents are loaded with full data so that they can be returned as rows.
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(this.entity, selectFields, filters);
        if (dataArr == null || dataArr.length == 0)
        {
            // No matching parent rows means there is no tree to build.
            return Collections.emptyList();
        }
        // 扩展查询
        List<TreeNode> extNodes = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entity)
                .getNodesByParentIds(entity, pIds, filter, selectFields);
        if (!CollectionUtils.isEmpty(extNodes))
        {
            return extNodes;
        }
        Map<String, TreeNode> nodeMap = new HashMap<>(dataArr.length);
        List<String> longNumList = new ArrayList<>(dataArr.length);
        for (DynamicObject data : dataArr)
        {
            // The parents' longnumbers are the prefixes for the descendant query.
            String longNumber = data.getString("longnumber");
            longNumList.add(longNumber);
            String dataId = data.getString("id");
            // Parent nodes are kept in the same map as their descendants so that linking can
            // connect them.
            nodeMap.put(dataId, this.createTreeNode(dataId, data, true));
        }
        List<TreeNode> nodes = new ArrayList<>(10);
        // 父节点较多时逐级查询子节点，否则按长编码查询
        if (pIds.size() > DEFAULT_MAX_FACTOR)
        {
            nodeMap.putAll(this.hierarchicalQueryChildNodes(pIds, filter, selectFields, true));
        }
        else
        {
            nodeMap.putAll(this.selectNodeByLongNumber(longNumList, selectFields, filter));
        }
        // 创建扩展
        List<TreeNode> treeNodes = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entity)
                .buildIntegrityNodes(nodeMap.values());
        if (!CollectionUtils.isEmpty(treeNodes))
        {
            return treeNodes;
        }
        // Links each node to its parent; nodes whose parent is not in the map become roots.
        nodeMap.values().forEach(node -> this.eachFindParentNode(node, nodeMap, nodes));
        return nodes;
    }

    /**
     * 根据数据Id构建树形节点
     *
     * @param dataIds 数据Id
     * @return 根节点集合
     */
    public List<TreeNode> buildTreeNodesById(List<Long> dataIds)
    {
        // Only the given ids are loaded, with no ancestors or descendants. With ids A, B and D,
        // where B is under A and D's parent is not given, the roots are A (holding B) and D.
        String selectFields = this.buildSelectFields(Collections.emptyList());
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", dataIds)};
        DynamicObjectCollection coll = QueryServiceHelper.query(this.entity, selectFields, filters);
        if (CollectionUtils.isEmpty(coll))
        {
            return Collections.emptyList();
        }
        Map<String, TreeNode> nodeMap = new HashMap<>(coll.size());
        for (DynamicObject data : coll)
        {
            Long dataId = data.getLong("id");
            // Nodes carry no row data, which is enough for callers that only read ids and
            // structure.
            nodeMap.put(dataId.toString(), this.createTreeNode(dataId.toString(), data, false));
        }
        // 创建扩展
        List<TreeNode> treeNodes = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entity)
                .buildIntegrityNodes(nodeMap.values());
        // A non-empty result from the extension service replaces the built-in linking.
        if (!CollectionUtils.isEmpty(treeNodes))
        {
            return treeNodes;
        }
        List<TreeNode> nodes = new ArrayList<>(10);
        nodeMap.values().forEach(node -> this.eachFindParentNode(node, nodeMap, nodes));
        return nodes;
    }

    /**
     * 构建查询字段
     *
     * @param fields 额外查询字段
     * @return 逗号间隔的查询字段
     */
    private String buildSelectFields(Collection<String> fields)
    {
        // These fields are always present because createTreeNode and the tree queries read id,
        // parent, number, longnumber, ctrlstrategy and isleaf.
        Set<String> fieldSet = new HashSet<>(Arrays.asList("id", "parent", "number", "longnumber",
                "ctrlstrategy", "isleaf"));
        if (!CollectionUtils.isEmpty(fields))
        {
            fieldSet.addAll(fields);
        }
        // Adds the properties that the extension service asks for.
        Set<String> extProps = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entity).selectProps(entity);
        if (!CollectionUtils.isEmpty(extProps))
        {
            fieldSet.addAll(extProps);
        }
        // The set removes duplicate names, but the order of the joined fields is not fixed.
        return String.join(",", fieldSet);
    }

    /**
     * 逐级查询子节点
     *
     * @param parentDataIds 父节点ID
     * @param customFilter  自定义过滤条件
     * @param selectFields  查询字段
     * @param isRefQuery    是否加载完整数据
     * @return 子节点，key：数据Id、value：树形节点
     */
    private Map<String, TreeNode> hierarchicalQueryChildNodes(Collection<Long> parentDataIds, QFilter customFilter,
                                                              String selectFields, boolean isRefQuery)
    {
        // customFilter is applied at every level, so the descendants of an excluded node are never
        // reached.
        QFilter[] filters = new QFilter[]{customFilter, new QFilter("parent", "in", parentDataIds)};
        DynamicObject[] dataArr;
        // With isRefQuery, full rows are loaded; otherwise a plain query is used and its rows are
        // copied into an array.
        if (isRefQuery)
        {
            dataArr = BusinessDataServiceHelper.load(this.entity, selectFields, filters);
        }
        else
        {
            dataArr = QueryServiceHelper.query(this.entity, selectFields, filters).toArray(new DynamicObject[0]);
        }
        Map<String, TreeNode> nodeMap = new HashMap<>(dataArr.length);
        List<Long> dataIds = new ArrayList<>(dataArr.length);
        for (DynamicObject data : dataArr)
        {
            Long dataId = data.getLong("id");
            dataIds.add(dataId);
            // The parents themselves are not in the result, only their descendants.
            nodeMap.put(dataId.toString(), this.createTreeNode(dataId.toString(), data, true));
        }
        if (!nodeMap.isEmpty())
        {
            // Runs one query per tree level and stops when a level returns no rows. A tree two
            // levels deep below the parents needs three queries, the last one returning nothing.
            nodeMap.putAll(this.hierarchicalQueryChildNodes(dataIds, customFilter, selectFields, isRefQuery));
        }
        return nodeMap;
    }

    /**
     * 按长编码分批查询子节点
     *
     * @param longNumList  长编码
     * @param selectFields 查询字段
     * @param filter       自定义过滤条件
     * @return 子节点，key：数据Id、value：树形节点
     */
    private Map<String, TreeNode> selectNodeByLongNumber(List<String> longNumList, String selectFields, QFilter filter)
    {
        Map<String, TreeNode> nodeMap = new HashMap<>(longNumList.size());
        int size = longNumList.size();
        // Number of batches by ceiling division: 250 longnumbers give 3 pages, and an empty list
        // gives 0 pages and an empty map.
        int totalPage = size % BATCH_LONG_NUMBER_SIZE > 0 ? size / BATCH_LONG_NUMBER_SIZE + 1
                : size / BATCH_LONG_NUMBER_SIZE;
        for (int pageNo = 0; pageNo < totalPage; pageNo++)
        {
            int fromIndex = pageNo * BATCH_LONG_NUMBER_SIZE;
            // The last page is cut at size; for 250 entries the pages are [0,100), [100,200) and
            // [200,250).
            int toIndex = Math.min((pageNo + 1) * BATCH_LONG_NUMBER_SIZE, size);
            // subList is a view over longNumList and is used only within this iteration.
            List<String> values = longNumList.subList(fromIndex, toIndex);
            nodeMap.putAll(this.batchSelectChildNodes(values, selectFields, filter));
        }
        return nodeMap;
    }

    /**
     * 根据长编码前缀查询子节点
     *
     * @param longNumbers      长编码
     * @param selectProperties 查询字段
     * @param customFilter     自定义过滤条件
     * @return 子节点，key：数据Id、value：树形节点
     */
    private Map<String, TreeNode> batchSelectChildNodes(List<String> longNumbers, String selectProperties,
                                                        QFilter customFilter)
    {
        // The list must not be empty because its first element seeds the filter;
        // selectNodeByLongNumber only passes non-empty pages.
        String dlm = getLongNumberDLM(entity);
        String longNum = longNumbers.get(0);
        // Prefix plus delimiter plus wildcard matches strict descendants only. With a delimiter of
        // ".", "01" matches "01.02" and "01.02.03", but neither "01" itself nor "010".
        QFilter filter = new QFilter("longnumber", "like", longNum + dlm + "%");
        for (int i = 1; i < longNumbers.size(); i++)
        {
            filter = filter.or(new QFilter("longnumber", "like", longNumbers.get(i) + dlm + "%"));
        }
        // customFilter is combined with the OR'ed prefix filter for every batch.
        QFilter[] filters = new QFilter[]{filter, customFilter};
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(this.entity, selectProperties, filters);
        Map<String, TreeNode> nodeMap = new HashMap<>(dataArr.length);
        for (DynamicObject data : dataArr)
        {
            String dataId = data.getString("id");
            nodeMap.put(dataId, this.createTreeNode(dataId, data, true));
        }
        return nodeMap;
    }

    /**
     * 创建树形节点
     *
     * @param dataId      数据Id
     * @param data        数据
     * @param includeData 节点是否携带数据
     * @return 树形节点
     */
    private TreeNode createTreeNode(String dataId, DynamicObject data, boolean includeData)
    {
        Long pid = this.getLongPropertyFromDynamicObject(data, "parent");
        // A parent value of 0 becomes an empty parent id, which the linking methods treat as a
        // root.
        String parentId = 0L != pid ? pid.toString() : "";
        String number = data.getString("number");
        TreeNode node;
        if (includeData)
        {
            // The row is attached only when includeData is set, so getData on other nodes carries
            // no row.
            node = new TreeNode(parentId, dataId, number, data);
        }
        else
        {
            node = new TreeNode(parentId, dataId, number);
        }
        // The type holds ctrlstrategy and the long text holds longnumber; getIntegrityNodes
        // additionally stores the number through setLongNumber.
        node.setType(data.getString("ctrlstrategy"));
        node.setLongText(data.getString("longnumber"));
        return node;
    }

    /**
     * 向上查找父节点，挂接子节点并收集根节点
     *
     * @param node    树形节点
     * @param nodeMap 全部节点
     * @param nodes   根节点集合
     */
    private void eachFindParentNode(TreeNode node, Map<String, TreeNode> nodeMap, List<TreeNode> nodes)
    {
        // A missing parent, or the empty id of a top node, makes this node a root.
        TreeNode parent = nodeMap.get(node.getParentid());
        if (null == parent)
        {
            // In this method isExpend marks a root that is already collected, because the climb
            // reaches a shared root once per descendant.
            if (!node.isExpend())
            {
                node.setExpend(true);
                nodes.add(node);
            }
            return;
        }
        // 已挂接到父节点
        if (node.isCheckable())
        {
            return;
        }
        parent.addChild(node);
        node.setCheckable(true);
        // Recursion continues upward from the parent until a root is reached or an attached node
        // is met.
        this.eachFindParentNode(parent, nodeMap, nodes);
    }

    /**
     * 收集子节点Id
     *
     * @param childNodes 子节点
     * @param values     节点Id集合
     */
    private void eachCollectChildDataIds(List<TreeNode> childNodes, Collection<Long> values)
    {
        if (CollectionUtils.isEmpty(childNodes))
        {
            return;
        }
        for (TreeNode node : childNodes)
        {
            // Adds each child before its own descendants, which gives depth-first pre-order.
            values.add(Long.valueOf(node.getId()));
            List<TreeNode> children = node.getChildren();
            if (!CollectionUtils.isEmpty(children))
            {
                this.eachCollectChildDataIds(children, values);
            }
        }
    }

    /**
     * 收集子节点数据
     *
     * @param childNodes    子节点
     * @param values        节点数据集合
     * @param pIds          父节点ID
     * @param includeParent 是否包含父节点
     */
    private void eachCollectChildNodes(List<TreeNode> childNodes, List<DynamicObject> values, Set<Long> pIds,
                                       boolean includeParent)
    {
        if (CollectionUtils.isEmpty(childNodes))
        {
            return;
        }
        for (TreeNode node : childNodes)
        {
            // With includeParent, every descendant is added; otherwise descendants that are
            // themselves requested parents are skipped, but their children are still visited.
            if (includeParent)
            {
                // The cast assumes the nodes were built with their rows attached.
                values.add((DynamicObject) node.getData());
            }
            else if (!pIds.contains(Long.valueOf(node.getId())))
            {
                values.add((DynamicObject) node.getData());
            }
            List<TreeNode> children = node.getChildren();
            if (!CollectionUtils.isEmpty(children))
            {
                this.eachCollectChildNodes(children, values, pIds, includeParent);
            }
        }
    }

    /**
     * 自动分配（逐级维护），分配完成后纠正父子级关系和叶子标识
     *
     * @param orgId                     组织数据Id
     * @param autoIndividualizeMap      自动分配数据
     * @return 是否发生上下级变化
     */
    boolean autoIndividualOnGraduallyStrategy(ListOrderedMap<Long, AutoIndividualData> autoIndividualizeMap, Long orgId)
    {

        // The map is keyed by master id, and its insertion order is the chain from the top node
        // down to the last node.
        if (CollectionUtils.isEmpty(autoIndividualizeMap))
        {
            return false;
        }
        Set<Long> autoIndividualizeIds = new HashSet<>(autoIndividualizeMap.size());
        for (AutoIndividualData data : autoIndividualizeMap.values())
        {
            // Only entries not yet personalized are individualized, using their original ids.
            if (!data.isPersonalized())
            {
                autoIndividualizeIds.add(data.getOriginalId());
            }
        }
        if (autoIndividualizeIds.isEmpty())
        {
            // When every entry is already personalized, nothing is individualized and the
            // hierarchy is reported as unchanged.
            return false;
        }
        IndividualizeService service = new IndividualizeService(this.entity);
        // All entries are individualized into orgId in a single call.
        service.individualize(orgId, autoIndividualizeIds);
        // Loads orgId's rows for all master ids in the map, including entries that were already
        // personalized.
        QFilter[] filters = new QFilter[]{new QFilter("createorg", "=", orgId),
                new QFilter(masterIdPropName, "in", autoIndividualizeMap.keySet())};
        String selectFields = "id, parent, number, isleaf, bitindex, srcindex, sourcedata, ctrlstrategy,"
                + masterIdPropName;
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(this.entity, selectFields, filters);
        if (null == dataArr || dataArr.length == 0)
        {
            return false;
        }
        for (DynamicObject data : dataArr)
        {
            Long masterId = data.getLong(masterIdPropName);
            AutoIndividualData individualData = autoIndividualizeMap.get(masterId);
            // Rows whose master id is not a key in the map are ignored.
            if (null != individualData)
            {
                individualData.setData(data);
                individualData.setLeaf(data.getBoolean("isleaf"));
                individualData.setBitIndex(data.getInt("bitindex"));
                individualData.setSrcIndex(data.getInt("srcindex"));
                individualData.setSrcId(data.getLong("sourcedata"));
                individualData.setNumber(data.getString("number"));
                individualData.setParentId(this.getLongPropertyFromDynamicObject(data, "parent"));
                // Records whether ctrlstrategy is "1".
                individualData.setGraduallyStrategy("1".equals(data.getString("ctrlstrategy")));
                // Personalized entries take their original id from sourcedata; the others record
                // the id of the new copy as their individual id.
                if (individualData.isPersonalized())
                {
                    individualData.setOriginalId(data.getLong("sourcedata"));
                }
                else
                {
                    individualData.setIndividualId(data.getLong("id"));
                }
            }
        }

        return this.correctParentAndLeafInfo(autoIndividualizeMap);
    }

    /**
     * 纠正父级信息
     *
     * @param autoIndividualizeMap key:masterId、value：分配数据
     * @return 是否更新了上下级关系
     */
    private boolean correctParentAndLeafInfo(ListOrderedMap<Long, AutoIndividualData> autoIndividualizeMap)
    {
        // The first key is the top of the chain and the last key is the bottom. For keys [M1, M2,
        // M3], M1 becomes non-leaf, M2 gets M1's copy as parent and stays non-leaf, and M3 gets
        // M2's copy as parent and becomes a leaf.
        boolean isUpdateHierarchy = false;
        List<DynamicObject> updates = new ArrayList<>(10);
        Long top = autoIndividualizeMap.firstKey();
        AutoIndividualData lastData = autoIndividualizeMap.get(top);
        Long lastKey = autoIndividualizeMap.lastKey();
        for (Map.Entry<Long, AutoIndividualData> entry : autoIndividualizeMap.entrySet())
        {
            Long masterId = entry.getKey();
            AutoIndividualData individualData = entry.getValue();
            DynamicObject data = individualData.getData();
            // The top keeps its parent and is only forced to be non-leaf; with a single entry it
            // is both first and last, and this branch takes precedence.
            if (top.equals(masterId))
            {
                if (individualData.isLeaf())
                {
                    //存在子级的情况下，更改为非叶子
                    data.set("isleaf", Boolean.FALSE);
                    updates.add(data);
                }
                continue;
            }
            boolean isUpdate = false;
            // The new parent is the previous entry's individual id; when that is null the current
            // parent is kept.
            Long newPid = lastData.getIndividualId();
            if (null != newPid && !newPid.equals(individualData.getParentId()))
            {
                data.set("parent", newPid);
                individualData.setParentId(newPid);
                isUpdate = true;
                isUpdateHierarchy = true;
                individualData.setUpdateHierarchy(true);
            }
            // The last entry in the chain must be a leaf.
            if (masterId.equals(lastKey))
            {
                if (!individualData.isLeaf())
                {
                    isUpdate = true;
                    data.set("isleaf", Boolean.TRUE);
                }
            }
            else
            {
                //除最后一条外其余均为非叶子节点
                if (individualData.isLeaf())
                {
                    isUpdate = true;
                    data.set("isleaf", Boolean.FALSE);
                }
            }
            if (isUpdate)
            {
                updates.add(data);
            }
            // The current entry becomes the parent candidate for the next one.
            lastData = individualData;
        }
        if (!updates.isEmpty())
        {
            // All changed rows are saved in one call.
            SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
        }
        return isUpdateHierarchy;
    }

    /**
     * 自动分配（非逐级维护）
     *
     * @param dataIds              基础资料数据Id
     * @param personalizedMap      个性化数据Map，key:组织Id、value：个性化数据Id集合
     * @param unableAssignMap unableAssignMap  不可分配数据集合，key：组织Id、value：不可分配数据集合
     * @return key：组织Id、value：排除的节点分录
     */
    Map<Long, List<Integer>> autoIndividualOnFreeStrategy(List<Long> dataIds, Map<Long, Set<Long>> personalizedMap,
                                                          Map<Long, Set<Long>> unableAssignMap)
    {
        // Free strategy: no master-id mapping is used, and the result maps each organization to
        // the srcindex values of its loaded rows.
        return this.eachAutoIndividual(dataIds, personalizedMap, unableAssignMap, Collections.emptyMap(), false);
    }

    /**
     * 自动分配（逐级维护）
     *
     * @param dataIds              基础资料数据Id
     * @param personalizedMap      个性化数据Map，key:组织Id、value：个性化数据Id集合
     * @param unableAssignMap unableAssignMap  不可分配数据集合，key：组织Id、value：不可分配数据集合
     * @param id2MstIdMap          数据映射，key：数据Id、value：masterId
     */
    void autoIndividualOnGraduallyStrategy(List<Long> dataIds, Map<Long, Set<Long>> personalizedMap,
                                           Map<Long, Set<Long>> unableAssignMap,
                                           Map<Long, Long> id2MstIdMap)
    {
        // Gradual strategy: rows are matched through id2MstIdMap, and the returned srcindex map is
        // not used.
        this.eachAutoIndividual(dataIds, personalizedMap, unableAssignMap, id2MstIdMap, true);
    }

    /**
     * 循环自动分配
     *
     * @param dataIds         基础资料数据Id
     * @param personalizedMap 个性化数据Map，key:组织Id、value：个性化数据Id集合
     * @param unableAssignMap unableAssignMap  不可分配数据集合，key：组织Id、value：不可分配数据集合
     * @param id2MstIdMap     数据映射，key：数据Id、value：masterId
     * @param isGraduallyStrategy 是否逐级维护
     * @return key：组织Id、value：排除的节点分录
     */
    private Map<Long, List<Integer>> eachAutoIndividual(List<Long> dataIds, Map<Long, Set<Long>> personalizedMap,
                                                        Map<Long, Set<Long>> unableAssignMap,
                                                        Map<Long, Long> id2MstIdMap,
                                                        boolean isGraduallyStrategy)
    {

        Map<Long, List<Integer>> excludeIndexes = new HashMap<>(16);
        // The trees contain only the given ids, so leaf and parent corrections later reflect links
        // among those ids alone.
        List<TreeNode> treeNodes = this.buildTreeNodesById(dataIds);
        for (Map.Entry<Long, Set<Long>> entry : personalizedMap.entrySet())
        {
            Long orgId = entry.getKey();
            List<TreeNode> individualNodes = new ArrayList<>(10);
            Set<Long> personalizedIds = entry.getValue();
            Set<Long> notPassDataIds = unableAssignMap.get(orgId);
            for (Long dataId : personalizedIds)
            {
                // 不可分配的数据跳过
                if (null != notPassDataIds && notPassDataIds.contains(dataId))
                {
                    continue;
                }
                for (TreeNode treeNode : treeNodes)
                {
                    // The first tree that contains the id supplies its node together with its
                    // subtree.
                    TreeNode childNode = treeNode.getTreeNode(dataId.toString());
                    if (null != childNode)
                    {
                        // 各个分组织的数据
                        individualNodes.add(childNode);
                        break;
                    }
                }
            }
            // The organization's own id set is passed as the exclusion set, so the listed ids are
            // not individualized again; only their descendants outside the set are.
            List<Integer> srcIndexes = this.autoIndividual(orgId, individualNodes, personalizedIds, id2MstIdMap,
                    isGraduallyStrategy);
            if (!CollectionUtils.isEmpty(srcIndexes))
            {
                // Indexes are added to the organization's list, which is created on first use.
                excludeIndexes.computeIfAbsent(orgId, k -> new ArrayList<>(srcIndexes.size())).addAll(srcIndexes);
            }
        }
        return excludeIndexes;
    }

    /**
     * 自动分配
     *
     * @param orgId          组织Id
     * @param individualNodes 树型节点
     * @param unableIndividualIds 不能分配的数据Id
     * @param id2MstIdMap    数据映射，key：数据Id、value：masterId
     * @param isGraduallyStrategy 是否逐级维护
     * @return 排除的分录行
     */
    private List<Integer> autoIndividual(Long orgId, List<TreeNode> individualNodes,
                                         Set<Long> unableIndividualIds, Map<Long, Long> id2MstIdMap,
                                         boolean isGraduallyStrategy)
    {
        if (CollectionUtils.isEmpty(individualNodes))
        {
            return Collections.emptyList();
        }
        // Ids of the given nodes and all their descendants.
        Set<Long> childNodeIds = this.getChildNodeIds(individualNodes, new HashSet<>(16));
        Set<Long> needIndividualIds = childNodeIds.stream().filter(e -> !unableIndividualIds.contains(e))
                .collect(Collectors.toSet());
        // Nothing is individualized when every node is excluded.
        if (CollectionUtils.isEmpty(needIndividualIds))
        {
            return Collections.emptyList();
        }
        IndividualizeService service = new IndividualizeService(this.entity);
        service.individualize(orgId, needIndividualIds);
        String selectFields;
        // Under the new model srcindex is also selected so that it can be returned.
        boolean isNewModel = isNewModel(this.entity);
        if (isNewModel)
        {
            selectFields = "id, parent, isleaf, srcindex," + masterIdPropName;
        }
        else
        {
            selectFields = "id, parent, isleaf, " + masterIdPropName;
        }
        QFilter filter;
        // Gradual strategy maps tree ids to master ids and drops ids without a mapping; the free
        // strategy uses the tree ids themselves as master ids.
        if (isGraduallyStrategy)
        {
            List<Long> masterIds = new ArrayList<>(childNodeIds.size());
            for (Long nodeId : childNodeIds)
            {
                Long masterId = id2MstIdMap.get(nodeId);
                if (null != masterId)
                {
                    masterIds.add(masterId);
                }
            }
            filter = new QFilter(masterIdPropName, "in", masterIds);
        }
        else
        {
            filter = new QFilter(masterIdPropName, "in", childNodeIds);
        }
        // The filter uses all tree ids, not just the individualized ones, so excluded rows of this
        // organization are also loaded and can have their parent and leaf flag corrected.
        QFilter[] filters = new QFilter[]{filter, new QFilter("createorg", "=", orgId)};
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(entity, selectFields, filters);
        if (null == dataArr || dataArr.length == 0)
        {
            return Collections.emptyList();
        }
        List<Integer> srcIndexes = new ArrayList<>(dataArr.length);
        Map<Long, DynamicObject> autoIndividualizeMap = new HashMap<>(dataArr.length);
        for (DynamicObject data : dataArr)
        {
            Long mstId = data.getLong(masterIdPropName);
            // Rows are keyed by master id, the key used by correctParentAndLeafInfo for both the
            // node and its parent.
            autoIndividualizeMap.put(mstId, data);
            if (isNewModel)
            {
                // A srcindex is collected for every loaded row, including rows that are not
                // updated.
                srcIndexes.add(data.getInt("srcindex"));
            }
        }
        List<DynamicObject> updates = new ArrayList<>(autoIndividualizeMap.size());
        // Each tree is walked from its root, and changed rows are gathered into updates.
        individualNodes.forEach(e -> this.correctParentAndLeafInfo(e, autoIndividualizeMap, id2MstIdMap, updates,
                isGraduallyStrategy));
        if (!updates.isEmpty())
        {
            // All corrections are saved in one call.
            SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
        }
        return srcIndexes;
    }

    /**
     * 子级节点自动分配后，纠正父级和层次结构
     *
     * @param node       树型节点
     * @param autoIndividualizeMap 自动分配集合
     * @param id2MstIdMap          数据映射，key：数据Id、value：masterId
     * @param updates              更新的数据结合
     * @param isGraduallyStrategy  是否逐级分配
     */
    private void correctParentAndLeafInfo(TreeNode node, Map<Long, DynamicObject> autoIndividualizeMap,
                                          Map<Long, Long> id2MstIdMap, List<DynamicObject> updates,
                                          boolean isGraduallyStrategy)
    {
        Long dataId = Long.valueOf(node.getId());
        List<TreeNode> children = node.getChildren();
        boolean hasChildren = !CollectionUtils.isEmpty(children);
        boolean isUpdate = false;
        DynamicObject data = null;
        // Gradual strategy looks up the row through the master id; free strategy uses the node id
        // directly.
        if (isGraduallyStrategy && null != id2MstIdMap)
        {
            data = autoIndividualizeMap.get(id2MstIdMap.get(dataId));
        }
        else if (!isGraduallyStrategy)
        {
            data = autoIndividualizeMap.get(dataId);
        }
        if (null != data)
        {
            boolean isLeaf = data.getBoolean("isleaf");
            // The leaf flag follows the built tree: a row with children becomes non-leaf, and a
            // row without children becomes a leaf.
            if (hasChildren && isLeaf)
            {
                data.set("isleaf", false);
                isUpdate = true;
            }
            else if (!hasChildren && !isLeaf)
            {
                data.set("isleaf", true);
                isUpdate = true;
            }
            // The original parent comes from the tree node, and the new parent is the
            // organization's copy of that parent.
            String originalPid = node.getParentid();
            if (StringUtils.isNotBlank(originalPid))
            {
                DynamicObject newParent;
                if (isGraduallyStrategy)
                {
                    Long masterId = id2MstIdMap.get(Long.valueOf(originalPid));
                    newParent = autoIndividualizeMap.get(masterId);
                }
                else
                {
                    newParent = autoIndividualizeMap.get(Long.valueOf(originalPid));
                }
                // A parent outside the loaded rows gives no new parent id, so the topmost node of
                // each tree keeps its current parent.
                Long newPid = null == newParent ? null : this.getLongPropertyFromDynamicObject(newParent, "id");
                Long currPid = this.getLongPropertyFromDynamicObject(data, "parent");
                if (null != newPid && !newPid.equals(currPid))
                {
                    //指定新的父级
                    data.set("parent", newPid);
                    isUpdate = true;
                }
            }
            if (isUpdate)
            {
                // A row is added to updates only if its leaf flag or its parent changed.
                updates.add(data);
            }
        }
        // Children are visited even when this node has no row in the organization.
        if (hasChildren)
        {
            children.forEach(e -> this.correctParentAndLeafInfo(e, autoIndividualizeMap, id2MstIdMap, updates,
                    isGraduallyStrategy));
        }
    }

    /**
     * 树型结构获取子节点
     *
     * @param individuals 树型节点集合
     * @param dataIds         节点集合
     * @return 所有子节点Id
     */
    private Set<Long> getChildNodeIds(List<TreeNode> individuals, Set<Long> dataIds)
    {
        if (!CollectionUtils.isEmpty(individuals))
        {
            for (TreeNode node : individuals)
            {
                // Adds the node before its children; the same set is filled and returned.
                dataIds.add(Long.valueOf(node.getId()));
                List<TreeNode> children = node.getChildren();
                this.getChildNodeIds(children, dataIds);
            }
        }
        return dataIds;
    }

    /**
     * 按整棵树分页构建数据Id
     *
     * @param dataIds  数据Id集合
     * @param pageSize 每页大小
     * @return 每页数据
     */
    public List<Set<Long>> buildPageDataIds(Collection<Long> dataIds, final int pageSize)
    {
        // Pages keep whole trees together, so a tree is never split across two pages.
        List<TreeNode> nodes = this.buildTreeNodesById(new ArrayList<>(dataIds));
        List<Set<Long>> batchDataIds = new ArrayList<>(10);
        Set<Long> pageDataIds = new HashSet<>(pageSize);
        for (TreeNode node : nodes)
        {
            this.collectDataIds(node, pageDataIds);
            // A page is closed once it holds at least pageSize ids, so it can be larger than
            // pageSize. With pageSize 3 and trees of 2, 2 and 1 ids, the pages hold 4 ids and then
            // 1 id. A negative pageSize makes the HashSet constructor throw.
            if (pageDataIds.size() >= pageSize)
            {
                batchDataIds.add(pageDataIds);
                pageDataIds = new HashSet<>(pageSize);
            }
        }
        // Ids left over after the last tree form the final page.
        if (!pageDataIds.isEmpty())
        {
            batchDataIds.add(pageDataIds);
        }

        return batchDataIds;
    }

    /**
     * 收集树型数据的子节点Id
     *
     * @param node        树型节点
     * @param pageDataIds 页面Id集合
     */
    private void collectDataIds(TreeNode node, Set<Long> pageDataIds)
    {
        pageDataIds.add(Long.valueOf(node.getId()));
        List<TreeNode> children = node.getChildren();
        if (!CollectionUtils.isEmpty(children))
        {
            for (TreeNode childNode : children)
            {
                // Null children are skipped; the rest are collected depth-first into the page set.
                if (null != childNode)
                {
                    this.collectDataIds(childNode, pageDataIds);
                }
            }
        }
    }
}
