/*
 * Sends one framed request to the bank's IP and port from the bank-login config and returns the
 * whole reply as one string. The method writes the request as a GBK line, then reads lines until
 * the server closes the stream or the read times out. Any exception is logged, not thrown. The
 * text read up to that point is returned, and it may be empty, which the parsers reject as an
 * empty response.
 */
package kd.ebg.receipt.banks.dlb.dc.service.receipt.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

public class SocketSender {
    private static EBGLogger log = EBGLogger.getInstance().getLogger(SocketSender.class);

    public static String sendRequestBySocket(String request, String bankLogin) {
        Socket client = null;
        InputStreamReader streamReader = null;
        BufferedReader reader = null;
        PrintWriter printWriter = null;
        StringBuilder result = new StringBuilder();
        try {
            BankLoginProperties loginProperties = EBConfigBuilder.getInstance().buildConfig(BankLoginProperties.class, bankLogin);
            String ip = loginProperties.getIp();
            int port = loginProperties.getPort();
            client = new Socket(ip, port);
            // Each blocking read waits at most 18000 ms; a timeout ends the read loop through the
            // catch block.
            client.setSoTimeout(18000);
            // The writer and reader use GBK, as declared in the request.
            printWriter = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "GBK"));
            printWriter.println(request);
            printWriter.flush();
            streamReader = new InputStreamReader(client.getInputStream(), "GBK");
            reader = new BufferedReader(streamReader);
            String info = "";
            while ((info = reader.readLine()) != null) {
                // Lines are appended without separators, so a multi-line reply is joined into one
                // string before the parsers strip its 12-character prefix.
                result.append(info);
            }
        } catch (Exception e) {
            log.info("大连银行通过Socket查询交易明细结果异常");
            log.info(e.getMessage());
        } finally {
            try {
                if (client != null) {
                    // The socket is closed before the reader and writer. Each close call is in the
                    // same try, so an exception on one close skips the closes after it.
                    client.close();
                }
                if (streamReader != null) {
                    streamReader.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (printWriter != null) {
                    printWriter.close();
                }
            } catch (Exception e) {
                log.info(e.getMessage());
            }
        }
        return result.toString();
    }

}
