package kd.ebg.receipt.common.framework.frame;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.cache.CosmicCache;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.log.LogInfo;
import kd.ebg.receipt.common.framework.receipt.bank.ReceiptSystemProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

import org.slf4j.MDC;

public class EBGLogger {

    public static final String CLOUD_APP_NAME = "cloudAppName";
    public static final String APP_NAME = "receipt";

    private static final EBGLogger instance = new EBGLogger();
    private static ConcurrentHashMap<String, EBGLogger> bankLoginLogger = new ConcurrentHashMap<String, EBGLogger>();
    private Log logger;
    private String className;

    public static EBGLogger getInstance() {
        return instance;
    }

    public EBGLogger() {
    }


    public EBGLogger(Log logger) {
        this.logger = logger;
    }

    public EBGLogger(Log logger, String className) {
        this.logger = logger;
        this.className = className;
    }

    public void monitorInfo(String msg) {
        if (logger.isInfoEnabled()) {
            logger.info(msg);
        }
    }

    public EBGLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public EBGLogger getLogger(String key) {
        EBGLogger logger = bankLoginLogger.get(key);
        if (Objects.isNull(logger)) {
            final Log log = LogFactory.getLog(key);
            logger = new EBGLogger(log, key);
            bankLoginLogger.put(key, logger);
        }
        return logger;
    }


    private void init() {
        MDC.put(CLOUD_APP_NAME, APP_NAME);
    }

    private void restore() {
        MDC.clear();
    }

    private boolean isAppStarting() {
        RequestContext context = RequestContext.get();
        if (context != null) {
            String accountId = context.getAccountId();
            return StringUtils.isEmpty(accountId);
        } else {
            return true;
        }
    }

    public void info(String msg) {
        if (logger.isInfoEnabled() && isAppStarting()) {
            logger.info(msg);
        }
        sendLogToMQ(msg, INFO);
    }

    public void info(String msg, Object obj) {
        String logStr = format(msg, obj);
        if (logger.isInfoEnabled() && isAppStarting()) {
            logger.info(logStr);

        }
        sendLogToMQ(logStr, INFO);
    }

    public void info(String msg, Object... obj) {
        String logStr = format(msg, obj);
        if (logger.isInfoEnabled() && isAppStarting()) {
            logger.info(logStr);

        }
        sendLogToMQ(logStr, INFO);
    }

    public void warn(String msg) {
        if (logger.isWarnEnabled() && isAppStarting()) {
            init();
            logger.warn(msg);

        }
        sendLogToMQ(msg, WARN);
    }

    public void warn(String msg, Object... obj) {
        String logStr = format(msg, obj);
        if (logger.isWarnEnabled() && isAppStarting()) {
            init();
            logger.warn(logStr);
        }
        sendLogToMQ(logStr, WARN);
    }

    public void error(String msg) {
        if (logger.isErrorEnabled() && isAppStarting()) {
            init();
            logger.error(msg);
        }
        sendLogToMQ(msg, ERROR);
    }

    public void error(String msg, Object... obj) {
        String logStr = format(msg, obj);
        if (logger.isErrorEnabled() && isAppStarting()) {
            init();
            logger.error(logStr);
        }
        sendLogToMQ(logStr, ERROR);
    }

    public void error(String msg, Throwable throwable) {
        if (logger.isErrorEnabled() && isAppStarting()) {
            init();
            logger.error(msg, throwable);
            logger.error(EBExceiptionUtil.stackTraceString(throwable.getStackTrace()));
        }
        EBContext context = EBContext.getLoggerContext();
        boolean isLog = false;
        if (context != null)
            isLog = context.isLogErrorStack();
        if (!isLog) {
            String detailMsg = throwable.getMessage();
            if (detailMsg == null)
                sendLogToMQ("ERROR MSG：" + msg, ERROR);
            else if (msg.equalsIgnoreCase(detailMsg) || msg.contains(detailMsg))
                sendLogToMQ("ERROR MSG：" + msg, ERROR);
            else
                sendLogToMQ("ERROR MSG：" + msg + "," + throwable.getMessage(), ERROR);

            sendLogToMQ(EBExceiptionUtil.stackTraceString(throwable.getStackTrace()), ERROR);
            if (context != null)
                context.setLogErrorStack(true);
        }
        sendLogToMQ(EBExceiptionUtil.stackTraceString(throwable.getStackTrace()), ERROR);
    }


    private String format(String msg, Object... objs) {
        String result = String.copyValueOf(msg.toCharArray());
        try {
            for (Object obj : objs) {
                int index = result.indexOf("{}");
                if (index == -1) {
                    return result;
                }
                String tempStr1 = result.substring(0, index);
                String tempStr2 = result.substring(index + 2);
                result = tempStr1 + obj + tempStr2;
            }
        } catch (Exception e) {
            return msg;
        }
        return result;
    }

