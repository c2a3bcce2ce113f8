/*
 * Tests the field-order dialog opened from a search scene. dialog() checks two fields of search
 * object so in the scene's tree, selects row 1 of the scene entries and runs movetonew, which
 * opens the dialog. The tests then check the dialog's fieldchoose F7 and what btnok returns. A
 * second object so2 exists so its fields can be shown to stay out of the F7.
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
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.hrmp.hrss.TestData;

class FieldOrderFormPluginTest {
    private Object so;

    @BeforeEach
    void reset() {
        Host.reset();
        so = TestData.searchObject("so").getPkValue();
        TestData.searchObject("so2");
    }

    private static Object field(String alias) {
        // Looks up the pk of the search-object query field with the given alias.
        return TestData.pk("hrss_schobjqueryfield", "fieldalias", alias);
    }

    private FormView dialog() {
        FormView scene = Host.open("hrss_searchscene");
        scene.getModel().setValue("searchobj", so);
        ((TreeView) scene.getControl("treeviewap")).check("field_" + field("user.number"), "field_" + field("user.name"));
        ((EntryGrid) scene.getControl("sceneentryentity")).selectRows(1);
        scene.invokeOperation("movetonew");
        return scene.getLastShown();
    }

    @Test
    @DisplayName("J70 the fieldchoose F7 lists this object's scene fields except the moved ones")
    void fieldChooseF7() {
        ListShowParameter p = (ListShowParameter) ((BasedataEdit) dialog().getControl("fieldchoose")).openF7().getFormShowParameter();
        assertEquals("搜索字段名称", p.getCaption());
        // Only user.number is offered. The selected row's field and so2's fields are left out.
        assertEquals(List.of(field("user.number")), TestData.column(Host.openList(p), "id"));
    }

    @Test
    @DisplayName("J71 btnok returns the chosen field and position")
    void okReturns() {
        FormView d = dialog();
        d.getModel().setValue("fieldchoose", field("user.number"));
        d.getModel().setValue("position", "below");
        d.getControl("btnok").click();
        // The dialog returns a map of the chosen field pk and position.
        assertEquals(Map.of("fieldchoose", field("user.number"), "position", "below"), d.getReturnData());
        assertTrue(d.isClosed());
    }

    @Test
    @DisplayName("J72 [check] btnok without a field closes silently, returning nothing")
    void okWithoutField() {
        FormView d = dialog();
        d.getModel().setValue("position", "above");
        d.getControl("btnok").click();
        assertTrue(d.isClosed());
        // Without a chosen field btnok still closes, returns null and shows no tip.
        assertNull(d.getReturnData());
        assertTrue(d.getTips().isEmpty());
    }
}
