package kd.hrmp.hrss.formplugin.web.search.scene;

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
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;

class SearchLabelTreePluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static FormView open(boolean isFields) {
        TreeNode root = new TreeNode("", "0", "全部");
        TreeNode entity = new TreeNode("0", "user", "人员");
        TreeNode a = new TreeNode("user", "user.1", "A");
        a.setCheckable(true);
        entity.addChild(a);
        entity.addChild(new TreeNode("user", "user.2", "B"));
        root.addChild(entity);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hrss_labelselect");
        p.setCustomParam("labelTreeNodes", SerializationUtils.toJsonString(root));
        p.setCustomParam("isFields", isFields);
        return Host.open(p);
    }

    @Test
    @DisplayName("J73 the label tree is filled with its checkable labels checked")
    void treeFilled() {
        TreeView t = open(true).getControl("tv_fields");
        assertNotNull(t.getNode("user.2"));
        assertEquals(List.of("user.1"), t.getTreeState().getCheckedNodeIds());
    }

    @Test
    @DisplayName("J74 btnok returns the checked labels when isFields, else just closes")
    void okReturnsLabels() {
        FormView v = open(true);
        v.getControl("btnok").click();
        assertEquals("user.1", ((List<Map<String, Object>>) ((Map<?, ?>) v.getReturnData()).get("labelReturn")).get(0).get("id"));
        assertTrue(v.isClosed());
        v = open(false);
        v.getControl("btnok").click();
        assertNull(v.getReturnData());
        assertTrue(v.isClosed());
    }
}
