/*
 * Turns a login password into the form the login message sends. A null password gives null.
 * Otherwise the 16-byte MD5 digest of the GBK bytes becomes 32 upper-case hexadecimal characters.
 * If the runtime lacks an MD5 provider, the error is rethrown as a service exception.
 */
package kd.ebg.receipt.banks.hfb.dc.service.receipt.encpass;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import kd.ebg.receipt.common.exception.EBExceiptionUtil;

/**
 * 恒丰银行企业网银登录密码加密：登录报文 userPWD 中上送的是密码（GBK）的 MD5 摘要，大写十六进制。
 */
public class JEncPassword {

    public static String encIBankingPasswd(String password) {
        if (password == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(Charset.forName("GBK")));
            return HexFormat.of().withUpperCase().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw EBExceiptionUtil.serviceException(e.getMessage(), e);
        }
    }
}
