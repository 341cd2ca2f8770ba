/*
 * Immutable snapshot assembled in one step: callers chain Builder setters, each of which returns
 * the same Builder, then build() hands the builder to the private constructor, which copies every
 * field into the final fields. Because the constructor is private, build() is the only way to get
 * an instance. keyNames keeps the very list reference given to the builder. Only some fields have
 * getters: short name, description and key names are stored but not exposed.
 */
package kd.ebg.receipt.common.framework.bank.meta;

import java.util.List;

/**
 * 银行版本元信息（由各银行 MetaDataImpl 收集）：简称、名称、版本ID、版本名称、描述、关键字、
 * 并发数以及对账支持标志。不可变，通过 builder() 构建。
 */
public class BankVersionMetaInfo {

    private final String bankShortName;
    private final String bankName;
    private final String bankVersionID;
    private final String bankVersionName;
    private final String description;
    private final List<String> keyNames;
    private final int concurrentCount;
    private final boolean isSupportReconciliation;
    private final boolean isReconciliationOfAccNo;

    /**
     * The constructor reads the builder's fields directly. A Builder can be reused, and each
     * build() call yields a separate instance with the values set so far.
     */
    private BankVersionMetaInfo(Builder builder) {
        this.bankShortName = builder.bankShortName;
        this.bankName = builder.bankName;
        this.bankVersionID = builder.bankVersionID;
        this.bankVersionName = builder.bankVersionName;
        this.description = builder.description;
        this.keyNames = builder.keyNames;
        this.concurrentCount = builder.concurrentCount;
        this.isSupportReconciliation = builder.isSupportReconciliation;
        this.isReconciliationOfAccNo = builder.isReconciliationOfAccNo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankVersionID() {
        return bankVersionID;
    }

    public String getBankVersionName() {
        return bankVersionName;
    }

    public int getConcurrentCount() {
        return concurrentCount;
    }

    public boolean isSupportReconciliation() {
        return isSupportReconciliation;
    }

    public boolean isReconciliationOfAccNo() {
        return isReconciliationOfAccNo;
    }

    /**
     * Builder fields start at Java defaults: null strings and list, concurrentCount 0, both flags
     * false. Any field left unset ends up that way in the built object.
     */
    public static class Builder {
        private String bankShortName;
        private String bankName;
        private String bankVersionID;
        private String bankVersionName;
        private String description;
        private List<String> keyNames;
        private int concurrentCount;
        private boolean isSupportReconciliation;
        private boolean isReconciliationOfAccNo;

        /**
         * Each setter returns this to allow chaining, e.g.
         * builder().bankVersionID(id).bankName(name).build().
         */
        public Builder bankShortName(String bankShortName) {
            this.bankShortName = bankShortName;
            return this;
        }

        public Builder bankName(String bankName) {
            this.bankName = bankName;
            return this;
        }

        public Builder bankVersionID(String bankVersionID) {
            this.bankVersionID = bankVersionID;
            return this;
        }

        public Builder bankVersionName(String bankVersionName) {
            this.bankVersionName = bankVersionName;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder keyNames(List<String> keyNames) {
            this.keyNames = keyNames;
            return this;
        }

        public Builder concurrentCount(int concurrentCount) {
            this.concurrentCount = concurrentCount;
            return this;
        }

        public Builder isSupportReconciliation(boolean isSupportReconciliation) {
            this.isSupportReconciliation = isSupportReconciliation;
            return this;
        }

        public Builder isReconciliationOfAccNo(boolean isReconciliationOfAccNo) {
            this.isReconciliationOfAccNo = isReconciliationOfAccNo;
            return this;
        }

        /**
         * build does no validation, so a null or empty version id passes through;
         * BankBundleManager.register is where such instances are skipped with a warning.
         */
        public BankVersionMetaInfo build() {
            return new BankVersionMetaInfo(this);
        }
    }
}
