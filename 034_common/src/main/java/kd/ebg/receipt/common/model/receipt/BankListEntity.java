/*
 * Plain record filled through setters; id, number and enable can be read back, while customNo and
 * name are write-only in this class. enable holds a string flag, not a boolean.
 */
package kd.ebg.receipt.common.model.receipt;

/**
 * 开通回单的银行：ID、客户、银行版本编码（number）、名称和启用标志（"0"/"1"）。
 */
public class BankListEntity {

    private String id;
    private String customNo;
    private String number;
    private String name;
    private String enable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCustomNo(String customNo) {
        this.customNo = customNo;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

}
