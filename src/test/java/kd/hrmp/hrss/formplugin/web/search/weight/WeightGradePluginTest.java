/*
 * Checks the weight grade edit form. Its weight_entry rows are mirrored into hrss_searchwgentries
 * records, linked to the grade through scenceid, which feed the grade F7. Deleting an entry row is
 * refused when a weight config uses its mirror record; otherwise the row ids are cached and the
 * rows removed. Saving reports success to the opener, closes the form and syncs the mirror
 * records.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrss.TestData;

class WeightGradePluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Opens the grade form from the list, as new when pk is null and otherwise as modify on the
     * selected grade, and returns the shown form.
     */
    static FormView edit(Object pk) {
        ListView list = Host.openList("hrss_searchweightgrade");
        list.selectPks(pk);
        list.invokeOperation(pk == null ? "new" : "modify");
        return Host.lastShown(list);
    }

    /**
     * Sets the name and scene, then adds one entry row per name with weight values 1, 2 and so on
     * in order, so two names give 1 and 2. It then saves and returns the form's data entity.
     */
    static DynamicObject grade(FormView view, DynamicObject scene, String... names) {
        IDataModel m = view.getModel();
        m.setValue("name", "等级");
        m.setValue("usescene", scene);
        for (int i = 0; i < names.length; i++) {
            int row = m.createNewEntryRow("weight_entry");
            m.setValue("weightname", names[i], row);
            m.setValue("weightvalue", i + 1, row);
        }
        view.invokeOperation("save");
        return m.getDataEntity();
    }

    static List<DynamicObject> gradeRows(Object gradeId) {
        // The mirror records whose scenceid equals the grade key.
        return Store.query("hrss_searchwgentries", new QFilter("scenceid", "=", gradeId));
    }

    private static FormView deleteRow(Object gradeId, int row) {
        FormView view = edit(gradeId);
        ((EntryGrid) view.getControl("weight_entry")).selectRows(row);
        ((Toolbar) view.getControl("operate_toolbar")).clickItem("deleteentry");
        return view;
    }

    @Test
    @DisplayName("J132 deleting a grade row a weight uses is refused")
    void quotedRowIsKept() {
        DynamicObject grade = grade(edit(null), null, "高", "低");
        DynamicObject word = TestData.save("hrss_aiwordcategory", "name", "人名");
        // The config's grade points at the mirror of row 0, so deleting row 0 is refused and both
        // rows stay.
        AISearchInfoPluginTest.weight(null, word, "grade", gradeRows(grade.getPkValue()).get(0));
        FormView view = deleteRow(grade.getPkValue(), 0);
        assertEquals(List.of("所选权重等级高已被引用，不允许删除。"), view.getErrorMessages());
        assertEquals(2, view.getModel().getEntryRowCount("weight_entry"));
    }

    @Test
    @DisplayName("J133 deleting unused grade rows caches their ids and removes them")
    void unusedRowIsDeleted() {
        DynamicObject grade = grade(edit(null), null, "高", "低");
        Object lowId = grade.getDynamicObjectCollection("weight_entry").get(1).getPkValue();
        FormView view = deleteRow(grade.getPkValue(), 1);
        // The deleted row's id is kept as a string in the page cache under weightId.
        assertEquals(String.valueOf(lowId), view.getPageCache().get("weightId"));
        assertEquals(1, view.getModel().getEntryRowCount("weight_entry"));
    }

    @Test
    @DisplayName("J134 a saved grade tells its opener, closes and gives its rows to the grade F7 source")
    void saveClosesAndMirrorsRows() {
        FormView view = edit(null);
        DynamicObject grade = grade(view, null, "高", "低");
        assertEquals(List.of("保存成功。"), ((FormView) view.getParentView()).getSuccessMessages());
        assertTrue(view.isClosed());
        List<DynamicObject> rows = gradeRows(grade.getPkValue());
        assertEquals("低", rows.get(1).getString("name"));
        assertEquals(2, rows.get(1).getInt("weightvalue"));
        // Mirror records reuse the keys of their entry rows.
        assertEquals(grade.getDynamicObjectCollection("weight_entry").get(1).getPkValue(), rows.get(1).getPkValue());
        // After row 0 is deleted and the grade saved, only one mirror record remains, so saving
        // also drops the mirrors of removed rows.
        FormView edit = deleteRow(grade.getPkValue(), 0);
        edit.invokeOperation("save");
        assertEquals(1, gradeRows(grade.getPkValue()).size());
    }
}
