/*
 * Opens a mutually authenticated TLS socket to a network proxy and exchanges signed, JSON-wrapped
 * messages with it for a target URL. openConnection runs init, which decrypts the proxy's key
 * stores and passwords from the proxy config, puts the signing signature (and, for SSL_PROXY, the
 * verifying one) into the EBContext, then connects the socket. Callers frame and sign a request
 * with sendMsg, which uses getRequest, and unwrap the reply with getResponse, which checks its
 * signature. The wrapped connection only supplies the target URL; no traffic passes through it.
 */
package kd.ebg.receipt.common.framework.communication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.DesUtil;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.communication.bean.OTRequest;
import kd.ebg.receipt.common.framework.communication.bean.OTResponse;
import kd.ebg.receipt.common.framework.communication.util.CertReader;
import kd.ebg.receipt.common.framework.communication.util.ProxySignature;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.utils.IOUtils;
import kd.ebg.receipt.common.model.BankLoginProxyConfig;
import kd.ebg.receipt.common.utils.StrUtil;

public class SSLConnection implements IConnection {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(SSLConnection.class);
    /**
     * Only read for its URL, by the constructor and getUrl.
     */
    protected IConnection connection;

    /**
     * Proxy type values taken from the EBContext; they decide the signing algorithm, whether a
     * verifier is built and whether the stream getters return null.
     */
    public static final int CFCA_PROXY = 1;
    public static final int SSL_PROXY = 2;

    /**
     * Address of the proxy itself, filled from the proxy config in LoadKeyStoreFromDB; the socket
     * connects here, not to remoteUrl.
     */
    private String DEFAULT_HOST;
    private int DEFAULT_PORT;

    /**
     * Key stores are held as Base64 text and decoded again by both signInit and sslSocketInit; the
     * aliases pick entries inside them.
     */
    private String CLIENT_KEY_STORE;
    private String CLIENT_TRUST_KEY_STORE;
    private String CLIENT_KEY_STORE_ALIAS = "";
    private String CLIENT_TRUST_KEY_STORE_ALIAS = "";
    private String CLIENT_KEY_STORE_PASSWORD;
    private String CLIENT_TRUST_KEY_STORE_PASSWORD;

    /**
     * Hash choice for RSA signatures; only "sha1" in any case selects SHA-1, every other value
     * gives SHA-256.
     */
    private String RSA_SIGN_ALGO = "sha256";

    private String host;
    private String port;
    private String uri;
    private Map<String, String> header;
    private String method;

    /**
     * Target URL the proxy should forward to, copied into every request.
     */
    private String remoteUrl;
    private String protocol;
    private String charset;
    private String requestSeqID;
    private int proxyType;
    private String response;

    private SSLContext ctx;
    /**
     * Largest chunk sendMsg hands to the stream in one write.
     */
    public static final int PACKETSIZE = 65535;
    private SSLSocket sslSocket;
    private BankLoginProxyConfig proxyConfig;
    //连接超时时间，单位：分钟
    private int timeout = 3;
    private static final String BANK_MESSAGE_LOG = "aqap_message.";

    /**
     * Same tagging as LoggerConnection.writeLogger: a sequence ID is created if the context lacks
     * one, and the entry type is set before logging.
     */
    private static void writeLog(String type, String message) {
        if (StringUtils.isEmpty(EBContext.getContext().getLogBizSeqID())) {
            EBContext.getContext().setLogBizSeqID(Sequence.gen18Sequence());
        }
        EBContext.getContext().setType(type);
        logger.info(message);
    }

