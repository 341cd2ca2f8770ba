/*
 * Checks that booting the host registers exactly the bank versions that the bank plug-in jars
 * declare, and that it resolves a handler for every key in handlerReceipt.json. The expected set
 * is built on its own: the test scans the jars that hold kd/ebg/receipt/banks, creates each
 * concrete BankMetaDataCollector, and gathers its main and extra version IDs. The registered set
 * is read from BankBundleManager after boot. Both are TreeSets, so the comparison ignores order
 * and duplicates.
 */
package kd.ebg.receipt.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.google.common.io.Resources;

import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;
import kd.ebg.receipt.mservice.boot.handler.EBServiceHandlerContainer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program's start, as the host boots it.
 */
class ProgramStartTest {

    @BeforeAll
    static void boot() {
        // Boots once for the class, because the assertions read the state that the host start
        // leaves behind.
        HostTestSupport.boot();
    }

    @Test
    void startRegistersEveryBankOfTheClassPathAndEveryHandlerKey() throws Exception {
        Set<String> declared = bankVersionsDeclaredInBankJars();
        // Guards against an empty pass: if no bank jar were found, both sets could be empty and
        // still equal.
        assertFalse(declared.isEmpty());
        Set<String> registered = BankBundleManager.getInstance().getAllBankVersionInfo().stream()
                .map(BankVersionMetaInfo::getBankVersionID).collect(Collectors.toCollection(TreeSet::new));
        // Equality fails in both directions: a jar bank that the start skipped fails, and so does
        // a registered version that no jar declares.
        assertEquals(declared, registered);

        // Only the top-level keys of the JSON matter here. Each key must resolve to a handler, and
        // the key is the failure message, so a failure names the missing key.
        String handlers = Resources.toString(Resources.getResource("handlerReceipt.json"), StandardCharsets.UTF_8);
        Set<String> keys = JSON.parseObject(handlers).keySet();
        assertFalse(keys.isEmpty());
        for (String key : keys) {
            assertNotNull(EBServiceHandlerContainer.getHandlerEnhance(key), key);
        }
    }

    /** The bank versions (main and extra) of every bank plug-in in the bank jars on the class path. */
    private static Set<String> bankVersionsDeclaredInBankJars() throws Exception {
        Set<String> versions = new TreeSet<>();
        ClassLoader loader = ProgramStartTest.class.getClassLoader();
        // getResources yields every class-path root that holds this package path. The protocol
        // check below drops directory roots, so only jar roots count.
        Enumeration<URL> packages = loader.getResources("kd/ebg/receipt/banks");
        while (packages.hasMoreElements()) {
            URL url = packages.nextElement();
            if (!"jar".equals(url.getProtocol())) {
                continue;
            }
            // The whole jar is scanned, not only the banks package, so a collector elsewhere in
            // the same jar also counts.
            JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                String name = entries.nextElement().getName();
                // Nested and anonymous classes (names with $) are skipped. Dropping the last 6
                // characters removes ".class", so "a/b/C.class" becomes "a.b.C".
                if (!name.endsWith(".class") || name.contains("$")) {
                    continue;
                }
                // Loads without initializing, so static initializers run only for the classes that
                // are later instantiated.
                Class<?> clazz = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                if (!BankMetaDataCollector.class.isAssignableFrom(clazz) || clazz.isInterface()
                        || Modifier.isAbstract(clazz.getModifiers())) {
                    continue;
                }
                // Needs a no-argument constructor that can be called from here; otherwise the
                // reflective call throws and the test fails.
                BankMetaDataCollector collector = (BankMetaDataCollector) clazz.getDeclaredConstructor().newInstance();
                versions.add(collector.getBankVersionMetaInfo().getBankVersionID());
                // Extra version infos may be null, and then only the main version is added.
                if (collector.getBankVersionExtMetaInfos() != null) {
                    collector.getBankVersionExtMetaInfos().forEach(info -> versions.add(info.getBankVersionID()));
                }
            }
        }
        return versions;
    }
}
