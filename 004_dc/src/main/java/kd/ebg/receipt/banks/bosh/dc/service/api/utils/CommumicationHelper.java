/*
 * Turns strings into bytes, exchanges one message over a framework connection and supplies the
 * charset of the current context.
 */
package kd.ebg.receipt.banks.bosh.dc.service.api.utils;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.utils.IOUtils;

public class CommumicationHelper {

    /**
     * An unknown charset name is rethrown as a service exception that names the charset.
     */
    public static byte[] getByte(String msg, String encoding) {
        try {
            return msg.getBytes(encoding);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("字符集转换异常  --> %s", "CommumicationHelper_1", "ebg-receipt-banks-bosh-dc"), encoding), e);
        }
    }

    /**
     * The input stream is opened before the message is sent and closed after the full reply is
     * read. The output stream is the caller's to close, as doSign does.
     */
    public static String sendAndRecvMessage(IConnection conn, OutputStream outputStream, String sendMsg){
        try {
            try(InputStream inputStream = conn.getInputStream()){
                IOUtils.sendFully(outputStream, sendMsg);
                String rspStr = IOUtils.readFully(inputStream);
                return rspStr;
            }
        }catch (Throwable t){
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    /**
     * SignHelper uses this charset to count the bytes of origin_data.
     */
    public static String getEncoding4Comm(){
        return EBContext.getContext().getCharsetName();
    }
}
