/** Stand-in for the host platform's custom event args (events sent to a page by another page). */
package kd.bos.form.events;

public class CustomEventArgs {

    private final String key;

    public CustomEventArgs(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
