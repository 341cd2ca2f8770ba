/*
 * Writes request and response payloads as single-line JSON to one shared invoke logger, at info or
 * debug level, each preceded by a fixed label line.
 */
package kd.ebg.receipt.mservice.facade.utils;

import kd.ebg.receipt.common.entity.api.EBBaseRequest;
import kd.ebg.receipt.common.entity.api.EBServiceResponse;
import kd.ebg.receipt.common.utils.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {
	private static final String INVOKE_LOGGER_NAME = "com.kingdee.bos.invoke";
	/**
	 * A fixed logger name rather than the class name lets logging configuration route these
	 * payload lines separately from ordinary class loggers.
	 */
	private static Logger logger = LoggerFactory.getLogger(INVOKE_LOGGER_NAME);
	
    public static void infoRequest(EBBaseRequest request){
        logger.info("记录请求数据");
        // Label and payload go out as two separate entries at the same level.
        String requestStr=JsonUtil.toJsonLine(request);
        logger.info(requestStr);
    }

    public static void debugRequest(EBBaseRequest request){
        logger.debug("记录请求数据");
        String requestStr=JsonUtil.toJsonLine(request);
        logger.debug(requestStr);
    }
    
    public static void infoResponse(EBServiceResponse response){
    	logger.info("记录响应数据");
        String responseStr=JsonUtil.toJsonLine(response);
        logger.info(responseStr);
    }
    
    public static void debugResponse(EBServiceResponse response){
    	logger.debug("记录响应数据");
        String responseStr=JsonUtil.toJsonLine(response);
        logger.debug(responseStr);
    }
}