    public SSLConnection(IConnection connection,
                         String protocol,
                         String ip,
                         int port,
                         int timeout,
                         Map<String, String> protocolKey,
                         Map<String, String> httpHeaders,
                         String charset,
                         EBContext context) {
        this.connection = connection;
        this.host = ip;
        this.port = String.valueOf(port);
        this.header = httpHeaders;
        this.protocol = protocol;
        this.charset = charset;
        this.proxyType = context.getProxyType();
        // Timeout is in minutes; zero or negative falls back to 3 minutes.
        this.timeout = timeout > 0 ? timeout : 3;
        this.proxyConfig = context.getProxyConfig();

        // The caller's header map is changed in place: an XML Content-Type is added when neither
        // spelling is present.
        if (!header.containsKey("Content-Type") && !header.containsKey("content-type")) {
            header.put("Content-Type", "application/xml");
        }

        // For http and https the URI and method come from the inputs; "Request Method" is a
        // pseudo-header that picks the method and is removed so it is not sent as a real header,
        // and a blank one gives POST. tcp needs neither, and any other protocol throws.
        if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
            this.uri = protocolKey.get("uri");
            this.method = httpHeaders.get("Request Method");
            if (StrUtil.isBlank(this.method)) {
                this.method = "POST";
            } else {
                httpHeaders.remove("Request Method");
            }
        } else if (!"tcp".equalsIgnoreCase(protocol)) {
            throw EBExceiptionUtil.connectionException(String.format(ResManager.loadKDString("不支持的协议类型 %s", "SSLConnection_17", "ebg-receipt-common", new Object[0]), protocol));//不支持的协议类型 %s
        }

