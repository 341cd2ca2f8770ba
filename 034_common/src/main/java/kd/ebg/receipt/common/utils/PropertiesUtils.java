/*
 * Reads ebgreceipt.properties once and returns its values with ${NAME:default} placeholders filled
 * from environment variables. getValue(String) loads the file from config/ under the working
 * directory if it exists, otherwise from the classpath, and caches it in the static props. It
 * strips an outer ${...} from the key, then passes the stored value to match, which sends each
 * ${...} segment to parse. getValue(String, Class) converts that text to a List, Integer, Long,
 * Boolean or String. All loading happens inside the synchronized getValue.
 */
package kd.ebg.receipt.common.utils;

import com.google.common.io.Resources;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.exception.EBBaseException;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * 工具类
 *
 */
public class PropertiesUtils {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PropertiesUtils.class);
    /**
     * Stays null until the first getValue call. It is set back to null when reading throws an
     * IOException, so the next call tries the load again.
     */
    public static Properties props;

    /**
     * 根据key获取属性值
     *
     * @param key 属性key
     * @return 属性值
     */
    public synchronized static String getValue(String key) {
        if (props == null) {
            props = new Properties();
            String fileNamePath = System.getProperty("user.dir") + "/config/ebgreceipt.properties";
            InputStream in = null;
            String storageRootPath = FileCommonUtils.checkPath(fileNamePath);
            try {
                // A copy under <user.dir>/config is preferred over the one bundled on the
                // classpath.
                if (FileCommonUtils.getFileByPath(storageRootPath).exists()) {
                    in = new FileInputStream(FileCommonUtils.getFileByPath(storageRootPath));
                } else {
                    URL url = Resources.getResource("ebgreceipt.properties");
                    in = url.openStream();
                }
                if (props != null) {
                    try (InputStreamReader inputStreamReader = new InputStreamReader(in, "utf-8");) {
                        props.load(inputStreamReader);
                    }
                }

                // An empty key raises EBBaseException only on the call that performs the load; the
                // finally block still closes the stream. Once props is loaded, an empty key is
                // looked up like any other key.
                if (EBGStringUtils.isEmpty(key)) {
                    throw new EBBaseException(ResManager.loadKDString("key值为空","PropertiesUtils_0","ebg-receipt-common"));
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
                props = null;
            } finally {
                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        logger.error(e.getMessage());
                    }
                }
            }
        }

        // A key written as "${db.url}" is looked up as "db.url".
        if (EBGStringUtils.isNotEmpty(key) && key.startsWith("${") && key.endsWith("}")) {
            key = key.substring(2, key.length() - 1);
        }

        // A missing or empty value becomes "" before expansion, so null is returned only when
        // props failed to load.
        if (props != null) {
            String value = props.getProperty(key);
            if (EBGStringUtils.isEmpty(value)) {
                value = "";
            }
            return match(value);

        }

        return null;
    }

    /**
     * The branch is chosen with requiredType.isAssignableFrom, so List.class, and any supertype of
     * List, gets the List branch. An empty value or a null from a failed load gives null for List,
     * 0 for Integer and Long, false for Boolean, and "" for String. Text that is not numeric makes
     * parseInt or parseLong throw NumberFormatException. A null requiredType, or any other type,
     * returns null.
     */
    public static <T> T getValue(String key, Class<T> requiredType) {
        String value = getValue(key);

        Object obj = null;
        if (requiredType != null) {
            //判断要转换的类型
            if (requiredType.isAssignableFrom(List.class)) {
                if (!isEmpty(value)) {
                    // Items are not trimmed: "a, b" yields "a" and " b".
                    String[] temp = value.split(",");
                    List<String> list = new ArrayList<>(16);
                    for (String str : temp) {
                        list.add(str);
                    }
                    obj = list;
                }
            } else if (requiredType.isAssignableFrom(Integer.class)) {
                if (isEmpty(value)) {
                    value = "0";
                }
                obj = Integer.parseInt(value);
            } else if (requiredType.isAssignableFrom(Long.class)) {
                if (isEmpty(value)) {
                    value = "0";
                }
                obj = Long.parseLong(value);
            } else if (requiredType.isAssignableFrom(Boolean.class)) {
                if (isEmpty(value)) {
                    value = "false";
                }
                obj = Boolean.valueOf(value);
            } else if (requiredType.isAssignableFrom(String.class)) {
                if (isEmpty(value)) {
                    obj = "";
                } else {
                    obj = value;
                }
            }
        }

        return (T) obj;
    }

    /**
     * Expects "NAME:default" or "NAME"; the environment variable NAME wins, else the text after the
     * colon. "X" or "X:" with X unset yields null.
     */
    public static String parse(String value) {
        String prop;
        String defaultVal;
        int index = value.indexOf(":");
        prop = index < 0 ? value : value.substring(0, index);
        defaultVal = System.getenv(prop);
        if (isEmpty(defaultVal)) {
            // An empty environment variable also falls back to the default. A leading colon, as in
            // ":5", gives no default because index must be greater than zero.
            if (index > 0) {
                if (index < value.length() - 1) {
                    defaultVal = value.substring(index + 1);
                }
            }
        }
        value = defaultVal;
        return value;
    }

    /**
     * Expands ${...} segments via parse. Once any segment is found, the result is the plain text
     * and the expansions in their original order. E.g. "a${X:1}b" gives "a1b".
     */
    public static String match(String value) {
        // The stack holds the start positions of "${" and of a plain "{" (the plain form only from
        // the third character on). Characters are copied to tempStr only while the stack is empty.
        // On "}" the most recent start is popped. Only a "${" start sends its inner text to parse,
        // after any text collected so far has been flushed. For "${A}-${B:2}" with A and B unset,
        // tempList becomes [null, "-", "2", ""].
        Stack matchStack = new Stack<>();
        StringBuilder tempStr = new StringBuilder();
        List<String> tempList = new ArrayList<>(16);
        for (int i = 0; i < value.length(); i++) {
            //取到了左边，就记下这个左边的位置，放到栈里面
            if (value.charAt(i) == '$' && i + 1 < value.length() && value.charAt(i + 1) == '{') {
                matchStack.push(i);
            } else if (i > 1 && value.charAt(i) == '{' && value.charAt(i - 1) != '$') {
                matchStack.push(i);
            } else if (i > 1 && value.charAt(i) == '}') {
                int index = Integer.parseInt(String.valueOf(matchStack.pop()));
                //对应的左括号是'${'时，解析其中的变量
                if (i > index && value.charAt(index) == '$') {
                    if (!isEmpty(tempStr.toString())) {
                        tempList.add(tempStr.toString());
                        tempStr.setLength(0);
                    }
                    tempList.add(parse(value.substring(index + 2, i)));
                }
            } else {
                if (matchStack.isEmpty()) {
                    tempStr.append(value.charAt(i));
                }
            }

        }
        //将括号内的内容拼接
        if (tempList.size() > 0) {
            tempList.add(tempStr.toString());
            tempStr = new StringBuilder();
            for (int i = 0; i < tempList.size(); i++) {
                // Null and empty entries are skipped, so an unresolved placeholder adds nothing.
                // The example above gives "-2".
                if (!isEmpty(tempList.get(i))) {
                    tempStr.append(tempList.get(i));
                }
            }
        }
        return tempStr.toString();
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

}
