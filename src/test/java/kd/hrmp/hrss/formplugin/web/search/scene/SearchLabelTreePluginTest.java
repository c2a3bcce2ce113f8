/*
 * Opens the label-select form with TestData.tree() as its nodes and an isFields flag, and checks
 * that the tree is filled with the preset checks and that btnok returns the checked labels only
 * when isFields is true.
 */
package kd.hrmp.hrss.formplugin.web.search.scene;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.form.control.TreeView;
import kd.hrmp.hrss.TestData;

class SearchLabelTreePluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static FormView open(boolean isFields) {
        return TestData.open("hrss_labelselect", "labelTreeNodes", TestData.tree(), "isFields", isFields);
    }

    @Test
    @DisplayName("J73 the label tree is filled with its checkable labels checked")
    void treeFilled() {
        TreeView t = open(true).getControl("tv_fields");
        assertNotNull(t.getNode("user.number"));
        // Only user.name is checked on open.
        assertEquals(List.of("user.name"), t.getTreeState().getCheckedNodeIds());
    }

    @Test
    @DisplayName("J74 btnok returns the checked labels when isFields, else just closes")
    void okReturnsLabels() {
        FormView v = open(true);
        v.getControl("btnok").click();
        // The return map holds the checked nodes under labelReturn, each as a map with an id.
        assertEquals("user.name", ((List<Map<String, Object>>) ((Map<?, ?>) v.getReturnData()).get("labelReturn")).get(0).get("id"));
        assertTrue(v.isClosed());
        v = open(false);
        v.getControl("btnok").click();
        // With isFields false, btnok closes without return data.
        assertNull(v.getReturnData());
        assertTrue(v.isClosed());
    }
}
