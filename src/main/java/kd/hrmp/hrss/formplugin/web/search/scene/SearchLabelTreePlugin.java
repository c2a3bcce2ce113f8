/*
 * Shows a label tree in a dialog, checks the labels the caller passed in, and on OK returns the
 * checked nodes to the parent. afterBindData deserializes the labelTreeNodes JSON into a root
 * TreeNode and adds it to tv_fields. It then walks all descendants and checks each checkable one.
 * click closes the dialog on OK or cancel, and returns data only on OK.
 */
package kd.hrmp.hrss.formplugin.web.search.scene;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 查询标签树型态对话框
 */
public class SearchLabelTreePlugin extends HRDynamicFormBasePlugin implements TreeNodeClickListener {


    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        //注册确认按钮事件
        addClickListeners("btnok");

    }
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);

    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            TreeView labelTreeView = this.getView().getControl("tv_fields");
            // The caller must pass isFields as a Boolean. When it is false, OK just closes the
            // dialog without returning anything.
            boolean isFields = (boolean)this.getView().getFormShowParameter().getCustomParam("isFields");
            HashMap<Object, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            if(isFields){
                //当前选中的标签
                List<Map<String,Object>> labelCheckedNodes = labelTreeView.getTreeState().getCheckedNodes();
                // When the tree reports no checked nodes, the key is left out, but an empty map is
                // still returned to the parent.
                if(labelCheckedNodes !=null){
                    returnData.put("labelReturn",labelCheckedNodes);
                }
                this.getView().returnDataToParent(returnData);
            }
            // Closes the dialog whether or not data was returned.
            this.getView().close();
        }else if ("btncancel".equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        //当前已选中的标签
        String labelTreeNodes = (String)this.getView().getFormShowParameter().getCustomParam("labelTreeNodes");
        // A missing or empty parameter leaves the tree without nodes.
        if(HRStringUtils.isNotEmpty(labelTreeNodes)){
            this.fillLabelTreeNodes(labelTreeNodes);
        }

    }

    /**
     * 填充搜索标签树
     */
    private void fillLabelTreeNodes(String labelTreeNodes) {
        TreeNode rootNode = SerializationUtils.fromJsonString(labelTreeNodes, TreeNode.class);
        TreeView tree = this.getView().getControl("tv_fields");
        tree.addNode(rootNode);
        // checkNode starts with the root's children, so the root itself is never checked here.
        this.checkNode(rootNode,tree);
    }

    /**
     * 递归勾选所有可勾选的子节点
     */
    private void checkNode(TreeNode rootNode,TreeView tree){
        List<TreeNode> children = rootNode.getChildren();
        if(children != null){
            for (TreeNode child : children) {
                // Nodes that are not checkable are skipped.
                if(child.isCheckable()){
                    tree.checkNode(child);
                }
                // Recursion continues even below a child that is not checkable, so its checkable
                // descendants are still checked.
                this.checkNode(child,tree);
            }
        }
    }

}
