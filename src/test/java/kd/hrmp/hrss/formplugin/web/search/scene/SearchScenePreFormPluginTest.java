/*
 * Opens the preview form with searchSceneVO and searchSet custom params. The custom control's data
 * must carry those two values unchanged under cusParam_ keys, plus cusParam_preview set to true.
 */
package kd.hrmp.hrss.formplugin.web.search.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.ext.form.control.CustomControl;
import kd.hrmp.hrss.TestData;

class SearchScenePreFormPluginTest {

    @Test
    @DisplayName("J69 the preview control gets the scene and search settings in preview mode")
    void previewData() {
        Host.reset();
        FormView v = TestData.open("hrss_searchscenepreview", "searchSceneVO", "[1]", "searchSet", "{}");
        assertEquals(Map.of("cusParam_preview", true, "cusParam_sceneList", "[1]", "cusParam_seaSetMap", "{}"),
                ((CustomControl) v.getControl("customcontrolap")).getData());
    }
}
