/*
 * Collects shared constants for proxy communication: transport and HTTP method names,
 * configuration file and key names, pool sizes, and signature algorithm names. As interface fields
 * they are implicitly public, static and final.
 */
package kd.ebg.receipt.common.framework.communication.util;

/**
 * 常量类
 */
public interface ProxyConstants {

    public final static String ENCODING = "UTF-8";
    public final static String REMOTE_PROXY_HTTP = "http";
    public final static String REMOTE_PROXY_TCP = "tcp";
    public final static String REMOTE_PROXY_SFTP = "sftp";

    /**
     * HttpClient compares its method with the literal "GET", so passing HTTP_METHOD_GET selects
     * its full-URL branch.
     */
    public final static String HTTP_METHOD_GET = "GET";
    public final static String HTTP_METHOD_POST = "POST";

    public final static String SEPERATOR = ",";

    public final static String CONFIG_FILE_NAME = "proxy.properties";
    public final static String APP_CONFIG_FILE_NAME = "ebgreceipt.properties";
    public final static String CONFIG_NAME_SERVER_KEYSTORE = "server.key";
    public final static String CONFIG_NAME_SERVER_KEY_PASS = "server.key.password";
    /**
     * 银企证书，相当于信任证书
     */
    public final static String CONFIG_NAME_TRUST_SERVER_KEYSTORE = "trustServer.key";
    public final static String CONFIG_NAME_TRUST_SERVER_KEY_PASS = "trustServer.key.password";
    /**
     * 银企证书的名字
     */
    public final static String CONFIG_NAME_SERVER_KEY_ALIS = "server.key.alis";

    public final static int COREPOOLSIZE = 10;
    public final static int MAXMUMPOOLSIZE = 20;
    public final static long KEEPALIVETIME = 60l;

    public final static String SERVERPORT = "server.port";

    public final static String CONFIGDIR = "config"; // 相对路径

    public final static int FIXNUMBER_LENGTH = 12;
    /**
     * These are standard JCA signature algorithm names, usable as the argument to
     * ProxySignature.init.
     */
    public final static String SIGN_ALGORITHM = "SHA256withRSA";

    public final static String DSA_TYPE = "SHA1withDSA";
    public final static String RSA1_ALGORITHM = "SHA1withRSA";

    public final static String EBGCLOUD_CERT = "ebg.cer";

}
