/*
 * Checks through the hrss_searchscene list that deleting a scene also deletes the
 * hrss_searchpagecontrol records pointing at it. A delete cancelled by another plugin leaves both
 * the scene and its page control in place.
 */
package kd.hrmp.hrss.formplugin.web.search.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hrss.TestData;

class SearchSceneListTest {

    @Test
    @DisplayName("J35 deleting scenes drops their page registrations too; a cancelled delete keeps them")
    void deleteDropsPageControls() {
        Host.reset();
        Object scene = TestData.save("hrss_searchscene", "number", "s1").getPkValue();
        TestData.save("hrss_searchpagecontrol", "searchscene", scene, "formnumber", "hr_page");
        ListView list = Host.openList("hrss_searchscene");
        list.selectPks(scene);
        // The added plugin cancels every operation in beforeDoOperation, so the first delete is
        // stopped.
        list.getPlugins().add(new AbstractListPlugin() {
            @Override
            public void beforeDoOperation(BeforeDoOperationEventArgs e) {
                e.setCancel(true);
            }
        });
        list.invokeOperation("delete");
        assertEquals(1, Store.query("hrss_searchpagecontrol").size());
        // Removing the last plugin, the canceller, lets the second delete go through.
        list.getPlugins().remove(list.getPlugins().size() - 1);
        list.invokeOperation("delete");
        assertTrue(Store.query("hrss_searchscene").isEmpty());
        assertTrue(Store.query("hrss_searchpagecontrol").isEmpty());
    }
}
