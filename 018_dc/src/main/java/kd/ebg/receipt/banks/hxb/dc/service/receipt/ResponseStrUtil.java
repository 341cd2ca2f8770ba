/*
 * Returns the second CRLF-separated line when a reply has several, else the reply unchanged.
 */
package kd.ebg.receipt.banks.hxb.dc.service.receipt;

public class ResponseStrUtil {

    public static String process(String responseStr) {
        String[] response = responseStr.split("\r\n");

        if (response.length > 1) {
            return response[1];
        }
        return responseStr;
    }
}
