/*
 * Describes one bank statement message, filled either through setters or through the nested
 * Builder, whose build copies its three values into a new request. Unlike the receipt message
 * request, it has no field for an already packed message.
 */
package kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation;

import java.time.LocalDate;
import java.util.Map;

import kd.ebg.receipt.common.framework.bank.info.BankRequest;

/**
 * Request of one bank statement message: the account and date it concerns and free parameters
 * for pack.
 */
public class BankReconciliationRequest extends BankRequest {

    private String accNo;

    private LocalDate transDate;

    /**
     * Kept by reference, so edits the caller makes to the map after building show in the request.
     */
    private Map<String, Object> paramsMap;

    public static Builder builder() {
        return new Builder();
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

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }

    public void setParamsMap(Map<String, Object> paramsMap) {
        this.paramsMap = paramsMap;
    }

    public static class Builder {
        private String accNo;
        private LocalDate transDate;
        private Map<String, Object> paramsMap;

        /**
         * Returns this Builder so calls can chain.
         */
        public Builder accNo(String accNo) {
            this.accNo = accNo;
            return this;
        }

        public Builder transDate(LocalDate transDate) {
            this.transDate = transDate;
            return this;
        }

        public Builder paramsMap(Map<String, Object> paramsMap) {
            this.paramsMap = paramsMap;
            return this;
        }

        /**
         * Values never set on the Builder stay null; each build returns a new request, though
         * repeated builds share one paramsMap reference.
         */
        public BankReconciliationRequest build() {
            BankReconciliationRequest request = new BankReconciliationRequest();
            request.setAccNo(accNo);
            request.setTransDate(transDate);
            request.setParamsMap(paramsMap);
            return request;
        }
    }
}
