/*
 * Edits one search range, which is either a set of entities or a set of query fields of a search
 * object, and hands the result back to the page that opened it. On open, beforeBindData loads a
 * serialized range model from the show parameters and fills the entry grid. The toolbar opens
 * pickers: a tree form for fields and labels, or a list of joined entities. closedCallBack merges
 * the picked items back into the grid. Changing the range type asks for confirmation through a
 * page-cache flag handshake between propertyChanged and confirmCallBack. On save, the entered data
 * is checked and then written as JSON into the parent's page cache before the page closes.
 */
package kd.hrmp.hrss.formplugin.web.search.scene;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.labelandreport.SelectEntityFieldUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hrss.business.domain.search.service.SearchSceneServiceHelp;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.common.constants.search.RangeEntityModel;
import kd.hrmp.hrss.common.constants.search.SearchRangeModel;
import kd.hrmp.hrss.common.enums.SearchModeEnum;
import kd.hrmp.hrss.common.enums.SearchSceneEnum;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;

/**
 * @Description 查询范围编辑页面
 */
public class SearchRangeEdit extends HRDataBaseEdit implements CellClickListener {

    @Override
    public void registerListener(EventObject evt) {
        // Toolbar item clicks go to itemClick, the ok button gets a click listener, and cell
        // clicks in the range grid go to cellClick, where the search-mode options are rebuilt.
        Toolbar toolbar = this.getView().getControl("advcontoolbarap");
        toolbar.addItemClickListener(this);
        this.addClickListeners("btnok");
        EntryGrid structColumn = this.getControl("rangeentryentity");
        structColumn.addCellClickListener(this);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeBindData(EventObject eventObject) {
        // The close button is shown only in view mode, and the flag starts at "0" so the first
        // real range-type change can prompt for confirmation.
        this.getView().setVisible(false, new String[]{"btnclose1"});
        this.getView().getPageCache().put("flag","0");
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String status = (String)fsp.getCustomParam("status");
        if("VIEW".equals(status)){
            fsp.setStatus(OperationStatus.VIEW);
            this.getView().setVisible(true, new String[]{"btnclose1"});
        }
        // Nothing is filled when no model parameter is passed, so a new range starts with an empty
        // form.
        String customParam = (String) fsp.getCustomParam("model");
        SearchRangeModel model = null;
        if (customParam != null) {
            model = SerializationUtils.fromJsonString(customParam, SearchRangeModel.class);
        }
        if (model != null) {
            String searchObj = (String) fsp.getCustomParam("searchobj");
            // The searchobj parameter must be present and numeric whenever a model is passed, or
            // Long.parseLong throws.
            long searchObjId = Long.parseLong(searchObj);
            this.getModel().setValue("rangetype", model.getRangeType());
            // entity ranges keep their search mode fixed
            boolean lock = model.getRangeType().equals(SearchSceneEnum.ENTITY.getValue());
            this.getModel().setValue("name", model.getName());
            this.getModel().setValue("inputprompt", model.getInputPrompt());
            List<RangeEntityModel> list = model.getRangeEntityList();
            // Existing rows are cleared and exactly one blank row is created per range entry, so
            // row index i lines up with list element i in the loop below.
            this.getModel().deleteEntryData("rangeentryentity");
            this.getModel().batchCreateNewEntryRow("rangeentryentity", list.size());
            List<String> entityNumberList = list.stream().map(entityModel -> entityModel.getRangeNumber()).collect(Collectors.toList());
            Map<String, DynamicObject> boMap = null;
            // Field ranges look up query-field records by field alias, and entity ranges look up
            // joined-entity records by entity alias, both limited to this search object. The
            // resulting map is keyed by that alias so each row's range number can find its record;
            // Collectors.toMap throws IllegalStateException if two records share an alias.
            if(HRStringUtils.equals(model.getRangeType(), SearchSceneEnum.FIELDS.getValue())){
                QFilter qFilter = new QFilter("fieldalias", "in", entityNumberList);
                qFilter.and("searchobj", "=", searchObjId);
                HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrss_schobjqueryfield");
                DynamicObject[] dynamicObjectArray = queryFieldHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
                boMap = Arrays.stream(dynamicObjectArray).collect(Collectors.toMap(dy -> dy.getString("fieldalias"), dy -> dy));
            } else {
                QFilter qFilter = new QFilter("entityalias", "in", entityNumberList);
                qFilter.and("searchobj", "=", searchObjId);
                HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hrss_schobjjoinentity");
                DynamicObject[] dynamicObjectArray = joinEntityHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
                boMap = Arrays.stream(dynamicObjectArray).collect(Collectors.toMap(dy -> dy.getString("entityalias"), dy -> dy));
            }
            for (int i = 0; i < list.size(); i++) {
                if(HRStringUtils.equals(model.getRangeType(), SearchSceneEnum.FIELDS.getValue())){
                    this.getModel().setValue("searchobjfield", boMap.get(list.get(i).getRangeNumber()), i);
                } else {
                    this.getModel().setValue("searchobjentity", boMap.get(list.get(i).getRangeNumber()), i);
                }
                this.getModel().setValue("displayname",list.get(i).getDisplayName(), i);
                this.getModel().setValue("rangenumber",list.get(i).getRangeNumber(), i);
                this.getModel().setValue("searchmode",list.get(i).getSearchMode(), i);
                // Each row's search-mode cell is disabled for entity ranges and enabled for field
                // ranges.
                this.getView().setEnable(!lock,i,new String[]{"searchmode"});
            }
            // Filling the rows is marked as unchanged so that only later user edits count as
            // modifications.
            this.getModel().setDataChanged(false);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String name = evt.getProperty().getName();
        if(name.equals("rangetype")){
            // A null old value means the type is being set for the first time, and then no
            // confirmation is shown because there are no rows to lose.
            Object oldValue = evt.getChangeSet()[0].getOldValue();
            // flag "1" means the old value is being restored after a cancelled confirm
            if(null != oldValue && this.getView().getPageCache().get("flag").equals("0")){
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("rangetype", this);
                // The old value is kept in the page cache so confirmCallBack can restore it if the
                // user cancels.
                this.getView().getPageCache().put("oldValue",oldValue.toString());
                this.getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u8303\u56f4\u7c7b\u578b\u540e\uff0c\u5206\u5f55\u5185\u5bb9\u5c06\u88ab\u6e05\u7a7a\uff0c\u786e\u5b9a\u5207\u6362\u5417\uff1f","SearchRangeEdit_1",
                        "hrmp-hrss-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
            // The flag is reset after every range-type change, so only the one change that
            // restores the old value skips the prompt.
            this.getView().getPageCache().put("flag","0");
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if ((event.getCallBackId()).equals("rangetype")) {
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                // Confirming keeps the new range type and removes every row, because rows chosen
                // for one type do not fit the other.
                this.getModel().deleteEntryData("rangeentryentity");
            }else{
                this.getView().getPageCache().put("flag","1");
                String oldValue = this.getView().getPageCache().get("oldValue");
                // Setting the value back fires propertyChanged again; the flag set just above
                // stops that change from prompting a second time.
                this.getModel().setValue("rangetype",oldValue);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if(itemKey.equals("newrange")) {
            // The searchobj custom parameter must exist here, since toString is called on it
            // directly.
            String searchObj = this.getView().getFormShowParameter().getCustomParam("searchobj").toString();
            long searchObjId = Long.parseLong(searchObj);
            Object rangeType = this.getModel().getValue("rangetype");
            if(null == rangeType){
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u201c\u8303\u56f4\u7c7b\u578b\u201d\u3002","SearchRangeEdit_2",
                        "hrmp-hrss-formplugin", new Object[0]));
                return;
            }
            // Any range type other than the fields value takes the entity-list branch below.
            boolean isFields = rangeType.equals(SearchSceneEnum.FIELDS.getValue());
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("rangeentryentity");
            if(isFields){
                // Range numbers of the rows already present are used to mark matching nodes in the
                // trees that are built.
                List<String> selectedFieldList = collection.stream().map(dyn -> dyn.getString("rangenumber")).collect(Collectors.toList());
                String caption = ResManager.loadKDString("\u67e5\u8be2\u5b57\u6bb5\u9009\u62e9", "SearchRangeEdit_3", "hrmp-hrss-formplugin", new Object[0]);
                List<SchObjQueryField> schObjQueryFields = SearchObjectService.getInstance().queryAndAssembleQueryFields(searchObjId);
                // Only query fields for which isNotBase returns false are kept, so datetime,
                // integer and decimal fields, and long fields other than ".id" keys, are not
                // offered.
                schObjQueryFields = schObjQueryFields.stream().filter(schObjQueryField -> !isNotBase(schObjQueryField)).collect(Collectors.toList());
                List<SchObjJoinEntity> schObjJoinEntityList = SearchObjectService.getInstance().queryAndAssembleJoinEntities(searchObjId);
                // Two separate trees are built, each under a root with id "0": one of entity
                // fields and one of entity labels. Every entity node hangs under the root with its
                // entity alias as id.
                TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("\u5168\u90e8", "SearchRangeEdit_4", "hrmp-hrss-formplugin", new Object[0]));
                rootNode.setIsOpened(true);
                TreeNode labelRootNode = new TreeNode("", "0", ResManager.loadKDString("\u5168\u90e8", "SearchRangeEdit_4", "hrmp-hrss-formplugin", new Object[0]));
                labelRootNode.setIsOpened(true);
                List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(schObjJoinEntityList.size());
                for (SchObjJoinEntity schObjJoinEntity : schObjJoinEntityList) {
                    TreeNode treeNode = new TreeNode("0", schObjJoinEntity.getEntityAlias(), schObjJoinEntity.getDisplayName());
                    SelectFieldTreeNode entityFields = SelectEntityFieldUtil.getEntityFields(schObjJoinEntity.getEntityNumber(),
                            schObjJoinEntity.getEntityAlias(), HRStringUtils.equals(schObjJoinEntity.getType(), "main"));
                    // Field children are attached before the search-target test, so every joined
                    // entity appears in the field tree, whether or not it is a search target.
                    addSubChild(schObjQueryFields, treeNode, entityFields, selectedFieldList, schObjJoinEntity.getEntityNumber());
                    boolean searchTarget = schObjJoinEntity.isSearchTarget();
                    if (!searchTarget) {
                        treeNodes.add(treeNode);
                        continue;
                    }
                    // labels are only offered for search-target entities
                    TreeNode labelEntityTreeNode = new TreeNode("0", schObjJoinEntity.getEntityAlias(), schObjJoinEntity.getDisplayName());
                    labelRootNode.addChild(labelEntityTreeNode);
                    // The label service returns a map whose "success" entry must be true;
                    // otherwise its "msg" text is raised as a KDBizException, which aborts
                    // building the whole picker.
                    Map<String, Object> labelResult = (Map) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSLabelService", "queryLabelObjectsByEntityNumber",
                            new Object[]{schObjJoinEntity.getEntityNumber()});
                    boolean success = (Boolean) labelResult.get("success");
                    if (!success) {
                        throw new KDBizException((String) labelResult.get("msg"));
                    }

                    ArrayList<Map<String, Object>> distinctLabels = SearchSceneServiceHelp.distinctLabelResult(labelResult);
                    if (!CollectionUtils.isEmpty(distinctLabels)) {
                        for (Map<String, Object> objectMap : distinctLabels) {
                            Long labelId = (Long) objectMap.get("labelId");
                            String labelType = (String) objectMap.get("labelType");
                            Map<String, String> labelName = (Map) objectMap.get("labelName");
                            // Labels without a usable id or without any name are skipped, so a
                            // label id of 0 never reaches the tree.
                            if (labelId == null || labelId.longValue() == 0L || CollectionUtils.isEmpty(labelName)) {
                                continue;
                            }
                            TreeNode fieldNode;
                            // Label node ids differ by entity type: for the main entity a label
                            // with id 42 becomes "label_42", and for a joined entity with alias
                            // "emp" it becomes "emp.label_42". Saved range numbers are compared
                            // against these same forms.
                            if (HRStringUtils.equals(schObjJoinEntity.getType(), "main")) {
                                fieldNode = new TreeNode(labelEntityTreeNode.getId(), "label_" + labelId,
                                        String.format(Locale.ROOT, ResManager.loadKDString("%s\uff08\u6807\u7b7e\uff09", "SearchRangeEdit_5", "hrmp-hrss-formplugin", new Object[0]), labelName.get("GLang")));
                                for (String selectedField : selectedFieldList) {
                                    if (HRStringUtils.equals("label_" + labelId, selectedField)) {
                                        // A label whose id matches a range number that is already
                                        // chosen gets its node marked checkable.
                                        fieldNode.setCheckable(true);
                                        break;
                                    }
                                }
                            } else {
                                fieldNode = new TreeNode(labelEntityTreeNode.getId(), schObjJoinEntity.getEntityAlias() + "." + "label_" + labelId,
                                        String.format(Locale.ROOT, ResManager.loadKDString("%s\uff08\u6807\u7b7e\uff09", "SearchRangeEdit_5", "hrmp-hrss-formplugin", new Object[0]), labelName.get("GLang")));
                                for (String selectedField : selectedFieldList) {
                                    if (HRStringUtils.equals(schObjJoinEntity.getEntityAlias() + "." + "label_" + labelId, selectedField)) {
                                        fieldNode.setCheckable(true);
                                        break;
                                    }
                                }
                            }

                            labelEntityTreeNode.addChild(fieldNode);
                        }
                    }

                    treeNodes.add(treeNode);
                }
                rootNode.setChildren(treeNodes);
                showF7Form(rootNode, labelRootNode, "newRangeFields", caption);
            } else {
                // The list of joined entities allows multiple selection, shows only the records of
                // this search object, and preselects the entity ids of the current rows.
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("hrss_schobjjoinentity", true, 0, true);
                listShowParameter.setCustomParam("isFields", Boolean.TRUE);
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "newRangeEntity"));
                List<Object> ids = (List)collection.stream().map(dyn -> dyn.getLong("searchobjentity.id"))
                        .collect(Collectors.toList());
                listShowParameter.setSelectedRows(ids.toArray());
                listShowParameter.getListFilterParameter().setFilter(new QFilter("searchobj", "=", searchObjId));
                this.getView().showForm(listShowParameter);
            }
        } else if(itemKey.equals("newentry")) {
            Object rangeType = this.getModel().getValue("rangetype");
            // In this branch a missing range type only produces a tip, and nothing else is done
            // for this item.
            if(null == rangeType) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u201c\u8303\u56f4\u7c7b\u578b\u201d\u3002", "SearchRangeEdit_2",
                        "hrmp-hrss-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Returns true for datetime, integer and decimal fields, and for long fields whose alias does
     * not end in ".id". Because && binds tighter than ||, the ".id" test applies only to the long
     * case.
     */
    private boolean isNotBase(SchObjQueryField schObjQueryField) {
        return HRStringUtils.equals(schObjQueryField.getValueType(), DataTypeEnum.DATETIME.getDataTypeKey())
                || HRStringUtils.equals(schObjQueryField.getValueType(), DataTypeEnum.INTEGER.getDataTypeKey())
                || HRStringUtils.equals(schObjQueryField.getValueType(), DataTypeEnum.BIGDECIMAL.getDataTypeKey())
                || HRStringUtils.equals(schObjQueryField.getValueType(), DataTypeEnum.LONG.getDataTypeKey()) && !schObjQueryField.getFieldAlias().endsWith(".id");
    }

    /**
     * Attaches to treeNode one child per query field that belongs to that entity, using the field
     * alias as id and the localized field name as text. An entity whose field tree has no children
     * gets no field nodes at all.
     */
    private void addSubChild(List<SchObjQueryField> schObjQueryFields, TreeNode treeNode,
                             SelectFieldTreeNode entityFields, List<String> selectedFieldList, String entityNumber) {
        List<SelectFieldTreeNode> children = entityFields.getChildren();
        if(children == null){
            return;
        }else{
            for (SchObjQueryField schObjQueryField : schObjQueryFields) {
                String fieldAlias = schObjQueryField.getFieldAlias();
                // only fields belonging to this entity node
                boolean judgeEntityAlias = SearchSceneServiceHelp.judgeEntityAlias(fieldAlias, treeNode.getId(), entityNumber, schObjQueryField.getEntityNumber());
                if(!judgeEntityAlias){
                    continue;
                }
                TreeNode fieldChild = new TreeNode(treeNode.getId(), schObjQueryField.getFieldAlias(), schObjQueryField.getFieldName().getLocaleValue());
                for (String selectedField : selectedFieldList) {
                    if(HRStringUtils.equals(schObjQueryField.getFieldAlias(), selectedField)){
                        // A field that matches a range number already chosen is marked checkable,
                        // the same as label nodes.
                        fieldChild.setCheckable(true);
                        break;
                    }
                }
                // Key fields ending in ".id" are built but never added to the tree.
                if(!fieldChild.getId().endsWith(".id")){
                    treeNode.addChild(fieldChild);
                }
            }
        }
    }

    /**
     * Opens the field-and-label tree form as a modal dialog. Both trees are passed as JSON strings
     * in custom parameters, and actionId is used as the close-callback id so closedCallBack can
     * route the result.
     */
    private void showF7Form(TreeNode treeNode, TreeNode labelTreeNode, String actionId, String caption) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrss_fieldlabeltree");
        String nodesJson = SerializationUtils.toJsonString(treeNode);
        showParameter.setCustomParam("treenodes", nodesJson);
        showParameter.setCustomParam("isFields", Boolean.TRUE);
        String labelTreeNodeJson = SerializationUtils.toJsonString(labelTreeNode);
        showParameter.setCustomParam("labelTreeNodes", labelTreeNodeJson);
        showParameter.setCustomParam("searchRangePage", "1");
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(caption);
        this.getView().showForm(showParameter);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        switch (actionId) {
            case "newRangeFields":
                fillEntryEntity(event);
                break;
            case "newRangeEntity":
                // The list form returns its selected rows; null means the picker was closed
                // without a selection, and then the grid is left as it is.
                ListSelectedRowCollection checkedNodes = (ListSelectedRowCollection) event.getReturnData();
                if(checkedNodes == null) {
                    return;
                }
                List<Object> ids = checkedNodes.stream().map(checkedNode -> checkedNode.getPrimaryKeyValue()).collect(Collectors.toList());
                HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hrss_schobjjoinentity");
                DynamicObject[] dynamicObjects = joinEntityHelper.loadDynamicObjectArray(ids.toArray());
                IDataModel model = this.getModel();
                // Every existing row is deleted, so count below is 0 and new rows take indexes 0,
                // 1, 2 and so on.
                int rowCount = this.getModel().getEntryRowCount("rangeentryentity");
                // replace all existing rows with the selection
                if(rowCount > 0){
                    this.getModel().deleteEntryRows("rangeentryentity", getIntArray(rowCount));
                }
                int count = model.getEntryRowCount("rangeentryentity");
                for (int i = 0; i < dynamicObjects.length; i++) {
                    DynamicObject joinEntityDy = dynamicObjects[i];
                    String entityAlias = joinEntityDy.getString("entityalias");
                    String entityName = joinEntityDy.getString("entityname");
                    long id = joinEntityDy.getLong("id");
                    model.batchCreateNewEntryRow("rangeentryentity", 1);
                    // Entity rows always get the word-or-phrase search mode with the cell
                    // disabled, the same as entity rows loaded in beforeBindData.
                    this.getModel().setValue("searchmode", SearchModeEnum.WORD_OR_PHRASE_SEARCH.getValue(), count+i);
                    this.getModel().setValue("searchobjentity", id, count+i);
                    this.getModel().setValue("displayname", entityName, count+i);
                    this.getModel().setValue("rangenumber", entityAlias, count+i);
                    this.getView().setEnable(Boolean.FALSE,count+i,new String[]{"searchmode"});
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the indexes 0 to rowCount-1; for example 3 gives {0, 1, 2}. It is used to delete
     * every row of the entry.
     */
    private int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];
        for (int rowI = 0; rowI < intArray.length; rowI++) {
            intArray[rowI] = rowI;
        }
        return intArray;
    }

    /**
     * Merges the tree picker's result into the grid. Rows whose range number is still checked are
     * kept, newly checked leaf nodes are added at the end, and rows whose range number is no
     * longer checked are deleted. For example, with rows A at 0 and B at 1 and a result of B and
     * C, C is added at row 2 and row 0 is then deleted.
     */
    private void fillEntryEntity(ClosedCallBackEvent event) {
        IDataModel model = this.getModel();
        Map<String, Object> returnCheckNodes = (Map<String, Object>)event.getReturnData();
        if(returnCheckNodes == null){
            return;
        }
        // Checked field nodes and checked label nodes arrive as separate lists; labels are
        // appended to the field list, which changes the list that was returned.
        List<Map<String, Object>> checkedNodes = (List<Map<String, Object>>) returnCheckNodes.get("fieldReturn");
        List<Map<String, Object>> labelReturn = (List<Map<String, Object>>) returnCheckNodes.get("labelReturn");
        if (checkedNodes != null) {
            if (labelReturn != null) {
                checkedNodes.addAll(labelReturn);
            }
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("rangeentryentity");
            // range number -> row indexes of the rows already in the entry (blank rows share one number)
            Map<String, List<Integer>> selectedFieldList = collection.stream().collect(Collectors.groupingBy(dyn -> dyn.getString("rangenumber"), Collectors.mapping(dyn -> dyn.getInt("seq") -1, Collectors.toList())));
            List<String> fieldList = Lists.newArrayListWithExpectedSize(checkedNodes.size());
            for(Map<String, Object> checkedNode : checkedNodes){
                String pageNumber = (String) checkedNode.get("id");
                // Every returned id is recorded, including skipped root and entity ids, so that no
                // kept row is wrongly matched for deletion later.
                fieldList.add(pageNumber);
                if(selectedFieldList !=null && selectedFieldList.containsKey(pageNumber)){
                    continue;
                }
                // Key fields ending in ".id" are never added as rows.
                if(pageNumber.endsWith(".id")){
                    continue;
                }
                // skip the root and entity nodes
                String parentNumber = (String) checkedNode.get("parentid");
                if(HRStringUtils.equals(pageNumber, "0") || HRStringUtils.equals(parentNumber, "0")){
                    continue;
                }
                int count = model.getEntryRowCount("rangeentryentity");
                model.batchCreateNewEntryRow("rangeentryentity", 1);
                String name = (String) checkedNode.get("text");
                this.getModel().setValue("displayname", name, count);
                this.getModel().setValue("rangenumber", pageNumber, count);
            }
            if(selectedFieldList !=null){
                // remove rows that are no longer checked
                selectedFieldList.keySet().removeAll(fieldList);
                int[] ints = selectedFieldList.values().stream().flatMap(List::stream).mapToInt(i -> i).toArray();
                model.deleteEntryRows("rangeentryentity", ints);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (operateKey.equals("dosave")) {
            IDataModel model = this.getModel();
            DynamicObjectCollection collection = model.getDataEntity(true).getDynamicObjectCollection("rangeentryentity");
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            OrmLocaleValue inputPrompt = (OrmLocaleValue) this.getModel().getValue("inputprompt");
            // Saving is cancelled with a verification tip when the range type is missing, the name
            // or input prompt is empty, there are no rows, or the entity check on the rows fails.
            if(null == model.getValue("rangetype") || name.size() == 0 || inputPrompt.size() == 0
                    || !SearchSceneServiceHelp.checkEntity(collection) || collection.size() == 0
                    || name.getLocaleValue().isEmpty() || inputPrompt.getLocaleValue().isEmpty()) {
                this.getView().showTipNotification(SearchSceneServiceHelp.getVerificationText(model.getValue("rangetype"),
                        model.getValue("name"), model.getValue("inputprompt"), collection));
                args.setCancel(true);
                return;
            }
            // hand the range back to the parent page through its page cache
            Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(16);
            // Each row-level value is joined across all rows by the service helper, so the parent
            // receives one value per key rather than one per row.
            returnMap.put("searchinfotype", model.getValue("rangetype").toString());
            returnMap.put("searchobjentity", SearchSceneServiceHelp.spliceStringNoMapping(collection, "searchobjentity"));
            returnMap.put("displayname", model.getValue("name"));
            returnMap.put("inputprompt", model.getValue("inputprompt"));
            returnMap.put("entityorfield", SearchSceneServiceHelp.spliceStringNoMapping(collection, "displayname"));
            returnMap.put("searchmode", SearchSceneServiceHelp.spliceStringNoMapping(collection, "searchmode"));
            returnMap.put("rangenumber", SearchSceneServiceHelp.spliceStringNoMapping(collection, "rangenumber"));
            IFormView parentView = this.getView().getParentView();
            // The parent reads the range from its page cache under "returnData". The model is then
            // marked unchanged before the view closes.
            parentView.getPageCache().put("returnData", JSON.toJSONString(returnMap));
            this.getModel().setDataChanged(false);
            this.getView().close();

        }

    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Rebuilds the search-mode dropdown for the clicked row before it opens; clicks on other
        // columns are ignored.
        if(HRStringUtils.equals("searchmode", cellClickEvent.getFieldKey())){
            int index = cellClickEvent.getRow();
            DynamicObject obj = this.getModel().getEntryRowEntity("rangeentryentity", index);
            String searchMode = obj.getString("searchmode");
            ComboEdit comboEdit = this.getControl("searchmode");
            List<ComboItem> data = new ArrayList<>(3);
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("rangeentryentity");
            // Only rows with a non-empty search mode are counted, including the clicked row
            // itself.
            List<String> searchModes = collection.stream()
                    .map(dyn -> dyn.getString("searchmode"))
                    .filter(s->HRStringUtils.isNotEmpty(s))
                    .collect(Collectors.toList());
            // the options offered depend on the search modes already chosen in other rows
            if(searchModes.size() == 0){
                setAllComboItem(data);
            } else if(searchModes.size() == 1) {
                // When the clicked row is the only one holding a mode, it may switch to any of the
                // three modes. When one other row holds a mode, or two or more rows do, the choice
                // is limited by setComboItemByselected.
                if(HRStringUtils.equals(searchModes.get(0), searchMode)){
                    setAllComboItem(data);
                } else {
                    setComboItemByselected(data, searchModes);
                }
            } else {
                setComboItemByselected(data, searchModes);
            }
            comboEdit.setComboItems(data);
        }

    }

    /**
     * Adds all three search modes: precise, fuzzy, and word or phrase.
     */
    private void setAllComboItem(List<ComboItem> data){
        data.add(new ComboItem(new LocaleString(SearchModeEnum.PRECISE_SEARCH.getKey()), SearchModeEnum.PRECISE_SEARCH.getValue()));
        data.add(new ComboItem(new LocaleString(SearchModeEnum.FUZZY_SEARCH.getKey()), SearchModeEnum.FUZZY_SEARCH.getValue()));
        data.add(new ComboItem(new LocaleString(SearchModeEnum.WORD_OR_PHRASE_SEARCH.getKey()), SearchModeEnum.WORD_OR_PHRASE_SEARCH.getValue()));
    }

    /**
     * Decides only from the first row's mode. Word-or-phrase allows only word-or-phrase, and any
     * other mode allows precise and fuzzy. So word-or-phrase is never offered next to the other
     * two modes in the same range.
     */
    private void setComboItemByselected(List<ComboItem> data, List<String> searchModes){
        if(HRStringUtils.equals(searchModes.get(0), SearchModeEnum.WORD_OR_PHRASE_SEARCH.getValue())){
            data.add(new ComboItem(new LocaleString(SearchModeEnum.WORD_OR_PHRASE_SEARCH.getKey()), SearchModeEnum.WORD_OR_PHRASE_SEARCH.getValue()));
        } else {
            data.add(new ComboItem(new LocaleString(SearchModeEnum.PRECISE_SEARCH.getKey()), SearchModeEnum.PRECISE_SEARCH.getValue()));
            data.add(new ComboItem(new LocaleString(SearchModeEnum.FUZZY_SEARCH.getKey()), SearchModeEnum.FUZZY_SEARCH.getValue()));
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
