/*
 * Serializable base request holding a header and a free-form extension string. The typed request
 * classes extend it and add their own body field beside these two.
 */
package kd.ebg.receipt.common.entity;

import java.io.Serializable;

public class EBRequest implements Serializable {
    private EBHeader header;
    private String extData;

    public EBHeader getHeader() {
        return header;
    }

    public void setHeader(EBHeader header) {
        this.header = header;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }
}
