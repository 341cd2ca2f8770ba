/*
 * Reads bank-account records from the aqap_bank_acnt entity and turns them into BankAcnt models.
 * Some methods instead return the raw DynamicObject, count rows, or rewrite custom_id. Each
 * model-building path copies the same core fields from a row and resolves the addr code into a
 * comma-joined region name through getDomainFullName. It also fetches the area code from the
 * injected ObjectPropertiesRepository, keyed by account number, so each returned account costs two
 * extra lookups. Boolean receipt flags are compared as the strings "1" and "0" against
 * has_receipt, and the filtered list and count queries also require enable = "1".
 */
package kd.ebg.receipt.common.model.repository;

import com.kingdee.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.model.BankAcnt;
import kd.ebg.receipt.common.model.ObjectProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BankAcntRepository {
    /**
     * Entity name used by every query, load and update in this class.
     */
    static final String entityName = "aqap_bank_acnt";

    /**
     * Every getString in the mapping code must name a field in this list. custom_id and
     * has_receipt are read only by packBankAcnt, and country, province and city only by
     * findByAccNoAndCustomID.
     */
    static final String selectFields = "number,name,bank_login.number,group.number,currency.number,addr,custom_id,has_receipt,country,province,city";

    /**
     * Supplies the bank_area_code lookup. Because the field is injected, the repository must be
     * obtained as a Spring bean; a plain new instance would leave this field null.
     */
    @Autowired
    ObjectPropertiesRepository objectPropertiesRepository;

    /**
     * 根据账号和cust_id 取银行账号信息，账号不唯一时返回null
     *
     * @param account
     * @param customID
     * @return
     */
    public BankAcnt findByAccNoAndCustomID(String account, String customID) {
        BankAcnt bankAcnt = null;

        // The filter uses only the account number. customID takes no part in the query and is
        // copied onto the result as given.
        QFilter filter = QFilter.of("number=?", account);
        DynamicObjectCollection collections = QueryServiceHelper.query(entityName,
                selectFields,

                filter.toArray());

        // Zero matching rows and two or more rows both skip this block, so the method returns null
        // in either case.
        if(collections.size()==1){
            bankAcnt=new BankAcnt();
            bankAcnt.setAccNo(account);
            bankAcnt.setCustomID(customID);
            bankAcnt.setAccName(collections.get(0).getString("name"));
            bankAcnt.setBankLoginId(collections.get(0).getString("bank_login.number"));
            // Bank name and short name are not among the selected fields, so they are set to empty
            // strings here and in the other mappers.
            bankAcnt.setBankName("");
            bankAcnt.setBankShortName("");
            bankAcnt.setBankVersionId(collections.get(0).getString("group.number"));
            bankAcnt.setCurrency(collections.get(0).getString("currency.number"));
            // Turns the addr code into a name such as "A省,B市,C"; an empty code gives "".
            bankAcnt.setBankAddress(this.getDomainFullName(collections.get(0).getString("addr")));

            //取区域代码
            ObjectProperties objectProperties = objectPropertiesRepository.findByAttrKeyAndObjectNameAndObjectID(
                    "bank_area_code",
                    "BANK_BUSINESS",
                    account
            );
            // Area code is looked up with the account number as object id; a missing property
            // gives "".
            bankAcnt.setAreaCode(objectProperties==null?"":objectProperties.getAttrValue());

            //取国家地区信息
            bankAcnt.setCountry(collections.get(0).getString("country"));
            bankAcnt.setProvince(collections.get(0).getString("province"));
            bankAcnt.setCity(collections.get(0).getString("city"));
            // The split feeds the fallback below. An empty address splits into one empty element,
            // so domains.length > 0 holds even then and an empty province receives "".
            String[] domains = bankAcnt.getBankAddress().split(",");

            //根据所在地址，设置省市
            if (StringUtils.isEmpty(bankAcnt.getProvince()) && domains.length > 0) {
                // The first segment keeps its province suffix, e.g. "A省" from "A省,B市,C". It is
                // used only when the row's own province field is empty.
                bankAcnt.setProvince(domains[0]);
            }
            if (StringUtils.isEmpty(bankAcnt.getCity()) && domains.length > 1) {
                // The second segment, e.g. "B市", fills city only when the row's city is empty and
                // the address has at least two segments.
                bankAcnt.setCity(domains[1]);
            }

        }

        return bankAcnt;
    }

    /**
     * 从基础资料中 获取到一级目录和二级目录, 拼接城市名称,省份名称
     *
     * @param addrCode
     * @return
     */
    private String getDomainFullName(String addrCode) {
        // Empty codes return early, so no admin-division load is attempted for them.
        if(StringUtils.isEmpty(addrCode)){
            return "";
        }
        // addrCode is used as the primary key of a bd_admindivision record, and only its fullname
        // is read afterwards.
        DynamicObject domainObject = BusinessDataServiceHelper.loadSingle(addrCode, "bd_admindivision",
                "name, fullname");
        // Underscores in fullname become commas, so both separators split the same way below.
        String originDomain = domainObject.getString("fullname").replaceAll( "_", ",");
        StringBuilder result = new StringBuilder();
        // Worked example: fullname "A_B_C" becomes segments A, B, C, which are joined as
        // "A省,B市,C". A single segment "A" yields "A省", and segments past the second get no suffix.
        String[] domains = originDomain.split(",");
        for (int i = 0; i < domains.length; i++) {
            String temp = domains[i];
            if (i == 0) {
                // The suffix text comes from the localized resource, with "省" as its default text;
                // index 1 likewise defaults to "市".
                temp = temp + ResManager.loadKDString("省", "BankAcntRepository_0", "ebg-receipt-common", new Object[0]);
            } else if (i == 1) {
                temp = temp + ResManager.loadKDString("市", "BankAcntRepository_1", "ebg-receipt-common", new Object[0]);
            }

            // A comma follows every segment except the last, so the result has no trailing
            // separator.
            if (i < domains.length - 1) {
                result.append(temp).append(",");
            } else {
                result.append(temp);
            }
        }
        return result.toString();
    }

    /**
     * Returns every account whose custom_id matches, enabled or not, each mapped by packBankAcnt.
     * The list is empty when nothing matches.
     */
    public List<BankAcnt> findByCustomID(String customID) {
        List<BankAcnt> bankAcnts = new ArrayList<>(16);

        QFilter filter = QFilter.of("custom_id = ?", customID);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                entityName,
                selectFields,
                filter.toArray()
        );

        for (DynamicObject dynamicObject : dynamicObjects) {
            bankAcnts.add(packBankAcnt(dynamicObject));
        }
        return bankAcnts;
    }

    /**
     * 根据账号和custom_id 取账号数据，custom_id为空时只按账号查询
     *
     * @param account
     * @param customID
     * @return
     */
    public DynamicObject findDataByAccNoAndCustomId(String account, String customID) {
        StringBuilder expression = new StringBuilder();
        expression=expression.append("number=?");
        // The number-only filter is the default. When customID is non-empty it is replaced by one
        // that also matches custom_id, with both parameters bound in placeholder order.
        QFilter filter = QFilter.of(expression.toString(), account);
        if (!StringUtils.isEmpty(customID)) {
            expression=expression.append(" and custom_id=?");
            filter = QFilter.of(expression.toString(), account, customID);
        }
        // Returns the raw record rather than a BankAcnt, so callers read fields by the names in
        // selectFields.
        DynamicObject data = BusinessDataServiceHelper
                .loadSingle(entityName,
                        selectFields,
                        filter.toArray());
        return data;
    }

    /**
     * Builds a model from a loaded row. Country, province and city are not set here, unlike in
     * findByAccNoAndCustomID.
     */
    private BankAcnt packBankAcnt(DynamicObject dynamicObject) {
        BankAcnt bankAcnt;
        bankAcnt = new BankAcnt();
        bankAcnt.setAccNo(dynamicObject.getString("number"));
        bankAcnt.setCustomID(dynamicObject.getString("custom_id"));
        bankAcnt.setAccName(dynamicObject.getString("name"));
        bankAcnt.setBankLoginId(dynamicObject.getString("bank_login.number"));
        bankAcnt.setBankName("");
        bankAcnt.setBankShortName("");
        bankAcnt.setBankVersionId(dynamicObject.getString("group.number"));
        bankAcnt.setCurrency(dynamicObject.getString("currency.number"));
        String hasReceipt = dynamicObject.getString("has_receipt");
        // 是否有回单 0 1
        if (Objects.equals(hasReceipt, "1")) {
            bankAcnt.setHasReceipt(true);
        } else {
            bankAcnt.setHasReceipt(false);
        }
        bankAcnt.setBankAddress(this.getDomainFullName(dynamicObject.getString("addr")));

        //取区域代码
        ObjectProperties objectProperties =
                objectPropertiesRepository.findByAttrKeyAndObjectNameAndObjectID("bank_area_code",
                        "BANK_BUSINESS",
                        bankAcnt.getAccNo());
        bankAcnt.setAreaCode(objectProperties == null ? "" : objectProperties.getAttrValue());

        return bankAcnt;
    }

    /**
     * 根据customID和银行版本ID，是否回单 查询银行账号
     *
     * @param customID
     * @param bankVersion
     * @param hasReceipt
     * @return
     */
    public List<BankAcnt> findByCustomIDAndBankVersionIdAndHasReceipt(String customID, String bankVersion, boolean hasReceipt) {
        // The boolean becomes 1 or 0 and is then passed as a string, because has_receipt is
        // compared as text.
        int hasReceiptInt = 0;
        if (hasReceipt) {
            hasReceiptInt = 1;
        }
        List<BankAcnt> bankAcntList = new ArrayList<>(16);
        // Only enabled rows (enable = "1") with the given custom id, bank version number and
        // receipt flag are loaded.
        QFilter filter = QFilter.of("custom_id=? and group.number=? and has_receipt=? and enable=?", customID, bankVersion, String.valueOf(hasReceiptInt), "1");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                entityName,
                selectFields,
                filter.toArray());

        BankAcnt bankAcnt = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            bankAcnt = new BankAcnt();
            bankAcnt.setAccNo(dynamicObject.getString("number"));
            bankAcnt.setCustomID(dynamicObject.getString("custom_id"));
            bankAcnt.setAccName(dynamicObject.getString("name"));
            bankAcnt.setBankLoginId(dynamicObject.getString("bank_login.number"));
            bankAcnt.setBankName("");
            bankAcnt.setBankShortName("");
            bankAcnt.setBankVersionId(dynamicObject.getString("group.number"));
            bankAcnt.setCurrency(dynamicObject.getString("currency.number"));
            // Every loaded row already matched the flag in the filter, so the argument is copied
            // instead of reading has_receipt.
            bankAcnt.setHasReceipt(hasReceipt);
            bankAcnt.setBankAddress(this.getDomainFullName(dynamicObject.getString("addr")));

            //取区域代码
            ObjectProperties objectProperties =
                    objectPropertiesRepository.findByAttrKeyAndObjectNameAndObjectID("bank_area_code",
                            "BANK_BUSINESS",
                            bankAcnt.getAccNo());
            bankAcnt.setAreaCode(objectProperties == null ? "" : objectProperties.getAttrValue());

            // Mapping matches packBankAcnt except that hasReceipt comes from the argument.
            bankAcntList.add(bankAcnt);
        }
        return bankAcntList;
    }


    /**
     * Runs the same query as findByCustomIDAndBankVersionIdAndHasReceipt, with hasReconciliation
     * compared against has_receipt. The two therefore return the same accounts for the same
     * arguments.
     */
    public List<BankAcnt> findByCustomIDAndBankVersionIdAndHasReconciliation(String customID, String bankVersion, boolean hasReconciliation) {
        int hasReceiptInt = 0;
        if (hasReconciliation) {
            hasReceiptInt = 1;
        }
        List<BankAcnt> bankAcntList = new ArrayList<>(16);
        // Same four conditions and parameter order as the receipt variant.
        QFilter filter = QFilter.of("custom_id=? and group.number=? and has_receipt=? and enable=?", customID, bankVersion, String.valueOf(hasReceiptInt), "1");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                entityName,
                selectFields,
                filter.toArray());

        BankAcnt bankAcnt = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            bankAcnt = new BankAcnt();
            bankAcnt.setAccNo(dynamicObject.getString("number"));
            bankAcnt.setCustomID(dynamicObject.getString("custom_id"));
            bankAcnt.setAccName(dynamicObject.getString("name"));
            bankAcnt.setBankLoginId(dynamicObject.getString("bank_login.number"));
            bankAcnt.setBankName("");
            bankAcnt.setBankShortName("");
            bankAcnt.setBankVersionId(dynamicObject.getString("group.number"));
            bankAcnt.setCurrency(dynamicObject.getString("currency.number"));
            bankAcnt.setHasReceipt(hasReconciliation);
            bankAcnt.setBankAddress(this.getDomainFullName(dynamicObject.getString("addr")));

            //取区域代码
            ObjectProperties objectProperties =
                    objectPropertiesRepository.findByAttrKeyAndObjectNameAndObjectID("bank_area_code",
                            "BANK_BUSINESS",
                            bankAcnt.getAccNo());
            bankAcnt.setAreaCode(objectProperties == null ? "" : objectProperties.getAttrValue());

            bankAcntList.add(bankAcnt);
        }
        return bankAcntList;
    }


    /**
     * 根据customID、银行版本ID、前置机ID，是否回单 查询银行账号
     *
     * @param customID
     * @param bankVersion
     * @param bankLoginId
     * @param hasReceipt
     * @return
     */
    public List<BankAcnt> findByCustomIDAndBankVersionIdAndBankLoginIdAndHasReceipt(String customID, String bankVersion,
                                                                                    String bankLoginId, boolean hasReceipt) {
        int hasReceiptInt = 0;
        if (hasReceipt) {
            hasReceiptInt = 1;
        }
        List<BankAcnt> bankAcntList = new ArrayList<>(16);
        // Adds bank_login.number to the filter. Parameters bind in placeholder order, so changing
        // the expression's order requires reordering the argument list too.
        QFilter filter = QFilter.of("custom_id=? and group.number=? and has_receipt=? and bank_login.number=? and enable=?",
                customID, bankVersion, String.valueOf(hasReceiptInt), bankLoginId, "1");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                entityName,
                selectFields,
                filter.toArray());

        BankAcnt bankAcnt = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            bankAcnt = new BankAcnt();
            bankAcnt.setAccNo(dynamicObject.getString("number"));
            bankAcnt.setCustomID(dynamicObject.getString("custom_id"));
            bankAcnt.setAccName(dynamicObject.getString("name"));
            bankAcnt.setBankLoginId(dynamicObject.getString("bank_login.number"));
            bankAcnt.setBankName("");
            bankAcnt.setBankShortName("");
            bankAcnt.setBankVersionId(dynamicObject.getString("group.number"));
            bankAcnt.setCurrency(dynamicObject.getString("currency.number"));
            // The flag comes from the argument, which the filter guarantees matches each row.
            bankAcnt.setHasReceipt(hasReceipt);
            bankAcnt.setBankAddress(this.getDomainFullName(dynamicObject.getString("addr")));

            //取区域代码
            ObjectProperties objectProperties =
                    objectPropertiesRepository.findByAttrKeyAndObjectNameAndObjectID("bank_area_code",
                            "BANK_BUSINESS",
                            bankAcnt.getAccNo());
            bankAcnt.setAreaCode(objectProperties == null ? "" : objectProperties.getAttrValue());

            bankAcntList.add(bankAcnt);
        }
        return bankAcntList;
    }


    /**
     * 根据银行版本ID，是否回单 查询银行账号
     *
     * @param bankVersion
     * @param bankLoginId
     * @param hasReceipt
     * @return
     */
    public List<BankAcnt> findByBankVersionIdAndBankLoginIdAndHasReceipt(String bankVersion, String bankLoginId, boolean hasReceipt) {
        int hasReceiptInt = 0;
        if (hasReceipt) {
            hasReceiptInt = 1;
        }
        List<BankAcnt> bankAcntList = new ArrayList<>(16);
        // There is no custom_id condition, so enabled accounts of every customer on this bank
        // version and login are returned.
        QFilter filter = QFilter.of("group.number=? and has_receipt=? and bank_login.number=? and enable=?",
                bankVersion, String.valueOf(hasReceiptInt), bankLoginId, "1");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                entityName,
                selectFields,
                filter.toArray());

        BankAcnt bankAcnt = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            bankAcnt = new BankAcnt();
            bankAcnt.setAccNo(dynamicObject.getString("number"));
            bankAcnt.setCustomID(dynamicObject.getString("custom_id"));
            bankAcnt.setAccName(dynamicObject.getString("name"));
            bankAcnt.setBankLoginId(dynamicObject.getString("bank_login.number"));
            bankAcnt.setBankName("");
            bankAcnt.setBankShortName("");
            bankAcnt.setBankVersionId(dynamicObject.getString("group.number"));
            bankAcnt.setCurrency(dynamicObject.getString("currency.number"));
            bankAcnt.setHasReceipt(hasReceipt);
            bankAcnt.setBankAddress(this.getDomainFullName(dynamicObject.getString("addr")));

            //取区域代码
            ObjectProperties objectProperties =
                    objectPropertiesRepository.findByAttrKeyAndObjectNameAndObjectID("bank_area_code",
                            "BANK_BUSINESS",
                            bankAcnt.getAccNo());
            bankAcnt.setAreaCode(objectProperties == null ? "" : objectProperties.getAttrValue());

            bankAcntList.add(bankAcnt);
        }
        return bankAcntList;
    }

    /**
     * Identical query and mapping to findByBankVersionIdAndBankLoginIdAndHasReceipt, with
     * hasReconciliation matched against has_receipt.
     */
    public List<BankAcnt> findByBankVersionIdAndBankLoginIdAndHasReconciliation(String bankVersion,
                                                                                String bankLoginId,
                                                                                boolean hasReconciliation) {
        int hasReceiptInt = 0;
        if (hasReconciliation) {
            hasReceiptInt = 1;
        }
        List<BankAcnt> bankAcntList = new ArrayList<>(16);
        QFilter filter = QFilter.of("group.number=? and has_receipt=? and bank_login.number=? and enable=?", bankVersion, String.valueOf(hasReceiptInt), bankLoginId, "1");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                entityName,
                selectFields,
                filter.toArray());

        BankAcnt bankAcnt = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            bankAcnt = new BankAcnt();
            bankAcnt.setAccNo(dynamicObject.getString("number"));
            bankAcnt.setCustomID(dynamicObject.getString("custom_id"));
            bankAcnt.setAccName(dynamicObject.getString("name"));
            bankAcnt.setBankLoginId(dynamicObject.getString("bank_login.number"));
            bankAcnt.setBankName("");
            bankAcnt.setBankShortName("");
            bankAcnt.setBankVersionId(dynamicObject.getString("group.number"));
            bankAcnt.setCurrency(dynamicObject.getString("currency.number"));
            bankAcnt.setHasReceipt(hasReconciliation);
            bankAcnt.setBankAddress(this.getDomainFullName(dynamicObject.getString("addr")));

            //取区域代码
            ObjectProperties objectProperties =
                    objectPropertiesRepository.findByAttrKeyAndObjectNameAndObjectID("bank_area_code",
                            "BANK_BUSINESS",
                            bankAcnt.getAccNo());
            bankAcnt.setAreaCode(objectProperties == null ? "" : objectProperties.getAttrValue());

            bankAcntList.add(bankAcnt);
        }
        return bankAcntList;
    }

    /**
     * 根据customID和银行版本编码，是否回单 统计启用的银行账号数量
     *
     * @param customID
     * @param bankVersion
     * @param hasReceipt
     * @return
     */

    public int countByCustomIDAndBankVersionIdAndHasReceipt(String customID, String bankVersion, boolean hasReceipt) {
        int hasReceiptInt = 0;
        if (hasReceipt) {
            hasReceiptInt = 1;
        }

        QFilter filter = QFilter.of("custom_id=? and group.number=? and has_receipt=? and enable=?", customID, bankVersion, String.valueOf(hasReceiptInt), "1");
        // Counts matching enabled rows with count(id) under the alias rc_acnt_count, which the
        // next statement reads back by that name.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                entityName,
                "count(id) as rc_acnt_count",
                filter.toArray());
        return dynamicObject.getInt("rc_acnt_count");
    }

    /**
     * 根据customID和银行版本ID，是否回单 统计启用的银行账号数量
     *
     * @param customID
     * @param bankVersionID
     * @param hasReceipt
     * @return
     */

    public int countByCustomIDAndBankVersionIdAndHasReceipt(String customID, Long bankVersionID, boolean hasReceipt) {
        int hasReceiptInt = 0;
        if (hasReceipt) {
            hasReceiptInt = 1;
        }

        // This overload matches group.id with a Long, while the other matches group.number with a
        // String.
        QFilter filter = QFilter.of("custom_id=? and group.id=? and has_receipt=? and enable=?", customID, bankVersionID, String.valueOf(hasReceiptInt), "1");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName,
                "count(id) as rc_acnt_count",
                filter.toArray());
        return dynamicObject.getInt("rc_acnt_count");
    }

    /**
     * Loads only id, number, name, group and bank_login, so other fields such as custom_id are not
     * available on the result.
     */
    public DynamicObject findById(Long id) {
        return BusinessDataServiceHelper.loadSingle(entityName,
                "id, number, name, group.id, group, bank_login",
                new QFilter[]{new QFilter("id", "=",id)});
    }

    /**
     * The first argument is matched against custom_id, not against id. Every record carrying that
     * custom id receives newAccountID, and all are saved in one update call.
     */
    public void update(String accountID, String newAccountID) {
        DynamicObject[] dynamicObject = findOneById(accountID);
        for(DynamicObject dynamicObject1 : dynamicObject){
            dynamicObject1.set("custom_id", newAccountID);
        }
        // With no matching records an empty array is passed to the update.
        SaveServiceHelper.update(dynamicObject);
    }

    /**
     *  根据cust_id 取数据
     * @param customID
     * @return
     */
    public DynamicObject[] findOneById(String customID) {
        // Despite the method name, this returns every record sharing the custom id, which may be
        // many or none.
        QFilter filter = QFilter.of("custom_id=?", customID);
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(
                entityName,
                selectFields,
                filter.toArray());

        return dynamicObject;
    }
}
