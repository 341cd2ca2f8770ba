/*
 * Bank plugins subclass this and fill the protected fields through the setters. The class has no
 * getters, so the values are read back only through the protected fields, by subclasses and by
 * code in the same package. Several setter names differ from their fields: setExchangeProtocol
 * writes protocol, setTimeOut writes timeout, setCharSet writes charset, and the two flag setters
 * drop the "is" prefix. Keep this in mind when searching for where a value is set.
 */
package kd.ebg.receipt.common.framework.bank.meta;

import java.util.List;

/**
 * 银行元数据基础信息
 * 银行插件在 metaDataInit / baseConfigInit 中通过 setter 填写版本信息与前置机连接默认值，
 * 模板类（FBEMetaDataTemplate、OPAMetaDataTemplate）再读取这些字段组装版本信息和登录配置。
 */
public abstract class BankMetaDataInfo {

    //银行简称
    protected String bankShortName;
    //银行名称
    protected String bankName;
    //银行版本号
    protected String bankVersionID;
    //银行版本名称
    protected String bankVersionName;
    //银行描述
    protected String description;
    //关键字
    protected List<String> keyNames;

    //前置机地址
    protected String host;
    //端口号，登录配置中以文本保存
    protected String port;
    //报文交换协议
    protected String protocol;
    //超时时间(min)
    protected int timeout;
    //字符集
    protected String charset;
    //并发数
    protected int concurrentCount;
    //是否支持对账单
    protected boolean isSupportReconciliation;
    //对账单是否按账号获取
    protected boolean isReconciliationOfAccNo;

    /**
     * 版本信息初始化：银行名称、版本号、简称、版本名称、描述、关键字等
     */
    public abstract void metaDataInit();

    /**
     * 前置机基础配置初始化：协议、超时时间、字符集等
     */
    public abstract void baseConfigInit();

    public void setBankShortName(String bankShortName) {
        this.bankShortName = bankShortName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public void setBankVersionName(String bankVersionName) {
        this.bankVersionName = bankVersionName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setKeyNames(List<String> keyNames) {
        this.keyNames = keyNames;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * The port is kept as text, because the login config stores every value as a string.
     */
    public void setPort(int port) {
        // There is no range check: setPort(8080) stores "8080", and 0 or a negative number is
        // stored just as literally.
        this.port = String.valueOf(port);
    }

    public void setExchangeProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * The field comment gives the unit as minutes, so setTimeOut(5) means five minutes; a timeout
     * never set stays 0.
     */
    public void setTimeOut(int timeout) {
        this.timeout = timeout;
    }

    public void setCharSet(String charset) {
        this.charset = charset;
    }

    /**
     * The class sets no default, so a plugin that never calls this leaves concurrentCount at 0.
     */
    public void setConcurrentCount(int concurrentCount) {
        this.concurrentCount = concurrentCount;
    }

    /**
     * Both reconciliation flags start false, so a plugin that sets neither declares no
     * reconciliation support.
     */
    public void setSupportReconciliation(boolean supportReconciliation) {
        this.isSupportReconciliation = supportReconciliation;
    }

    public void setReconciliationOfAccNo(boolean reconciliationOfAccNo) {
        this.isReconciliationOfAccNo = reconciliationOfAccNo;
    }
}
