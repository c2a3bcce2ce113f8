/*
 * Runs the step-by-step form of the search-object editor. It finds the next and previous tab from
 * the tab items' order and shows or hides the step and save buttons for the current tab. It also
 * sends command maps to the "customcontrolap" custom control, and opens the search-target
 * configuration dialog. Each command map has a "method" key, and most also carry a time or a
 * random UUID.
 */
package kd.hrmp.hrss.formplugin.web.search.searchobj.processor;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.SearchSceneServiceHelp;
import kd.hrmp.hrss.common.constants.search.searchobj.SearchObjectConstants;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.formplugin.web.search.searchobj.SearchObjectEdit;

public class SearchObjFormProcessor extends SearchObjCommonProcessor
        implements SearchObjectConstants {
    private static final Log LOGGER = LogFactory.getLog(SearchObjFormProcessor.class);

    public SearchObjFormProcessor(SearchObjectEdit plugin) {
        super(plugin);
    }

    /**
     * 发送js点击下一步或保存按钮，获取所有界面数据
     *
     * @param operationKey
     * @param nextTab
     */
    public void sendFlagForGetAllData(String operationKey, String nextTab) {
        // The operate value defaults to "nextStep" with a Date as time. "save" overrides operate,
        // and only when the operation is not save and the next tab is "filterdata" is time
        // replaced by epoch milliseconds. Example: ("save", "filterdata") gives operate "save" and
        // a Date time, because the first branch wins.
        CustomControl customcontrol = getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "getAllData");
        dataMap.put("operate", "nextStep");
        dataMap.put("time", new Date());
        if (HRStringUtils.equals(operationKey, "save")) {
            dataMap.put("operate", "save");
        } else if (HRStringUtils.equals(nextTab, "filterdata")) {
            dataMap.put("operate", "nextStep");
            dataMap.put("time", System.currentTimeMillis());
        }
        // Blocks the request thread for 500 ms before sending. If the thread is interrupted, this
        // is only logged and the data is still sent.
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            LOGGER.error(ex);
        }
        customcontrol.setData(dataMap);
    }

    /**
     * 获取下一页签
     *
     * @param tab
     * @return
     */
    public String getNextTab(Tab tab) {
        // Returns the key of the item right after the current tab. Example: with [defineobj,
        // definefield, filterdata] and current definefield, it returns filterdata. It returns null
        // when the current tab is the last one or is not found.
        String currentTab = tab.getCurrentTab();
        List<Control> items = tab.getItems();
        String nextTab = null;
        boolean foundCurrent = false;
        for (Control item : items) {
            if (foundCurrent) {
                nextTab = item.getKey();
                break;
            }
            if (HRStringUtils.equals(currentTab, item.getKey())) {
                foundCurrent = true;
            }
        }
        return nextTab;
    }

    /**
     * 获取上一页签
     *
     * @param tab
     * @return
     */
    public String getLastTab(Tab tab) {
        String currentTab = tab.getCurrentTab();
        List<Control> items = tab.getItems();
        // lastTab always holds the key before index i. Example: with [defineobj, definefield,
        // filterdata] and current filterdata, it returns definefield. It returns null on the first
        // tab, returns the final item's key if the current tab is not found, and throws on an
        // empty item list.
        String lastTab = items.get(0).getKey();
        if (HRStringUtils.equals(lastTab, currentTab)) {
            return null;
        }
        for (int i = 1; i < items.size(); i++) {
            if (HRStringUtils.equals(currentTab, items.get(i).getKey())) {
                return lastTab;
            }
            lastTab = items.get(i).getKey();
        }
        return lastTab;
    }

    /**
     * 根据页签设置按钮显示或隐藏
     *
     * @param tab
     * @param view
     */
    public void setVisibleForBtn(String tab, IFormView view) {
        // 1. 界面选择，显示下一页按钮
        if (HRStringUtils.equals(tab, "defineobj")) {
            // Tab keys other than these three leave the buttons as they are. definefield only
            // shows buttons and hides none.
            view.setVisible(Boolean.TRUE, "nextstepbtn");
            view.setVisible(Boolean.FALSE, "laststepbtn", "bar_save");
        }
        // 2. 字段选择，显示上一步、下一步和保存按钮
        else if (HRStringUtils.equals(tab, "definefield")) {
            view.setVisible(Boolean.TRUE, "laststepbtn", "nextstepbtn", "bar_save");
        } else if (HRStringUtils.equals(tab, "filterdata")) {
            // 3. 过滤数据界面，显示上一步和保存按钮
            view.setVisible(Boolean.TRUE, "laststepbtn", "bar_save");
            view.setVisible(Boolean.FALSE, "nextstepbtn");
        }
    }

    /**
     * 发送js进入第2步界面，获取界面上选择的数据
     */
    public void sendFlagForToStep2() {
        CustomControl customcontrol = getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        // 回调js方法，去获取数据
        dataMap.put("method", "toStep2");
        // A new random UUID each time makes every command map different from the last one.
        dataMap.put("uuid", UUID.randomUUID());
        customcontrol.setData(dataMap);
    }

    /**
     * 打开配置搜索标签页面
     */
    public void openConfigSearchTargetPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrss_searchconfigtarget");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String pageState = getView().getPageCache().get("pageStatus");
        // VIEW status is set only when the cached pageStatus equals the enum's string form. Any
        // other value keeps the default status.
        if (HRStringUtils.equals(pageState, OperationStatus.VIEW.toString())) {
            parameter.setStatus(OperationStatus.VIEW);
        }
        // 没有关联实体或关联实体均无标签主实体
        List<SchObjJoinEntity> allJoinEntity = getAllJoinEntity();
        // The method returns with a tip before the form is shown when there are no join entities
        // or none is flagged as a target main entity.
        if (allJoinEntity.isEmpty() || allJoinEntity.stream()
                .noneMatch(SchObjJoinEntity::isTargetObjMainEntity)) {
            getView().showTipNotification(ResManager.loadKDString("当前搜索对象关联的实体无相关标签信息，无需配置搜索标签。",
                    "SearchObjFormProcessor_1", "hrmp-hrss-formplugin", new Object[0]));
            return;
        }
        parameter.setCustomParam("joinEntities", getView().getPageCache().get("joinEntities"));
        parameter.setCloseCallBack(new CloseCallBack(getPlugin(), "hrss_searchconfigtarget"));
        Long searchObjId = (Long) getModel().getValue("id");
        // A null or zero id skips the lookup, so no "refTargetEntityList" parameter is passed.
        // Otherwise the referenced label entities are sent as JSON.
        if (searchObjId != null && searchObjId != 0L) {
            // 引用实体列表
            Set<String> refTargetEntityList = SearchSceneServiceHelp.usedLabelEntity(searchObjId);
            parameter.setCustomParam("refTargetEntityList",
                    SerializationUtils.toJsonString(refTargetEntityList));
        }
        getView().showForm(parameter);
    }
}
