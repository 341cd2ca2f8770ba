/*
 * String keys for connection settings. ConnectionFactory keys its protocolKey map with them, and
 * the FRONT_PROXY_ entries hold values set by its callers, which override ip, port or protocol.
 */
package kd.ebg.receipt.common.framework.communication;

public interface ConnectionConfigKey {
	/**
	 * 通信协议
	 */
	String PROTOCOL = "protocol";
	/**
	 * 银行互联服务网关地址
	 */
	String IP = "ip";
	/**
	 * 服务端口
	 */
	String PORT = "port";
	/**
	 * 服务uri地址
	 */
	String URI = "uri";
	/**
	 * 超时设置
	 */
	String TIMEOUT = "timeout";
	/**
	 * 前置代理服务IP
	 */
	String FRONT_PROXY_IP = "front_proxy_ip";
	/**
	 * 前置代理服务PORT
	 */
	String FRONT_PROXY_PORT = "front_proxy_port";
	/**
	 * 前置代理服务PROTOCOL
	 */
	String FRONT_PROXY_PROTOCOL = "front_proxy_protocol";

}