        this.remoteUrl = connection.getUrl();
    }

    /**
     * Order matters: signInit and sslSocketInit decode the key stores and passwords that
     * LoadKeyStoreFromDB fills, and the signatures must be in the context before any request is
     * signed.
     */
    public void init() throws IOException {
        LoadKeyStoreFromDB();
        signInit();
        createSSLInit();
    }

    private void LoadKeyStoreFromDB() throws IOException {
        DEFAULT_HOST = proxyConfig.getProxyHost();
        // A non-numeric proxy port fails here with NumberFormatException before any key is
        // decrypted.
        DEFAULT_PORT = Integer.parseInt(proxyConfig.getProxyPort());

        // The private key is checked before the public one, so a config missing both reports the
        // private key.
        if (proxyConfig.getPrivateKey() == null) {
            throw new IOException(ResManager.loadKDString("前置机代理私钥为空", "SSLConnection_1", "ebg-receipt-common", new Object[0]));//前置机代理私钥为空
        }

        // The decrypted bytes are kept as Base64 text; decryption uses the tenant ID from the
        // request context and the certificate's cipher version and ID.
        CLIENT_KEY_STORE = Base64.getEncoder().encodeToString(DesUtil.decryptProxyCert(proxyConfig.getPrivateKey(),
                RequestContext.get().getTenantId(), proxyConfig.getPrivateCertCipherVer(), proxyConfig.getPrivateCertID()));
        CLIENT_KEY_STORE_PASSWORD = DesUtil.decryptPwd(proxyConfig.getPrivateKeySecret(), RequestContext.get().getTenantId(), "aqap_proxy_config", proxyConfig.getProxyID(), "private_key_secret");
        CLIENT_KEY_STORE_ALIAS = proxyConfig.getPrivateKeyAlias();
        CLIENT_TRUST_KEY_STORE_ALIAS = proxyConfig.getPublicKeyAlias();
        RSA_SIGN_ALGO = proxyConfig.getRsaSignAlgo();
        if (StringUtils.isEmpty(RSA_SIGN_ALGO)) {
            RSA_SIGN_ALGO = "sha256";
        }
        if (proxyConfig.getPublicKey() == null) {
            throw new IOException(ResManager.loadKDString("前置机代理公钥为空", "SSLConnection_2", "ebg-receipt-common", new Object[0]));//前置机代理公钥为空
        }

        CLIENT_TRUST_KEY_STORE = Base64.getEncoder().encodeToString(DesUtil.decryptProxyCert(proxyConfig.getPublicKey(),
                RequestContext.get().getTenantId(), proxyConfig.getPublicCertCipherVer(), proxyConfig.getPublicCertID()));
        CLIENT_TRUST_KEY_STORE_PASSWORD = DesUtil.decryptPwd(proxyConfig.getPublicKeySecret(),
                RequestContext.get().getTenantId(), "aqap_proxy_config", proxyConfig.getProxyID(), "public_key_secret");
    }

    /**
     * Reads the private key store as JKS and puts a ProxySignature for outgoing requests into the
     * EBContext, where getRequest later finds it.
     */
    private void signInit() {
        byte[] clientKeyBytes = Base64.getDecoder().decode(CLIENT_KEY_STORE);
        InputStream inputStream = new ByteArrayInputStream(clientKeyBytes);//转换成InputStream类型
        CertReader.setKeyStoreTypr("JKS");
        CertReader reader = new CertReader(inputStream, CLIENT_KEY_STORE_PASSWORD, CLIENT_KEY_STORE_ALIAS);
        reader.setName("PRIVATEKEY");
        try {
            reader.initKeyStore();
            ProxySignature signature = new ProxySignature(reader.getPublicKey(), reader.getPrivateKey());

            // CFCA_PROXY always signs with SHA256withRSA; otherwise a DSA key gives SHA1withDSA,
            // and an RSA key uses SHA-1 only when RSA_SIGN_ALGO is "sha1". Example: SSL_PROXY, RSA
            // key, algo "SHA1" gives SHA1withRSA.
            if (CFCA_PROXY == this.proxyType) {
                signature.init("SHA256withRSA");
            } else if (reader.getPublicKey().getAlgorithm().contains("DSA")) {
                signature.init("SHA1withDSA");
            } else if (RSA_SIGN_ALGO.equalsIgnoreCase("sha1")) {
                signature.init("SHA1withRSA");
            } else {
                signature.init("SHA256withRSA");
            }
            EBContext.getContext().setSignature(signature);
        } catch (Exception ex) {
            // Any key store or key failure is logged and rethrown as a service exception carrying
            // the cause's message.
            logger.error("银企云初始化验证签名密钥出现异常：", ex);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银企云初始化签名密钥出现异常：%s", "SSLConnection_18", "ebg-receipt-common", new Object[0]), ex.getMessage()), ex);
        }

        // Only SSL_PROXY builds a response verifier here, from the trust store entry named by the
        // public key alias, with the same algorithm rules minus the CFCA case.
        if (SSL_PROXY == this.proxyType) {
            byte[] clientTrustKeyBytes = Base64.getDecoder().decode(CLIENT_TRUST_KEY_STORE);
            inputStream = new ByteArrayInputStream(clientTrustKeyBytes);
            CertReader.setKeyStoreTypr("JKS");
            CertReader cer_reader = new CertReader(inputStream, CLIENT_TRUST_KEY_STORE_PASSWORD, CLIENT_TRUST_KEY_STORE_ALIAS);
            cer_reader.setName("PUBLICKEY");
            try {
                cer_reader.initKeyStore();
                ProxySignature verifySignature = new ProxySignature
                        (cer_reader.getPublicKey(CLIENT_TRUST_KEY_STORE_ALIAS));

                if (cer_reader.getPublicKey(CLIENT_TRUST_KEY_STORE_ALIAS).getAlgorithm().contains("DSA")) {
                    verifySignature.init("SHA1withDSA");
                } else if (RSA_SIGN_ALGO.equalsIgnoreCase("sha1")) {
                    verifySignature.init("SHA1withRSA");
                } else {
                    verifySignature.init("SHA256withRSA");
                }

                EBContext.getContext().setVerifySignature(verifySignature);
            } catch (Exception ex) {
                logger.error("银企云初始化验证签名密钥出现异常：", ex);
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银企云初始化验证签名密钥出现异常：%s", "SSLConnection_19", "ebg-receipt-common", new Object[0]), ex.getMessage()), ex);
            }
        }
    }

    private void createSSLInit() {
        sslSocketInit();
    }

    //初始化ssl,SSLSocket
    private void sslSocketInit() {
        try {
            // The client key store supplies the client certificate for mutual TLS and its password
            // also unlocks the private key entries; the trust store decides which server
            // certificates are accepted.
            this.ctx = SSLContext.getInstance("TLS");

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            //加载客户端证书
            KeyStore ks = KeyStore.getInstance("JKS");
            //加载客户端信任证书
            KeyStore tks = KeyStore.getInstance("JKS");

            byte[] clientKeyBytes = Base64.getDecoder().decode(this.CLIENT_KEY_STORE);
            InputStream inputStream = new ByteArrayInputStream(clientKeyBytes);
            ks.load(inputStream, this.CLIENT_KEY_STORE_PASSWORD.toCharArray());

            clientKeyBytes = Base64.getDecoder().decode(this.CLIENT_TRUST_KEY_STORE);
            inputStream = new ByteArrayInputStream(clientKeyBytes);
            tks.load(inputStream, this.CLIENT_TRUST_KEY_STORE_PASSWORD.toCharArray());

            kmf.init(ks, this.CLIENT_KEY_STORE_PASSWORD.toCharArray());
            tmf.init(tks);
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // Creating the socket connects it to the proxy during openConnection, not on first
            // write; setSoTimeout then bounds each read, so the default 3 minutes gives 180000 ms.
            this.sslSocket = (SSLSocket) this.ctx.getSocketFactory().createSocket(DEFAULT_HOST, DEFAULT_PORT);
            //连接超时时间，单位：毫秒
            this.sslSocket.setSoTimeout(timeout * 60 * 1000);
        } catch (Exception e) {
            // A failed connect becomes a service exception; every other setup failure, such as a
            // wrong password or unreadable key store, becomes IllegalStateException.
            if (e instanceof ConnectException) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银企云与网络代理建立SSL连接失败,%s", "SSLConnection_20", "ebg-receipt-common", new Object[0]), e.getMessage()), e);
            }
            throw new IllegalStateException(String.format(ResManager.loadKDString("银企云与网络代理通信中断，初始化ssl连接出现异常，%s", "SSLConnection_21", "ebg-receipt-common", new Object[0]), e.getMessage()), e);
        }
    }

    //获取验签后的响应数据
    public String getResponse(InputStream inputStream) {
        // Returns only the data field of the proxy's JSON reply, and only after its signature
        // checks out against that data.
        String rsqStr;
        // The CFCA_PROXY path parses the stored response field and ignores the stream argument,
        // matching getInputStream returning null for that type.
        if (CFCA_PROXY == this.proxyType) {
            //实例化返回的报文对象
            OTResponse rsp = JSON.parseObject(this.response, OTResponse.class);
            //判断接收的签名和基于查询返回的原文进行签名的签名是否一致
            if (this.verifySignedData(rsp.getSignature(), rsp.getData())) {
                //判断完验签通过后再返回数据
                writeLog("response", ResManager.loadKDString("接收到的响应", "SSLConnection_22", "ebg-receipt-common", new Object[0]) + "\n" + rsp.getData());//接收的响应
                return rsp.getData();
            } else {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验证响应报文签名失败。", "SSLConnection_8", "ebg-receipt-common", new Object[0]));//CFCA验证响应报文签名失败
            }
        } else {
            // Other types read the whole stream as UTF-8; the signature is checked before the
            // exception flag, so an error reply with a bad signature is reported as a signature
            // failure, while a verified error reply throws its data with its error code.
            rsqStr = IOUtils.readFully(inputStream, "UTF-8");
            OTResponse response = JSON.parseObject(rsqStr, OTResponse.class);
            if (!verifySignedData(response.getSignature(), response.getData())) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验证响应报文签名失败。", "SSLConnection_8", "ebg-receipt-common", new Object[0]));//SSL验证响应报文签名失败
            } else {
                if (response.isException()) {
                    throw EBExceiptionUtil.serviceException(response.getData(), response.getErrorCode());//异常信息
                }

                writeLog("response", ResManager.loadKDString("SSL接收到的响应", "SSLConnection_23", "ebg-receipt-common", new Object[0]) + "\n" + response.getData());//接收到的响应
                return response.getData();
            }
        }
    }

    //发送前置机请求报文按PACKETSIZE分割 try-catch捕获异常
    public void sendMsg(OutputStream outputStream, String requestUrl) {
        // Null or empty content is rejected with a service exception before any framing or
        // signing.
        if (Strings.isNullOrEmpty(requestUrl)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("要发送的内容为空", "SSLConnection_10", "ebg-receipt-common", new Object[0]));//没有内容可发送
        }
        try {
            requestUrl = getRequest(requestUrl);
            byte[] buffer = requestUrl.getBytes("UTF-8");
            int off = 0;
            int len = buffer.length;

            int writeLen = 0;
            int count = 0;
            // Writes the framed UTF-8 bytes in chunks of at most PACKETSIZE. Example: 150000 bytes
            // go out as 65535, 65535 and 18930; after the third write count is 3 and 196605 is not
            // below 150000, so the loop stops.
            while (len > count * PACKETSIZE) {
                writeLen = len - off;
                if (writeLen > PACKETSIZE) {
                    writeLen = PACKETSIZE;
                }
                outputStream.write(buffer, off, writeLen);
                off = (++count) * PACKETSIZE;
            }
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银企云发送数据到网络代理失败,%s", "SSLConnection_24", "ebg-receipt-common", new Object[0]), e.getMessage()), e);
        }
    }

    //组装前置机请求报文
    public String getRequest(String requestUrl) {
        // Builds the proxy envelope and returns it as "<byte length>#<JSON>".
        OTRequest request = new OTRequest();
        // A "#proto#" prefix overrides the protocol for this and all later calls on this instance.
        // Example: "#tcp#ABC" splits to "", "tcp", "ABC", so protocol becomes tcp and the
        // substring from index 5 leaves ABC.
        if (requestUrl.startsWith("#")) {
            String[] parts = requestUrl.split("#");
            this.protocol = parts[1];
            requestUrl = requestUrl.substring(protocol.length() + 2, requestUrl.length());
        }
        // Known protocols are sent in lower case; any other value passes through as given.
        if ("http".equalsIgnoreCase(protocol)) {
            request.setProxyType("http");
        } else if ("tcp".equalsIgnoreCase(protocol)) {
            request.setProxyType("tcp");
        } else if ("https".equalsIgnoreCase(protocol)) {
            request.setProxyType("https");
        } else {
            request.setProxyType(protocol);
        }
        request.setRemoteURL(remoteUrl);
        request.setData(requestUrl);

        // tcp connections never set a method in the constructor, so they are sent as POST too.
        if (StrUtil.isBlank(this.method)) {
            this.method = "POST";
        }

        request.setHttpMethod(this.method);
        // signedData is emptied before the plain text is built, and which text gets signed depends
        // on the proxy type through getPlainText.
        request.setSignedData("");
        request.setRemoteEncode(this.charset);
        request.setHttpHeaders(JSONObject.toJSONString(header));

        String signPlainText = request.getPlainText(proxyType);
        request.setSignPlainText(signPlainText);
        logger.info("当前请求原始报文：" + request.getData());
        logger.info("当前请求签名原文：" + request.getSignPlainText());
        try {
            // Signs the UTF-8 bytes of the plain text with the signature signInit placed in the
            // context.
            request.setSignedData(EBContext.getContext().getSignature().sign(signPlainText.getBytes("UTF-8")));
        } catch (Exception ignored) {
        }

        String reqStr = JSON.toJSONString(request);
        writeLog("request", String.format(ResManager.loadKDString("SSL发送出的请求：%1$s %2$s", "SSLConnection_25", "ebg-receipt-common", new Object[0]), "\n", request.getData()));
        int len = 0;
        try {
            // The prefix counts UTF-8 bytes, not characters, so the receiver can read an exact
            // byte count: a 120-byte JSON becomes "120#" followed by it.
            len = reqStr.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            logger.info(e.toString());
        }


        reqStr = len + "#" + reqStr;
        return reqStr;
    }

    /**
     * Any failure, including a null verifier or a malformed signature, yields false, which
     * getResponse reports as a signature failure.
     */
    public boolean verifySignedData(String signedData, String data) {
        String charset = "UTF-8";
        try {
            return EBContext.getContext().getVerifySignature().verify(signedData, data.getBytes(charset));
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void openConnection() throws IOException {
        init();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // CFCA_PROXY has no socket stream, so null comes back here and in getOutputStream.
        if (CFCA_PROXY == this.proxyType) {
            return null;
        }
        return sslSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (CFCA_PROXY == this.proxyType) {
            return null;
        }
        return sslSocket.getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        // Always 200; failures surface through getResponse's signature check and exception flag
        // instead.
        return 200;
    }

    @Override
    public void closeConnection() {
        // Close errors, including a null socket when openConnection never ran, are logged at info
        // level and not thrown.
        try {
            this.sslSocket.close();
        } catch (Exception e) {
            logger.info(e.toString());
        }
    }

    @Override
    public String getUrl() {
        // Returns the wrapped connection's URL, the same value the constructor copied into
        // remoteUrl.
        return this.connection.getUrl();
    }

}
