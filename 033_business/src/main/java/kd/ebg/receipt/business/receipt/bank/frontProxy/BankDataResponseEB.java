package kd.ebg.receipt.business.receipt.bank.frontProxy;

import kd.ebg.receipt.common.framework.bank.info.EBBankResponse;

/**
 * Result code, message and data of one bank message. getData is a generic method declared in this
 * non-generic class, so it keeps its type inference even where a subclass is used as a raw type
 * (String s = response.getData()).
 */
public class BankDataResponseEB extends EBBankResponse {

    private String code;

    private String msg;

    private Object data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * The cast is unchecked. A caller asking for the wrong type gets a ClassCastException at its
     * own assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public <R> R getData() {
        return (R) data;
    }

    /**
     * Protected, so only subclasses store the data, through their typed setData.
     */
    protected void setResult(Object data) {
        this.data = data;
    }
}
