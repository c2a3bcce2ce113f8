/*
 * Checks that picking an entity in basedatafield copies its number and name onto the search page,
 * and that clearing it clears both.
 */
package kd.hrmp.hrss.formplugin.web.search.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.hrmp.hrss.TestData;

class SearchPageConfigEditTest {

    @Test
    @DisplayName("J68 picking basedatafield copies its number and name; clearing it clears them")
    void pickCopiesNumberAndName() {
        Host.reset();
        // The entity-object record is what basedatafield resolves "hr_emp" to.
        TestData.save("bos_entityobject", "id", "hr_emp", "number", "hr_emp", "name", "员工");
        FormView v = Host.open("hrss_searchpage");
        v.getModel().setValue("basedatafield", "hr_emp");
        assertEquals("hr_emp", v.getModel().getValue("number"));
        assertEquals("员工", v.getModel().getValue("name").toString());
        v.getModel().setValue("basedatafield", null);
        assertNull(v.getModel().getValue("number"));
        // The name is read through String.valueOf and is expected to be "" after clearing.
        assertEquals("", String.valueOf(v.getModel().getValue("name")));
    }
}
