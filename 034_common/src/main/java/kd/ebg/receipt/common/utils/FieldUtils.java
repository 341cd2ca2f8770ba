/*
 * Finds the value of a String field with a given name anywhere inside an object, using reflection.
 * The public method scans the object's own declared fields and then those of its direct
 * superclass. For each field, the private helper either returns the value of a matching String
 * field or, for a field that is neither basic nor static, searches that field's value recursively
 * through the public method. The first non-null match in declaration order is returned.
 */
package kd.ebg.receipt.common.utils;

import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

/**
 * 用于处理字段值
 */
public final class FieldUtils {
    private static final Logger logger = LoggerFactory.getLogger(FieldUtils.class);

    /**
     * Removed from both names before they are compared, so underscores never affect a match.
     */
    private static final String SEPARATOR = "_";

    /**
     * 基本类型集合
     */
    private static final Set<Class<?>> basicClass = Sets.newHashSet(
            boolean.class,
            byte.class,
            short.class,
            int.class,
            float.class,
            double.class,
            long.class,
            String.class,
            Boolean.class,
            Byte.class,
            Short.class,
            Integer.class,
            Float.class,
            Double.class,
            Long.class,
            Date.class,
            LocalDate.class,
            LocalTime.class,
            LocalDateTime.class,
            BigDecimal.class,
            Instant.class);

    /**
     * 获取目标对象中指定字段的值
     *
     * @param target    目标对象
     * @param fieldName 字段的名称
     * @return 字段值
     */
    public static String getFieldValue(Object target, String fieldName) {
        if (Objects.isNull(target)) {
            return null;
        }
        Class<?> targetClass = target.getClass();
        Field[] fields = targetClass.getDeclaredFields();
        for (Field field : fields) {
            // Each field is tried in turn. A null result means either no match or a matching
            // String field that holds null, and the loop moves on.
            String result = getFieldValue(fieldName, field, target);
            if (Objects.nonNull(result)) {
                return result;
            }
        }
        // 如果有父类，查找父类属性
        Class<?> parentClass = targetClass.getSuperclass();
        // 父类已经为Object类了，结束返回
        if (parentClass.equals(Object.class)) {
            return null;
        }
        // Only one superclass level is searched; fields declared higher up the hierarchy are never
        // examined.
        Field[] parentFields = parentClass.getDeclaredFields();
        for (Field field : parentFields) {
            String result = getFieldValue(fieldName, field, target);
            if (Objects.nonNull(result)) {
                return result;
            }
        }
        return null;
    }

    private static String getFieldValue(String fieldName, Field field, Object target) {
        if (Objects.isNull(target)) {
            return null;
        }
        ReflectionUtils.makeAccessible(field);
        String name = field.getName();
        Class<?> type = field.getType();
        try {
            // 名称相同且类型是String，获取字段值
            if (nameEqual(name, fieldName) && String.class.equals(type)) {
                return (String) field.get(target);
            }
            // 基本类型及静态字段（如枚举常量、单例），直接跳过
            if (basicClass.contains(type) || Modifier.isStatic(field.getModifiers())) {
                // Fields of these types end the search on that branch. A name match on a
                // non-String basic type, such as a Long, also yields null here.
                return null;
            }
            Object targetObj = field.get(target);
            // A null field value reaches the public method's null check and ends this branch.
            String value = getFieldValue(targetObj, fieldName);
            if (Objects.nonNull(value)) {
                return value;
            }
        } catch (IllegalAccessException e) {
            // An inaccessible field is logged and treated as no match.
            logger.error("获取值错误", e);
        }
        return null;
    }

    private static boolean nameEqual(String name1, String name2) {
        // For example, "acct_No" and "ACCTNO" both become "acctno" and match. The fixed
        // Locale.ENGLISH makes lowercasing independent of the default locale.
        String name1Copy = name1.replace(SEPARATOR, "").toLowerCase(Locale.ENGLISH);
        String name2Copy = name2.replace(SEPARATOR, "").toLowerCase(Locale.ENGLISH);
        return Objects.equals(name1Copy, name2Copy);
    }

}
