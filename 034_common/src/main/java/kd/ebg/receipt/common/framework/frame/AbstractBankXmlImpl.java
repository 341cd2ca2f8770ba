package kd.ebg.receipt.common.framework.frame;

import kd.ebg.receipt.common.framework.bank.impl.AbstractImpl;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;

/**
 * 银行报文交易基类：打包、连接、发送接收、解析
 * 各阶段编号写入上下文（EBContext.setProcessFlag），出错时据此给出所在阶段（EBExceptionEnum）。
 * 分页状态保存在请求的运行参数 pageKey / lastPageKey 中，报文打包解析工具类可直接读取。
 */
public abstract class AbstractBankXmlImpl extends AbstractImpl {

    /**
     * 请求打包阶段
     */
    public static final int PROCESS_PACK = 1;
    /**
     * 建立连接阶段
     */
    public static final int PROCESS_CONNECTION = 2;
    /**
     * 等待响应阶段
     */
    public static final int PROCESS_CONNECTED = 3;
    /**
     * 响应解析阶段
     */
    public static final int PROCESS_PARSE = 4;

    /**
     * 当前页运行参数名
     */
    public static final String PAGE_KEY = "pageKey";
    /**
     * 是否最后一页运行参数名
     */
    public static final String LAST_PAGE_KEY = "lastPageKey";

    public String getCurrentPage() {
        return RequestContextUtils.getRunningParam(PAGE_KEY);
    }

    public void setCurrentPage(String currentPage) {
        RequestContextUtils.setRunningParam(PAGE_KEY, currentPage);
    }

    public void setCurrentPage(int currentPage) {
        setCurrentPage(String.valueOf(currentPage));
    }

    public boolean isLastPage() {
        return Boolean.parseBoolean(RequestContextUtils.getRunningParam(LAST_PAGE_KEY));
    }

    public void setLastPage(boolean lastPage) {
        RequestContextUtils.setRunningParam(LAST_PAGE_KEY, String.valueOf(lastPage));
    }
}
