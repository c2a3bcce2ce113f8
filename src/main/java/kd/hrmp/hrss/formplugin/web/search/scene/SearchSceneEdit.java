/*
 * Drives the edit form of a search scene: choosing a search object, picking which of its query
 * fields and labels become scene fields, defining search ranges, and adding secondary filter rows.
 * Before binding it builds a tree of the object's join entities, fields and labels, caches those
 * lists in the page cache and checks the nodes already referenced by the scene entry; checking or
 * unchecking a node then adds or removes scene rows through a helper. Toolbar items, hyperlinks
 * and F7 pickers open modal forms whose close callbacks write entry rows. The page cache is the
 * shared state, so the tree must be built before cached label names are read.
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
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.SelectEntityFieldUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hrss.business.domain.search.service.SearchSceneServiceHelp;
import kd.hrmp.hrss.business.domain.search.service.common.LabelFieldUtil;
import kd.hrmp.hrss.business.domain.search.service.common.SystemParamUtil;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.common.constants.search.SearchFieldLabelVO;
import kd.hrmp.hrss.common.constants.search.SearchRangeModel;
import kd.hrmp.hrss.common.constants.search.SearchSceneConstants;
import kd.hrmp.hrss.common.enums.SearchSceneEnum;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;
import kd.hrmp.hrss.common.searchscene.FieldType;
import kd.hrmp.hrss.formplugin.web.search.scene.processor.SearchSceneProcessor;

/**
 * In registerListener it registers itself for toolbar item clicks, hyperlinks in the search range
 * grid, F7 selection on four base-data fields, and click and check events of the field tree, so
 * most user actions arrive at the methods below.
 */
public class SearchSceneEdit extends HRDataBaseEdit implements SearchSceneConstants, HyperLinkClickListener, BeforeF7SelectListener, TreeNodeClickListener, TreeNodeCheckListener {
    /**
     * Holds this plugin and decides, from the tab control, which tab comes before or after the
     * current one and which step buttons are shown; used both by the step buttons and after the
     * "nextstep" operation.
     */
    protected final SearchSceneProcessor formProcessor = new SearchSceneProcessor(this);
    /**
     * Reads join-entity records of a search object; beforeBindData uses it to turn entity aliases
     * in a range number into entity names.
     */
    private HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hrss_schobjjoinentity");
    /**
     * Reads query-field records; used to turn field aliases into display names and, in the filter
     * callback, to load the records that new filter rows point at.
     */
    private HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrss_schobjqueryfield");
    /**
     * Loads a label by id when a range number item is a label field, so its name can be shown.
     */
    private HRBaseServiceHelper labelHelper=new HRBaseServiceHelper("hrcs_label");
    private static final Log LOGGER = LogFactory.getLog(SearchSceneEdit.class);
    /**
     * Page-cache key holding the previous search object's primary key as text between
     * propertyChanged and confirmCallBack, so that Cancel can restore it.
     */
    private final String CACHE_SCHOBJ_CHG_OLDVAL = "schobj_chg_oldval";

