/*
 * Builds an XML sign request around a message, sends it to the signing service and returns the
 * signed_data text from the reply. sign drives the steps in order: createSignRequest builds
 * msg_head and msg_body, doSign exchanges the request over a sign connection through
 * CommumicationHelper, and getSignedData parses the reply as GBK.
 * BankBusinessConfig.isSignHasCDATA decides how origin_data carries the raw message, both when it
 * is added and when the tree is serialized.
 */
package kd.ebg.receipt.banks.bosh.dc.service.api.sign;

import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.bosh.dc.BankBusinessConfig;
import kd.ebg.receipt.banks.bosh.dc.service.api.utils.CommumicationHelper;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;

import org.jdom.CDATA;
import org.jdom.Element;

public class SignHelper {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SignHelper.class);

    /**
     * 签名：组装签名请求，发送到签名服务并解析出签名数据
     */
    public static String sign(String orgMsg) throws Exception {
        logger.info("签名原始内容:" + orgMsg);
        String signMsg = createSignRequest(orgMsg);//组装签名请求
        String signRspMsg = doSign(signMsg);//签名
        logger.info("签名返回内容:" + signRspMsg);

        // A reply without an XML declaration gets a GBK declaration and an opening msg tag put in
        // front, so string2Root can read it as a document.
        if(!signRspMsg.startsWith("<?xml")) {
            signRspMsg = "<?xml version=\"1.0\" encoding=\"gb2312\"?><msg>" + signRspMsg;
        }

        String signedData = getSignedData(signRspMsg);//报文解析
        logger.info("签名成功.");
        return signedData;
    }

    public static String createSignRequest(String orgMsg) throws Exception {
        // 组装msg_head
        Element msg_head = new Element("msg_head");
        JDomUtils.addChild(msg_head, "msg_type", "0");
        JDomUtils.addChild(msg_head, "msg_id", "1005");
        JDomUtils.addChild(msg_head, "msg_sn", "0");
        JDomUtils.addChild(msg_head, "version", "1");

        // 组装msg_body
        Element msg_body = new Element("msg_body");
        // The length is counted in bytes of the context charset, not in characters; under GBK, for
        // example, two Chinese characters count as 4.
        JDomUtils.addChild(msg_body, "origin_data_len", CommumicationHelper.getByte(orgMsg, CommumicationHelper.getEncoding4Comm()).length + "");
        // With CDATA the message, markup and all, goes into a CDATA section; otherwise it is added
        // as plain text, which JDOM escapes when serialized.
        if (BankBusinessConfig.isSignHasCDATA()) {
            Element originData = JDomUtils.addChild(msg_body, "origin_data");
            originData.addContent(new CDATA(orgMsg));
        } else {
            JDomUtils.addChild(msg_body, "origin_data", orgMsg);
        }

        // 组装根节点
        Element msg = new Element("msg");
        JDomUtils.addChild(msg, msg_head);
        JDomUtils.addChild(msg, msg_body);

        String str = "";
        if (BankBusinessConfig.isSignHasCDATA()) {
            str = JDomUtils.root2StringNoIndentLineNoSeparator(msg, "GBK");
        } else {
            str = JDomUtils.root2StringNoIndentLineNoSeparator(msg, "GBK");
            // This turns JDOM's escaped angle brackets back into markup, so origin_data carries
            // the message's own tags; only &lt; and &gt; are turned back.
            str = str.replace("&lt;", "<").replace("&gt;", ">");
        }
        return str;
    }

    /**
     * The connection comes from the auto-initialised factory's sign connection. The output stream
     * is closed by try-with-resources once the reply has been read, and any failure is rethrown as
     * a service exception.
     */
    private static String doSign(String signMsg) {
        try {
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            IConnection conn = factory.createSignConnection();
            conn.openConnection();
            try(OutputStream outputStream = conn.getOutputStream()){
                String ret = CommumicationHelper.sendAndRecvMessage(conn, outputStream, signMsg);
                return  ret;
            }
        }catch (Exception t){
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    /**
     * The reply must have a msg_body child. A present error_no is logged with its code, and a
     * present signed_data is returned trimmed.
     */
    private static String getSignedData(String retSignMsg) {
        Element root = JDomUtils.string2Root(retSignMsg, "GBK");
        Element msg_body = root.getChild("msg_body");
        String error_no = msg_body.getChildTextTrim("error_no");
        if (null != error_no) {
            String msg = String.format(ResManager.loadKDString("签名失败, error_no:%s", "SignHelper_2",
                    "ebg-receipt-banks-bosh-dc"), error_no);
            logger.info(msg);
            EBExceiptionUtil.serviceException(msg);
        }
        String signed_data = msg_body.getChildTextTrim("signed_data");
        if (signed_data != null) {
            return signed_data;
        }
        String msg = ResManager.loadKDString("获得signed_data数据失败", "SignHelper_1",
                "ebg-receipt-banks-bosh-dc");
        logger.info(msg);
        // Reached when msg_body has no signed_data child.
        throw EBExceiptionUtil.serviceException(msg);
    }

}
