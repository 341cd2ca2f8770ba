package kd.ebg.receipt.business.receipt.bank.frontProxy;

/**
 * Result of one bank receipt message: SUCCESS with the parsed data (a file name, a list of
 * records, the raw answer ...), or FAIL with a message.
 */
public class BankReceiptResponseEB<T> extends BankDataResponseEB {

    /**
     * Both no-argument factories leave the data and the message null.
     */
    public static <T> BankReceiptResponseEB<T> success() {
        return success(null);
    }

    public static <T> BankReceiptResponseEB<T> success(T data) {
        BankReceiptResponseEB<T> response = new BankReceiptResponseEB<>();
        response.setCode(ResultEnum.SUCCESS.getCode());
        response.setData(data);
        return response;
    }

    public static <T> BankReceiptResponseEB<T> fail() {
        return fail(null);
    }

    /**
     * A failed response carries no data, so getData returns null on it.
     */
    public static <T> BankReceiptResponseEB<T> fail(String msg) {
        BankReceiptResponseEB<T> response = new BankReceiptResponseEB<>();
        response.setCode(ResultEnum.FAIL.getCode());
        response.setMsg(msg);
        return response;
    }

    public void setData(T data) {
        setResult(data);
    }

    public enum ResultEnum {
        /**
         * The codes are compared as text: "0" for success and "1" for failure.
         */
        SUCCESS("0"),
        FAIL("1");

        private final String code;

        ResultEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
