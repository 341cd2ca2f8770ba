/*
 * Serves as the web API entry point for electronic receipt, reconciliation and balance
 * reconciliation requests. It turns the incoming parameter map into an EBServiceRequest and checks
 * the tenant, the global and per-tenant rate limits, the request shape, the timestamp and the
 * signature. It then dispatches the JSON data to the ebg receipt service by bizType. The dispatch
 * step builds an EBContext and uses getRequest to copy the tenant and log sequence numbers into
 * each typed request header; getRequest also fixes account numbers for balance reconciliation
 * types. Every outcome is folded into an encrypted EBServiceResponse, which is signed unless
 * signing is disabled and wrapped in an ApiResult whose success flag follows the response code.
 * The rate limiters and the custom method cache are static and shared by all calls.
 */
package kd.ebg.receipt.mservice;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.RateLimiter;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.entity.EBException;
import kd.ebg.receipt.common.entity.EBHeader;
import kd.ebg.receipt.common.entity.EBRequest;
import kd.ebg.receipt.common.entity.EBRequestEnhance;
import kd.ebg.receipt.common.entity.EBResponse;
import kd.ebg.receipt.common.entity.api.EBServiceRequest;
import kd.ebg.receipt.common.entity.api.EBServiceResponse;
import kd.ebg.receipt.common.entity.biz.receipt.QueryReceiptRequest;
import kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation.BalanceReconciliationRequest;
import kd.ebg.receipt.common.entity.biz.reconciliation.balanceReconciliation.BalanceReconciliationRequestBody;
import kd.ebg.receipt.common.entity.biz.reconciliation.query.QueryBalanceReconciliationRequest;
import kd.ebg.receipt.common.entity.biz.reconciliation.query.QueryBalanceReconciliationRequestBody;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.exception.EBSecurityException;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.exception.EBBaseException;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.log.MDCUtil;
import kd.ebg.receipt.common.front.api.biz.EBResponseCode;
import kd.ebg.receipt.common.front.api.boot.utils.FrontCheckUtil;
import kd.ebg.receipt.common.front.api.impl.ebimpl.EBFrontUtil;
import kd.ebg.receipt.common.security.constants.AlgorithmEnum;
import kd.ebg.receipt.common.utils.JsonUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.common.utils.StrUtil;
import kd.ebg.receipt.common.utils.reconciliation.BalanceReconciliationUtils;
import kd.ebg.receipt.mservice.facade.config.FacadeProperties;
import kd.ebg.receipt.mservice.facade.utils.CommonUtils;
import kd.ebg.receipt.mservice.facade.utils.LogUtil;

import net.sf.json.JSONObject;

import org.slf4j.MDC;
import org.springframework.core.env.Environment;

/**
 * Only the Map overload of doCustomService does gateway work; the WebApiContext overload just
 * reports success with empty data.
 */
public class EBGateway implements IBillWebApiPlugin {
    /**
     * Single shared instance handed out by getInstance; any instance fields written during a call
     * are therefore shared by concurrent callers.
     */
    private static EBGateway instance = new EBGateway();
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(EBGateway.class);
    /**
     * MDC key under which a ping request's header extData is stored, before that extData is
     * replaced with logger numbers.
     */
    private static final String BANK_VERSION_ID = "bankVersionID";
    /**
     * Looked up by bizType in the default dispatch branch; each inner map must hold the request
     * class under the key "requestClass", which getRequest uses to deserialize the data.
     */
    private static Map<String, Map<String, Class>> customizeMethodCache = Maps.newHashMapWithExpectedSize(16);
    // 限流等待时间 30s
    private static final long maxWaitTime = 30L;

    public static EBGateway getInstance() {
        return instance;
    }

