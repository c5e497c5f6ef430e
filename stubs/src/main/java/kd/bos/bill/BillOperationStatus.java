// Stand-in for the host platform (kd.bos): how a bill page is opened.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW;

    public int getValue() {
        return ordinal();
    }
}
