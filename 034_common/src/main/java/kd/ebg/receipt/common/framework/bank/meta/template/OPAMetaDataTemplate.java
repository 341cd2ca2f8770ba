/*
 * Supplies the default metadata for a bank: its version information and the list of login
 * configuration fields shown for it. getBankVersionMetaInfo runs the metaDataInit hook and reads
 * an optional concurrency override from a system property. getBankLoginConfig runs baseConfigInit,
 * then joins four groups of fields in this order: front connection, extra, PGP and receipt. Each
 * field is tagged with the MetaDataConfigType of its group. Subclasses fill the inherited fields
 * such as host, port and bankShortName, add fields through the extra and receipt hooks, and can
 * drop the PGP group through isUseBankPGPConfig.
 */
package kd.ebg.receipt.common.framework.bank.meta.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.ebg.receipt.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.receipt.common.framework.atomic.IBankService;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataInfo;
import kd.ebg.receipt.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.receipt.common.framework.bank.meta.MetaDataConfigType;
import kd.ebg.receipt.common.framework.communication.ConnectionConfigKey;
import kd.ebg.receipt.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.model.BankLoginConfig;

/**
 * meta模板
 **/
public abstract class OPAMetaDataTemplate extends BankMetaDataInfo implements BankMetaDataCollector {

	//exchangeProtocol
	private String protocol = "https";
	//timeout
	private int timeout = 3;
	//charset
	private String charset = "GBK";
	//exchangeUri
	private String uri = "";

	public String getUri() {
		return uri;
	}

	/**
	 * Changes the default shown for the exchangeUri field. getBankFrontConfig reads this field
	 * when it builds its list, so set it before getBankLoginConfig is called.
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	//通信密码
	public static String ZBankCipher = "z_bank_pwd";
	//PGP 本方私钥文件	upload
	public static String PrivateKey = "private_key";
	//PGP 本方私钥密码
	public static String PrivateKeySecret = "private_key_secret";
	//PGP对方公钥文件	upload
	public static String PublicKey = "public_key";
	//PGP对方公钥密码
	public static String PublicKeySecret = "public_key_secret";


	@Override
	public BankVersionMetaInfo getBankVersionMetaInfo() {
		// Runs the initialisation hook before any inherited field is read, so values it sets are
		// the ones the builder receives.
		this.metaDataInit();
		//从系统属性中获取配置的并发数
		String key = this.bankShortName + "_concurrentCount";
		int concurrentCount = 0;
		// A non-numeric value makes parseInt throw, and the catch swallows it, so the count stays
		// 0. "8" gives 8 and "x" gives 0. A value of 0 also gives 0, so 0 means both "not set" and
		// "bad input".
		try {
			if (!StringUtils.isEmpty(System.getProperty(key))) {
				int temp = Integer.parseInt(System.getProperty(key));
				//只有不等于默认值0才会修改
				if (temp != concurrentCount) {
					concurrentCount = temp;
				}
			}
		} catch (Exception ignored) {
		}
		return BankVersionMetaInfo.builder()
				.bankShortName(this.bankShortName)
				.bankName(this.bankName)
				.bankVersionID(this.bankVersionID)
				.bankVersionName(this.bankVersionName)
				.description(this.description)
				.keyNames(keyNames)
				.concurrentCount(concurrentCount)
				.build();
	}

	@Override
	public List<BankLoginConfig> getBankLoginConfig() {
		// Runs before getBankFrontConfig, which reads the inherited host and port.
		this.baseConfigInit();
		List<BankLoginConfig> bankLoginConfig = new ArrayList<>(16);

		List<BankLoginConfig> configs = getBankFrontConfig();
		// Overwrites any type the helper set, so each field carries the name of its group. An
		// override that returns null fails here with a NullPointerException.
		for (BankLoginConfig config : configs) {
			config.setType(MetaDataConfigType.BASE_CONFIG.getName());
		}
		bankLoginConfig.addAll(configs);

		configs = getBankLoginExtraConfig();
		for (BankLoginConfig config : configs) {
			config.setType(MetaDataConfigType.EXTRA_CONFIG.getName());
		}
		bankLoginConfig.addAll(configs);

		configs = getBankPGPConfig();
		for (BankLoginConfig config : configs) {
			config.setType(MetaDataConfigType.PGP_CONFIG.getName());
		}
		bankLoginConfig.addAll(configs);

		configs = getBankLoginReceiptBaseConfig();
		for (BankLoginConfig config : configs) {
			config.setType(MetaDataConfigType.RECEIPT_CONFIG.getName());
		}
		bankLoginConfig.addAll(configs);
		return bankLoginConfig;
	}

	public List<BankLoginConfig> getBankFrontConfig() {

		// These keys match what ConnectionFactory reads: ip and timeout in autoInit, and
		// exchangeProtocol, exchangePort and exchangeUri in createExchangeConnection. Protocol and
		// charset are passed through set2ReadOnly. The timeout is written as text, so 3 becomes
		// "3".
		return Lists.newArrayList(
				BankLoginConfigUtil.getBankLoginConfig(
						ConnectionConfigKey.IP, ResManager.loadKDString("服务网关地址", "OPAMetaDataTemplate_0", "ebg-receipt-common", new Object[0]),
						this.host, false, false),
				BankLoginConfigUtil.getBankLoginConfig("exchangePort", ResManager.loadKDString("服务端口", "OPAMetaDataTemplate_1", "ebg-receipt-common", new Object[0]), this.port, false, false),
				BankLoginConfigUtil.getBankLoginConfig("exchangeUri", ResManager.loadKDString("服务uri地址", "OPAMetaDataTemplate_2", "ebg-receipt-common", new Object[0]),
						this.uri, false, true),
				BankLoginConfigUtil.getBankLoginConfig("exchangeProtocol", ResManager.loadKDString("通讯协议", "OPAMetaDataTemplate_3", "ebg-receipt-common", new Object[0]), this.protocol).set2ReadOnly(),
				BankLoginConfigUtil.getBankLoginConfig(ConnectionConfigKey.TIMEOUT, ResManager.loadKDString("超时设置(min)", "OPAMetaDataTemplate_4", "ebg-receipt-common", new Object[0]), String.valueOf(this.timeout)),
				BankLoginConfigUtil.getBankLoginConfig("charset", ResManager.loadKDString("字符集", "OPAMetaDataTemplate_5", "ebg-receipt-common", new Object[0]), this.charset).set2ReadOnly()

		);
	}

	/**
	 * Hook that adds no extra fields by default. Overrides return the fields to show after the
	 * connection group.
	 */
	public List<BankLoginConfig> getBankLoginExtraConfig() {
		return Lists.newArrayList();
	}

