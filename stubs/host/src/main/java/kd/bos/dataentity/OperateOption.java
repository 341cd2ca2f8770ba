/** Stand-in for the host platform's options of an operation (the callers set none). */
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
