/*
 * Describes one bank receipt message, built either through setters or through the nested Builder,
 * whose build copies its four values into a fresh request. The Builder keeps its own fields, so
 * each build reflects whatever was set on the Builder at that moment.
 */
package kd.ebg.receipt.business.receipt.bank.frontProxy;

import java.time.LocalDate;
import java.util.Map;

import kd.ebg.receipt.common.framework.bank.info.BankRequest;

/**
 * Request of one bank receipt message: the account and date it concerns, an already packed
 * message (requestStr) where the caller packs it itself, and free parameters for pack.
 */
public class BankReceiptRequest extends BankRequest {

    private String accNo;

    private LocalDate transDate;

    /**
     * Optional; the Builder leaves it null unless requestStr is called.
     */
    private String requestStr;

    /**
     * The map is stored by reference, so changes the caller makes to it later show through
     * getParamsMap.
     */
    private Map<String, Object> paramsMap;

    public static Builder builder() {
        return new Builder();
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    public String getRequestStr() {
        return requestStr;
    }

    public void setRequestStr(String requestStr) {
        this.requestStr = requestStr;
    }

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }

    public void setParamsMap(Map<String, Object> paramsMap) {
        this.paramsMap = paramsMap;
    }

    /**
     * Each setter returns the same Builder so calls can chain, for example
     * builder().accNo(a).transDate(d).build().
     */
    public static class Builder {
        private String accNo;
        private LocalDate transDate;
        private String requestStr;
        private Map<String, Object> paramsMap;

        public Builder accNo(String accNo) {
            this.accNo = accNo;
            return this;
        }

        public Builder transDate(LocalDate transDate) {
            this.transDate = transDate;
            return this;
        }

        public Builder requestStr(String requestStr) {
            this.requestStr = requestStr;
            return this;
        }

        public Builder paramsMap(Map<String, Object> paramsMap) {
            this.paramsMap = paramsMap;
            return this;
        }

        /**
         * Any field not set on the Builder stays null, and calling build twice gives two separate
         * requests that share the same paramsMap reference.
         */
        public BankReceiptRequest build() {
            BankReceiptRequest request = new BankReceiptRequest();
            request.setAccNo(accNo);
            request.setTransDate(transDate);
            request.setRequestStr(requestStr);
            request.setParamsMap(paramsMap);
            return request;
        }
    }
}
