package kd.hrmp.hrss.formplugin.web.search.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;

class SearchScenePreFormPluginTest {

    @Test
    @DisplayName("J69 the preview control gets the scene and search settings in preview mode")
    void previewData() {
        Host.reset();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hrss_searchscenepreview");
        p.setCustomParam("searchSceneVO", "[1]");
        p.setCustomParam("searchSet", "{}");
        FormView v = Host.open(p);
        assertEquals(Map.of("cusParam_preview", true, "cusParam_sceneList", "[1]", "cusParam_seaSetMap", "{}"),
                ((CustomControl) v.getControl("customcontrolap")).getData());
    }
}