    public void infoRequest(String msg, Object obj) {
        MDC.put("bussiness_type", "bussiness_request");
        String logStr = format(msg, obj);
        if (logger.isInfoEnabled() && isAppStarting()) {
            logger.info(logStr);
        }
        sendLogToMQ(logStr, "bussiness_request");
        MDC.put("bussiness_type", "bussiness_process");
    }

    public void infoRequest(String msg) {
        MDC.put("bussiness_type", "bussiness_request");
        if (logger.isInfoEnabled() && isAppStarting()) {
            logger.info(msg);
        }
        sendLogToMQ(msg, "bussiness_request");
        MDC.put("bussiness_type", "bussiness_process");
    }

    public void infoResponse(String msg, Object obj) {
        MDC.put("bussiness_type", "bussiness_response");
        String logStr = format(msg, obj);
        if (logger.isInfoEnabled() && isAppStarting()) {
            logger.info(logStr);
        }
        sendLogToMQ(logStr, "bussiness_response");
    }

    public void infoResponse(String msg) {
        MDC.put("bussiness_type", "bussiness_response");
        if (logger.isInfoEnabled() && isAppStarting()) {
            logger.info(msg);
        }
        sendLogToMQ(msg, "bussiness_response");
    }

    public void infoProcess(String msg, Object... obj) {
        String logStr = format(msg, obj);
        MDC.put("bussiness_type", "bussiness_process");
        if (logger.isInfoEnabled() && isAppStarting()) {
            logger.info(logStr);
        }
        sendLogToMQ(logStr, INFO);
    }

    public void infoProcess(String msg) {
        MDC.put("bussiness_type", "bussiness_process");
        if (logger.isInfoEnabled() && isAppStarting()) {
            logger.info(msg);
        }
        sendLogToMQ(msg, INFO);
    }

    public void infoIndex(String msg) {
        MDC.put("bussiness_type", "bussiness_index");
        if (logger.isInfoEnabled() && isAppStarting()) {
            logger.info(msg);
        }
        sendLogToMQ(msg, "bussiness_index");
        MDC.put("bussiness_type", "bussiness_process");
    }

    public void infoIndex(String msg, Object obj) {
        MDC.put("bussiness_type", "bussiness_index");
        String logStr = format(msg, obj);
        if (logger.isInfoEnabled() && isAppStarting()) {
            logger.info(logStr);
        }
        sendLogToMQ(logStr, "bussiness_index");
        MDC.put("bussiness_type", "bussiness_process");
    }

    private void sendLogToMQ(String msg, String logLevel) {
        if (!isAppStarting()) {
            String cacheName = String.format("isPrintReceiptLogger-%s", RequestContext.get().getAccountId());
            String checkReceiptNumCache = CosmicCache.get(cacheName);
            if (StringUtils.isEmpty(checkReceiptNumCache)) {
                final ReceiptSystemProperties properties = EBConfigBuilder.getInstance()
                        .buildConfig(ReceiptSystemProperties.class);
                checkReceiptNumCache = properties.getIsPrintReceiptLogger();
                CosmicCache.putIfAbsentWithExpire(cacheName, checkReceiptNumCache, 1800);
            }

            if (Objects.equals(checkReceiptNumCache, "false")) {
                return;
            }
        }
        LogInfo logInfo = new LogInfo();
        logInfo.setBussiness_type(transFormat(MDC.get("bussiness_type")));
        logInfo.setAccount(transFormat(MDC.get("account")));
        logInfo.setBizName(transFormat(MDC.get("bizName")));
        logInfo.setBankVersionID(transFormat(MDC.get("bankVersionID")));
        logInfo.setBankLoginID(transFormat(MDC.get("bankLoginID")));
        logInfo.setCustomerID(transFormat(MDC.get("customerID")));
        logInfo.setCloudAppName(transFormat(MDC.get("cloudAppName")));
        logInfo.setSubBizName(transFormat(MDC.get("subBizName")));
        logInfo.setLogger_bank_no(transFormat(MDC.get("logger_bank_no")));
        logInfo.setLogger_batch_no(transFormat(MDC.get("logger_batch_no")));
        logInfo.setLogger_detail_no(transFormat(MDC.get("logger_detail_no")));
        if (StringUtils.isNotEmpty(msg) && StringUtils.isNotEmpty(logInfo.getLogger_bank_no())
                && StringUtils.isNotEmpty(logInfo.getLogger_batch_no()) && StringUtils.isNotEmpty(logInfo.getLogger_detail_no())) {
            logInfo.setMsg(getMsg(msg, className, logLevel));
            logInfo.setTime(System.currentTimeMillis());
            logInfo.setTraceID(RequestContext.get().getTraceId());
            recordLogInfo(logInfo);
        }
    }

    public static final String INFO = "INFO";
    public static final String WARN = "WARN";
    public static final String ERROR = "ERROR";

