package kd.hrmp.hrss.common.model.searchobj;

import java.util.Objects;

import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;

/**
 * The join from a left entity to a joined entity of a search object (a row of hrss_schobjentityrelation). Equality
 * compares both ends and the join type; the conditions are compared one by one by the callers.
 */
public class SchObjEntityRelation extends EntityRelationCommonBo {

    /**
     * Join conditions are not compared. Two relations with the same ends and join type are equal
     * even if their conditions differ, so callers must compare conditions themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SchObjEntityRelation that = (SchObjEntityRelation) o;
        return Objects.equals(getEntityNumber(), that.getEntityNumber())
                && Objects.equals(getEntityAlias(), that.getEntityAlias())
                && Objects.equals(getJoinEntityNumber(), that.getJoinEntityNumber())
                && Objects.equals(getJoinEntityAlias(), that.getJoinEntityAlias())
                && Objects.equals(getJoinType(), that.getJoinType());
    }

    /**
     * Hashes the same five values that equals compares. Keep both lists in step, or equal
     * relations get different hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getEntityNumber(), getEntityAlias(), getJoinEntityNumber(), getJoinEntityAlias(),
                getJoinType());
    }
}
