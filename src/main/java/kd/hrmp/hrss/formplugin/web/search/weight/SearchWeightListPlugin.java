/*
 * Builds the left tree of the search weight list and filters the list by the chosen node.
 * initializeTree creates a root with id "0" and one child per scene returned by queryAllScene,
 * using the scene number as node id. buildTreeListFilter then turns the current node id into a
 * filter on usescene.number.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrss.business.domain.search.service.SearchQueryHelper;

/**
 * @Description：搜索场景配置列表插件
 */
public class SearchWeightListPlugin extends AbstractTreeListPlugin {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
    }

    @Override
    public void initializeTree(EventObject eventObject) {
        TreeView treeView = this.getControl("treeview");
        // 搜索权重页面树：根节点下按搜索场景构造子节点
        TreeNode rootNode = new TreeNode(null, "0", ResManager.loadKDString("搜索场景", "SearchWeightListPlugin_0", "hrmp-hrss-formplugin"), true);
        this.getTreeModel().setRoot(rootNode);
        rootNode.setIsOpened(true);
        DynamicObject[] scenes = SearchQueryHelper.getInstance().queryAllScene();
        for (int i = 0; i < scenes.length; i++) {
            // The scene number, not its primary key, becomes the node id, which is the value
            // buildTreeListFilter compares with usescene.number.
            TreeNode sceneNode = new TreeNode("0", scenes[i].getString("number"), scenes[i].getString("name"), false);
            sceneNode.setIsOpened(true);
            rootNode.addChild(sceneNode);
        }
        this.getTreeModel().setRoot(rootNode);
        this.getTreeModel().setRootVisable(true);
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
        // Focusing the root and making "0" the current node makes the first load show every record
        // that has a scene.
        this.getTreeModel().setCurrentNodeId("0");
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        super.buildTreeListFilter(buildTreeListFilterEvent);
        String sceneId = (String) buildTreeListFilterEvent.getNodeId();
        // Root "0" lists records whose usescene.number is set; any other id narrows to that scene,
        // so a node with id "S01" adds usescene.number = "S01".
        if ("0".equals(sceneId)) {
            QFilter treeFilter = new QFilter("usescene.number", "!=", null);
            buildTreeListFilterEvent.addQFilter(treeFilter);
        }else {
            // 场景筛选
            QFilter treeFilter = new QFilter("usescene.number", "=", sceneId);
            buildTreeListFilterEvent.addQFilter(treeFilter);
        }
    }

}
