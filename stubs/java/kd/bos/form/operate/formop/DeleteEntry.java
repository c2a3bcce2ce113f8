// Stand-in of the host platform (the delete-entry-rows operation), for running the plugins here.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
    public DeleteEntry(String operateKey, String operateType) {
        super(operateKey, operateType);
    }
}
