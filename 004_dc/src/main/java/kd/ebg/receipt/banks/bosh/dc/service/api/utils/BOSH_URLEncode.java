/*
 * URL-encodes a message in GBK after taking out its newline characters.
 */
package kd.ebg.receipt.banks.bosh.dc.service.api.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;

public class BOSH_URLEncode {
    public static String encode(String msg)
    {
        String str = null;
        // Each loop removes one line feed until none is left; carriage returns are kept.
        while(-1 != msg.indexOf("\n")) {
            msg = msg.replaceFirst("\n", "");
        }
        try {
            // Spaces become '+' and each non-ASCII character becomes its GBK bytes written as %XX.
            str = URLEncoder.encode(msg, "GBK");
        } catch (UnsupportedEncodingException ex) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("URLencode异常",
                    "BOSH_URLEncode_0",  "ebg-receipt-banks-bosh-dc"),ex);
        }
        return str;
    }
}
