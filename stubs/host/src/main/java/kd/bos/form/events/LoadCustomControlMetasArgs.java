/** Stand-in for the host platform's event args of loading custom control metadata. */
package kd.bos.form.events;

public class LoadCustomControlMetasArgs {
}
