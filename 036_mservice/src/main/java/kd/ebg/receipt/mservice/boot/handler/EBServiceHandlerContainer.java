/*
 * Registry mapping operation names to handlers, filled once by init and read by request dispatch.
 * init loads an optional external JSON file, then the built-in handlerReceipt.json, then the JSON
 * strings returned by the register method of each EBServiceMethod subtype. A key already in
 * handlers is skipped, so the first source that defines a key wins: external over built-in over
 * customized. Each entry names methodClass, requestClass and responseClass, and loadHandler
 * records a plain handler, an enhanced handler and the raw entry in three maps. Lookups take the
 * header's operationName, fall back to its bizType, and throw a pre-check exception for unknown or
 * blank names.
 */
package kd.ebg.receipt.mservice.boot.handler;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.io.Resources;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.entity.EBRequest;
import kd.ebg.receipt.common.entity.EBResponse;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.bank.info.BankRequest;
import kd.ebg.receipt.common.framework.bank.info.EBBankResponse;
import kd.ebg.receipt.common.framework.biz.EBServiceMethod;
import kd.ebg.receipt.common.utils.ClassUtil;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.ReflectUtil;
import kd.ebg.receipt.common.utils.StrUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBServiceHandlerContainer {
    private static Logger logger = LoggerFactory.getLogger(EBServiceHandlerContainer.class);
    private static final String packageScan = "kd.ebg.receipt.bank";
    /**
     * Keyed by operation name, this map also serves as the "already loaded" check that decides
     * which source wins for a key.
     */
    private static ConcurrentMap<String, EBServiceHandler<? extends EBRequest, ? extends EBResponse>> handlers = new ConcurrentHashMap<>();
    private static ConcurrentMap<String, EBServiceHandlerEnhance> enhanceHandlers = new ConcurrentHashMap<>();
    /**
     * A plain HashMap, written only from loadHandler on the synchronized init path.
     */
    private static Map<String, JSONObject> handlerInfo = Maps.newHashMapWithExpectedSize(8);
    /**
     * Read from the classpath as UTF-8, whatever charset was configured for the external file.
     */
    static final String innerConfigFileName = "handlerReceipt.json";

    /**
     * The external file is read only if the path names an existing regular file. It is then loaded
     * from that file, and a failure to read or parse it is only logged.
     */
    public static synchronized void init(String configFile, Charset charset) {
        // A null or blank path skips the external file, and only the built-in and customized
        // sources load.
        if (StrUtil.isNotBlank(configFile)) {
            File userFile = FileCommonUtils.getFileByPath(configFile);
            // A path that does not exist or names a directory is skipped without any log message.
            if (userFile.exists() && userFile.isFile()) {

                try {
                    URL url = userFile.toURI().toURL();
                    String content = Resources.toString(url, charset);
                    // Invalid JSON makes parseObject throw, and the exception is caught below;
                    // entries already loaded before a per-entry failure stay registered.
                    loadFromConfig(content);
                } catch (Exception e) {
                    logger.warn("外部handler 配置文件：{} 加载失败", userFile.getAbsolutePath());
                    logger.error("具体原因为", e);
                }
            }
        }
        // The external file must load before this so that its keys take precedence over the
        // built-in ones.
        initInner();
        initCustomize();
    }

    /**
     * Returns the live map rather than a copy.
     */
    static Map<String, JSONObject> getHandlerInfo() {
        return handlerInfo;
    }

    /**
     * 加载内部配置文件 handlerReceipt.json 中的业务处理单元
     */
    private synchronized static void initInner() {

        // Guava's getResource throws IllegalArgumentException when the resource is not on the
        // classpath, and this call sits outside the try, so that exception leaves init and
        // initCustomize does not run.
        URL url = Resources.getResource(innerConfigFileName);
        try {
            String content = Resources.toString(url, StandardCharsets.UTF_8);
            loadFromConfig(content);
        } catch (Exception e) {
            logger.warn("内部handler 配置文件：{} 加载失败", innerConfigFileName);
            logger.error("具体原因为", e);
        }
    }

    /**
     * 扫描 EBServiceMethod 的实现类，调用其 register 方法加载定制化业务处理单元
     */
    private static synchronized void initCustomize() {
        try {

            // Each implementation has its own try, so one class without a public no-arg
            // register method or constructor is skipped and scanning continues.
            Set<Class<?>> implSet = ReflectUtil.getSubTypesOf(EBServiceMethod.class);
            for (Class c : implSet) {
                try {
                    // getMethod finds only a public no-arg register method, including an inherited
                    // one.
                    Method method = c.getMethod("register");
                    // newInstance requires an accessible no-arg constructor, so abstract or
                    // interface subtypes throw here and are skipped by the catch below.
                    String content = (String) method.invoke(c.newInstance());
                    loadFromCustomize(content);
                } catch (Exception e) {
                    logger.error("扫描插件包出错：{}", e.getMessage());
                }
            }
        } catch (Exception e) {
            // This outer catch handles a failure of the subtype scan itself.
            logger.error("扫描插件包出错：{}", e.getMessage());
        }

    }

    /**
     * Each top-level key is an operation name whose value is an object naming its three classes.
     */
    private static void loadFromConfig(String content) {
        JSONObject jsonObject = JSONObject.parseObject(content);
        //加载
        logger.info("发现业务框架标识，共计{}个", jsonObject.keySet().size());
        for (String key : jsonObject.keySet()) {
            // Skipping known keys means a later source cannot replace an earlier entry; the skip
            // is only logged at info level.
            if (!handlers.containsKey(key)) {
                try {
                    // A value that is not a JSON object, or a class that fails to load, throws
                    // here or in loadHandler; catching Throwable also covers linkage errors, so
                    // only that key is dropped.
                    JSONObject handler = jsonObject.getJSONObject(key);

                    loadHandler(key, handler);
                } catch (Throwable e) {
                    logger.error("业务框架标识: {}的配置加载失败", key);
                    logger.error("错误原因为", e);
                }
            } else {
                logger.info("业务框架标识: {}已经加载", key);
            }
        }
    }

    /**
     * Follows the same first-wins rules as loadFromConfig, with only the log wording changed, for
     * JSON produced by register methods.
     */
    private static void loadFromCustomize(String content) {
        JSONObject jsonObject = JSONObject.parseObject(content);
        //加载
        logger.info("发现定制化业务标识，共计{}个", jsonObject.keySet().size());
        for (String key : jsonObject.keySet()) {
            if (!handlers.containsKey(key)) {
                try {
                    JSONObject handler = jsonObject.getJSONObject(key);

                    loadHandler(key, handler);
                } catch (Throwable e) {
                    logger.error("定制化业务标识: {}的配置加载失败", key);
                    logger.error("错误原因为", e);
                }
            } else {
                logger.info("定制化业务标识: {}已经加载", key);
            }
        }
    }


    /**
     * Example: the entry "op": {"methodClass": M, "requestClass": Q, "responseClass": R} loads M,
     * Q and R, creates two separate M instances, and registers both handlers under "op".
     */
    private static void loadHandler(String key, JSONObject handler) {
        String methodClassName = handler.getString("methodClass");
        String requestClassName = handler.getString("requestClass");
        String responseClassName = handler.getString("responseClass");

        // These generic declarations are not checked against the loaded classes here, so a
        // mismatched class shows up only when it is used.
        Class<EBServiceMethod> methodClass = ClassUtil.loadClass(methodClassName);
        Class<? extends BankRequest> requestClass = ClassUtil.loadClass(requestClassName);
        Class<? extends EBBankResponse> responseClass = ClassUtil.loadClass(responseClassName);
        //服务的处理
        EBServiceHandler serviceHandler =
                new EBServiceHandler(key, ReflectUtil.newInstance(methodClass), requestClass, responseClass);
        //对服务的处理 进行加工
        EBServiceHandlerEnhance enhance =
                new EBServiceHandlerEnhance(key, ReflectUtil.newInstance(methodClass), requestClass, responseClass);
        // The maps are written only after both handlers are built, so a failed load or
        // instantiation leaves no map holding the key.
        handlers.put(key, serviceHandler);
        enhanceHandlers.put(key, enhance);
        logger.info("业务框架标识 {} 加载完毕 , EBServiceMethod:{} , requestClass:{} , responseClass:{}", key, methodClassName, requestClassName, responseClassName);
        // The raw configuration entry is kept so it can be read back through getHandlerInfo.
        handlerInfo.put(key, handler);
    }

    /**
     * Returns null for an unknown name, unlike getHandlerEnhance, which throws.
     */
    public static EBServiceHandler<? extends EBRequest, ? extends EBResponse> getHandler(String method) {
        return handlers.get(method);
    }


    public static EBServiceHandlerEnhance getHandlerEnhance(String method) {
        // An unknown name throws a pre-check exception carrying the localized "unsupported method"
        // message formatted with the name.
        if (!enhanceHandlers.containsKey(method)) {
            throw EBExceiptionUtil.preCheckException(String.format(ResManager.loadKDString("不支持的方法:%s","EBServiceHandlerContainer_4","ebg-receipt-mservice",new Object[0]), method));
        }
        return enhanceHandlers.get(method);
    }

    /**
     * Example: operationName "" with bizType "X" looks up "X"; if both are blank, the "method name
     * empty" exception is thrown. A null request and a null header each throw their own pre-check
     * exception.
     */
    public static EBServiceHandlerEnhance getHandlerEnhance(EBRequest request) {
        //检查
        if (null != request) {
            if (null != request.getHeader()) {
                String operationName = request.getHeader().getOperationName();
                if (StrUtil.isBlank(operationName)) {
                    operationName = request.getHeader().getBizType();// operationName 为空时从bizType中取
                }
                if (StrUtil.isBlank(operationName)) {
                    throw EBExceiptionUtil.preCheckException(ResManager.loadKDString("调用的方位名为空","EBServiceHandlerContainer_1","ebg-receipt-mservice",new Object[0]));
                }
                return getHandlerEnhance(operationName);
            } else {
                throw EBExceiptionUtil.preCheckException(ResManager.loadKDString("请求头对象为 null","EBServiceHandlerContainer_2","ebg-receipt-mservice",new Object[0]));
            }
        } else {
            throw EBExceiptionUtil.preCheckException(ResManager.loadKDString("请求对象为 null","EBServiceHandlerContainer_3","ebg-receipt-mservice",new Object[0]));
        }
    }
}
