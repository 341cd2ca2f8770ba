/** Stand-in for the host platform's button control. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

/**
 * Click listeners are stored but never called or read back.
 */
public class Button extends Control {

    private String operationKey;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }
}
