/*
 * Checks the field-picker form, which is opened with a tree of nodes. In field mode the tree is
 * multi-select with its checkable nodes pre-checked, and OK returns the list of checked nodes.
 * Outside field mode, OK returns only the focused node. Each test opens a fresh form after a host
 * reset.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.hrmp.hrss.TestData;

class SearchEntityF7EditTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static FormView open(boolean isFields) {
        // isFields chooses between returning the checked nodes and returning the focused node; the
        // nodes come from TestData.tree.
        return TestData.open("hrss_searchentityf7", "isFields", isFields, "treenodes", TestData.tree());
    }

    @Test
    @DisplayName("J107 the field tree is multi-select with the checkable nodes checked")
    void treeChecksCheckableNodes() {
        TreeView tree = open(true).getControl("tv_fields");
        assertTrue(tree.isMulti());
        assertEquals(List.of("user.name"), tree.getTreeState().getCheckedNodeIds());
    }

    @Test
    @DisplayName("J108 OK returns the checked nodes, or the focused node when not for fields; cancel closes")
    void okReturnsNodes() {
        // After user.number is also checked, OK must return both checked nodes in tree order, each
        // as a map with id and parentid, and close the form.
        FormView view = open(true);
        ((TreeView) view.getControl("tv_fields")).check("user.number");
        ((Button) view.getControl("btnok")).click();
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) view.getReturnData();
        assertEquals(List.of("user.name", "user.number"), nodes.stream().map(n -> n.get("id")).toList());
        assertEquals("user", nodes.get(1).get("parentid"));
        assertTrue(view.isClosed());
        // With isFields false, the clicked node alone comes back as a single map, read here by its
        // text.
        FormView one = open(false);
        ((TreeView) one.getControl("tv_fields")).clickNode("user.number");
        ((Button) one.getControl("btnok")).click();
        assertEquals("工号", ((Map<?, ?>) one.getReturnData()).get("text"));
        FormView cancelled = open(false);
        ((Button) cancelled.getControl("btncancel")).click();
        assertTrue(cancelled.isClosed());
    }
}
