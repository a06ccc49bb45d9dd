/* Stand-in for the form platform's status a form opens in. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