    /**
     * Hooks the controls to this plugin; each key must match a control on the form layout, since
     * every getControl result is used directly.
     */
    @Override
    public void registerListener(EventObject evt) {
        Toolbar toolbar = getView().getControl("advcontoolbarap");
        toolbar.addItemClickListener(this);
        Toolbar toolbar11 = getView().getControl("advcontoolbarap11");
        toolbar11.addItemClickListener(this);
        EntryGrid searchEntryGrid = getView().getControl("searchentryentity");
        searchEntryGrid.addHyperClickListener(this);
        // 工具栏
        Toolbar tbMain = getView().getControl("tbmain");
        tbMain.addItemClickListener(this);
        // 应用
        BasedataEdit baseData = getView().getControl("app");
        baseData.addBeforeF7SelectListener(this);
        // 前端业务搜索页面
        BasedataEdit searchpage = getView().getControl("searchpage");
        searchpage.addBeforeF7SelectListener(this);
        // 搜索对象字段
        BasedataEdit searchObj =  getControl("searchobjfield");
        searchObj.addBeforeF7SelectListener(this);
        // 其它过滤只保留条件
        BasedataEdit customF7 = getView().getControl("customfilter");
        customF7.addBeforeF7SelectListener(this);
        // 基本信息 工具栏
        Toolbar baseToolbar = getView().getControl("baseadvcontoolbarap");
        baseToolbar.addItemClickListener(this);
        TreeView fieldTreeView = (TreeView) getControl("treeviewap");
        fieldTreeView.addTreeNodeClickListener(this);
        fieldTreeView.addTreeNodeCheckListener(this);
        // Click events for the default-label field go to click(), which opens the label picker.
        addClickListeners(new String[]{"labeldefaultview"});
        Search search = (Search) this.getControl("searchap");
        // Enter in the tree search box finds nodes whose text contains the typed text, using the
        // node list cached by initSearchEntityTree, and steps through the matches on repeated
        // Enter with the same text.
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent see) {
                IPageCache pageCache = getView().getPageCache();
                TreeView tv = getView().getControl("treeviewap");
                String searchText = see.getText();
                // Empty text does nothing and keeps the last search state.
                if (StringUtils.isNotEmpty(searchText)) {
                    String lastSearchText = pageCache.get("lastSearchText");
                    // Compared with the text stored when matches were last found;
                    // initSearchEntityTree removes that text after a rebuild, so the next Enter
                    // rescans the new tree.
                    if (searchText.equals(lastSearchText)) {
                        // 相同关键字再次搜索时，依次定位到下一个匹配节点
                        String searchResultStr = pageCache.get("searchResult");
                        if (StringUtils.isNotEmpty(searchResultStr)) {
                            List<String[]> searchResult = SerializationUtils.fromJsonStringToList(searchResultStr, String[].class);
                            // searchIndex is the position of the next match to show. With three
                            // matches, the first search shows match 0 and stores 1; later presses
                            // show 1 and 2, then the stored 3 equals the size and is reset to 0,
                            // so the focus wraps to the first match.
                            int searchIndex = Integer.parseInt(pageCache.get("searchIndex"));
                            if (searchIndex == searchResult.size()) {
                                searchIndex = 0;
                            }
                            // Each entry is {text, node id, parent id}, the layout written by
                            // initSearchEntityTree.
                            String[] searchInfo = searchResult.get(searchIndex);
                            TreeNode treeNode = new TreeNode();
                            treeNode.setId(searchInfo[1]);
                            treeNode.setParentid(searchInfo[2]);
                            pageCache.put("searchIndex", (searchIndex + 1) + "");
                            tv.focusNode(treeNode);
                            // Besides focusing the node, a node click is sent for the parent and
                            // node ids as well.
                            tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("搜索不到符合条件的数据。", "SearchSceneEdit_6", "hrmp-hrss-formplugin"));
                        }
                    } else {
                        // New text: scan every cached node (root, entity, field and label nodes)
                        // for a case-sensitive substring match on the node text.
                        List<String[]> treeNodeInfos = SerializationUtils.fromJsonStringToList(pageCache.get("treeNodeInfos"), String[].class);
                        List<String[]> searchResult = new ArrayList<>(treeNodeInfos.size());
                        for (String[] treeNodeInfo : treeNodeInfos) {
                            if (treeNodeInfo[0].contains(searchText)) {
                                searchResult.add(treeNodeInfo);
                            }
                        }
                        // No match: only a tip is shown; lastSearchText and the stored matches
                        // stay as before.
                        if (CollectionUtils.isEmpty(searchResult)) {
                            getView().showTipNotification(ResManager.loadKDString("搜索不到符合条件的数据。", "SearchSceneEdit_6", "hrmp-hrss-formplugin"));
                        } else {
                            // Matches and the text are stored so the next Enter with the same text
                            // continues from the second match.
                            pageCache.put("searchResult", SerializationUtils.toJsonString(searchResult));
                            pageCache.put("lastSearchText", searchText);
                            String[] searchInfo = searchResult.get(0);
                            TreeNode treeNode = new TreeNode();
                            treeNode.setId(searchInfo[1]);
                            treeNode.setParentid(searchInfo[2]);
                            // Set to 1 because match 0 is shown now.
                            pageCache.put("searchIndex", "1");
                            tv.focusNode(treeNode);
                            tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                        }

                    }
                }
            }

        });
    }

    /**
     * Handles two fields: a change of search object asks for confirmation before the dependent
     * entries are cleared, and clearing the default-label text also clears its hidden id list.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String name = evt.getProperty().getName();
        if (HRStringUtils.equals(name, "searchobj")) {
            Object oldValue = evt.getChangeSet()[0].getOldValue();
            // No previous object (first selection): nothing depends on it yet, so the view is just
            // refreshed without asking.
            if (Objects.isNull(oldValue)) {
                getView().updateView();
                return;
            }
            DynamicObject schObjDyo = (DynamicObject) oldValue;
            // Stored as text because the page cache holds strings; confirmCallBack parses it back
            // with Long.valueOf.
            getView().getPageCache().put(CACHE_SCHOBJ_CHG_OLDVAL, schObjDyo.getPkValue().toString());
            // The callback id "searchobj" routes the answer to the matching branch of
            // confirmCallBack.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("searchobj", this);
            getView().showConfirm(ResManager.loadKDString("切换搜索对象后，搜索字段、精准搜索项目、二次过滤条件将被清空，确定切换吗？", "SearchSceneEdit_7", "hrmp-hrss-formplugin"),
                    MessageBoxOptions.OKCancel, confirmCallBackListener);
        } else if (HRStringUtils.equals(name, "labeldefaultview")) {
            // Works on the filter entry's current row, the row whose default-label text was just
            // edited.
            int rowIndex = getModel().getEntryCurrentRowIndex("filterentryentity");
            String newValue = (String) evt.getChangeSet()[0].getNewValue();
            // Only an empty value clears the ids; other edits leave labeldefaultviewid as the
            // label picker callback set it.
            if (HRStringUtils.isEmpty(newValue)) {
                getModel().setValue("labeldefaultviewid", "", rowIndex);
            }
        }
    }

    /**
     * True when a field alias ends in "name", "number" or "id", e.g. "org.name" or "orgid", false
     * for "org.desc". Combined with a base-data complex type it marks a field as base data, which
     * enables the custom filter and, in setFieldType, selects the BASE_DATA type.
     */
    private static boolean isBaseDataEnd(String number) {
        return number.endsWith("name") || number.endsWith("number") || number.endsWith("id");
    }

    /**
     * Answer to the search-object confirmation: Yes clears the scene field, search range and
     * filter entries, which all refer to the old object; any other result puts the old object
     * back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (event.getCallBackId().equals("searchobj")) {
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                this.getModel().deleteEntryData("sceneentryentity");
                getModel().deleteEntryData("searchentryentity");
                this.getModel().deleteEntryData("filterentryentity");
                getView().updateView();
            } else {
                String oldValStr = getView().getPageCache().get(CACHE_SCHOBJ_CHG_OLDVAL);
                Long schObjId = Long.valueOf(oldValStr);
                // The old value is restored in init mode so the reset is not handled as a fresh
                // change that would raise the confirmation again; the cache key is then dropped.
                getModel().beginInit();
                getModel().setValue("searchobj", schObjId);
                getModel().endInit();
                getView().getPageCache().remove(CACHE_SCHOBJ_CHG_OLDVAL);
                getView().updateView();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // The base handler runs first; only the default-label field is handled here.
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (HRStringUtils.equals(key, "labeldefaultview")) {
            //显示只保留标签值的弹窗
            showDefaultViewLabelWindow();
        }
    }

    /**
     * Builds a tree of the type "10" labels of the search object's target entities from the cached
     * label map, pre-marks the labels already stored for the current filter row and opens it in a
     * modal picker. Node ids are the entity alias, a dot and the label id, e.g. "per.88" for label
     * 88 under alias "per", the format closedCallBack stores in labeldefaultviewid and
     * getLabelNameFormCach parses.
     */
    @ExcludeFromJacocoGeneratedReport
    private void showDefaultViewLabelWindow() {
        DynamicObject searchObj = (DynamicObject) getModel().getValue("searchobj");
        long searchObjId = searchObj.getLong("id");
        List<SchObjJoinEntity> schObjJoinEntityList = SearchObjectService.getInstance().queryAndAssembleJoinEntities(searchObjId);
        // Root node with id "0" and an empty parent; the entity nodes hang beneath it.
        TreeNode labelRootNode = new TreeNode("", "0", ResManager.loadKDString("全部","SearchSceneEdit_8", "hrmp-hrss-formplugin"));
        labelRootNode.setIsOpened(true);
        int rowIndex = getModel().getEntryCurrentRowIndex("filterentryentity");
        // Comma-separated "alias.labelId" values written by the picker callback; split into a list
        // so each can be matched against the tree nodes.
        String labelDefaultId = (String) getModel().getValue("labeldefaultviewid",rowIndex);
        // Label map cached by initSearchEntityTree, keyed by entity number; this window depends on
        // that cache having been written.
        String labelMapCach = getView().getPageCache().get("labelMapCach");
        Map<String, ArrayList<Map<String,Object>>> labelEntityMapCach =
                (Map<String, ArrayList<Map<String, Object>>>) SerializationUtils.fromJsonString(labelMapCach, Map.class);
        for (SchObjJoinEntity schObjJoinEntity : schObjJoinEntityList) {
            generDefaultLabelTree(labelRootNode,schObjJoinEntity,Arrays.asList(labelDefaultId.split(",")),labelEntityMapCach,
                    schObjJoinEntity.getEntityAlias()+".");
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrss_labelselect");
        String labelTreeNodeJson = SerializationUtils.toJsonString(labelRootNode);
        showParameter.setCustomParam("labelTreeNodes", labelTreeNodeJson);
        showParameter.setCustomParam("isFields", Boolean.TRUE);
        // Closing the picker returns to closedCallBack under "labeldefaultview", which writes the
        // chosen texts and ids into the current filter row.
        showParameter.setCloseCallBack(new CloseCallBack(this, "labeldefaultview"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Builds the field tree for the chosen search object and caches what later steps read: join
     * entities, query fields, labels per entity number, label VOs and the node list for tree
     * search. Node ids carry a kind prefix: root "1", entity "entity_<id>", field "field_<id>",
     * label "label_<labelId>"; these are the ids that tree check events pass to the helper.
     */
    private void initSearchEntityTree() {
        DynamicObject searchObj = (DynamicObject) getModelVal("searchobj");
        // No search object: the tree area is hidden and the placeholder panel shown; nothing is
        // cached.
        if (Objects.isNull(searchObj)) {
            getView().setVisible(Boolean.FALSE, new String[]{"advconap"});
            getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap6"});
            return;
        }
        getView().setVisible(Boolean.TRUE, new String[]{"advconap"});
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap6"});
        List<SchObjJoinEntity> schObjJoinEntities = SearchObjectService.getInstance().queryAndAssembleJoinEntities((Long) searchObj.getPkValue());
        // Join entities and query fields are cached as JSON under "searchEntityCach" and
        // "searchFieldCach" before the early return below, so they are refreshed even when there
        // are no fields.
        this.getPageCache().put("searchEntityCach", SerializationUtils.toJsonString(schObjJoinEntities));

        List<SchObjQueryField> schObjQueryFields = SearchObjectService.getInstance().queryAndAssembleQueryFields((Long) searchObj.getPkValue());
        this.getPageCache().put("searchFieldCach", SerializationUtils.toJsonString(schObjQueryFields));
        // No query fields: the old tree, the label caches and the search node list stay untouched,
        // and scene rows are not refreshed.
        if (CollectionUtils.isEmpty(schObjQueryFields)) {
            return;
        }
        TreeView tv = getView().getControl("treeviewap");
        tv.deleteAllNodes();
        // 记录节点信息，供树节点搜索使用
        List<String[]> treeNodeInfos = Lists.newArrayListWithCapacity(16);
        // Root id "1" with a null parent; its text is the search object's name in the current
        // locale.
        TreeNode root = new TreeNode(null, "1", searchObj.getLocaleString("name").getLocaleValue());
        root.setExpend(true);
        // Every node added below is also recorded as {text, id, parent id} for the search box
        // listener.
        String[] treeNodeInfo = new String[]{root.getText(), root.getId(), root.getParentid()};
        treeNodeInfos.add(treeNodeInfo);

        tv.expand(root.getId());

        ArrayList<TreeNode> checkNodes = Lists.newArrayListWithCapacity(16);

        ArrayList<SearchFieldLabelVO> searchFieldLabelVoList = Lists.newArrayListWithCapacity(16);
        Map<String, ArrayList<Map<String, Object>>> labelMapCach = Maps.newHashMapWithExpectedSize(16);
        for (SchObjJoinEntity schObjJoinEntity : schObjJoinEntities) {
            String entityAlias = schObjJoinEntity.getEntityAlias();

            // Entity nodes are opened and hold both the entity's query fields and, for
            // search-target entities, its labels.
            TreeNode sonNode = new TreeNode(root.getId(), "entity_" + schObjJoinEntity.getId(), schObjJoinEntity.getDisplayName());
            String[] entityTreeNodeInfo = new String[]{sonNode.getText(), sonNode.getId(), sonNode.getParentid()};
            treeNodeInfos.add(entityTreeNodeInfo);
            sonNode.setIsOpened(true);
            root.addChild(sonNode);
            for (SchObjQueryField schObjQueryField : schObjQueryFields) {
                String fieldAlias = schObjQueryField.getFieldAlias();
                // A field is placed under this entity only when the helper matches its alias and
                // entity number to this join entity; otherwise it is skipped for this branch.
                boolean judgeEntityAlias = SearchSceneServiceHelp.judgeEntityAlias(fieldAlias, entityAlias,
                        schObjJoinEntity.getEntityNumber(), schObjQueryField.getEntityNumber());
                if (!judgeEntityAlias) {
                    continue;
                }
                TreeNode fieldNode = new TreeNode(sonNode.getId(), "field_" + schObjQueryField.getId(), schObjQueryField.getFieldName().getLocaleValue());
                String[] fieldTreeNodeInfo = new String[]{fieldNode.getText(), fieldNode.getId(), fieldNode.getParentid()};
                treeNodeInfos.add(fieldTreeNodeInfo);
                // Checked when a scene row with field source "1" already references this query
                // field; the String id is parsed to Long for the comparison.
                boolean nodeChecked = isNodeChecked("1", Long.valueOf(schObjQueryField.getId()));
                if (nodeChecked) {
                    checkNodes.add(fieldNode);
                }
                sonNode.addChild(fieldNode);
            }
            boolean searchTarget = schObjJoinEntity.isSearchTarget();
            //实体能作为精准搜索选项才添加标签
            if (!searchTarget) {
                continue;
            }
            // Labels come from a remote service call per target entity; a failed call aborts the
            // build with the service's message before the root is added to the view.
            Map<String, Object> labelResult = (Map<String, Object>) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSLabelService", "queryLabelObjectsByEntityNumber", new Object[]{schObjJoinEntity.getEntityNumber()});
            boolean success = (Boolean) labelResult.get("success");
            if (!success) {
                throw new KDBizException((String) labelResult.get("msg"));
            }
            ArrayList<Map<String, Object>> distinctLabels = SearchSceneServiceHelp.distinctLabelResult(labelResult);
            // All distinct labels of the entity are cached, whatever their type; the dialog tree
            // builders keep only type "10".
            labelMapCach.put(schObjJoinEntity.getEntityNumber(),distinctLabels);
            if (!CollectionUtils.isEmpty(distinctLabels)) {
                for (Map<String, Object> objectMap : distinctLabels) {
                    Long labelId = (Long) objectMap.get("labelId");
                    String labelType = (String) objectMap.get("labelType");
                    String labelNumber = (String) objectMap.get("labelNumber");
                    Map<String, String> labelName = (Map<String, String>) objectMap.get("labelName");
                    // Labels without an id, with id 0 or without names are left out of the tree
                    // and the VO list, but remain in the cached label map.
                    if (labelId == null || labelId == 0 || CollectionUtils.isEmpty(labelName)) {
                        continue;
                    }
                    // The "GLang" entry of the name map is used as display text.
                    TreeNode labelNode = new TreeNode(sonNode.getId(), "label_"+labelId, labelName.get("GLang"));
                    String[] labelTreeNodeInfo = new String[]{labelNode.getText(), labelNode.getId(), labelNode.getParentid()};
                    treeNodeInfos.add(labelTreeNodeInfo);
                    SearchFieldLabelVO searchFieldLabelVO = new SearchFieldLabelVO();
                    searchFieldLabelVO.setId(labelId);
                    searchFieldLabelVO.setName(labelName.get("GLang"));
                    // The VO's entity number is filled with the entity alias, not the entity
                    // number.
                    searchFieldLabelVO.setEntityNumber(entityAlias);
                    searchFieldLabelVO.setNumber(labelNumber);
                    searchFieldLabelVoList.add(searchFieldLabelVO);
                    // Checked when a scene row with field source "2" already references this
                    // label.
                    boolean nodeChecked = isNodeChecked("2", labelId);
                    if (nodeChecked) {
                        checkNodes.add(labelNode);
                    }
                    sonNode.addChild(labelNode);

                }
            }
        }
        // Written after the loop, so readers see labels of all target entities; an object with no
        // target entities caches an empty map.
        this.getPageCache().put("labelMapCach",SerializationUtils.toJsonString(labelMapCach));
        this.getPageCache().put("searchFieldLabelCach", SerializationUtils.toJsonString(searchFieldLabelVoList));
        // The finished root is added in one step, and nodes are checked only after that.
        tv.addNode(root);
        root.setIsOpened(true);
        tv.focusNode(root);
        tv.checkNodes(checkNodes);
        getView().updateView("treeviewap");
        // The node-info list is cached last, after the scene entries are refreshed. Searching
        // works only once the tree has been built; matches of the old tree are dropped.
        this.setFieldEntryValue(searchObj, "", "");
        getView().getPageCache().put("treeNodeInfos", SerializationUtils.toJsonString(treeNodeInfos));
        getView().getPageCache().remove("lastSearchText");
    }

    /**
     * Refreshes the display columns (field number, text, type) of saved scene field rows from the
     * current query field definitions and cached label VOs, and removes rows whose query field no
     * longer resolves. A non-empty filterEntity other than "1" is a join-entity id that restricts
     * matching to that entity's fields.
     */
    private void setFieldEntryValue(DynamicObject searchObj, String filterEntity, String treeNodeClick) {
        List<SchObjQueryField> schObjQueryFields = SearchObjectService.getInstance().queryAndAssembleQueryFields((Long) searchObj.getPkValue());
        // No query fields: the rows are left as they are and the grid is not refreshed.
        if (CollectionUtils.isEmpty(schObjQueryFields)) {
            return;
        }
        if (HRStringUtils.isNotEmpty(filterEntity) && !"1".equals(filterEntity)) {
            DynamicObject searchJoinEntityById = SearchObjectService.getInstance().getSearchJoinEntityById(Long.valueOf(filterEntity));
            String entityNumber = searchJoinEntityById.getString("entitynumber");
            schObjQueryFields = schObjQueryFields.stream()
                    .filter(schObjQueryField -> schObjQueryField.getEntityNumber().equals(entityNumber)).collect(Collectors.toList());
        }
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        ArrayList<Integer> deleteEntry = Lists.newArrayListWithCapacity(16);
        // Only a saved scene (non-null, non-zero primary key) is refreshed; for a new one only the
        // grid is updated.
        if (Objects.nonNull(pkValue) && pkValue != 0) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sceneentryentity");
            // Values are written in init mode and the data-changed flag is reset afterwards, so
            // this refresh neither fires change handlers nor marks the form as edited.
            getModel().beginInit();
            for (int i = 0; i < entryEntity.size(); i++) {
                String fieldSource = (String) this.getModel().getValue("fieldsource", i);
                Long referencedId = null;
                if (HRStringUtils.equals("1", fieldSource)) {
                    DynamicObject queryField = (DynamicObject) this.getModel().getValue("queryfield", i);
                    // A query-field row without its field is collected for deletion; a label row
                    // without its label is just skipped and kept.
                    if(queryField ==null){
                        deleteEntry.add(i);
                        continue;
                    }
                    referencedId = (Long) queryField.getPkValue();
                } else {
                    DynamicObject label = (DynamicObject) this.getModel().getValue("label", i);
                    if(label ==null){
                        continue;
                    }
                    referencedId = (Long) label.getPkValue();
                }
                for (SchObjQueryField schObjQueryField : schObjQueryFields) {
                    LocaleString fieldName = schObjQueryField.getFieldName();
                    String fieldAlias = schObjQueryField.getFieldAlias();
                    String complexType = schObjQueryField.getComplexType();
                    String controlType = schObjQueryField.getControlType();
                    String valueType = schObjQueryField.getValueType();
                    String baseDataNum = schObjQueryField.getBaseDataNum();
                    // The query field id is a String while referencedId is a Long, so the two are
                    // compared as text.
                    if (HRStringUtils.equals("1", fieldSource) && schObjQueryField.getId().equals(referencedId.toString())) {
                        // Field source "1": number, text and search field type come from the
                        // matching query field; the helper derives the type from the complex,
                        // control and value types.
                        this.getModel().setValue("fieldnumber", fieldAlias, i);
                        this.getModel().setValue("fieldtext", fieldName, i);
                        SearchSceneServiceHelp.setFieldType(this.getView(), i, fieldAlias, complexType, controlType, valueType, "searchfieldtype",
                                baseDataNum);
                        break;
                    }
                }
                // Label VOs cached by initSearchEntityTree, which must therefore run before this
                // method; the cache is read and parsed again for each row.
                String labelCach = this.getView().getPageCache().get("searchFieldLabelCach");
                List<SearchFieldLabelVO> labelCachs = SerializationUtils.fromJsonStringToList(labelCach, SearchFieldLabelVO.class);
                for (SearchFieldLabelVO cach : labelCachs) {
                    if (HRStringUtils.equals("2", fieldSource) && cach.getId().equals(referencedId)) {
                        this.getModel().setValue("fieldnumber", cach.getNumber(), i);
                        this.getModel().setValue("fieldtext", cach.getName(), i);
                        this.getModel().setValue("searchfieldtype", "label", i);
                        break;
                    }

                }
            }
            getModel().setDataChanged(false);
            getModel().endInit();
            // Rows are deleted only after the loop, because deleting inside it would shift the
            // indexes the loop is using.
            SearchSceneServiceHelp.deleteEntryRows(this.getView(), deleteEntry);
        }
        getView().updateView("sceneentryentity");
    }

    /**
     * Tells whether a scene row of the given source ("1" query field, "2" label) references the
     * given id. The requested source decides whether a row's query field or its label is read, and
     * the row's own source must match too; e.g. ("2", 42) is true when some row has source "2" and
     * label 42. An unsaved scene gives false.
     */
    private boolean isNodeChecked(String fieldSource, Long pkValue) {
        Long id = (Long) this.getModel().getDataEntity().getPkValue();
        if (!Objects.isNull(id) && id != 0) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sceneentryentity");
            for (DynamicObject dynamicObject : entryEntity) {
                String entryFieldSource = (String) dynamicObject.get("fieldsource");
                Long referencedId = null;
                if (HRStringUtils.equals("1", fieldSource)) {
                    DynamicObject queryField = (DynamicObject) dynamicObject.get("queryfield");
                    if(queryField ==null){
                        continue;
                    }
                    referencedId = (Long) queryField.getPkValue();
                } else {
                    DynamicObject label = (DynamicObject) dynamicObject.get("label");
                    if(label ==null){
                        continue;
                    }
                    referencedId = (Long) label.getPkValue();
                }
                if (fieldSource.equals(entryFieldSource) && referencedId.equals(pkValue)) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Prepares the form before data is bound: builds the field tree, turns stored range numbers
     * into readable names, fills default-label names and custom-filter availability on filter
     * rows, and sets the visibility of the step buttons and the prompt field.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        this.getView().getPageCache().put("flag", "0");
        // Runs first because it writes the label cache that getLabelNameFormCach reads for the
        // filter rows below.
        initSearchEntityTree();
        DynamicObjectCollection searchCollection =
                getModel().getDataEntity(true).getDynamicObjectCollection("searchentryentity");
        DynamicObject searchObj = (DynamicObject) this.getModel().getValue("searchobj");
        if (searchObj != null) {
            getModel().beginInit();
            for (int i = 0; i < searchCollection.size(); i++) {
                String searchInfoType = searchCollection.get(i).getString("searchinfotype");
                String rangeNumber = searchCollection.get(i).getString("rangenumber");
                // rangenumber is a comma-separated list of field aliases, label field items or
                // entity aliases, depending on the search info type.
                String[] split = rangeNumber.split(",");
                if (HRStringUtils.equals(searchInfoType, SearchSceneEnum.FIELDS.getValue())) {
                    // 字段范围，转化为字段名称，显示在 entityorfield 字段
                    if (split.length > 1) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int j = 0; j < split.length; j++) {
                            if (LabelFieldUtil.isLabelField(split[j])) {
                                // The label id is the text after the first "label_", e.g.
                                // "label_15" gives 15; label names get a suffix from the resource
                                // string that marks them as labels.
                                String labelIdStr = split[j].substring(split[j].indexOf("label_")+"label_".length());
                                QFilter qFilter = new QFilter("id", "=", Long.parseLong(labelIdStr));
                                DynamicObject dynamicObject = labelHelper.loadDynamicObject(qFilter);
                                if (dynamicObject!=null) {
                                    String name = String.format(Locale.ROOT, ResManager.loadKDString("%s（标签）", "SearchSceneEdit_4", "hrmp-hrss-formplugin"), dynamicObject.getString("name"));
                                    stringBuilder.append(name).append(",");
                                }
                            } else {
                                // Field aliases are looked up within the current search object
                                // only.
                                QFilter qFilter = new QFilter("fieldalias", "=", split[j]);
                                qFilter.and("searchobj", "=", Long.valueOf(searchObj.getLong("id")));
                                DynamicObject dynamicObject = queryFieldHelper.loadDynamicObject(new QFilter[]{qFilter});
                                if (dynamicObject!=null) {
                                    stringBuilder.append(dynamicObject.getString("fieldname")).append(",");
                                }
                            }
                        }
                        String sb = stringBuilder.toString();
                        if(sb.endsWith(",")) {
                            sb = sb.substring(0, sb.lastIndexOf(","));
                        }
                        getModel().setValue("entityorfield",sb, i);
                    } else {
                        // A single item: a label is resolved by id; otherwise an "in" query is
                        // used and the names of all matches are joined in the order the query
                        // returns them.
                        if (LabelFieldUtil.isLabelField(split[0])) {
                            StringBuilder stringBuilder = new StringBuilder();
                            String labelIdStr = split[0].substring(split[0].indexOf("label_")+"label_".length());
                            QFilter qFilter = new QFilter("id", "=", Long.parseLong(labelIdStr));
                            DynamicObject dynamicObject = labelHelper.loadDynamicObject(qFilter);
                            if (dynamicObject!=null) {
                                String name = String.format(Locale.ROOT, ResManager.loadKDString("%s（标签）", "SearchSceneEdit_4", "hrmp-hrss-formplugin"), dynamicObject.getString("name"));
                                stringBuilder.append(name);
                                getModel().setValue("entityorfield",stringBuilder.toString(), i);
                            }
                        } else {
                            QFilter qFilter = new QFilter("fieldalias", "in", split);
                            qFilter.and("searchobj", "=", Long.valueOf(searchObj.getLong("id")));
                            DynamicObject[] dynamicObjectArray = queryFieldHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
                            List<String> collect = Arrays.stream(dynamicObjectArray).map(it -> {
                                return it.getString("fieldname");
                            }).collect(Collectors.toList());
                            getModel().setValue("entityorfield",String.join(",", collect), i);
                        }
                    }
                } else {
                    // Entity ranges: aliases are resolved to join-entity names in the same way as
                    // fields.
                    if (split.length > 1) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int j = 0; j < split.length; j++) {
                            QFilter qFilter = new QFilter("entityalias", "=", split[j]);
                            qFilter.and("searchobj", "=", Long.valueOf(searchObj.getLong("id")));
                            DynamicObject dynamicObject = joinEntityHelper.loadDynamicObject(new QFilter[]{qFilter});
                            if (dynamicObject!=null) {
                                stringBuilder.append(dynamicObject.getString("entityname")).append(",");
                            }
                        }
                        String sb = stringBuilder.toString();
                        if(sb.endsWith(",")) {
                            sb = sb.substring(0, sb.lastIndexOf(","));
                        }
                        getModel().setValue("entityorfield",sb, i);
                    } else {
                        QFilter qFilter = new QFilter("entityalias", "in", split);
                        qFilter.and("searchobj", "=", Long.valueOf(searchObj.getLong("id")));
                        DynamicObject[] dynamicObjectArray = joinEntityHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
                        List<String> collect = Arrays.stream(dynamicObjectArray).map(it -> {
                            return it.getString("entityname");
                        }).collect(Collectors.toList());
                        getModel().setValue("entityorfield", String.join(",", collect), i);
                    }
                }
            }
            // The displayed names are derived values, so the form is not marked as changed.
            getModel().setDataChanged(false);
            getModel().endInit();
            DynamicObjectCollection collection =
                    getModel().getDataEntity(true).getDynamicObjectCollection("filterentryentity");
            if (collection != null) {
                for (int count = 0; count < collection.size(); count++) {
                    DynamicObject dynamicObject = collection.get(count);
                    String labelType = (String) getModel().getValue("labeltype",count);
                    // Filter rows of label type "1" (all labels) show the names of their default
                    // labels, resolved from the cached label map.
                    if (HRStringUtils.equals("1",labelType)) {
                        String labelDefaultId = (String) getModel().getValue("labeldefaultviewid",count);
                        if (HRStringUtils.isNotEmpty(labelDefaultId)) {
                            String labelName = getLabelNameFormCach(Arrays.asList(labelDefaultId.split(",")));
                            getModel().setValue("labeldefaultview",labelName,count);
                        }
                    }
                    String fieldAlias = dynamicObject.getString("searchobjfield.fieldalias");
                    String complexType = dynamicObject.getString("searchobjfield.complextype");
                    String controlType = dynamicObject.getString("searchobjfield.controltype");
                    String valueType = dynamicObject.getString("searchobjfield.valuetype");
                    // The custom filter is disabled for single and multiple combo fields, enabled
                    // for base-data fields whose alias ends in name, number or id and for integer,
                    // long and decimal values, and otherwise enabled only for datetime values.
                    if (HRStringUtils.equals(controlType, FieldControlType.COMBO.getValue()) ||
                            HRStringUtils.equals(controlType, FieldControlType.MUL_COMBO.getValue())) {
                        getView().setEnable(Boolean.valueOf(false), count, new String[]{"customfilter"});
                    } else if (HRStringUtils.equals(controlType, FieldControlType.COMBO.getValue())) {
                        getView().setEnable(Boolean.valueOf(true), count, new String[]{"customfilter"});
                    } else if (AnalyseObjectUtil.isBaseDataType(complexType) && isBaseDataEnd(fieldAlias)) {
                        getView().setEnable(Boolean.valueOf(true), count, new String[]{"customfilter"});
                    } else if (HRStringUtils.equals(valueType, "integer") || HRStringUtils.equals(valueType, "long")
                            || HRStringUtils.equals(valueType, "bigdecimal")) {
                        getView().setEnable(Boolean.valueOf(true), count, new String[]{"customfilter"});
                    } else {
                        getView().setEnable(Boolean.valueOf(HRStringUtils.equals(valueType, FieldType.DATETIME.getValue())), count, new String[]{"customfilter"});
                    }
                }
            }
        }
        // Start of the step flow: only the next button shows; previous and save stay hidden until
        // the tab changes.
        getView().setVisible(Boolean.TRUE, "nextstepbtn");
        getView().setVisible(Boolean.FALSE, "laststepbtn", "bar_save");
        Map<String, Object> systemConfig = SystemParamUtil.queryHRSSSystemConfig();
        String gpt = SystemParamUtil.getGptType(systemConfig);
        Boolean enableGpt = SystemParamUtil.gptEnable(systemConfig);
        // The GPT prompt is shown and made mandatory only when a GPT type is set, GPT is enabled
        // and the platform GPT is used; in every other case it is hidden and optional, so a hidden
        // field cannot block saving.
        if (gpt == null || enableGpt == null || !enableGpt) {
            BasedataEdit control = (BasedataEdit) this.getControl("gptprompt");
            control.setMustInput(false);
            getView().setVisible(Boolean.FALSE, "gptprompt");
        } else if(SystemParamUtil.useBosGpt()){
            BasedataEdit control = (BasedataEdit) this.getControl("gptprompt");
            control.setMustInput(true);
            getView().setVisible(Boolean.TRUE, "gptprompt");
        } else {
            BasedataEdit control = (BasedataEdit) this.getControl("gptprompt");
            control.setMustInput(false);
            getView().setVisible(Boolean.FALSE, "gptprompt");
        }

    }


    /**
     * Blocks saving while any all-labels filter row (label type "1") has no default labels; the
     * tip is shown once per such row and the operation is cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("filterentryentity");
        FormOperate fo = (FormOperate)args.getSource();
        if ("save".equalsIgnoreCase(fo.getOperateKey())) {
            for (DynamicObject dynamicObject : entryEntity) {
                String labelType = dynamicObject.getString("labeltype");
                String labelDefaultView = dynamicObject.getString("labeldefaultview");
                if (HRStringUtils.equals("1",labelType) && StringUtils.isEmpty(labelDefaultView)) {
                    getView().showTipNotification(ResManager.loadKDString("请设置二次过滤条件“全量标签”平铺模式下默认平铺展示的标签值范围。",
                            "SearchSceneEdit_5", "hrmp-hrss-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Reacts to three operations: after a successful save the dynamic form control of the saved
     * scene is added, after "nextstep" the next tab is activated, and "movetonew" opens the field
     * order dialog for the selected scene rows.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate)afterDoOperationEventArgs.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "save")) {
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                List<Object> successPkIds=afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
                // Only the first successful primary key is used; a failure while adding the
                // control is logged and does not undo the save.
                if(successPkIds.size()>0) {
                    Long id = (Long)successPkIds.get(0);
                    try {
                        SearchSceneServiceHelp.addDynamicFormControl(id);
                    } catch (Exception e) {
                       LOGGER.error("SearchSceneServiceHelp.addDynamicFormControl",e);
                    }
                }
            }
        } else if(HRStringUtils.equals(operateKey, "nextstep")){
            OperationResult operationResult=afterDoOperationEventArgs.getOperationResult();
            if(operationResult.isSuccess()) {
                // Status "A" is written before moving on; with no next tab the current tab stays
                // and only button visibility is reapplied.
                this.getModel().setValue("status", "A");
                Tab tab = this.getView().getControl("tabap");
                String nextTab = this.formProcessor.getNextTab(tab);
                if (nextTab != null) {
                    tab.activeTab(nextTab);
                } else {
                    nextTab = tab.getCurrentTab();
                }

                this.formProcessor.setVisibleForBtn(nextTab, this.getView());
            }

        } else if (HRStringUtils.equals(operateKey, "movetonew")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrss_fieldorder");
            DynamicObject value =(DynamicObject) this.getModel().getValue("searchobj");
            // Moving rows needs a search object and at least one selected scene row; otherwise a
            // tip is shown and nothing opens.
            if (Objects.isNull(value)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“搜索对象”。", "SearchSceneEdit_9", "hrmp-hrss-formplugin"));
                return;
            }
            EntryGrid entryGrid = this.getControl("sceneentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (Objects.isNull(selectRows) || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的行。", "SearchSceneEdit_10", "hrmp-hrss-formplugin"));
                return;
            }
            showParameter.setCustomParam("searchobj",value.getPkValue());
            ArrayList<String> chooseFieldNumber = getChooseFieldNumber();
            // The selected rows' field numbers go to the dialog as JSON; the answer comes back in
            // closedCallBack under "fieldorder".
            showParameter.setCustomParam("fieldnumber", SerializationUtils.toJsonString(chooseFieldNumber));
            showParameter.setCloseCallBack(new CloseCallBack(this, "fieldorder"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * After binding, fills the display name of each filter row and locks columns that do not
     * apply: label rows never take a custom filter, and the default-label column is left enabled
     * only on all-labels rows. Nothing is done when the scene has no field rows.
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexlabelap"});
        DynamicObjectCollection value =(DynamicObjectCollection) this.getModel().getValue("sceneentryentity");
        if(CollectionUtils.isEmpty(value)){
            return;
        }
        DynamicObjectCollection collection =
                getModel().getDataEntity(true).getDynamicObjectCollection("filterentryentity");
        if (collection != null) {
            getModel().beginInit();
            for (int count = 0; count < collection.size(); count++) {
                String fieldType = (String) this.getModel().getValue("fieldtype", count);
                if(HRStringUtils.equals("label",fieldType)){
                    String labelType = (String) this.getModel().getValue("labeltype", count);
                    if(HRStringUtils.equals("1",labelType)){
                        this.getModel().setValue("fieldname", ResManager.loadKDString("全量标签", "SearchSceneEdit_11"
                                , "hrmp-hrss-formplugin"), count);
                    }else {
                        // Specific label rows take their name from the label they filter on.
                        DynamicObject labelField = (DynamicObject) this.getModel().getValue("labelfilterid", count);
                        this.getModel().setValue("fieldname", labelField.getLocaleString("name").getLocaleValue(),count);
                        this.getView().setEnable(Boolean.valueOf(false), count, new String[]{"labeldefaultview"});
                    }
                    this.getView().setEnable(Boolean.valueOf(false), count, new String[]{"customfilter"});
                }else {
                    DynamicObject searchField = (DynamicObject) this.getModel().getValue("searchobjfield", count);
                    this.getModel().setValue("fieldname", searchField.getLocaleString("fieldname").getLocaleValue(), count);
                    this.getView().setEnable(Boolean.valueOf(false), count, new String[]{"labeldefaultview"});
                }
            }
            getView().updateView("filterentryentity");
            getModel().setDataChanged(false);
            getModel().endInit();
        }
    }

    /**
     * Handles two toolbar items: "newrange" opens an empty search range form, "filternewentry"
     * opens a tree picker of fields and labels for new filter rows.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (itemKey.equals("newrange")) {
            // Both branches expect a search object to be chosen, as they read its id directly.
            DynamicObject searchObj = (DynamicObject) getModel().getValue("searchobj");
            BillShowParameter bsp = new BillShowParameter();
            String status = getView().getFormShowParameter().getStatus().name();
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            bsp.setFormId("hrss_searchrange");
            // The result comes back through the page cache key "returnData", read in
            // closedCallBack under "range".
            bsp.setCustomParam("searchobj", searchObj.getString("id"));
            bsp.setCustomParam("status", status);
            bsp.setCloseCallBack(new CloseCallBack(this, "range"));
            getView().showForm(bsp);
        } else if (itemKey.equals("filternewentry")) {
            DynamicObject searchObj = (DynamicObject) getModel().getValue("searchobj");
            long searchObjId = searchObj.getLong("id");
            DynamicObjectCollection collection =
                getModel().getDataEntity(true).getDynamicObjectCollection("filterentryentity");
            // Aliases already used by filter rows, so the picker can mark them.
            List<String> selectedFieldList =
                collection.stream().map(dyn -> dyn.getString("searchobjfield.fieldalias")).collect(Collectors.toList());
            String caption = ResManager.loadKDString("搜索字段", "SearchSceneEdit_12", "hrmp-hrss-formplugin");
            List<SchObjQueryField> schObjQueryFields = SearchObjectService.getInstance().queryAndAssembleQueryFields(searchObjId);
            List<SchObjJoinEntity> schObjJoinEntityList = SearchObjectService.getInstance().queryAndAssembleJoinEntities(searchObjId);
            TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "SearchSceneEdit_8", "hrmp-hrss-formplugin"));
            TreeNode labelRootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "SearchSceneEdit_8", "hrmp-hrss-formplugin"));
            labelRootNode.setIsOpened(true);
            rootNode.setIsOpened(true);
            List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(schObjJoinEntityList.size());
            //已经选择的标签组，方便回显节点
            Map<String, List<DynamicObject>> selectLabelEntityGroup = collection.stream().filter(
                dynamicObject -> "2".equals(dynamicObject.getString("labeltype")) &&
                    dynamicObject.getString("labelentity") != null)
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("labelentity")));
            // Label map cached when the tree was built; generLabelTree reads it per entity number.
            String labelMapCach = getView().getPageCache().get("labelMapCach");
            Map<String, ArrayList<Map<String,Object>>> labelEntityMapCach =
                    (Map<String, ArrayList<Map<String, Object>>>) SerializationUtils.fromJsonString(labelMapCach, Map.class);
            for (SchObjJoinEntity schObjJoinEntity : schObjJoinEntityList) {
                // Entity nodes use the entity alias as id and "0" as parent; closedCallBack relies
                // on that to skip entity nodes and to store the alias as a label row's entity.
                TreeNode treeNode = new TreeNode("0", schObjJoinEntity.getEntityAlias(), schObjJoinEntity.getDisplayName());
                // addSubChild uses the entity's field tree only to skip entities with no child
                // fields; the nodes it adds are the object's query fields.
                SelectFieldTreeNode entityFields = SelectEntityFieldUtil.getEntityFields(schObjJoinEntity.getEntityNumber(),
                    schObjJoinEntity.getEntityAlias(), HRStringUtils.equals(schObjJoinEntity.getType(), "main"));
                addSubChild(schObjQueryFields, treeNode, entityFields, selectedFieldList, schObjJoinEntity.getEntityNumber());
                treeNodes.add(treeNode);
                // Label nodes get an empty prefix, so their ids are plain label ids that
                // closedCallBack parses with Long.valueOf.
                generLabelTree(labelRootNode,schObjJoinEntity,selectLabelEntityGroup,labelEntityMapCach, "");
            }
            rootNode.setChildren(treeNodes);
            showF7Form(rootNode,labelRootNode, "filternewentry", caption);
        }
    }

    /**
     * Turns "alias.labelId" entries into label names joined by commas. The part after the first
     * dot is the id ("per.88" gives 88); every entity's cached labels are searched, so a label
     * cached under two entities is named twice, and ids not in the cache are dropped.
     */
    @ExcludeFromJacocoGeneratedReport
    private String getLabelNameFormCach(List<String> labelIdList) {
        String labelMapCach = getView().getPageCache().get("labelMapCach");
        ArrayList<String> labelNames = Lists.newArrayListWithCapacity(16);
        Map<String, ArrayList<Map<String,Object>>> labelEntityMapCach =
                (Map<String, ArrayList<Map<String, Object>>>) SerializationUtils.fromJsonString(labelMapCach, Map.class);
        for (String labelIdText : labelIdList) {
            String labelIdDb = labelIdText.substring(labelIdText.indexOf(".")+1);
            for (Map.Entry<String, ArrayList<Map<String, Object>>> labelEntityMap : labelEntityMapCach.entrySet()) {
                ArrayList<Map<String, Object>> value = labelEntityMap.getValue();
                for (Map<String, Object> stringObjectMap : value) {
                    Long labelId = (Long) stringObjectMap.get("labelId");
                    Map<String, String> labelName = (Map<String, String>) stringObjectMap.get("labelName");
                    if (Long.valueOf(labelIdDb).equals(labelId)) {
                        labelNames.add(labelName.get("GLang"));
                    }
                }
            }
        }
        return String.join(",", labelNames);
    }

    /**
     * Adds under the root an entity node (id = entity alias) for each search-target entity, even
     * one without labels, and under it one node per type "10" label with id nodePre plus the label
     * id. A label node is marked checkable when a filter row of the same entity alias already
     * filters on that label.
     */
    private void generLabelTree(TreeNode labelRootNode, SchObjJoinEntity schObjJoinEntity,
                                 Map<String, List<DynamicObject>> selectLabelEntityGroup,
                                Map<String, ArrayList<Map<String,Object>>> labelEntityMapCach,String nodePre) {
        ArrayList<Map<String, Object>> maps = labelEntityMapCach.get(schObjJoinEntity.getEntityNumber());
        boolean searchTarget = schObjJoinEntity.isSearchTarget();
        //可作为精准搜索对象的实体才有显示
        if (searchTarget) {
            TreeNode labelTreeNode = new TreeNode(labelRootNode.getId(), schObjJoinEntity.getEntityAlias(), schObjJoinEntity.getEntityName().getLocaleValue());
            labelRootNode.addChild(labelTreeNode);
            // No cached labels for this entity: the entity node stays empty.
            if (maps == null) {
                return;
            }
            for (Map<String, Object> objectMap : maps) {
                Long labelId = (Long) objectMap.get("labelId");
                String labelType = (String) objectMap.get("labelType");
                //只有类型为10的标签才作为过滤条件
                if (!"10".equals(labelType)) {
                    continue;
                }
                Map<String, String> labelName = (Map<String, String>) objectMap.get("labelName");
                if (labelId == null || labelId == 0 || CollectionUtils.isEmpty(labelName)) {
                    continue;
                }
                TreeNode labelNode = new TreeNode(labelTreeNode.getId(),nodePre+labelId.toString(),labelName.get("GLang"));
                labelTreeNode.addChild(labelNode);
                //如果浮层中已经选中了标签，设置对应节点选中
                for (Map.Entry<String, List<DynamicObject>> labelEntity : selectLabelEntityGroup.entrySet()) {
                    String labelEntityKey = labelEntity.getKey();
                    // Groups are keyed by the labelentity column, which holds the entity alias
                    // written when the label row was created.
                    if (schObjJoinEntity.getEntityAlias().equals(labelEntityKey)) {
                        List<DynamicObject> value = labelEntity.getValue();
                        for (DynamicObject dynamicObject : value) {
                            if (labelId.equals(dynamicObject.getDynamicObject("labelfilterid").getLong("id"))) {
                                labelNode.setCheckable(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the tree for the default-label picker: an entity appears only when it is a search
     * target with cached labels, and preselection comes from "alias.labelId" strings. Entries that
     * are empty or have no dot are ignored; a label is marked only when both alias and id match.
     */
    @ExcludeFromJacocoGeneratedReport
    private void generDefaultLabelTree(TreeNode labelRootNode, SchObjJoinEntity schObjJoinEntity,
                                       List<String> selectLabelList,
                                       Map<String, ArrayList<Map<String,Object>>> labelEntityMapCach,String nodePre) {
        List<Map<String, Object>> maps = labelEntityMapCach.get(schObjJoinEntity.getEntityNumber());
        boolean searchTarget = schObjJoinEntity.isSearchTarget();
        //可作为精准搜索对象且实体包含标签，该实体才有显示
        if (searchTarget && !CollectionUtils.isEmpty(maps)) {
            TreeNode labelTreeNode = new TreeNode(labelRootNode.getId(), schObjJoinEntity.getEntityAlias(), schObjJoinEntity.getEntityName().getLocaleValue());
            labelRootNode.addChild(labelTreeNode);
            for (Map<String, Object> objectMap : maps) {
                Long labelId = (Long) objectMap.get("labelId");
                String labelType = (String) objectMap.get("labelType");
                //只有类型为10的标签才作为过滤条件
                if (!"10".equals(labelType)) {
                    continue;
                }
                Map<String, String> labelName = (Map<String, String>) objectMap.get("labelName");
                if (labelId == null || labelId == 0 || CollectionUtils.isEmpty(labelName)) {
                    continue;
                }
                TreeNode labelNode = new TreeNode(labelTreeNode.getId(),nodePre+labelId.toString(),labelName.get("GLang"));
                labelTreeNode.addChild(labelNode);
                //如果浮层中已经选中了标签，设置对应节点选中
                for (String labelIdText : selectLabelList) {
                    if (HRStringUtils.isEmpty(labelIdText) || !labelIdText.contains(".")) {
                        continue;
                    }
                    String entityAlias = labelIdText.substring(0,labelIdText.indexOf("."));
                    String labelIdStr = labelIdText.substring(labelIdText.indexOf(".")+1);
                    if (schObjJoinEntity.getEntityAlias().equals(entityAlias) && labelId.equals(Long.valueOf(labelIdStr))) {
                        labelNode.setCheckable(true);
                    }
                }
            }
        }
    }

    /**
     * Adds under an entity node the query fields the helper matches to it, using the field alias
     * as node id, and marks as checkable those already used by a filter row. Entities whose field
     * tree has no children get no field nodes, and aliases ending in ".id" are never added.
     */
    private void addSubChild(List<SchObjQueryField> schObjQueryFields,
        TreeNode treeNode, SelectFieldTreeNode entityFields,
        List<String> selectedFieldList, String entityNumber) {
        List<SelectFieldTreeNode> children = entityFields.getChildren();
        if (children == null) {
            return;
        }
        for (SchObjQueryField schObjQueryField : schObjQueryFields) {
            String fieldAlias = schObjQueryField.getFieldAlias();
            boolean judgeEntityAlias = SearchSceneServiceHelp.judgeEntityAlias(fieldAlias, treeNode.getId(), entityNumber,
                schObjQueryField.getEntityNumber());
            if (!judgeEntityAlias) {
                continue;
            }
            TreeNode fieldChild = new TreeNode(treeNode.getId(), schObjQueryField.getFieldAlias(), schObjQueryField.getFieldName().getLocaleValue());
            for (String selectedField : selectedFieldList) {
                if (HRStringUtils.equals(schObjQueryField.getFieldAlias(), selectedField)) {
                    fieldChild.setCheckable(true);
                    break;
                }
            }
            // The ".id" check comes after marking, so such fields are left out whether or not they
            // were chosen.
            if (fieldChild.getId().endsWith(".id")) {
                continue;
            }
            treeNode.addChild(fieldChild);
        }
    }

    /**
     * Routes the modal results by action id; each branch writes into a different entry.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (actionId.equals("range")) {
            IDataModel model = getModel();
            Map<String,String> returnMap =
                (Map<String, String>)JSON.parseObject(getView().getPageCache().get("returnData"),Map.class);
            // The cached result is cleared right after reading so a later callback cannot pick it
            // up again.
            getView().getPageCache().put("returnData",null);
            if (returnMap != null) {
                // A new range row is appended at the old row count, which is the index of the row
                // just created: with 3 rows the new one is row 3.
                int count = model.getEntryRowCount("searchentryentity");
                model.batchCreateNewEntryRow("searchentryentity", 1);
                fillEntity(returnMap, count);
            }
        } else if (actionId.equals("filternewentry")) {
            IDataModel model = getModel();
            // Null when the picker was closed without confirming; nothing is added then.
            Map<String, Object> returnCheckNodes = (Map<String, Object>) event.getReturnData();
            if(returnCheckNodes == null) {
                return;
            }
            List<Map<String, Object>> fieldReturn = (List<Map<String, Object>>) returnCheckNodes.get("fieldReturn");
            // The checked nodes' ids are field aliases; their records are loaded once, scoped to
            // the current search object, and mapped by alias.
            List<Object> fieldAliases = fieldReturn.stream().map(map -> map.get("id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("fieldalias", "in", fieldAliases);
            DynamicObject searchObj = (DynamicObject) getModel().getValue("searchobj");
            long searchObjId = searchObj.getLong("id");
            qFilter.and(new QFilter("searchobj","=", searchObjId));
            DynamicObject[] queryFields = queryFieldHelper.query("entitynumber,fieldname,fieldalias,complextype,controltype,valuetype"
                ,new QFilter[]{qFilter});
            Map<String, DynamicObject> dyMap =
                Arrays.stream(queryFields).collect(Collectors.toMap(dyn -> dyn.getString("fieldalias"), dyn -> dyn));
            DynamicObjectCollection collection =
                getModel().getDataEntity(true).getDynamicObjectCollection("filterentryentity");
            List<String> selectedFieldList =
                collection.stream().map(dyn -> dyn.getString("searchobjfield.fieldalias")).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(fieldReturn)) {
                for (Map<String, Object> checkedNode : fieldReturn) {
                    String fieldAlias = (String) checkedNode.get("id");
                    // Skipped: ".id" aliases, aliases already on a filter row, the root "0" and
                    // entity nodes, whose parent is "0"; the rows come from field nodes.
                    if (fieldAlias.endsWith(".id") || (selectedFieldList != null && selectedFieldList.contains(fieldAlias))) {
                        continue;
                    }
                    String parentId = (String) checkedNode.get("parentid");
                    if(HRStringUtils.equals(fieldAlias,"0") || HRStringUtils.equals(parentId,"0")) {
                        continue;
                    }
                    // Each new row is appended at the old row count and gets its field, display
                    // name and type; the default-label column is locked for field rows.
                    int count = model.getEntryRowCount("filterentryentity");
                    model.batchCreateNewEntryRow("filterentryentity", 1);
                    DynamicObject newDy = dyMap.get(fieldAlias);
                    getModel().setValue("searchobjfield", newDy, count);
                    getModel().setValue("fieldname",newDy.getLocaleString("fieldname").getLocaleValue(),count);
                    getView().setEnable(Boolean.valueOf(false), count, new String[]{"labeldefaultview"});
                    setFieldType(count, newDy);
                }
            }
            //已选择的标签按实体分组
           Map<String, List<DynamicObject>> selectLabelEntityGroup = collection.stream().filter(
                dynamicObject -> "2".equals(dynamicObject.getString("labeltype")) &&
                    dynamicObject.getString("labelentity") != null)
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("labelentity")));

            List<DynamicObject> allLabelList = collection.stream().filter(
                    dynamicObject -> "1".equals(dynamicObject.getString("labeltype")))
                .collect(Collectors.toList());
            // When the all-labels node was returned, specific labels are ignored: a second
            // all-labels row is refused with a tip, otherwise one row with label type "1" is
            // added.
            if (returnCheckNodes.containsKey("fieldReturnAll") && !CollectionUtils.isEmpty(allLabelList)) {
                getView().showTipNotification(ResManager.loadKDString("已配置全量标签为二次过滤条件，无需重复配置。", "SearchSceneEdit_13",
                        "hrmp-hrss-formplugin"));
                return;
            } else if (returnCheckNodes.containsKey("fieldReturnAll") && CollectionUtils.isEmpty(allLabelList)) {
                int count = model.getEntryRowCount("filterentryentity");
                model.batchCreateNewEntryRow("filterentryentity", 1);
                getModel().setValue("fieldtype", "label", count);
                getModel().setValue("labeltype", "1", count);
                getModel().setValue("fieldname", ResManager.loadKDString("全量标签", "SearchSceneEdit_11"
                        , "hrmp-hrss-formplugin"),count);
                getView().setEnable(Boolean.valueOf(false), count, new String[]{"customfilter"});
            } else {
                // Specific labels: a label already filtered under the same entity alias is
                // skipped, as are entity nodes (parent "0"); each other label becomes a row of
                // label type "2" holding the label id, entity alias and text.
                List<Map<String, Object>> labelReturn = (List<Map<String, Object>>) returnCheckNodes.get("labelReturn");
                if (CollectionUtils.isEmpty(labelReturn)) {
                    return;
                }
                for (Map<String, Object> labelMap : labelReturn) {
                    String labelId = (String) labelMap.get("id");
                    String parentId = (String) labelMap.get("parentid");
                      if (selectLabelEntityGroup.containsKey(parentId)) {
                          List<DynamicObject> dynamicObjects = selectLabelEntityGroup.get(parentId);
                          List<Long> labelIds = dynamicObjects.stream().map(
                              dynamicObject -> dynamicObject.getDynamicObject("labelfilterid").getLong("id"))
                              .collect(Collectors.toList());
                          if (labelIds.contains(Long.valueOf(labelId))) {
                              continue;
                          }
                      }

                    String text = (String) labelMap.get("text");
                    if (HRStringUtils.equals("0", parentId)) {
                        continue;
                    }
                    int count = model.getEntryRowCount("filterentryentity");
                    model.batchCreateNewEntryRow("filterentryentity", 1);
                    getModel().setValue("labelfilterid", labelId, count);
                    getModel().setValue("fieldtype", "label", count);
                    getModel().setValue("labelentity", parentId, count);
                    getModel().setValue("labeltype", "2", count);
                    getModel().setValue("fieldname",text, count);
                    getView().setEnable(Boolean.valueOf(false), count, new String[]{"customfilter"});
                    getView().setEnable(Boolean.valueOf(false), count, new String[]{"labeldefaultview"});
                }
            }
        } else if (actionId.equals("labeldefaultview")) {
            // Collects the labels chosen in the default-label picker; texts and ids are appended
            // in the same loop so the two comma lists stay aligned position by position, and both
            // go to the current filter row.
            Map<String, Object> returnCheckNodes = (Map<String, Object>) event.getReturnData();
            if(returnCheckNodes == null) {
                return;
            }
            List<Map<String, Object>> labelReturn = (List<Map<String, Object>>) returnCheckNodes.get("labelReturn");
            if (CollectionUtils.isEmpty(labelReturn)) {
               return;
            }
            ArrayList<String> labelTextList = Lists.newArrayListWithCapacity(16);
            ArrayList<String> labelIdList = Lists.newArrayListWithCapacity(16);
            for (Map<String, Object> labelMap : labelReturn) {
                // Nodes flagged isParent are skipped, so only leaves are recorded.
                boolean isParent = (boolean) labelMap.get("isParent");
                if (isParent) {
                    continue;
                }
                String labelId = (String) labelMap.get("id");
                String text = (String) labelMap.get("text");
                labelTextList.add(text);
                labelIdList.add(labelId);
            }
            int rowIndex = getModel().getEntryCurrentRowIndex("filterentryentity");
            getModel().setValue("labeldefaultview",String.join(",",labelTextList),rowIndex);
            getModel().setValue("labeldefaultviewid",String.join(",",labelIdList),rowIndex);
        }
        // Edit of an existing range: the row index was put in the page cache by hyperLinkClick,
        // and that row is overwritten with the result.
        if (actionId.equals("editRange")) {
            Map<String,String> returnMap =
                (Map<String, String>)JSON.parseObject(getView().getPageCache().get("returnData"),Map.class);
            getView().getPageCache().put("returnData",null);
            if (returnMap != null) {
                int count = Integer.parseInt(getView().getPageCache().get("index"));
                fillEntity(returnMap, count);
            }
        }
        // Field order result: "fieldchoose" is the id of the anchor row's query field or label and
        // "position" says whether the selected rows go above it; the ids of the selected rows,
        // taken by their field source, decide which rows move.
        if (actionId.equals("fieldorder")) {
            Map<String, Object> returnMap = (Map<String, Object>) event.getReturnData();
            if (CollectionUtils.isEmpty(returnMap)) {
                return;
            }
            Long targetField = (Long) returnMap.get("fieldchoose");
            String targetPosition = (String) returnMap.get("position");
            DynamicObjectCollection chooseFieldEntry = getChooseFieldEntry();
            List<Long> collect = chooseFieldEntry.stream().map(chooseField -> {
                if (chooseField.getString("fieldsource").equals("1")) {
                    return (Long) chooseField.getDynamicObject("queryfield").getPkValue();
                } else {
                    return (Long) chooseField.getDynamicObject("label").getPkValue();
                }
            }).collect(Collectors.toList());
            // moveFieldEntry fills orderData with the rows in their new order, and orderFieldEntry
            // writes them back.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("sceneentryentity");
            ArrayList<DynamicObject> orderData = Lists.newArrayListWithCapacity(16);
            moveFieldEntry(targetField, targetPosition, chooseFieldEntry, collect, entryEntity, orderData);
            orderFieldEntry(orderData);
        }
    }

    /**
     * Sets the filter row's field type from the query field and enables the custom filter where a
     * filter list applies. For example a "long" value that is neither combo, amount nor base data
     * becomes NUMBER with the filter enabled, a boolean becomes BOOLEAN with it disabled, and any
     * other value type is stored as is with the filter disabled unless it is a datetime.
     */
    @ExcludeFromJacocoGeneratedReport
    private void setFieldType(int count, DynamicObject newDy) {
        String fieldAlias = newDy.getString("fieldalias");
        String complexType = newDy.getString("complextype");
        String controlType = newDy.getString("controltype");
        String valueType = newDy.getString("valuetype");
        if (HRStringUtils.equals(controlType, FieldControlType.COMBO.getValue()) ||
                HRStringUtils.equals(controlType, FieldControlType.MUL_COMBO.getValue())) {
            getModel().setValue("fieldtype", FieldType.ENUM.getValue(), count);
            getView().setEnable(Boolean.valueOf(false), count, new String[]{"customfilter"});
        } else if (HRStringUtils.equals(controlType, FieldControlType.AMOUNT.getValue())) {
            getModel().setValue("fieldtype", FieldType.MONEY.getValue(), count);
            getView().setEnable(Boolean.valueOf(true), count, new String[]{"customfilter"});
        } else if (AnalyseObjectUtil.isBaseDataType(complexType) && isBaseDataEnd(fieldAlias)) {
            getModel().setValue("fieldtype", FieldType.BASE_DATA.getValue(), count);
            getView().setEnable(Boolean.valueOf(true), count, new String[]{"customfilter"});
        } else if (HRStringUtils.equals(valueType, "integer") || HRStringUtils.equals(valueType, "long")
                || HRStringUtils.equals(valueType, "bigdecimal")) {
            getModel().setValue("fieldtype", FieldType.NUMBER.getValue(), count);
            getView().setEnable(Boolean.valueOf(true), count, new String[]{"customfilter"});
        } else if (HRStringUtils.equals(valueType, "boolean")) {
            getModel().setValue("fieldtype", FieldType.BOOLEAN.getValue(), count);
            getView().setEnable(Boolean.valueOf(false), count, new String[]{"customfilter"});
        } else {
            getModel().setValue("fieldtype", valueType, count);
            if(!HRStringUtils.equals(valueType, FieldType.DATETIME.getValue())) {
                getView().setEnable(Boolean.valueOf(false), count, new String[]{"customfilter"});
            } 
        }
    }

    /**
     * Rewrites the scene entry in the given order: rows are deleted, the same number of empty rows
     * created, and each is filled from the former row objects held in orderData, in init mode so
     * no change handlers fire.
     */
    @ExcludeFromJacocoGeneratedReport
    private void orderFieldEntry(ArrayList<DynamicObject> orderData) {
        getModel().deleteEntryData("sceneentryentity");
        getModel().batchCreateNewEntryRow("sceneentryentity", orderData.size());
        getModel().beginInit();
        for (int i = 0; i < orderData.size(); i++) {
            String fieldNumber = orderData.get(i).getString("fieldnumber");
            Object fieldtext = orderData.get(i).get("fieldtext");
            Object viewName = orderData.get(i).get("viewname");
            String searchfieldtype = orderData.get(i).getString("searchfieldtype");
            DynamicObject entitytype = orderData.get(i).getDynamicObject("entitytype");
            DynamicObject queryfield = orderData.get(i).getDynamicObject("queryfield");
            String fieldsource = orderData.get(i).getString("fieldsource");
            DynamicObject label = orderData.get(i).getDynamicObject("label");
            DynamicObject joinEntity = orderData.get(i).getDynamicObject("searchobjentityid");
            getModel().setValue("fieldnumber", fieldNumber, i);
            getModel().setValue("fieldtext", fieldtext, i);
            getModel().setValue("viewname", viewName, i);
            getModel().setValue("searchfieldtype", searchfieldtype, i);
            if (entitytype != null) {
                getModel().setValue("entitytype", entitytype.getPkValue(), i);
            }
            getModel().setValue("queryfield", queryfield, i);
            getModel().setValue("fieldsource", fieldsource, i);
            getModel().setValue("label", label, i);
            getModel().setValue("searchobjentityid", joinEntity, i);
        }
        getModel().endInit();
        getView().updateView("sceneentryentity");
    }

    /**
     * Builds the new row order around an anchor row. Unselected rows before the anchor keep their
     * order; the anchor comes before the selected rows unless position is "above"; then the
     * selected rows in selection order, then the remaining unselected rows, with the anchor here
     * for "above". E.g. rows A to E with seq 1 to 5, B and E selected, anchor D: "above" gives A C
     * B E D, otherwise A C D B E.
     */
    @ExcludeFromJacocoGeneratedReport
    private void moveFieldEntry(Long targetField, String targetPosition, DynamicObjectCollection chooseFieldEntry, List<Long> collect,
                                DynamicObjectCollection entryEntity, ArrayList<DynamicObject> orderData) {
        int targetIndex = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            String fieldSource = dynamicObject.getString("fieldsource");
            Long pkValue;
            if ("1".equals(fieldSource)) {
                pkValue = (Long) dynamicObject.getDynamicObject("queryfield").getPkValue();
            } else {
                pkValue = (Long) dynamicObject.getDynamicObject("label").getPkValue();
            }
            if (!targetField.equals(pkValue)) {
                if (collect.contains(pkValue)) {
                    continue;
                }
                orderData.add(dynamicObject);
            } else {
                // Rows after the anchor are later picked by a seq greater than this value.
                targetIndex = dynamicObject.getInt("seq");
                if (!"above".equals(targetPosition)) {
                    orderData.add(dynamicObject);
                }
                break;
            }

        }
        orderData.addAll(chooseFieldEntry);
        for (DynamicObject dynamicObject : entryEntity) {
            int index = dynamicObject.getInt("seq");
            String fieldSource = dynamicObject.getString("fieldsource");
            if (HRStringUtils.equals("1", fieldSource)) {
                if (collect.contains((Long) dynamicObject.getDynamicObject("queryfield").getPkValue())) {
                    continue;
                }
            } else {
                if (collect.contains((Long) dynamicObject.getDynamicObject("label").getPkValue())) {
                    continue;
                }
            }
            if (index > targetIndex) {
                orderData.add(dynamicObject);
            } else if (index == targetIndex && "above".equals(targetPosition)) {
                orderData.add(dynamicObject);
            }
        }
    }

    /**
     * Copies the range form's result into row count; the result key "displayname" fills the
     * searchdisplayname column.
     */
    private void fillEntity(Map<String, String> returnMap, int count) {
        getModel().setValue("searchinfotype", returnMap.get("searchinfotype"), count);
        getModel().setValue("searchdisplayname", returnMap.get("displayname"), count);
        getModel().setValue("entityorfield", returnMap.get("entityorfield"), count);
        getModel().setValue("searchmode", returnMap.get("searchmode"), count);
        getModel().setValue("rangenumber", returnMap.get("rangenumber"), count);
        getModel().setValue("inputprompt", returnMap.get("inputprompt"), count);
    }

    /**
     * Step buttons: previous moves back a tab and next moves forward, staying on the current tab
     * at either end; next is cancelled while the scene has no field rows.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        Tab tab = (Tab) this.getView().getControl("tabap");
        if (HRStringUtils.equals(evt.getItemKey(),"laststepbtn")) {
            String lastTab = this.formProcessor.getLastTab(tab);
            if (lastTab != null) {
                tab.activeTab(lastTab);
            } else {
                lastTab = tab.getCurrentTab();
            }

            this.formProcessor.setVisibleForBtn(lastTab, this.getView());
        } else if (HRStringUtils.equals(evt.getItemKey(),"nextstepbtn")) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("sceneentryentity");
            if(CollectionUtils.isEmpty(entryEntity)){
                this.getView().showTipNotification(ResManager.loadKDString("搜索列表字段不允许为空，请先勾选搜索列表字段后再点下一步。", "SearchSceneEdit_14", "hrmp-hrss-formplugin"));
                evt.setCancel(true);
                return;
            }
            
            // The "next" button moves to the next tab.
            String nextTab = this.formProcessor.getNextTab(tab);
            if (nextTab != null) {
                tab.activeTab(nextTab);
            } else {
                nextTab = tab.getCurrentTab();
            }

            this.formProcessor.setVisibleForBtn(nextTab, this.getView());
           

        }
    }

    /**
     * Opens the field and label tree picker with both trees serialized as JSON; the result returns
     * to closedCallBack under actionId.
     */
    private void showF7Form(TreeNode treeNode, TreeNode labelTreeNode, String actionId, String caption) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrss_fieldlabeltree");
        String nodesJson = SerializationUtils.toJsonString(treeNode);
        String labelTreeNodeJson = SerializationUtils.toJsonString(labelTreeNode);
        showParameter.setCustomParam("treenodes", nodesJson);
        showParameter.setCustomParam("labelTreeNodes", labelTreeNodeJson);
        showParameter.setCustomParam("isFields", Boolean.TRUE);
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(caption);
        getView().showForm(showParameter);
    }

    /**
     * Clicking a range's display name reopens the range form with that row's values packed into a
     * search range model; the row index is cached under "index" for the "editRange" callback.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int row = evt.getRowIndex();

        if (fieldName.equals("searchdisplayname")) {
            BillShowParameter bsp = new BillShowParameter();
            DynamicObject searchObj = (DynamicObject) getModel().getValue("searchobj");
            if (null == searchObj) {
                return;
            }
            String status = getView().getFormShowParameter().getStatus().name();
            bsp.setFormId("hrss_searchrange");
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            IDataModel model = getModel();
            String rangeType = model.getValue("searchinfotype", row).toString();
            OrmLocaleValue name = (OrmLocaleValue)model.getValue("searchdisplayname", row);
            String entityOrField = model.getValue("entityorfield", row).toString();
            String identity =  model.getValue("rangenumber", row).toString();
            String searchMode =  model.getValue("searchmode").toString();
            OrmLocaleValue inputPrompt =  (OrmLocaleValue)model.getValue("inputprompt");
            LOGGER.info("kd.hrmp.hrss.formplugin.web.search.scene.SearchSceneEdit.hyperLinkClick.entityOrField,{}", entityOrField);
            LOGGER.info("kd.hrmp.hrss.formplugin.web.search.scene.SearchSceneEdit.hyperLinkClick.name,{}", name);
            SearchRangeModel srm =
                SearchSceneServiceHelp.getSearchRangeModel(rangeType, name, entityOrField, identity, searchMode,inputPrompt);
            bsp.setCustomParam("model", SerializationUtils.toJsonString(srm));
            bsp.setCustomParam("status", status);
            bsp.setCustomParam("searchobj", searchObj.getString("id"));
            bsp.setCloseCallBack(new CloseCallBack(this, "editRange"));
            int rowIndex = getModel().getEntryCurrentRowIndex("searchentryentity");
            getView().getPageCache().put("index", String.valueOf(rowIndex));
            getView().showForm(bsp);
        }
    }

    /**
     * Narrows the F7 lists of three fields: search object fields, custom filters and search pages.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        // The search object field picker hides fields already used by filter rows and any alias
        // containing ".id".
        if (HRStringUtils.equals(fieldKey, "searchobjfield")) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("filterentryentity");
            if (entryEntity != null) {
                List<Long> searchObjFields = entryEntity.stream().map(dyObj -> dyObj.getLong("searchobjfield.id")).collect(Collectors.toList());

                List<QFilter> filters = Lists.newArrayList();
                filters.add(new QFilter("id", "not in", searchObjFields));
                filters.add(new QFilter("fieldalias", "not like", "%.id%"));
                showParameter.getListFilterParameter().setQFilters(filters);
            }
        } else if (HRStringUtils.equals(fieldKey, "customfilter")) {
            DynamicObjectCollection entryEntity =
                getModel().getEntryEntity("filterentryentity");
            DynamicObject dynamicObject = entryEntity.get(event.getRow());
            String fieldType = dynamicObject.getString("fieldtype");
            List<QFilter> filters = Lists.newArrayList();
            if (HRStringUtils.equals(fieldType, FieldType.BASE_DATA.getValue())) {
                filters.add(new QFilter("type", "=", FieldType.BASE_DATA.getValue()));
                MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();
                DynamicObject searchObjField = dynamicObject.getDynamicObject("searchobjfield");
                String fieldAlias = searchObjField.getString("fieldalias");
                String entityNumber = searchObjField.getString("entitynumber");
                String baseDataNum = AnalyseObjectUtil.parseFieldAliasGetBaseDataNum(entityNumber, fieldAlias, entityTypeUtil);
                filters.add(new QFilter("basedata", "=", baseDataNum));
            } else if (HRStringUtils.equals(fieldType, FieldType.NUMBER.getValue())) {
                filters.add(new QFilter("type", "=", FieldType.NUMBER.getValue()));
            } else if (HRStringUtils.equals(fieldType, FieldType.MONEY.getValue())) {
                filters.add(new QFilter("type", "=", "amount"));
            } else if (HRStringUtils.equals(fieldType, FieldType.DATETIME.getValue())) {
                filters.add(new QFilter("type", "=", "date"));
            }
            showParameter.setMultiSelect(false);
            showParameter.getListFilterParameter().setQFilters(filters);
        } else if (HRStringUtils.equals(fieldKey, "searchpage")) {
            Long pkValue = (Long) getModel().getDataEntity().getPkValue();
            ArrayList<Long> arrayList = Lists.newArrayListWithCapacity(16);
            DynamicObject[] allSearchScene = SearchSceneServiceHelp.getAllSearchScene();
            if(allSearchScene==null||allSearchScene.length==0){
                return ;
            }
            for (DynamicObject dynamicObject : allSearchScene) {
                DynamicObjectCollection searchPageDys = dynamicObject.getDynamicObjectCollection("searchpage");
                searchPageDys.forEach(searchPageDy -> arrayList.add(searchPageDy.getLong("fbasedataid.id")));
            }
            // An unsaved scene (null or zero key) has no pages of its own to keep available.
            if (pkValue != null && pkValue != 0) {
                DynamicObject searchSceneById = SearchSceneServiceHelp.getSearchSceneById(pkValue);
                DynamicObjectCollection dynamicObjectCollection = searchSceneById.getDynamicObjectCollection("searchpage");
                List<Long> collect = dynamicObjectCollection.stream().map(pageDy -> pageDy.getLong("fbasedataid.id")).collect(Collectors.toList());
                arrayList.removeAll(collect);
            }

            List<QFilter> filters = Lists.newArrayList();
            filters.add(new QFilter("id", "not in", arrayList));
            showParameter.getListFilterParameter().setQFilters(filters);
            showParameter.setCaption(ResManager.loadKDString("前端业务搜索页面", "SearchSceneEdit_15", "hrmp-hrss-formplugin"));
        }
    }


    /**
     * Collects the entry rows at the grid's selected indexes, in selection order.
     */
    private DynamicObjectCollection getChooseFieldEntry() {
        EntryGrid entryGrid = this.getControl("sceneentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection chooseDy = new DynamicObjectCollection();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sceneentryentity");
        for (int selectRow : selectRows) {
            chooseDy.add(entryEntity.get(selectRow));
        }
        return chooseDy;
    }

    /**
     * The field numbers of the selected rows, in the same order.
     */
    private ArrayList<String> getChooseFieldNumber() {
        DynamicObjectCollection chooseFieldEntry = getChooseFieldEntry();
        ArrayList<String> fields = Lists.newArrayListWithCapacity(16);
        for (DynamicObject dynamicObject : chooseFieldEntry) {
            String fieldNumber = dynamicObject.getString("fieldnumber");
            fields.add(fieldNumber);
        }
        return fields;
    }

    /**
     * Checking a tree node adds a scene row for it through the helper, passing node and parent ids
     * such as "field_5" under "entity_2"; unchecking removes the row for that node id.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        Boolean checked = treeNodeCheckEvent.getChecked();
        String nodeId = (String) treeNodeCheckEvent.getNodeId();
        String parentNodeId = (String) treeNodeCheckEvent.getParentNodeId();
        if (checked) {
            SearchSceneServiceHelp.addFieldEntry(getView(), nodeId, parentNodeId);
        } else {
            SearchSceneServiceHelp.deleteFieldEntry(getView(), nodeId);
        }
    }


}
