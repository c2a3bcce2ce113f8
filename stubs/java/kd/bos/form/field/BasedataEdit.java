// Stand-in of the host platform (field edit controls), for running the plugins here.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        f7Listeners.add(l);
    }

    /** User side: press F7 on the field of a header (row 0). */
    public BeforeF7SelectEvent openF7() {
        return openF7(0);
    }

    /**
     * User side: press F7 on the field in an entry row. Builds the lookup list parameter (bos_listf7 of the
     * referenced entity), fires beforeF7Select and returns the event: its getFormShowParameter() holds what the
     * plugins set, isCancel() tells whether the picker opens. The pick itself is a model setValue.
     */
    public BeforeF7SelectEvent openF7(int row) {
        IDataEntityProperty prop = view.getModel().getProperty(key);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        if (prop instanceof BasedataProp bp) {
            p.setBillFormId(bp.getBaseEntityId());
        } else if (prop instanceof MulBasedataProp mp) {
            p.setBillFormId(mp.getBaseEntityId());
        }
        p.setLookUp(true);
        p.setMultiSelect(prop instanceof MulBasedataProp);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, prop, p, row);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        return e;
    }
}
