/** Stand-in for the host platform's result of an operation (the callers keep it without reading it). */
package kd.bos.entity.operate.result;

public class OperationResult {
}
