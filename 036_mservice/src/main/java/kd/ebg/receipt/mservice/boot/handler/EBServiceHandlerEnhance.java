/*
 * Wraps one service method as a request handler and turns each call into a response, reporting
 * rejections and failures as a response carrying an EBException. A call passes a global rate
 * limiter, resolves the bank version from the header's login id or account, then passes a
 * per-tenant limiter. It then builds an EBContext, stores it as the current context and puts its
 * ids into the logging MDC. The IP, identification-code, query-detail, account and license checks
 * follow, then an application log entry is written and the service method is invoked. The limiters
 * are static, so all handler instances in the process share the global one and the per-tenant map,
 * and each call runs under a transaction handle that the finally block closes.
 */
package kd.ebg.receipt.mservice.boot.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.RateLimiter;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.entity.EBException;
import kd.ebg.receipt.common.entity.EBHeader;
import kd.ebg.receipt.common.entity.EBRequest;
import kd.ebg.receipt.common.entity.EBResponse;
import kd.ebg.receipt.common.exception.EBPreCheckException;
import kd.ebg.receipt.common.framework.biz.EBServiceMethod;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.log.MDCUtil;
import kd.ebg.receipt.common.framework.properties.SystemPropertyConfig;
import kd.ebg.receipt.common.license.EbgLicenseUtil;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.BankLogin;
import kd.ebg.receipt.common.model.repository.BankAcntRepository;
import kd.ebg.receipt.common.model.repository.BankLoginRepository;
import kd.ebg.receipt.common.utils.JsonUtil;
import kd.ebg.receipt.common.utils.ReflectUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.common.utils.StrUtil;
import kd.ebg.receipt.mservice.boot.handler.filter.IdentificationCodeHandler;

import net.sf.json.JSONObject;

import org.slf4j.MDC;

public class EBServiceHandlerEnhance<REQ extends EBRequest, RSP extends EBResponse> {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(EBServiceHandlerEnhance.class);
    /**
     * Keys under which handle puts tracing values into the SLF4J MDC; each call first resets them
     * to empty strings so values left on the thread by an earlier request are not reported.
     */
    private static final String REQUEST_SEQ_ID_KEY = "requestSeqID";
    private static final String BIZ_NAME_KEY = "bizName";
    private static final String BIZ_SEQ_KEY = "bizSeqID";
    private static final String CUSTOMER_ID = "customerID";
    private static final String BANK_VERSION_ID = "bankVersionID";
    private static final String TYPE = "type";

    private BankAcntRepository bankAcntRepository;
    private BankLoginRepository bankLoginRepository;

    //这部分接口需要跳过账号校验
    private static final List<String> NOT_CHECK_ACCNO_BIZTYPE_LIST = Arrays.asList("listBankLogin", "syncAccount", "register","apply");

    /**
     * Process-wide limiter of 200 permits per second shared by every handler instance; handle
     * waits up to maxWaitTime for a permit before rejecting the call.
     */
    private static final RateLimiter globalRateLimiter = RateLimiter.create(200.0);
    /**
     * Wait limit in seconds, used with TimeUnit.SECONDS for both the global and the per-tenant
     * limiter.
     */
    private static final long maxWaitTime = 30L;
    /**
     * Counts only rejections by the global limiter; per-tenant rejections are logged but not
     * counted.
     */
    private static final AtomicInteger rateLimiterRejectCount = new AtomicInteger(0);
    /**
     * One limiter per tenant id, created lazily by createForCustom at 100 permits per second; no
     * code here removes entries.
     */
    private static final ConcurrentHashMap<String,RateLimiter> customRateLimiter = new ConcurrentHashMap<>();


    /**
     * Target type when handle(String, String) deserializes the JSON body.
     */
    private final Class<REQ> requestClass;
    /**
     * Instantiated through ReflectUtil to build the error responses returned for rejected or
     * failed calls.
     */
    private final Class<RSP> responseClass;
    /**
     * Appears in log lines; the value detail, compared ignoring case, also turns on the
     * query-detail account check.
     */
    private final String method;
    /**
     * Supplies needCheckAccNo, which decides whether the account and license checks run, and
     * executeClientRequest, which produces the normal result.
     */
    private final EBServiceMethod<REQ, RSP> serviceMethod;

