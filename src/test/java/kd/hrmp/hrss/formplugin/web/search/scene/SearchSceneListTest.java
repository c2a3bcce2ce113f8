package kd.hrmp.hrss.formplugin.web.search.scene;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hrss.TestData;

class SearchSceneListTest {

    @Test
    @DisplayName("J35 deleting scenes drops their page registrations too")
    void deleteDropsPageControls() {
        Host.reset();
        Object scene = TestData.save("hrss_searchscene", "number", "s1").getPkValue();
        TestData.save("hrss_searchpagecontrol", "searchscene", scene, "formnumber", "hr_page");
        ListView list = Host.openList("hrss_searchscene");
        list.selectPks(scene);
        list.invokeOperation("delete");
        assertTrue(Store.query("hrss_searchscene").isEmpty());
        assertTrue(Store.query("hrss_searchpagecontrol").isEmpty());
    }
}
