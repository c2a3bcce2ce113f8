// Stand-in of the host platform (bill status), for running the plugins here.
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW
}