    /*
    限流设置
     */
    private static final RateLimiter globalRateLimiter = RateLimiter.create(1000);
    /**
     * Counts only rejections by the global limiter; per-tenant rejections are logged but not
     * counted here.
     */
    private static final AtomicInteger rateLimiterRejectCount = new AtomicInteger(0);
    /**
     * One limiter per tenant ID, created lazily at 100 permits per second, while the global
     * limiter allows 1000 permits per second across all tenants.
     */
    private static final ConcurrentHashMap<String, RateLimiter> customRateLimiter = new ConcurrentHashMap<>();

    /**
     * Rechecks the map under the instance lock, so two threads that both missed the lock-free
     * lookup still end up sharing a single limiter for the tenant instead of each creating one.
     */
    private synchronized RateLimiter createForCustom(String customId) {
        RateLimiter rateLimiter = customRateLimiter.get(customId);
        if (Objects.isNull(rateLimiter)) {
            rateLimiter = RateLimiter.create(100);
            customRateLimiter.put(customId, rateLimiter);
        }
        return rateLimiter;
    }

    /**
     * Ignores the context entirely and always returns a successful result with an empty string as
     * data.
     */
    @Override
    public ApiResult doCustomService(WebApiContext ctx) {


        return ApiResult.success("");
    }

    /**
     * Reassigned from the Spring context on every call of doCustomService because the gateway
     * object is a singleton, not per request.
     */
    private FacadeProperties properties;
    private Environment environment;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Clears business MDC entries left by an earlier call on this thread before any logging
        // for this request.
        MDCUtil.clearBussinessMDC();
        ApiResult result = new ApiResult();

        EBServiceResponse response = null;
        String responseData = "";
        // The parameter map is serialized to JSON and read back as EBServiceRequest, so its keys
        // must match that class's property names.
        String jsonMap = JSONObject.fromObject(params).toString();
        logger.info("下载电子回单接口请求日志：{}", jsonMap);
        EBServiceRequest request = JsonUtil.json2Obj(jsonMap, EBServiceRequest.class);
        // Runs before the try block, so any exception here, such as a user ID that Long.parseLong
        // cannot read, leaves the method without an ApiResult being built.
        this.recordInvoke(request);

