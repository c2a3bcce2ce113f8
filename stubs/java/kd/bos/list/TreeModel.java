// Stand-in of the host platform (the tree of a tree list), for running the plugins here.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public class TreeModel {
    private TreeNode root;
    private boolean rootVisable;
    private Object currentNodeId;

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public void setRootVisable(boolean rootVisable) {
        this.rootVisable = rootVisable;
    }

    /** The focused node; its id reaches buildTreeListFilter. */
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
