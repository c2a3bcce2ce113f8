package kd.hrmp.hrss.common.constants.search;

import java.io.Serializable;

/**
 * A label shown in the scene's field tree. entityNumber holds the alias of the join entity the label belongs to.
 */
public class SearchFieldLabelVO implements Serializable {

    /**
     * Keep this unchanged, or label instances serialized before the change can no longer be read
     * back.
     */
    private static final long serialVersionUID = 3346172280594120117L;

    private Long id;

    private String name;

    private String entityNumber;

    private String number;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
