/** Stand-in for the host platform's result of an operation: the stand-in's save throws when it fails, so a result it returns is a success. */
package kd.bos.entity.operate.result;

public class OperationResult {

    public boolean isSuccess() {
        return true;
    }

    public String getMessage() {
        return null;
    }
}
