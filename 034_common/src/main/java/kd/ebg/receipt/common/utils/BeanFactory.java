/*
 * A small reflection-based container that builds and wires objects of classes annotated with
 * Spring's Component, Service or Configuration, without a Spring context. init records these
 * classes by name in classCache, invoking each Bean-annotated method along the way and storing its
 * result. It then constructs every cached class that container does not yet hold. construct fills
 * constructor parameters from the container, from configuration values or with lists of
 * implementations. Autowired then fills annotated fields and calls construct for missing
 * dependencies. Both maps are static and keyed by fully qualified class name, so every instance
 * shares one set of beans, which getBean reads.
 */
package kd.ebg.receipt.common.utils;

import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

/**
 * 简单的IOC容器，IOC方式获取对象，
 * 主要可以用来注入自定义对象，使其中的依赖得到注入。
 */
public class BeanFactory {
    /**
     * 容器
     */
    private static Map<String, Object> container = Maps.newHashMapWithExpectedSize(16);
    /**
     * Class缓存，用于创建对象
     */
    private static Map<String, Class> classCache = Maps.newHashMapWithExpectedSize(16);

    /**
     * This is the lazily created shared instance; the public constructor can still create others,
     * and they use the same static maps.
     */
    private static BeanFactory instance;

    /**
     * 懒加载，单例模式
     */
    public static synchronized BeanFactory getInstance() {
        if (instance == null) {
            instance = new BeanFactory();
        }
        return instance;
    }

    public BeanFactory() {
    }
    /**
     * 初始化
     */
    public void init() {
        //获取所有要管理的对象
        Set<Class<?>> componentClassSet= ReflectUtil.getTypesAnnotatedWith(Component.class);
        // Classes are cached one annotation set at a time, and Bean methods run during this
        // caching. A Bean method's owner is therefore built when only the classes cached so far
        // are known.
        intClassCache(componentClassSet);
        Set<Class<?>> serviceClassSet= ReflectUtil.getTypesAnnotatedWith(Service.class);
        intClassCache(serviceClassSet);
        Set<Class<?>> configClassSet= ReflectUtil.getTypesAnnotatedWith(Configuration.class);
        intClassCache(configClassSet);
        //使用创建bean的方法，把这些bean放入容器里面
        for (Map.Entry<String,Class> entry : classCache.entrySet()){
            try{
                String clazzName=entry.getKey();
                // The Quartz SchedulerFactoryBean is skipped by name and never built here.
                if (clazzName.equals("org.springframework.scheduling.quartz.SchedulerFactoryBean")) continue;
                if (!container.containsKey(clazzName)){
                    container.put(clazzName, construct(classCache.get(clazzName)));
                }
            }catch (Exception e){
                // A class that fails is printed and skipped, so init goes on with the rest;
                // getBean then returns null for it.
                System.out.println(e);
            }
        }
    }

    private void intClassCache(Set<Class<?>> classSet) {
        // Each class is keyed by its fully qualified name, so a class with the same name added
        // later replaces the earlier one.
        for (Class c : classSet) {
            classCache.put(c.getName(), c);
            Method[] methods = c.getDeclaredMethods();
            for (Method method : methods) {
                // A Bean method is invoked at once on an instance of its declaring class obtained
                // through construct. The result is stored under the method's declared return type
                // name, not under its runtime class.
                if (method.isAnnotationPresent(Bean.class)) {
                    // 待构造参数列表
                    Parameter[] parameters = method.getParameters();
                    Object[] objs = new Object[parameters.length];
                    // 构造参数列表的每个参数
                    for (int i = 0; i < parameters.length; i++) {
                        // Only Value-annotated parameters are filled, and the rest stay null when
                        // the method is invoked. A missing property throws from requireNonNull
                        // outside the try below, which stops intClassCache and init.
                        if (parameters[i].isAnnotationPresent(Value.class)) {
                            Value valueAnnoation = parameters[i].getAnnotation(Value.class);
                            String value = valueAnnoation.value();
                            Object propertiedValue = Objects.requireNonNull(PropertiesUtils.getValue(value, parameters[i].getType()));
                            objs[i] = propertiedValue;
                        }
                    }
                    try {
                        Class clz = method.getReturnType();
                        classCache.put(clz.getName(), clz);
                        Object implBean = method.invoke(construct(c), objs);
                        container.put(clz.getName(), implBean);
                    } catch (Exception e) {
                        // When the Bean method fails, nothing is stored in container, but the
                        // return type is already in classCache, so init later tries to construct
                        // that type directly.
                        System.out.println(e.getCause());
                    }

                }
            }
        }
    }


