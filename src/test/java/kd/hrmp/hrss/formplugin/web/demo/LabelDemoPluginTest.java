/*
 * Tests the label demo form over two labels stored on bos_user, L1 "研发部" and L2 "销售部". It covers
 * syncing them with do_sync, finding which labels an input names with donothing under each userepo
 * value, and when promptid2 is shown. Host.reset before each test clears stored rows, so every
 * count sees only the labels that open() saved.
 */
package kd.hrmp.hrss.formplugin.web.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import host.FormView;
import host.Host;
import kd.hrmp.hrss.TestData;

class LabelDemoPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private FormView open() {
        TestData.save("hrcs_label", "number", "L1", "name", "研发部", "entitynumber", "bos_user");
        TestData.save("hrcs_label", "number", "L2", "name", "销售部", "entitynumber", "bos_user");
        return Host.open("hrss_labeldemo");
    }

    /**
     * The result field holds JSON text whose value is itself a JSON string, so it is parsed twice
     * to reach the object or array.
     */
    private Object data(FormView view) {
        return JSON.parse((String) JSON.parse((String) view.getModel().getValue("result")));
    }

    @Test
    @DisplayName("J148 do_sync pushes the stored labels to the GPT service")
    void syncLabels() {
        FormView view = open();
        view.invokeOperation("do_sync");
        // total is 2 because exactly the two labels saved in open() are pushed.
        assertEquals(2, ((java.util.Map<?, ?>) data(view)).get("total"));
        assertTrue(((String) view.getModel().getValue("hrssresult")).contains("\"success\":true"));
    }

    @Test
    @DisplayName("J149 donothing gives the labels the input names, by repository, twice and by param")
    void labelsOfInput() {
        FormView view = open();
        // The template carries both the ${wordlist} and ${input} placeholders. The same template
        // serves promptid and promptid2, so the userepo "2" pass has its second prompt too.
        Object prompt = TestData.save("hrss_prompttemplate", "template", "${wordlist} ${input}").getPkValue();
        view.invokeOperation("do_sync");
        view.getModel().setValue("promptid", prompt);
        view.getModel().setValue("promptid2", prompt);
        view.getModel().setValue("input", "研发部有多少人");
        // Only 研发部 appears in the input, so each of the three modes must return L1 alone and never
        // L2.
        for (String repo : new String[]{"1", "2", "0"}) {
            view.getModel().setValue("userepo", repo);
            view.invokeOperation("donothing");
            JSONArray labels = (JSONArray) data(view);
            assertEquals(1, labels.size());
            assertEquals("L1", labels.getJSONObject(0).getString("labelNumber"));
        }
    }

    @Test
    @DisplayName("J150 promptid2 is shown only when userepo is 2")
    void promptId2FollowsUseRepo() {
        FormView view = Host.open("hrss_labeldemo");
        view.getModel().setValue("userepo", "2");
        assertTrue(view.isVisible("promptid2"));
        view.getModel().setValue("userepo", "1");
        assertFalse(view.isVisible("promptid2"));
    }
}
