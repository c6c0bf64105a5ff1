/*
 * Lets a user pick one field of a bill entity from a tree and returns that field's dotted name and
 * key to the form that opened it. When new data is created, the entity number passed as
 * currentnumber is looked up in the metadata design table and its main entity type is loaded.
 * buildTree then turns the type's fields into a tree with a root, first-level entries and
 * second-level entries. The tree is shown in the fieldtree control and also serialized into the
 * page cache, because returnData rebuilds it from there to walk from the focused node up through
 * its ancestors. The OK button returns that path, and the reset button returns a null field.
 */
package kd.bos.ext.scmc.plugin.tpl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;

public class FieldSelectPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {

        // Both buttons are routed to click, which maps btnok to returnData and btnreset to reset.
        this.addClickListeners("btnok", "btnreset");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String currentNumber =
            (String) this.getView().getFormShowParameter().getCustomParam("currentnumber");
        // Without an entity number no tree is built and nothing is cached, so OK later returns
        // nothing and leaves the form open.
        if (StringUtils.isBlank(currentNumber)) {
            return;
        }

        String sql = "SELECT FID FROM t_meta_entitydesign WHERE FNUMBER= ?";

        // The handler collects every matching FID, but only the first row is used below; with no
        // match entityId stays an empty string.
        List<Map<String, Object>> formList =
            DB.query(DBRoute.meta, sql, new Object[] {currentNumber}, new ResultSetHandler<List<Map<String, Object>>>() {
                @Override
                public List<Map<String, Object>> handle(ResultSet rs) throws Exception {

                    List<Map<String, Object>> list = new ArrayList<>(8);

                    while (rs.next()) {

                        Map<String, Object> map = new HashMap<>(2);
                        map.put("id", rs.getString("FID"));// 单据表
                        list.add(map);

                    }

                    return list;
                }
            });

        String entityId = "";
        if (formList != null && formList.size() > 0) {
            entityId = (String) formList.get(0).get("id");
        }
        // The design row's id is mapped to its master id, and the entity type is loaded from the
        // metadata cache by that id.
        MainEntityType entityType =
            (MainEntityType) EntityMetadataCache.getDataEntityTypeById(MetadataDao.getMasterId(entityId));

        TreeNode treeNode = this.buildTree(entityType);

        TreeView tree = (TreeView) this.getView().getControl("fieldtree");

        tree.addNode(treeNode);

