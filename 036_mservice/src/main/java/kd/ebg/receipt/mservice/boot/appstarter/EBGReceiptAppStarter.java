/*
 * Runs once when the platform starts the app and performs four initialisation steps in order: bean
 * container, bank plugins, framework info map, handler container. The later steps fetch their
 * objects from the bean container, so it has to come first. Any exception is logged and swallowed,
 * which stops the remaining steps without failing the platform start.
 */
package kd.ebg.receipt.mservice.boot.appstarter;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.utils.BeanFactory;
import kd.ebg.receipt.mservice.boot.configuration.FrameworkInfoConfiguration;

/**
 * 回单平台：模块框架启动类
 *
 */
public class EBGReceiptAppStarter implements AppStarter {

    EBGLogger logger = EBGLogger.getInstance().getLogger(EBGReceiptAppStarter.class);


    /**
     * 服务启动后执行的Task
     */
    public void start() {
        init(); //应用启动初始化
    }

    /**
     * 完成(回单云)应用的启动初始化操作
     * 主要操作：
     * 1、BankBundleManager:完成初始化，加载插件
     * 2、FrameworkInfoConfiguration:将框架版本信息存入map
     * 3、EBApplication：加载业务处理单元到内存（静态类）
     *
     */
    public void init() {

        try {
            // The beans fetched below depend on this container being initialised first.
            logger.info("回单云启动初始化 ====>");
            //加载spring内存容器
            BeanFactory.getInstance().init();
            logger.info("====> Bean容器初始化完成");

            //加载银行插件开始
            BankBundleManager bankBundleManager = BeanFactory.getBean(BankBundleManager.class);
            // A failure here skips the framework info and handler loading, because they sit later
            // in the same try.
            bankBundleManager.init();
            logger.info("====> 加载银行插件完成");


            //加载框架信息到static map中
            FrameworkInfoConfiguration infoConfiguration = BeanFactory.getBean(FrameworkInfoConfiguration.class);
            // The returned map is discarded; the result is kept in FrameworkInfoConfiguration's
            // static field.
            infoConfiguration.frameworkInfoToMap();
            logger.info("====> 银行插件元数据存入内存map完成");

            //加载业务处理单元
            EBApplication application = BeanFactory.getBean(EBApplication.class);
            // Called with no arguments; run reads its inputs from injected properties.
            application.run();
            logger.info("====> 回单云框架加载完成");
        } catch (Exception e) {
            logger.error("回单云初始化阶段出现异常：",e);
        }
    }
}
