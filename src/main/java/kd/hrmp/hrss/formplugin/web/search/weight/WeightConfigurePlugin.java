/*
 * Edits the ranking-weight configuration of a search scene. The form has a card entry of AI word
 * categories (entryentity) and a sub-entry of searchable field rows (subentryentity).
 * beforeF7Select narrows the built-in pickers, while the custom modal pickers opened from
 * itemClick and click report back through closedCallBack, which fills rows by action id. A user
 * change of usescene passes through updateScene, a confirm dialog and confirmCallBack. These share
 * the page cache keys cache_codeUpdate, cache_newSceneId and usescenechangeflag, after which
 * beforeBindData rebuilds the default card row. A card row with isdefault "1" is the default
 * scheme: its aiwordcategory and deleteaiword children are hidden and aiwordcategorytext is shown.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hrss.business.domain.search.service.SearchQueryHelper;
import kd.hrmp.hrss.business.domain.search.service.SearchSceneServiceHelp;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.business.domain.search.service.searchweight.SearchWeightConfHelper;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;

/**
 * hrmp-hrss 配置搜索结果排序权重表单插件
 */
public class WeightConfigurePlugin extends HRDataBaseEdit implements BeforeF7SelectListener, TreeNodeClickListener, RowClickEventListener {

    /**
     * Wires the plugin to the form. Clicks go to click, toolbar items to itemClick, and the F7
     * pickers of grade, usescene and searchobjentityid to the single beforeF7Select. Row clicks on
     * both entries go to entryRowClick. Without these registrations none of those handlers would
     * run.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("obj", "field", "addaiwordpanelap", "fieldnamecopy");
        this.addItemClickListeners("advcontoolbarap");


        BasedataEdit hrssGrade = this.getControl("grade");
        hrssGrade.addBeforeF7SelectListener(this);
        BasedataEdit usesceneBasedataEdit = this.getControl("usescene");
        usesceneBasedataEdit.addBeforeF7SelectListener(this);

        BasedataEdit field = this.getControl("searchobjentityid");
        field.addBeforeF7SelectListener(this);

        CardEntry cardEntry = this.getControl("entryentity");
        cardEntry.addRowClickListener(this);

        // Row clicks on the sub-entry are recorded by entryRowClick under paramConfigCurrentIndex.
        SubEntryGrid subEntryGridAp = this.getControl("subentryentity");

        subEntryGridAp.addRowClickListener(this);
    }

    /**
     * F7选择前按字段设置过滤条件
     *
     * @param beforeF7SelectEvent 事件源
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // grade is branched on first. Without a chosen scene the picker is cancelled with a tip;
        // otherwise the list keeps rows whose scenceid equals what getWeightGradeIdOfScene returns
        // for the scene id.
        if (beforeF7SelectEvent.getProperty().getName().equals("grade")) {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 设置过滤条件
            List<QFilter> listFilter = new ArrayList<>(1);
            DynamicObject sceneDyn = (DynamicObject) getModel().getValue("usescene");
            if (sceneDyn == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“搜索场景”。", "WeightConfigurePlugin_9", "hrmp-hrss-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                listFilter.add(new QFilter("scenceid", "=", SearchQueryHelper.getInstance().getWeightGradeIdOfScene(sceneDyn.getLong("id"))));
                // 绑定过滤条件
                listShowParameter.getListFilterParameter().setQFilters(listFilter);
            }
        } else if (beforeF7SelectEvent.getProperty().getName().equals("usescene")) {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 设置过滤条件
            List<QFilter> listFilter = new ArrayList<>(1);
            // For usescene, every scene already referenced by a saved weight record is excluded,
            // so the picker offers only unused scenes. Records with no scene contribute 0.
            // Example: saved records point to scenes 11 and 12 and one has none, so collect is
            // [11, 12, 0] and the filter is id not in [11, 12, 0].
            DynamicObject[] dynamicObjects = SearchWeightConfHelper.getInstance().getAllSearchweight();
            List<Object> collect = Arrays.stream(dynamicObjects).map(searchWeight -> {
                if (searchWeight.getDynamicObject("usescene") == null) {
                    return 0;
                }
                return searchWeight.getDynamicObject("usescene").getPkValue();
            }).collect(Collectors.toList());
            //新编辑，原有选中的业务场景保持可选
            Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            // On a saved record (pk non-null and non-zero), its own scene is taken out of the
            // exclusion list so it stays selectable. remove(Object) drops only the first equal
            // element.
            if (!Objects.isNull(pkValue) && pkValue != 0L) {
                DynamicObject searchweightById = SearchWeightConfHelper.getInstance().getSearchweightById(pkValue);
                collect.remove(searchweightById.getDynamicObject("usescene").getPkValue());
            }

            listFilter.add(new QFilter("id", "not in", collect));

            // 绑定过滤条件
            listShowParameter.getListFilterParameter().setQFilters(listFilter);
        } else if (beforeF7SelectEvent.getProperty().getName().equals("searchobjentityid")) {
            // searchobjentityid also needs a scene first; the picker is cancelled with the same
            // tip when usescene is empty.
            Object value = this.getModel().getValue("usescene");
            //请先选择场景
            if (Objects.isNull(value)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“搜索场景”。", "WeightConfigurePlugin_9", "hrmp-hrss-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // 设置过滤条件
            List<QFilter> listFilter = new ArrayList<>(1);
            DynamicObject searchScene = (DynamicObject) this.getModel().getValue("usescene");
            Object pkValue = searchScene.getDynamicObject("searchobj").getPkValue();

            DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity("subentryentity");

            List<String> entityNumbers = Lists.newArrayListWithCapacity(16);

            //收集已存在的分录搜索对象实体
            for (DynamicObject dynamicObject : subEntryEntity) {
                // Collects the entitynumber of each sub-entry row that has an entity chosen; rows
                // without one are skipped.
                DynamicObject entity = dynamicObject.getDynamicObject("searchobjentityid");
                if (entity != null) {
                    entityNumbers.add(entity.getString("entitynumber"));
                }
            }

            // Keeps only entity rows whose searchobj equals the primary key of the chosen scene's
            // search object.
            listFilter.add(new QFilter("searchobj", "=", pkValue));


            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 绑定过滤条件
            listShowParameter.getListFilterParameter().setQFilters(listFilter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // New records (pk null or 0), and records just switched to another scene (flag "1" from
        // confirmCallBack), get a fresh default card row. Any other saved record instead copies
        // each sub-row's stored fieldname into the fieldnamecopy text field, so the clickable
        // display field shows the saved names.
        super.beforeBindData(e);
        // 编辑已有数据时将字段名称回填到fieldnamecopy，否则初始化默认搜索方案
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        String usesceneChangeFlag = this.getPageCache().get("usescenechangeflag");
        if(Objects.isNull(pkValue) || pkValue == 0L || "1".equals(usesceneChangeFlag)){
            // The flag is removed right away so a later rebind of the same page takes the
            // saved-record path again.
            this.getPageCache().remove("usescenechangeflag");
            initAiWordCardEntry();
        }else{
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("subentryentity");
            if (entryEntity == null) {
                return;
            }
            // The copy loop runs between beginInit and endInit and writes the locale value of
            // fieldname row by row, by index.
            this.getModel().beginInit();
            for(int i=0; i<entryEntity.size(); i++){
                OrmLocaleValue fieldName = (OrmLocaleValue) this.getModel().getValue("fieldname", i);
                this.getModel().setValue("fieldnamecopy", fieldName.getLocaleValue(), i);
            }
            this.getModel().endInit();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The clicked grid decides the action. On the card entry, btn_viewaidefault is hidden for
        // the default row and shown for the others. On the sub-entry, the row index is stored as a
        // string in the page cache.
        String key = ((EntryGrid)evt.getSource()).getEntryKey();
        int currentIndex = evt.getRow();
        if ("entryentity".equalsIgnoreCase(key)) {
            String isDefault = (String)this.getModel().getValue("isdefault", currentIndex);
            this.setViewaidefaultVisible(isDefault);
        }else if("subentryentity".equalsIgnoreCase(key)){
            this.getPageCache().put("paramConfigCurrentIndex",String.valueOf(currentIndex));
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // isdefault and aiwordnumber are editable only while a scene is chosen.
        super.afterBindData(eventObject);
        DynamicObject sceneDyn = (DynamicObject) getModel().getValue("usescene");
        this.getView().setEnable(sceneDyn != null, "isdefault", "aiwordnumber");

        // "0" arms the confirmation in updateScene for the next user change of usescene;
        // updateScene and confirmCallBack set it to "1" while code itself changes the field.
        // updateScene also reads this key with equals, so it must be set here first.
        this.getView().getPageCache().put("cache_codeUpdate", "0");
        this.getView().setVisible(Boolean.TRUE, "cardentryfixrowap");
        ((EntryGrid) this.getControl("entryentity")).selectRows(0);
        // The view button follows whichever card row the model reports as current after row 0 is
        // selected.
        int selectRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        String isDefault = (String)this.getModel().getValue("isdefault", selectRowIndex);
        this.setViewaidefaultVisible(isDefault);
        CardEntry cardEntry = this.getControl("entryentity");
        //默认搜索方案不可操作
        for (int index = 0; index < cardEntry.getEntryData().getDataEntitys().length; index++) {
                String isDefaultEntry = (String) this.getModel().getValue("isdefault", index);
                if(HRStringUtils.equals("1", isDefaultEntry)){
                    cardEntry.setChildVisible(false, index, "aiwordcategory", "deleteaiword");
                    cardEntry.setChildVisible(true, index, "aiwordcategorytext");
                }else{
                    cardEntry.setChildVisible(true, index, "aiwordcategory", "deleteaiword");
                    cardEntry.setChildVisible(false, index, "aiwordcategorytext");
                }
        }
    }

    /**
     * Reads a field from the entry's current row; itemClick uses it to get the AI word category of
     * the selected card row.
     */
    private Object getEntryValue(String entry, String field) {
        int selectRowIndex = this.getModel().getEntryCurrentRowIndex(entry);
        return this.getModel().getValue(field, selectRowIndex);
    }

