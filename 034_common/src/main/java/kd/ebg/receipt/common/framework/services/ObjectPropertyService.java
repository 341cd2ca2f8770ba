/*
 * Stores and reads configuration properties in the database by ObjectPropertiesKey, keeping a list
 * of values as one semicolon-joined string that is split again on read. Writes check the key and
 * value with Guava Preconditions and fail with a localized message. setPropertyValue always builds
 * a new record with fresh timestamps, while update changes only an existing row and merely logs
 * when none is found. Settings scoped to a bank version or account under the object name
 * "BANK_BUSINESS" are read by attribute key and object ID, and saveAcntProperties updates or
 * inserts one such value.
 */
package kd.ebg.receipt.common.framework.services;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.framework.properties.ConfigInputType;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;
import kd.ebg.receipt.common.model.ObjectProperties;
import kd.ebg.receipt.common.model.ObjectPropertiesKey;
import kd.ebg.receipt.common.model.repository.ObjectPropertiesRepository;
import kd.ebg.receipt.common.utils.StrUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description DB中的属性配置
 */
@Service
public class ObjectPropertyService {
    /**
     * Separator for lists packed into a single attr_value; a value that itself contains ";" comes
     * back as several entries on read.
     */
    private static final String SEPARATOR = ";";
    public static final String detailSearchDate="detail_search_date";
    private static Logger logger = LoggerFactory.getLogger(ObjectPropertyService.class);

    @Autowired
    private ObjectPropertiesRepository objectPropertiesRepository;

