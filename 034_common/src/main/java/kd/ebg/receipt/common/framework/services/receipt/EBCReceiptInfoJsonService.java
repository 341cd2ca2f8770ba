/*
 * Stores, reads and deletes one json text per detail id in receipt_json, using the platform's
 * load, save and delete helpers. save looks up the existing row first, so repeated saves for a
 * detail rewrite its row instead of adding new ones. The delete methods remove rows once they are
 * no longer needed.
 */
package kd.ebg.receipt.common.framework.services.receipt;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.model.receipt.ReceiptJson;

import org.springframework.stereotype.Service;

/**
 * 匹配用 json（receipt_json）服务：按回单明细或交易明细的 id（detail_id）保存一份匹配字段 json，
 * 匹配成功后即可删除
 */
@Service
public class EBCReceiptInfoJsonService {

    private static final String ENTITY = "receipt_json";
    private static final String PROPERTIES = "id,detail_id,json";

    /**
     * Only the json text is copied into the result; the row id and detail id are not set on it. A
     * null result means no row exists for that detail id.
     */
    public ReceiptJson findByDetailId(long detailId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY, PROPERTIES,
                QFilter.of("detail_id=?", new Object[]{detailId}).toArray());
        if (dynamicObject == null) {
            return null;
        }
        ReceiptJson receiptJson = new ReceiptJson();
        receiptJson.setJson(dynamicObject.getString("json"));
        return receiptJson;
    }

    /**
     * 保存明细的匹配 json，已有时覆盖
     */
    public void save(long detailId, String json) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY, PROPERTIES,
                QFilter.of("detail_id=?", new Object[]{detailId}).toArray());
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // A new row gets both detail_id and json. An existing row only has its json replaced
            // and then goes through update rather than save.
            dynamicObject.set("detail_id", detailId);
            dynamicObject.set("json", json);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } else {
            dynamicObject.set("json", json);
            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
        }
    }

    public void deleteByDetailId(long detailId) {
        DeleteServiceHelper.delete(ENTITY, QFilter.of("detail_id=?", new Object[]{detailId}).toArray());
    }

    /**
     * 空列表不做删除
     */
    public void deleteByDetailIdList(List<Long> detailIds) {
        if (detailIds == null || detailIds.isEmpty()) {
            return;
        }
        // All ids are removed with one in-filter delete, and ids that have no row are simply not
        // matched.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("detail_id", "in", detailIds)});
    }
}