        // returnData reads the tree back from this JSON copy; from the control it only takes the
        // focused node id.
        this.getPageCache().put("fieldtree", SerializationUtils.toJsonString(treeNode));
    }

    /**
     * Node ids are the field or entry names, and every node's long number equals its own name, so
     * a path is built later by joining ancestors. nodeMap holds the root and each entry node once
     * it is attached, so an entry reached again through another field reuses the same node instead
     * of adding a duplicate. Fields whose parent matches none of the branches are left out of the
     * tree.
     */
    private TreeNode buildTree(MainEntityType mainEntityType) {
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();

        // 缓存已生成的节点,防止重复生成
        Map<String, TreeNode> nodeMap = new HashMap<>(16);

        String rootId = this.getRootId();
        TreeNode root = new TreeNode(null, rootId, mainEntityType.getDisplayName().getLocaleValue());
        nodeMap.put(rootId, root);
        root.setIsOpened(true);

        IDataEntityType parent = null;

        for (IDataEntityProperty pro : allFields.values()) {

            // The link-entry check comes first, so such parents never reach the EntryType branches
            // below.
            parent = pro.getParent();

            // 关联实体下的属性忽略
            if (parent instanceof LinkEntryType) {
                continue;

            } else if (parent instanceof MainEntityType) {
                // 主实体下的普通字段
                TreeNode node = new TreeNode(rootId, pro.getName(), pro.getDisplayName().getLocaleValue());
                node.setLongNumber(pro.getName());
                root.addChild(node);
            } else if (parent instanceof EntryType && (parent.getParent() instanceof MainEntityType)) {
                // 一层单据体
                TreeNode entryNode = this.getEntryNode(nodeMap, parent);
                // The node starts with the root as its parent and is re-parented to the entry on
                // the next lines; without setParentid, returnData could not climb from this field
                // to its entry.
                TreeNode node = new TreeNode(rootId, pro.getName(), pro.getDisplayName().getLocaleValue());
                node.setLongNumber(pro.getName());
                node.setParentid(entryNode.getId());
                entryNode.addChild(node);

                // getEntryNode does not store new nodes, so this check attaches an entry to the
                // root only on its first field. A later field of the same entry finds it in
                // nodeMap and is added to that same node.
                if (!nodeMap.containsKey(entryNode.getId())) {
                    nodeMap.put(entryNode.getId(), entryNode);
                    root.addChild(entryNode);
                }

            } else if (parent instanceof EntryType && (parent.getParent() instanceof EntryType)) {
                // 二层单据体

                EntryType grandParent = (EntryType) parent.getParent();

                // Here the field's parent is a sub-entry and grandParent is the entry that
                // encloses it; the sub-entry is linked to it by parent id before either is
                // registered.
                TreeNode subEntryNode = this.getEntryNode(nodeMap, parent);
                TreeNode entryNode = this.getEntryNode(nodeMap, grandParent);

                subEntryNode.setParentid(entryNode.getId());

                // The parent entry is registered here too: it may have no fields, or later ones.
                if (!nodeMap.containsKey(entryNode.getId())) {
                    nodeMap.put(entryNode.getId(), entryNode);
                    root.addChild(entryNode);
                }

                TreeNode node = new TreeNode(rootId, pro.getName(), pro.getDisplayName().getLocaleValue());
                node.setParentid(subEntryNode.getId());
                node.setLongNumber(pro.getName());

                subEntryNode.addChild(node);

                // The sub-entry hangs under its entry, not the root, so a field here ends three
                // levels below the root.
                if (!nodeMap.containsKey(subEntryNode.getId())) {
                    nodeMap.put(subEntryNode.getId(), subEntryNode);
                    entryNode.addChild(subEntryNode);
                }

            }
        }

        return root;
    }

    /**
     * Returns the cached node for an entry name, or a fresh one whose parent id is the root. A
     * fresh node is not put into nodeMap, so callers must register it; otherwise each call would
     * yield a separate node and children added earlier would be lost.
     */
    private TreeNode getEntryNode(Map<String, TreeNode> nodeMap, IDataEntityType entryPro) {

        String entryName = entryPro.getName();
        TreeNode entryNode = nodeMap.get(entryName);
        if (entryNode == null) {
            entryNode = new TreeNode(this.getRootId(), entryName, entryPro.getDisplayName().toString());
            entryNode.setLongNumber(entryName);
            entryNode.setIsOpened(true);
        }
        return entryNode;
    }

    /**
     * Main-entity fields and fresh entry nodes point to this id as their parent id.
     */
    private String getRootId() {

        return "0";
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();

        if ("btnreset".equals(key)) {

            this.reset();
        } else if ("btnok".equals(key)) {

            this.returnData();
        }
    }

    /**
     * Rebuilds the tree from the page cache and finds the focused node. It then prefixes each
     * ancestor's text and long number with a dot separator, returns both strings under field and
     * closes the form.
     */
    private void returnData() {
        TreeNode root = SerializationUtils
            .fromJsonString(this.getPageCache().get("fieldtree"), TreeNode.class);

        TreeView tree = (TreeView) this.getView().getControl("fieldtree");
        String id = tree.getTreeState().getFocusNodeId();

        // No cached tree (blank number) or no focused node: the form stays open and returns nothing.
        TreeNode node = root == null ? null : root.getTreeNode(id, 5);
        if (node == null) {
            return;
        }

        // The loop below climbs nodeLevel minus one parents. With nodeLevel 2, a field qty whose
        // parent is the entry entryentity gives fieldkey entryentity.qty, and the field name is
        // joined the same way from the display texts.
        int nodeLevel = root.getNodeLevel(id, 0);

        Map<String, Object> returnData = new HashMap<String, Object>();
        Map<String, Object> field = new HashMap<String, Object>();

        // 沿父节点向上拼接字段名称和编码
        String fieldName = node.getText();
        String fieldNumber = node.getLongNumber();

        for (int i = 1; i < nodeLevel; i++) {
            String parentid = node.getParentid();
            // Each step looks up the parent by id in the deserialized tree, which works because
            // buildTree set parent ids on every field and entry node.
            node = root.getTreeNode(parentid, 5);

            fieldName = node.getText() + "." + fieldName;
            fieldNumber = node.getLongNumber() + "." + fieldNumber;

        }

        field.put("fieldname", fieldName);
        field.put("fieldkey", fieldNumber);

        returnData.put("field", field);

        // The caller receives a map with the single key field, which holds fieldname and fieldkey.
        this.getView().returnDataToParent(returnData);
        this.getView().close();

    }

    /**
     * Returns field as null, which the opener's close callback treats as clearing the selected
     * row's picked field, then closes the form.
     */
    private void reset() {
        Map<String, Object> returnData = new HashMap<String, Object>();
        returnData.put("field", null);

        this.getView().returnDataToParent(returnData);
        this.getView().close();

    }

}
