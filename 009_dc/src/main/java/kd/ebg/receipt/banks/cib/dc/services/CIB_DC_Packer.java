/*
 * Builds the shared FOX/SIGNONMSGSRQV1/SONRQ login header, filling it with the enterprise code,
 * operator and password stored under the CIBDCMetaDataImpl keys. Each call reads these from the
 * current request context, so a context must be active. Callers receive the FOX root and can
 * append request-specific elements to it.
 */
package kd.ebg.receipt.banks.cib.dc.services;

import java.util.Date;

import kd.ebg.receipt.banks.cib.dc.CIBDCMetaDataImpl;
import kd.ebg.receipt.common.core.utils.DateTimeUtils;
import kd.ebg.receipt.common.core.utils.JDomUtils;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;

import org.jdom.Element;

public class CIB_DC_Packer {

    /*
     * 构建公共请求报文头，根节点为FOX，包含登录信息。
     */
    public static Element buildHeadMessage() throws EBServiceException {
        String cid = RequestContextUtils.getBankParameterValue(CIBDCMetaDataImpl.CID);
        String userId = RequestContextUtils.getBankParameterValue(CIBDCMetaDataImpl.OPNO);
        String pwd = RequestContextUtils.getBankParameterValue(CIBDCMetaDataImpl.CIPHER);

        Element cms = new Element("FOX");
        Element eb = JDomUtils.addChild(cms, "SIGNONMSGSRQV1");
        //公共参数
        Element pub = JDomUtils.addChild(eb, "SONRQ");
        //格式化日期
        Date tt = new Date();
        // Client time is taken at build time to second precision in the yyyy-MM-dd HH:mm:ss
        // pattern, with no time zone field.
        JDomUtils.addChild(pub, "DTCLIENT", DateTimeUtils.format(tt, "yyyy-MM-dd HH:mm:ss"));
        //企业客户号（企业代码）
        JDomUtils.addChild(pub, "CID", cid);
        //用户 ID
        JDomUtils.addChild(pub, "USERID", userId);
        //用户 密码
        JDomUtils.addChild(pub, "USERPASS", pwd);
        //生成登录后会话密钥，值为“N”时，不返回会话密钥；值为“Y”时，返回会话密钥
        JDomUtils.addChild(pub, "GENUSERKEY", "N");
        //返回报文语言代码 ENG“英文”，CHS“中文”
        JDomUtils.addChild(pub, "LANGUAGE", "CHS");
        //私有字段
        JDomUtils.addChild(pub, "APPID", "");
        //私有字段，版本号
        JDomUtils.addChild(pub, "APPVER", "1.0");
        // The caller owns the returned FOX root.
        return cms;

    }
}