    /**
     * 由ClassName构造对象，若容器中有则直接返回
     *
     * @param clazz Class对象
     * @return Object对象
     */
    public Object construct(Class clazz) {
        // The lookup is by class name, so an object already in the container is returned without
        // running any constructor.
        if (container.containsKey(clazz.getName())) {
            // 容器中有，不用重新构造
            return container.get(clazz.getName());
        }
        Object bean = null;
        try {
            /*构造对象*/
            Constructor<?>[] constructors = clazz.getConstructors();
            // Every public constructor runs in turn, each making a new object. bean ends up
            // holding the last one built, while putIfAbsent keeps the first in the container. An
            // interface, a class with no public constructor, or an abstract class with only a
            // no-argument constructor gives null.
            for (Constructor constructor : constructors) {
                // 待构造参数列表
                Parameter[] parameters = constructor.getParameters();
                Class<?>[] classTypes = constructor.getParameterTypes();
                // 判断是否是无参构造
                if (classTypes.length == 0) {
                    if (!Modifier.isAbstract(clazz.getModifiers())) {
                        // 非抽象类,可进行实例化
                        bean = clazz.newInstance();
                        // 注入前先放入容器，使相互依赖的对象可从容器中取得
                        if (classCache.containsKey(clazz.getName())) {
                            // The object is stored before field injection so that a field
                            // referring back to this class finds this object instead of building
                            // another. Classes missing from classCache never get a container entry
                            // here.
                            container.putIfAbsent(clazz.getName(), bean);
                        }
                        // 对象的成员变量注入
                        this.Autowired(bean);
                    }
                } else {
                    Object[] objs = new Object[parameters.length];
                    // 构造参数列表的每个参数
                    for (int i = 0; i < parameters.length; i++) {
                        // 要注入的构造参数类型
                        if (classCache.containsKey(parameters[i].getType().getName())) {
                            // 构造参数类型容器中没有，递归构造
                            if (!container.containsKey(parameters[i].getType().getName())) {
                                // Only parameter types found in classCache are built this way, and
                                // each result is stored so that later parameters and classes reuse
                                // it.
                                container.put(parameters[i].getType().getName(), construct(parameters[i].getType()));
                            }
                            objs[i] = container.get(parameters[i].getType().getName());
                        } else if (parameters[i].isAnnotationPresent(Value.class)) {
                            // 待注入的值，从配置文件中取
                            Value valueAnnoation = parameters[i].getAnnotation(Value.class);
                            String value = valueAnnoation.value();
                            // A Value parameter whose property is missing throws here, and the
                            // catch below rethrows it as IllegalStateException naming the class.
                            Object propertiedValue = Objects.requireNonNull(PropertiesUtils.getValue(value, parameters[i].getType()));
                            objs[i] = propertiedValue;
                        } else if (List.class.isAssignableFrom(parameters[i].getType())) {
                            Parameter param = parameters[i];
                            // The parameter must be declared with a type argument, such as
                            // List<Foo>; a raw List fails this cast and construct throws. The
                            // first type argument is the type whose implementations are gathered.
                            ParameterizedType pt = (ParameterizedType) param.getParameterizedType();
                            Class clz = (Class) pt.getActualTypeArguments()[0];
                            List<Object> clzList = new ArrayList<>(16);
                            // 使用反射，获取接口下的所有实现类
                            Set<Class<?>> clzImplSet = ReflectUtil.getSubTypesOf(clz);

                            // Implementations are created fresh with their no-argument
                            // constructor, not taken from the container, and they get no field
                            // injection. Parameters that match none of these branches are passed
                            // as null.
                            for (Class c : clzImplSet) {
                                // 实现类非抽象类，作为可注入的类型
                                if (!Modifier.isAbstract(c.getModifiers())) {
                                    clzList.add(c.newInstance());
                                }
                            }
                            objs[i] = clzList;
                        }
                    }
                    // 构造有参对象
                    bean = constructor.newInstance(objs);
                    // 注入前先放入容器，使相互依赖的对象可从容器中取得
                    if (classCache.containsKey(clazz.getName())) {
                        // This entry is added only after the constructor has run, so constructor
                        // parameters cannot obtain this object from the container.
                        container.putIfAbsent(clazz.getName(), bean);
                    }
                    // 对象的成员变量注入
                    this.Autowired(bean);
                }
            }
            return bean;
        } catch (Exception e) {
            // Any failure, including one from a nested construct call, comes out as
            // IllegalStateException carrying the class name and the cause.
            throw new IllegalStateException("构造对象失败: " + clazz.getName(), e);
        }
    }


