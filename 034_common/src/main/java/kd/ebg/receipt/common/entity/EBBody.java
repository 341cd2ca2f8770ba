/*
 * Serializable holder for one batch sequence id string, read and written only through its getter
 * and setter.
 */
package kd.ebg.receipt.common.entity;

import java.io.Serializable;

public class EBBody implements Serializable {
    private String batchSeqId;

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }
}
