/*
 * Drives a picker dialog built around the tv_fields tree. The tree is filled in afterBindData from
 * a JSON-serialized TreeNode passed as the treenodes custom parameter, and every checkable node
 * below the root is pre-checked. The isFields custom parameter decides both whether the tree
 * allows multiple checks and what the OK button returns to the caller: the list of checked nodes,
 * or the single focused node.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @Description：搜索范围（实体、字段）动态表单插件
 */
public class SearchEntityF7Edit extends HRDynamicFormBasePlugin implements TreeNodeClickListener, TreeNodeCheckListener {

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok", "btncancel");
        TreeView tv = (TreeView)this.getView().getControl("tv_fields");
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeCheckListener(this);
        // isFields is unboxed straight from the custom parameters, so the caller must always pass
        // it as a Boolean.
        boolean isFields = (boolean)this.getView().getFormShowParameter().getCustomParam("isFields");
        tv.setMulti(isFields);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        String json = (String)this.getView().getFormShowParameter().getCustomParam("treenodes");
        if (HRStringUtils.isNotEmpty(json)){
            fillTreeNodes(json);
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        TreeView treeView = (TreeView)treeNodeCheckEvent.getSource();
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds != null) {
            checkedNodeIds.remove("0");
        }

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            TreeView tv = (TreeView)this.getView().getControl("tv_fields");
            boolean isFields = (boolean)this.getView().getFormShowParameter().getCustomParam("isFields");
            // In multi-select mode the parent receives a list of node maps; in single-select mode
            // it receives one map for the focused node, so the parent's callback must expect the
            // shape matching the isFields value it passed.
            if (isFields){
                List<Map<String, Object>> checkedNodes = tv.getTreeState().getCheckedNodes();
                if (checkedNodes != null){
                    this.getView().returnDataToParent(checkedNodes);
                }
            }else {
                Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
                if (focusNode != null){
                    this.getView().returnDataToParent(focusNode);
                }
            }
            // The dialog closes even when nothing was checked or focused, and in that case no data
            // reaches the parent.
            this.getView().close();
        }
        else if ("btncancel".equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    /**
     * 填充树节点
     * @param strJson
     */
    private void fillTreeNodes(String strJson) {
        // The JSON must deserialize to a single root TreeNode whose children carry the selectable
        // entries.
        TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = (TreeView)this.getView().getControl("tv_fields");
        tree.addNode(rootNode);
        checkNode(rootNode, tree);
    }

    /**
     * Walks depth first and checks every checkable descendant, but never the node passed in; for
     * root → A (checkable) → B (not checkable) → C (checkable), A and C end up checked.
     */
    private void checkNode(TreeNode rootNode, TreeView tree) {
        List<TreeNode> children = rootNode.getChildren();
        if (children != null && children.size() > 0){
            for (TreeNode child : children) {
                if (child.isCheckable()){
                    tree.checkNode(child);
                }
                checkNode(child, tree);
            }
        }
    }

}
