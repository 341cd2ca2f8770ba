/** Stand-in for the host platform's event args of creating a form's new data. */
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
}