        logger.info("下载电子回单接口-invoke");
        properties = SpringContextUtil.getBean(FacadeProperties.class);
        environment = SpringContextUtil.getBean(Environment.class);
        try {
            // 租户不存在，会报错
            String customID = RequestContext.get().getTenantId();
            logger.info("下载电子回单接口-customID:{}", customID);
            if (EBGStringUtils.isEmpty(customID)) {
                throw new EBSecurityException(String.format(ResManager
                        .loadKDString("当前租户[%s]不存在",
                                "EBGateway_0",
                                "ebg-receipt-mservice"), customID));
            }

            // Only clients identified as "api" must send a customerID equal to the tenant,
            // ignoring case; for other clients the value sent is simply replaced by the tenant ID
            // on the next line.
            if ("api".equalsIgnoreCase(RequestContext.get().getClient()) && !EBGStringUtils
                    .equalsIgnoreCase(customID,
                            request.getCustomerID())) {
                throw new EBSecurityException(String.format(ResManager
                        .loadKDString("业务请求租户号与当前租户[%s]不匹配",
                                "EBGateway_1",
                                "ebg-receipt-mservice"), customID));
            }
            request.setCustomerID(customID);

            /*
             * 限流
             */
            boolean tryAcquire = globalRateLimiter.tryAcquire(maxWaitTime, TimeUnit.SECONDS);
            if (!tryAcquire) {
                rateLimiterRejectCount.incrementAndGet();
                throw new EBSecurityException(ResManager
                        .loadKDString("全局限流",
                                "EBGateway_2",
                                "ebg-receipt-mservice"));
            }

            // Lock-free lookup first; only a missing tenant limiter goes through the synchronized
            // createForCustom.
            RateLimiter rateLimiter = customRateLimiter.get(request.getCustomerID());
            if (Objects.isNull(rateLimiter)) {
                rateLimiter = createForCustom(request.getCustomerID());
            }

            if (!rateLimiter.tryAcquire(maxWaitTime, TimeUnit.SECONDS)) {
                logger.warn("租户:{} 触发限流", request.getCustomerID());
                throw new EBSecurityException(ResManager
                        .loadKDString("单租户限流",
                                "EBGateway_3",
                                "ebg-receipt-mservice"));
            }

            /*
             *   基础特征检查
             */
            FrontCheckUtil.checkRequest(request);


            /*
             *   基础时效检查
             */
            if (properties.isTimeLimitCheck()) {
                // The error message reports how far the request timestamp is from the server
                // clock, in milliseconds, as an absolute value.
                if (!FrontCheckUtil.checkTimeLimited(request, properties.getTimeLimit(), properties.getTimeTolerate())) {
                    throw new EBSecurityException(String.format(ResManager
                            .loadKDString("请求时效:请求时间戳不能超过银企服务器时间或请求间隔太久,%sms",
                                    "EBGateway_10",
                                    "ebg-receipt-mservice"), Math.abs(System.currentTimeMillis() - request.getTimestamp())));
                }
            }


            // Despite its name, isCheckSign is true when the ignoreCheckSign system property
            // parses as true (case-insensitive), and true means verification is skipped; an absent
            // property gives false, so signatures are checked.
            boolean isCheckSign = Boolean.parseBoolean(System.getProperty("ignoreCheckSign"));
            logger.info("下载电子回单接口-isCheckSign:{}", isCheckSign);

            // Register requests always skip signature verification, whatever the property says.
            if ("register".equalsIgnoreCase(request.getBizType())) {
                isCheckSign = true;
            }

            if (!isCheckSign) {
                LogUtil.infoRequest(request);
                // A false result is turned into a security error, which the outer catch reports as
                // SECURITY_ERROR.
                boolean isValid = EBFrontUtil.decryptAndVerifyEBSecurityRequest(request);
                logger.info("下载电子回单接口-验签结果:{}", isValid);
                if (!isValid) {
                    throw new EBSecurityException(ResManager
                            .loadKDString("验证签名未通过",
                                    "EBGateway_5",
                                    "ebg-receipt-mservice"));
                }
            }
            // 封装 requestSeqId 和 customId
            EBRequestEnhance ebRequestEnhance = JsonUtil.json2Obj(request.getData(), EBRequestEnhance.class);
            // The enhance object is parsed from data before the blank check below, so its header
            // and body are read from the same JSON that is later parsed into the typed request.
            LogUtil.debugRequest(request);
            String data = request.getData();

            // A blank data string makes Preconditions throw IllegalArgumentException, which falls
            // to the outer catch and becomes SECURITY_ERROR.
            Preconditions.checkArgument(StrUtil.isNotBlank(data), ResManager
                    .loadKDString("data 为空",
                            "EBGateway_6",
                            "ebg-receipt-mservice"));

            String bizType = request.getBizType();
            String customId = request.getCustomerID();

            // 日志编号
            String requestSeqID = "";
            // Uses a fresh 18-digit sequence unless the body carries a non-empty batchSeqId, which
            // then links all log entries of one batch.
            String bizSeqID = Sequence.gen18Sequence();
            String batchSeqId = ebRequestEnhance.getBody().getBatchSeqId();
            if (!EBGStringUtils.isEmpty(batchSeqId)) {
                bizSeqID = batchSeqId;
            }

            // Must run before the header extData is replaced with logger numbers below, otherwise
            // the bank version sent by a ping would be lost.
            if ("ping".equalsIgnoreCase(ebRequestEnhance.getHeader().getBizType())) {
                MDC.put(BANK_VERSION_ID, ebRequestEnhance.getHeader().getExtData());
            }

            // The request time from the header doubles as the log request sequence ID, both in the
            // enhance object and in the context.
            requestSeqID = String.valueOf(ebRequestEnhance.getHeader().getRequestTime());

            ebRequestEnhance.setLogRequestSeqId(requestSeqID);
            ebRequestEnhance.setCustomId(customId);
            ebRequestEnhance.setLogBizSeqId(bizSeqID);
            final String logger_bank_no = Sequence.gen18Sequence();
            // loggerBatchNo and loggerDetailNo both take bizSeqID, while loggerBankNo, bizSeqID
            // and requestSeqID of the context are newly generated and independent of the log IDs.
            EBContext context = EBContext.builder().createTime(System.currentTimeMillis())
                    .customID(customId)
                    .logRequestSeqID(requestSeqID).bizName(bizType).subBizName(bizType)
                    .bankVersionID("")
                    .logBizSeqID(bizSeqID)
                    .bizSeqID(Sequence.gen18Sequence())
                    .requestSeqID(Sequence.genSequence())
                    .loggerBatchNo(bizSeqID)
                    .loggerDetailNo(bizSeqID)
                    .loggerBankNo(logger_bank_no).build();

            // Installed here and removed in the finally block on every path, including errors.
            EBContext.setContext(context);
            // 日志编号通过请求头扩展数据透传
            JSONObject object = new JSONObject();
            object.put("loggerBatchNo", bizSeqID);
            object.put("loggerDetailNo", bizSeqID);
            object.put("loggerBankNo", logger_bank_no);
            // Replaces the header extData with the three logger numbers; getRequest copies this
            // extData into each typed request header so the receipt service receives them.
            ebRequestEnhance.getHeader().setExtData(object.toString());

            // Both receipt query types are logged under the business name queryReceipt, which is
            // set after the context is built and before MDC is initialized.
            if (Objects.equals(bizType, "receiptPage") || Objects.equals(bizType, "receipt")) {
                context.setBizName("queryReceipt");
            }
            MDCUtil.initMDC();

            logger.infoRequest("请求数据: \n{}", CommonUtils.prettyJson(data));

            EBResponse ebResponse = null;
            try {
                // Paged and non-paged variants share a service method, so for example receiptPage
                // and receipt both call the "receipt" method with a QueryReceiptRequest; a null
                // bizType makes the switch throw NullPointerException, which the catch below
                // handles.
                switch (bizType) {
                    case "receiptPage":
                    case "receipt":
                        ebResponse = (EBResponse) DispatchServiceHelper
                                .invokeBizService("ebg", "receipt", "receipt", "receipt",
                                        new Object[]{getRequest(QueryReceiptRequest.class, data, ebRequestEnhance)});
                        break;
                    case "receiptDownload":
                        ebResponse = (EBResponse) DispatchServiceHelper
                                .invokeBizService("ebg", "receipt", "receipt", "receiptDownload",
                                        new Object[]{getRequest(QueryReceiptRequest.class, data, ebRequestEnhance)});
                        break;
                    case "reconciliationPage":
                    case "reconciliation":
                        // 对账单下载
                        ebResponse = (EBResponse) DispatchServiceHelper.invokeBizService("ebg", "receipt",
                                "receipt", "reconciliation",
                                new Object[]{getRequest(QueryReceiptRequest.class, data, ebRequestEnhance)});
                        break;
                    case "balanceReconciliationQueryPage":
                    case "balanceReconciliationQuery":
                        context.setBizName("balanceReconciliationQuery");
                        // 余额对账查询
                        ebResponse = (EBResponse) DispatchServiceHelper.invokeBizService("ebg", "receipt",
                                "receipt", "balanceReconciliationQuery",
                                new Object[]{getRequest(QueryBalanceReconciliationRequest.class, data, ebRequestEnhance)});
                        // The balance query response goes back with an empty header account
                        // number; a null header is left as is.
                        EBHeader ebHeader = ebResponse.getHeader();
                        if (ebHeader != null) {
                            ebHeader.setAccNo("");
                        }
                        break;
                    case "balanceReconciliate":
                        context.setBizName("balanceReconciliation");
                        // 余额对账
                        ebResponse = (EBResponse) DispatchServiceHelper.invokeBizService("ebg", "receipt",
                                "receipt", "balanceReconciliate",
                                new Object[]{getRequest(BalanceReconciliationRequest.class, data, ebRequestEnhance)});
                        // Same as for the balance query: the account number in the response header
                        // is cleared.
                        EBHeader ebHeader1 = ebResponse.getHeader();
                        if (ebHeader1 != null) {
                            ebHeader1.setAccNo("");
                        }
                        break;
                    default:
                        //如果可以在缓存中找到该定制业务接口，则执行该定制业务接口
                        boolean flag = false;
                        // A linear scan that acts as a key lookup; the first key equal to bizType
                        // selects the request class and sends the call to the generic "customize"
                        // service method.
                        for (Map.Entry entry : customizeMethodCache.entrySet()) {
                            String key = (String) entry.getKey();
                            if (bizType.equals(key)) {
                                flag = true;
                                ebResponse = (EBResponse) DispatchServiceHelper.invokeBizService("ebg", "receipt",
                                        "customize", "customize",
                                        new Object[]{getRequest(customizeMethodCache.get(key).get("requestClass"), data, ebRequestEnhance)});
                                break;
                            }
                        }
                        // A bizType that matches neither a fixed case nor a cached key ends up as
                        // a business error through the catch below.
                        if (!flag) {
                            throw new EBBaseException(ResManager
                                    .loadKDString("未知的业务类型",
                                            "EBGateway_7",
                                            "ebg-receipt-mservice"));
                        }
                        break;
                }
            } catch (Throwable e) {
                logger.error("业务处理异常：", e);
                response = new EBServiceResponse();
                response.setVersion(request.getVersion());
                response.setResponseCode(EBResponseCode.BIZ_ERROR.getResponseCode());
                response.setResponseMsg(EBResponseCode.BIZ_ERROR.getResponseMessage());
                if (ebResponse == null) {
                    ebResponse = new EBResponse();
                }
                EBException ebException = new EBException();
                ebException.setMessage(e.getMessage());
                ebException.setParams(EBExceiptionUtil.stackTrace(e.getStackTrace()));
                ebResponse.setException(ebException);
                responseData = JsonUtil.toJsonLine(ebResponse);
                setContextResponse();
                logger.infoResponse("响应结果：\n{}", CommonUtils.prettyJson(responseData));
                response.setData(responseData);
                EBFrontUtil.encryptResponse(request, response);
            }
            // Builds the response from ebResponse whether or not dispatch failed; for example, an
            // ebResponse whose exception has innerException "preException" and message "bad date"
            // gives BASE_ERROR with its message followed by ",bad date".
            response = new EBServiceResponse();
            response.setVersion(request.getVersion());
            String responseCode = null;
            String responseMsg = null;
            // Response code mapping: no exception means BIZ_SUCCESS. The innerException value
            // preException maps to BASE_ERROR and serviceException to BIZ_ERROR; both append the
            // message. A missing innerException maps to DUBBO_ERROR. Any other innerException
            // value, or a null ebResponse, maps to BIZ_ERROR.
            if (ebResponse != null && Objects.isNull(ebResponse.getException())) {
                responseCode = EBResponseCode.BIZ_SUCCESS.getResponseCode();
                responseMsg = EBResponseCode.BIZ_SUCCESS.getResponseMessage();
            } else if (ebResponse != null) {
                EBException ebException = ebResponse.getException();
                if (ebException != null) {
                    if (ebException.getInnerException() != null) {
                        if (ebException.getInnerException().equals("preException")) {
                            responseCode = EBResponseCode.BASE_ERROR.getResponseCode();
                            responseMsg = EBResponseCode.BASE_ERROR.getResponseMessage() + "," +
                                    ebException.getMessage();
                        } else if (ebException.getInnerException().equals("serviceException")) {
                            responseCode = EBResponseCode.BIZ_ERROR.getResponseCode();
                            responseMsg = EBResponseCode.BIZ_ERROR.getResponseMessage() + "," +
                                    ebException.getMessage();
                        }
                    } else {
                        responseCode = EBResponseCode.DUBBO_ERROR.getResponseCode();
                        responseMsg = EBResponseCode.DUBBO_ERROR.getResponseMessage();
                    }
                }

            }
            if (responseCode == null) {
                responseCode = EBResponseCode.BIZ_ERROR.getResponseCode();
                responseMsg = EBResponseCode.BIZ_ERROR.getResponseMessage();
            }
            response.setResponseCode(responseCode);
            response.setResponseMsg(responseMsg);

            // Overrides whatever algorithm the request carried before request is passed to the
            // encryption and signing calls below.
            request.setSignAlgorithm(AlgorithmEnum.SHA1withRAS.getAlgorithm());
            responseData = JsonUtil.toJsonLine(ebResponse);
            setContextResponse();
            logger.infoResponse("响应结果：\n{}", CommonUtils.prettyJson(responseData));

            response.setData(responseData);
            EBFrontUtil.encryptResponse(request, response);
        } catch (Exception e) {
            logger.error("请求返回异常：", e);

            response = new EBServiceResponse();
            response.setVersion(request.getVersion());

            response.setResponseCode(EBResponseCode.SECURITY_ERROR.getResponseCode());
            response.setResponseMsg(EBResponseCode.SECURITY_ERROR.getResponseMessage());

            EBResponse ebResponse = new EBResponse();
            EBException ebException = new EBException();
            ebException.setErrorCode(EBResponseCode.SECURITY_ERROR.getResponseCode());
            ebException.setMessage(e.getMessage());
            ebException.setParams(EBExceiptionUtil.stackTrace(e.getStackTrace()));
            ebResponse.setException(ebException);
            responseData = JsonUtil.toJsonLine(ebResponse);
            // In this path the context may never have been set, which is why setContextResponse
            // tolerates its absence.
            setContextResponse();
            logger.infoResponse("响应结果：\n{}", CommonUtils.prettyJson(responseData));
            response.setData(responseData);
            EBFrontUtil.encryptResponse(request, response);
        } finally {
            EBContext.destroy();
        }

