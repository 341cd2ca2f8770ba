/*
 * Single-field holder wrapping one JSON string; nothing here parses or validates it.
 */
package kd.ebg.receipt.common.model.receipt;

/**
 * 回单匹配用的 JSON 数据。
 */
public class ReceiptJson {

    private String json;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

}
