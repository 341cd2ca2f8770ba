/*
 * Request message that holds only a BankHeader, which carries all request data.
 */
package kd.ebg.receipt.common.framework.bank.info;

import java.util.Objects;

import kd.ebg.receipt.common.model.BankAcnt;

/**
 * 银行请求报文
 */
public class BankRequest {

    private BankHeader header;

    /**
     * Reads the account through the header and returns null when no header is set instead of
     * throwing.
     */
    public BankAcnt getAcnt() {
        BankHeader header = getHeader();
        if (Objects.nonNull(header)) {
            return header.getAcnt();
        } else {
            return null;
        }
    }

    public BankHeader getHeader() {
        return header;
    }

    public void setHeader(BankHeader header) {
        this.header = header;
    }
}
