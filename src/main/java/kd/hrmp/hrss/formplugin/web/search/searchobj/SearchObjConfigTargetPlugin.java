/*
 * Shows a checkable tree of the business objects handed over by the opening form and returns the
 * aliases the user checks. Two custom parameters, "joinEntities" and "refTargetEntityList", are
 * parsed from JSON while the tree is built during beforeBindData. Only entries marked as the
 * tagged object's main entity become leaves under a single opened root. Entries already marked as
 * search targets start checked, and aliases listed as referenced are shown disabled. When the "ok"
 * operation runs, the checked node ids are returned to the parent view.
 */
package kd.hrmp.hrss.formplugin.web.search.searchobj;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hrss.common.constants.search.searchobj.SearchObjectConstants;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;

/**
 * @description 配置搜索标签表单插件
 */
public class SearchObjConfigTargetPlugin extends HRDynamicFormBasePlugin implements SearchObjectConstants {

    /**
     * Key of the tree control that buildTree fills and beforeDoOperation reads back.
     */
    private static final String TREE_VIEW = "treeviewap";
    private static final String OP_OK = "ok";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        Label label = this.getControl("tips");
        label.setText(ResManager.loadKDString("系统识别到以下业务对象已配置标签，请选择可搜索标签范围，勾选后系统将查询基于勾选的业务对象为打标对象主实体的标签打标结果并同步到ES库，前端业务搜索时可按照相应标签进行搜索。",
                "SearchObjConfigTargetPlugin_1", "hrmp-hrss-formplugin", new Object[0]));
        // The tree is built after the tip text is set, still before data binding.
        buildTree();
    }

    /**
     * 构建树视图
     */
    private void buildTree() {
        TreeView treeView = this.getControl(TREE_VIEW);
        // 创建根节点
        String rootId = "0";
        // Every child uses this id "0" as its parent id.
        TreeNode rootNode = new TreeNode(null, rootId, "all", true);
        rootNode.setIsOpened(true);

        // 子节点JSON字符串转对象
        List<SchObjJoinEntity> joinEntityBos = Collections.emptyList();
        // An absent or empty parameter keeps the empty list, so the loop adds no children and only
        // the root is shown.
        String entityStr = (String)this.getView().getFormShowParameter().getCustomParam("joinEntities");
        if (HRStringUtils.isNotEmpty(entityStr)) {
            joinEntityBos = JSON.parseArray(entityStr, SchObjJoinEntity.class);
        }

        // Aliases in this list get disabled nodes. When it is missing, no node is disabled.
        List<String> refTargetEntitySet = Collections.emptyList();
        String refTargetEntitySetStr = (String)this.getView().getFormShowParameter().getCustomParam("refTargetEntityList");
        if (HRStringUtils.isNotEmpty(refTargetEntitySetStr)) {
            refTargetEntitySet = JSON.parseArray(refTargetEntitySetStr, String.class);
        }

        // 创建子节点
        List<TreeNode> checkNodes = Lists.newArrayListWithCapacity(10);
        for (SchObjJoinEntity joinEntityBo : joinEntityBos) { // 主实体才能参与打标
            if (joinEntityBo.isTargetObjMainEntity()) {
                // The node id is the entity alias, so a checked node with alias "a1" later comes
                // back as "a1" in the returned list.
                TreeNode subNode = new TreeNode(rootId, joinEntityBo.getEntityAlias(), joinEntityBo.getDisplayName(), false);
                if (refTargetEntitySet.contains(subNode.getId())) {
                    subNode.setDisabled(true);
                }
                subNode.setLeaf(true);
                // 默认勾选搜索对象
                if (joinEntityBo.isSearchTarget()) {
                    checkNodes.add(subNode);
                }
                rootNode.addChild(subNode);
                treeView.addNode(rootNode);
            }
        }

        // Nodes are checked only after every child has been added, using the ones flagged as
        // search targets.
        treeView.checkNodes(checkNodes);

        this.getView().updateView(TREE_VIEW);
    }

    /**
     * 在操作执行之前触发
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, OP_OK)) {
            TreeView treeView = this.getControl(TREE_VIEW);
            // SearchObjectEdit receives this list under action id "hrss_searchconfigtarget" and
            // casts it to List<String>.
            List<String> checkedEntityAliasList = treeView.getTreeState().getCheckedNodeIds();
            this.getView().returnDataToParent(checkedEntityAliasList);
        }
    }

}
