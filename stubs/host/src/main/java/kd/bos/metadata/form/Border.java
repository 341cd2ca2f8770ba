/** Stand-in for the host platform's border of a control's style metadata. */
package kd.bos.metadata.form;

public class Border {

    private String top;

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }
}
