/*
 * Loads a search object's join entities, query fields and entity relations, then uses them to set
 * up the edit page's data-filter control and its entity/field custom control. initData queries the
 * three lists by the record id, attaches each relation to its join entity, and serializes every
 * list into the page cache twice: once under a working key and once under an "origin" key.
 * initDataFilter and initCustomControl read only the working keys, so initData must run first.
 * initDataFilter also reads the "pageStatus" entry, which getPageStatus writes while
 * initCustomControl assembles its data. initCustomControl finishes by setting the "initCompleted"
 * flag.
 */
package kd.hrmp.hrss.formplugin.web.search.searchobj.processor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.ruleengine.utils.RuleUtil;
import kd.hr.hbp.business.service.labelandreport.AnobjFilterUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.SearchSceneServiceHelp;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.common.constants.search.searchobj.SearchObjectConstants;
import kd.hrmp.hrss.common.model.searchobj.SchObjEntityRelation;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;
import kd.hrmp.hrss.formplugin.web.search.searchobj.SearchObjectEdit;

public class SearchObjInitProcessor extends SearchObjCommonProcessor implements SearchObjectConstants {

    /**
     * Turns the cached join entities and query fields into the bean types that
     * FieldDefineService.getEntityAllFields takes.
     */
    private final SearchObjDataProcessor dataProcessor;

    public SearchObjInitProcessor(SearchObjectEdit plugin) {
        super(plugin);
        dataProcessor = new SearchObjDataProcessor(plugin);
    }

