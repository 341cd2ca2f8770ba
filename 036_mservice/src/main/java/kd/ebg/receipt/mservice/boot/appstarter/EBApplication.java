/*
 * Spring component that reads the handler config file name and its charset from the injected
 * EBServiceProperties and initialises the handler container with them, so it must be fetched as a
 * bean for the properties to be present.
 */
package kd.ebg.receipt.mservice.boot.appstarter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kd.ebg.receipt.common.core.properties.EBServiceProperties;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.mservice.boot.handler.EBServiceHandlerContainer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EBApplication {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(EBApplication.class);

    @Autowired
    private EBServiceProperties properties;
    /**
     * 初始化业务处理单元（外部配置文件、handlerReceipt.json 及自定义实现）
     */
    public void run(String... args) throws Exception {
        logger.info("加载业务处理单元...");
        String configFileName = properties.getHandlerConfigFile();
        String configFileCharset = properties.getHandlerConfigFileCharset();
        Charset charset;
        try {

            // Charset.forName throws for a null, illegal or unsupported name, and every such case
            // falls back to UTF-8 with a warning.
            charset = Charset.forName(configFileCharset);
        } catch (Exception e) {
            logger.warn("字符集：{} 配置错误 ，使用默认的字符集 UTF-8", configFileCharset);
            charset = StandardCharsets.UTF_8;
        }
        // Besides the external file, init also loads the built-in handlerReceipt.json and any
        // customized registrations.
        EBServiceHandlerContainer.init(configFileName, charset);
    }
}
