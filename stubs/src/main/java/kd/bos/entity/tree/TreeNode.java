// Host stand-in: a node of a tree control, with its children; serializable as a JSON bean.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private String longNumber;
    private boolean isOpened;
    private List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    /** The node with the id in this subtree, searched down to the given depth; null if none. */
    public TreeNode getTreeNode(String id, int depth) {
        if (this.id != null && this.id.equals(id)) {
            return this;
        }
        if (depth > 0) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(id, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The level of the node with the id, counting this node as the given level; -1 if none. */
    public int getNodeLevel(String id, int level) {
        if (this.id != null && this.id.equals(id)) {
            return level;
        }
        for (TreeNode child : children) {
            int found = child.getNodeLevel(id, level + 1);
            if (found >= 0) {
                return found;
            }
        }
        return -1;
    }
}
