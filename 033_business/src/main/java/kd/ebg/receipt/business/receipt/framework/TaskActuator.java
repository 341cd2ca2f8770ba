/*
 * Base for receipt tasks that are linked into a chain and run on an executor through call. process
 * runs subProcess between preTask and afterTask only when match accepts the request. It then
 * always passes control to nextHandler, whether or not this link matched, so a chain walks every
 * link recursively.
 */
package kd.ebg.receipt.business.receipt.framework;

import java.util.concurrent.Callable;

import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;

public abstract class TaskActuator implements Callable {


    protected ReceiptHandlerRequest receiptHandlerRequest;
    protected TaskActuator nextHandler;

    public TaskActuator(ReceiptHandlerRequest receiptHandlerRequest) {
        this.receiptHandlerRequest = receiptHandlerRequest;
    }


    public boolean preTask(){
        return true;
    }

    public boolean afterTask(){
        return true;
    }

    /**
     * Returns null; any result of the work is left to the side effects of process.
     */
    public Object call() throws Exception {
        process();
        return null;
    }

    public void process(){
        if (match() && preTask()) {
            subProcess();
            afterTask();
        }
        if(nextHandler != null){
            nextHandler.process();
        }
    }

    public void setNextHandler(TaskActuator nextHandler){
        this.nextHandler = nextHandler;
    }

    /**
     * 子任务处理方法
     */
    public abstract void subProcess();

    /**
     * 当前Handler类是否与当前请求对应
     */
    public abstract boolean match();
}
