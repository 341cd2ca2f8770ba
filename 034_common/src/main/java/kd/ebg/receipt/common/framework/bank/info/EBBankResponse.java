/*
 * Response message holding a BankHeader plus its own extData, which is separate from the header's
 * extData field; both start as null.
 */
package kd.ebg.receipt.common.framework.bank.info;

/**
 * 银行返回报文
 */
public class EBBankResponse {
    private BankHeader header;

    /**
     * 扩展字段
     */
    private String extData;

    public BankHeader getHeader() {
        return header;
    }

    public void setHeader(BankHeader header) {
        this.header = header;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }
}
