// Stand-in of the host platform (an operation error or validation message), for running the plugins here.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
