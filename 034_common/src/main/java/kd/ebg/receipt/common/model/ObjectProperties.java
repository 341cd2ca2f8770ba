package kd.ebg.receipt.common.model;

import java.time.LocalDateTime;

/**
 * 对象参数：键、值、描述及创建/更新时间。
 */
public class ObjectProperties {

    private ObjectPropertiesKey key;
    private String attrValue;
    private String attrDesc;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;

    public ObjectPropertiesKey getKey() {
        return key;
    }

    public void setKey(ObjectPropertiesKey key) {
        this.key = key;
    }

    public String getAttrValue() {
        return attrValue;
    }

    public void setAttrValue(String attrValue) {
        this.attrValue = attrValue;
    }

    public String getAttrDesc() {
        return attrDesc;
    }

    public void setAttrDesc(String attrDesc) {
        this.attrDesc = attrDesc;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }

}
