/*
 * Builds IConnection objects from two per-instance maps: protocolKey for the connection settings
 * and httpHeaders for the headers. Callers configure an instance with chained setters and then
 * call one create method. That method fills protocol, port and uri from the bank parameters of the
 * current EBContext, lets the front-proxy values from setIp, setPort and setProtocol override some
 * of them, and calls createConnection. createConnection chooses the transport by protocol and
 * wraps it in an SSLConnection when the context has a proxy type, or else in a LoggerConnection
 * when logging is on. Both maps persist, so values from one create call carry into the next on the
 * same instance.
 */
package kd.ebg.receipt.common.framework.communication;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.conf.IParameter;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.utils.IOUtils;
import kd.ebg.receipt.common.utils.StrUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接创建工厂.
 * 	使用方式：
 * 		方式1 适用于前置和直连情况
 * ConnectionFactory connectionFactory = ConnectionFactory.getInstance()
 * .setLogging(true)
 * .setHttpHeader(key, value);
 *
 * 	方式2 适用于直连情况
 * ConnectionFactory connectionFactory = ConnectionFactory.getInstanceAutoInit();
 * 银行参数中的ip、timeout初始化到protocolKey
 */
public class ConnectionFactory {

	private static Logger logger = LoggerFactory.getLogger(ConnectionFactory.class);
	/**
	 * protocol, ip, port, uri, timeout
	 */
	private Map<String, String> protocolKey = Maps.newHashMapWithExpectedSize(8);
	/**
	 * http请求报文头，可使用setHttpHeader/addHeader方法来设置
	 */
	private Map<String, String> httpHeaders = Maps.newHashMapWithExpectedSize(8);
	/**
	 * 客户端是否对进出的报文进行打印，以方便调试，默认打印
	 */
	private boolean isLogging = true;

	private int SSLProxyType = 0;

	public ConnectionFactory() {
	}

	/**
	 * Reads nothing from the context. The ip must then come from setIp or createAppointConnection.
	 */
	public static ConnectionFactory getInstance() {
		return new ConnectionFactory();
	}

	/**
	 * Needs a current EBContext with parameters, because autoInit reads ip and timeout from it.
	 */
	public static ConnectionFactory getInstanceAutoInit() {
		return new ConnectionFactory().autoInit();
	}

	public ConnectionFactory setUri(String uri) {
		this.protocolKey.put(ConnectionConfigKey.URI, uri);
		return this;
	}

	/**
	 * Stored under FRONT_PROXY_IP, not IP. createExchangeConnection and createSignConnection copy
	 * it over IP, so it wins over the ip from autoInit. setPort and setProtocol work the same way,
	 * except that createSignConnection does not copy the protocol.
	 */
	public ConnectionFactory setIp(String ip) {
		this.protocolKey.put(ConnectionConfigKey.FRONT_PROXY_IP, ip);
		return this;
	}

	public ConnectionFactory setPort(String port) {
		this.protocolKey.put(ConnectionConfigKey.FRONT_PROXY_PORT, port);
		return this;
	}

	public ConnectionFactory setProtocol(String protocol) {
		this.protocolKey.put(ConnectionConfigKey.FRONT_PROXY_PROTOCOL, protocol);
		return this;
	}

	/**
	 * Behaves the same as addHeader, and a later call for the same key replaces the value. The key
	 * HttpConnection.REQUEST_METHOD chooses the HTTP method and is not kept as a header (see
	 * createDirectConnection).
	 */
	public ConnectionFactory setHttpHeader(String key, String value) {
		this.httpHeaders.put(key, value);
		return this;
	}

	public ConnectionFactory setLogging(boolean isLogging) {
		this.isLogging = isLogging;
		return this;
	}

	public ConnectionFactory addHeader(String key, String value) {
		this.httpHeaders.put(key, value);
		return this;
	}

	/**
	 * Throws a NullPointerException if headers is null.
	 */
	public ConnectionFactory addHeaders(Map<String, String> headers) {
			this.httpHeaders.putAll(headers);
		return this;
	}

	private ConnectionFactory autoInit() {
		IParameter parameter = EBContext.getContext().getParameter();
		String ip = parameter.getBankParameter(ConnectionConfigKey.IP);
		String timeOut = parameter.getBankParameter(ConnectionConfigKey.TIMEOUT);
		this.protocolKey.put(ConnectionConfigKey.IP, ip);
		this.protocolKey.put(ConnectionConfigKey.TIMEOUT, timeOut);
		this.httpHeaders.put("connection", "close");
		return this;
	}

