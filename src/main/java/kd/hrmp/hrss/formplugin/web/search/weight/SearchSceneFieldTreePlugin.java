/*
 * Runs a selection dialog with two trees, tv_fields for fields and treeviewap for labels, each
 * filled in afterBindData from a JSON TreeNode custom parameter with every checkable descendant
 * pre-checked. The radiogroupfield value decides whether labels are taken as all labels or as the
 * checked label nodes; beforeBindData and propertyChanged toggle treeviewap and labelap to match
 * it, and selecting the tablabel tab resets it to "1". When searchRangePage is passed, the label
 * controls are hidden and the tab selection leaves the value alone. On OK with isFields true, the
 * checked fields and the label choice go back to the parent in one map.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @Description：搜索场景字段动态表单插件
 */
public class SearchSceneFieldTreePlugin extends HRDynamicFormBasePlugin implements TreeNodeClickListener, TreeNodeCheckListener, TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        Tab tab = (Tab) this.getView().getControl("tabap");
        // This listener is what lets tabSelected reset the label mode when the label tab is
        // opened.
        tab.addTabSelectListener(this);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 判断方案信息还是字段信息
        String searchRangePage = (String) this.getView().getFormShowParameter().getCustomParam("searchRangePage");
        // 搜索方案信息
        if (HRStringUtils.isNotEmpty(searchRangePage)) {
            // With searchRangePage set, alllabel, detaillabel and labelap are hidden and
            // radiogroupfield is not consulted.
            this.getView().setVisible(Boolean.FALSE, "alllabel", "detaillabel", "labelap"); // 界面显示
        } else {
            // 判断是否是全体字段
            String labelType = (String) this.getModel().getValue("radiogroupfield");
            // Only "1" shows labelap and hides the label tree; any other value, including an empty
            // one on a fresh model, shows the label tree.
            if (HRStringUtils.equals("1", labelType)) {
                this.getView().setVisible(Boolean.FALSE, "treeviewap"); // 界面显示
                this.getView().setVisible(Boolean.TRUE, "labelap"); // 界面显示
            } else {
                this.getView().setVisible(Boolean.TRUE, "treeviewap"); // 界面显示
                this.getView().setVisible(Boolean.FALSE, "labelap"); // 界面显示
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs pc) {
        super.propertyChanged(pc);
        ChangeData[] changeDataArr = pc.getChangeSet();
        // Only radiogroupfield changes matter; the first change entry's new value picks the
        // visible control, and any value other than "1" or "2" leaves visibility unchanged.
        String fieldKey = pc.getProperty().getName();
        // 判断是否是标签类型字段
        if (HRStringUtils.equals("radiogroupfield", fieldKey)) {
            // 获取该标签的值（按全体字段计算"1"，按详细字段算"2"）
            String newValue = (String) changeDataArr[0].getNewValue();
            // 将标签设置为详细
            if ("2".equals(newValue)) {
                this.getView().setVisible(Boolean.TRUE, "treeviewap"); // 界面显示
                this.getView().setVisible(Boolean.FALSE, "labelap"); // 界面显示
            }
            // 将标签设置为全体
            if ("1".equals(newValue)) {
                this.getView().setVisible(Boolean.FALSE, "treeviewap"); // 界面显示
                this.getView().setVisible(Boolean.TRUE, "labelap"); // 界面显示
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            TreeView tv = (TreeView) this.getView().getControl("tv_fields");
            TreeView labelTreeView = (TreeView) this.getView().getControl("treeviewap");
            // isFields must be passed as a Boolean; when it is false the dialog closes without
            // returning anything.
            boolean isFields = (boolean) this.getView().getFormShowParameter().getCustomParam("isFields");
            // The map can hold fieldReturn with the checked field nodes, plus either
            // fieldReturnAll set to "allLabel" when the mode is "1" or labelReturn with the
            // checked label nodes otherwise; for example mode "2" with three checked fields and
            // two checked labels yields a three-item fieldReturn and a two-item labelReturn. A
            // list key is left out when the tree state gives null.
            HashMap<Object, Object> returnMap = Maps.newHashMapWithExpectedSize(16);

            String labelType = (String) this.getModel().getValue("radiogroupfield");
            if (isFields) {
                List<Map<String, Object>> checkedNodes = tv.getTreeState().getCheckedNodes();
                List<Map<String, Object>> labelCheckedNodes = labelTreeView.getTreeState().getCheckedNodes();
                // 字段树信息
                if (checkedNodes != null) {
                    returnMap.put("fieldReturn", checkedNodes);
                }
                if (HRStringUtils.equals("1", labelType)) {
                    returnMap.put("fieldReturnAll", "allLabel");
                } else {
                    if (labelCheckedNodes != null) {
                        returnMap.put("labelReturn", labelCheckedNodes);
                    }
                }
                this.getView().returnDataToParent(returnMap);
            }
            this.getView().close();
        } else if ("btncancel".equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        String json = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        String labelTreeNodes = (String) this.getView().getFormShowParameter().getCustomParam("labelTreeNodes");
        // The two trees are filled independently, so either parameter may be absent.
        if (HRStringUtils.isNotEmpty(json)) {
            fillTreeNodes(json);
        }
        if (HRStringUtils.isNotEmpty(labelTreeNodes)) {
            fillLabelTreeNodes(labelTreeNodes);
        }
    }

    /**
     * 填充树节点
     * @param strJson
     */
    private void fillTreeNodes(String strJson) {
        TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = (TreeView) this.getView().getControl("tv_fields");
        tree.addNode(rootNode);
        checkNode(rootNode, tree); // 勾选全部
    }

    /**
     * 填充标签树节点
     * @param labelTreeNodes
     */
    private void fillLabelTreeNodes(String labelTreeNodes) {
        TreeNode rootNode = SerializationUtils.fromJsonString(labelTreeNodes, TreeNode.class);
        List<TreeNode> children = rootNode.getChildren();
        // The tablabel tab is shown only when the label root has children, so an empty label tree
        // hides the whole tab.
        if (CollectionUtils.isEmpty(children)) {
            this.getView().setVisible(false, "tablabel");
        }else {
            this.getView().setVisible(true, "tablabel");
        }
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        tree.addNode(rootNode);
        checkNode(rootNode, tree); // 勾选全部
    }

    /**
     * Depth first, every checkable descendant of the given node is checked, but the node passed in
     * is not, so a root stays unchecked.
     */
    private void checkNode(TreeNode rootNode, TreeView tree) {
        List<TreeNode> children = rootNode.getChildren();
        if (children != null && children.size() > 0) {
            for (TreeNode child : children) {
                if (child.isCheckable()) {
                    tree.checkNode(child);
                }
                checkNode(child, tree);
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // 标签页
        if (HRStringUtils.equals("tablabel", tabKey)) {
            // 搜索方案信息
            String searchRangePage = (String) this.getView().getFormShowParameter().getCustomParam("searchRangePage");
            // 初始化标签为全体
            if (HRStringUtils.isEmpty(searchRangePage)) {
                // Each time the label tab is selected without searchRangePage, the mode goes back
                // to all labels, dropping an earlier choice of detailed labels.
                this.getModel().setValue("radiogroupfield", "1");
            }
        }
    }
}
