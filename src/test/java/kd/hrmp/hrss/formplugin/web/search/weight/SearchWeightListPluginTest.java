/*
 * Checks the weight list's left tree. It has one root with id "0", focused on open, and one child
 * per search scene keyed by scene number. Clicking a scene node filters the list to that scene's
 * configs. Clicking the root shows every config that has a scene.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hrss.TestData;

class SearchWeightListPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    @DisplayName("J115 the tree has the root 搜索场景 with one node per scene, root focused")
    void treeListsScenes() {
        TestData.save("hrss_searchscene", "number", "S1", "name", "人员搜索");
        TestData.save("hrss_searchscene", "number", "S2", "name", "岗位搜索");
        ListView list = Host.openList("hrss_searchweight");
        TreeView tree = list.getControl("treeview");
        TreeNode root = tree.getRoots().get(0);
        assertEquals("搜索场景", root.getText());
        // Children follow save order, with the scene number as id and the scene name as text.
        assertEquals(List.of("S1", "S2"), root.getChildren().stream().map(TreeNode::getId).toList());
        assertEquals("岗位搜索", tree.getNode("S2").getText());
        assertEquals("0", tree.getTreeState().getFocusNode().get("id"));
    }

    @Test
    @DisplayName("J116 the root shows weights with a scene, a scene node only that scene's")
    void nodeClickFiltersRows() {
        DynamicObject word = TestData.save("hrss_aiwordcategory", "name", "人名");
        Object w1 = AISearchInfoPluginTest.weight(TestData.save("hrss_searchscene", "number", "S1"), word);
        Object w2 = AISearchInfoPluginTest.weight(TestData.save("hrss_searchscene", "number", "S2"), word);
        // A config without a scene is saved to show that the root filter leaves it out, so two
        // rows appear rather than three.
        AISearchInfoPluginTest.weight(null, word);
        ListView list = Host.openList("hrss_searchweight");
        assertEquals(List.of(w1, w2), TestData.column(list, "id"));
        TreeView tree = list.getControl("treeview");
        tree.clickNode("S2");
        assertEquals(List.of(w2), TestData.column(list, "id"));
        // Returning to the root restores both scene-bound rows.
        tree.clickNode("0");
        assertEquals(2, list.getRows().size());
    }
}
