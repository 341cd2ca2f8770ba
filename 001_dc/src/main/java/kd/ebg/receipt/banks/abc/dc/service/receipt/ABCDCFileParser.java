/*
 * Reads receipt attributes from the parsed fields of an ABC_DC receipt file. Each getter looks up
 * the current login's AbcDcCommonConfig through EBContext and EBConfigBuilder, then branches on
 * getPushWay. The pushed layout is split on "_" and has the account, date, receipt number,
 * counterparty account and amount at indexes 2, 1, 3, 4 and 5. The other layout is split on "-"
 * and has only the account, date and receipt number, at 0, 1 and 2.
 */
package kd.ebg.receipt.banks.abc.dc.service.receipt;

import static kd.ebg.receipt.banks.abc.dc.constants.Constants.bankVersionId;

import java.time.LocalDate;

import kd.ebg.receipt.banks.abc.dc.service.receipt.util.ReceiptFileConvertUtils;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;

public class ABCDCFileParser extends AbstractFileParser{

    @Override
    public String getAccNo() {
        String bankLoginId = EBContext.getContext().getBankLoginID();
        AbcDcCommonConfig config = EBConfigBuilder.getInstance().buildConfig(AbcDcCommonConfig.class,bankLoginId);
        boolean isPushedFromMaster = config.getPushWay().equals("true");
        if(isPushedFromMaster){
            // Both layouts normalize the account through fixAccNoTo15Or19; only the field index
            // differs.
            return ReceiptFileConvertUtils.fixAccNoTo15Or19(getParsedString(2));
        }else{
            return ReceiptFileConvertUtils.fixAccNoTo15Or19(getParsedString(0));
        }

    }

    @Override
    public LocalDate getDate() {
        // The date sits at index 1 in both layouts, so this getter needs no config lookup.
        return LocalDateUtil.parserDate(getParsedString(1));
    }

    @Override
    public String getReceiptNo() {
        String bankLoginId = EBContext.getContext().getBankLoginID();
        AbcDcCommonConfig config = EBConfigBuilder.getInstance().buildConfig(AbcDcCommonConfig.class,bankLoginId);
        boolean isPushedFromMaster = config.getPushWay().equals("true");
        String receiptNo = "";
        if(isPushedFromMaster){
            receiptNo = getParsedString(3);
        }else{
            receiptNo = getParsedString(2);
        }
        return receiptNo;
    }

    @Override
    public String getOppAccNo() {
        String bankLoginId = EBContext.getContext().getBankLoginID();
        AbcDcCommonConfig config = EBConfigBuilder.getInstance().buildConfig(AbcDcCommonConfig.class,bankLoginId);
        boolean isPushedFromMaster = config.getPushWay().equals("true");
        // The non-pushed layout has no counterparty field, so "e" is returned; in the pushed
        // layout an empty field is returned as is, without normalization.
        String oppAccNo = "e";
        if(isPushedFromMaster){
            oppAccNo = getParsedString(4);
            if(EBGStringUtils.isNotEmpty(oppAccNo)){
                oppAccNo = ReceiptFileConvertUtils.fixAccNoTo15Or19(oppAccNo);
            }
        }
        return oppAccNo;
    }

    @Override
    public String getAmount() {
        String bankLoginId = EBContext.getContext().getBankLoginID();
        AbcDcCommonConfig config = EBConfigBuilder.getInstance().buildConfig(AbcDcCommonConfig.class,bankLoginId);
        boolean isPushedFromMaster = config.getPushWay().equals("true");
        // This uses the same "e" marker as getOppAccNo, because an amount exists only in the
        // pushed layout, where field 5 is returned as the raw string.
        String amount = "e";
        if(isPushedFromMaster){
            amount = getParsedString(5);
        }
        return amount;
    }

    @Override
    public String getFileSplit() {
        String bankLoginId = EBContext.getContext().getBankLoginID();
        AbcDcCommonConfig config = EBConfigBuilder.getInstance().buildConfig(AbcDcCommonConfig.class,bankLoginId);
        boolean isPushedFromMaster = config.getPushWay().equals("true");
        if(isPushedFromMaster){
            // The separator must match the indexes used by the other getters; for example, with
            // push mode on, field 3 of a "_"-split name is the receipt number.
            return "_";
        }else{
            return "-";
        }
    }

    @Override
    public String getBankVersion() {
        return bankVersionId;
    }
}
