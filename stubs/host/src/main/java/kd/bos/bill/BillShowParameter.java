/** Stand-in for the host platform's bill show parameter: the parameters for opening a bill form. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
}
