/*
 * Loads every label record as a map of id, number, name, type and entity number. It asks the model
 * which labels relate to an input by filling a prompt template with the input and the label names.
 * The answer is parsed into names, matched back to labels by name, and returned as a JSON array in
 * a success response. syncLabelToGPT stores a label snapshot on the instance, and only
 * getLabelRelInfoByRepo reads it, so that call succeeds only after a sync on the same instance;
 * the other lookups reload labels each time.
 */
package kd.hrmp.hrss.business.domain.search.service.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * 对外服务 hrss.IHRSSGptService：标签仓库同步到 GPT，以及用 GPT 识别输入内容相关的标签。
 * 返回数据为标签 JSON 数组：[{labelId, labelNumber, labelName, labelType, entityNumber}]。
 */
public class HRSSGptServiceImpl {

    private static final String LABEL_ENTITY = "hrcs_label";

    /** 已同步给 GPT 的标签仓库；未同步时为null */
    private List<Map<String, Object>> labelRepository;

    /**
     * 把全部标签按批（每批 batchSize 个）同步到 GPT 的标签仓库。数据为 {total, batches}。
     */
    public HrApiResponse<String> syncLabelToGPT(int batchSize) {
        // batchSize must be positive, since zero throws ArithmeticException. The batch count
        // rounds up, so 250 labels with batchSize 100 give 3 batches.
        labelRepository = loadLabels();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("total", labelRepository.size());
        data.put("batches", (labelRepository.size() + batchSize - 1) / batchSize);
        return HrApiResponse.success(JSON.toJSONString(data));
    }

    /**
     * 在已同步的标签仓库中识别输入内容相关的标签。
     */
    public HrApiResponse<String> getLabelRelInfoByRepo(String input, long promptId) {
        List<Map<String, Object>> repository = labelRepository;
        // Without a prior sync on this instance the call fails instead of loading labels.
        if (repository == null) {
            return HrApiResponse.fail("标签仓库尚未同步，请先同步标签仓库。");
        }
        return answer(askLabels(input, promptId, repository));
    }

    /**
     * 以当前全部标签为参数识别输入内容相关的标签。
     */
    public HrApiResponse<String> getLabelRelInfoByParam(String input, long promptId) {
        return answer(askLabels(input, promptId, loadLabels()));
    }

    /**
     * 两次识别：第一次（promptId）在全部标签中识别，第二次（promptId2）在第一次命中标签所属实体的全部标签中再识别。
     */
    public HrApiResponse<String> getLabelRelInfoByParamTwice(String input, long promptId, long promptId2) {
        List<Map<String, Object>> labels = loadLabels();
        Set<Object> entities = new LinkedHashSet<>();
        // The entity numbers of the first pass's hits decide which labels the second prompt sees;
        // if the first pass finds nothing, the second pass gets an empty list.
        for (Map<String, Object> label : askLabels(input, promptId, labels)) {
            entities.add(label.get("entityNumber"));
        }
        List<Map<String, Object>> narrowed = new ArrayList<>();
        for (Map<String, Object> label : labels) {
            if (entities.contains(label.get("entityNumber"))) {
                narrowed.add(label);
            }
        }
        return answer(askLabels(input, promptId2, narrowed));
    }

    private HrApiResponse<String> answer(List<Map<String, Object>> labels) {
        return HrApiResponse.success(JSON.toJSONString(labels));
    }

    /** 标签名称作为成员询问 GPT，回答中的名称对应回标签 */
    private List<Map<String, Object>> askLabels(String input, long promptId, List<Map<String, Object>> labels) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> label : labels) {
            names.add(label.get("labelName"));
        }
        // Names are sent as a JSON array in label order.
        String prompt = SmartSearchGptService.fillPrompt(SmartSearchGptService.loadTemplate(promptId), input,
                JSON.toJSONString(names));
        JSONArray chosen = SmartSearchGptService.parseAnswer(host.Gpt.ask(prompt));
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> label : labels) {
            // Matching is by name, so every label whose name was returned is included, even
            // several labels sharing one name; the result keeps the order of the label list.
            if (chosen.contains(label.get("labelName"))) {
                result.add(label);
            }
        }
        return result;
    }

    private List<Map<String, Object>> loadLabels() {
        List<Map<String, Object>> labels = new ArrayList<>();
        // Every label is loaded, with no condition.
        for (DynamicObject row : new HRBaseServiceHelper(LABEL_ENTITY).loadDynamicObjectArray(new QFilter[0])) {
            Map<String, Object> label = new LinkedHashMap<>();
            label.put("labelId", row.getPkValue());
            label.put("labelNumber", row.getString("number"));
            label.put("labelName", row.getString("name"));
            label.put("labelType", row.getString("labeltype"));
            label.put("entityNumber", row.getString("entitynumber"));
            labels.add(label);
        }
        return labels;
    }
}