    /**
     * Rejects a blank method or any null argument with IllegalArgumentException carrying a
     * localized message, so the other methods use these four fields without null checks.
     */
    public EBServiceHandlerEnhance(String method, EBServiceMethod<REQ, RSP> serviceMethod, Class<REQ> requestClass
            , Class<RSP> responseClass) {
        super();
        Preconditions.checkArgument(StrUtil.isNotBlank(method),ResManager.loadKDString("method 不能为空值","EBServiceHandlerEnhance_0","ebg-receipt-mservice"));
        Preconditions.checkArgument(Objects.nonNull(serviceMethod),ResManager.loadKDString("serviceMethod 不能为空值","EBServiceHandlerEnhance_1","ebg-receipt-mservice"));
        Preconditions.checkArgument(Objects.nonNull(requestClass),ResManager.loadKDString("请求实体类不能为空值","EBServiceHandlerEnhance_2","ebg-receipt-mservice"));
        Preconditions.checkArgument(Objects.nonNull(responseClass),ResManager.loadKDString("响应实体类不能为空值","EBServiceHandlerEnhance_3","ebg-receipt-mservice"));
        this.method = method;
        this.serviceMethod = serviceMethod;
        this.requestClass = requestClass;
        this.responseClass = responseClass;

    }


    /**
     * Deserializes into requestClass, stamps the tenant id and a new Sequence.gen18Sequence value
     * on the header, and uses the request time as the log request sequence before delegating to
     * handle(REQ).
     */
    public RSP handle(String data, String customId) {
        REQ req = JsonUtil.json2Obj(data, requestClass);
        req.getHeader().setCustomId(customId);
        req.getHeader().setLogBizSeqID(Sequence.gen18Sequence());
        req.getHeader().setLogRequestSeqID(String.valueOf(req.getHeader().getRequestTime()));
        return handle(req);
    }

    /**
     * 异常、校验 返回带有errorMsg的json
     *
     * @param request
     * @param errorMsg
     * @return
     */
    private RSP getPreErrorResponse(REQ request, String errorMsg) {
        // Passes a null code, which the three-argument form replaces with the default code
        // preException.
        return getPreErrorResponse(request, null, errorMsg);
    }


    /**
     * 异常、校验 返回带有errorMsg的json
     *
     * @param request
     * @param errorMsg
     * @return
     */
    private RSP getPreErrorResponse(REQ request, String errorCode, String errorMsg) {
        // A new response is built here, so nothing produced by the service method is reused for
        // pre-check failures.
        RSP response = ReflectUtil.newInstance(responseClass);
        response.setHeader(request.getHeader());
        EBHeader header = response.getHeader();
        if (Objects.nonNull(header)) {
            //执行异常直接填充当前时间戳
            header.setResponseTime(System.currentTimeMillis());
        }
        EBException ebException = new EBException();
        ebException.setMessage(errorMsg);
        // An empty or null code falls back to preException; handle's outer catch passes an empty
        // string and so gets this default too.
        if(StringUtils.isEmpty(errorCode)){
            ebException.setErrorCode("preException");
        }else{
            ebException.setErrorCode(errorCode);
        }
        // The inner marker stays preException whatever code is given, which tells these responses
        // apart from getBizErrorResponse's serviceException.
        ebException.setInnerException("preException");
        response.setException(ebException);
        return response;
    }


    /**
     * 非前置校验 返回带有errorMsg的json
     *
     * @param request
     * @param throwable
     * @return
     */
    private RSP getBizErrorResponse(REQ request, Throwable throwable) {
        // Used for failures thrown by the service method itself; its code and inner marker are
        // always serviceException.
        RSP response = ReflectUtil.newInstance(responseClass);
        response.setHeader(request.getHeader());
        EBHeader header = response.getHeader();
        if (Objects.nonNull(header)) {
            //执行异常直接填充当前时间戳
            header.setResponseTime(System.currentTimeMillis());
        }
        EBException ebException = new EBException();
        // A message already set on the current EBContext takes priority over the throwable; this
        // reads the context handle stored before the service method ran.
        String errorMsg = EBContext.getContext().getExceptionMsg();
        if (StringUtils.isEmpty(errorMsg)) {
            errorMsg = Objects.isNull(throwable) ? null : throwable.getMessage();
            // When the cause's message is not already part of the outer message it is appended
            // with no separator: message query failed with cause message timeout gives query
            // failedtimeout.
            if (Objects.nonNull(throwable) && !Objects.isNull(throwable.getCause()) &&
                    !(throwable.getMessage().contains(throwable.getCause().getMessage()))) {
                errorMsg = errorMsg + (Objects.isNull(throwable.getCause()) ? "" : throwable.getCause().getMessage());
            }
        }
        ebException.setMessage(errorMsg);
        ebException.setErrorCode("serviceException");
        ebException.setInnerException("serviceException");
        response.setException(ebException);
        return response;
    }