    /**
     *  获取数据，设置到缓存中
     */
    public void initData() {
        // The record's "id" is the search object key, and each of the three queries below is keyed
        // by it.
        SearchObjectService service = SearchObjectService.getInstance();

        Long id = (Long) getModel().getValue("id");
        // 主表、主实体，关联子实体
        List<SchObjJoinEntity> joinEntities = service.queryAndAssembleJoinEntities(id);
        // 设置目标主对象
        SearchObjectService.getInstance().setTargetMainObject(joinEntities);
        // 查询实体字段
        List<SchObjQueryField> queryFields = service.queryAndAssembleQueryFields(id);
        // 实体间关联关系
        List<SchObjEntityRelation> entityRelations = service.queryAndAssembleEntityRelations(id);
        // 将关联关系设置到业务对象关联实体项中
        for (SchObjEntityRelation entityRelation : entityRelations) {
            // Each relation goes to the first join entity whose alias equals the relation's join
            // alias. With aliases "a" and "b" and a relation whose join alias is "b", only "b"
            // gets it. A relation with no matching alias is left unattached.
            joinEntities.stream()
                    .filter(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityRelation.getJoinEntityAlias()))
                    .findAny()
                    .ifPresent(entityBo -> entityBo.setEntityRelation(entityRelation));
        }
        // Both copies hold the lists as loaded. Later steps on this page read only the working
        // keys (without the "origin" prefix).
        getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
        getView().getPageCache().put("originJoinEntities", SerializationUtils.toJsonString(joinEntities));
        getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
        getView().getPageCache().put("originQueryFields", SerializationUtils.toJsonString(queryFields));
        getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelations));
        getView().getPageCache().put("originEntityRelations", SerializationUtils.toJsonString(entityRelations));
    }

    /**
     * !! 注意，此方法需要在{@link SearchObjInitProcessor#initData()}后被调用
     * 初始化数据过滤组件，并只读状态处理。
     */
    public void initDataFilter() {
        // 构造数据过滤组件的参数数据
        String queryFields = getView().getPageCache().get("queryFields");
        // If the field list was never cached or is empty, the filter control keeps its current
        // state.
        if (HRStringUtils.isEmpty(queryFields)) {
            return;
        }

        List<QueryFieldCommonBo> queryFieldBos = JSON.parseArray(queryFields, QueryFieldCommonBo.class);
        List<Map<String, String>> inputMap = AnobjFilterUtil.getParamList(queryFieldBos);
        // An empty parameter list means no query field can be filtered on, so nothing is sent to
        // the control.
        if (inputMap.isEmpty()) {
            return; // 数据过滤组件不需要做回显逻辑
        }

        // 初始化数据过滤组件数据
        String value = (String) getModel().getValue("datafilter");
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(4);
        data.put("param", inputMap);
        // The saved condition is upgraded to the newest format once. The same value is then both
        // sent to the front end and set on the plugin's HR filter, so the two agree. The
        // "onlyUpdateWeb" flag is added only in this case.
        if (StringUtils.isNotEmpty(value)) {
            // 将过滤条件转换为最新格式
            value = RuleUtil.getNewestConditionValue(value);
            data.put("value", value);// 已保存的过滤参数，回显到模型
            getPlugin().getHRFilter().setValue(value);
            data.put("onlyUpdateWeb",
                    "true");// 仅更新前端展示
        }

        // 自定义单据状态
        String pageState = getView().getPageCache().get("pageStatus");
        // Locale.ROOT gives the same lowercase text on every server locale, so "VIEW" becomes
        // "view".
        data.put("pageState", pageState.toLowerCase(Locale.ROOT));
        getPlugin().getHRFilter().updateControlData(data);
    }

    /**
     *  初始化自定义控件
     */
    public void initCustomControl() {
        // 初始化参数默认值
        List<SchObjJoinEntity> joinEntities = Collections.emptyList();
        // A new, unsaved object keeps these empty defaults, so the control receives empty entity,
        // relation, field and selection lists.
        List<SchObjQueryField> queryFields = Collections.emptyList();
        List<SchObjEntityRelation> entityRelations = Collections.emptyList();
        List<FieldTreeNode> entityAllFields = Lists.newArrayListWithCapacity(10);
        // 从缓存中获取各个参数的数据
        String joinEntitiesStr = getView().getPageCache().get("joinEntities");
        String queryFieldsStr = getView().getPageCache().get("queryFields");
        String entityRelationsStr = getView().getPageCache().get("entityRelations");
        List<String> selectedFieldKeys = Lists.newArrayListWithCapacity(10);
        // getFromDatabase is true only for a record loaded from storage, and only then are the
        // cached lists parsed and the field tree built.
        if (getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            // 当前页面为已经存在的业务对象详情页
            if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
                joinEntities = JSON.parseArray(joinEntitiesStr, SchObjJoinEntity.class);
            }
            if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
                queryFields = JSON.parseArray(queryFieldsStr, SchObjQueryField.class);
                // Id fields of real entities are left out of the selection, while those of virtual
                // entities stay. For example, "dept.id" is dropped for a real entity, and
                // "dept.name" is always kept.
                queryFields.stream()
                        .filter(queryField -> queryField.isVirtualEntityField() || !queryField.getFieldAlias().endsWith(".id"))//排除非虚拟实体的id字段
                        .forEach(queryField -> selectedFieldKeys.add(queryField.getFieldAlias()));
            }
            if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
                entityRelations = JSON.parseArray(entityRelationsStr, SchObjEntityRelation.class);
            }
            // 所有字段
            FieldDefineService service = new FieldDefineService();
            service.setSetComplexType(false);
            // Field aliases already used by search scenes of this object are passed, together with
            // the converted entities and fields, to build the full field tree.
            Set<String> refFieldAliasList = SearchSceneServiceHelp.queryUsedField((Long) getModel().getValue("id"));
            entityAllFields = service.getEntityAllFields(dataProcessor.transferJoinEntityBos(joinEntities), dataProcessor.transferQueryFieldBos(queryFields), refFieldAliasList);
            // The built field tree is also stored in the cache for later use by the page.
            setAllFieldsToCache(entityAllFields);
        }
        // 数据云、所有实体
        FieldDefineService fieldDefineService = new FieldDefineService();
        // The data-source tree is fetched for both new and existing objects. assembleData also
        // derives the entity list from it.
        List<DataSourceCloudBo> dataSourceCloudBos = fieldDefineService.getDataSourceTree();
        // 为自定义控件赋值
        Map<String, Object> dataMap = assembleData(dataSourceCloudBos, joinEntities, entityRelations, entityAllFields, selectedFieldKeys);
        CustomControl customcontrol = getView().getControl("customcontrolap");
        customcontrol.setData(dataMap);
        // 标识当前参数赋值是否完成
        getView().getPageCache().put("initCompleted", "1");
    }

    /**
     * 组装自定义控件需要设置的实体的map对象
     *
     * @param clouds 所有云
     * @param joinEntities 对象项
     * @param entityRelations 实体关联关系
     * @param entityAllFields 所有字段
     * @param selectedFields 已选择字段
     * @return 自定义控件需要设置的实体的map
     */
    private Map<String, Object> assembleData(List<DataSourceCloudBo> clouds,
                                             List<SchObjJoinEntity> joinEntities,
                                             List<SchObjEntityRelation> entityRelations,
                                             List<FieldTreeNode> entityAllFields,
                                             List<String> selectedFields) {
        // 将关联关系设置到业务对象关联实体项中
        for (SchObjJoinEntity joinEntity : joinEntities) {
            // Only join entities of type "sub" get a relation reattached here. The first relation
            // whose join alias matches is used.
            if (HRStringUtils.equals(joinEntity.getType(), "sub")) {
                entityRelations.stream()
                        .filter(relation -> HRStringUtils.equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias()))
                        .findAny()
                        .ifPresent(joinEntity::setEntityRelation);
            }
        }
        // 组装参数数据
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        // Besides returning the status, this call writes "pageStatus" to the cache, and
        // initDataFilter reads that entry.
        String statusParam = this.getPageStatus();
        dataMap.put("status", statusParam);
        dataMap.put("entityNodes", joinEntities);
        dataMap.put("clouds", clouds);
        // In view status, every node of the field tree, children included, is disabled so no field
        // can be changed.
        if (HRStringUtils.equals(statusParam, OperationStatus.VIEW.toString())) {
            // 设置所有已选字段为不可编辑
            entityAllFields.forEach(this::disableFieldTreeNode);
        }
        dataMap.put("fieldTreeNode", entityAllFields);
        List<String> dataFilterRefFieldAlias = getDataFilterRefFieldAlias();
        dataMap.put("filterFieldAliasList", dataFilterRefFieldAlias);
        dataMap.put("selectedFieldKeys", selectedFields);
        dataMap.put("method", "init");
        dataMap.put("isReport", Boolean.FALSE);
        FieldDefineService fieldDefineService = new FieldDefineService();
        // The entity list is derived from the same clouds list that is sent under "clouds".
        dataMap.put("entities", fieldDefineService.getAllEntities(clouds));
        dataMap.put("dataSource", "business");
        return dataMap;
    }

    /**
     * 递归设置子节点的不可选状态
     *
     * @param node 树的根节点
     */
    private void disableFieldTreeNode(FieldTreeNode node) {
        // The node is disabled before its children. A null child list ends the recursion, so the
        // depth equals the tree depth.
        node.setDisabled(Boolean.TRUE);
        if (node.getChildren() != null) {
            for (FieldTreeNode child : node.getChildren()) {
                disableFieldTreeNode(child);
            }
        }
    }

    private String getPageStatus() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String statusParam = status.toString();
        // When audit is on for this entity, any data status other than "A" forces view mode. For
        // example, a form opened in EDIT with status "C" yields "VIEW". Without audit, the form's
        // own status is used unchanged.
        boolean audit = HRBaseDataConfigUtil.getAudit(getView().getEntityId());
        if (audit) {
            String dataStatus = (String) getModel().getValue("status");
            if (!HRStringUtils.equals(dataStatus, "A")) {
                statusParam = OperationStatus.VIEW.toString();
            }
        }
        getView().getPageCache().put("pageStatus", statusParam);
        return statusParam;
    }
}
