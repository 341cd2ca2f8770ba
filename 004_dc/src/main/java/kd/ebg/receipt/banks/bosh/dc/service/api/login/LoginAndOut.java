/*
 * Opens and closes a bank session over HTTP. login4GetSession builds the login XML, signs it and
 * URL-encodes it into a form-style query, then sends it to the session servlet. It takes the
 * leading session id off the reply and checks the response code of the remaining body. logout
 * posts that id to the sign-off servlet. Each send helper creates its own connection from
 * ConnectionFactory, closes the output stream when done, and rethrows any Throwable as a service
 * exception.
 */
package kd.ebg.receipt.banks.bosh.dc.service.api.login;

import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.bosh.dc.service.api.sign.SignHelper;
import kd.ebg.receipt.banks.bosh.dc.service.api.utils.BOSH_URLEncode;
import kd.ebg.receipt.banks.bosh.dc.service.api.utils.CommumicationHelper;
import kd.ebg.receipt.banks.bosh.dc.service.api.utils.Parser;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.bank.info.BankResponse;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class LoginAndOut {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAndOut.class);

    public static String login4GetSession() throws Exception {
        String sequence = Sequence.gen18Sequence();
        String loginMsg = LoginAndOutPacker.packLoginMsg(sequence);
        String signedLoginMsg = SignHelper.sign(loginMsg);
        // The signed XML is URL-encoded because it is placed in a query string, where a raw & or =
        // would break the opName and reqData pairs.
        String reqData = BOSH_URLEncode.encode(signedLoginMsg);
        StringBuilder buffer = new StringBuilder();
        buffer.append("opName").append("=").append("CebankUserLogon1_1Op").append("&").append("reqData")
                .append("=").append(reqData);
        String recvMsg = sendAndRecvMsg4Login(buffer.toString());
        //响应前40位为dst_sessionId
        String session = LoginAndOutParser.parseLogonSessionID(recvMsg);
        //去掉前41个字符，余下为报文正文
        recvMsg = recvMsg.substring(41);
        BankResponse rsp = Parser.parseResponse(recvMsg);
        // Any response code other than the string "0" aborts the login with a service exception,
        // so a caller never receives a session from a rejected logon.
        if (!"0".equals(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("\u767b\u5f55\u4ea4\u6613\u5931\u8d25,\u94f6\u884c\u54cd\u5e94:%s", "LoginAndOut_1", "ebg-receipt-banks-bosh-dc",
                            new Object[0]), rsp
                                    .getResponseCode(), rsp.getResponseMessage()));
        }
        logger.info("\u767b\u5f55\u4ea4\u6613\u6210\u529f");
        return session;
    }


    /**
     * Sends the session id only; the helper returns the bank's reply but it is discarded here, so
     * a failed sign-off raises no error unless the send itself throws.
     */
    public static void logout(String session) {
        logger.info("\u7b7e\u9000\u4ea4\u6613\u5f00\u59cb");
        StringBuilder buffer = new StringBuilder();
        buffer.append("dse_sessionId").append("=").append(session);
        sendAndRecvMsg4Logout(buffer.toString());
        logger.info("\u7b7e\u9000\u4ea4\u6613\u7ed3\u675f");
    }


    private static String sendAndRecvMsg4Login(String msg) {
        try {
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            // The login payload rides in the URI query and is also passed to sendAndRecvMessage as
            // the message to write.
            factory.setUri("/CM/APISessionReqServlet?" + msg);
            factory.setHttpHeader("User-Agent", "MSIE");
            IConnection conn = factory.createExchangeConnection();
            conn.openConnection();
            try (OutputStream outputStream = conn.getOutputStream()) {
                return CommumicationHelper.sendAndRecvMessage(conn, outputStream, msg);
            }
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    private static String sendAndRecvMsg4Logout(String msg) {
        try {
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            factory.setUri("/CM/APISignOffReqServlet");
            factory.setHttpHeader("User-Agent", "MSIE");
            IConnection conn = factory.createExchangeConnection();
            conn.openConnection();
            try (OutputStream outputStream = conn.getOutputStream()) {
                return CommumicationHelper.sendAndRecvMessage(conn, outputStream, msg);
            }
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }
    }
}
