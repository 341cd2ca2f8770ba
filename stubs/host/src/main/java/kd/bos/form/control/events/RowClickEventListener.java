/** Stand-in for the host platform's listener of entry grid row clicks. */
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
