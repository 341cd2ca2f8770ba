/*
 * Loads exception-governance rules for one business type and exception category from the
 * aqap_exception_gov entity through BusinessDataServiceHelper, ordered by id, and maps each into
 * an ExceptionGov with its keyword trimmed.
 */
package kd.ebg.receipt.common.model.repository.exception;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.receipt.common.model.exception.ExceptionGov;

import org.springframework.stereotype.Component;

/**
 * 异常治理规则：按业务类型和异常类别配置的提示模板，按登记顺序返回，第一个命中的规则生效
 */
@Component
public class ExceptionGovRepository {

    private static final String ENTITY_NAME = "aqap_exception_gov";

    private static final String SELECT_PROPERTIES = "id,biz_type,exp_type,keyword,pattern";

    public List<ExceptionGov> findByBizTypeAndExpType(String bizType, String expType) {
        // Sorting by id yields the registration order that first-match selection depends on;
        // changing the order key changes which rule wins.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_PROPERTIES,
                QFilter.of("biz_type=? and exp_type=?", bizType, expType).toArray(), "id");
        List<ExceptionGov> exceptionGovs = new ArrayList<>(16);
        // A null result gives an empty list, so callers see no rules rather than null.
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                ExceptionGov exceptionGov = new ExceptionGov();
                exceptionGov.setBizType(dynamicObject.getString("biz_type"));
                exceptionGov.setExpType(dynamicObject.getString("exp_type"));
                String keyword = dynamicObject.getString("keyword");
                // 空文本在库中存为一个空格
                exceptionGov.setKeyword(keyword == null ? null : keyword.trim());
                exceptionGov.setPattern(dynamicObject.getString("pattern"));
                exceptionGovs.add(exceptionGov);
            }
        }
        return exceptionGovs;
    }
}
