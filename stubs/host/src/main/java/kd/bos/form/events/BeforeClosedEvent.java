/** Stand-in for the host platform's event before a page closes. */
package kd.bos.form.events;

public class BeforeClosedEvent {

    private boolean checkDataChange = true;

    /** Whether the page asks to save unsaved changes before it closes. */
    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
