/*
 * Feeds the search scene preview. After new data is created, it passes a preview flag and the
 * caller's searchSceneVO and searchSet parameters to the custom control customcontrolap.
 */
package kd.hrmp.hrss.formplugin.web.search.scene;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 搜索场景预览插件
 *
 */
public class SearchScenePreFormPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterCreateNewData(EventObject evt) {
        // The capacity hint of three matches the three entries put below.
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(3);
        customParam.put("cusParam_preview", true);
        customParam.put("cusParam_sceneList", this.getView().getFormShowParameter().getCustomParam("searchSceneVO"));
        customParam.put("cusParam_seaSetMap", this.getView().getFormShowParameter().getCustomParam("searchSet"));
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        customcontrol.setData(customParam);
    }

}
