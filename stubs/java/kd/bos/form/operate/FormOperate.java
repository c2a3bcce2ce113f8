// Stand-in of the host platform (a form operation), for running the plugins here.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String operateType) {
        super(operateKey, operateType);
    }
}
