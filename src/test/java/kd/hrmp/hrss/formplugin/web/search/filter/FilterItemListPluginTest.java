/*
 * Saves one custom filter with a rule row and a class-path row, opens the items form with its pk,
 * and checks that every row is listed with a rule preview for the rule row only.
 */
package kd.hrmp.hrss.formplugin.web.search.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrss.TestData;

class FilterItemListPluginTest {

    @Test
    @DisplayName("J147 the items of one custom filter are listed, rule previews for rule rows only")
    void listsItems() {
        Host.reset();
        DynamicObject filter = TestData.save("hrss_customfilter");
        TestData.row(filter, "entryentity", "filternumber", "r1", "filtername", "规则", "filtertype", "1",
                "filterrule", CustomFilterEditPluginTest.RULE, "filterdescription", "说明r1");
        TestData.row(filter, "entryentity", "filternumber", "c1", "filtername", "类", "filtertype", "2",
                "filterrule", "a.B", "filterdescription", "说明c1");
        // Store.save returns the pk, which the form receives as a string pkId.
        FormView view = TestData.open("hrss_customfilteritems", "pkId", String.valueOf(Store.save(filter)));
        List<String> shown = view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> String.join("|", r.getString("number"), r.getString("name"), r.getString("filtertype"),
                        r.getString("filterrule"), r.getString("description"))).toList();
        // The class-path row lists an empty rule, while the rule row shows its rendered preview.
        assertEquals(List.of("r1|规则|1|number 大于 10 或 number 小于 20|说明r1", "c1|类|2||说明c1"), shown);
    }
}
