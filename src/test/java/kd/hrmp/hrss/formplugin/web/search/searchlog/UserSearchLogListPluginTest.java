/*
 * Clicks hyperlinks on the first row of the hrss_usersearchlog list and checks the form each click
 * opens in a new main tab. The user name link opens the bos_user record captioned 人员- plus the
 * name. Any other link opens the log record itself, captioned 用户搜索记录- plus its search time.
 */
package kd.hrmp.hrss.formplugin.web.search.searchlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hrss.TestData;

class UserSearchLogListPluginTest {
    private DynamicObject user;
    private ListView list;

    @BeforeEach
    void reset() {
        Host.reset();
        user = TestData.user("u1", "张三");
        // The one log is saved with a search time of 86,400,000 ms, one day after the epoch.
        TestData.save("hrss_usersearchlog", "user", user, "searchtime", new Date(86_400_000L), "searchkey", "java");
        list = Host.openList("hrss_usersearchlog");
    }

    /**
     * Clicks the given field's link on row 0 and returns the last form parameter shown by the
     * list, asserting that it opens as a main new tab page.
     */
    private FormShowParameter click(String field) {
        list.clickHyperLink(field, 0);
        FormShowParameter p = Host.lastShownParameter(list);
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        return p;
    }

    @Test
    @DisplayName("J32 a click on the user name opens the user")
    void userNameOpensUser() {
        FormShowParameter p = click("user_name");
        assertEquals("bos_user", p.getFormId());
        assertEquals(user.getPkValue(), ((BaseShowParameter) p).getPkId());
        assertEquals("人员-张三", p.getCaption());
    }

    @Test
    @DisplayName("J33 any other link opens the log record")
    void otherLinkOpensLog() {
        FormShowParameter p = click("searchkey");
        assertEquals("hrss_usersearchlog", p.getFormId());
        assertEquals(list.getRows().get(0).getPkValue(), ((BaseShowParameter) p).getPkId());
        // The expected time is formatted here with the default time zone, so the caption check
        // does not hardcode a zone-dependent text.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(86_400_000L));
        assertEquals("用户搜索记录-" + time, p.getCaption());
    }
}
