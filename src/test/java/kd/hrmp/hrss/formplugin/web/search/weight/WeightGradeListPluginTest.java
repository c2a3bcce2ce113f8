/*
 * Checks the grade list's open behaviour: editing a stored grade sets the form caption to its
 * name, while a new grade leaves the caption null.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hrss.TestData;

class WeightGradeListPluginTest {

    @Test
    @DisplayName("J131 an existing grade opens with its name as caption, a new one with the default")
    void captionIsGradeName() {
        Host.reset();
        TestData.save("hrss_searchweightgrade", "name", "人员权重");
        ListView list = Host.openList("hrss_searchweightgrade");
        // Row 0 is the only stored grade.
        list.openRow(0);
        assertEquals("人员权重", Host.lastShown(list).getCaption());
        list.invokeOperation("new");
        assertNull(Host.lastShown(list).getCaption());
    }
}