    /**
     * Only the value "1" hides the button; any other value shows it.
     */
    private void setViewaidefaultVisible(String isDefault) {
        if (HRStringUtils.equals(isDefault, "1")) {
            this.getView().setVisible(false, "btn_viewaidefault");
        } else {
            this.getView().setVisible(true, "btn_viewaidefault");
        }
    }

    /**
     * 菜单项单击事件。
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // btn_viewaidefault opens hrss_aisearchinfo modally, passing the id and name of the
        // current card row's category as aiWordId and aiWordName. addfield requires a scene and
        // then opens the search-field list picker.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_viewaidefault".equals(itemKey)) {
            FormShowParameter aiSearchInfo = new FormShowParameter();
            aiSearchInfo.setFormId("hrss_aisearchinfo");
            aiSearchInfo.getOpenStyle().setShowType(ShowType.Modal);
            DynamicObject dynamicObject = (DynamicObject) this.getEntryValue("entryentity", "aiwordcategory");
            aiSearchInfo.setCustomParam("aiWordId", dynamicObject.getLong("id"));
            aiSearchInfo.setCustomParam("aiWordName", dynamicObject.getString("name"));
            getView().showForm(aiSearchInfo);
        } else if ("addfield".equals(itemKey)) {
            Object value = this.getModel().getValue("usescene");
            //请先选择场景
            if (Objects.isNull(value)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“搜索场景”。", "WeightConfigurePlugin_9", "hrmp-hrss-formplugin"));
                return;
            }
            showSearchEntityField();
        }
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches by control key: the add panel opens the AI word category picker, and clicking
        // fieldnamecopy opens the field tree for the current sub-row.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals(key, "addaiwordpanelap")) {
            showAiWordF7();
        }else if(HRStringUtils.equals(key,"fieldnamecopy")){
            showFieldWindow();
        }
    }


    /**
     * Builds a one-level tree for the current sub-entry row. The root is the row's search-object
     * entity (empty id, entityalias key, entityname text). Its children are the matching query
     * fields plus, for search-target entities, type "10" labels. The root and each child take
     * their id from the tree node's first two constructor arguments. Fields already used by other
     * rows of the same entity alias are left out. The tree is shown in hrss_searchentityf7 under
     * action id "fieldid".
     */
    private void showFieldWindow() {
        // 查询实体集合对象
        DynamicObject searchScene = (DynamicObject) this.getModel().getValue("usescene");
        if (searchScene == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“搜索场景”。", "WeightConfigurePlugin_9", "hrmp-hrss-formplugin"));
            return;
        }
        // Query fields come from the search object of the chosen scene. Their JSON form is kept in
        // the page cache as searchFieldCach.
        Object pkValue = searchScene.getDynamicObject("searchobj").getPkValue();
        List<SchObjQueryField> schObjQueryFields = SearchObjectService.getInstance().queryAndAssembleQueryFields((Long) pkValue);
        // 缓存字段内容
        this.getPageCache().put("searchFieldCach", SerializationUtils.toJsonString(schObjQueryFields));
        // 组装字段树
        int rowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        // 选取的搜索对象实体
        DynamicObject searchObjEntity = (DynamicObject) this.getModel().getValue("searchobjentityid", rowIndex);
        // A row without a search-object entity cannot be given fields, so the tip is shown and
        // nothing opens.
        if (searchObjEntity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“搜索对象”。", "WeightConfigurePlugin_11", "hrmp-hrss-formplugin"));
            return;
        }

        // 已经核选的节点
        String fieldId = (String) this.getModel().getValue("fieldid", rowIndex);
        // fieldid holds comma-separated field ids. Example: "name,label_5" becomes ["name",
        // "label_5"].
        String[] split = fieldId.split(",");
        List<String> selectedFieldList = Arrays.asList(split);

        String entityNumber = searchObjEntity.getString("entitynumber");
        String entityAlias = searchObjEntity.getString("entityalias");
        String entityName = searchObjEntity.getLocaleString("entityname").getLocaleValue();
        String type = searchObjEntity.getString("type");
        boolean searchtarget = searchObjEntity.getBoolean("searchtarget");
        TreeNode rootNode = new TreeNode("", entityAlias, entityName);
        rootNode.setIsOpened(true);
        // 组装树节点信息
        List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(16);

        // 查询所有已选字段
        List<String> allSelectField = getAllSelectField(entityAlias);
        // 移除本行已选字段
        allSelectField.removeAll(selectedFieldList);

        // allSelectField had this row's own ids removed, so they stay visible while other rows'
        // picks are hidden. Example: row A has "name" and row B of the same alias has
        // "number,age". Opening A gives [number, age], so name is listed and number and age are
        // not.
        for (SchObjQueryField schObjQueryField : schObjQueryFields) {
            String fieldAlias = schObjQueryField.getFieldAlias();
            // Fields for which judgeEntityAlias returns false for this row's alias and entity
            // number are skipped.
            boolean judgeEntityAlias = SearchSceneServiceHelp.judgeEntityAlias(fieldAlias, entityAlias, entityNumber, schObjQueryField.getEntityNumber());
            // 如果字段不属于当前实体，则过滤它
            if (!judgeEntityAlias) {
                continue;
            }
            // 移除已选字段，不显示已选字段
            if (allSelectField.contains(schObjQueryField.getFieldAlias())) {
                continue;
            }
            // Child id is the field alias and parent id is the root's id. Nodes whose alias is in
            // this row's fieldid get setCheckable(true).
            TreeNode sonNode = new TreeNode(rootNode.getId(), schObjQueryField.getFieldAlias(), schObjQueryField.getFieldName().getLocaleValue());
            // 核选已选节点
            for (String selectedField : selectedFieldList) {
                if (HRStringUtils.equals(schObjQueryField.getFieldAlias(), selectedField)) {
                    sonNode.setCheckable(true);
                    break;
                }
            }
            rootNode.addChild(sonNode);
            treeNodes.add(sonNode);
        }

        // Entities that are not search targets get only query fields; the label service is not
        // called.
        if(!searchtarget){
            rootNode.setChildren(treeNodes);

            String caption = ResManager.loadKDString("业务对象字段选择", "WeightConfigurePlugin_12",
                    "hrmp-hrss-formplugin");
            showFieldF7Form(rootNode, "fieldid", caption);
            return;
        }

        // 查询字段标签
        Map<String, Object> labelResult = (Map) HRMServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSLabelService",
                "queryLabelObjectsByEntityNumber", new Object[]{entityNumber});

