// Stand-in of the host platform (form controls), for running the plugins here.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Map<String, String> parents = new HashMap<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final List<TreeNodeClickListener> clickNodeListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private TreeNode focus;
    private boolean multi;

    /** A node whose id is already in the tree replaces that node. */
    public void addNode(TreeNode root) {
        roots.removeIf(n -> n.getId().equals(root.getId()));
        roots.add(root);
        index(root, root.getParentid());
    }

    private void index(TreeNode node, String parentId) {
        nodes.put(node.getId(), node);
        parents.put(node.getId(), parentId);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                index(child, node.getId());
            }
        }
    }

    public void deleteAllNodes() {
        roots.clear();
        nodes.clear();
        parents.clear();
        checked.clear();
        focus = null;
    }

    public void focusNode(TreeNode node) {
        focus = node;
    }

    public void checkNode(TreeNode node) {
        checked.add(node.getId());
    }

    public void checkNodes(List<TreeNode> list) {
        for (TreeNode node : list) {
            checkNode(node);
        }
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public void expand(String nodeId) {
        // the client would expand the node; nothing to keep here
    }

    public void addTreeNodeClickListener(TreeNodeClickListener l) {
        clickNodeListeners.add(l);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener l) {
        checkListeners.add(l);
    }

    /** A node click sent from code: fires treeNodeClick on the listeners. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickNodeListeners)) {
            l.treeNodeClick(e);
        }
    }

    public TreeState getTreeState() {
        List<Map<String, Object>> checkedNodes = new ArrayList<>();
        for (String id : checked) {
            Map<String, Object> m = nodeMap(id);
            TreeNode n = nodes.get(id);
            m.put("isParent", n.getChildren() != null && !n.getChildren().isEmpty());
            checkedNodes.add(m);
        }
        Map<String, Object> focusMap = focus == null ? null : nodeMap(focus.getId());
        return new TreeState(checkedNodes, new ArrayList<>(checked), focusMap);
    }

    private Map<String, Object> nodeMap(String id) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("text", nodes.get(id).getText());
        m.put("parentid", parents.get(id));
        return m;
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public TreeNode getNode(String id) {
        return nodes.get(id);
    }

    // ---- user side ----

    /** User side: click a node (it gets the focus, then treeNodeClick fires). */
    public void clickNode(String id) {
        focus = nodes.get(id);
        treeNodeClick(parents.get(id), id);
    }

    /** User side: tick the nodes, firing treeNodeCheck (checked) for each. */
    public void check(String... ids) {
        for (String id : ids) {
            checked.add(id);
            fireCheck(id, Boolean.TRUE);
        }
    }

    /** User side: untick the nodes, firing treeNodeCheck (unchecked) for each. */
    public void uncheck(String... ids) {
        for (String id : ids) {
            checked.remove(id);
            fireCheck(id, Boolean.FALSE);
        }
    }

    private void fireCheck(String id, Boolean state) {
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, parents.get(id), id, state);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(e);
        }
    }
}
