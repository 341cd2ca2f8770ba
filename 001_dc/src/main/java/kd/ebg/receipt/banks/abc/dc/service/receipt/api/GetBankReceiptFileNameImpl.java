/*
 * Builds the bank request that asks for a transaction date's receipt batch file name, then reads
 * the XML reply. The framework calls pack to build the request text and parse to read the reply.
 * Each method looks up the configuration for the current bank login from EBContext: pack takes the
 * corp number, operator number and charset from it, and parse takes the charset. A reply whose
 * RespInfo matches the configured success text and that flags a file yields the batch file name.
 * Any other reply raises a ReceiptException.
 */
package kd.ebg.receipt.banks.abc.dc.service.receipt.api;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.abc.dc.service.receipt.AbcDcCommonConfig;
import kd.ebg.receipt.banks.abc.dc.service.receipt.util.ReceiptPacker;
import kd.ebg.receipt.banks.abc.dc.service.receipt.util.ReceiptParser;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;

import org.jdom.Element;

public class GetBankReceiptFileNameImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(GetBankReceiptFileNameImpl.class);


    @Override
    public String pack(BankReceiptRequest request) {
        // 请求报文中不需要账号
        String transDateStr = LocalDateUtil.formatDate(request.getTransDate());
        // The bank login ID from the request context picks which per-login AbcDcCommonConfig is
        // built, so pack and parse must run under the same context.
        String bankLogin = EBContext.getContext().getBankLoginID();
        //配置信息
        AbcDcCommonConfig config = EBConfigBuilder.getInstance().buildConfig(AbcDcCommonConfig.class, bankLogin);
        //银行配置信息
        String corpNo = config.getCorpNo();
        String opNo = config.getOpNo();
        String charset = config.getCharset();
        // "CMRA25" is the transaction code passed to ReceiptPacker. The request carries only the
        // date and the corp, operator and charset values.
        String requestStr = ReceiptPacker.pack("CMRA25", transDateStr, corpNo, opNo, charset);
        logger.info("中国农业银行公网版-获取银行回单文件名-请求报文：\n" + requestStr);
        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        logger.info("中国农业银行公网版-获取银行回单文件名-响应报文：\n" + responseStr);
        String bankLogin = EBContext.getContext().getBankLoginID();
        //配置信息
        AbcDcCommonConfig config = EBConfigBuilder.getInstance().buildConfig(AbcDcCommonConfig.class, bankLogin);
        //银行配置信息
        String charset = config.getCharset();
        // The reply is decoded with the same configured charset that pack used to build the
        // request.
        Element root = ReceiptParser.parseString2Root(responseStr, charset);
        String respCode = root.getChildTextTrim("RespCode");
        String respInfo = root.getChildTextTrim("RespInfo");
        String rxtInfo = root.getChildTextTrim("RxtInfo");
        String batchFileName = "";
        // Success is judged by comparing RespInfo with the TRANS_SUCCESS property value. RespCode
        // and RxtInfo are only copied into the error message.
        if (PropertiesConstantsUtils.getValue("TRANS_SUCCESS").equals(respInfo)) {
            String FileFlag = JDomUtils.getUnNullChildTextTrim(root, "FileFlag");
            // A FileFlag of "0" means the bank has no file for the date, so the method throws
            // rather than return an empty name. Any other value goes on to read the name.
            if ("0".equals(FileFlag))
                throw new ReceiptException(ResManager.loadKDString("银行返回：无文件，无记录", "GetBankReceiptFileNameImpl_1", "ebg-receipt-banks-abc-dc", new Object[0]));
            // The file name sits one level down, under the Cmp child element, not directly under
            // the root.
            Element cmp = root.getChild("Cmp");
            batchFileName = JDomUtils.getUnNullChildTextTrim(cmp, "BatchFileName");
            return BankReceiptResponseEB.success(batchFileName);
        } else
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误：RespInfo %1$s,RespCode:%2$s, RxtInfo:%3$s", "GetBankReceiptFileNameImpl_4", "ebg-receipt-banks-abc-dc", new Object[0]), respInfo, respCode, rxtInfo));


    }

    @Override
    public String getDeveloper() {
        // No developer is recorded for this operation.
        return null;
    }

    @Override
    public String getBizCode() {
        // This code identifies the request type to the framework and differs from the other
        // classes in this package.
        return "ABC_DC_RECEIPT_FILE_NAME_REQUEST";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("中国农业银行公网版-获取银行回单文件名请求", "GetBankReceiptFileNameImpl_3", "ebg-receipt-banks-abc-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Only delegates to the parent, so the connection setup is the inherited one.
        super.configFactory(factory);
    }
}