    /**
     * 对实例对象的成员变量注入
     */
    public void Autowired(Object bean) {
        // Only fields declared by the bean's own class are examined; inherited fields are not
        // injected.
        Field[] fields = bean.getClass().getDeclaredFields();
        for (Field field : fields) {
            // 对每个成员变量判断是否要注入
            if (field.isAnnotationPresent(Autowired.class)) {
                ReflectionUtils.makeAccessible(field);
                Class<?> fieldClazz = field.getType();
                // Unlike constructor parameters, abstract subtypes are not filtered out here. If
                // any newInstance call fails, the error is printed and the field keeps its
                // previous value.
                if (List.class.isAssignableFrom(fieldClazz)) {
                    ParameterizedType pt = (ParameterizedType) field.getGenericType();
                    Class clz = (Class) pt.getActualTypeArguments()[0];
                    List<Object> clzList = new ArrayList<>(16);
                    Set<Class<?>> clzImplSet = ReflectUtil.getSubTypesOf(clz);
                    try {
                        for (Class c : clzImplSet) {
                            clzList.add(c.newInstance());
                        }
                        field.set(bean, clzList);
                    } catch (Exception e) {
                        System.out.println(e.getCause());
                    }
                } else {
                    String clazzName = fieldClazz.getName();
                    // Field types missing from classCache are left untouched, so an Autowired
                    // field of an unmanaged type stays null.
                    if (classCache.containsKey(clazzName)) {
                        // 成员变量容器中没有，递归构造
                        if (!container.containsKey(clazzName)) {
                            container.put(clazzName, construct(fieldClazz));
                        }
                        // 使成员变量对象从容器中取得
                        try {
                            field.set(bean, container.get(clazzName));
                        } catch (Exception e) {
                            System.out.println(e.getCause());
                        }
                    }
                }
            } else if (field.isAnnotationPresent(Value.class)) {
                Value valueAnnoation = field.getAnnotation(Value.class);
                String value = valueAnnoation.value();
                // A missing property makes requireNonNull throw NullPointerException, which
                // propagates out of Autowired; inside construct it becomes IllegalStateException.
                Object propertiedValue = Objects.requireNonNull(PropertiesUtils.getValue(value, field.getType()));
                ReflectionUtils.makeAccessible(field);
                try {
                    field.set(bean, propertiedValue);
                } catch (IllegalAccessException e) {
                    System.out.println(e.getCause());
                }
            }
        }
        // If still absent, the bean is registered under its own runtime class name; this covers
        // objects passed in directly rather than built through construct.
        if (classCache.containsKey(bean.getClass().getName())) {
            if (!container.containsKey(bean.getClass().getName())) {
                container.put(bean.getClass().getName(), bean);
            }
        }
    }

    /**
     * When nothing is stored under the exact class name, this returns null instead of building the
     * object. Asking for an interface therefore finds only a bean stored under that name, such as
     * a Bean method result.
     */
    public static <T> T getBean(Class<T> requiredType) {
        if (container.containsKey(requiredType.getName())) {
            Object obj = container.get(requiredType.getName());
            return (T) obj;
        }
        return null;
    }

    /**
     * The name must be a fully qualified class name, since the container uses no other kind of
     * key. The unchecked cast only fails where the caller uses the result as the wrong type.
     */
    public static <T> T getBean(String beanName) {
        if (container.containsKey(beanName)) {
            Object obj = container.get(beanName);
            return (T) obj;
        }
        return null;
    }
}