    /**
     * Synchronized so two first requests for one tenant cannot each create and store a limiter;
     * the second caller finds the one the first stored. Callers try the unsynchronized map lookup
     * first and come here only on a miss.
     */
    private synchronized RateLimiter createForCustom(String customId) {
        RateLimiter rateLimiter = customRateLimiter.get(customId);
        if(Objects.isNull(rateLimiter)){
            rateLimiter = RateLimiter.create(100);
            customRateLimiter.put(customId,rateLimiter);
        }
        return rateLimiter;
    }


    /**
     * Every check that fails returns a response from getPreErrorResponse, and failures of the
     * service method are mapped in the inner catch blocks.
     */
    public RSP handle(REQ request) {
        // Both repositories are fetched from the Spring context on each call and kept in instance
        // fields that the rest of this method reads.
        bankAcntRepository = SpringContextUtil.getBean(BankAcntRepository.class);
        bankLoginRepository = SpringContextUtil.getBean(BankLoginRepository.class);
        long currentMs = System.currentTimeMillis();

        MDC.put(REQUEST_SEQ_ID_KEY, "");
        MDC.put(BIZ_SEQ_KEY, "");
        MDC.put(CUSTOMER_ID, "");
        MDC.put(BIZ_NAME_KEY, "");
        MDC.put(BANK_VERSION_ID, "");
        MDC.put(TYPE, "");
        // Opened before the try so the finally block can close it on every path; the outer catch
        // marks it for rollback.
        TXHandle txHandle = TX.notSupported();

        EBResponse response;
        try {
            //全局限流，超过等待时间则返回错误信息
            boolean tryAcquire = globalRateLimiter.tryAcquire(maxWaitTime,TimeUnit.SECONDS);
            if(!tryAcquire){
                log.warn("触发全局限流");
                rateLimiterRejectCount.incrementAndGet();
                return this.getPreErrorResponse(request, ResManager.loadKDString("全局限流","EBServiceHandlerEnhance_4","ebg-receipt-mservice"));
            }

            EBHeader header = request.getHeader();
            String accountNo = header.getAccNo();
            String customId = header.getCustomId();
            String bankVersion = "";
            // The value from getBankVersion is used as a bank login id: when present it is looked
            // up for this tenant and its bank version id is taken.
            String bankLogin = header.getBankVersion();
            if(!StringUtils.isEmpty(bankLogin)){
                BankLogin bankLoginInfo = this.bankLoginRepository.findById(bankLogin,customId);
                bankVersion = bankLoginInfo.getBankVersionId();
            }
            // The account lookup runs when an account number is given and either no bank version
            // was found or the business type is outside NOT_CHECK_ACCNO_BIZTYPE_LIST. Example:
            // syncAccount with a login that yields a version skips it, while receipt always looks
            // the account up and takes its version instead of the login's.
            if((StringUtils.isEmpty(bankVersion) || !NOT_CHECK_ACCNO_BIZTYPE_LIST.contains(header.getBizType())) && accountNo != null){
                //账号不为空
                BankAcnt bankAcnt = this.bankAcntRepository.findByAccNoAndCustomID(accountNo,customId);
                if(bankAcnt == null){
                    return this.getPreErrorResponse(request,
                            String.format(ResManager.loadKDString(
                                    "账号[%s]不存在","EBServiceHandlerEnhance_17","ebg-receipt-mservice"),accountNo));
                }
                bankVersion = bankAcnt.getBankVersionId();
            }
            // Lock-free lookup first, with createForCustom covering a tenant's first request; a
            // null customId makes ConcurrentHashMap throw, since it rejects null keys, and the
            // call ends in the outer catch.
            RateLimiter rateLimiter = customRateLimiter.get(customId);
            if(Objects.isNull(rateLimiter)){
                rateLimiter = createForCustom(customId);
            }
            //按照客户id限流
            if(!rateLimiter.tryAcquire(maxWaitTime,TimeUnit.SECONDS)){
                log.warn("租户:{} 触发限流",customId);
                return this.getPreErrorResponse(request,ResManager.loadKDString("单租户限流","EBServiceHandlerEnhance_7","ebg-receipt-mservice"));
            }

            // A request passed straight to handle(REQ) may lack these log ids, so they are filled
            // in here the same way handle(String, String) fills them.
            String logBizSeqID = request.getHeader().getLogBizSeqID();
            if(StringUtils.isEmpty(logBizSeqID)){
                logBizSeqID = Sequence.gen18Sequence();
            }
            if(StringUtils.isEmpty(header.getLogRequestSeqID())) {
                header.setLogRequestSeqID(String.valueOf(header.getRequestTime()));
            }
            String extDate = request.getHeader().getExtData();
            String loggerBatchNo = "";
            String loggerDetailNo = "";
            String loggerBankNo = "";

            // 先解析日志跟踪号
            try {

                // The trace numbers are optional: absent extData leaves them as empty strings,
                // missing keys give null, and unparseable JSON or non-string values are only
                // logged so the request still proceeds.
                if (extDate != null) {
                    JSONObject object = JSONObject.fromObject(extDate);
                    loggerBatchNo = (String) object.get("loggerBatchNo");
                    loggerDetailNo = (String) object.get("loggerDetailNo");
                    loggerBankNo = (String) object.get("loggerBankNo");

                }
            } catch (Exception e) {
                log.error("解析日志跟踪号异常", e);
            }
            // Each call gets a new bizSeqID and requestSeqID, separate from the log sequence ids
            // carried in on the header.
            EBContext context = EBContext.builder()
                    //创建时间
                    .createTime(System.currentTimeMillis())
                    //租户id
                    .customID(customId)
                    //日志跟踪号 用于记录具体交易
                    .logRequestSeqID(header.getLogRequestSeqID())
                    .bizName(header.getBizType())
                    .subBizName(header.getSubBizType())
                    .bankVersionID(bankVersion)
                    .logBizSeqID(logBizSeqID)
                    .bizSeqID(Sequence.gen18Sequence())
                    .requestSeqID(Sequence.genSequence())
                    .loggerBatchNo(loggerBatchNo).loggerDetailNo(loggerDetailNo).loggerBankNo(loggerBankNo)
                    .build();
            //bizName为receiptPage(流水)或者receipt（业务明细）时，统一转换成queryReceipt(流水和业务明细)
            if (Objects.equals(header.getBizType(), "receiptPage")
                    || Objects.equals(header.getBizType(), "receipt")) {
                context.setBizName("queryReceipt");
            }
            //bizName为balanceReconciliationQuery或者balanceReconciliationQueryPage(余额调节查询明细)时，统一转换成balanceReconciliationQuery
            if (Objects.equals(header.getBizType(), "balanceReconciliationQuery")
                    || Objects.equals(header.getBizType(), "balanceReconciliationQueryPage")) {
                context.setBizName("balanceReconciliationQuery");
            }
            //bizName为balanceReconciliate(余额调节)时，转换成balanceReconciliation
            if (Objects.equals(header.getBizType(), "balanceReconciliate")) {
                context.setBizName("balanceReconciliation");
            }
            // The MDC is filled after the bizName mapping, so logs show the mapped name, such as
            // queryReceipt for a receipt request, while the header keeps the original type.
            MDCUtil.clearBankMDC();
            MDCUtil.initMDC(context);
            MDC.put("bussiness_type", "bussiness_process");
            MDC.put(REQUEST_SEQ_ID_KEY, context.getRequestSeqID());
            MDC.put(BIZ_SEQ_KEY, context.getBizSeqID());
            MDC.put(CUSTOMER_ID, context.getCustomID());
            MDC.put(BIZ_NAME_KEY, context.getBizName());
            MDC.put(BANK_VERSION_ID, context.getBankVersionID());
            //ping 请求从extdata中获取银行版本和银行登录ID
            if ("ping".equalsIgnoreCase(header.getBizType())
                    && !StringUtils.isEmpty(header.getExtData())) {
                // For ping the bank version and login come from extData and replace those resolved
                // above; these locals feed the needCheckAccNo branch below. Invalid JSON here is
                // not caught locally and ends in the outer catch.
                com.alibaba.fastjson.JSONObject obj = JSON.parseObject(header.getExtData());
                bankVersion = obj.getString("bankVersionID");
                bankLogin = obj.getString("bankLoginID");
                context.setBankLoginID(bankLogin);
                context.setBankVersionID(bankVersion);
            }
            // Stored before the checks so later code, including getBizErrorResponse, reads this
            // request's context.
            EBContext.setContext(context);
            //IP校验不通过，返回IP地址问题
            String ipErrorMessage = this.checkIp();
            if (StrUtil.isNotBlank(ipErrorMessage)) {
                return this.getPreErrorResponse(request, ipErrorMessage);
            }

            // When the datacenter check is switched on, the header's client name, client version
            // and identification code must pass IdentificationCodeHandler for this tenant.
            if (SystemPropertyConfig.isDatacenterCheckOpen()) {
                String identificationCode = header.getIdentificationCode();
                IdentificationCodeHandler identificationCodeHandler = IdentificationCodeHandler.build();
                if (!identificationCodeHandler.handleIdentificationCode(customId, header.getClientName(), header.getClientVersion(), identificationCode)) {
                    return this.getPreErrorResponse(request, ResManager.loadKDString("客户认证标识码认证失败，请确保数据中心配置正确，下一代需要配置账套ID","EBServiceHandlerEnhance_8","ebg-receipt-mservice"));
                }
            }

            // Only handlers built with method detail apply checkQueryDetail to the header's
            // account.
            if ("detail".equalsIgnoreCase(method) && !checkQueryDetail(accountNo)) {
                return this.getPreErrorResponse(request, String.format(ResManager.loadKDString("当前账号：%s,不允许查询交易明细","EBServiceHandlerEnhance_23","ebg-receipt-mservice"), accountNo));
            }

            log.info("调用了 {} 方法", method);
            request.getHeader().getCurrency();
            //接口标注了要账号校验，才进行，需要 账号校验的才有 .needCheckAccNo() == true
            if (this.serviceMethod.needCheckAccNo()) {
                //未指定银行登录ID时，根据账号确定银行登录和银行版本
                String accNo = header.getAccNo();
                // With no login id from the header or ping extData, login and version come from
                // the account record; otherwise the pair already resolved is used as is.
                if (StringUtils.isEmpty(bankLogin)) {
                    BankAcnt acnt = bankAcntRepository.findByAccNoAndCustomID(accNo,customId);
                    if (null == acnt) {
                        return this.getPreErrorResponse(request,
                                String.format(ResManager.loadKDString(
                                        "使用了银企中间件中未维护的账号:%s","EBServiceHandlerEnhance_19","ebg-receipt-mservice"),accNo));
                    }
                    log.info("银企平台中有这个账号: " + acnt.getAccNo());

                    context.setBankAcnt(acnt);
                    context.setBankLoginID(acnt.getBankLoginId());
                    context.setBankVersionID(acnt.getBankVersionId());

                }else{
                    context.setBankLoginID(bankLogin);
                    context.setBankVersionID(bankVersion);
                }


                // Run again because the bank login and version on the context may have changed in
                // the branch above.
                MDCUtil.initMDC(context);
                if ("receiptPage".equalsIgnoreCase(header.getBizType())
                        || "receipt".equalsIgnoreCase(header.getBizType())
                        || "receiptDownload".equalsIgnoreCase(header.getBizType())
                        || "queryReceipt".equalsIgnoreCase(header.getBizType())
                ) {
                    log.infoIndex("开始进行业务处理,{}", header.getBizType());
                }


                //License校验
                String errorMessage = EbgLicenseUtil.checkLicenseValid(customId, header.getBizType(), context.getBankLoginID());
                if (StrUtil.isNotBlank(errorMessage)) {
                    //license校验不通过直接返回信息
                    return this.getPreErrorResponse(request, errorMessage);
                }

            }

            // Reached only after every check passes, so rejected calls write no application log
            // entry; a failure while logging ends in the outer catch.
            this.recordInvoke(context);

            try {
                log.info("开始执行请求");
                // Only this call sits inside the inner try, so exceptions from the checks and
                // logging above reach the outer catch instead.
                RSP result = this.serviceMethod.executeClientRequest(request, context);
                log.info("执行请求完成");
                // The request's header is put on the result and stamped with the response time.
                result.setHeader(header);
                header.setResponseTime(System.currentTimeMillis());
                response = result;
            } catch (EBPreCheckException | IllegalArgumentException preCheckException) {
                //这部分是校验不通过的提示信息
                log.warn("前置检查异常:", preCheckException);
                // IllegalArgumentException carries no code, so errorCode stays null and the
                // default preException is used.
                String errorCode = null;
                if (preCheckException instanceof EBPreCheckException) {
                    EBPreCheckException ebPreCheckException = (EBPreCheckException) preCheckException;
                    errorCode = ebPreCheckException.getErrorCode();
                }
                return this.getPreErrorResponse(request, errorCode, preCheckException.getMessage());
            } catch (Throwable t) {
                //这部分是银企中间件抛向业务系统的错误信息
                log.error("银企中间件抛向业务系统的异常:", t);
                // Catches every other Throwable from the service method, Errors included, and
                // reports it with serviceException.
                return this.getBizErrorResponse(request, t);
            }
        } catch (Exception e) {
            //这部分是业务处理过程中发生的其他异常
            txHandle.markRollback();
            log.error("handle处理发生异常", e);
            // Covers exceptions from the checks, repository lookups and logging before execution;
            // the empty code becomes preException.
            return getPreErrorResponse(request, "", e.getMessage());
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
            // Elapsed time covers the whole call, including any wait on the two limiters.
            long cost = System.currentTimeMillis() - currentMs;
            log.info("方法：{}({})执行结束,耗时:{} ms", method, request.getHeader().getSubBizType(), cost);
        }
        return (RSP) response;
    }


