/*
 * Serializable base response holding a header, an EBException and an extension string. The typed
 * response classes extend it with their own body. Every field starts null until its setter is
 * called.
 */
package kd.ebg.receipt.common.entity;

import java.io.Serializable;

public class EBResponse implements Serializable {
    private EBHeader header;
    private EBException exception;
    private String extData;

    public EBHeader getHeader() {
        return header;
    }

    public void setHeader(EBHeader header) {
        this.header = header;
    }

    public EBException getException() {
        return exception;
    }

    public void setException(EBException exception) {
        this.exception = exception;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }
}
