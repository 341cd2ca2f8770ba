/*
 * Looks up the match rule that applies to a bank version, trying a version-specific rule before
 * the shared one.
 */
package kd.ebg.receipt.common.framework.services.receipt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.springframework.stereotype.Service;

/**
 * 回单匹配规则（receipt_bd_match_rule）
 * 规则按银行版本自定义（编号 define），没有自定义规则时使用通用规则（编号 common）。
 */
@Service
public class EBCMatchRuleService {

    private static final String ENTITY = "receipt_bd_match_rule";
    private static final String PROPERTIES = "id,number,name,match_rule,bank_version,modifytime";

    /**
     * 银行版本当前生效的匹配规则，都没有时返回 null
     */
    public DynamicObject findMatchRule(String bankVersion) {
        // The fallback query ignores the bank version entirely. Every version without its own
        // define rule therefore receives the same common rule.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ENTITY, PROPERTIES,
                QFilter.of("bank_version=? and number=?", new Object[]{bankVersion, "define"}).toArray());
        if (rule == null) {
            rule = BusinessDataServiceHelper.loadSingle(ENTITY, PROPERTIES,
                    QFilter.of("number=?", new Object[]{"common"}).toArray());
        }
        return rule;
    }
}
