/*
 * Subclasses supply the separator and pick fields by index through getParsedString. Both
 * getParsedString and getFileSplitLength strip the extension and re-split fileName on each call,
 * so setFileName must be called first.
 */
package kd.ebg.receipt.common.framework.receipt.parse.impl;

import java.time.LocalDate;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.constant.CosmicConstants;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;

/**
 * 回单文件名解析器基类
 * 银行下载回单时按约定格式拼接文件名（如 账号_日期_流水号_金额.pdf），
 * 子类给出分隔符和各字段所在位置，从文件名中取出账号、日期、回单号等匹配信息。
 * 子类不支持解析的字段返回 "e"（CosmicConstants.MATCH_EMPTY）。
 */
public abstract class AbstractFileParser implements IFileInfo {

    /**
     * 文件扩展名：最后一个点之后、含字母的短后缀，如 .pdf、.ofd；金额中的小数点（12.50）不算扩展名
     */
    private static final Pattern EXTENSION = Pattern.compile("\\.[A-Za-z0-9]*[A-Za-z][A-Za-z0-9]*$");

    /**
     * Set by FileParserRegister on a fresh instance before the parser is returned.
     */
    protected String fileName;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 分隔符
     */
    public abstract String getFileSplit();

    @Override
    public abstract String getAccNo();

    @Override
    public abstract LocalDate getDate();

    @Override
    public abstract String getReceiptNo();

    @Override
    public abstract String getBankVersion();

    @Override
    public String getAmount() {
        return CosmicConstants.MATCH_EMPTY;
    }

    @Override
    public String getCdFlag() {
        return CosmicConstants.MATCH_EMPTY;
    }

    @Override
    public String getOppAccNo() {
        return CosmicConstants.MATCH_EMPTY;
    }

    /**
     * 文件名（去掉扩展名）按分隔符拆分后的第 index 段
     */
    public String getParsedString(int index) {
        String[] parts = split();
        // Negative or too-large indexes raise ReceiptException instead of
        // ArrayIndexOutOfBoundsException.
        if (index < 0 || index >= parts.length) {
            throw new ReceiptException(String.format(ResManager.loadKDString("回单文件名%1$s无法解析第%2$s段", "AbstractFileParser_0", "ebg-receipt-common"), fileName, index));
        }
        return parts[index];
    }

    /**
     * 文件名（去掉扩展名）按分隔符拆分后的段数
     */
    public int getFileSplitLength() {
        return split().length;
    }

    private String[] split() {
        if (fileName == null) {
            throw new ReceiptException(ResManager.loadKDString("回单文件名为空", "AbstractFileParser_1", "ebg-receipt-common"));
        }
        // Example: "6222_X01_12.50.pdf" becomes "6222_X01_12.50", while "6222_X01_12.50" is kept
        // whole because ".50" has no letter; split on "_", either gives three parts, and the limit
        // -1 keeps trailing empty parts, so "a_b_" also gives three.
        String name = EXTENSION.matcher(fileName).replaceFirst("");
        // 分隔符按字面量处理，"|"、"." 之类的字符不作为正则
        return name.split(Pattern.quote(getFileSplit()), -1);
    }
}
