package kd.ebg.receipt.common.utils;

/**
 * 按类型取容器中的对象。程序里没有 Spring 的 ApplicationContext，对象由 BeanFactory 在启动时
 * 创建（@Component/@Service/@Configuration），这里直接从 BeanFactory 取；不是容器管理的类返回 null。
 */
public class SpringContextUtil {

    public static <T> T getBean(Class<T> requiredType) {
        // Lookup is by type only.
        return BeanFactory.getBean(requiredType);
    }
}