	/**
	 * The group is built only when isUseBankPGPConfig returns true. The two key entries pass the
	 * "upload" argument, and the three secret entries use the six-argument overload. All five
	 * start with an empty value.
	 */
	private List<BankLoginConfig> getBankPGPConfig() {
		if (isUseBankPGPConfig()) {
			return Lists.newArrayList(
					BankLoginConfigUtil.getBankLoginConfig(PrivateKey, ResManager.loadKDString("私钥文件", "OPAMetaDataTemplate_6", "ebg-receipt-common", new Object[0]),
							"", false, false, "upload"),
					BankLoginConfigUtil.getBankLoginConfig(PrivateKeySecret, ResManager.loadKDString("私钥密码", "OPAMetaDataTemplate_7", "ebg-receipt-common", new Object[0]), "", false, true, true),
					BankLoginConfigUtil.getBankLoginConfig(PublicKey, ResManager.loadKDString("公钥文件", "OPAMetaDataTemplate_8", "ebg-receipt-common", new Object[0]),
							"", false, false, "upload"),
					BankLoginConfigUtil.getBankLoginConfig(PublicKeySecret, ResManager.loadKDString("公钥密码", "OPAMetaDataTemplate_9", "ebg-receipt-common", new Object[0]), "", false, true, true),
					BankLoginConfigUtil.getBankLoginConfig(ZBankCipher, ResManager.loadKDString("通信密码", "OPAMetaDataTemplate_10", "ebg-receipt-common", new Object[0]), "", false, true, true)
			);
		} else {
			return Lists.newArrayList();
		}
	}

	/**
	 * Hook for receipt fields. These are appended last and tagged RECEIPT_CONFIG.
	 */
	public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
		return Lists.newArrayList();
	}

	/**
	 * Defaults to true, so the PGP group appears unless a subclass returns false.
	 */
	public boolean isUseBankPGPConfig() {
		return true;
	}

	@Override
	public List<Class<? extends IBankService>> getBizImplClasses() {
		// Returns null, not an empty list, so callers that get this default must handle null.
		return null;
	}


	@Override
	public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
		return Lists.newArrayList();
	}

	@Override
	public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
		return Lists.newArrayList();
	}

	@Override
	public BankPropertyConfig getPropertyConfig() {
		return null;
	}

	@Override
	public boolean showInJdy() {
		return true;
	}

}
