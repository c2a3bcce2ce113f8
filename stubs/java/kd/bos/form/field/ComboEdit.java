// Stand-in of the host platform (field edit controls), for running the plugins here.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = new ArrayList<>(items);
    }

    /** What setComboItems set; null when never set (the metadata items apply). */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
