/*
 * Loads a class by name through the current thread's context class loader, or through the loader
 * of ClassUtil when the thread has none.
 */
package kd.ebg.receipt.common.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;

/**
 * 按类名加载类，优先用当前线程的上下文类加载器。
 */
public class ClassUtil {

    @SuppressWarnings("unchecked")
    public static <T> Class<T> loadClass(String className) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = ClassUtil.class.getClassLoader();
        }
        try {
            // Passing false loads the class without running its static initialisers yet. A missing
            // class becomes a service exception naming the class.
            return (Class<T>) Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("类[%s]不存在",
                    "ClassUtil_0", "ebg-receipt-common"), className), e);
        }
    }
}