    /**
     * Writes one application log entry per executed call through ILogService, filled from the
     * platform RequestContext and the EBContext's business name and sequence ids.
     */
    private void recordInvoke(EBContext context) {
        ILogService service = ServiceFactory.getService(ILogService.class);
        RequestContext cosmicContext = RequestContext.get();
        //记录日志，方便问题查看
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setClientIP(cosmicContext.getLoginIP());
        appLogInfo.setClientName(ResManager.loadKDString("银企云业务接口","EBServiceHandlerEnhance_12","ebg-receipt-mservice"));
        appLogInfo.setOpTime(new Date());
        appLogInfo.setClientType(cosmicContext.getClient());
        appLogInfo.setOrgID(cosmicContext.getOrgId());
        // Long.parseLong throws NumberFormatException on a null or non-numeric user id, which
        // stops the call before the service method runs.
        appLogInfo.setUserID(Long.parseLong(cosmicContext.getUserId()));
        appLogInfo.setOpDescription(ResManager.loadKDString("银企云业务接口调用","EBServiceHandlerEnhance_13","ebg-receipt-mservice"));
        //根据不同的接口动态区分
        appLogInfo.setOpName(context.getBizName());
        appLogInfo.setBizAppID(context.getBizSeqID());
        appLogInfo.setBizObjID(context.getRequestSeqID());
        service.addLog(appLogInfo);
    }


