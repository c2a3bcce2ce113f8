package kd.hrmp.hrss.formplugin.web.search.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class FilterItemListPluginTest {

    @Test
    @DisplayName("J147 the items of one custom filter are listed, rule previews for rule rows only")
    void listsItems() {
        Host.reset();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrss_customfilter");
        DynamicObject filter = helper.generateEmptyDynamicObject();
        String[][] rows = {{"r1", "规则", "1", CustomFilterEditPluginTest.RULE}, {"c1", "类", "2", "a.B"}};
        for (String[] r : rows) {
            DynamicObject row = filter.getDynamicObjectCollection("entryentity").addNew();
            row.set("filternumber", r[0]);
            row.set("filtername", r[1]);
            row.set("filtertype", r[2]);
            row.set("filterrule", r[3]);
            row.set("filterdescription", "说明" + r[0]);
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hrss_customfilteritems");
        p.setCustomParam("pkId", String.valueOf(helper.saveOne(filter)));
        FormView view = Host.open(p);
        List<String> shown = view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> String.join("|", r.getString("number"), r.getString("name"), r.getString("filtertype"),
                        r.getString("filterrule"), r.getString("description"))).toList();
        assertEquals(List.of("r1|规则|1|number 大于 10 或 number 小于 20|说明r1", "c1|类|2||说明c1"), shown);
    }
}
