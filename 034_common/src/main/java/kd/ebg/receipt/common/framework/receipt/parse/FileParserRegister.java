/*
 * Maps bank version IDs to AbstractFileParser classes, which are found once by scanning subtypes
 * of IFileInfo, and hands out a new parser on each call. The map is built lazily on first use
 * under double-checked locking and never changes afterwards.
 */
package kd.ebg.receipt.common.framework.receipt.parse;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.utils.ReflectUtil;

import org.springframework.stereotype.Component;

/**
 * 回单文件名解析器注册器
 * 扫描各银行插件中的文件名解析器（AbstractFileParser 子类），按银行版本号登记，
 * 每次取用时新建一个解析器实例并设置文件名，避免多线程共用同一文件名。
 */
@Component
public class FileParserRegister {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(FileParserRegister.class);

    /**
     * Volatile so that the double-checked read sees a fully built map; it is assigned only after
     * loadParsers returns.
     */
    private volatile Map<String, Class<? extends AbstractFileParser>> parserClassMap;

    /**
     * 获取银行版本对应的文件名解析器
     *
     * @param bankVersionId 银行版本号
     * @param fileName      回单文件名
     * @return 已设置文件名的解析器；该银行没有文件名解析器时返回 null
     */
    public IFileInfo getFileInfo(String bankVersionId, String fileName) {
        Class<? extends AbstractFileParser> parserClass = getParserClassMap().get(bankVersionId);
        if (parserClass == null) {
            logger.warn("银行版本{}未注册回单文件名解析器", bankVersionId);
            return null;
        }
        // A null from ReflectUtil.newInstance is treated as an instantiation failure, and the
        // method returns null for it as well.
        AbstractFileParser parser = ReflectUtil.newInstance(parserClass);
        if (parser == null) {
            logger.warn("回单文件名解析器{}实例化失败", parserClass.getName());
            return null;
        }
        parser.setFileName(fileName);
        return parser;
    }

    private Map<String, Class<? extends AbstractFileParser>> getParserClassMap() {
        // Locks on this instance; if loadParsers throws, the field stays null and the next call
        // retries the scan.
        if (parserClassMap == null) {
            synchronized (this) {
                if (parserClassMap == null) {
                    parserClassMap = loadParsers();
                }
            }
        }
        return parserClassMap;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Class<? extends AbstractFileParser>> loadParsers() {
        Map<String, Class<? extends AbstractFileParser>> result = Maps.newHashMapWithExpectedSize(32);
        Set<Class<?>> classSet = ReflectUtil.getSubTypesOf(IFileInfo.class);
        for (Class<?> clazz : classSet) {
            // IFileInfo implementations outside AbstractFileParser are skipped, because
            // getFileInfo needs setFileName.
            if (!AbstractFileParser.class.isAssignableFrom(clazz)) {
                continue;
            }
            // Instantiated here only to read getBankVersion; getFileInfo creates its own instances
            // later.
            AbstractFileParser parser = (AbstractFileParser) ReflectUtil.newInstance(clazz);
            if (parser == null) {
                logger.warn("回单文件名解析器{}实例化失败", clazz.getName());
                continue;
            }
            String bankVersionId = parser.getBankVersion();
            // The first class seen wins, and which one comes first follows the scanned set's
            // iteration order.
            if (result.containsKey(bankVersionId)) {
                logger.warn("银行版本{}存在多个回单文件名解析器：{}，{}，使用前者", bankVersionId,
                        result.get(bankVersionId).getName(), clazz.getName());
                continue;
            }
            result.put(bankVersionId, (Class<? extends AbstractFileParser>) clazz);
        }
        logger.info("回单文件名解析器加载完成，共{}个", result.size());
        return result;
    }
}
