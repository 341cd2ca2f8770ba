/*
 * Static helpers over the current EBContext and the bank configuration. Reads go through the
 * context's parameter set, its running params, the login config service and BankBundleManager.
 * Several decisions fall back in a fixed order: the charset from the context, then the bank
 * parameter, then UTF-8; the receipt format from the parameter, then the stored config row, then
 * the file parser registry. handBankAcntListByBankVersion changes the list it is given rather than
 * returning a new one.
 */
package kd.ebg.receipt.common.framework.context;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.ebg.receipt.common.constant.PropertiesOptions;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.entity.biz.BankLoginConfigKVN;
import kd.ebg.receipt.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.conf.IParameter;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.services.BankLoginConfigService;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.BankLoginConfigKey;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 当前业务上下文（EBContext）和银行配置的便捷访问。
 */
public class RequestContextUtils {

    /**
     * Used only when neither the context nor the charset parameter supplies a value.
     */
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * 回单文件名探测用的文件名，只用来判断该银行是否注册了文件名解析器。
     */
    private static final String PROBE_FILE_NAME = "xxx.pdf";

    public static EBContext getRequestContext() {
        return EBContext.getContext();
    }

    public static IParameter getParameter() {
        return EBContext.getContext().getParameter();
    }

    /**
     * 银行参数值，未配置时为空串（见 ParameterImpl）。
     */
    public static String getBankParameterValue(String key) {
        return getParameter().getBankParameter(key);
    }

    /**
     * 与银行通讯的字符集：上下文的字符集（initParameter 时按 charset 参数设置），
     * 没有时取 charset 参数，都没有时为 UTF-8。
     */
    public static String getCharset() {
        // Example: a context charset "GBK" wins outright. If it is empty and the parameter holds
        // "GB18030", that is returned. If both are empty, "UTF-8" is returned.
        EBContext context = EBContext.getContext();
        if (StringUtils.isNotEmpty(context.getCharsetName())) {
            return context.getCharsetName();
        }
        // The parameter set may be absent from the context; the null check lets the method still
        // reach the default.
        if (context.getParameter() != null) {
            String charset = context.getParameter().getBankParameter(BankLoginConfigUtil.CHARSET);
            if (StringUtils.isNotEmpty(charset)) {
                return charset;
            }
        }
        return DEFAULT_CHARSET;
    }

    public static String getCustomId() {
        return EBContext.getContext().getCustomID();
    }

    /**
     * 本次请求内的临时参数（如会话号、分页键），没有时返回 null。
     */
    public static String getRunningParam(String key) {
        // null results both when no map exists yet and when the key is missing, so callers cannot
        // tell the two apart.
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        return runningParams == null ? null : runningParams.get(key);
    }

    public static void setRunningParam(String key, String value) {
        EBContext context = EBContext.getContext();
        Map<String, String> runningParams = context.getRunningParams();
        // The map is created on the first write and stored back into the context, so later reads
        // in the same request see it; the expected size of 16 only presizes it.
        if (runningParams == null) {
            runningParams = Maps.newHashMapWithExpectedSize(16);
            context.setRunningParams(runningParams);
        }
        runningParams.put(key, value);
    }

    /**
     * 当前银行登录的回单是否以文件形式获取：银行参数 RECEIPT_FORMAT 为 FILE/XML 时以它为准，
     * 未配置时看该银行版本是否有回单文件名解析器。
     */
    public static boolean receiptFormatIsFile() {
        // Decision order: an explicit FILE gives true and an explicit XML gives false. Anything
        // else, including a value matching neither, falls through to the parser registry probe
        // below.
        EBContext context = EBContext.getContext();
        IParameter parameter = context.getParameter();
        if (parameter != null) {
            String format = parameter.getBankParameter(PropertiesOptions.RECEIPT_FORMAT);
            // The stored-row lookup is tried only when the format is empty and a login id is
            // known; the key is built from the context's login, version and customer ids.
            if (StringUtils.isEmpty(format) && StringUtils.isNotEmpty(context.getBankLoginID())) {
                // no bank declares the key, so the parameter set never holds it: read the login's stored row
                BankLoginConfigKey key = new BankLoginConfigKey();
                key.setBankLoginId(context.getBankLoginID());
                key.setBankVersionId(context.getBankVersionID());
                key.setCustomID(context.getCustomID());
                key.setBankConfigId(PropertiesOptions.RECEIPT_FORMAT);
                format = BankLoginConfigService.getInstance().getBankLoginConfigValue(key);
            }
            // equalsIgnoreCase also accepts "file" or "File"; a null format matches neither
            // constant and falls through.
            if (PropertiesOptions.FILE.equalsIgnoreCase(format)) {
                return true;
            }
            if (PropertiesOptions.XML.equalsIgnoreCase(format)) {
                return false;
            }
        }
        return receiptFormatIsFile(context.getBankVersionID());
    }

