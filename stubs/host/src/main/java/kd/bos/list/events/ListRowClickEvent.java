/** Stand-in for the host platform's list row click event. */
package kd.bos.list.events;

public class ListRowClickEvent {

    private final int pageIndex;

    public ListRowClickEvent(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
