/*
 * Shared string constants naming the service methods pay, queryPay, balance and detail, and the
 * two error codes for pre-check and service failures.
 */
package kd.ebg.receipt.mservice.boot.utils;

public interface BootConstants {

    String methodPay = "pay";

    String methodQueryPay = "queryPay";

    String methodBalance = "balance";

    String methodDetail = "detail";


    String errorCodePre = "preException";

    String errorCodeBiz = "serviceException";

}
