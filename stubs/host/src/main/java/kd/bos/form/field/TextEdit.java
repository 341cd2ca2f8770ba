/** Stand-in for the host platform's text field control. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {

    private boolean enable = true;

    public void setEnable(String fieldKey, boolean enable, int... rowIndexes) {
        // fieldKey and rowIndexes are ignored here, unlike the host, which sets the flag on the
        // given rows only.
        this.enable = enable;
    }
}
