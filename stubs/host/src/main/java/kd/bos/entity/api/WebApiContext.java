/** Stand-in for the host platform's web-API call context (only passed through by the code). */
package kd.bos.entity.api;

public class WebApiContext {
}
