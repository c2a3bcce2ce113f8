/*
 * Demo form plugin that, on the donothing operation, reads a prompt template id, the input text
 * and a JSON member list from the current entity. It asks SmartSearchGptService to build a QFilter
 * from them and writes the filter's text into the result field.
 */
package kd.hrmp.hrss.formplugin.web.demo;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.ai.SmartSearchGptService;

/**
 * @Description 提示词场景的演示插件，不用理解和实现，
 */
@ExcludeFromJacocoGeneratedReport
public class PromptDemoPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        // Only delegates to the base class; nothing extra happens after binding.
        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "donothing")) {
            DynamicObject curObj = getModel().getDataEntity();
            // promptid is dereferenced with no null check, so it must be set before donothing.
            DynamicObject prompt = curObj.getDynamicObject("promptid");
            //提示词模板id
            long prId = prompt.getLong("id");

            //获取输入内容
            String input = curObj.getString("input");

            //成员信息
            String wordListStr = curObj.getString("wordlist");
            //String 转 List<Map>
            List<Map<String,String>> wordList = SerializationUtils.fromJsonStringToList(wordListStr, Map.class);

            //按照要求返回输出内容
            QFilter qFilter = SmartSearchGptService.getQFilterByGpt(input,wordList,prId);
            // The filter is stored as its string form, so result holds readable text rather than
            // the filter itself.
            getModel().setValue("result",qFilter.toString());
        }
    }
}
