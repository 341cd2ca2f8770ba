/*
 * Finds classes at runtime by scanning jar files reachable from the context class loader under
 * given package prefixes. getTypesAnnotatedWith and getSubTypesOf both rely on getAllClassByPath.
 * That method turns a package name into a resource path, opens each jar URL found for it, and
 * loads every .class entry through getClassNameByJar without initializing it. The resulting list
 * is cached per package name in classCache. Resources that are not jar URLs, such as plain
 * directories, are skipped. newInstance creates an object from a class or a class name and returns
 * null on any Exception.
 */
package kd.ebg.receipt.common.utils;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.ebg.receipt.common.core.utils.StringUtils;

public class ReflectUtil {

    /**
     * Maps a package name to the classes loaded for it; it is read and written only inside the
     * synchronized getAllClassByPath.
     */
    private static Map<String, List<Class>> classCache = new HashMap<>(16);
    /**
     * Fallback prefix used when packageScan is empty, and the fixed prefix for
     * getSubTypesOf(Class).
     */
    private static String packageName = "kd.ebg.receipt";

    /**
     * The prefixes walked by getTypesAnnotatedWith(Class); results from all of them are merged
     * into one set.
     */
    private static List<String> packageScans = Lists.newArrayList("kd.ebg.receipt.common", "kd.ebg.receipt.business", "kd.ebg.receipt.mservice", "kd.ebg.receipt.formplugin");

    public static <T> T newInstance(Class<T> clazz) {
        T t = null;
        try {
            // Needs an accessible no-argument constructor. Any Exception, including one thrown by
            // the constructor itself, yields null.
            t = (T) Class.forName(clazz.getName()).newInstance();
        } catch (Exception e) {
            return null;
        }
        return t;
    }

    public static <T> T newInstance(String clazz) {
        T t = null;
        try {
            // The cast is unchecked, so a class of the wrong type surfaces as a ClassCastException
            // at the caller.
            t = (T) Class.forName(clazz).newInstance();
        } catch (Exception e) {
            return null;
        }
        return t;
    }

    public static Set<Class<?>> getTypesAnnotatedWith(Class clazz) {
        Set<Class<?>> classSet = new HashSet<>(16);
        for (String packageScan : packageScans) {
            classSet.addAll(getTypesAnnotatedWith(clazz, packageScan));
        }
        return classSet;
    }

    public static Set<Class<?>> getTypesAnnotatedWith(Class clazz, String packageScan) {
        Set<Class<?>> classSet = new HashSet<>(16);
        if (StringUtils.isEmpty(packageScan)) {
            packageScan = packageName;
        }
        List<Class> allClass = getAllClassByPath(packageScan);
        for (Class c:allClass) {
            // getAnnotation sees only annotations retained at runtime.
            if(null!=c.getAnnotation(clazz)){
                classSet.add(c);
            }
        }
        return classSet;
    }

    public static Set<Class<?>> getSubTypesOf(Class clazz){
        return getSubTypesOf(clazz,packageName);
    }

    public static Set<Class<?>> getSubTypesOf(Class clazz,String packageScan){
        Set<Class<?>> classSet = new HashSet<>(16);
        // Only interfaces are handled; passing a class returns an empty set.
        if(clazz.isInterface()){
            if(StringUtils.isEmpty(packageScan)){
                packageScan = packageName;
            }
            List<Class> allClass = getAllClassByPath(packageScan);
            for (int i = 0; i < allClass.size(); i++) {
                // Interfaces and abstract classes carry the abstract modifier, so only concrete
                // implementations are kept.
                if(!Modifier.isAbstract(allClass.get(i).getModifiers())){
                    if (clazz.isAssignableFrom(allClass.get(i))){
                        if (!clazz.equals(allClass.get(i))) {
                            classSet.add(allClass.get(i));
                        }
                    }
                }
            }
        }
        return classSet;
    }

    private static synchronized List<Class> getAllClassByPath(String packageName) {
        // Cached per package name; access is serialized on the class lock.
        if(classCache.containsKey(packageName)){
            return classCache.get(packageName);
        }
        //class类的集合
        List<Class> allClassList = new ArrayList<>(16);
        // The list is cached before it is filled, so an I/O failure leaves a permanently partial
        // entry.
        classCache.put(packageName,allClassList);
        //获取类加载器
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        //包名转为路径
        String path=packageName.replaceAll("\\.","\\/");
        try {
            Enumeration<URL> enumeration = classLoader.getResources(path);
            //循环迭代下去
            while (enumeration.hasMoreElements()){
                URL url = enumeration.nextElement();
                //获取资源协议，只处理jar包
                String type = url.getProtocol();
                if("jar".equalsIgnoreCase(type)){
                    try {
                        JarURLConnection jarURLConnection = (JarURLConnection)url.openConnection();
                        JarFile jarFile = jarURLConnection.getJarFile();
                        // getClassNameByJar reads every entry of the jar, not only those under
                        // path, so the list can hold classes from other packages in the same jar.
                        allClassList.addAll(getClassNameByJar(jarFile));
                    }catch (IOException e){

                    }
                }

            }
        } catch (IOException e) {

        }
        return allClassList;
    }


    /**
     * The entry "kd/ebg/receipt/A$B.class" becomes "kd.ebg.receipt.A$B", the binary name that
     * forName accepts. Loading with initialize set to false means static initializers do not run
     * here. Classes that fail with an Exception or LinkageError are left out without any log.
     */
    public static List<Class> getClassNameByJar(JarFile jarFile) {
        List<Class> classNames = new ArrayList<>(16);
        Enumeration<?> entrys = jarFile.entries();
        while(entrys.hasMoreElements()){
            JarEntry jarEntry =(JarEntry) entrys.nextElement();
            String entryName = jarEntry.getName();
            if(entryName.endsWith(".class")){
                String className =entryName.replace("/",".");
                className=className.substring(0,className.indexOf(".class"));
                try {
                    //将能加载到的类装入集合中
                    classNames.add(Class.forName(className, false, Thread.currentThread().getContextClassLoader()));
                }catch (Exception | LinkageError e){

                }
            }

        }
        return classNames;
    }


}
