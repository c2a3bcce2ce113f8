/*
 * Handles entity events from a search-object designer page: adding a dragged entity, deleting an
 * entity with its descendants, editing a join relation and marking search targets. State lives in
 * the view's page cache as JSON under keys such as joinEntities, allFieldTreeNodes and
 * deleteEntityInfo. Each handler reads a cached list, changes it and writes it back. Results reach
 * the front end as a map set on the customcontrolap control, whose method entry names the update.
 * Deletion runs in two steps: delEntity validates and caches the target, and
 * deleteEntityCustomEvent then reads that cache to remove it.
 */
package kd.hrmp.hrss.formplugin.web.search.searchobj.processor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.SearchSceneServiceHelp;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.common.model.searchobj.SchObjEntityRelation;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;
import kd.hrmp.hrss.formplugin.web.search.searchobj.SearchObjectEdit;

/**
 * 处理实体拖动
 *
 */
public class SearchObjEntityProcessor extends SearchObjCommonProcessor {

    public SearchObjEntityProcessor(SearchObjectEdit plugin) {
        super(plugin);
    }

    /**
     * 删除实体
     *
     * @param args 删除实体实体信息
     */
    public void delEntity(CustomEventArgs args) {
        // The event payload is a JSON object. Only its entityInfo member is used: it is
        // re-serialized and parsed into the entity object.
        Map<String, Object> dataMap = SerializationUtils.fromJsonString(args.getEventArgs(), Map.class);
        Object entityInfo = dataMap.get("entityInfo");
        String entityInfoStr = SerializationUtils.toJsonString(entityInfo);
        SchObjJoinEntity delJoinEntityBo = JSON.parseObject(entityInfoStr, SchObjJoinEntity.class);
        List<SchObjJoinEntity> allJoinEntity = getAllJoinEntity();
        // The list starts with the entity itself, so validation checks it even when it has no
        // descendants.
        List<SchObjJoinEntity> delEntityAndSubEntityList = Lists.newArrayListWithCapacity(10);
        delEntityAndSubEntityList.add(delJoinEntityBo);

        // 如果待删除的实体是子实体，则还需要删除所有子实体
        if (HRStringUtils.equals(delJoinEntityBo.getType(), "sub")) {
            // Descendants are matched by long number plus '!'. For example, deleting 0!1 also
            // takes 0!1!0 and 0!1!2, but not 0!10.
            String longNumber = delJoinEntityBo.getLongNumber();
            delEntityAndSubEntityList.addAll(allJoinEntity.stream()
                    .filter(entityBo -> entityBo.getLongNumber() != null && entityBo.getLongNumber().startsWith(longNumber + "!"))
                    .collect(Collectors.toList()));
        }
        // 如果删除后字段会导致查询字段数据丢失，搜索场景或数据过滤引用时，则提示不允许删除
        if (!validateDelEntity(delJoinEntityBo, delEntityAndSubEntityList)) {
            return;
        }
        // This is cached before branching because deleteEntityCustomEvent reads the target from
        // this key rather than from a parameter.
        getView().getPageCache().put("deleteEntityInfo", entityInfoStr);
        // Deleting the main entity wipes the whole configuration. It goes through a confirm box
        // whose callback id deleteMainEntity is sent to the plugin. Sub-entities are removed at
        // once.
        if (HRStringUtils.equals("main", delJoinEntityBo.getType())) {
            ConfirmCallBackListener deleteMainEntityConfirmListener =
                    new ConfirmCallBackListener("deleteMainEntity", getPlugin());
            getView().showConfirm(
                    ResManager.loadKDString("删除该对象后，将清空所有配置，确定删除吗？", "SearchObjEntityProcessor_1",
                            "hrmp-hrss-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, deleteMainEntityConfirmListener);
        } else {
            deleteEntityCustomEvent();
        }
    }

    /**
     * 如果删除后字段会导致查询字段数据丢失，搜索场景或数据过滤引用时，则提示不允许删除
     */
    private boolean validateDelEntity(SchObjJoinEntity delJoinEntityBo, List<SchObjJoinEntity> delEntityAndSubEntityList) {
        // Returns false after showing a tip for the first blocking reference. Scene references are
        // queried only for a saved object. With a null or zero id both sets stay empty, so only
        // data-filter references can block.
        Long id = (Long) getModel().getValue("id");
        Set<String> refFieldAliasList = Sets.newHashSetWithExpectedSize(16);
        Set<String> refEntityAliasList = Sets.newHashSetWithExpectedSize(16);
        if (id != null && id != 0) {
            refFieldAliasList = SearchSceneServiceHelp.queryUsedField(id);
            refEntityAliasList = SearchSceneServiceHelp.queryUsedEntity(id);
        }

        List<String> dataFilterRefFieldAlias = getDataFilterRefFieldAlias();

        // For the main entity, any referenced field blocks deletion, since all fields go with it.
        // For a sub-entity, only references into it or its descendants count.
        if (HRStringUtils.equals(delJoinEntityBo.getType(), "main")) {
            if (!refFieldAliasList.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("搜索对象下有字段被搜索场景引用，请先取消引用关系，再删除。", "SearchObjEntityProcessor_2",
                        "hrmp-hrss-formplugin", new Object[0]));
                return false;
            }
            if (!dataFilterRefFieldAlias.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("搜索对象下有字段被数据过滤引用，请先取消引用关系，再删除。", "SearchObjEntityProcessor_3",
                        "hrmp-hrss-formplugin", new Object[0]));
                return false;
            }
        } else {
            for (SchObjJoinEntity joinEntityBo : delEntityAndSubEntityList) {
                // A scene may reference the entity alias itself as well as its fields, so both
                // checks are needed.
                if (isEntityRef(joinEntityBo, refFieldAliasList) || refEntityAliasList.contains(joinEntityBo.getEntityAlias())) {
                    getView().showTipNotification(ResManager.loadKDString("搜索对象下有字段被搜索场景引用，请先取消引用关系，再删除。", "SearchObjEntityProcessor_2",
                            "hrmp-hrss-formplugin", new Object[0]));
                    return false;
                }
                if (isEntityRef(joinEntityBo, dataFilterRefFieldAlias)) {
                    getView()
                            .showTipNotification(ResManager.loadKDString("该实体或子实体下有字段被数据过滤引用，请先取消引用关系，再删除。",
                                    "SearchObjEntityProcessor_5", "hrmp-hrss-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Maps each referenced field alias to its entity by the text before the first dot, using the
     * cached query fields. For example, a referenced alias e2.name yields e2, so entity e2 is in
     * use. Referenced aliases absent from queryFields are ignored. An empty cache or an empty
     * alias set means no reference.
     */
    private boolean isEntityRef(SchObjJoinEntity delJoinEntityBo, Collection<String> refAlias) {
        String queryFieldsStr = getView().getPageCache().get("queryFields");
        if (HRStringUtils.isEmpty(queryFieldsStr) || refAlias.isEmpty()) {
            return false;
        }
        List<SchObjQueryField> queryFieldBos = JSON.parseArray(queryFieldsStr, SchObjQueryField.class);
        Set<String> entityNums = queryFieldBos.stream().filter(field -> refAlias.contains(field.getFieldAlias()))
                .map(field -> field.getFieldAlias().split("\\.")[0]).collect(Collectors.toSet());
        return entityNums.contains(delJoinEntityBo.getEntityAlias());
    }

    /**
     * 点击关联关系
     */
    public void clickRelevance(CustomEventArgs args) {
        // The raw relation JSON from the event is passed through to the relation form unchanged.
        String entityRelationBoStr = args.getEventArgs();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_setentityrelation");
        String pageState = getView().getPageCache().get("pageStatus");
        // The relation form opens read-only only when the cached page status is VIEW; otherwise it
        // keeps its default status.
        if (HRStringUtils.equals(pageState, OperationStatus.VIEW.toString())) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback uses the form id as its action id, so the plugin can match it when
        // the modal closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "hbp_setentityrelation"));
        formShowParameter.setCustomParam("relation", entityRelationBoStr);
        // The first cached join entity is sent as the main entity alias.
        formShowParameter.setCustomParam("mainEntityAlias", getAllJoinEntity().get(0).getEntityAlias());
        formShowParameter.setCustomParam("hideJoinType", "right");
        formShowParameter.setCustomParam("pageStatus", pageState.toLowerCase(Locale.ROOT));
        getView().showForm(formShowParameter);
    }

    /**
     * 拖动实体后，需要添加实体并且更新字段树
     */
    public void dragEntity(CustomEventArgs args) {
        /*
          1.更新缓存的实体列表
          2.更新缓存的字段树
          3.通过customEvent的方式更新字段树和实体树窗口
         */
        SchObjJoinEntity addJoinEntity = SerializationUtils.fromJsonString(args.getEventArgs(), SchObjJoinEntity.class);

        // 设置是否时搜索对象主实体
        boolean targetMainObject = SearchObjectService.getInstance().isTargetMainObject(addJoinEntity.getEntityNumber());
        addJoinEntity.setTargetObjMainEntity(targetMainObject);
        // The entity is appended to the joinEntities cache before the parent lookup below, which
        // reads that cache again.
        addJoinEntity(addJoinEntity);
        // The field node is built for the new entity only.
        FieldTreeNode fieldTreeNode =
                addEntityFields(addJoinEntity.getEntityAlias(), addJoinEntity.getEntityNumber(), addJoinEntity.getType());

        if (HRStringUtils.equals(addJoinEntity.getType(), "sub")) {
            // 创建父子关系，在主缓存里面更新创建父子关系
            SchObjEntityRelation relationBo = new SchObjEntityRelation();
            // 获取左实体
            String parentLongNumber = addJoinEntity.getParentLongNumber();
            // 根据左实体从缓存中获取左实体Bo对象
            Optional<SchObjJoinEntity> entityBoByLongNumber = getEntityBoByLongNumber(parentLongNumber);
            // If no cached entity has the parent long number, the relation is left without a left
            // side.
            entityBoByLongNumber.ifPresent(leftEntity -> {
                // 从Bo对象中提取左表对象，并设置进关系对象中去
                relationBo.setEntityNumber(leftEntity.getEntityNumber());
                relationBo.setEntityAlias(leftEntity.getEntityAlias());
            });

            // The parent-child link between an entity and its sub-entity is stored with join type
            // none.
            relationBo.setJoinType("none");
            relationBo.setJoinEntityNumber(addJoinEntity.getEntityNumber());
            relationBo.setJoinEntityAlias(addJoinEntity.getEntityAlias());
            addJoinEntity.setEntityRelation(relationBo);
            // This step is needed because the cached copy of the new entity was written before its
            // relation was set. It writes the relation into joinEntities.
            updateEntityRelationCache(relationBo);
        }
        // 只更新拖动的实体字段
        List<FieldTreeNode> fieldTreeNodes = Lists.newArrayListWithCapacity(10);
        fieldTreeNodes.add(fieldTreeNode);
        // Only the new node is passed, so only the dragged entity's fields are added to the cached
        // field tree.
        setAllFieldsToCache(fieldTreeNodes);
        CustomControl customcontrol = getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("fieldTreeNode", fieldTreeNode);
        dataMap.put("entityNode", addJoinEntity);
        // The front end receives the new entity, its field node and an empty key selection under
        // method addEntity.
        dataMap.put("selectedFieldKeys", Collections.EMPTY_LIST);
        dataMap.put("method", "addEntity");
        customcontrol.setData(dataMap);
    }

    /**
     * Removes the entity recorded under deleteEntityInfo, so delEntity must have cached it first.
     * For a sub-entity, it drops the entity and its descendants, closes the gap in sibling
     * numbering and prunes their field nodes. For the main entity, it clears all entities, field
     * nodes and relations. The remaining list is recached and sent with method confirmDelete.
     */
    public void deleteEntityCustomEvent() {
        CustomControl customcontrol = getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "confirmDelete");
        String deleteEntityInfo = getView().getPageCache().get("deleteEntityInfo");
        SchObjJoinEntity deleteJoinEntityBo = JSON.parseObject(deleteEntityInfo, SchObjJoinEntity.class);
        List<SchObjJoinEntity> allJoinEntity = getAllJoinEntity();
        if (HRStringUtils.equals(deleteJoinEntityBo.getType(), "sub")) {
            // Collects the aliases of the entity and of every descendant. These aliases are then
            // used to remove the entities from the list and their fields from the field tree.
            Set<String> delEntityAliasSet =
                    allJoinEntity.stream().filter(joinEntity -> HRStringUtils.equals(joinEntity.getEntityAlias(), deleteJoinEntityBo.getEntityAlias())
                                    || (joinEntity.getLongNumber() != null && joinEntity.getLongNumber().startsWith(deleteJoinEntityBo.getLongNumber() + "!")))
                            .map(JoinEntityCommonBo::getEntityAlias).collect(Collectors.toSet());
            allJoinEntity.removeIf(joinEntity -> delEntityAliasSet.contains(joinEntity.getEntityAlias()));
            // 如果是子实体，则需要重新设置所有子实体的排序值
            String siblingPrefix = deleteJoinEntityBo.getLongNumber().substring(0, deleteJoinEntityBo.getLongNumber().lastIndexOf("!") + 1);
            // 最后一位是根据排序值排序的序
            List<SchObjJoinEntity> joinEntityBos = allJoinEntity.stream()
                    .filter(joinEntity -> joinEntity.getLongNumber() != null && joinEntity.getLongNumber().startsWith(siblingPrefix))
                    .collect(Collectors.toList());
            // Siblings share the prefix up to the last '!'. Worked example: deleting 0!1 gives
            // prefix 0!, index 1 and delNumSp 1. 0!0 is skipped and 0!2 becomes 0!1. Its child
            // 0!2!0 becomes 0!1!0 with parent 0!1, because the prefix filter also matches deeper
            // entries and only the segment at index changes.
            String[] delNumSpArr = deleteJoinEntityBo.getLongNumber().split("!");
            int index = delNumSpArr.length - 1;
            int delNumSp = Integer.parseInt(delNumSpArr[index]);
            for (SchObjJoinEntity joinEntityBo : joinEntityBos) {
                String longNumber = joinEntityBo.getLongNumber();
                String[] numSpArr = longNumber.split("!");
                int numSp = Integer.parseInt(numSpArr[index]);
                if (numSp < delNumSp) {
                    continue;
                }
                numSp -= 1;
                List<String> newLongNumberList = Lists.newArrayListWithCapacity(10);
                for (int i = 0; i < numSpArr.length; i++) {
                    if (i == index) {
                        newLongNumberList.add(String.valueOf(numSp));
                    } else {
                        newLongNumberList.add(numSpArr[i]);
                    }
                }
                String newLongNumber = String.join("!", newLongNumberList);
                joinEntityBo.setLongNumber(newLongNumber);
                // A renumbered result of exactly 0 clears the long number and leaves the parent
                // unchanged. Otherwise the parent is the new long number without its last segment.
                if (HRStringUtils.equals(newLongNumber, "0")) {
                    joinEntityBo.setLongNumber(null);
                } else {
                    joinEntityBo.setParentLongNumber(newLongNumber.substring(0, newLongNumber.lastIndexOf("!")));
                }
            }
            dataMap.put("entityType", "sub");
            String allFieldTreeNodesStr = getView().getPageCache().get("allFieldTreeNodes");
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allFieldTreeNodesStr, FieldTreeNode.class);
            for (String delEntityAlias : delEntityAliasSet) {
                // Field aliases begin with the entity alias and a dot, so this removes every field
                // node of the deleted entities.
                fieldTreeNodes.removeIf(node -> node.getFieldAlias().startsWith(delEntityAlias + "."));
            }
            getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
        } else {
            // Deleting the main entity resets the designer: the entity list is emptied and the
            // cached field tree and relations are dropped.
            allJoinEntity.clear();
            getView().getPageCache().remove("allFieldTreeNodes");
            getView().getPageCache().remove("entityRelations");
            dataMap.put("entityType", "main");
        }
        // The list is written back in both branches; after a main deletion this caches an empty
        // list.
        getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(allJoinEntity));
        dataMap.put("entityInfo", allJoinEntity);
        customcontrol.setData(dataMap);
    }

    /**
     * 添加实体Bo对象
     */
    private void addJoinEntity(SchObjJoinEntity addJoinEntity) {
        // Appends to the cached list, starting a new list when nothing is cached yet. Duplicates
        // are not checked.
        String entityStr = getView().getPageCache().get("joinEntities");
        List<SchObjJoinEntity> joinEntityBos;
        if (HRStringUtils.isNotEmpty(entityStr)) {
            joinEntityBos = JSON.parseArray(entityStr, SchObjJoinEntity.class);
        } else {
            joinEntityBos = Lists.newArrayListWithCapacity(10);
        }
        joinEntityBos.add(addJoinEntity);
        getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntityBos));
    }

    /**
     * 获取添加实体字段的节点
     */
    private FieldTreeNode addEntityFields(String entityAlias, String entityNumber, String entityType) {
        // Any type other than main, including sub or null, is treated as non-main.
        boolean isMainEntity = HRStringUtils.equals(entityType, "main");
        FieldDefineService service = new FieldDefineService();
        return service.getEntityFiledBo(entityNumber, entityAlias, isMainEntity, null);
    }

    /**
     * 根据左实体从缓存中获取实体BO对象
     */
    private Optional<SchObjJoinEntity> getEntityBoByLongNumber(String longNumber) {
        // Returns any matching entry found. In dragEntity this runs after addJoinEntity has
        // written the cache.
        String entityStr = getView().getPageCache().get("joinEntities");
        // joinEntityBos 是PageCache缓存的实体BO列表
        List<SchObjJoinEntity> joinEntityBos = JSON.parseArray(entityStr, SchObjJoinEntity.class);
        // 根据longNumber 从缓存中取出实体BO对象
        return joinEntityBos.stream().filter(entity -> HRStringUtils.equals(entity.getLongNumber(), longNumber)).findAny();
    }

    /**
     * Attaches the relation to the cached entity whose alias equals the relation's join alias,
     * replacing any earlier relation. With no match, the list is rewritten unchanged.
     */
    private void updateEntityRelationCache(SchObjEntityRelation entityRelationBo) {
        List<SchObjJoinEntity> allJoinEntity = getAllJoinEntity();
        allJoinEntity.stream().filter(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityRelationBo.getJoinEntityAlias())).findAny()
                .ifPresent(entityBo -> entityBo.setEntityRelation(entityRelationBo));
        getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(allJoinEntity));
    }

    public void updateEntityRelation(Object returnData) {
        // The returned data is read through toString as relation JSON. The cache is updated before
        // the front end is told with method setEntityRelation.
        SchObjEntityRelation entityRelationBo = SerializationUtils.fromJsonString(returnData.toString(), SchObjEntityRelation.class);
        updateEntityRelationCache(entityRelationBo);
        CustomControl customcontrol = getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "setEntityRelation");
        dataMap.put("entityRelation", entityRelationBo);
        customcontrol.setData(dataMap);
    }

    /**
     * 设置实体搜索对象参数
     */
    public void setEntitySearchTarget(List<String> checkedEntityAliasList) {
        // A null list leaves everything unchanged. An empty list clears the search-target flag on
        // every entity.
        if (checkedEntityAliasList == null) {
            return;
        }
        List<SchObjJoinEntity> allJoinEntity = getAllJoinEntity();
        for (SchObjJoinEntity schObjJoinEntity : allJoinEntity) {
            schObjJoinEntity.setSearchTarget(checkedEntityAliasList.contains(schObjJoinEntity.getEntityAlias()));
        }
        getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(allJoinEntity));
        CustomControl customcontrol = getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "updateEntities");
        dataMap.put("entities", allJoinEntity);
        // The timestamp makes each payload differ even when the entity list is the same.
        dataMap.put("time", System.currentTimeMillis());
        customcontrol.setData(dataMap);
    }
}