    public String getPropertyValue(ObjectPropertiesKey key) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("待查询主键不能为null",
                "ObjectPropertyService_0", "ebg-receipt-common", new Object[0]));
        ObjectProperties objectProperties = objectPropertiesRepository.findById(key);
        // A missing record gives null, not an empty string.
        return Optional.ofNullable(objectProperties).map(ObjectProperties::getAttrValue).orElse(null);
    }

    // 多个value
    public List<String> getPropertyValues(ObjectPropertiesKey key) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("待查询主键不能为null",
                "ObjectPropertyService_0", "ebg-receipt-common", new Object[0]));
        ObjectProperties objectProperties = objectPropertiesRepository.findById(key);
        // Example: a stored "a;b;c" yields [a, b, c]; Guava's Splitter keeps empty pieces by
        // default, so "a;;b" yields [a, "", b]. A missing record gives null rather than an empty
        // list.
        return Optional.ofNullable(objectProperties).map(ObjectProperties::getAttrValue).map(value -> Splitter.on(SEPARATOR).splitToList(value)).orElse(null);
    }

    public void setPropertyValue(ObjectPropertiesKey key, String value, String desc) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("待插入记录主键不能为null",
                "ObjectPropertyService_1", "ebg-receipt-common", new Object[0]));
        // Values that fail StrUtil.isNotBlank are rejected with IllegalArgumentException before
        // anything is saved.
        Preconditions.checkArgument(StrUtil.isNotBlank(value), ResManager.loadKDString("待插入value 不能为空",
                "ObjectPropertyService_2", "ebg-receipt-common", new Object[0]));

        // Unlike update, no existing record is loaded, so the saved object carries a fresh
        // creation time even when the key is already stored.
        ObjectProperties objectProperties = new ObjectProperties();
        objectProperties.setKey(key);
        objectProperties.setAttrDesc(desc);
        objectProperties.setAttrValue(value);
        objectProperties.setCreateTime(LocalDateTime.now());
        objectProperties.setUpdateTime(LocalDateTime.now());
        objectPropertiesRepository.save(objectProperties);
    }

    public void setPropertyValues(ObjectPropertiesKey key, List<String> values, String desc) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("待插入记录主键不能为null",
                "ObjectPropertyService_1", "ebg-receipt-common", new Object[0]));
        Preconditions.checkNotNull(values, ResManager.loadKDString("待插入的value 不能为null",
                "ObjectPropertyService_3", "ebg-receipt-common", new Object[0]));
        Preconditions.checkArgument(!values.isEmpty(), ResManager.loadKDString("待插入的value List 不能为空",
                "ObjectPropertyService_4", "ebg-receipt-common", new Object[0]));
        // Entries failing isNotBlank are dropped before joining, so [a, " ", b] becomes "a;b". If
        // every entry is blank the joined string is empty and setPropertyValue's check throws, so
        // a non-empty list can still be rejected.
        String value = values.stream().filter(StrUtil::isNotBlank).collect(Collectors.joining(SEPARATOR));
        setPropertyValue(key, value, desc);
    }

    public void delete(ObjectPropertiesKey key) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("待删除记录主键不能为null",
                "ObjectPropertyService_5", "ebg-receipt-common", new Object[0]));
        objectPropertiesRepository.deleteById(key);
    }

    public void update(ObjectPropertiesKey key, String value, String desc) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("待更新记录主键不能为null",
                "ObjectPropertyService_6", "ebg-receipt-common", new Object[0]));
        Preconditions.checkArgument(StrUtil.isNotBlank(value), ResManager.loadKDString("更新的 value 不能为空",
                "ObjectPropertyService_7", "ebg-receipt-common", new Object[0]));
        ObjectProperties objectProperties = objectPropertiesRepository.findById(key);
        // When the record exists only value, description and update time change; its creation time
        // is kept.
        if (Objects.nonNull(objectProperties)) {
            objectProperties.setAttrValue(value);
            objectProperties.setAttrDesc(desc);
            objectProperties.setUpdateTime(LocalDateTime.now());
            objectPropertiesRepository.save(objectProperties);
        } else {
            // Nothing is inserted for a missing key, unlike setPropertyValue.
            logger.info("要更新的记录不存在 key:{}", key);
        }
    }

    public void update(ObjectPropertiesKey key, List<String> values, String desc) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("待更新记录主键不能为null",
                "ObjectPropertyService_6", "ebg-receipt-common", new Object[0]));
        Preconditions.checkNotNull(values, ResManager.loadKDString("待更新的values不能为null",
                "ObjectPropertyService_8", "ebg-receipt-common", new Object[0]));
        // Here the list may be empty, but an empty or all-blank list joins to an empty string,
        // which the single-value update then rejects.
        String value = values.stream().filter(StrUtil::isNotBlank).collect(Collectors.joining(SEPARATOR));
        update(key, value, desc);
    }

    public boolean isConfigUsed(ObjectPropertiesKey key) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("待查询记录主键不能为null",
                "ObjectPropertyService_9", "ebg-receipt-common", new Object[0]));
        // Reports only that a row with this key exists, whatever its value.
        return objectPropertiesRepository.existsById(key);
    }

    public List<ObjectProperties> selectByCustomID(String customID) {
        Preconditions.checkArgument(StrUtil.isNotBlank(customID), ResManager.loadKDString("待查询的客户号不能为空",
                "ObjectPropertyService_10", "ebg-receipt-common", new Object[0]));
        return objectPropertiesRepository.findByCustomID(customID);
    }

    public void saveAcntProperties(String key, String value, String accno) {
        String objectName = "BANK_BUSINESS";
        // Loads the platform DynamicObject for this key and account number under the fixed object
        // name.
        DynamicObject dynamicObject = objectPropertiesRepository.loadDynamicObject(key, accno, objectName);
        if (dynamicObject != null) {
            // On the update path only attr_value is changed before saving through
            // SaveServiceHelper; no other field is touched.
            dynamicObject.set("attr_value", value);
            SaveServiceHelper.save(dynamicObject.getDataEntityType(), new DynamicObject[]{dynamicObject});
        } else {
            // With no existing object, the repository inserts a new record with the same key,
            // account number and object name.
            objectPropertiesRepository.save(key, value, accno, objectName);
        }
    }

    /**
     * Descriptor for the detail_search_date setting, entered as a date and not scoped per account
     * since isAccNo is false; per its localized description, an empty value leaves history
     * unrestricted, while a date stops queries for transaction details before it.
     */
    public static final PropertyConfigItem DETAIL_SEARCH_DATE = PropertyConfigItem.builder().key(detailSearchDate).name(ResManager.loadKDString("交易明细限制查询日期",
                "ObjectPropertyService_11", "ebg-receipt-common", new Object[0])).desc(ResManager.loadKDString("旧银企云切换苍穹银企云时设置，避免历史交易明细重复。为空时不限制历史交易明细查询，当有值时，限制当前设置日期之前的交易明细不再查询。",
                "ObjectPropertyService_12", "ebg-receipt-common", new Object[0])).isAccNo(false)
        .inputType(ConfigInputType.DATE.getInputType())
        .build();

    public String getBankSearchDetailDate(String bankVersionID){
        // The object ID here is the bank version ID, under the same "BANK_BUSINESS" object name
        // used by saveAcntProperties.
        ObjectProperties objectProperties = objectPropertiesRepository.findByAttrKeyAndObjectNameAndObjectID(detailSearchDate,
                "BANK_BUSINESS",bankVersionID);
        if(objectProperties!=null){
            return objectProperties.getAttrValue();
        }
        // Absence gives an empty string rather than null, though a stored record with a null value
        // still returns null.
        return "";
    }

    /**
     * Same lookup pattern as getBankSearchDetailDate, but under the attribute key
     * "accno_search_limit" with the account number as object ID.
     */
    public String getAccnoSearchLimit(String accNo){
        ObjectProperties objectProperties = objectPropertiesRepository
            .findByAttrKeyAndObjectNameAndObjectID("accno_search_limit","BANK_BUSINESS", accNo);
        if(objectProperties!=null){
            return objectProperties.getAttrValue();
        }
        return "";
    }
}
