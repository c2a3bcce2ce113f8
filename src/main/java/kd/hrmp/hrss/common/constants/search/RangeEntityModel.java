package kd.hrmp.hrss.common.constants.search;

import java.io.Serializable;

/**
 * One row of a search range: what is searched (a field alias, a label key or an entity alias), its display name and
 * its search mode (a SearchModeEnum value).
 */
public class RangeEntityModel implements Serializable {

    /**
     * Keep this unchanged, or instances serialized before the change can no longer be read back.
     */
    private static final long serialVersionUID = 5179345561839420671L;

    private String rangeNumber;

    private String displayName;

    private String searchMode;

    public RangeEntityModel() {
    }

    /**
     * The display name comes first, then the range number, unlike the field order. Swapping the
     * two still compiles.
     */
    public RangeEntityModel(String displayName, String rangeNumber, String searchMode) {
        this.displayName = displayName;
        this.rangeNumber = rangeNumber;
        this.searchMode = searchMode;
    }

    public String getRangeNumber() {
        return rangeNumber;
    }

    public void setRangeNumber(String rangeNumber) {
        this.rangeNumber = rangeNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(String searchMode) {
        this.searchMode = searchMode;
    }
}
