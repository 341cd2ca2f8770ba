/** Stand-in for the host platform's operation status of an opened form. */
package kd.bos.bill;

public enum OperationStatus {
    /**
     * Only EDIT exists here; the host platform also has ADDNEW and VIEW.
     */
    EDIT
}
