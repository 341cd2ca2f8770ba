/** Stand-in for the host platform's click listener of buttons. */
package kd.bos.form.control.events;

public interface ClickListener {
}
