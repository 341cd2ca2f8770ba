/*
 * Holds the per-thread state of one bank receipt request: identifiers, logging numbers, account,
 * connection, proxy and signature settings, and error text. A static ThreadLocal keeps one context
 * per thread. Callers create a context with the Builder, install it with setContext, then call
 * initParameter to load bank parameters, proxy settings and the charset into it, and call destroy
 * when the work ends. initParameter merges login-level configs (decrypting password values through
 * getValue) and bank-level configs into a ParameterImpl. Error text flows from
 * setThrowableAfterSend or setExceptionMsg into getExceptionMsg, which formats it once and caches
 * it in showExpMsg.
 */
package kd.ebg.receipt.common.framework.context;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.ebg.receipt.common.framework.properties.ConfigInputType;
import kd.ebg.receipt.common.exception.EBExceptionEnum;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.communication.util.ProxySignature;
import kd.ebg.receipt.common.framework.conf.IParameter;
import kd.ebg.receipt.common.framework.conf.ParameterImpl;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.services.BankConfigService;
import kd.ebg.receipt.common.framework.services.BankLoginConfigService;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.BankConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;
import kd.ebg.receipt.common.model.BankLoginConfigKey;
import kd.ebg.receipt.common.model.BankLoginProxyConfig;
import kd.ebg.receipt.common.model.ProxyBankLogin;
import kd.ebg.receipt.common.model.exception.ExceptionGov;
import kd.ebg.receipt.common.model.repository.BankLoginProxyConfigRepository;
import kd.ebg.receipt.common.model.repository.ProxyBankLoginRepository;
import kd.ebg.receipt.common.model.repository.exception.ExceptionGovRepository;
import kd.ebg.receipt.common.utils.AESUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class EBContext implements Serializable {

    /**
     * One context per thread. setContextThreadLocal can replace this reference, which is why
     * getContext and setContext check the reference itself for null as well as its value.
     */
    private static ThreadLocal<EBContext> contextThreadLocal = new ThreadLocal<>();
    /**
     * Free-form key/value parameters for the running request; no method of this class reads or
     * fills them.
     */
    private Map<String, String> runningParams;
    private String requestSeqID;
    private String logRequestSeqID;
    private String bizSeqID;
    private String logBizSeqID;

    private long createTime;
    private IParameter parameter;

    private String bankVersionID;

    private String bankLoginID;

    private String customID;

    private String bizName;

    private String bizNameCN;

    private String subBizName;

    private String type;

    private String subBizNameCN;

    private String charsetName;

    private BankAcnt bankAcnt;
    /**
     * Set through setThrowableAfterSend, which also rewrites exceptionMsg from it.
     */
    private Throwable throwableAfterSend;
    /**
     * Numeric id looked up in EBExceptionEnum to name the error category in exceptionMsg and
     * showExpMsg.
     */
    private int processFlag;
    private String exceptionMsg;
    /**
     * Cache for getExceptionMsg; once non-empty it is returned as is, even if exceptionMsg changes
     * later.
     */
    private String showExpMsg;
    /**
     * initParameter sets this to 2 when a proxy applies to the login; otherwise it keeps its
     * earlier value, which is null if never set.
     */
    private Integer proxyType;
    private IConnection connection;
    private BankLoginProxyConfig proxyConfig;
    private boolean forceQueryDetail;
    private ProxySignature signature;
    private ProxySignature verifySignature;
    private Locale locale;
    private String priority;

    private boolean isPrivateServer;

    private String interfaceCode;

    private String logger_batch_no;
    private String logger_bank_no;
    private String logger_detail_no;
    private boolean isRemoveWriteResponseLog;
    private boolean  logErrorStack;

    public static EBContext getContext() {
        // Preconditions.checkNotNull throws NullPointerException with the localized message, so
        // callers without an installed context fail here rather than getting null.
        Preconditions.checkNotNull(contextThreadLocal, ResManager.loadKDString("当前业务上下文对象引用不存在","EBContext_0","ebg-receipt-common"));
        Preconditions.checkNotNull(contextThreadLocal.get(), ResManager.loadKDString("当前业务上下文不存在","EBContext_1","ebg-receipt-common"));
        return contextThreadLocal.get();
    }

    /**
     * 日志打印使用，上下文不存在时返回 null 而不是抛出异常
     */
    public static EBContext getLoggerContext() {
        // Returns null when no context is installed on the thread, so logging code can run outside
        // a request.
        return contextThreadLocal.get();
    }

    public static void setContext(EBContext context) {
        // A null context is rejected with NullPointerException instead of being stored, so
        // getContext never has to tell "unset" from "set to null".
        Preconditions.checkNotNull(context, ResManager.loadKDString("传入的业务上下文参数为 null","EBContext_2","ebg-receipt-common"));
        Preconditions.checkNotNull(contextThreadLocal, ResManager.loadKDString("当前业务上下文对象引用不存在","EBContext_0","ebg-receipt-common"));
        contextThreadLocal.set(context);
    }

    public static void destroy() {
        // Clears only the current thread's value; on pooled threads, skipping this leaves the
        // previous request's context visible to the next task.
        contextThreadLocal.remove();
    }

    public static void initParameter(String bankVersionID, String bankLoginID) {
        // The context is not null-checked here, so calling this before setContext throws
        // NullPointerException on the next line.
        EBContext context = contextThreadLocal.get();
        context.setBankVersionID(bankVersionID);
        context.setBankLoginID(bankLoginID);
        initParameter();
    }

    public static void initParameter() {
        EBContext context = contextThreadLocal.get();
        Preconditions.checkNotNull(context, ResManager.loadKDString("当前业务上下文不存在","EBContext_1","ebg-receipt-common"));


        // An absent or empty ebg.server.type property means a private server; only the exact value
        // "private" also gives true, and any other value, such as "public", gives false.
        String serverType = System.getProperty("ebg.server.type");
        if (!StringUtils.isEmpty(serverType)) {
            if ("private".equals(serverType)) {
                context.setPrivateServer(true);
            } else {
                context.setPrivateServer(false);
            }
        } else {
            context.setPrivateServer(true);
        }

        String bankVersionID = context.getBankVersionID();
        String bankLoginID = context.getBankLoginID();
        // Both IDs must be in the context before this call, either from the Builder or from the
        // two-argument overload; a missing one throws NullPointerException.
        Preconditions.checkNotNull(bankVersionID, ResManager.loadKDString("当前上下文中没有设置 bankVersionID","EBContext_3","ebg-receipt-common"));
        Preconditions.checkNotNull(bankLoginID, ResManager.loadKDString("当前上下文中没有设置 bankLoginID","EBContext_4","ebg-receipt-common"));
        ParameterImpl parameter = new ParameterImpl();

        // Login-level configs declared by the bank bundle for this version; a null or empty list
        // skips this loop.
        List<BankLoginConfig> configs = BankBundleManager.getInstance().getBankLoginConfig(bankVersionID);
        if (Objects.nonNull(configs) && !configs.isEmpty()) {
            configs.forEach(config -> {
                String configID = config.getKey().getBankConfigId();
                // Read-only configs take the bundle value directly and never consult stored
                // per-login values.
                if(config.getReadOnly()) {
                    parameter.setBankParameter(config.getKey().getBankConfigId(),
                            config.getBankConfigValue());
                } else {
                    /**
                     * 设置银行参数
                     */
                    BankLoginConfigKey key = new BankLoginConfigKey();
                    key.setBankLoginId(context.getBankLoginID());
                    key.setBankVersionId(context.getBankVersionID());
                    key.setCustomID(context.getCustomID());
                    key.setBankConfigId(configID);
                    BankLoginConfig bankLoginConfig = BankLoginConfigService.getInstance()
                            .getBankLoginConfig(key);
                    // The bundle value is the default; it stays in force when no stored record
                    // exists for the key.
                    String configValue = config.getBankConfigValue();
                    if (bankLoginConfig != null) {
                        String id = bankLoginConfig.getId();
                        String pwdBankConfigValue = bankLoginConfig.getBankConfigValue();
                        // getValue decrypts password-type values and falls back to the bundle
                        // default when the stored value is empty.
                        configValue=getValue(config, id, pwdBankConfigValue);
                    }
                    parameter.setBankParameter(configID, configValue);
                }
            });
        }

        // Bank-level configs are read after the login-level ones, using the same key shape but
        // BankConfigService as the store.
        List<BankConfig> bankConfiglist = BankBundleManager.getInstance().getBankConfig(bankVersionID);
        if (Objects.nonNull(bankConfiglist) && !bankConfiglist.isEmpty()) {
            bankConfiglist.forEach(config -> {
                String configID = config.getKey().getBankConfigId();
                /**
                 * 设置银行参数
                 */
                BankLoginConfigKey key = new BankLoginConfigKey();
                key.setBankLoginId(context.getBankLoginID());
                key.setBankVersionId(context.getBankVersionID());
                key.setCustomID(context.getCustomID());
                key.setBankConfigId(configID);
                String configValue = BankConfigService.getInstance()
                        .getBankConfigValue(key);
                // A null or empty stored value falls back to the bundle default; for example,
                // stored "" with a bundle value "GBK" sets "GBK".
                if (Strings.isNullOrEmpty(configValue)) {
                    parameter.setBankParameter(configID, config.getBankConfigValue());
                } else {
                    parameter.setBankParameter(configID, configValue);
                }
            });
        }


        /**
         * 代理配置信息
         */
        BankLoginProxyConfigRepository proxyConfigRepository = SpringContextUtil.getBean(BankLoginProxyConfigRepository.class);
        // Proxy settings are keyed by customer ID only. proxyType and proxyConfig are set only
        // when a record exists and either the version is "bankLoginProxy_test" (case-insensitive)
        // or a proxy login for this customer matches bankLoginID.
        BankLoginProxyConfig proxyConfig = proxyConfigRepository.findById(context.getCustomID());
        if (proxyConfig != null) {
            if ("bankLoginProxy_test".equalsIgnoreCase(context.getBankVersionID())) {
                context.setProxyType(2);
                context.setProxyConfig(proxyConfig);
            } else {
                ProxyBankLoginRepository proxyBankLoginRepository = SpringContextUtil.getBean(ProxyBankLoginRepository.class);
                List<ProxyBankLogin> proxyLogins = proxyBankLoginRepository.findByKey_CustomId(context.getCustomID());
                if (proxyLogins != null && proxyLogins.size() > 0) {
                    for (ProxyBankLogin login : proxyLogins) {
                        // bankLoginID is known to be non-null from the earlier check, so this
                        // comparison cannot throw; the match ignores case.
                        if (bankLoginID.equalsIgnoreCase(login.getBankLoginId())) {
                            context.setProxyType(2);
                            context.setProxyConfig(proxyConfig);
                            break;
                        }
                    }
                }
            }
        }
        // The parameter object is installed before the charset is read from it, so later code sees
        // both together.
        context.setParameter(parameter);


        // Without a "charset" bank parameter, null or empty, the context defaults to UTF-8.
        if (StringUtils.isEmpty(parameter.getBankParameter("charset"))) {
            context.setCharsetName("UTF-8");
        } else {
            context.setCharsetName(parameter.getBankParameter("charset"));
        }
    }

    /**
     * Chooses between a stored value and the bundle default. For the PASSWORD input type the
     * stored value is first decrypted with the record id as key; a null or empty result returns
     * the default. Example: stored "" returns config.getBankConfigValue().
     */
    static String getValue(BankLoginConfig config, String id, String dbConfigValue) {
        String defaultValue;
        defaultValue = config.getBankConfigValue();
        if(config.getInputType().equals(ConfigInputType.PASSWORD.getInputType())) {
            dbConfigValue = AESUtil.unencryptedDesEncrypt(dbConfigValue, id);
        }
        if(Strings.isNullOrEmpty(dbConfigValue)) {
            return defaultValue;
        } else {
            return dbConfigValue;
        }
    }

    public boolean isLogErrorStack() {
        return logErrorStack;
    }

    public void setLogErrorStack(boolean logErrorStack) {
        this.logErrorStack = logErrorStack;
    }

    public String getLogger_batch_no() {
        return logger_batch_no;
    }

    public void setLogger_batch_no(String logger_batch_no) {
        this.logger_batch_no = logger_batch_no;
    }

    public String getLogger_bank_no() {
        return logger_bank_no;
    }

    public void setLogger_bank_no(String logger_bank_no) {
        this.logger_bank_no = logger_bank_no;
    }

    public String getLogger_detail_no() {
        return logger_detail_no;
    }

    public void setLogger_detail_no(String logger_detail_no) {
        this.logger_detail_no = logger_detail_no;
    }

    /**
     * Same field as getBankAcnt.
     */
    public BankAcnt getAcnt() {
        return bankAcnt;
    }

    /**
     * Returns bizSeqID, the same value as getBizSeqID.
     */
    public String getBankRequestSeq() {
        return bizSeqID;
    }

    public static ThreadLocal<EBContext> getContextThreadLocal() {
        return contextThreadLocal;
    }

    /**
     * Replacing the ThreadLocal makes contexts already stored in the old one unreachable for every
     * thread, not only the caller.
     */
    public static void setContextThreadLocal(ThreadLocal<EBContext> contextThreadLocal) {
        EBContext.contextThreadLocal = contextThreadLocal;
    }

    public Map<String, String> getRunningParams() {
        return runningParams;
    }

    public void setRunningParams(Map<String, String> runningParams) {
        this.runningParams = runningParams;
    }

    public String getRequestSeqID() {
        return requestSeqID;
    }

    public void setRequestSeqID(String requestSeqID) {
        this.requestSeqID = requestSeqID;
    }

    public String getLogRequestSeqID() {
        return logRequestSeqID;
    }

    public void setLogRequestSeqID(String logRequestSeqID) {
        this.logRequestSeqID = logRequestSeqID;
    }

    public String getBizSeqID() {
        return bizSeqID;
    }

    public void setBizSeqID(String bizSeqID) {
        this.bizSeqID = bizSeqID;
    }

    public String getLogBizSeqID() {
        return logBizSeqID;
    }

    public void setLogBizSeqID(String logBizSeqID) {
        this.logBizSeqID = logBizSeqID;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public IParameter getParameter() {
        return parameter;
    }

    public void setParameter(IParameter parameter) {
        this.parameter = parameter;
    }

    public String getBankVersionID() {
        return bankVersionID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public String getBankLoginID() {
        return bankLoginID;
    }

    public void setBankLoginID(String bankLoginID) {
        this.bankLoginID = bankLoginID;
    }

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public String getBizNameCN() {
        return bizNameCN;
    }

    public void setBizNameCN(String bizNameCN) {
        this.bizNameCN = bizNameCN;
    }

    public String getSubBizName() {
        return subBizName;
    }

    public void setSubBizName(String subBizName) {
        this.subBizName = subBizName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubBizNameCN() {
        return subBizNameCN;
    }

    public void setSubBizNameCN(String subBizNameCN) {
        this.subBizNameCN = subBizNameCN;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public BankAcnt getBankAcnt() {
        return bankAcnt;
    }

    public void setBankAcnt(BankAcnt bankAcnt) {
        this.bankAcnt = bankAcnt;
    }

    public Throwable getThrowableAfterSend() {
        return throwableAfterSend;
    }

    /**
     * exceptionMsg is built from the category of the current processFlag plus the throwable's
     * message, so setProcessFlag should come first. A null throwable throws NullPointerException
     * here, after the field has already been assigned.
     */
    public void setThrowableAfterSend(Throwable throwableAfterSend) {
        this.throwableAfterSend = throwableAfterSend;
        EBExceptionEnum exceptionEnum = EBExceptionEnum.getEnumById(processFlag);
        this.exceptionMsg = exceptionEnum.getCnName() + "," + throwableAfterSend.getMessage();
    }

    public int getProcessFlag() {
        return processFlag;
    }

    public void setProcessFlag(int processFlag) {
        this.processFlag = processFlag;
    }

    public String getShowExpMsg() {
        return showExpMsg;
    }

    /**
     * Computes the display message once. Governance rules are fetched for bizName and the
     * category's English name; the first rule whose match accepts exceptionMsg formats the result,
     * otherwise a default text is built.
     */
    public String getExceptionMsg() {
        if (StringUtils.isEmpty(showExpMsg)) {
            EBExceptionEnum exceptionEnum = EBExceptionEnum.getEnumById(processFlag);
            ExceptionGovRepository exceptionGovRepository = SpringContextUtil.getBean(ExceptionGovRepository.class);
            List<ExceptionGov> exceptionGovList = exceptionGovRepository.findByBizTypeAndExpType(bizName, exceptionEnum.getEnName());
            for (ExceptionGov exceptionGov : exceptionGovList) {
                if (exceptionGov.match(exceptionMsg)) {
                    // The first "{}" in the pattern becomes the message (quoteReplacement keeps
                    // any $ or \ in it literal) and any further "{}" are removed; for example,
                    // pattern "Bank error: {} ({})" with message "timeout" gives "Bank error:
                    // timeout ()".
                    showExpMsg = exceptionGov.getPattern().replaceFirst("\\{}", Matcher.quoteReplacement(exceptionMsg)).replaceAll("\\{}", "");
                    break;
                }
            }
            // Fallback when no rule matched or the matching rule produced an empty string: the
            // localized business-type label, bizName, a comma, the category's Chinese name, ", ",
            // then exceptionMsg.
            if (StringUtils.isEmpty(showExpMsg)) {
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("业务类型","EBContext_5","ebg-receipt-common")).append(bizName).append(',').append(exceptionEnum.getCnName()).append(", ").append(exceptionMsg);
                showExpMsg = sb.toString();
            }
        }
        return showExpMsg;
    }

    /**
     * Replaces the raw message but not a showExpMsg already cached by getExceptionMsg.
     */
    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    /**
     * Keeps only the message text; an exception with no message leaves exceptionMsg null.
     */
    public void setExceptionMsg(Exception e) {
        this.exceptionMsg = e.getMessage();
    }

    public void setExceptionMsg(Throwable t) {
        this.exceptionMsg = t.getMessage();
    }

    public Integer getProxyType() {
        return proxyType;
    }

    public void setProxyType(Integer proxyType) {
        this.proxyType = proxyType;
    }

    public IConnection getConnection() {
        return connection;
    }

    public void setConnection(IConnection connection) {
        this.connection = connection;
    }

    public BankLoginProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public void setProxyConfig(BankLoginProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public boolean isForceQueryDetail() {
        return forceQueryDetail;
    }

    public void setForceQueryDetail(boolean forceQueryDetail) {
        this.forceQueryDetail = forceQueryDetail;
    }

    public ProxySignature getSignature() {
        return signature;
    }

    public void setSignature(ProxySignature signature) {
        this.signature = signature;
    }

    public ProxySignature getVerifySignature() {
        return verifySignature;
    }

    public void setVerifySignature(ProxySignature verifySignature) {
        this.verifySignature = verifySignature;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setRequestInner() {
    }

    /**
     * initParameter overwrites this from the ebg.server.type property, so a value set earlier does
     * not survive that call.
     */
    public boolean isPrivateServer() {
        return isPrivateServer;
    }

    public void setPrivateServer(boolean privateServer) {
        isPrivateServer = privateServer;
    }

    public String getInterfaceCode() {
        return interfaceCode;
    }

    public void setInterfaceCode(String interfaceCode) {
        this.interfaceCode = interfaceCode;
    }

    public boolean isRemoveWriteResponseLog() {
        return isRemoveWriteResponseLog;
    }

    public void setRemoveWriteResponseLog(boolean removeWriteResponseLog) {
        isRemoveWriteResponseLog = removeWriteResponseLog;
    }

    /**
     * Entry point for creating a context; the result still has to be passed to setContext before
     * getContext or initParameter can see it.
     */
    public static Builder builder(){
        return new Builder();
    }

    /**
     * Collects only identity, sequence, timing and logging fields; parameters, charset, proxy
     * settings and the server type remain unset until initParameter or the setters fill them.
     */
    public static class Builder {
        String customID;
        String bankVersionID;
        String bankLoginID;
        String requestSeqID;
        String bizSeqID;
        long createTime;
        String bizName;
        String subBizName;
        String logRequestSeqID;
        String logBizSeqID;
        String logger_batch_no;
        String logger_bank_no;
        String logger_detail_no;
        boolean isRemoveWriteResponseLog;

        public Builder loggerBatchNo(String logger_batch_no) {
            this.logger_batch_no = logger_batch_no;
            return this;
        }

        public Builder loggerBankNo(String logger_bank_no) {
            this.logger_bank_no = logger_bank_no;
            return this;
        }

        public Builder loggerDetailNo(String logger_detail_no) {
            this.logger_detail_no = logger_detail_no;
            return this;
        }

        public Builder customID(String customID) {
            this.customID = customID;
            return this;
        }

        public Builder bankVersionID(String bankVersionID) {
            this.bankVersionID = bankVersionID;
            return this;
        }

        public Builder bankLoginID(String bankLoginID) {
            this.bankLoginID = bankLoginID;
            return this;
        }

        public Builder requestSeqID(String requestSeqID) {
            this.requestSeqID = requestSeqID;
            return this;
        }

        public Builder bizSeqID(String bizSeqID) {
            this.bizSeqID = bizSeqID;
            return this;
        }

        public Builder createTime(long createTime) {
            this.createTime = createTime;
            return this;
        }

        public Builder bizName(String bizName) {
            this.bizName = bizName;
            return this;
        }

        public Builder subBizName(String subBizName) {
            this.subBizName = subBizName;
            return this;
        }

        public Builder logRequestSeqID(String logRequestSeqID) {
            this.logRequestSeqID = logRequestSeqID;
            return this;
        }

        public Builder logBizSeqID(String logBizSeqID) {
            this.logBizSeqID = logBizSeqID;
            return this;
        }

        public Builder isRemoveWriteResponseLog(boolean isRemoveWriteResponseLog) {
            this.isRemoveWriteResponseLog = isRemoveWriteResponseLog;
            return this;
        }


        /**
         * Each call returns a new, independent context from the current builder values; unset
         * builder fields pass through as null, 0 or false.
         */
        public EBContext build() {
            EBContext ebContext = new EBContext();
            ebContext.setCustomID(customID);
            ebContext.setBankLoginID(bankLoginID);
            ebContext.setBankVersionID(bankVersionID);
            ebContext.setRequestSeqID(requestSeqID);
            ebContext.setBizSeqID(bizSeqID);
            ebContext.setCreateTime(createTime);
            ebContext.setBizName(bizName);
            ebContext.setSubBizName(subBizName);
            ebContext.setLogRequestSeqID(logRequestSeqID);
            ebContext.setLogBizSeqID(logBizSeqID);
            ebContext.setLogger_batch_no(logger_batch_no);
            ebContext.setLogger_detail_no(logger_detail_no);
            ebContext.setLogger_bank_no(logger_bank_no);
            ebContext.setRemoveWriteResponseLog(isRemoveWriteResponseLog);
            return ebContext;
        }
    }
}