    private String checkDatacenter(String name) {
        if (SystemPropertyConfig.isDatacenterCheckOpen()) {
            List<String> datacenterList = SystemPropertyConfig.getDatacenterList();
            if (Objects.nonNull(datacenterList) && !datacenterList.isEmpty()) {
                for (String datacenter : datacenterList) {
                    if (StrUtil.equals(datacenter, name)) {
                        return null;
                    }
                }
            }
            return String.format(ResManager.loadKDString("不允许接入的数据中心:%s","EBServiceHandlerEnhance_20","ebg-receipt-mservice"),name);
        }
        return null;
    }

    /**
     * A null or empty configured list allows every account; otherwise only listed account numbers
     * pass. Example: a list holding A1 allows A1 and rejects A2.
     */
    private boolean checkQueryDetail(String accNo) {
        List<String> queryDetailAcntList = SystemPropertyConfig.getQueryDetailList();
        if (queryDetailAcntList != null && queryDetailAcntList.size() > 0) {
            return queryDetailAcntList.contains(accNo);
        }
        return true;
    }

    /**
     * 检查接口调用的ip地址是否被允许访问<br>
     * 配置文件中配置的ip,分黑名单模式和白名单模式<br>
     * 如果黑名单模式下,该ip地址位于黑名单中,则拼接提示信息<br>
     * 如果白名单模式下,可以为空,表示允许全部<br>
     * 如果不为空,该ip地址不位于允许访问的ip列表中,则拼接提示信息
     *
     * @return ip地址不合法的提示信息
     */
    private String checkIp() {
        String ipAddr = RequestContext.get().getLoginIP();
        log.info("请求的ip为 :{}", ipAddr);
        boolean matchingMode = SystemPropertyConfig.isMatchingMode();
        List<String> configIpList = SystemPropertyConfig.getConfigIpList();
        // A true matchingMode means whitelist mode and false means blacklist mode; hasMatchConfig
        // returns true for an empty list, so an empty whitelist admits every address.
        boolean ipMatch = hasMatchConfig(configIpList, ipAddr);

        if (matchingMode) {
            if (!ipMatch) {
                return String.format(ResManager.loadKDString("%s 不在白名单中","EBServiceHandlerEnhance_21","ebg-receipt-mservice",ipAddr));
            }
        } else {
            // The size check keeps an empty blacklist, which hasMatchConfig reports as a match,
            // from rejecting every address.
            if (ipMatch && configIpList.size() != 0) {
                return String.format(ResManager.loadKDString("%s 在黑名单中","EBServiceHandlerEnhance_22","ebg-receipt-mservice"),ipAddr);
            }
        }

        return null;
    }


