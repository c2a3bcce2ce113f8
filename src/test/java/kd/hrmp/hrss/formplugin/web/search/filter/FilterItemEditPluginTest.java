/*
 * Checks the filter-item dialog, which is opened with custom parameters type, entityNumber and an
 * optional filterItemInfo JSON. It covers how the dialog fills its fields and the condition
 * control, how datafiltertype switches between a rule condition and a class path, how a picked
 * date reaches the condition, and the checks and return value of btnok.
 */
package kd.hrmp.hrss.formplugin.web.search.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.ext.hr.filter.control.Condition;
import kd.bos.form.field.TextEdit;
import kd.hrmp.hrss.TestData;
import kd.hrmp.hrss.common.model.filter.FilterItemInfo;

class FilterItemEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * entityNumber is always bos_user here, and info may be null to open an empty dialog.
     */
    private static FormView open(String type, String info) {
        return TestData.open("hrss_filteritem", "type", type, "entityNumber", "bos_user", "filterItemInfo", info);
    }

    private static Condition condition(FormView view) {
        return view.getControl("conditionap");
    }

    @Test
    @DisplayName("J142 opening with an item fills the fields and gives the condition its param and rule")
    void openWithItem() {
        // The item has dateFilterType "1", so the condition is shown and the class path hidden.
        // Its filterRule "{}" becomes the condition's value.
        FormView view = open("basedata", "{\"seq\":2,\"number\":\"n1\",\"name\":{\"zh_CN\":\"名\"},\"dateFilterType\":\"1\",\"filterRule\":\"{}\"}");
        assertEquals("n1", view.getModel().getValue("number"));
        assertEquals("名", view.getModel().getValue("name").toString());
        assertTrue(view.isVisible("conditionap"));
        assertFalse(view.isVisible("classpath"));
        Map<String, Object> data = condition(view).getData();
        // defaultParam is built as type, entity number and "id" joined by dots.
        assertEquals("basedata.bos_user.id", data.get("defaultParam"));
        assertTrue(data.get("param").toString().contains("\"entityNumber\":\"bos_user\""));
        assertEquals(List.of("true", "{}"), List.of(data.get("onlyUpdateWeb"), data.get("value")));
    }

    @Test
    @DisplayName("J143 changing the filter type toggles class path and condition; a rule re-initialises the condition")
    void typeToggles() {
        // With no item the class path is required, so the dialog starts in class-path mode.
        FormView view = open("date", null);
        assertTrue(((TextEdit) view.getControl("classpath")).isMustInput());
        view.getModel().setValue("datafiltertype", "1");
        assertFalse(view.isVisible("classpath"));
        assertFalse(((TextEdit) view.getControl("classpath")).isMustInput());
        // Choosing rule mode re-initialises the condition through its client property "v". This
        // clears the expression and supplies comparison operators keyed by the type "date".
        Map<?, ?> v = (Map<?, ?>) view.getClientProperty("conditionap", "v");
        assertEquals(Map.of("value", ""), v.get("conditionExpress"));
        assertTrue(((Map<?, ?>) v.get("comparisonOpt")).containsKey("date"));
        view.getModel().setValue("datafiltertype", "2");
        assertTrue(view.isVisible("classpath"));
        assertFalse(view.isVisible("conditionap"));
    }

    @Test
    @DisplayName("J144 a picked rule date goes to the condition as yyyy-MM-dd")
    void ruleDate() {
        FormView view = open("date", null);
        // GregorianCalendar months count from zero, so month 4 is May.
        view.getModel().setValue("ruledate", new java.util.GregorianCalendar(2024, 4, 1).getTime());
        assertEquals("2024-05-01", condition(view).getDate());
    }

    @Test
    @DisplayName("J145 [check] enter with an incomplete rule or an empty class path is refused")
    void enterChecks() {
        FormView view = open("number", null);
        view.getModel().setValue("datafiltertype", "1");
        // A single condition with empty param and operator yields one tip with both row-1 messages
        // joined by a comma.
        condition(view).setValue("{\"conditionList\":[{\"param\":\"\",\"opt\":\"\"}]}");
        view.getControl("btnok").click();
        assertEquals(List.of("第1行条件未选择字段,第1行条件未选择比较符"), view.getTips());
        view.getModel().setValue("datafiltertype", "2");
        // In class-path mode an empty path is reported as an error message, not a tip, and the
        // dialog stays open.
        view.getControl("btnok").click();
        assertEquals(List.of("请填写“类路径”。"), view.getErrorMessages());
        assertFalse(view.isClosed());
    }

    @Test
    @DisplayName("J146 enter returns the edited item with its seq and closes")
    void enterReturnsItem() {
        FormView view = open("number", "{\"seq\":3,\"number\":\"n1\",\"dateFilterType\":\"2\",\"filterRule\":\"a.B\"}");
        view.getModel().setValue("classpath", "a.C");
        view.getModel().setValue("description", "说明");
        view.getControl("btnok").click();
        FilterItemInfo info = (FilterItemInfo) view.getReturnData();
        // seq 3 comes from the incoming item, while path and description come from the edits.
        assertEquals(List.of(3, "n1", "2", "a.C", "说明"), List.of(info.getSeq(), info.getNumber(), info.getDateFilterType(),
                info.getFilterRule(), info.getDescription().getLocaleValue()));
        assertTrue(view.isClosed());
    }
}
