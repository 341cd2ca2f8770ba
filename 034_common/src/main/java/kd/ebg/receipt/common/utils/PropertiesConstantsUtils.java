/*
 * Lazily loads the classpath resource receipt_i18n.properties as UTF-8 into the Properties held by
 * a singleton, then looks keys up in it. The first getValue call creates and loads the Properties
 * while holding the class lock. Later calls see that props is non-null and reuse it. A key that is
 * not found yields "".
 */
package kd.ebg.receipt.common.utils;

import com.google.common.io.Resources;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class PropertiesConstantsUtils {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(PropertiesConstantsUtils.class);
    private static final PropertiesConstantsUtils instance = new PropertiesConstantsUtils();

    public static PropertiesConstantsUtils getInstance() {
        return instance;
    }


    private Properties props;

    public Properties getProps() {
        return props;
    }

    public void setProps(Properties props) {
        this.props = props;
    }

    public static String getValue(String key) {
        synchronized (PropertiesConstantsUtils.class) {
            try {
                PropertiesConstantsUtils instance = PropertiesConstantsUtils.getInstance();
                // If loading throws, the error is logged and the empty Properties created here
                // stays in place. Later calls then skip loading and every lookup returns "".
                if (instance.getProps() == null) {
                    instance.setProps(new Properties());
                    URL url = Resources.getResource("receipt_i18n.properties");
                    try (InputStream in = url.openStream()) {
                        instance.getProps().load(new InputStreamReader(in, "utf-8"));
                    }
                }
            } catch (Exception e) {
                logger.error("load receipt_i18n.properties exception :" + e.getMessage(), e);
            }
        }
        // The lookup runs outside the synchronized block, after props has already been assigned.
        return PropertiesConstantsUtils.instance.getProps().getProperty(key, "");
    }
}
