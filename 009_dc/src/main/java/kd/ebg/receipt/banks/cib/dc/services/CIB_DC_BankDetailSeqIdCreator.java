/*
 * Supplies detail sequence IDs for the CIB_DC version by delegating to Sequence.gen8Sequence;
 * CIBDCMetaDataImpl registers this class.
 */
package kd.ebg.receipt.banks.cib.dc.services;

import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;

public class CIB_DC_BankDetailSeqIdCreator implements IBankDetailSeqIDCreator {

    @Override
    public String getBankDetailSeqID() {
        return Sequence.gen8Sequence();
    }

    @Override
    public String getDeveloper() {
        // Developer, business code and description are all returned as null.
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
