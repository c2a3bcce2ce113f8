// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.model.complexobj.labelandreport;

import kd.bos.dataentity.entity.LocaleString;

public class QueryFieldCommonBo {
    private String id;
    private String fieldAlias;
    private LocaleString fieldName;
    private String fieldNumber;
    private String entityNumber;
    private LocaleString entityName;
    private String fieldPath;
    private String valueType;
    private String complexType;
    private String controlType;
    private String baseDataNum;
    private String baseDataIdType;
    private boolean virtualEntityField;

    public QueryFieldCommonBo() {
    }

    /** The param id of this field in the data-filter control (see AnobjFilterUtil.getParamList). */
    public String getHRFilterParam() {
        return fieldAlias;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getFieldAlias() { return fieldAlias; }
    public void setFieldAlias(String fieldAlias) { this.fieldAlias = fieldAlias; }
    public LocaleString getFieldName() { return fieldName; }
    public void setFieldName(LocaleString fieldName) { this.fieldName = fieldName; }
    public String getFieldNumber() { return fieldNumber; }
    public void setFieldNumber(String fieldNumber) { this.fieldNumber = fieldNumber; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public LocaleString getEntityName() { return entityName; }
    public void setEntityName(LocaleString entityName) { this.entityName = entityName; }
    public String getFieldPath() { return fieldPath; }
    public void setFieldPath(String fieldPath) { this.fieldPath = fieldPath; }
    public String getValueType() { return valueType; }
    public void setValueType(String valueType) { this.valueType = valueType; }
    public String getComplexType() { return complexType; }
    public void setComplexType(String complexType) { this.complexType = complexType; }
    public String getControlType() { return controlType; }
    public void setControlType(String controlType) { this.controlType = controlType; }
    public String getBaseDataNum() { return baseDataNum; }
    public void setBaseDataNum(String baseDataNum) { this.baseDataNum = baseDataNum; }
    public String getBaseDataIdType() { return baseDataIdType; }
    public void setBaseDataIdType(String baseDataIdType) { this.baseDataIdType = baseDataIdType; }
    public boolean isVirtualEntityField() { return virtualEntityField; }
    public void setVirtualEntityField(boolean virtualEntityField) { this.virtualEntityField = virtualEntityField; }
}
