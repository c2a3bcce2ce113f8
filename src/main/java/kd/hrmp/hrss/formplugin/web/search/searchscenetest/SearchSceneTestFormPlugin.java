/*
 * Drives a search-scene test page. Data is loaded before binding, and then custom events from the
 * front-end controls are served: switching the scene, opening the scene's sort-weight setup,
 * running a search, and opening a selection list for more filter values. The search handler turns
 * the event's filter items into QFilters and hands them, with a SearchParam, to
 * SearchSceneTestHelp. State passes between events through the page cache. "sceneId" is stored on
 * a scene change and read when more filter data is requested. "fieldNumber" and "index" are stored
 * when the list opens and read in closedCallBack, which sends the chosen ids back to the
 * "customsearch" control.
 */
package kd.hrmp.hrss.formplugin.web.search.searchscenetest;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.openservicehelper.search.SearchServiceHelper;
import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hrss.business.domain.search.service.SearchSceneServiceHelp;
import kd.hrmp.hrss.business.domain.search.service.SearchSceneTestHelp;
import kd.hrmp.hrss.business.domain.search.service.common.BaseDataFilterUtil;
import kd.hrmp.hrss.business.domain.search.service.searchweight.SearchWeightConfHelper;

public class SearchSceneTestFormPlugin extends HRDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(SearchSceneTestFormPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The parent binding runs first, and then SearchSceneTestHelp fills the view with the test
        // page's initial data.
        SearchSceneTestHelp.getInstance().getInitData(getView());
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String evName = evt.getEventName();
        // An event without a name is ignored rather than matched against the cases.
        if (evName == null) {
            return;
        }
        switch (evName) {
            case "changeScene":
                String eventArgs = evt.getEventArgs();
                // The payload is JSON holding "sceneId" as a string. It is cached so that later
                // "getMorefilterData" events use the same scene. Long.valueOf throws if the id is
                // missing or not numeric.
                Map<String, String> clickData = SerializationUtils.fromJsonString(eventArgs, Map.class);
                String sceneId = clickData.get("sceneId");
                getPageCache().put("sceneId", sceneId);
                SearchSceneTestHelp.getInstance().changeSearchScene(this.getView(), Long.valueOf(sceneId));
                return;

            case "adjustWeight":
                eventArgs = evt.getEventArgs();
                clickData = SerializationUtils.fromJsonString(eventArgs, Map.class);
                sceneId = clickData.get("sceneId");
                DynamicObject[] weightBySceneId = SearchWeightConfHelper.getInstance().getWeightBySceneId(Long.valueOf(sceneId));
                // With no weight configuration for the scene, only a tip is shown. Otherwise the
                // first configuration found opens for editing in a new main tab.
                if (weightBySceneId == null || weightBySceneId.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("未配置排序权重", "SearchSceneTestFormPlugin_0", "hrmp-hrss-formplugin", new Object[0]));
                    break;
                } else {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("hrss_searchweight");
                    showParameter.setPkId(weightBySceneId[0].getPkValue());
                    showParameter.setStatus(OperationStatus.EDIT);
                    // The "searchweight" callback id is not handled in this class's closedCallBack
                    // beyond the parent call.
                    showParameter.setCloseCallBack(new CloseCallBack(this, "searchweight"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(showParameter);
                }
                break;

            case "searchResult":
                // The loading mask is hidden on both the success path and the failure path. Any
                // exception is logged and rethrown as a KDBizException carrying its message.
                getView().showLoading(new LocaleString());
                try {
                    eventArgs = evt.getEventArgs();
                    clickData = SerializationUtils.fromJsonString(eventArgs, Map.class);
                    sceneId = clickData.get("sceneId");
                    String searchWord = clickData.get("searchWord");
                    String accurateType = clickData.get("accurateType");
                    Object filterCondition_ = clickData.get("filterCondition");
                    // Wrapping the single "filterCondition" value in a list makes the outer loop
                    // run exactly once. That value is cast to a list of maps, one map per filter
                    // item.
                    List filterCondition = Collections.singletonList(filterCondition_);
                    List<QFilter> qFilters = Lists.newArrayListWithCapacity(16);
                    for (Object filter : filterCondition) {
                        List<Map<String, Object>> filterList = (List<Map<String, Object>>) filter;
                        for (Map<String, Object> stringObjectMap : filterList) {
                            String filterNumber = (String) stringObjectMap.get("number");
                            // An item that has "selectedID" and whose number lacks "label_"
                            // becomes an id filter. Every other item is handled by filter type, by
                            // label, or by field type.
                            if (stringObjectMap.containsKey("selectedID") && !filterNumber.contains("label_")) {
                                String number = (String) stringObjectMap.get("selectedID");
                                String realEntityNumber = (String) stringObjectMap.get("realEntityNumber");
                                List<String> selected = (List<String>) stringObjectMap.get("selected");
                                // A "-1" among the selected values, or an empty selection, skips
                                // the item so that it adds no filter.
                                if (selected.contains("-1") || CollectionUtils.isEmpty(selected)) {
                                    continue;
                                }
                                // The selected id strings are converted to the id type of the real
                                // entity before the "in" filter on the "selectedID" field is
                                // built.
                                List<Object> transformIDTypes = SearchSceneTestHelp.getInstance().transformIDType(realEntityNumber, selected);
                                QFilter qFilter = new QFilter(number, "in", transformIDTypes);
                                qFilters.add(qFilter);
                            } else {
                                String number = (String) stringObjectMap.get("number");
                                List<String> selected = (List<String>) stringObjectMap.get("selected");
                                String filterType = (String) stringObjectMap.get("filterType");
                                // For filterType "2", each key from queryCustomerFilter becomes
                                // "number$key in value", and all of them are joined with OR. For
                                // example, keys a and b give (number$a in va) OR (number$b in vb).
                                // An empty map adds no filter.
                                if (HRStringUtils.equals("2", filterType)) {
                                    HashMap<String, Object> customerFilterMap = SearchSceneTestHelp.getInstance().queryCustomerFilter(selected, getView());
                                    QFilter baseQFilter = null;
                                    for (Map.Entry<String, Object> customerFilter : customerFilterMap.entrySet()) {
                                        String customerKey = customerFilter.getKey();
                                        Object value = customerFilter.getValue();
                                        QFilter _qFilter = new QFilter(number + "$" + customerKey, "in", value);
                                        if (baseQFilter == null) {
                                            baseQFilter = _qFilter;
                                        } else {
                                            baseQFilter = baseQFilter.or(_qFilter);
                                        }
                                    }
                                    if (baseQFilter != null) {
                                        qFilters.add(baseQFilter);
                                    }
                                } else if (filterNumber.contains("label_")) {
                                    if (CollectionUtils.isEmpty(selected) || selected.contains("-1")) {
                                        continue;
                                    }
                                    // Label values are parsed as Long ids. A non-numeric value
                                    // throws, and the surrounding catch reports it.
                                    ArrayList<Long> labelIds = Lists.newArrayListWithCapacity(16);
                                    for (String labelIdStr : selected) {
                                        labelIds.add(Long.valueOf(labelIdStr));
                                    }
                                    QFilter qFilter = new QFilter(number, "in", labelIds);
                                    qFilters.add(qFilter);
                                } else {
                                    List<String> selectedName = (List<String>) stringObjectMap.get("selectedName");
                                    String realEntityNumber = (String) stringObjectMap.get("realEntityNumber");
                                    // The field type comes from the view, the filter number and
                                    // the real entity. Enum fields filter on the selected values,
                                    // and other fields filter on the selected display names. Both
                                    // skip the item when "-1" is selected or no name is chosen.
                                    String fieldType = SearchSceneTestHelp.getFieldType(getView(), filterNumber, realEntityNumber);
                                    if ("enum".equals(fieldType)) {
                                        if (selected.contains("-1") || CollectionUtils.isEmpty(selectedName)) {
                                            continue;
                                        }
                                        QFilter qFilter = new QFilter(number, "in", selected);
                                        qFilters.add(qFilter);
                                    } else {
                                        if (selected.contains("-1") || CollectionUtils.isEmpty(selectedName)) {
                                            continue;
                                        }
                                        QFilter qFilter = new QFilter(number, "in", selectedName);
                                        qFilters.add(qFilter);
                                    }
                                }
                            }
                        }
                    }

                    String searchType = clickData.get("searchType");
                    String searchRelation = clickData.get("searchRelation");
                    // The front-end strings "searchRelation" and "searchType" are mapped to their
                    // enums through each enum's of method.
                    SearchKeyLogicEnum logicEnum = SearchKeyLogicEnum.of(searchRelation);
                    SearchCategoryEnum categoryEnum = SearchCategoryEnum.of(searchType);

                    // The SearchParam takes the scene id, a null second argument, the category,
                    // the key logic and this page's id. The search word is also cached under
                    // "searchWord".
                    SearchParam searchParam = new SearchParam(Long.valueOf(sceneId), null, categoryEnum, logicEnum, getPageCache().getPageId());
                    searchParam.setSearchContent(searchWord);
                    getPageCache().put("searchWord", searchWord);
                    // accurateType must parse as a Long. The QFilters collected above travel
                    // alongside the SearchParam.
                    SearchSceneTestHelp.getInstance().searchSceneQuery(this.getView(), searchParam, Long.valueOf(accurateType), qFilters);
                    getView().hideLoading();
                } catch (Exception exception) {
                    getView().hideLoading();
                    LOGGER.error("searchResult error", exception);
                    throw new KDBizException(exception.getMessage());
                }
                break;

            case "getMorefilterData":
                eventArgs = evt.getEventArgs();
                // The payload is read as Map<String, Object> because "index" need not be a string.
                // String.valueOf stores it as text so closedCallBack can parse it back.
                Map<String, Object> clickData_ = SerializationUtils.fromJsonString(eventArgs, Map.class);
                List<String> selected = (List<String>) clickData_.get("selected");
                String number = (String) clickData_.get("number");
                getPageCache().put("fieldNumber", number);
                // This relies on an earlier "changeScene" event having cached the scene id.
                sceneId = getPageCache().get("sceneId");
                getPageCache().put("index", String.valueOf(clickData_.get("index")));
                String realEntityNumber = (String) clickData_.get("realEntityNumber");
                String fieldType = (String) clickData_.get("filedType");
                // The payload key is read as "filedType". Label fields open the label value list
                // of the scene's search object instead of a base-data list.
                if ("label".equals(fieldType)) {
                    DynamicObject searchSceneById = SearchSceneServiceHelp.getSearchSceneById(Long.valueOf(sceneId));
                    DynamicObject searchobj = searchSceneById.getDynamicObject("searchobj");
                    ListShowParameter listShowParameter = SearchServiceHelper.getLabelValueF7ShowForm(number, (Long) searchobj.getPkValue());
                    listShowParameter.setCloseCallBack(new CloseCallBack(this, "getMorefilterData"));
                    getView().showForm(listShowParameter);
                } else {
                    ListShowParameter listShowParameter = new ListShowParameter();
                    // A "0" among the selected values means nothing is preselected. Otherwise the
                    // converted ids become the preselected rows.
                    if (!selected.contains("0")) {
                        List<Object> transformIDTypes = SearchSceneTestHelp.getInstance().transformIDType(realEntityNumber, selected);
                        listShowParameter.setSelectedRows(transformIDTypes.toArray());
                    }
                    StyleCss css = new StyleCss();
                    css.setWidth("960px");
                    css.setHeight("580px");
                    listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    listShowParameter.setFormId("bos_listf7");
                    // The list shows only rows that pass the F7 filters for the real entity. It
                    // opens as a modal 960 by 580 lookup with multi-select, and its title is
                    // hidden.
                    List<QFilter> f7FilterList = BaseDataFilterUtil.getF7FilterList(realEntityNumber);
                    listShowParameter.getListFilterParameter().getQFilters().addAll(f7FilterList);
                    listShowParameter.setBillFormId(realEntityNumber);

                    listShowParameter.setLookUp(true);
                    listShowParameter.setShowTitle(false);
                    listShowParameter.setMultiSelect(true);
                    listShowParameter.setCloseCallBack(new CloseCallBack(this, "getMorefilterData"));
                    listShowParameter.getOpenStyle().setInlineStyleCss(css);
                    this.getView().showForm(listShowParameter);
                }

                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only the "getMorefilterData" callback is handled. It relies on the "fieldNumber" and
        // "index" values cached when the list was opened.
        if ("getMorefilterData".equals(actionId)) {
            String fieldNumber = getPageCache().get("fieldNumber");
            Integer index = Integer.valueOf(getPageCache().get("index"));
            ListSelectedRowCollection checkedData = (ListSelectedRowCollection) event.getReturnData();
            // If the list returns no data, nothing is sent to the control.
            if (checkedData == null) {
                return;
            }
            HashMap<String, Object> data = Maps.newHashMapWithExpectedSize(16);
            HashMap<String, Object> selectMap = Maps.newHashMapWithExpectedSize(16);
            // The field path is rewritten to its id path by keeping everything up to the last dot
            // and adding "id". For example, "dept.name" becomes "dept.id", while a number without
            // a dot gets "id" appended directly.
            String substring = fieldNumber;
            if (fieldNumber.contains(".")) {
                substring = fieldNumber.substring(0, fieldNumber.lastIndexOf(".") + 1);
            }
            selectMap.put("number", substring + "id");

            ArrayList<Object> selectedList = Lists.newArrayListWithCapacity(16);
            for (ListSelectedRow selectRow : checkedData) {
                // Primary keys are sent as strings, and the same list serves as both "selected"
                // and "selectedName".
                selectedList.add(selectRow.getPrimaryKeyValue().toString());
            }
            selectMap.put("selected", selectedList);
            selectMap.put("selectedName", selectedList);
            selectMap.put("index", index);
            data.put("method", "getMorefilterData");
            // The current time changes on each call, so two identical selections still produce
            // different payloads.
            data.put("random", System.currentTimeMillis());
            data.put("data", selectMap);
            CustomControl customSearchControl = getView().getControl("customsearch");
            // The data is sent as a JSON string, not as a map, to the "customsearch" control.
            customSearchControl.setData(SerializationUtils.toJsonString(data));
        }

    }
}
