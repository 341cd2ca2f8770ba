/*
 * Base for bank message exchanges. exchange runs a fixed order: pack the request, get a factory
 * and connection, open it, send and receive inside nested try-with-resources, then parse. Each
 * phase number is written to the EBContext as that phase begins, so after a failure the flag holds
 * the last phase entered. Paging state is kept in the request's running params rather than
 * instance fields. It is therefore shared by every implementation instance working on the same
 * context, and it outlives the fresh instances that BankBundleManager.getImpl creates.
 */
package kd.ebg.receipt.common.framework.frame;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.bank.impl.AbstractImpl;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.context.EBContext;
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

    /**
     * 一次报文交易：打包、连接、发送接收、解析（send / recv 用本类的，可被子类改写）。出错时异常记入上下文，
     * 并包装为服务异常，信息为 errorFormat（其中 %s 为原异常信息）。
     */
    protected <T> T exchange(Supplier<String> pack, Function<String, T> parse, String errorFormat) {
        // One catch covers every step below, including closing the streams and the parse function
        // itself.
        try {
            //打包
            EBContext.getContext().setProcessFlag(PROCESS_PACK);
            // Packing runs before any connection exists, so a failure here leaves the flag at the
            // packing phase and opens nothing.
            String requestStr = pack.get();

            //连接
            ConnectionFactory connectionFactory = getConnectionFactory();
            // getConnectionFactory has already run while the flag still reads packing, so a
            // failure there is reported as the packing phase.
            EBContext.getContext().setProcessFlag(PROCESS_CONNECTION);
            IConnection connection = getConnection(connectionFactory);
            openConnection(connection);
            // 发送接收
            EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);
            // The request is fully sent before the input stream is requested. Try-with-resources
            // closes the input stream first, then the output stream.
            try (OutputStream outputStream = getOutputStream(connection)) {
                this.send(outputStream, requestStr);
                try (InputStream inputStream = getInputStream(connection)) {
                    String receive = this.recv(inputStream);

                    //解析
                    EBContext.getContext().setProcessFlag(PROCESS_PARSE);
                    // Parsing runs inside both try blocks, so the streams stay open until parse
                    // returns or throws.
                    return parse.apply(receive);
                }
            }
        } catch (Exception e) {
            // The exception is recorded before it is wrapped. Example: errorFormat "query failed:
            // %s" with message "timeout" gives "query failed: timeout"; a format without %s drops
            // the message, since String.format ignores extra arguments, and a null message prints
            // as "null".
            EBContext.getContext().setExceptionMsg(e);
            throw EBExceiptionUtil.serviceException(String.format(errorFormat, e.getMessage()), e);
        }
    }

    /**
     * Returns null until setCurrentPage has been called in this request.
     */
    public String getCurrentPage() {
        return RequestContextUtils.getRunningParam(PAGE_KEY);
    }

    public void setCurrentPage(String currentPage) {
        RequestContextUtils.setRunningParam(PAGE_KEY, currentPage);
    }

    /**
     * Stores the number as text, so setCurrentPage(2) stores "2" and getCurrentPage returns "2".
     */
    public void setCurrentPage(int currentPage) {
        setCurrentPage(String.valueOf(currentPage));
    }

    /**
     * Boolean.parseBoolean gives false for null and for anything but "true" in any case, so
     * isLastPage is false until setLastPage(true) is called.
     */
    public boolean isLastPage() {
        return Boolean.parseBoolean(RequestContextUtils.getRunningParam(LAST_PAGE_KEY));
    }

    public void setLastPage(boolean lastPage) {
        RequestContextUtils.setRunningParam(LAST_PAGE_KEY, String.valueOf(lastPage));
    }
}