    /**
     * Tries each trimmed, non-blank entry in order and returns true on the first match: an entry
     * with * is used as a regular expression, one with - as a per-segment range pattern, and any
     * other is compared with the address ignoring case.
     */
    private boolean hasMatchConfig(List<String> configIpList, String ipAddr) {
        if (configIpList.size() == 0) {
            return true;
        }

        configLoop:
        for (String allowdIp : configIpList) {
            allowdIp = StrUtil.trim(allowdIp);
            if (StrUtil.isNotBlank(allowdIp)) {
                //ip段中含有*,按正则表达式匹配,然后跳过当前循环继续匹配
                if (allowdIp.contains("*")) {
                    // The entry is compiled as a regular expression exactly as written and must
                    // match the whole address; an invalid pattern throws PatternSyntaxException,
                    // which reaches handle's outer catch.
                    Pattern pattern = Pattern.compile(allowdIp);
                    boolean matches = pattern.matcher(ipAddr).matches();
                    if (matches) {
                        return true;
                    }
                    continue;
                }

                //处理类似 192.168.2.x-x 的ip段
                if (allowdIp.contains("-")) {

                    List<String> allowdIpSplit = StrUtil.split(allowdIp, '.');
                    List<String> ipAddrSplit = StrUtil.split(ipAddr, '.');
                    // A segment count that differs from the address skips this entry, and the
                    // entries later in the list are still tried.
                    if (Objects.isNull(allowdIp) || Objects.isNull(ipAddr) || allowdIpSplit.isEmpty() || ipAddrSplit.isEmpty() || allowdIpSplit.size() != ipAddrSplit.size()) {
                        continue configLoop;
                    }

                    for (int i = 0; i < allowdIpSplit.size(); i++) {
                        String configSplit = allowdIpSplit.get(i);
                        String ipSplit = ipAddrSplit.get(i);

                        if (configSplit.equals(ipSplit)) {
                            continue;
                        }
                        if (configSplit.contains("-")) {
                            List<String> ipRanges = StrUtil.split(configSplit, '-');
                            if (ipRanges.size() != 2) {
                                continue configLoop;
                            }
                            // Both bounds are inclusive; a non-numeric bound or address segment
                            // makes Integer.parseInt throw NumberFormatException.
                            final int start = Integer.parseInt(StrUtil.trim(ipRanges.get(0)));
                            final int end = Integer.parseInt(StrUtil.trim(ipRanges.get(1)));
                            final int real = Integer.parseInt(ipSplit);
                            if (real >= start && real <= end) {
                                return true;
                            }
                            continue configLoop;
                        } else {
                            continue configLoop;
                        }
                    }
                    // Reached only when every segment equals the address text exactly.
                    return true;
                }

                //如果以上都不符合,直接比较正常ip地址,忽略大小写

                if (allowdIp.equalsIgnoreCase(ipAddr)) {
                    return true;
                }


            }
        }

        // No entry matched, so the address counts as absent from the list.
        return false;
    }

}
