/*
 * Checks the field-and-label tree picker. Both trees arrive as serialized JSON in custom params,
 * and their checkable leaves are pre-checked. A radio field switches between the label tree (value
 * 2) and an all-labels text (value 1). Opening from a search range, with searchRangePage set,
 * hides the all-labels controls, and a label tree without leaves hides the label tab. OK returns a
 * map holding fieldReturn plus either labelReturn or fieldReturnAll.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.hrmp.hrss.TestData;

class SearchSceneFieldTreePluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Builds a root with id "0" and, when withLeaf is set, one checkable child whose id and text
     * are both leaf. It then serializes the root to JSON, so tree("f", true) gives root 0 with the
     * single child f.
     */
    private static String tree(String leaf, boolean withLeaf) {
        TreeNode root = new TreeNode("", "0", "全部");
        if (withLeaf) {
            TreeNode n = new TreeNode("0", leaf, leaf);
            n.setCheckable(true);
            root.addChild(n);
        }
        return SerializationUtils.toJsonString(root);
    }

    private static FormView open(String rangePage, boolean labels) {
        // A null rangePage means the form is opened from a scene; labels false sends a label tree
        // that holds only the root.
        return TestData.open("hrss_fieldlabeltree", "treenodes", tree("f", true), "labelTreeNodes", tree("l", labels),
                "isFields", true, "searchRangePage", rangePage);
    }

    private static List<String> checked(FormView v, String tree) {
        return ((TreeView) v.getControl(tree)).getTreeState().getCheckedNodeIds();
    }

    @Test
    @DisplayName("J110 from a scene: trees filled and checked, label tree shown for radio 2, label tab hidden without labels")
    void openFromScene() {
        // The radio starts at 2, so the label tree is visible and the all-labels text is hidden.
        FormView v = open(null, true);
        assertEquals(List.of("f"), checked(v, "tv_fields"));
        assertEquals(List.of("l"), checked(v, "treeviewap"));
        assertTrue(v.isVisible("treeviewap") && v.isVisible("tablabel"));
        assertFalse(v.isVisible("labelap"));
        assertFalse(open(null, false).isVisible("tablabel"));
    }

    @Test
    @DisplayName("J111 from a range: the all-labels controls are hidden")
    void openFromRange() {
        FormView v = open("1", true);
        assertFalse(v.isVisible("alllabel") || v.isVisible("detaillabel") || v.isVisible("labelap"));
    }

    @Test
    @DisplayName("J112 selecting the label tab resets the radio to all labels")
    void labelTabResetsRadio() {
        FormView v = open(null, true);
        ((Tab) v.getControl("tabap")).select("tablabel");
        assertEquals("1", v.getModel().getValue("radiogroupfield"));
    }

    @Test
    @DisplayName("J113 the radio switches between the label tree and the all-labels text")
    void radioSwitches() {
        FormView v = open(null, true);
        v.getModel().setValue("radiogroupfield", "1");
        assertFalse(v.isVisible("treeviewap"));
        assertTrue(v.isVisible("labelap"));
        v.getModel().setValue("radiogroupfield", "2");
        assertTrue(v.isVisible("treeviewap"));
        assertFalse(v.isVisible("labelap"));
    }

    @Test
    @DisplayName("J114 btnok returns checked fields plus all labels (radio 1) or the checked labels")
    void okReturns() {
        FormView v = open(null, true);
        v.getControl("btnok").click();
        Map<?, ?> r = (Map<?, ?>) v.getReturnData();
        assertEquals("f", ((List<Map<?, ?>>) r.get("fieldReturn")).get(0).get("id"));
        assertEquals("l", ((List<Map<?, ?>>) r.get("labelReturn")).get(0).get("id"));
        assertTrue(v.isClosed());
        v = open(null, true);
        // With radio 1, the map carries the allLabel marker under fieldReturnAll and has no
        // labelReturn key at all.
        v.getModel().setValue("radiogroupfield", "1");
        v.getControl("btnok").click();
        assertEquals("allLabel", ((Map<?, ?>) v.getReturnData()).get("fieldReturnAll"));
        assertFalse(((Map<?, ?>) v.getReturnData()).containsKey("labelReturn"));
    }
}