    /**
     * 该银行版本的回单是否是文件：注册了回单文件名解析器的银行按文件处理。
     */
    public static boolean receiptFormatIsFile(String bankVersionId) {
        // An empty version id answers false without touching the Spring context.
        if (StringUtils.isEmpty(bankVersionId)) {
            return false;
        }
        // If no registry bean is available, the version is treated as not file-based.
        FileParserRegister register = SpringContextUtil.getBean(FileParserRegister.class);
        return register != null && register.getFileInfo(bankVersionId, PROBE_FILE_NAME) != null;
    }

    /**
     * 银行登录是否开通了对账单（登录配置 isSupportReconciliation 为 "true"），客户号取当前租户。
     */
    public static Boolean isSupportReconciliation(String bankLoginId) {
        // The customer id comes from the platform RequestContext tenant, not from
        // EBContext.getCustomID.
        String customId = RequestContext.get().getTenantId();
        List<BankLoginConfigKVN> configs = BankLoginConfigService.getInstance().getBankLoginConfigKVNList(bankLoginId, customId);
        // The first config with the matching id decides. Only the exact text "true" counts, so
        // "TRUE" or "Y" read as false, and no matching row gives false.
        for (BankLoginConfigKVN config : configs) {
            if (PropertiesOptions.IS_SUPPORT_RECONCILIATION.equals(config.getBankConfigID())) {
                return "true".equals(config.getBankConfigValue());
            }
        }
        return false;
    }

    /**
     * 银行版本是否开发了对账单模块，未知的版本为 false。
     */
    public static boolean isSupportReconciliationOfBankVersion(String bankVersionId) {
        // Unknown or null version ids get null from BankBundleManager, which this turns into
        // false.
        BankVersionMetaInfo info = BankBundleManager.getInstance().getBankVersionInfo(bankVersionId);
        return info != null && info.isSupportReconciliation();
    }

    /**
     * 银行版本的对账单是否按账号获取；为 false 时对账单按银行登录获取，任务不带账号。
     */
    public static boolean isAccNoOfReconciliationByBank(String bankVersionId) {
        BankVersionMetaInfo info = BankBundleManager.getInstance().getBankVersionInfo(bankVersionId);
        return info != null && info.isReconciliationOfAccNo();
    }

    /**
     * 对账单不按账号获取的银行版本，每个银行登录只保留一个账户并清空其账号，
     * 这样后续按账号循环时每个登录只处理一次，查询任务时也不带账号条件。
     */
    public static void handBankAcntListByBankVersion(List<BankAcnt> bankAcntList) {
        if (bankAcntList == null || bankAcntList.isEmpty()) {
            return;
        }
        // Example with accounts A1 and A2 on login L1 and A3 on login L2, all on a version that is
        // not per-account: A1 is kept with its accNo cleared, A2 is removed, and A3 is kept with
        // its accNo cleared. A null login id maps to "", so all such accounts share one slot.
        Set<String> bankLogins = new java.util.HashSet<>(16);
        Iterator<BankAcnt> iterator = bankAcntList.iterator();
        while (iterator.hasNext()) {
            BankAcnt bankAcnt = iterator.next();
            // Accounts on per-account versions are left untouched and do not claim their login's
            // slot.
            if (isAccNoOfReconciliationByBank(bankAcnt.getBankVersionId())) {
                continue;
            }
            if (bankLogins.add(Objects.toString(bankAcnt.getBankLoginId(), ""))) {
                bankAcnt.setAccNo(null);
            } else {
                // Removal goes through the iterator and changes the caller's list, so the list
                // must support removal; an unmodifiable list throws UnsupportedOperationException
                // here.
                iterator.remove();
            }
        }
    }
}
