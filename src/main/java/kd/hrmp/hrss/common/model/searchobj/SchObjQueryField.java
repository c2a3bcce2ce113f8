package kd.hrmp.hrss.common.model.searchobj;

import java.util.Objects;

import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * One selected query field of a search object (a row of hrss_schobjqueryfield). Equality compares what decides the
 * synced data (alias, path, entity, types and base data), not the id or the display name, so a rename alone does not
 * ask for a re-sync.
 */
public class SchObjQueryField extends QueryFieldCommonBo {

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SchObjQueryField that = (SchObjQueryField) o;
        // The field name and id are not compared, so a field that is only renamed stays equal. The
        // boolean flag is compared alongside the eight object values.
        return isVirtualEntityField() == that.isVirtualEntityField()
                && Objects.equals(getFieldAlias(), that.getFieldAlias())
                && Objects.equals(getFieldPath(), that.getFieldPath())
                && Objects.equals(getEntityNumber(), that.getEntityNumber())
                && Objects.equals(getValueType(), that.getValueType())
                && Objects.equals(getComplexType(), that.getComplexType())
                && Objects.equals(getControlType(), that.getControlType())
                && Objects.equals(getBaseDataNum(), that.getBaseDataNum())
                && Objects.equals(getBaseDataIdType(), that.getBaseDataIdType());
    }

    @Override
    public int hashCode() {
        // Hashes the same nine values as equals. A value hashed here but not compared there would
        // give equal fields different hashes.
        return Objects.hash(getFieldAlias(), getFieldPath(), getEntityNumber(), getValueType(), getComplexType(),
                getControlType(), getBaseDataNum(), getBaseDataIdType(), isVirtualEntityField());
    }
}
