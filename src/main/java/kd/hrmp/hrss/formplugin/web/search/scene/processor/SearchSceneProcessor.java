/*
 * Helps the search scene edit plugin step through a tab control. getNextTab and getLastTab find
 * neighbouring tab keys from the order of the tab's items. setVisibleForBtn shows or hides the
 * step buttons, bar_save and flexlabelap for a given tab key. For the searchpro and secondfilter
 * tabs it also copies number and name into disnumber and disname. It then clears their
 * business-changed flags.
 */
package kd.hrmp.hrss.formplugin.web.search.scene.processor;

import java.util.List;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.common.constants.search.SearchSceneConstants;
import kd.hrmp.hrss.formplugin.web.search.scene.SearchSceneEdit;

/**
 *  搜索场景编辑插件辅助类
 *
 */
public class SearchSceneProcessor implements SearchSceneConstants {

    private static final Log LOGGER = LogFactory.getLog(SearchSceneProcessor.class);
    private SearchSceneEdit plugin;

    public SearchSceneProcessor(SearchSceneEdit plugin){
        this.plugin = plugin;
    }

    /**
     * 获取下一页签的key
     */
    public String getNextTab(Tab tab) {
        String currentTab = tab.getCurrentTab();
        List<Control> items = tab.getItems();
        String nextTab = null;
        // Scans item keys in order and returns null when the current tab is last or not found.
        // Example: with items [baseinfo, searchpro, secondfilter], current searchpro gives
        // secondfilter and current secondfilter gives null.
        for (int i = 0; i < items.size(); i++) {
            if(HRStringUtils.equals(currentTab,items.get(i).getKey())){
                if(i+1<items.size()){
                    nextTab = items.get(i+1).getKey();
                    break;
                }
            }
        }
        return nextTab;
    }

    /**
     * 获取上一页签的key
     */
    public String getLastTab(Tab tab) {
        String currentTab = tab.getCurrentTab();
        List<Control> items = tab.getItems();
        // Assumes the tab has at least one item, since get(0) on an empty list throws.
        String lastTab = items.get(0).getKey();
        // The first tab has no previous tab, so null is returned.
        if(HRStringUtils.equals(lastTab,currentTab)){
            return null;
        }
        // lastTab trails one item behind the loop index. With current secondfilter, i=1 sets
        // lastTab to searchpro and i=2 matches, so searchpro is returned.
        for (int i = 1; i < items.size(); i++) {
            if(HRStringUtils.equals(currentTab,items.get(i).getKey())){
                return lastTab;
            }else {
                lastTab = items.get(i).getKey();
            }
        }
        // Reached only when the current key matches no item after the first, in which case the key
        // of the final item is returned.
        return lastTab;
    }

    /**
     * 设置按钮visible
     */
    public void setVisibleForBtn(String tab,IFormView view) {
        if(HRStringUtils.equals(tab,"baseinfo")){
            //基本信息
            view.setVisible(Boolean.TRUE,"nextstepbtn");
            // On the first tab only the next-step button is shown.
            view.setVisible(Boolean.FALSE,"laststepbtn","bar_save","flexlabelap");
        }else if(HRStringUtils.equals(tab,"searchpro")){
            //搜索项
            view.setVisible(Boolean.TRUE,"laststepbtn","nextstepbtn","bar_save","flexlabelap");
            String number = (String) view.getModel().getValue("number");
            OrmLocaleValue name = (OrmLocaleValue) view.getModel().getValue("name");
            // Copies the entered number and name into the display fields shown on this tab.
            view.getModel().setValue("disnumber",number);
            view.getModel().setValue("disname",name);
            IDataEntityProperty disNumberProp = view.getModel().getProperty("disnumber");
            // Clears the business-changed flag of the copied fields, so the copy alone is not
            // counted as a business change to the record.
            view.getModel().getDataEntity().getDataEntityState().setBizChanged(disNumberProp.getOrdinal(), false);
            IDataEntityProperty disNameProp = view.getModel().getProperty("disname");
            view.getModel().getDataEntity().getDataEntityState().setBizChanged(disNameProp.getOrdinal(), false);
        }else if(HRStringUtils.equals(tab,"secondfilter")){
            //二次过滤
            view.setVisible(Boolean.TRUE,"laststepbtn","bar_save","flexlabelap");
            // This is the last step, so next is hidden while back and save stay visible.
            view.setVisible(Boolean.FALSE,"nextstepbtn");
            // Same copy and flag reset as for searchpro. Any tab key other than the three handled
            // ones changes nothing.
            String number = (String) view.getModel().getValue("number");
            OrmLocaleValue name = (OrmLocaleValue) view.getModel().getValue("name");
            view.getModel().setValue("disnumber",number);
            view.getModel().setValue("disname",name);
            IDataEntityProperty disNumberProp = view.getModel().getProperty("disnumber");
            view.getModel().getDataEntity().getDataEntityState().setBizChanged(disNumberProp.getOrdinal(), false);
            IDataEntityProperty disNameProp = view.getModel().getProperty("disname");
            view.getModel().getDataEntity().getDataEntityState().setBizChanged(disNameProp.getOrdinal(), false);
        }
    }

}
