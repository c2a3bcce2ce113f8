// Stand-in of the host platform (form status), for running the plugins here.
package kd.bos.bill;

public enum OperationStatus {
    EDIT, VIEW
}