	/**
	 * 创建通用类型的Connection
	 *
	 * @return Connection
	 */
	public IConnection createExchangeConnection() {
		// Example: exchangeProtocol is empty, exchangePort is "8080", exchangeUri is "/api", and
		// setPort("9000") was called earlier. The protocol becomes "http" and the port becomes
		// 8080, then 9000. The uri becomes "/api" even if setUri was called, because a non-empty
		// exchangeUri replaces it.
		IParameter parameter = EBContext.getContext().getParameter();
		if (StringUtils.isEmpty(parameter.getBankParameter("exchangeProtocol"))) {
			this.protocolKey.put(ConnectionConfigKey.PROTOCOL, "http");
		} else {
			this.protocolKey.put(ConnectionConfigKey.PROTOCOL, parameter.getBankParameter("exchangeProtocol"));
		}
		if (StringUtils.isEmpty(parameter.getBankParameter("exchangePort"))) {
			// Without this default, Integer.parseInt in createConnection would throw on a missing
			// port.
			this.protocolKey.put(ConnectionConfigKey.PORT, "0");
		} else {
			this.protocolKey.put(ConnectionConfigKey.PORT, parameter.getBankParameter("exchangePort"));
		}
		if (this.protocolKey.containsKey(ConnectionConfigKey.FRONT_PROXY_IP)) this.protocolKey.put(ConnectionConfigKey.IP, this.protocolKey.get(ConnectionConfigKey.FRONT_PROXY_IP));
		if (this.protocolKey.containsKey(ConnectionConfigKey.FRONT_PROXY_PORT)) this.protocolKey.put(ConnectionConfigKey.PORT, this.protocolKey.get(ConnectionConfigKey.FRONT_PROXY_PORT));
		if (this.protocolKey.containsKey(ConnectionConfigKey.FRONT_PROXY_PROTOCOL)) this.protocolKey.put(ConnectionConfigKey.PROTOCOL, this.protocolKey.get(ConnectionConfigKey.FRONT_PROXY_PROTOCOL));

		// A uri from setUri survives only while the exchangeUri parameter is empty.
		if (!this.protocolKey.containsKey(ConnectionConfigKey.URI)) {
			this.protocolKey.put(ConnectionConfigKey.URI, parameter.getBankParameter("exchangeUri"));
		} else {
			if (!StringUtils.isEmpty(parameter.getBankParameter("exchangeUri"))) {
				this.protocolKey.put(ConnectionConfigKey.URI, parameter.getBankParameter("exchangeUri"));
			}
		}
		return this.createConnection();
	}

	/**
	 * 创建通用类型的前置Connection
	 *
	 * @return Connection
	 */
	public IConnection createFrontProxyConnection() {
		// No ip is set here and no front-proxy values are applied. The uri is forced to empty, so
		// an HTTP URL has only host and port.
		IParameter parameter = EBContext.getContext().getParameter();
		if (StringUtils.isEmpty(parameter.getBankParameter("frontProxyProtocol"))) {
			this.protocolKey.put(ConnectionConfigKey.PROTOCOL, "http");
		} else {
			this.protocolKey.put(ConnectionConfigKey.PROTOCOL, parameter.getBankParameter("frontProxyProtocol"));
		}
		// The fallback key differs only in the case of "p". If both keys are empty, that value
		// reaches parseInt in createConnection, which then throws.
		if (StringUtils.isEmpty(parameter.getBankParameter("frontProxy_Port"))) {
			this.protocolKey.put(ConnectionConfigKey.PORT, parameter.getBankParameter("frontProxy_port"));
		} else {
			this.protocolKey.put(ConnectionConfigKey.PORT, parameter.getBankParameter("frontProxy_Port"));
		}
		this.protocolKey.put(ConnectionConfigKey.URI, "");
		return this.createConnection();
	}

	/**
	 * 创建业务级别的Connection，例如用户设置界面下创建的connection
	 *
	 * @param protocol
	 * @param ip
	 * @param port
	 * @param timeout
	 * @return Connection
	 */
	public IConnection createUserConfigConnection(String protocol, String ip, int port, int timeout) {
		// Calls createDirectConnection directly, so no SSL or logging wrapper is applied. It uses
		// the given port and timeout as they are, and any uri already in protocolKey.
		return createDirectConnection(protocol, ip, port, timeout);
	}

	/**
	 * Applies no defaults and no front-proxy overrides, so a missing validatePort makes parseInt
	 * throw. Unlike the exchange path, a uri from setUri wins over validateUri.
	 */
	public IConnection createValidateConnection() {
		IParameter parameter = EBContext.getContext().getParameter();
		this.protocolKey.put(ConnectionConfigKey.PROTOCOL, parameter.getBankParameter("validateProtocol"));
		this.protocolKey.put(ConnectionConfigKey.PORT, parameter.getBankParameter("validatePort"));
		if (!this.protocolKey.containsKey(ConnectionConfigKey.URI)) {
			this.protocolKey.put(ConnectionConfigKey.URI, parameter.getBankParameter("validateUri"));
		}
		return createConnection();
	}

	/**
	 * 指定protocol、ip、port、timeOut创建connection
	 *
	 * @param protocol
	 * @param ip
	 * @param port
	 * @param timeOut
	 */
	public IConnection createAppointConnection(String protocol, String ip, String port, String timeOut) {
		// Overwrites any values from autoInit or earlier calls. An empty timeOut falls back to 3
		// in createConnection.
		this.protocolKey.put(ConnectionConfigKey.PROTOCOL, protocol);
		this.protocolKey.put(ConnectionConfigKey.IP, ip);
		this.protocolKey.put(ConnectionConfigKey.PORT, port);
		this.protocolKey.put(ConnectionConfigKey.TIMEOUT, timeOut);
		return createConnection();
	}


