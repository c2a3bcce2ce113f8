/*
 * Backs a dialog where the user picks one field and a position for it and hands both back to the
 * form that opened it. registerListener hooks the field picker and the OK button. beforeF7Select
 * limits the picker to fields of the passed search object that appear in the parent form's scene
 * entry rows and are not already chosen. beforeClick marks a confirm click in the page cache, and
 * beforeClosed returns data only when that mark is present.
 */
package kd.hrmp.hrss.formplugin.web.search.scene;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 *字段排列的动态表单插件
 *
 */
public class FieldOrderFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Page cache key that holds "1" from a confirm click in beforeClick until the close is handled
     * in beforeClosed.
     */
    private final static String SAVE_CLOSE = "saveClose";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit field = this.getControl("fieldchoose");
        // Without this registration beforeF7Select never runs and the picker would list every
        // record.
        field.addBeforeF7SelectListener(this);
        Button btnOk = this.getView().getControl("btnok");
        // Needed so that beforeClick fires for the OK button and can set the confirm mark.
        btnOk.addClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // Only the fieldchoose picker is filtered; other pickers keep their default list.
        if(HRStringUtils.equals(fieldKey,"fieldchoose")){
            Object searchObj = this.getView().getFormShowParameter().getCustomParam("searchobj");
            String choseFieldNumber = (String) this.getView().getFormShowParameter().getCustomParam("fieldnumber");
            // Reads the parent view's model, so the dialog must be opened from a form that has the
            // sceneentryentity entry.
            DynamicObjectCollection entryEntity = this.getView().getParentView().getModel().getEntryEntity("sceneentryentity");
            List<String> fieldNumbers = entryEntity.stream().map(dynamicObject -> dynamicObject.getString("fieldnumber")).collect(Collectors.toList());
            // The caller passes fieldnumber as a JSON array string of field numbers that are
            // already chosen.
            ArrayList<String> choseFieldNumberList = (ArrayList<String>) SerializationUtils.fromJsonString(choseFieldNumber, List.class);
            List<QFilter> filters = Lists.newArrayList();
            filters.add(new QFilter("searchobj","=",searchObj));
            filters.add(new QFilter("fieldAlias","in",fieldNumbers));
            // The three filters are combined. For example, if the entry rows hold a, b and c and
            // the chosen list is [b], the picker shows a and c of this search object.
            filters.add(new QFilter("fieldAlias","not in",choseFieldNumberList));
            showParameter.getListFilterParameter().setQFilters(filters);
            showParameter.setCaption(ResManager.loadKDString("搜索字段名称", "FieldOrderFormPlugin_0", "hrmp-hrss-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button button = (Button) evt.getSource();
        // Only a button with the confirm operation key sets the mark, so closing by any other
        // route returns nothing.
        if (HRStringUtils.equals("confirm",button.getOperationKey())) {
            getView().getPageCache().put(SAVE_CLOSE, "1");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String saveClose = getView().getPageCache().get(SAVE_CLOSE);
        if ("1".equals(saveClose)) {
            // The mark is removed before the checks, so a later close cannot return the same data
            // again.
            getView().getPageCache().remove(SAVE_CLOSE);
            HashMap<Object, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            DynamicObject modelVal =(DynamicObject) this.getModelVal("fieldchoose");
            String position = (String) this.getModelVal("position");
            // If the field or the position is missing, nothing goes back to the parent, but the
            // dialog still closes.
            if(modelVal == null || HRStringUtils.isEmpty(position)){
                return;
            }
            // The primary key of the picked record is returned, not the record itself.
            returnData.put("fieldchoose",modelVal.getPkValue());
            returnData.put("position",position);
            this.getView().returnDataToParent(returnData);
        }
    }
}
