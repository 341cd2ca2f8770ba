/*
 * Declares the ABC_DC bank's configuration items and provides static readers that turn their
 * current values into yes/no decisions, lists and lookups. Each item is a static
 * PropertyConfigItem built once when the class loads. An item has a key, a localized name and
 * description, and either a bounded free list or a fixed set of option values with defaults.
 * getAllPropertyConfigItems hands the whole set to the BankPropertyConfig framework, and the
 * static getters read the current values from those same static items, so every caller shares one
 * state. Some getters parse entries: account pools match by exact equality, note-pool members by
 * prefix, and charge rules by splitting on ';' and ','.
 */
package kd.ebg.receipt.banks.abc.dc;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared option lists used below (falseTrueCN, trueFalseCN, falseTrueEN, trueFalseEN,
 * defaultFalse, defaultTrue) are not declared in this class and have no static import, so they
 * come from BankPropertyConfig.
 */
public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Used by getBankChargeConfig, which logs each parsed entry at debug level and each malformed
     * entry at error level.
     */
    private static final Logger logger = LoggerFactory.getLogger(BankBusinessConfig.class);
    /**
     * ABC_DC_FRONT and ABC_EB_FRONT are the two sourceValues of ABC_DC_FRONTSWITCH, and
     * ABC_DC_FRONT is its default. Callers can compare the result of getABC_DC_Front against these
     * constants.
     */
    public final static String ABC_EB_FRONT = "front_abc_eb";
    public final static String ABC_DC_FRONT = "front_abc_dc";
    public final static String SHANGHAISALARY = "shanghaisalary";
    public final static String BATHSALARY = "bathsalary";
    public final static String NORMALPAY = "normalpay";
    /**
     * Serves as the key of ABC_DC_PUSH_WAY, so other code can refer to the push-way setting by the
     * same string.
     */
    public static final String IS_PUSHED_FROM_MASTER = "isPushedFromMaster";

    /**
     * Free list of group account numbers read by isGroupAcntPoolTransfer. minValueNum(0) allows an
     * empty pool, and then no account pair matches.
     */
    private static final PropertyConfigItem ABC_DC_GroupAcntPool =
            PropertyConfigItem.builder()
                    .key("ABC_DC_GroupAcntPool")
                    .name(ResManager.loadKDString("集团账户池", "BankBusinessConfig_0", "ebg-receipt-banks-abc-dc",
                            new Object[0]))
                    .desc(ResManager.loadKDString("集团账户进行付款，先与集团账户池账号进行匹配来判断走哪个接口。",
                            "BankBusinessConfig_1", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .minValueNum(0)
                    .maxValueNum(200)//最大200个
                    .build();

    /**
     * Read by isInnerPoolTransfer, which compares each entry returned by getCurrentValues whole,
     * using equals. The description mentions ';' as a separator, but this class never splits these
     * entries itself.
     */
    private static final PropertyConfigItem ABC_DC_InnerAcntPool =
            PropertyConfigItem.builder()
                    .key("ABC_DC_InnerAcntPool")
                    .name(ResManager.loadKDString("农行内部结算账号池", "BankBusinessConfig_2", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("农行内部结算账号池，结算账号对此类账号付款时,即使同是农行也需要设置跨行标识,多个账号配置时以;分割。", "BankBusinessConfig_3", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .minValueNum(0)
                    .maxValueNum(200)//最大200个
                    .build();

    /**
     * Each entry is expected to begin with a member name. getNotePoolInfo finds an entry by that
     * prefix, and setNotePoolMembersInfo replaces the whole list.
     */
    private static final PropertyConfigItem ABC_DC_NotePoolInfo =
            PropertyConfigItem.builder()
                    .key("ABC_DC_NotePoolInfo")
                    .name(ResManager.loadKDString("农行电票集团成员信息池", "BankBusinessConfig_4", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("配置农行持票成员名称与id，在做票据池交易时需要。与农行签约票据池业务农行提供id",
                            "BankBusinessConfig_5", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .minValueNum(0)
                    .maxValueNum(200)//最大200个
                    .build();

    /**
     * Single choice between the two front-machine values. The stored value is returned unchanged
     * by getABC_DC_Front.
     */
    private static final PropertyConfigItem ABC_DC_FRONTSWITCH =
            PropertyConfigItem.builder()
                    .key("ABC_DC_FRONTSWITCH")
                    .name(ResManager.loadKDString("农行前置机配置", "BankBusinessConfig_6", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("当银行前置机切换时需要,将此配置成相应的前置机。", "BankBusinessConfig_7", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .sourceNames(
                            Lists.newArrayList(
                                    ResManager.loadKDString("农行公网版前置机（ABC_DC）", "BankBusinessConfig_8", "ebg-receipt-banks-abc-dc", new Object[0]),
                                    ResManager.loadKDString("农行直连版前置机（ABC_EB）", "BankBusinessConfig_9", "ebg-receipt-banks-abc-dc", new Object[0]))
                    )
                    .sourceValues(Lists.newArrayList(ABC_DC_FRONT, ABC_EB_FRONT))
                    .defaultValues(
                            Lists.newArrayList(ABC_DC_FRONT)
                    )
                    .build();

    /**
     * Display names and values are the same transaction codes. The default is CQRT04, so
     * isUseCQRT71 stays false until CQRT71 is chosen.
     */
    private static final PropertyConfigItem abc_dc_payStateTrans =
            PropertyConfigItem.builder()
                    .key("abc_dc_payStateTrans")
                    .name(ResManager.loadKDString("同步接口选择", "BankBusinessConfig_10", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("同步接口选择 1. CQRT04  2. CQRT71:1)否 ：CQRT04.默认方式;2)是 ：CQRT71 .",
                            "BankBusinessConfig_58", "ebg-receipt-banks-abc-dc", new Object[0]
                    ))
                    .sourceNames(
                            Lists.newArrayList("CQRT04","CQRT71")
                    )
                    .sourceValues(
                            Lists.newArrayList("CQRT04","CQRT71")
                    )
                    .defaultValues(
                            Lists.newArrayList("CQRT04")
                    )
                    .build();

    /**
     * Boolean option built from the inherited false/true lists with the inherited false default.
     * isAddKDFlagToPay leaves the string-to-boolean conversion to getCurrentValueAsBoolean.
     */
    private static final PropertyConfigItem abc_dc_isAddKDFlagToPay =
            PropertyConfigItem.builder()
                    .key("abc_dc_isAddKDFlagToPay")
                    .name(ResManager.loadKDString("支付是否需要进行KD标记(影响:电子回单摘要会附带KD标记，付款摘要长度增加)", "BankBusinessConfig_12", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("支付是否需要进行KD标记(用于智能对账和识别金蝶的付款):1)否 ：摘要不加入KD标记，默认方式;2)是 ：摘要加入KD标记.", "BankBusinessConfig_80", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .sourceNames(
                            falseTrueCN
                    )
                    .sourceValues(
                            falseTrueEN
                    )
                    .defaultValues(
                            defaultFalse
                    )
                    .build();
    /**
     * Multi-entry table whose sourceValues give each column's input kind: three text columns and
     * one checkbox. getBankChargeConfig expects each stored entry to read as
     * code,name,flag,checkbox. Several such rows can be joined by ';' in one entry.
     */
    private static final PropertyConfigItem ABC_DC_BankChargeConfig =
            PropertyConfigItem.builder()
                    .key("ABC_DC_BankChargeConfig")
                    .name(ResManager.loadKDString("农行主动扣款的标识", "BankBusinessConfig_16", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("农行主动扣款的标识", "BankBusinessConfig_16", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .minValueNum(0)
                    .maxValueNum(200)
                    .sourceNames(Lists.newArrayList(ResManager.loadKDString("来源编码", "BankBusinessConfig_17", "ebg-receipt-banks-abc-dc", new Object[0]),
                            ResManager.loadKDString("来源名称", "BankBusinessConfig_18", "ebg-receipt-banks-abc-dc", new Object[0]),
                            ResManager.loadKDString("付款标示", "BankBusinessConfig_19", "ebg-receipt-banks-abc-dc", new Object[0]),
                            ResManager.loadKDString("是否生成付款单", "BankBusinessConfig_20", "ebg-receipt-banks-abc-dc", new Object[0])
                    ))
                    .sourceValues(Lists.newArrayList("text", "text", "text", "checkbox"))
                    .build();

    /**
     * isAllocationToCompanyPay is true only for the value "AllocationToCompany", compared
     * case-insensitively. The default "Allocation" yields false.
     */
    private static final PropertyConfigItem ABC_DC_ISALLOCATIONTOCOMPANY =
            PropertyConfigItem.builder()
                    .key("abc_dc_isAllocationToCompany")
                    .name(ResManager.loadKDString("划拨是否需要走普通支付", "BankBusinessConfig_21", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("划拨(自主归集 (CFRT00交易))是否需要走普通支付(汇兑-单笔对公 (CFRT02交易)，汇兑-单笔对私 (CFRT21交易)):", "BankBusinessConfig_62", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .sourceNames(
                            trueFalseCN
                    )
                    .sourceValues(
                            Lists.newArrayList("AllocationToCompany", "Allocation")
                    )
                    .defaultValues(
                            Lists.newArrayList("Allocation")
                    )
                    .build();

    /**
     * islinkpayToCompanyPay matches "linkpayToCompany" case-insensitively. The default "linkpay"
     * keeps the result false.
     */
    private static final PropertyConfigItem ABC_DC_ISLINKPAYTOCOMPANY =
            PropertyConfigItem.builder()
                    .key("abc_dc_isLinkpayToCompany")
                    .name(ResManager.loadKDString("联动支付是否需要走普通支付", "BankBusinessConfig_25", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("联动支付是否需要走普通支付:", "BankBusinessConfig_65", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .sourceNames(
                            trueFalseCN
                    )
                    .sourceValues(
                            Lists.newArrayList("linkpayToCompany", "linkpay")
                    )
                    .defaultValues(
                            Lists.newArrayList("linkpay")
                    )
                    .build();

    /**
     * isShangHaiPaybatch matches "shanghaiPayBatch" case-insensitively. The default value here is
     * the literal "normalpay", which has the same text as the NORMALPAY constant.
     */
    private static final PropertyConfigItem ABC_DC_ISSHANGHAIPAYBATCH =
            PropertyConfigItem.builder()
                    .key("abc_dc_isShangHaiPaybatch")
                    .name(ResManager.loadKDString("是否需要走上海农行批量代发接口", "BankBusinessConfig_29", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("是否需要走上海农行批量代发接口:", "BankBusinessConfig_67", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .sourceNames(trueFalseCN)
                    .sourceValues(
                            Lists.newArrayList("shanghaiPayBatch", "normalpay")
                    )
                    .defaultValues(
                            Lists.newArrayList("normalpay")
                    )
                    .build();

    /**
     * isTrans2Batch is true only when the stored value equals "batch" ignoring case. The default
     * "single" gives false.
     */
    private static final PropertyConfigItem ABC_DC_ISTRANS2BATCHPAY =
            PropertyConfigItem.builder()
                    .key("abc_dc_istrans2batchpay")
                    .name(ResManager.loadKDString("普通支付是否需要走批量接口", "BankBusinessConfig_33", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("普通支付是否需要走批量接口(IBBF02、IBBF01)，批量接口需要与银行开通:", "BankBusinessConfig_69", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .sourceNames(trueFalseCN)
                    .sourceValues(
                            Lists.newArrayList("batch", "single")
                    )
                    .defaultValues(
                            Lists.newArrayList("single")
                    )
                    .build();

    /**
     * Chooses between the two collection interfaces. isUseCFRB18 is true only for "CFRB18", so the
     * default CFRT73 yields false.
     */
    private static final PropertyConfigItem ABC_DC_INCOMEINTERFACE =
            PropertyConfigItem.builder()
                    .key("ABC_DC_INCOMEINTERFACE")
                    .name(ResManager.loadKDString("代扣接口选择", "BankBusinessConfig_37", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("代扣接口选择:", "BankBusinessConfig_71", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .sourceNames(Lists.newArrayList("CFRT73", "CFRB18"))
                    .sourceValues(Lists.newArrayList("CFRT73", "CFRB18"))
                    .defaultValues(
                            Lists.newArrayList("CFRT73")
                    )
                    .build();

    /**
     * Values come from the inherited trueFalseEN list, with the inherited defaultTrue as default.
     * isCheckThePhoneNumber compares the value with "true" case-sensitively.
     */
    private static final PropertyConfigItem ABC_DC_INCOMERECINDWAY =
            PropertyConfigItem.builder()
                    .key("ABC_DC_INCOMERECINDWAY")
                    .name(ResManager.loadKDString("代扣接口是否需要校验手机号", "BankBusinessConfig_41", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("CFRB18代扣接口付款是否需要校验手机号:", "BankBusinessConfig_73", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .sourceNames(trueFalseCN)
                    .sourceValues(trueFalseEN)
                    .defaultValues(
                            defaultTrue
                    )
                    .build();
    /**
     * Options are strings, and getSalaryBatchSize returns the stored string unparsed. Callers must
     * convert it to a number themselves, for example "1000" to 1000.
     */
    private static final PropertyConfigItem ABC_DC_SALARYBATCHSIZE =
            PropertyConfigItem.builder()
                    .key("ABC_DC_SALARYBATCHSIZE")
                    .name(ResManager.loadKDString("代发工资业务单笔付款笔数上限", "BankBusinessConfig_45", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("代发工资业务单笔付款笔数上限，默认500:", "BankBusinessConfig_75", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .sourceNames(Lists.newArrayList("500", "1000", "2000"))
                    .sourceValues(Lists.newArrayList("500", "1000", "2000"))
                    .defaultValues(
                            Lists.newArrayList("500")
                    )
                    .build();

    /**
     * isAccNo(true) keeps a separate value for each account. getNVoucherType reads it with
     * getCurrentValueWithObjectID, passing the account number. No option list is given, so the
     * value is free text.
     */
    private static final PropertyConfigItem ABC_DC_INCOME_NVOUCHERTYPE =
            PropertyConfigItem.builder()
                    .key("ABC_DC_INCOME_NVOUCHERTYPE")
                    .name(ResManager.loadKDString("CFRB18代扣合约类型", "BankBusinessConfig_47", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("CFRB18代扣合约类型", "BankBusinessConfig_47", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .isAccNo(true)
                    .build();
    /**
     * Also kept per account and read by getNFAccNo through the account number.
     */
    private static final PropertyConfigItem ABC_DC_INCOME_NFACCNO =
            PropertyConfigItem.builder()
                    .key("ABC_DC_INCOME_NFACCNO")
                    .name(ResManager.loadKDString("CFRB18合约账号", "BankBusinessConfig_48", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("CFRB18合约账号", "BankBusinessConfig_48", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .isAccNo(true)
                    .build();

    /**
     * isTransCode compares with "TransCode" case-sensitively. The default is "TransCode", so the
     * result is true unless CCTransCode is chosen.
     */
    private static final PropertyConfigItem ABC_DC_PAYTRANSCODE =
            PropertyConfigItem.builder()
                    .key("abc_dc_payTransCode")
                    .name(ResManager.loadKDString("付款交易接口方式code选择", "BankBusinessConfig_49", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("付款交易接口方式code选择,不同的业务返回的code字段不一样:", "BankBusinessConfig_76", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .sourceNames(Lists.newArrayList("TransCode", "CCTransCode"))
                    .sourceValues(Lists.newArrayList("TransCode", "CCTransCode"))
                    .defaultValues(
                            Lists.newArrayList("TransCode")
                    )
                    .build();


    /**
     * Names, values and the default all load from the same resource keys, with _56 for yes and _57
     * for no. isPushedFromMaster loads the _56 string again to compare, so both sides go through
     * the same lookup.
     */
    private static final PropertyConfigItem ABC_DC_PUSH_WAY =
            PropertyConfigItem.builder()
                    .key(IS_PUSHED_FROM_MASTER)
                    .name(ResManager.loadKDString("回单是否从总行推送", "BankBusinessConfig_52", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .desc(ResManager.loadKDString("总行推送和分行推送文件名不一样:", "BankBusinessConfig_78", "ebg-receipt-banks-abc-dc", new Object[0]))
                    .sourceNames(Lists.newArrayList(
                            ResManager.loadKDString("是", "BankBusinessConfig_56", "ebg-receipt-banks-abc-dc", new Object[0]),
                            ResManager.loadKDString("否", "BankBusinessConfig_57", "ebg-receipt-banks-abc-dc", new Object[0])))
                    .sourceValues(Lists.newArrayList(
                            ResManager.loadKDString("是", "BankBusinessConfig_56", "ebg-receipt-banks-abc-dc", new Object[0]),
                            ResManager.loadKDString("否", "BankBusinessConfig_57", "ebg-receipt-banks-abc-dc", new Object[0])))
                    .defaultValues(Lists.newArrayList(
                            ResManager.loadKDString("是", "BankBusinessConfig_56", "ebg-receipt-banks-abc-dc", new Object[0])))
                    .build();

    @Override
    public String getBankVersionID() {
        // Identifier linking this set of items to the ABC_DC bank version.
        return "ABC_DC";
    }


    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Returns all eighteen items declared above, in a new list on each call. An item added to
        // this class must also be listed here to be part of the returned set.
        return Lists.newArrayList(
                ABC_DC_GroupAcntPool,
                ABC_DC_InnerAcntPool,
                ABC_DC_NotePoolInfo,
                ABC_DC_FRONTSWITCH,
                abc_dc_isAddKDFlagToPay,
                ABC_DC_BankChargeConfig,
                abc_dc_payStateTrans,
                ABC_DC_ISALLOCATIONTOCOMPANY,
                ABC_DC_ISLINKPAYTOCOMPANY,
                ABC_DC_ISSHANGHAIPAYBATCH,
                ABC_DC_ISTRANS2BATCHPAY,
                ABC_DC_INCOMEINTERFACE,
                ABC_DC_INCOMERECINDWAY,
                ABC_DC_SALARYBATCHSIZE,
                ABC_DC_INCOME_NVOUCHERTYPE,
                ABC_DC_INCOME_NFACCNO,
                ABC_DC_PAYTRANSCODE,
                ABC_DC_PUSH_WAY
        );
    }

    public static boolean isAddKDFlagToPay() {
        // True or false depends on how PropertyConfigItem converts the stored option. When the
        // option is left unset, the inherited defaultFalse applies.
        return abc_dc_isAddKDFlagToPay.getCurrentValueAsBoolean();
    }


    public static List<String> getCompanyAccountPool() {
        return ABC_DC_GroupAcntPool.getCurrentValues();
    }

    public static List<String> getInnerAcntPool() {
        return ABC_DC_InnerAcntPool.getCurrentValues();
    }

    public static List<String> getNotePoolMembersInfo() {
        return ABC_DC_NotePoolInfo.getCurrentValues();
    }

    /**
     * The stored list is replaced in full by the array's contents. Arrays.asList wraps temp
     * without copying, and a null array throws NullPointerException.
     */
    public static void setNotePoolMembersInfo(String[] temp) {
        ABC_DC_NotePoolInfo.setCurrentValues(Arrays.asList(temp));
    }

    public static String getNotePoolInfo(String memberName) {
        // Stays "" when no entry starts with memberName, including when the pool is empty.
        String result = "";
        List<String> membersInfos = ABC_DC_NotePoolInfo.getCurrentValues();
        // The loop does not stop at the first hit, so the last matching entry wins. With entries
        // ["A01,id1", "A0,id2"] and memberName "A0", both entries match and the result is
        // "A0,id2". An empty memberName matches every entry and returns the last one. A null
        // memberName makes startsWith throw.
        for (String info : membersInfos) {
            if (info.startsWith(memberName)) {
                result = info;
            }
        }
        return result;
    }

    /**
     * Returns the raw stored option for comparison with ABC_DC_FRONT or ABC_EB_FRONT.
     */
    public static String getABC_DC_Front() {
        return ABC_DC_FRONTSWITCH.getCurrentValue();
    }

    public static boolean isUseCQRT71() {
        // Calling equals on the literal keeps a null current value from throwing; null simply
        // yields false.
        return "CQRT71".equals(abc_dc_payStateTrans.getCurrentValue());
    }

    public static Map<String, String> getBankChargeConfig() {
        Map<String, String> absMap = Maps.newHashMapWithExpectedSize(8);
        List<String> bankChargeFlags = ABC_DC_BankChargeConfig.getCurrentValues();
        for (String bankChargeFlag : bankChargeFlags) {
            // Each stored entry may hold several rows separated by ';'. For
            // "F01,Fee,YHKK,true;F02,Rent,ZK,true", the first row yields F01→Fee and the second
            // row is skipped.
            String[] configArr = bankChargeFlag.split(";");
            for (String config : configArr) {
                // String.split drops trailing empty strings, so "F03,Tax,YHKK," yields only three
                // columns. A row like "a,b,c,d,e" yields five. Both are logged as errors and
                // skipped.
                String[] columns = config.split(",");
                logger.debug("非银行主动扣划的配置项:" + config);
                if (columns.length != 4) {
                    logger.error("农行代扣配置格式错误");
                } else {
                    // The flag and checkbox are compared case-insensitively. If the same code
                    // appears in several qualifying rows, the later row's name overwrites the
                    // earlier one in the HashMap.
                    if ("YHKK".equalsIgnoreCase(columns[2]) && "true".equalsIgnoreCase(columns[3])) {
                        absMap.put(columns[0], columns[1]);
                    }
                }
            }
        }
        // Returns an empty map, never null, when there are no entries or no row qualifies.
        return absMap;
    }


    /**
     * 内部池转账判断。
     * @return 返回false表示非内部池转账。
     */
    public static boolean isInnerPoolTransfer(String payAccount, String payeeAccount) {
        List<String> innerAcntPool = getInnerAcntPool();
        // The both-in-pool case is tested first, so it returns false before the payee-only case
        // can return true. With pool [P1, P2]: (P1, P2) gives false, (X, P1) gives true, and (P1,
        // X) gives false.
        if (matchFromArray(innerAcntPool, payAccount) && matchFromArray(innerAcntPool, payeeAccount)) {
            return false;
        } else if (matchFromArray(innerAcntPool, payeeAccount)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 对账户池进行账号匹配。
     */
    private static boolean matchFromArray(List<String> array, String target) {
        // Comparison is exact and case-sensitive. A null target never matches, because
        // equals(null) is false, and an empty pool always returns false.
        for (String key : array) {
            if (key.equals(target)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAllocationToCompanyPay() {
        // The case-insensitive comparison means the stored value's casing does not matter. A null
        // value gives false.
        return "AllocationToCompany".equalsIgnoreCase(ABC_DC_ISALLOCATIONTOCOMPANY.getCurrentValue());
    }

    public static boolean islinkpayToCompanyPay() {
        return "linkpayToCompany".equalsIgnoreCase(ABC_DC_ISLINKPAYTOCOMPANY.getCurrentValue());
    }

    public static boolean isShangHaiPaybatch() {
        return "shanghaiPayBatch".equalsIgnoreCase(ABC_DC_ISSHANGHAIPAYBATCH.getCurrentValue());
    }

    public static boolean isTrans2Batch() {
        return "batch".equalsIgnoreCase(ABC_DC_ISTRANS2BATCHPAY.getCurrentValue());
    }

    public static boolean isUseCFRB18() {
        // Guava's Objects.equal treats a null current value as unequal instead of throwing.
        return Objects.equal("CFRB18", ABC_DC_INCOMEINTERFACE.getCurrentValue());
    }

    public static boolean isCheckThePhoneNumber() {
        // Only the exact lowercase "true" passes; "TRUE", null or any other value gives false.
        return "true".equals(ABC_DC_INCOMERECINDWAY.getCurrentValue());
    }

    public static String getSalaryBatchSize() {
        return ABC_DC_SALARYBATCHSIZE.getCurrentValue();
    }

    public static String getNVoucherType(String accNo) {
        return ABC_DC_INCOME_NVOUCHERTYPE.getCurrentValueWithObjectID(accNo);
    }

    public static String getNFAccNo(String accNo) {
        return ABC_DC_INCOME_NFACCNO.getCurrentValueWithObjectID(accNo);
    }

    public static boolean isTransCode() {
        return "TransCode".equals(ABC_DC_PAYTRANSCODE.getCurrentValue());
    }

    public static boolean isGroupAcntPoolTransfer(String payAccount, String payeeAccount) {
        // The raw List is passed straight to matchFromArray. With pool [G1, G2]: (G1, G2) gives
        // true, (G1, X) gives false, and (G1, G1) gives true because one account matching twice is
        // enough.
        List companyAccounts = getCompanyAccountPool();
        if (matchFromArray(companyAccounts, payAccount) && matchFromArray(companyAccounts, payeeAccount)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isPushedFromMaster() {
        // The current value is the argument to equals, so an unset value compares unequal instead
        // of being dereferenced.
        return ResManager.loadKDString("是",
                "BankBusinessConfig_56", "ebg-receipt-banks-abc-dc", new Object[0])
                .equals(ABC_DC_PUSH_WAY.getCurrentValue());
    }

}
