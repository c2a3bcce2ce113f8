// Stand-in of the host platform (combo and radio property), for running the plugins here.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

/** Combo and radio-group fields: a String value out of the items. */
public class ComboProp extends VarcharProp {
    private final List<String> items = new ArrayList<>();

    public ComboProp(String name) {
        this(name, "combo");
    }

    public ComboProp(String name, String type) {
        super(name, type);
    }

    /** The item values from the metadata (may be empty). */
    public List<String> getItems() {
        return items;
    }
}
