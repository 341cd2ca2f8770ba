/** Stand-in for the host platform's show type: how an opened form is shown. */
package kd.bos.form;

public enum ShowType {
    Modal
}
