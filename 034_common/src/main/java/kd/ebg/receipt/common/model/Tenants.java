/*
 * Holds one tenant's record in mutable fields filled through setters; business system is the only
 * field with a getter, so callers can branch on it while every other field is write-only in this
 * class.
 */
package kd.ebg.receipt.common.model;

import java.time.LocalDateTime;

/**
 * 租户（客户）：客户号、名称、业务系统（"2" 为精斗云）、联系方式、时间和分组。
 */
public class Tenants {

    private String customNo;
    private String name;
    private String bizSystem;
    private String phone;
    private String email;
    private LocalDateTime insertTime;
    private LocalDateTime updateTime;
    /**
     * Primitive long, so a tenant whose group is never set reads as 0 rather than null.
     */
    private long groupId;

    public void setCustomNo(String customNo) {
        this.customNo = customNo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBizSystem() {
        return bizSystem;
    }

    public void setBizSystem(String bizSystem) {
        this.bizSystem = bizSystem;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setInsertTime(LocalDateTime insertTime) {
        this.insertTime = insertTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

}