	/**
	 * Only ip and port take front-proxy overrides here, not the protocol. A uri from setUri wins
	 * over signUri.
	 */
	public IConnection createSignConnection() {
		IParameter parameter = EBContext.getContext().getParameter();
		this.protocolKey.put(ConnectionConfigKey.PROTOCOL, parameter.getBankParameter("signProtocol"));
		this.protocolKey.put(ConnectionConfigKey.PORT, parameter.getBankParameter("signPort"));
		if (this.protocolKey.containsKey(ConnectionConfigKey.FRONT_PROXY_IP)) this.protocolKey.put(ConnectionConfigKey.IP, this.protocolKey.get(ConnectionConfigKey.FRONT_PROXY_IP));
		if (this.protocolKey.containsKey(ConnectionConfigKey.FRONT_PROXY_PORT)) this.protocolKey.put(ConnectionConfigKey.PORT, this.protocolKey.get(ConnectionConfigKey.FRONT_PROXY_PORT));

		if (!this.protocolKey.containsKey(ConnectionConfigKey.URI)) {
			this.protocolKey.put(ConnectionConfigKey.URI, parameter.getBankParameter("signUri"));
		}
		if (this.protocolKey.containsKey(ConnectionConfigKey.FRONT_PROXY_IP)) this.protocolKey.put(ConnectionConfigKey.IP, this.protocolKey.get(ConnectionConfigKey.FRONT_PROXY_IP));
		if (this.protocolKey.containsKey(ConnectionConfigKey.FRONT_PROXY_PORT)) this.protocolKey.put(ConnectionConfigKey.PORT, this.protocolKey.get(ConnectionConfigKey.FRONT_PROXY_PORT));
		return createConnection();
	}


	/**
	 * @return Connection
	 */
	private IConnection createConnection() {
		IConnection connection = null;
		String protocol = this.protocolKey.get(ConnectionConfigKey.PROTOCOL);
		String ip = this.protocolKey.get(ConnectionConfigKey.IP);
		// Throws NumberFormatException if the port is missing or not numeric.
		int port = Integer.parseInt(this.protocolKey.get(ConnectionConfigKey.PORT));
		// A missing or empty TIMEOUT keeps 3, and a non-numeric one throws.
		int timeout = 3;//默认3分钟

		if (!StringUtils.isEmpty(this.protocolKey.get(ConnectionConfigKey.TIMEOUT))) {
			timeout = Integer.parseInt(this.protocolKey.get(ConnectionConfigKey.TIMEOUT));
		}
		// The inner connection is always built first. The charset is passed on only to the SSL
		// wrapper.
		connection = this.createDirectConnection(protocol, ip, port, timeout);
		String charset = IOUtils.getCharsetName();

		// The SSL wrapper takes precedence, and the logging wrapper is then skipped even when
		// isLogging is true.
		if (isSSLProxyConnection()) {
			return new SSLConnection(connection, protocol, ip, port, timeout, this.protocolKey, this.httpHeaders, charset, EBContext.getContext());
		}
		if (isLogging) {
			return new LoggerConnection(connection);
		}
		return connection;
	}

	private boolean isSSLProxyConnection() {
		//上下文中配置了代理类型时使用SSL代理连接
		return EBContext.getContext().getProxyType() != null;
	}

	private IConnection createDirectConnection(String protocol, String ip, int port, int timeout) {
		IConnection connection;
		// Protocol names are compared ignoring case. Only the http branch reads the REQUEST_METHOD
		// entry, defaulting to POST when it is blank. Once read, the entry is removed from the
		// shared map, so HttpConnection gets the headers without it and later connections from
		// this instance default to POST again.
		if ("http".equalsIgnoreCase(protocol)) {
			String uri = this.protocolKey.get(ConnectionConfigKey.URI);
			String method = this.httpHeaders.get(HttpConnection.REQUEST_METHOD);
			if (StrUtil.isBlank(method))
				method = HttpConnection.REQUEST_METHOD_POST;
			else{
				this.httpHeaders.remove(HttpConnection.REQUEST_METHOD);
			}
			connection = new HttpConnection(ip, port, uri, this.httpHeaders, timeout, method);
		} else if ("tcp".equalsIgnoreCase(protocol)) {
			// TCP ignores the uri and the headers.
			connection = new TcpConnection(ip, port, timeout);
		} else if ("https".equalsIgnoreCase(protocol)) {
			// Uses the five-argument constructor, so the method is always POST, and any
			// REQUEST_METHOD entry stays in the headers that are passed on.
			String uri = this.protocolKey.get(ConnectionConfigKey.URI);
			connection = new HttpsConnection(ip, port, uri, this.httpHeaders, timeout);
		} else {
			// A null protocol or an unknown one such as "ftp" ends here with a connection
			// exception.
			throw EBExceiptionUtil.connectionException(String.format(ResManager.loadKDString("不支持的协议类型 %s", "ConnectionFactory_1", "ebg-receipt-common", new Object[0]), protocol));
		}
		return connection;
	}

}
