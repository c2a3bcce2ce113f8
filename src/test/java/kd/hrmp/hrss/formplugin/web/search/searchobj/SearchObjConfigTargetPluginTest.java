/*
 * Tests the search-target dialog, which is opened with three joined entities and a list of
 * referenced targets, by checking the tree it builds and what its two buttons return. Each test
 * starts from the form that open() builds after resetting the host, so no checks carry over from
 * one test to the next.
 */
package kd.hrmp.hrss.formplugin.web.search.searchobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.hrmp.hrss.TestData;

class SearchObjConfigTargetPluginTest {
    FormView v;

    @BeforeEach
    void open() {
        Host.reset();
        // Only user and org have targetObjMainEntity true, so log is expected to stay out of the
        // tree. Org is also listed in refTargetEntityList, and the tree test expects that listed
        // node to be disabled.
        v = TestData.open("hrss_searchconfigtarget", "joinEntities", "[{\"entityAlias\":\"user\",\"displayName\":\"人员\","
                + "\"targetObjMainEntity\":true,\"searchTarget\":true},{\"entityAlias\":\"org\",\"targetObjMainEntity\":true},"
                + "{\"entityAlias\":\"log\"}]", "refTargetEntityList", "[\"org\"]");
    }

    private TreeView tree() {
        return v.getControl("treeviewap");
    }

    @Test
    @DisplayName("J95 the tree shows the label entities under all, referenced ones disabled, search targets checked")
    void tree95() {
        assertTrue(((Label) v.getControl("tips")).getText().startsWith("系统识别到以下业务对象已配置标签"));
        assertEquals(1, tree().getRoots().size());
        TreeNode root = tree().getRoots().get(0);
        assertEquals("all", root.getText());
        // The children come back in the order of the joinEntities array, which is user first and
        // then org.
        assertEquals(List.of("user", "org"), root.getChildren().stream().map(TreeNode::getId).toList());
        assertEquals("人员", tree().getNode("user").getText());
        assertFalse(tree().getNode("user").isDisabled());
        assertTrue(tree().getNode("org").isDisabled());
        // Only user has searchTarget true in the opening data, so it is the only node that starts
        // checked.
        assertEquals(List.of("user"), tree().getTreeState().getCheckedNodeIds());
    }

    @Test
    @DisplayName("J96 ok returns the checked aliases; cancel returns nothing")
    void ok() {
        // Checking org adds it to the already checked user, which gives the two aliases in tree
        // order that ok is expected to return.
        tree().check("org");
        ((Control) v.getControl("btnok")).click();
        assertEquals(List.of("user", "org"), v.getReturnData());
        assertTrue(v.isClosed());
        // Reopening builds a new form, so cancel is tested without the checks made above.
        open();
        ((Control) v.getControl("btncancel")).click();
        assertNull(v.getReturnData());
    }
}
