/*
 * Edit-form logic for weight grades that guards deleting rows of the weight_entry grid and tidies
 * up after saving. Before a row delete, it collects the ids of the selected rows and asks
 * SearchQueryHelper whether any are quoted. If they are, it cancels the delete and shows an error;
 * otherwise it keeps the ids in the page cache under "weightId". After a clean save it notifies
 * the parent view and closes; after any save it clears the cache for the hrss_searchwgentries
 * type.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hrss.business.domain.search.service.SearchQueryHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 权重等级
 *
 */
public class WeightGradePlugin extends HRDataBaseEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("operate_toolbar");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        EntryGrid entryGrid = getControl("weight_entry");
        // The selected row indexes are read before the source check and are used below as
        // positions in the weight_entry collection.
        int[] selectRows = entryGrid.getSelectRows();
        if (args.getSource() instanceof DeleteEntry) {
            DynamicObjectCollection weightList = getModel().getEntryEntity("weight_entry");
            // An expected size of 0 only sets the starting capacity; the list still grows by one
            // id per selected row.
            List<Long> weightIdList = Lists.newArrayListWithExpectedSize(0);
            for (int selectRow : selectRows) {
                weightIdList.add(weightList.get(selectRow).getLong("id"));
            }
            Pair<Boolean, String> pair = SearchQueryHelper.getInstance().isWeightQuoted(weightIdList);
            // A null pair is treated as not quoted, so the delete goes ahead.
            if (Objects.nonNull(pair) && pair.getLeft()) {
                // The right value of the pair fills the %s placeholder in the message.
                String errorStr = ResManager.loadKDString("所选权重等级%s已被引用，不允许删除。", "WeightGradePlugin_0",
                    "hrmp-hrss-formplugin", pair.getRight());
                getView().showErrorNotification(errorStr);
                args.setCancel(true);
            } else {
                // For example, ids 101 and 102 are stored as "101,102".
                getPageCache().put("weightId", Joiner.on(",").join(weightIdList));
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            OperationResult result = args.getOperationResult();
            List<IOperateInfo> errorOrValidateInfoList = result.getAllErrorOrValidateInfo();
            // Any error or validation info leaves the view open and skips the success notice.
            if (CollectionUtils.isEmpty(errorOrValidateInfoList)) {
                getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "WeightGradePlugin_1",
                    "hrmp-hrss-formplugin"));
                getView().close();
            }
            // The empty object only supplies its type for the cache removal, which runs after
            // every save, failed or not.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrss_searchwgentries");
            DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
            BusinessDataServiceHelper businessDataServiceHelper = new BusinessDataServiceHelper();
            businessDataServiceHelper.removeCache(dynamicObject.getDynamicObjectType());
        }
    }
}
