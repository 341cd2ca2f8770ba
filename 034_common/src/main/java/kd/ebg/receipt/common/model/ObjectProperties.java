/*
 * One attribute value stored under a composite ObjectPropertiesKey, with a description and
 * timestamps. Only attrValue can be read back here.
 */
package kd.ebg.receipt.common.model;

import java.time.LocalDateTime;

/**
 * 对象参数：键、值、描述及创建/更新时间。
 */
public class ObjectProperties {

    private ObjectPropertiesKey key;
    private String attrValue;
    private String attrDesc;
    /**
     * Both times are set by the caller, and nothing here fills or updates them.
     */
    private LocalDateTime createTime;
    private LocalDateTime updateTime;

    public void setKey(ObjectPropertiesKey key) {
        this.key = key;
    }

    public String getAttrValue() {
        return attrValue;
    }

    public void setAttrValue(String attrValue) {
        this.attrValue = attrValue;
    }

    public void setAttrDesc(String attrDesc) {
        this.attrDesc = attrDesc;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }

}