    private void recordLogInfo(LogInfo log) {
        List<DynamicObject> logList = new ArrayList<>(1);
        if ("bussiness_index".equals(log.getBussiness_type())) {
            DynamicObject repeatLog = BusinessDataServiceHelper.newDynamicObject("aqap_new_log");
            repeatLog.set("biz_name", log.getBizName());
            repeatLog.set("bd_biz_name", getBusinessTypeID(log.getBizName()));
            repeatLog.set("bank_login", log.getBankLoginID());
            repeatLog.set("logger_bank_no", log.getLogger_bank_no());
            repeatLog.set("bank_version", log.getBankVersionID());
            repeatLog.set("bd_bank_version", getBankVersionID(log.getBankVersionID()));
            repeatLog.set("account", log.getAccount());
            repeatLog.set("dt_query", log.getTime());
            repeatLog.set("logger_batch_no", log.getLogger_batch_no());
            repeatLog.set("logger_detail_no", log.getLogger_detail_no());
            repeatLog.set("logger_type", getBusinessType(log));
            repeatLog.set("biz_seq", log.getTraceID());
            logList.add(repeatLog);
            SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("aqap_biz_log");
            DynamicObject repeatLog = new DynamicObject(entityType);
            repeatLog.getDataEntityType().getPrimaryKey().setValueFast(repeatLog, ID.genLongId());
            repeatLog.set("biz_name", log.getBizName());
            repeatLog.set("bank_login", log.getBankLoginID());
            repeatLog.set("logger_bank_no", log.getLogger_bank_no());
            repeatLog.set("bank_version", log.getBankVersionID());
            repeatLog.set("account", log.getAccount());
            repeatLog.set("dt_query", log.getTime());
            repeatLog.set("logger_batch_no", log.getLogger_batch_no());
            repeatLog.set("logger_detail_no", log.getLogger_detail_no());
            repeatLog.set("logger_type", log.getBussiness_type());
            String msg = log.getMsg().replace("\0", "").replace("\\u0000", "");
            repeatLog.set("log_content_tag", msg);
            List<DynamicObject> objects = new ArrayList<>(16);
            objects.add(repeatLog);
            LogORM logORM = LogORM.create();
            logORM.insert(objects);
        }
    }

    private long getBusinessTypeID(String bizName) {
        long id = 0L;
        QFilter filter = QFilter.of("number=?", bizName);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("aqap_business_type", filter.toArray());
        if (!map.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> entry : map.entrySet()) {
                id = (Long) entry.getKey();
            }
        }
        return id;
    }

    private long getBankVersionID(String bankVersion) {
        long id = 0L;
        QFilter filter = QFilter.of("number=?", bankVersion);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("aqap_bank", filter.toArray());
        if (!map.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> entry : map.entrySet()) {
                id = (Long) entry.getKey();
            }
        }
        return id;
    }

    private String getBusinessType(LogInfo info) {
        String businessType = "";
        if (StringUtils.equals(info.getLogger_batch_no(), info.getLogger_detail_no())) {
            if (BusinessTypeUtil.INSTANCE.isOnlyBusiness(info.getBizName()) || BusinessTypeUtil.INSTANCE.isSynBusiness(info.getBizName())) {
                businessType = new LocaleString(ResManager.loadKDString("业务日志", "EBGLogger_0", "ebg-receipt-common")).getLocaleValue();
            } else {
                businessType = new LocaleString(ResManager.loadKDString("业务日志+银行日志", "EBGLogger_1", "ebg-receipt-common")).getLocaleValue();
            }
        } else {
            businessType = new LocaleString(ResManager.loadKDString("业务日志+银行日志", "EBGLogger_1", "ebg-receipt-common")).getLocaleValue();
        }
        return businessType;
    }

    private String transFormat(String value) {
        if (StringUtils.isEmpty(value)) {
            return "";
        } else
            return value;
    }

    private String getMsg(String msg, String className, String logLevel) {
        StringBuilder sb = new StringBuilder();
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        sb.append('[').append(time).append(' ');
        if (StringUtils.isNotEmpty(className)) {
            sb.append(getSimpleClassName(className)).append(' ');
        }
        if (StringUtils.isNotEmpty(logLevel)) {
            if (WARN.equalsIgnoreCase(logLevel) || ERROR.equalsIgnoreCase(logLevel))
                sb.append(logLevel);
            else
                sb.append(INFO);
        }
        sb.append(']').append(": ");
        sb.append(msg);
        return sb.toString();
    }

    private String getSimpleClassName(String className) {
        StringBuilder sb = new StringBuilder();
        String[] classNameCollection = className.split("\\.");
        for (int i = 0; i < classNameCollection.length; i++) {
            if (i < classNameCollection.length - 1)
                sb.append(classNameCollection[i].substring(0, 1)).append('.');
            else
                sb.append(classNameCollection[i]);

        }
        return sb.toString();
    }

}
