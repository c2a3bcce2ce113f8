package kd.hrmp.hrss.common.model.filter;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One filter item of a custom filter, as edited in hrss_filteritem and handed back to the custom filter form.
 */
public class FilterItemInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized items readable when the class is rebuilt. Change
     * it only when a field change is incompatible.
     */
    private static final long serialVersionUID = -2650482739108745211L;

    /** 1-based entry row; 0 means a new row. */
    private int seq;

    private String number;

    /**
     * Name and description are LocaleStrings, so every language travels with the item. A plain
     * model value can be turned into one with LocaleStringUtils.getLocaleString.
     */
    private LocaleString name;

    private LocaleString description;

    /** "1" means a rule (JSON condition in filterRule), anything else a class path. */
    private String dateFilterType;

    private String filterRule;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getDateFilterType() {
        return dateFilterType;
    }

    public void setDateFilterType(String dateFilterType) {
        this.dateFilterType = dateFilterType;
    }

    public String getFilterRule() {
        return filterRule;
    }

    public void setFilterRule(String filterRule) {
        this.filterRule = filterRule;
    }
}
