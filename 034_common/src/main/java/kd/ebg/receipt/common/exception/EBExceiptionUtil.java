/*
 * Static factories that build the framework's exceptions, and several of them write the cause to
 * the shared logger first. None of them throws: the caller must throw the returned object. Service
 * factories set a code through setErrorCode, while pre-check factories pass it to a constructor.
 * Two helpers render a stack trace as an array of strings or as one string.
 */
package kd.ebg.receipt.common.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class EBExceiptionUtil {

    /**
     * Shared by all factories in this class, so every logged cause goes to the same logger.
     */
    public static EBGLogger logger = EBGLogger.getInstance().getLogger(EBExceiptionUtil.class);

    /**
     * Empty message and null cause, and nothing is logged.
     */
    public static EBServiceException serviceException() {
        return new EBServiceException("", null);
    }

    public static EBServiceException serviceException(String message) {
        return new EBServiceException(message);
    }

    /**
     * Argument order is message then code, the reverse of preCheckException(errorCode, message).
     * The code is passed to setErrorCode even when it is null or empty.
     */
    public static EBServiceException serviceException(String message, String errorCode) {
        EBServiceException ebServiceException = new EBServiceException(message);
        ebServiceException.setErrorCode(errorCode);
        return ebServiceException;
    }

    /**
     * Starts from a fixed localized message. Only when t has a non-empty message is that message
     * formatted into the text and logged, so a cause with a null or empty message is wrapped
     * silently. t must not be null, because getMessage is called on it.
     */
    public static EBServiceException serviceException(Throwable t) {
        String errorMsg = ResManager.loadKDString("银企云框架捕获到异常", "EBExceiptionUtil_0", "ebg-receipt-common");
        if (StringUtils.isNotEmpty(t.getMessage())) {
            errorMsg = String.format(ResManager.loadKDString("银企云框架捕获到异常:%s", "EBExceiptionUtil_1", "ebg-receipt-common"), t.getMessage());
            logger.error(errorMsg, t);
        }
        return new EBServiceException(errorMsg, t);
    }

    /**
     * Logs first, then wraps with the given message. No code is set here.
     */
    public static EBServiceException serviceException(String message, Throwable t) {
        logger.error(message, t);
        return new EBServiceException(message, t);
    }

    /**
     * Unlike the two-argument form, an empty or null errorCode is skipped. The exception then
     * keeps the code its constructor gave it.
     */
    public static EBServiceException serviceException(String message, String errorCode, Throwable t) {
        logger.error(message, t);
        EBServiceException ebServiceException = new EBServiceException(message, t);
        if(StringUtils.isNotEmpty(errorCode))
            ebServiceException.setErrorCode(errorCode);
        return ebServiceException;
    }

    /**
     * Goes through the three-argument constructor with "" as the code, so getErrorCode returns ""
     * instead of base_error.
     */
    public static EBPreCheckException preCheckException() {
        return new EBPreCheckException("", "", null);
    }

    public static EBPreCheckException preCheckException(String message) {
        return new EBPreCheckException(message);
    }

    /**
     * Code comes first here, unlike serviceException(message, errorCode).
     */
    public static EBPreCheckException preCheckException(String errorCode, String message) {
        return new EBPreCheckException(errorCode, message);
    }

    /**
     * Logs with an empty message. The result has an empty message, and its code stays base_error.
     */
    public static EBPreCheckException preCheckException(Throwable t) {
        logger.error("", t);
        return new EBPreCheckException("", t);
    }

    public static EBPreCheckException preCheckException(String message, Throwable t) {
        logger.error(message, t);
        return new EBPreCheckException(message, t);
    }

    /**
     * Logs the message with the cause, then sets code, message and cause in one constructor call.
     */
    public static EBPreCheckException preCheckException(String errorCode, String message, Throwable t) {
        logger.error(message, t);
        return new EBPreCheckException(errorCode, message, t);
    }



    /**
     * Uses the two-argument constructor with a null cause, giving an empty message and the
     * base_error code.
     */
    public static EBConnection connectionException(){
        return new EBConnection("", null);
    }

    public static EBConnection connectionException(String message){
        return new EBConnection(message);
    }

    /**
     * Logs the cause under an empty message before wrapping it.
     */
    public static EBConnection connectionException(Throwable t){
        logger.error("", t);
        return new EBConnection("", t);
    }

    public static EBConnection connectionException(String message, Throwable t){
        logger.error(message, t);
        return new EBConnection(message, t);
    }

    /**
     * The only factory for this type. It always logs the cause before wrapping it.
     */
    public static EBLoginAccessException loginAccessException(String message, Throwable t){
        logger.error(message, t);
        return new EBLoginAccessException(message, t);
    }

    /**
     * Returns one string per frame, in the same order, from StackTraceElement.toString. An empty
     * array gives an empty result, and a null array throws NullPointerException on length.
     */
    public static String[] stackTrace(StackTraceElement[] stackTraceElements){
        int length = stackTraceElements.length;
        String[] stackTrace = new String[length];
        for (int i = 0; i < length; i++) {
            stackTrace[i] = stackTraceElements[i].toString();
        }
        return stackTrace;
    }

    /**
     * Writes a localized heading line, then each frame on its own line, and every line ends with a
     * newline. For two frames the result is three lines plus a trailing newline.
     */
    public static String stackTraceString(StackTraceElement[] stackTraceElements){
        int length = stackTraceElements.length;
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("错误异常堆栈：", "EBExceiptionUtil_3", "ebg-receipt-common")).append("\n");
        for (int i = 0; i < length; i++) {
            sb.append(stackTraceElements[i].toString()).append("\n");
        }
        return sb.toString();
    }
}
