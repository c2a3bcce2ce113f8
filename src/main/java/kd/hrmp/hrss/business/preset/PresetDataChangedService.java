package kd.hrmp.hrss.business.preset;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Records that a customer changed a preset record (issyspreset), so that later preset upgrades leave it alone. One
 * record per (entity number, pk) in hrss_presetdatachange; records that are not preset are not recorded.
 */
public final class PresetDataChangedService {

    private static final String ENTITY_PRESET_CHANGE = "hrss_presetdatachange";

    private PresetDataChangedService() {
    }

    public static void doPresetDataChanged(DynamicObject dataEntity) {
        // Records that are not preset are never recorded.
        if (!dataEntity.getBoolean("issyspreset")) {
            return;
        }
        String entityNumber = dataEntity.getDynamicObjectType().getName();
        // The pk is kept as text so the key fits any pk type.
        String dataId = String.valueOf(dataEntity.getPkValue());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_PRESET_CHANGE);
        QFilter filter = new QFilter("entitynumber", "=", entityNumber).and(new QFilter("dataid", "=", dataId));
        // Reusing an existing record keeps one per (entity number, pk). A repeated change only
        // refreshes number and changetime.
        DynamicObject record = helper.loadDynamicObject(new QFilter[]{filter});
        if (record == null) {
            record = helper.generateEmptyDynamicObject();
            record.set("entitynumber", entityNumber);
            record.set("dataid", dataId);
        }
        record.set("number", dataEntity.getString("number"));
        record.set("changetime", new Date());
        helper.saveOne(record);
    }
}
