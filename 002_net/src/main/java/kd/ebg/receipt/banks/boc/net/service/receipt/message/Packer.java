/*
 * Returns a new value from Sequence.gen16Sequence on each call, used as the message serial number.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.message;

import kd.ebg.receipt.common.core.utils.Sequence;

public class Packer {

    /**
     * 报文流水号（head/trnid、insid），每次调用都是新值
     */
    public static String getTrnid() {
        return Sequence.gen16Sequence();
    }
}
