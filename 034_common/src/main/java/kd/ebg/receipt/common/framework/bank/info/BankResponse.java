/*
 * Holds the code and message parsed from a bank's response header as two strings. Both stay null
 * until set, so a caller testing the code has to allow for null.
 */
package kd.ebg.receipt.common.framework.bank.info;

/**
 * 银行响应头的解析结果：响应码和响应信息。
 */
public class BankResponse {

    private String responseCode;
    private String responseMessage;

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

}
