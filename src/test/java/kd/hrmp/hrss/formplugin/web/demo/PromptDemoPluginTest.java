/*
 * Tests the prompt demo form: given a template, an input and a JSON word list, donothing writes a
 * filter built from the words that the input names.
 */
package kd.hrmp.hrss.formplugin.web.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.hrmp.hrss.TestData;

class PromptDemoPluginTest {

    @Test
    @DisplayName("J151 donothing shows the filter on the fields of the words the input names")
    void filterOfNamedWords() {
        Host.reset();
        Object prompt = TestData.save("hrss_prompttemplate", "template", "成员：${wordlist}，输入：${input}").getPkValue();
        FormView view = Host.open("hrss_promptdemo");
        view.getModel().setValue("promptid", prompt);
        view.getModel().setValue("input", "研发部的张三");
        view.getModel().setValue("wordlist", "[{\"name\":\"张三\"},{\"name\":\"李四\"},{\"dept\":\"研发部\"}]");
        view.invokeOperation("donothing");
        // 李四 is absent from the input and so drops out. The two named words keep their field keys
        // and list order, joined by AND.
        assertEquals("name = '张三' AND dept = '研发部'", view.getModel().getValue("result"));
    }
}
