/** Stand-in for the host platform's hyperlink click event. */
package kd.bos.form.events;

public class HyperLinkClickEvent {
}
