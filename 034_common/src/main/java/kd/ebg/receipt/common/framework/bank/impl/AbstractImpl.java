/*
 * Supplies overridable default steps for one bank exchange: getting a connection factory and
 * connection, opening it, writing the request, reading the reply and closing the streams. A
 * non-null proxy type in the current EBContext puts the class in proxy mode, where send, recv and
 * the close methods work through the SSLConnection that openConnection stored in that context, so
 * openConnection must run first. On plain connections, send writes raw text, a URL-encoded form
 * field or a multipart file part, depending on the isForm and isFormFile overrides. Sending is
 * skipped entirely when matching .xml test templates exist under the working directory's logs
 * folder. In proxy mode closeOutputStreamQuietly must be called before closeInputStreamQuietly,
 * because the output stream is parked in a field and closed by the latter.
 */
package kd.ebg.receipt.common.framework.bank.impl;

import io.netty.handler.codec.http.HttpUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.communication.IConnection;
import kd.ebg.receipt.common.framework.communication.SSLConnection;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.utils.IOUtils;
import kd.ebg.receipt.common.utils.CleanPathUtil;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.StrUtil;

public class AbstractImpl {

    /**
     * Used by send to record that a request was skipped because a test template was found.
     */
    EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractImpl.class);

    /**
     * 默认的表单key 名字
     */
    private static final String defaultFormKey = "key";

    /**
     * Fallback file name for sendFileForm when fileName() returns null or empty.
     */
    private static final String defaultFileName = "upload.txt";

    /**
     * 是否是表单方式上传
     */
    public boolean isForm() {
        // Subclasses return true so that send posts the request as formKey=URL-encoded text on
        // non-proxy connections; isFormFile is checked first and wins when both are true.
        return false;
    }

    /**
     * 是否是表单形式文件上传
     */
    public boolean isFormFile() {
        // Subclasses return true so that send wraps the request in a multipart file part on
        // non-proxy connections.
        return false;
    }

    /**
     * Proxy mode is decided only by whether the current context has a proxy type; the result
     * changes how send, recv, closeConnection and both stream-closing methods behave.
     */
    public boolean isSSLProxyConnection() {
        return EBContext.getContext().getProxyType() != null;
    }

    /**
     * 获取表单的key名称 表单方式
     */
    public String getFormKey() {
        // A null or empty key makes send fall back to defaultFormKey.
        return null;
    }

    /**
     * 文件名字
     */
    public String fileName() {
        // A null or empty name makes send fall back to defaultFileName.
        return null;
    }

    /**
     * True when the logs folder holds an .xml file; if both bank version and business name are
     * set, the name must also contain the upper-cased version and the business name, e.g. version
     * ab and business query match x_AB_query.xml.
     */
    private boolean isExistTestTemplate(){
        String absolutepath = System.getProperty("user.dir") + "/logs";
        String bankVersion = EBContext.getContext().getBankVersionID();
        String bizName = EBContext.getContext().getBizName();
        if(absolutepath.contains("logs")){
            // 用来判断客户端的路径
            //因为客户端路径可能是这样相对路径 /../../ ,防止可以到处乱跑
            String newPath = CleanPathUtil.cleanString(absolutepath);
            File directory  = FileCommonUtils.getFileByPath(newPath);
            if(directory.exists()){
                File[] files = null;
                if(!EBGStringUtils.isEmpty(bankVersion) && !EBGStringUtils.isEmpty(bizName)){
                    files = directory.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().endsWith(".xml")
                                    && pathname.getName().contains(bankVersion.toUpperCase(Locale.ENGLISH))
                                    && pathname.getName().contains(bizName);
                        }
                    });
                }else{
                    files = directory.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().endsWith(".xml");
                        }
                    });
                }
                // listFiles returns null when the path is not a directory or cannot be read, which
                // is treated as no template.
                if(files != null && files.length > 0){
                    return true;
                }else{
                    return false;
                }
            }else{
               return false;
            }
        }
        return false;
    }


    /**
     * In proxy mode the reply is read by the context's SSLConnection; otherwise the whole stream
     * is read into one String by IOUtils.readFully.
     */
    public String recv(InputStream inputStream) {
        if (isSSLProxyConnection()) {
            try {
                // Relies on openConnection having stored an SSLConnection in the context; any
                // other connection type throws ClassCastException here, which the catch below
                // rewraps.
                SSLConnection connection = ((SSLConnection) EBContext.getContext().getConnection());
                return connection.getResponse(inputStream);
            } catch (Exception e) {
                // An exception without a message gets a localized generic text; an
                // EBServiceException keeps its error code; any other exception keeps its message.
                if(EBGStringUtils.isEmpty(e.getMessage())){
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取输入流异常", "AbstractImpl_0", "ebg-receipt-common",new Object[0]), e);
                }else{
                    if(e instanceof EBServiceException){
                        throw EBExceiptionUtil.serviceException(e.getMessage(),((EBServiceException) e).getErrorCode(),e);
                    }
                    throw EBExceiptionUtil.serviceException(e.getMessage(), e);
                }
            }
        }
        return IOUtils.readFully(inputStream);
    }

    /**
     * An IOException from the connection becomes a service exception with a localized message.
     */
    public InputStream getInputStream(IConnection connection) {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取输入流异常","AbstractImpl_0", "ebg-receipt-common", new Object[0]), e);
        }
    }

    /**
     * Checks run in a fixed order: test-template skip, proxy connection, file form, plain form,
     * then raw text.
     */
    public void send(OutputStream outputStream, String requestStr) {
        //判断当前日志目录下是否存在测试模板，存在不发送银行业务请求直接切入测试模板
        if(isExistTestTemplate()){
            logger.info("当前logs目录下存在测试模板文件，跳过发送银行业务请求");
            return;
        }
        // In proxy mode the form overrides are ignored and the SSLConnection writes the request
        // itself.
        if (isSSLProxyConnection()) {
            SSLConnection connection = ((SSLConnection) EBContext.getContext().getConnection());
            connection.sendMsg(outputStream, requestStr);
        }
        else{
            // Because isFormFile is tested first, it takes precedence over isForm; an empty key or
            // file name is replaced by its default.
            if(isFormFile()){
                sendFileForm(outputStream,requestStr,
                        EBGStringUtils.isEmpty(getFormKey())?defaultFormKey:getFormKey(),
                        EBGStringUtils.isEmpty(fileName())?defaultFileName:fileName());
            }else if (isForm()) {
                sendForm(outputStream, requestStr, EBGStringUtils.isEmpty(getFormKey()) ? defaultFormKey : getFormKey());
            } else {
                IOUtils.sendFully(outputStream, requestStr);
            }
        }
    }

    /**
     * form 表单提交方式
     * @param outputStream
     * @param rqstStr
     */
    public void sendForm(OutputStream outputStream, String rqstStr, String formKey) {
        // Writes one field encoded in the request context's charset, e.g. key with request a=b
        // becomes key=a%3Db; an unsupported charset becomes a service exception.
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(formKey)
                    .append("=")
                    .append(URLEncoder.encode(rqstStr, RequestContextUtils.getCharset()));
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("form 表单格式转换失败","AbstractImpl_1", "ebg-receipt-common", new Object[0]), e);
        }
        IOUtils.sendFully(outputStream, sb.toString());
    }

    public  static String end = "\r\n";		//换行
    public  static String twoHyphens = "--";
    public  static String BOUNDARY = "*****formbound";//这是表单分割标志，自己命名只要保证不在表单文件中出现就行。

    /**
     * 文件提交方式
     * @param outputStream
     * @param rqstStr  文件内容
     * @param formKey 文件key
     * @param fileName 文件名字
     */
    public void sendFileForm(OutputStream outputStream, String rqstStr, String formKey,String fileName) {
        // Builds a single multipart part: the opening boundary line, a Content-Disposition header
        // with the key and file name, a Content-Type header, the content, and the closing boundary
        // --*****formbound--. Each {} in a template is filled by StrUtil.format with the following
        // arguments in order, so key and upload.txt yield name="key"; filename="upload.txt".
        String CONTENT_DISPOSITION_FILE_TEMPLATE =
                "Content-Disposition: form-data; name=\"{}\"; filename=\"{}\"\r\n";
        String CONTENT_TYPE_FILE_TEMPLATE = "Content-Type: {}\r\n\r\n";
        StringBuilder builder = StrUtil.builder();
        // 表单请求标识
        builder.append("--").append(BOUNDARY).append("\r\n");
        builder.append(StrUtil.format(CONTENT_DISPOSITION_FILE_TEMPLATE, formKey, fileName));
        builder.append(StrUtil.format(CONTENT_TYPE_FILE_TEMPLATE, HttpUtil.getMimeType(fileName)));
        builder.append(rqstStr)
                .append("\r\n");
        // 表单结束标识
        builder.append(StrUtil.format("--{}--\r\n", BOUNDARY));
        IOUtils.sendFully(outputStream, builder.toString());
    }

    /**
     * An IOException from the connection becomes a service exception with a localized message.
     */
    public OutputStream getOutputStream(IConnection connection) {
        try {
            return connection.getOutputStream();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取输出流异常","AbstractImpl_2", "ebg-receipt-common", new Object[0]), e);
        }
    }

    /**
     * The connection is put into the context before opening, so proxy-mode send and recv can fetch
     * it; it stays there even when opening throws.
     */
    public void openConnection(IConnection connection) {
        try {
            // 设置当前连接
            EBContext.getContext().setConnection(connection);
            connection.openConnection();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("打开连接异常：%s","AbstractImpl_4", "ebg-receipt-common", new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * ssl 连接特殊处理
     * @param connection
     */
    public void closeConnection(IConnection connection) {
        // Only proxy-mode connections are closed here; for any other connection this method does
        // nothing.
        if (isSSLProxyConnection()) {
            connection.closeConnection();
        }
    }


    public IConnection getConnection(ConnectionFactory client) {
        return client.createExchangeConnection();
    }

    public IConnection getSignConnection(ConnectionFactory client) {
        return client.createSignConnection();
    }

    public IConnection getFrontProxyConnection(ConnectionFactory client) {
        return client.createFrontProxyConnection();
    }

    /**
     * Takes the factory from getInstanceAutoInit and passes it through the configFactory hook
     * before returning it.
     */
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory client = ConnectionFactory.getInstanceAutoInit();
        configFactory(client);
        return client;
    }

    /**
     * Has no default behaviour; subclasses override it to adjust the factory before connections
     * are created.
     */
    public void configFactory(ConnectionFactory factory) {

    }

    /**
     * Holds the output stream whose closing was postponed in proxy mode; null until
     * closeOutputStreamQuietly runs in that mode.
     */
    private OutputStream outputStream = null;
    /**
     * In proxy mode the stream is not closed yet but stored in the field, to be closed by
     * closeInputStreamQuietly; otherwise it is closed at once.
     */
    public void closeOutputStreamQuietly(OutputStream outputStream){
        if(isSSLProxyConnection()){
            this.outputStream = outputStream;
        }else{
            IOUtils.closeOutputStreamQuietly(outputStream);
        }
    }

    /**
     * In proxy mode the saved output stream is closed before the input stream; if
     * closeOutputStreamQuietly was not called first, the field is still null or holds a stream
     * from an earlier exchange.
     */
    public void closeInputStreamQuietly(InputStream inputStream){
        if (isSSLProxyConnection()) {
            // 先关闭ssl代理时保存的 OutputStream 流
            IOUtils.closeOutputStreamQuietly(outputStream);
        }
        IOUtils.closeInputStreamQuietly(inputStream);
    }
}
