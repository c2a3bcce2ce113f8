package kd.hrmp.hrss.common.model.searchobj;

import java.util.Objects;

import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;

/**
 * One business entity joined into a search object (a row of hrss_schobjjoinentity). Equality compares the stored
 * values that matter for the synced index (number, alias, type, position and search target), not the id, the
 * relation or the display names.
 */
public class SchObjJoinEntity extends JoinEntityCommonBo {

    /** True when the entity is the main entity of a label-tagging object of the label app. */
    private boolean targetObjMainEntity;

    /** True when the entity's label results are synced and its labels can be searched. */
    private boolean searchTarget;

    public boolean isTargetObjMainEntity() {
        return targetObjMainEntity;
    }

    public void setTargetObjMainEntity(boolean targetObjMainEntity) {
        this.targetObjMainEntity = targetObjMainEntity;
    }

    public boolean isSearchTarget() {
        return searchTarget;
    }

    public void setSearchTarget(boolean searchTarget) {
        this.searchTarget = searchTarget;
    }

    /**
     * Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
     * SchObjJoinEntity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SchObjJoinEntity that = (SchObjJoinEntity) o;
        // targetObjMainEntity, the id, the relation and the names are left out. Changing only
        // those keeps two entities equal.
        return searchTarget == that.searchTarget
                && Objects.equals(getEntityNumber(), that.getEntityNumber())
                && Objects.equals(getEntityAlias(), that.getEntityAlias())
                && Objects.equals(getType(), that.getType())
                && Objects.equals(getLongNumber(), that.getLongNumber())
                && Objects.equals(getParentLongNumber(), that.getParentLongNumber());
    }

    @Override
    public int hashCode() {
        // Equal entities must hash alike. Hash only values that equals compares: a value hashed
        // here but not compared there splits equal entities across HashSet and HashMap buckets.
        return Objects.hash(getEntityNumber(), getEntityAlias(), getType(), getLongNumber(), getParentLongNumber(),
                searchTarget);
    }
}
