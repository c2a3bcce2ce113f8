/*
 * Takes the wizard payload a search-object edit form sends from the client, caches it, validates
 * it, and checks whether an already synchronised object has been edited. getAllData stores join
 * entities, entity relations and selected query fields in the page cache as JSON under
 * "joinEntities", "entityRelations" and "queryFields", then may trigger the "nextstep" or "save"
 * operation. validateFieldDefineData later reads those same cache keys. isDataChangedAndCancelSave
 * compares the "origin*" snapshots in the cache with the current values from the inherited getters
 * and opens a confirmation dialog. That dialog's close callback ends in
 * handleReStartDataSyncCloseCallBack, which sets "dataSyncIsConfirm" so the check is not repeated.
 */
package kd.hrmp.hrss.formplugin.web.search.searchobj.processor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.common.constants.search.searchobj.SearchObjectConstants;
import kd.hrmp.hrss.common.model.searchobj.SchObjEntityRelation;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;
import kd.hrmp.hrss.formplugin.web.search.searchobj.SearchObjectEdit;

/**
 * 业务对象处理类
 */
public class SearchObjDataProcessor extends SearchObjCommonProcessor implements SearchObjectConstants {
    /**
     * Shared helper for the "hrss_searchobject" entity; checkValueModify uses it to reload the
     * stored record by primary key.
     */
    private static final HRBaseServiceHelper SEARCH_OBJECT = new HRBaseServiceHelper("hrss_searchobject");

    public SearchObjDataProcessor(SearchObjectEdit plugin) {
        super(plugin);
    }

