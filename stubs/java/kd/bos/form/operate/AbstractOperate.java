// Stand-in of the host platform (an operation of a form), for running the plugins here.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String operateType;
    private final OperateOption option = new OperateOption();

    protected AbstractOperate(String operateKey, String operateType) {
        this.operateKey = operateKey;
        this.operateType = operateType;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation type from the metadata ("save", "delete", ...; the key itself when not listed). */
    public String getOperateType() {
        return operateType;
    }

    public OperateOption getOption() {
        return option;
    }
}
