/** Stand-in for the host platform's event that a form opened with a close callback was closed. */
package kd.bos.form.events;

public class ClosedCallBackEvent {

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(String actionId, Object returnData) {
        this.actionId = actionId;
        this.returnData = returnData;
    }

    /** What the closed form returned, null if nothing. */
    public Object getReturnData() {
        return returnData;
    }
}
