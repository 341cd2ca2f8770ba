/*
 * Loads the match parameters of one match rule, each pairing a receipt field name with a
 * transaction detail field name, reading only the listed properties.
 */
package kd.ebg.receipt.common.framework.services.receipt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.springframework.stereotype.Service;

/**
 * 回单匹配规则参数（receipt_bd_match_param）
 * 每个匹配字段（编号）对应回单中的字段名（receipt_param）和交易明细中的字段名（detail_param），按规则id（ref_id）归属。
 */
@Service
public class EBCMatchParamService {

    private static final String ENTITY = "receipt_bd_match_param";
    private static final String PROPERTIES = "number,name,detail_param,receipt_param,ref_id";

    /**
     * 规则下的全部匹配参数
     */
    public DynamicObject[] findByRefId(String refId) {
        // Returns whatever the platform load yields for the ref_id filter, with no sorting
        // applied.
        return BusinessDataServiceHelper.load(ENTITY, PROPERTIES, QFilter.of("ref_id=?", new Object[]{refId}).toArray());
    }
}