        // Signing is skipped only when the ignoreSign system property parses as true; it runs
        // after the finally block, so a signing failure is not turned into an error response.
        boolean isIgnoreSign = Boolean.parseBoolean(System.getProperty("ignoreSign"));

        if (!isIgnoreSign) {
            // 用私钥进行签名
            EBFrontUtil.signResponse(response, request);
        }
        // Only BIZ_SUCCESS marks the ApiResult as successful; every other code yields "fail", but
        // the full response is attached in both cases.
        if (response.getResponseCode().equals(EBResponseCode.BIZ_SUCCESS.getResponseCode())) {
            result.setErrorCode("success");
            result.setData(response);
            result.setSuccess(true);
        } else {
            result.setErrorCode("fail");
            result.setData(response);
            result.setSuccess(false);
        }
        MDC.put("bussiness_type", "bussiness_process");
        return result;
    }

    /**
     * When no context is set, for example after an early failure in the outer catch, the
     * NullPointerException is swallowed so the error response can still be logged and returned.
     */
    private void setContextResponse() {
        try {
            EBContext.getContext().setType("response");
        } catch (NullPointerException e) {
        }
    }

    /**
     * Writes one application log entry per call with the caller's IP, client type, organization
     * and user, and uses the request's bizType as the operation name.
     */
    private void recordInvoke(EBServiceRequest request) {
        ILogService service = (ILogService) ServiceFactory.getService(ILogService.class);
        RequestContext cosmicContext = RequestContext.get();
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setClientIP(cosmicContext.getLoginIP());
        appLogInfo.setClientName(ResManager.loadKDString("银企云微服务网关", "EBGateway_8", "ebg-receipt-mservice"));
        appLogInfo.setOpTime(new Date());
        appLogInfo.setClientType(cosmicContext.getClient());
        appLogInfo.setOrgID(cosmicContext.getOrgId());
        // The user ID from the request context must be a decimal long; otherwise parseLong throws.
        appLogInfo.setUserID(Long.parseLong(cosmicContext.getUserId()));
        appLogInfo.setOpDescription(ResManager.loadKDString("接收业务请求", "EBGateway_9", "ebg-receipt-mservice"));
        appLogInfo.setOpName(request.getBizType());
        appLogInfo.setBizAppID("");
        appLogInfo.setBizObjID("");
        service.addLog(appLogInfo);
    }

    /**
     * Deserializes data into the given request class and overwrites its header with the tenant ID,
     * log sequence IDs and extData from the enhance object, so values sent by the client in those
     * fields do not reach the service; the parsed request must have a non-null header.
     */
    public static <T extends EBRequest> T getRequest(
            Class<T> requestClass, String data, EBRequestEnhance ebRequestEnhance) {
        T request = JsonUtil.json2Obj(data, requestClass);
        // 注意, 这里的setter 来自 EBHeader
        request.getHeader().setCustomId(ebRequestEnhance.getCustomId());
        request.getHeader().setLogBizSeqID(ebRequestEnhance.getLogBizSeqId());
        request.getHeader().setLogRequestSeqID(ebRequestEnhance.getLogRequestSeqId());
        request.getHeader().setExtData(ebRequestEnhance.getHeader().getExtData());
        // Runs last so that the balance reconciliation account number is written onto the header
        // that already carries the copied fields.
        handBalanceReconciliationRequest(requestClass, request);
        return request;
    }

    /**
     * 余额对账相关请求：按银行编码处理账号并写入请求头
     *
     * @param requestClass
     * @param request
     * @param <T>
     */
    public static <T extends EBRequest> void handBalanceReconciliationRequest(
            Class<T> requestClass, T request) {
        // Matches on the exact class object, so subclasses of the two balance request types pass
        // through unchanged, as do all other request types.
        if (request == null) {
            return;
        }
        EBHeader ebHeader = request.getHeader();
        if (requestClass == QueryBalanceReconciliationRequest.class) {
            QueryBalanceReconciliationRequest balanceReconciliationRequest =
                    (QueryBalanceReconciliationRequest) request;
            QueryBalanceReconciliationRequestBody body = balanceReconciliationRequest.getBody();
            // With no body the header keeps whatever account number it already had.
            if (body != null) {
                String accNo = body.getAccNo();
                String bankCode = body.getBankCode();
                // The account number from the body, adjusted by bank code through
                // BalanceReconciliationUtils, is written into the header, not back into the body.
                accNo = BalanceReconciliationUtils.getAccNoByBankCodeAndNull(bankCode, accNo);
                ebHeader.setAccNo(accNo);
                balanceReconciliationRequest.setHeader(ebHeader);
            }
            return;
        }
        if (requestClass == BalanceReconciliationRequest.class) {
            BalanceReconciliationRequest balanceReconciliationRequest =
                    (BalanceReconciliationRequest) request;
            BalanceReconciliationRequestBody body = balanceReconciliationRequest.getBody();
            if (body != null) {
                String accNo = body.getAccNo();
                String bankCode = body.getBankCode();
                // Unlike the query type, the reconciliation number from the body is also passed in
                // when deriving the header account number.
                accNo = BalanceReconciliationUtils.getAccNoByBalanceReconciliationAndNull(bankCode, accNo
                        , body.getReconciliationNo());
                ebHeader.setAccNo(accNo);
                balanceReconciliationRequest.setHeader(ebHeader);
            }
            return;
        }
    }
}