    /**
     * The event args are a JSON object with "entityNodes", "queryFields" and "operate" keys. All
     * three cache entries are written before any operation is invoked, so whatever that operation
     * reads from the page cache sees this payload rather than stale values.
     */
    public void getAllData(CustomEventArgs args) {
        Map<String, Object> dataMap = SerializationUtils.fromJsonString(args.getEventArgs(), Map.class);

        //业务对象实体
        Object entityNodes = dataMap.get("entityNodes");
        String joinEntitiesStr = SerializationUtils.toJsonString(entityNodes);
        this.getView().getPageCache().put("joinEntities", joinEntitiesStr);
        //业务对象实体关联关系
        List<SchObjEntityRelation> entityRelationBos = Lists.newArrayListWithCapacity(10);
        // When no entity JSON is present, the relation list stays empty, but it is still written
        // to the cache below.
        if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
            List<SchObjJoinEntity> queryEntityBos = JSON.parseArray(joinEntitiesStr, SchObjJoinEntity.class);
            // Each join entity contributes its embedded relation, and entities with no relation
            // are dropped. validateEntityRelation later matches these relations to entities by
            // alias, not by position.
            List<EntityRelationCommonBo> entityRelationCommonBos = queryEntityBos.stream().map(JoinEntityCommonBo::getEntityRelation).filter(Objects::nonNull).collect(Collectors.toList());
            entityRelationBos = reverseEntityRelationBos(entityRelationCommonBos);
        }
        this.getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelationBos));
        //查询字段数据
        Object queryFields = dataMap.get("queryFields");
        List<SchObjQueryField> queryFieldBos = getSelectedQueryFields(queryFields);
        this.getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFieldBos));
        //下一步，保存操作标志
        String operate = (String)dataMap.get("operate");
        // Any other "operate" value, or none, only refreshes the cache without running an
        // operation.
        if(HRStringUtils.equals(operate,"nextStep")){
            getView().invokeOperation("nextstep");
        }else if(HRStringUtils.equals(operate,"save")){
            getView().invokeOperation("save");
        }
    }


    /**
     * 公共实体关联关系bo转本服务的bo类
     */
    public List<SchObjEntityRelation> reverseEntityRelationBos(List<EntityRelationCommonBo> entityRelationBos) {
        // Converts by serialising to JSON and parsing into the target class, so only properties
        // whose JSON names match on both classes carry over. Anything else is silently dropped.
        return JSON.parseArray(SerializationUtils.toJsonString(entityRelationBos), SchObjEntityRelation.class);
    }

    /**
     * 实体依赖bo转公共bo类
     */
    public List<JoinEntityCommonBo> transferJoinEntityBos(List<SchObjJoinEntity> joinEntityBos) {
        // Same JSON round-trip as reverseEntityRelationBos, in the opposite direction.
        return JSON.parseArray(SerializationUtils.toJsonString(joinEntityBos), JoinEntityCommonBo.class);
    }

    /**
     * 查询字段依赖bo转公共bo类
     */
    public List<QueryFieldCommonBo> transferQueryFieldBos(List<SchObjQueryField> queryFieldBos) {
        // Same JSON round-trip, from this module's query-field class to the shared one.
        return JSON.parseArray(SerializationUtils.toJsonString(queryFieldBos), QueryFieldCommonBo.class);
    }

    /**
     * 实体依赖条件bo转公共bo类
     */
    public static List<EntityRelationCommonBo> transferEntityRelationBos(List<SchObjEntityRelation> entityRelationBos) {
        // Static, unlike the other converters, so it can be called without a processor instance.
        // It uses the same JSON round-trip.
        return JSON.parseArray(SerializationUtils.toJsonString(entityRelationBos), EntityRelationCommonBo.class);
    }

    /**
     * 校验编码值
     */
    public boolean validateNumber(String nextTab) {
        // Only leaving for the "definefield" tab enforces the rule; every other tab passes. The
        // pattern accepts letters, digits and underscores, so "emp_01" passes and "emp-01" fails.
        // The `*` quantifier also accepts an empty string.
        if (HRStringUtils.equals(nextTab, "definefield")) {
            String number = (String) getModel().getValue("number");
            return Pattern.matches("^[a-zA-Z0-9_]*$", number);
        }
        return true;
    }

    /**
     * 校验定义字段页面需要的数据是否符合条件
     *
     */
    public boolean validateFieldDefineData() {
        // Starts from empty lists so that a missing cache key is treated the same as "nothing
        // selected".
        List<SchObjJoinEntity> joinEntities = Collections.emptyList();
        List<SchObjEntityRelation> entityRelations = Collections.emptyList();
        String joinEntitiesStr = this.getView().getPageCache().get("joinEntities");
        String entityRelationsStr = this.getView().getPageCache().get("entityRelations");
        if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
            joinEntities = JSON.parseArray(joinEntitiesStr, SchObjJoinEntity.class);
        }
        if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
            entityRelations = JSON.parseArray(entityRelationsStr, SchObjEntityRelation.class);
        }
        // Checks run in a fixed order: entities present, then relations, then query fields. Only
        // the first failure's tip is shown before returning false.
        if (HRStringUtils.isEmpty(joinEntitiesStr) || joinEntities.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择业务对象后重试。", "SearchObjDataProcessor_1", "hrmp-hrss-formplugin", new Object[0]));
            return false;
        }
        if (!validateEntityRelation(joinEntities, entityRelations)) {
            return false;
        }
        return validateFields();
    }


    /**
     * 业务对象已同步过数据且第二页数据有修改时弹出确认框，返回是否修改过
     */
    public boolean isDataChangedAndCancelSave() {
        // Once the user has answered the dialog, the handler stores "true" here, so later calls
        // return false without prompting again.
        String dataSyncIsConfirm = getView().getPageCache().get("dataSyncIsConfirm");
        if (HRStringUtils.equals(dataSyncIsConfirm, "true")) {
            return false;
        }
        String originJoinEntitiesStr = this.getView().getPageCache().get("originJoinEntities");
        Long searchObjId = (Long) getModel().getValue("id");
        // A new record (id null or 0) or one with no original entity snapshot has nothing to
        // compare against.
        if (HRStringUtils.isEmpty(originJoinEntitiesStr) || searchObjId == null || searchObjId == 0L) {
            return false;
        }
        HRBaseServiceHelper syncSchemeHelper = new HRBaseServiceHelper("hrss_essyncscheme");
        // Looks up the sync scheme that references this search object; if there is none, no prompt
        // is needed.
        DynamicObject synSchemeDy = syncSchemeHelper.queryOriginalOne("id", new QFilter[]{new QFilter("searchobj", "=", searchObjId)});
        if (synSchemeDy == null) {
            return false;
        }
        // Queries the same "hrss_essyncscheme" entity again, this time asking whether the scheme
        // found above has an "essynstatus" of "2" or "3".
        HRBaseServiceHelper synRecordHelper = new HRBaseServiceHelper("hrss_essyncscheme");
        List<String> synStatusList = Stream.of(new String[]{"2", "3"}).collect(Collectors.toList());
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", synSchemeDy.getLong("id")),
                new QFilter("essynstatus", "in", synStatusList)};
        if (!synRecordHelper.isExists(qFilters)) {
            return false;
        }
        // The method returns true only in the case where the confirmation dialog has just been
        // shown.
        boolean isChanged = this.checkSecondStepIsChange();
        if (isChanged) {
            this.showConfirmReStartDataSyncPage();
        }
        return isChanged;
    }

    /**
     * 判断下第二页数据是否变化
     * -1查询字段数量变化
     * -2查询实体数量变化
     * -3变化实体标识、信息发生变化
     * -4实体关联变化、关联关系信息变化
     *
     */
    private boolean checkSecondStepIsChange() {
        // When reached from isDataChangedAndCancelSave, "originJoinEntities" is already known to
        // be non-empty. Relation and field snapshots fall back to empty lists when absent.
        String originJoinEntitiesStr = this.getView().getPageCache().get("originJoinEntities");
        String originQueryFieldsStr = this.getView().getPageCache().get("originQueryFields");
        String originEntityRelationsStr = this.getView().getPageCache().get("originEntityRelations");
        List<SchObjJoinEntity> originJoinEntities = JSON.parseArray(originJoinEntitiesStr, SchObjJoinEntity.class);
        List<SchObjEntityRelation> originEntityRelations = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isNotEmpty(originEntityRelationsStr)) {
            originEntityRelations = JSON.parseArray(originEntityRelationsStr, SchObjEntityRelation.class);
        }
        List<SchObjQueryField> originQueryFields = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isNotEmpty(originQueryFieldsStr)) {
            originQueryFields = JSON.parseArray(originQueryFieldsStr, SchObjQueryField.class);
        }
        List<SchObjJoinEntity> currentJoinEntities = this.getAllJoinEntity();
        List<SchObjEntityRelation> currentEntityRelations = this.getEntityRelations();
        List<SchObjQueryField> currentQueryFields = this.getQueryFields();
        // All three comparisons run before the results are combined. Note that isQueryFieldChanged
        // removes entries from both query-field lists it receives.
        boolean isJoinEntityChanged = this.isJoinEntityChanged(originJoinEntities, currentJoinEntities);
        boolean isQueryFieldChanged = this.isQueryFieldChanged(originQueryFields, currentQueryFields);
        boolean isEntityRelationChanged = this.isEntityRelationChanged(originEntityRelations, currentEntityRelations);
        // Records that the comparison has run and what it found. checkValueModify skips re-running
        // it when "searchObjSecondIsCheck" is "true".
        getView().getPageCache().put("searchObjSecondIsCheck", "true");
        boolean isChanged = isJoinEntityChanged || isQueryFieldChanged || isEntityRelationChanged;
        getView().getPageCache().put("searchObjSecondChange", isChanged ? "true" : "false");
        return isChanged;
    }

    /**
     * 校验是否修改过值，用以控制提示
     */
    public void checkValueModify() {
        // Compares the form's first- and third-step values with the stored record. On the first
        // difference it writes "true" to "searchObjFirThrChange" and stops. An unsaved record,
        // with primary key 0, is skipped.
        DynamicObject searchObj = getModel().getDataEntity();
        long id = (long)searchObj.getPkValue();
        if(id == 0){
            return;
        }
        //是否系统内置数据
        String isPreset = searchObj.getString("issyspreset");
        // Comparison continues only when "issyspreset" is neither "false" nor "0". For any other
        // record the flag is never set here.
        if(!"false".equals(isPreset) && !"0".equals(isPreset)){

            DynamicObject searchObjFromDb = SEARCH_OBJECT.queryOne(id);

            //校验编码
            if(!searchObj.getString("number").equals(searchObjFromDb.getString("number"))){

                getView().getPageCache().put("searchObjFirThrChange", "true");
                return ;
            }
            //校验名称
            if(!searchObj.getString("name").equals(searchObjFromDb.getString("name"))){

                getView().getPageCache().put("searchObjFirThrChange", "true");
                return ;
            }
            //校验云
            if(!searchObj.getDynamicObject("cloud").getString("id").equals(searchObjFromDb.getDynamicObject("cloud").getString("id"))){

                getView().getPageCache().put("searchObjFirThrChange", "true");
                return ;
            }
            //校验业务对象描述
            if(!searchObj.getString("description").equals(searchObjFromDb.getString("description"))){

                getView().getPageCache().put("searchObjFirThrChange", "true");
                return ;
            }

            //校验第二页是否变过值
            String secStepCheck = getView().getPageCache().get("searchObjSecondIsCheck");
            if(!"true".equals(secStepCheck)){
                checkSecondStepIsChange();
            }

            //校验第三页数据
            String conditionCur = searchObj.getString("datafilter");
            String conditionFromDb = searchObjFromDb.getString("datafilter");
            // There are three cases. Both filters empty means unchanged; exactly one empty means
            // changed; both non-empty are parsed and re-serialised before comparing.
            if(StringUtils.isEmpty(conditionCur) && StringUtils.isEmpty(conditionFromDb)){
                return;
            }else if(!StringUtils.isEmpty(conditionCur) && StringUtils.isEmpty(conditionFromDb)
                   || StringUtils.isEmpty(conditionCur) && !StringUtils.isEmpty(conditionFromDb) ){
                getView().getPageCache().put("searchObjFirThrChange", "true");
                return ;
            }else{
                // Parsing and re-serialising normalises both texts, so filters that differ only in
                // JSON layout, such as spacing or key order, are not reported as changed.
                RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(conditionCur, RuleConditionInfo.class);
                RuleConditionInfo conditionInfoFromDb = SerializationUtils.fromJsonString(conditionFromDb, RuleConditionInfo.class);

                String conditionStr = SerializationUtils.toJsonString(conditionInfo);
                String conditionStrDb = SerializationUtils.toJsonString(conditionInfoFromDb);

                if(!conditionStr.equals(conditionStrDb)){
                    getView().getPageCache().put("searchObjFirThrChange", "true");
                }

            }
        }
    }

    /**
     * 业务对象修改后确认弹窗关闭后的处理逻辑
     */
    public void handleReStartDataSyncCloseCallBack(String operateKey) {
        // "nosync" and "syncdata" both mark the dialog as confirmed and invoke save. "syncdata"
        // also opens the sync-scheme list in a new main tab. Any other key only hides the loading
        // mask and leaves the flag unset, so the next check prompts again.
        getView().hideLoading();
        if (HRStringUtils.equals(operateKey, "nosync")) {
            getView().getPageCache().put("dataSyncIsConfirm", "true");
            getView().invokeOperation("save");
        }else if(HRStringUtils.equals(operateKey, "syncdata")) {
            getView().getPageCache().put("dataSyncIsConfirm", "true");
            getView().invokeOperation("save");
            // 跳转到数据同步界面
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("hrss_essyncscheme");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }
    }

    /**
     * 业务对象修改过后弹出显示框
     */
    private void showConfirmReStartDataSyncPage() {
        // Opens the modal dialog. Its close event reaches the plugin under the action id
        // "showConfirmReStartDataSync".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrss_confirmdatasync");
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.Modal);
        parameter.setOpenStyle(style);
        parameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "showConfirmReStartDataSync"));
        getView().showForm(parameter);
    }

    /**
     * 业务对象依赖实体是否发生变化
     */
    private boolean isJoinEntityChanged(List<SchObjJoinEntity> originJoinEntities, List<SchObjJoinEntity> currentJoinEntities) {
        // Comparison is positional with equals, so the same entities in a different order count as
        // a change.
        if (originJoinEntities.size() != currentJoinEntities.size()) {
            return true;
        }
        for (int i = 0; i < originJoinEntities.size(); i++) {
            SchObjJoinEntity origin = originJoinEntities.get(i);
            SchObjJoinEntity current = currentJoinEntities.get(i);
            if (!origin.equals(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查询字段是否变化
     */
    private boolean isQueryFieldChanged(List<SchObjQueryField> originQueryFields, List<SchObjQueryField> currentQueryFields) {
        // Aliases ending in ".id", such as "org.id", are removed from both lists before comparing,
        // so they never count as a change. The removal mutates the caller's lists.
        originQueryFields.removeIf(field -> field.getFieldAlias().endsWith(".id"));
        currentQueryFields.removeIf(field -> field.getFieldAlias().endsWith(".id"));
        if (originQueryFields.size() != currentQueryFields.size()) {
            return true;
        }
        // Matching is by alias, so order does not matter here. An origin alias missing from the
        // current list gives null, equals fails, and a change is reported.
        Map<String, SchObjQueryField> currentFieldMap = currentQueryFields.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, Function.identity()));
        for (SchObjQueryField origin : originQueryFields) {
            SchObjQueryField current = currentFieldMap.get(origin.getFieldAlias());
            if (!origin.equals(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 实体关联关系及其关联条件是否发生变化
     */
    private boolean isEntityRelationChanged(List<SchObjEntityRelation> originEntityRelations, List<SchObjEntityRelation> currentEntityRelations) {
        // Relations are compared by position, and then each pair's conditions are compared by
        // position as well. Extra, missing or reordered conditions all count as changes.
        if (originEntityRelations.size() != currentEntityRelations.size()) {
            return true;
        }
        for (int i = 0; i < originEntityRelations.size(); i++) {

            SchObjEntityRelation origin = originEntityRelations.get(i);
            SchObjEntityRelation current = currentEntityRelations.get(i);
            if (!origin.equals(current)) {
                return true;
            }

            List<JoinConditionBo> originConditions = origin.getConditions();
            List<JoinConditionBo> currentConditions = current.getConditions();
            if (originConditions.size() != currentConditions.size()) {
                return true;
            }
            for (int j = 0; j < originConditions.size(); j++) {
                JoinConditionBo originCondition = originConditions.get(j);
                JoinConditionBo currentCondition = currentConditions.get(j);
                if (!originCondition.equals(currentCondition)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Reads the query fields cached by getAllData; an absent or empty list fails with a tip.
     */
    private boolean validateFields() {
        String queryFieldsStr = getView().getPageCache().get("queryFields");
        List<SchObjQueryField> queryFields = Collections.emptyList();
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, SchObjQueryField.class);
        }
        if (queryFields.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请勾选字段后重试。", "SearchObjDataProcessor_2", "hrmp-hrss-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Every join entity except the one typed "main" needs a relation with a non-empty entityAlias
     * whose joinEntityAlias equals the entity's alias. Otherwise the "relation not set" tip is
     * shown.
     */
    private boolean validateEntityRelation(List<SchObjJoinEntity> joinEntities, List<SchObjEntityRelation> entityRelations) {
        for (SchObjJoinEntity joinEntity : joinEntities) {
            if (HRStringUtils.equals(joinEntity.getType(), "main"))
                continue;

            Optional<SchObjEntityRelation> relationOptional = entityRelations.stream().filter(
                    relation -> relation != null && HRStringUtils.isNotEmpty(relation.getEntityAlias())
                            && HRStringUtils.equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias())).findAny();

            boolean noSet = false;
            if (relationOptional.isPresent()) {
                // A join type of "none" counts as no relation. The condition check still runs
                // first, though. So "none" with no conditions shows the "conditions not set" tip,
                // while "none" with conditions shows the "relation not set" tip.
                if(HRStringUtils.equals(relationOptional.get().getJoinType(),"none")){
                    noSet = true;
                }
                EntityRelationCommonBo relation = relationOptional.get();
                List<JoinConditionBo> condition = relation.getConditions();
                // A relation with a null or empty condition list, or a blank join type, fails here
                // before the noSet check is reached.
                if(condition == null || condition.isEmpty() || HRStringUtils.isEmpty(relation.getJoinType())){
                    getView().showTipNotification(ResManager.loadKDString("存在业务对象未设置关联关系条件，请操作后重试。", "SearchObjDataProcessor_3", "hrmp-hrss-formplugin", new Object[0]));
                    return false;
                }
            }else{
                noSet = true;
            }
            if(noSet){
                getView().showTipNotification(ResManager.loadKDString("存在业务对象未设置关联关系，请操作后重试。", "SearchObjDataProcessor_4", "hrmp-hrss-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }


}