        // The label service answers with a map holding success and msg. A false success aborts
        // with a KDBizException carrying msg.
        boolean success = (boolean) labelResult.get("success");
        if (!success) {
            throw new KDBizException((String) labelResult.get("msg"));
        }


        // 处理返回结果集
        ArrayList<Map<String, Object>> distinctLabels = SearchSceneServiceHelp.distinctLabelResult(labelResult);
        // Only labels whose labelType is "10" are turned into nodes.
        for (Map<String, Object> objectMap : distinctLabels) {
            Long labelId = (Long) objectMap.get("labelId");
            String labelType = (String) objectMap.get("labelType");
            if (!"10".equals(labelType)) {
                continue;
            }
            // 主表字段
            if ("main".equals(type)) {
                // 移除已选字段
                if (allSelectField.contains("label_" + labelId)) {
                    continue;
                }
                Map<String, String> labelName = (Map<String, String>) objectMap.get("labelName");
                // Labels with a null or zero id, or with an empty name map, are skipped.
                if (Objects.isNull(labelId) || labelId == 0L || CollectionUtils.isEmpty(labelName)) {
                    continue;
                }
                // On a "main" entity the node id is "label_" plus the label id, e.g. label 5 gives
                // "label_5". Its text is the GLang name put into the "%s（标签）" resource pattern.
                TreeNode fieldNode = new TreeNode(rootNode.getId(), "label_" + labelId,
                        String.format(Locale.ROOT,
                                ResManager.loadKDString("%s（标签）", "WeightConfigurePlugin_13",
                                        "hrmp-hrss-formplugin"), labelName.get("GLang")));
                // 核选选中字段
                for (String selectedField : selectedFieldList) {
                    if (HRStringUtils.equals(fieldNode.getId(), selectedField)) {
                        fieldNode.setCheckable(true);
                        break;
                    }
                }

                rootNode.addChild(fieldNode);
                treeNodes.add(fieldNode);
            } else {
                // Other entity types prefix the label id with the entity alias. Example: alias
                // "per" and label 5 give "per.label_5", and this same string is checked against
                // other rows' picks.
                if (allSelectField.contains(entityAlias + "." + "label_" + labelId)) {
                    continue;
                }
                Map<String, String> labelName = (Map<String, String>) objectMap.get("labelName");
                if (Objects.isNull(labelId) || labelId == 0L || CollectionUtils.isEmpty(labelName)) {
                    continue;
                }
                TreeNode fieldNode = new TreeNode(rootNode.getId(), entityAlias + "." + "label_" + labelId,
                        String.format(Locale.ROOT,
                                ResManager.loadKDString("%s（标签）", "WeightConfigurePlugin_13",
                                        "hrmp-hrss-formplugin"), labelName.get("GLang")));
                // 核选选中字段
                for (String selectedField : selectedFieldList) {
                    if (HRStringUtils.equals(fieldNode.getId(), selectedField)) {
                        fieldNode.setCheckable(true);
                        break;
                    }
                }

                rootNode.addChild(fieldNode);
                treeNodes.add(fieldNode);
            }
        }

