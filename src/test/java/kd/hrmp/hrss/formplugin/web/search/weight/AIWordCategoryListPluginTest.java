/*
 * Checks that the weightview operation on the AI word list opens the weight-detail form modally
 * for the selected word, passing its key and using its name in the caption.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hrss.TestData;

class AIWordCategoryListPluginTest {

    @Test
    @DisplayName("J106 weightview opens the AI word's weight details as a modal")
    void weightViewOpensDetails() {
        Host.reset();
        // A second word is saved first, so the test proves that the selected row, not simply the
        // first one, drives the shown form.
        TestData.save("hrss_aiwordcategory", "name", "地名");
        DynamicObject word = TestData.save("hrss_aiwordcategory", "name", "人名");
        ListView list = Host.openList("hrss_aiwordcategory");
        list.selectPks(word.getPkValue());
        list.invokeOperation("weightview");
        FormView shown = Host.lastShown(list);
        assertEquals("hrss_aisearchinfo", shown.getEntityId());
        assertEquals(ShowType.Modal, shown.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(word.getPkValue(), shown.getFormShowParameter().getCustomParam("aiWordId"));
        assertEquals("AI词性排序权重详情_人名", shown.getCaption());
    }
}
