/*
 * Loads a classpath properties file once into a shared map and uses it to replace a bank currency
 * code with the mapped code. Codes with no entry are returned unchanged.
 */
package kd.ebg.receipt.banks.icbc.cmp.service.detail;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class CurrencyManager {
	private static final EBGLogger logger = EBGLogger.getInstance().getLogger(CurrencyManager.class);
	/**
	 * Created on the first instance() call and reused afterwards.
	 */
	private static CurrencyManager currencyConvertor = null;

	/**
	 * Filled only by init; it stays empty if the properties file cannot be loaded.
	 */
	private Map bank2Iso = Maps.newHashMapWithExpectedSize(8);

	private CurrencyManager() {
		init("currency_banktoiso_for_detail.properties");
	}

	/**
	 * Synchronized so that concurrent first calls build just one instance.
	 */
	public static synchronized CurrencyManager instance() {
		if (null == currencyConvertor) {
			currencyConvertor = new CurrencyManager();
		}
		return currencyConvertor;
	}

	private void init(String currencyFileName) {
		
		Properties properties = new Properties();
		try {
			// A missing resource yields a null stream, and Properties.load then throws; the catch
			// logs it and leaves the map empty.
			try (InputStream ins = CurrencyManager.class.getClassLoader().getResourceAsStream(currencyFileName)){
				properties.load(ins);
			}
		} catch (Exception e) {
			logger.error("Cannot load currency properties file:" + currencyFileName, e);
			return;
		}
		
		Iterator it = properties.keySet().iterator();
		while (it.hasNext()) {
			String isoKey = (String) it.next();
			String bankValue = properties.getProperty(isoKey);
			bank2Iso.put(isoKey, bankValue);
		}
	}

	/**
	 * "CNY" in any case is looked up as "RMB", so "cny" finds the "RMB" entry. A code not in the
	 * map is logged and returned as given.
	 */
	public String convert2BankStandard(String bankCurrency) {
		if ("CNY".equalsIgnoreCase(bankCurrency)) {
			bankCurrency = "RMB";
		}
		String isoCurrency = (String) bank2Iso.get(bankCurrency);
		if (isoCurrency == null) {
			logger.info("未找到银行币别<" + bankCurrency + ">对应的数字格式币别,返回原银行币别");
			return bankCurrency;
		}
		return isoCurrency;
	}
}