        // The collected field and label nodes are set as the root's children before the tree is
        // serialized, as in the non-target branch.
        rootNode.setChildren(treeNodes);

        String caption = ResManager.loadKDString("业务对象字段选择", "WeightConfigurePlugin_12",
                "hrmp-hrss-formplugin");
        showFieldF7Form(rootNode, "fieldid", caption);
    }

    /**
     * 获取指定实体别名下所有分录行的已选字段
     */
    private List<String> getAllSelectField(String entityAlias) {
        // 查询所有已选字段
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("subentryentity");
        // Gathers fieldid from every sub-entry row whose entity alias equals the given alias. Rows
        // without an entity have a null alias. Each value is split on commas and flattened with
        // duplicates kept. Example: rows "a,b" and "c" give [a, b, c]. The result is a new mutable
        // list, so the caller may removeAll from it.
        List<String> rowFieldIds = entryEntity.stream()
                .filter(e -> {
                    DynamicObject searchobjentityid = e.getDynamicObject("searchobjentityid");
                    String rowEntityAlias =
                            searchobjentityid == null ? null : searchobjentityid.getString("entityalias");
                    return HRStringUtils.equals(entityAlias, rowEntityAlias);
                })
                .map(entry -> entry.getString("fieldid"))
                .collect(Collectors.toList());

        ArrayList<String> selectFieldList = Lists.newArrayListWithCapacity(16);
        for (String fieldId : rowFieldIds) {
            String[] selectFieldArr = fieldId.split(",");
            List<String> selectedFieldList = Arrays.asList(selectFieldArr);
            selectFieldList.addAll(selectedFieldList);
        }
        return selectFieldList;
    }

    /**
     * The tree is passed as JSON in the treenodes custom parameter, with isFields set to true. The
     * close callback carries actionId, so a "fieldid" return is handled by fillSubEntryEntity.
     */
    private void showFieldF7Form(TreeNode treeNode, String actionId, String caption) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrss_searchentityf7");
        String nodesJson = SerializationUtils.toJsonString(treeNode);
        showParameter.setCustomParam("treenodes", nodesJson);
        showParameter.setCustomParam("isFields", true);
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(caption);
        getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        // The scene is read after the change has been applied.
        String propertyName = evt.getProperty().getName();
        DynamicObject sceneDyn = (DynamicObject) getModel().getValue("usescene");
        switch (propertyName) {
            case "usescene":
                // updateScene may restore the old scene and ask for confirmation. cache_codeUpdate
                // is then reset to "0", and the two fields are enabled from whatever usescene
                // holds at that point.
                this.updateScene(evt);
                this.getView().getPageCache().put("cache_codeUpdate", "0");
                this.getView().setEnable(getModel().getValue("usescene") != null, "isdefault", "aiwordnumber");
                break;
            case "aiwordnumber":
                DynamicObject aiwordDyn = (DynamicObject) getModel().getValue("aiwordnumber");
                if (sceneDyn != null && aiwordDyn != null) {
                    // One weight setup per AI word per scene: if the scene already has records for
                    // the chosen word, an error names the word and the field is cleared. Example:
                    // scene 11 already has word 7, so choosing 7 again leaves aiwordnumber empty.
                    DynamicObject[] searchWeights = SearchQueryHelper.getInstance().getSearchAIWeightDyn(sceneDyn.getLong("id"), aiwordDyn.getLong("id"));
                    if(searchWeights.length > 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("同一个搜索场景下针对同一个AI词性仅可配置一套排序权重，该场景已存在“%s词性”排序权重，无需重复配置。", "WeightConfigurePlugin_14", "hrmp-hrss-formplugin", aiwordDyn.getString("name")));
                        this.getModel().setValue("aiwordnumber", null);
                    }
                }
                break;
            case "fieldnamecopy":
                // Only clearing the display text matters: an empty value also empties fieldname
                // and fieldid of the current sub-row. Non-empty edits leave them untouched, since
                // names and ids are normally set from the tree picker.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
                String newValue = (String)evt.getChangeSet()[0].getNewValue();
                if(HRStringUtils.isEmpty(newValue)){
                    this.getModel().setValue("fieldname", newValue, rowIndex);
                    this.getModel().setValue("fieldid", "", rowIndex);
                }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取操作id
        FormOperate formOperate = (FormOperate) args.getSource();
        if (formOperate.getOperateKey().equals("save")) {
            getModel().getValue("entryentity");
        }
    }

    private void showSearchEntityField() {
        // 查询实体集合对象
        DynamicObject useSceneDy = (DynamicObject) this.getModelVal("usescene");
        DynamicObject dynamicObject = SearchQueryHelper.getInstance().querySceneById((Long) useSceneDy.getPkValue());
        DynamicObject searchObj = dynamicObject.getDynamicObject("searchobj");

        if (Objects.isNull(searchObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("搜索场景的搜索对象为空", "WeightConfigurePlugin_10", "hrmp-hrss-formplugin"));
            return;
        }
        Long searchObjId = (Long) dynamicObject.getDynamicObject("searchobj").getPkValue();
        showSearchFieldF7(searchObjId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Acts only on the "switchScene" confirm with Yes. cache_codeUpdate "1" lets the following
        // setValue pass updateScene without a new prompt. The stored new scene id is applied, or
        // null when the user cleared the scene. All card rows are deleted, and usescenechangeflag
        // makes the next beforeBindData rebuild the default row. On Cancel, the old scene that
        // updateScene restored simply stays.
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        // 判断回调ID
        if ("switchScene".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(result)) {
            this.getView().getPageCache().put("cache_codeUpdate", "1");
            if(this.getView().getPageCache().get("cache_newSceneId") == null){
                this.getModel().setValue("usescene", null);
            }else{
                this.getModel().setValue("usescene", Long.valueOf(this.getView().getPageCache().get("cache_newSceneId")));
            }
            this.getModel().deleteEntryData("entryentity");
            this.getPageCache().put("usescenechangeflag","1");
            this.getView().updateView();

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        // Routes pop-up results by the action id given when each form was opened.
        String actionId = callBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, "hrss_searchentityf7")) {
            // For hrss_searchentityf7 results, the returned node's text and id go into obj and
            // objnumber, and sceneid takes the current scene's id.
            Map<String, Object> focusNode = (Map<String, Object>) callBackEvent.getReturnData();
            if (focusNode != null) {
                String pageNumber = (String) focusNode.get("id");
                String name = (String) focusNode.get("text");
                DynamicObject sceneDyn = (DynamicObject) getModel().getValue("usescene");
                this.getModel().setValue("sceneid", sceneDyn.getLong("id"));
                this.getModel().setValue("obj", name);
                this.getModel().setValue("objnumber", pageNumber);
            }
        } else if (HRStringUtils.equals(actionId, "field")) {
            // For the field action, each checked id that contains the current objnumber is cut
            // after its first dot. Example: objnumber "per" turns "per.name" into "name". Ids
            // equal to "0" are skipped. Keys and names are joined with commas, and
            // substringBeforeLast drops the trailing comma. Example: per.name/Name and per.age/Age
            // give fieldkey "name,age" and field "Name,Age".
            List<Map<String, Object>> checkedNodes = (List<Map<String, Object>>) callBackEvent.getReturnData();
            if (checkedNodes != null) {
                StringBuilder fieldKeySB = new StringBuilder();
                StringBuilder fieldSB = new StringBuilder();
                for (Map<String, Object> checkedNode : checkedNodes) {
                    String fieldKey = (String) checkedNode.get("id");
                    String objnumber = (String) this.getModel().getValue("objnumber");
                    if(fieldKey.contains(objnumber)){
                        fieldKey = fieldKey.substring(fieldKey.indexOf('.') + 1);
                    }
                    if(HRStringUtils.equals(fieldKey, "0")){
                        continue;
                    }
                    String fieldName = (String) checkedNode.get("text");
                    fieldKeySB.append(fieldKey).append(",");
                    fieldSB.append(fieldName).append(",");
                }

                this.getModel().setValue("field", HRStringUtils.substringBeforeLast(fieldSB.toString(), ","));
                this.getModel().setValue("fieldkey", HRStringUtils.substringBeforeLast(fieldKeySB.toString(), ","));
            }
        } else if (HRStringUtils.equals(actionId, "aiwordf7")) {
            // The AI word category picker returns its selected rows, and nothing is added when the
            // dialog is closed without a result.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) callBackEvent.getReturnData();
            if (null != returnData) {
                fillAiWordEntry(returnData);
            }
        } else if (HRStringUtils.equals(actionId, "searchentityfield")) {
            fillEntryEntity(callBackEvent);
        } else if (HRStringUtils.equals(actionId, "fieldid")) {
            fillSubEntryEntity(callBackEvent);
        }
    }

    private void fillSubEntryEntity(ClosedCallBackEvent event) {
        // Nodes with an empty parentid (the tree root) are skipped, so only field and label nodes
        // are kept. Their ids go into fieldid and their texts into both fieldnamecopy and
        // fieldname of the current sub-row. Example: root, name and label_5 checked give fieldid
        // "name,label_5". An empty selection writes empty strings.
        List<Map<String, Object>> checkedNodes = (List<Map<String, Object>>) event.getReturnData();
        if(checkedNodes!=null) {
            List<String> fieldList = Lists.newArrayListWithExpectedSize(checkedNodes.size());
            List<String> fieldNameList = Lists.newArrayListWithExpectedSize(checkedNodes.size());

            int rowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
            for (Map<String, Object> checkedNode : checkedNodes) {
                String parentId = (String) checkedNode.get("parentid");
                if (HRStringUtils.isEmpty(parentId)) {
                    continue;
                }
                String name = (String) checkedNode.get("text");
                fieldNameList.add(name);
                String fieldId = (String) checkedNode.get("id");
                fieldList.add(fieldId);
            }
            this.getModel().setValue("fieldid", String.join(",", fieldList), rowIndex);
            this.getModel().setValue("fieldnamecopy", String.join(",", fieldNameList), rowIndex);
            this.getModel().setValue("fieldname", String.join(",", fieldNameList), rowIndex);
        }
    }

    /**
     * Appends one sub-entry row per selected search field record.
     */
    private void fillEntryEntity(ClosedCallBackEvent event) {
        IDataModel model = this.getModel();
        ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) event.getReturnData();
        if (CollectionUtils.isEmpty(selectedRowCollection)) {
            return;
        }
        Object[] primaryKeyValues = selectedRowCollection.getPrimaryKeyValues();
        DynamicObject[] searchFieldByIds = SearchObjectService.getInstance().getSearchFieldByIds(primaryKeyValues);
        for (DynamicObject searchField : searchFieldByIds) {
            // The row count taken before creation is the new row's index. Example: with 3 rows,
            // the new row is index 3.
            int count = model.getEntryRowCount("subentryentity");
            model.batchCreateNewEntryRow("subentryentity", 1);
            String number = (String) searchField.get("entitynumber");
            String fieldpath = (String) searchField.get("fieldpath");
            // The obj column shows the display name from the entity metadata of the record's
            // entitynumber. objnumber, fieldkey, searchfieldid and field come from the record
            // itself.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(number);
            String displayName = entityType.getDisplayName().getLocaleValue();
            OrmLocaleValue fieldName = (OrmLocaleValue) searchField.get("fieldname");
            this.getModel().setValue("obj", displayName, count);
            this.getModel().setValue("objnumber", number, count);
            this.getModel().setValue("fieldkey", fieldpath, count);
            this.getModel().setValue("searchfieldid", searchField.getPkValue(), count);
            this.getModel().setValue("field", fieldName.getLocaleValue(), count);
        }
    }

    private void fillAiWordEntry(ListSelectedRowCollection aiWordCategoryIds) {
        // Adds one card row per selected category in init mode, each marked isdefault "0",
        // refreshes the entry and selects the last new row.
        if (aiWordCategoryIds.size() > 0) {
            this.getModel().beginInit();
            int[] rowIndex = this.getModel().batchCreateNewEntryRow("entryentity", aiWordCategoryIds.size());
            for (int index = 0; index < aiWordCategoryIds.size(); index++) {
                this.getModel().setValue("aiwordcategory", aiWordCategoryIds.get(index).getPrimaryKeyValue(), rowIndex[index]);
                this.getModel().setValue("isdefault", "0", rowIndex[index]);
            }
            this.getModel().endInit();
            this.getView().updateView("entryentity");
            ((EntryGrid) this.getControl("entryentity")).selectRows(rowIndex[rowIndex.length - 1]);
            CardEntry cardEntry = this.getControl("entryentity");
            //默认搜索方案不可操作
            cardEntry.setChildVisible(false, 0, "aiwordcategory", "deleteaiword");
            cardEntry.setChildVisible(true, 0, "aiwordcategorytext");
            for (int index = 1; index < cardEntry.getPageRow(); index++) {
                cardEntry.setChildVisible(true, index, "aiwordcategory", "deleteaiword");
                cardEntry.setChildVisible(false, index, "aiwordcategorytext");
            }
            // The index of the last appended row is kept in the page cache under currentIndex.
            this.getPageCache().put("currentIndex",String.valueOf(rowIndex[rowIndex.length - 1]));
        }
    }

    private void updateScene(PropertyChangedArgs evt) {
        // Intercepts only a user change away from an existing scene: the old value must be
        // non-null and cache_codeUpdate must be "0". A first selection passes straight through.
        // Example: switching 11 to 12 stores cache_newSceneId "12" and cache_oldSceneId "11" and
        // shows an OK/Cancel confirm with id switchScene. The field reverts to 11 until
        // confirmCallBack applies 12.
        if(evt.getChangeSet()[0].getOldValue() != null && this.getView().getPageCache().get("cache_codeUpdate").equals("0") ) {
            // 更新新场景id
            if (evt.getChangeSet()[0].getNewValue() != null) {
                Long newValue = ((DynamicObject) evt.getChangeSet()[0].getNewValue()).getLong("id");
                this.getView().getPageCache().put("cache_newSceneId", String.valueOf(newValue));
            } else {
                this.getView().getPageCache().put("cache_newSceneId", null);
            }
            // 将修改前的场景id存入pageCache
            Long oldValue = ((DynamicObject) evt.getChangeSet()[0].getOldValue()).getLong("id");
            this.getView().getPageCache().put("cache_oldSceneId", String.valueOf(oldValue));
            // 回调监听器
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("switchScene");
            this.getView().showConfirm(
                    ResManager.loadKDString("切换搜索场景后，搜索结果排序权重配置将被清空，确定切换吗？", "WeightConfigurePlugin_5", "hrmp-hrss-formplugin"),
                    MessageBoxOptions.OKCancel, confirmCallBackListener);
            // The flag is set before the old scene is written back, so a change event from that
            // write is not treated as a new user switch.
            this.getView().getPageCache().put("cache_codeUpdate", "1");
            // 先将字段值恢复为原场景，确认后再切换
            this.getModel().setValue("usescene", oldValue);
        }
    }

    private void showAiWordF7() {
        // Opens a multi-select list picker of hrss_aiwordcategory sized 960 by 580. It keeps
        // records with status "C" and enable "1" and hides categories already used by card rows.
        // Rows without a category, such as the default row, contribute 0L. The result returns
        // under "aiwordf7".
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("hrss_aiwordcategory");
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "aiwordf7"));
        listShowParameter.setShowUsed(true);
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("status", "=", "C"));
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        List<Object> collect = entryEntity.stream().map(entry -> entry.getDynamicObject("aiwordcategory") == null ? 0L : entry.getDynamicObject("aiwordcategory").getPkValue()).collect(Collectors.toList());
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", collect));
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(listShowParameter);
    }

    private void showSearchFieldF7(Long searchObjId) {
        // Opens a multi-select list of hrss_schobjqueryfield records for the given search object.
        // Records already referenced by a sub-row's searchfieldid are hidden, and rows without one
        // contribute 1 to the exclusion list. The result returns under "searchentityfield".
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("hrss_schobjqueryfield");
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "searchentityfield"));
        listShowParameter.setShowUsed(true);
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("searchobj", "=", searchObjId));
        // 数据库已经已经选择的id过滤掉
        DynamicObjectCollection subentry = getModel().getEntryEntity("subentryentity");
        List<Object> collect = subentry.stream().map(subDy -> {
            DynamicObject searchField = subDy.getDynamicObject("searchfieldid");
            if (searchField != null) {
                return searchField.getPkValue();
            }
            return 1;
        }).collect(Collectors.toList());
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", collect));

        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCaption(ResManager.loadKDString("搜索字段名称", "WeightConfigurePlugin_15", "hrmp-hrss-formplugin"));
        this.getView().showForm(listShowParameter);
    }

    // 新增一行默认搜索方案
    private void initAiWordCardEntry() {
        // Creates the default scheme row in init mode: label text, isdefault "1", and the picker
        // and delete button hidden at row 0. setDataChanged(false) clears the model's changed
        // flag, so this generated row alone does not count as an unsaved edit.
        this.getModel().beginInit();
        int rowIndex = this.getModel().createNewEntryRow("entryentity");
        this.getModel().setValue("aiwordcategorytext", ResManager.loadKDString("默认搜索方案", "WeightConfigurePlugin_8", "hrmp-hrss-formplugin"), rowIndex);
        this.getModel().setValue("isdefault", "1", rowIndex);
        CardEntry cardEntry = this.getControl("entryentity");
        cardEntry.setChildVisible(false, 0, "aiwordcategory", "deleteaiword");
        cardEntry.setChildVisible(true, 0, "aiwordcategorytext");

        this.getModel().setDataChanged(false);
        this.getModel().endInit();
    }

}
