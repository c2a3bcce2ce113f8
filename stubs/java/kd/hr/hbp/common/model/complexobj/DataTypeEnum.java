// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.model.complexobj;

/** Value types of query fields, as stored in hrss_schobjqueryfield.valuetype. */
public enum DataTypeEnum {
    STRING("string"), BOOLEAN("boolean"), INTEGER("integer"), LONG("long"), BIGDECIMAL("bigdecimal"), DATETIME("datetime");

    private final String dataTypeKey;

    DataTypeEnum(String dataTypeKey) {
        this.dataTypeKey = dataTypeKey;
    }

    public String getDataTypeKey() {
        return dataTypeKey;
    }
}
