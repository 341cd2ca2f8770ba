/** Stand-in for the host platform's entry grid row click event. */
package kd.bos.form.control.events;

public class RowClickEvent {

    private final int row;

    public RowClickEvent(int row) {
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
