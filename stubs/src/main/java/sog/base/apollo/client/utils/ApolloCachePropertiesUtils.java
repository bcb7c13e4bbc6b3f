/* Stand-in for the maker's sog.base.apollo.client library (not served by any registry): reads the
   properties that apollo-client cached on local disk for this app, and tells where a property is set. */
package sog.base.apollo.client.utils;

import com.ctrip.framework.apollo.build.ApolloInjector;
import com.ctrip.framework.apollo.core.utils.ClassLoaderUtil;
import com.ctrip.framework.apollo.util.ConfigUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ApolloCachePropertiesUtils {

    /** MessageFormat pattern; {0}, {1} and {2} each take the property's name. */
    public static String configTip = "属性{0}未配置或配置值不正确，请通过以下任一方式配置："
            + "JVM系统属性 -D{0}=值，或环境变量 {1}，或Apollo配置项 {2}";

    private ApolloCachePropertiesUtils() {
    }

    /**
     * Reads every namespace file apollo-client cached for this app and cluster, named
     * {@code appId+cluster+namespace.properties} in {@code <cache dir>/config-cache}, into one
     * Properties; files are read in name order, so a later namespace wins on a shared key.
     *
     * @return the cached properties; empty, never null, when there are none or they cannot be read
     */
    public static Properties getProperties() {
        Properties properties = new Properties();
        try {
            ConfigUtil configUtil = ApolloInjector.getInstance(ConfigUtil.class);
            String prefix = configUtil.getAppId() + "+" + configUtil.getCluster() + "+";
            File[] files = cacheDir(configUtil).listFiles(
                    (dir, name) -> name.startsWith(prefix) && name.endsWith(".properties"));
            if (files == null) {
                return properties;
            }
            Arrays.sort(files);
            for (File file : files) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    properties.load(in);
                }
            }
        } catch (Exception | LinkageError e) {
            log.warn("读取Apollo本地缓存配置失败: {}", e.toString());
            return new Properties();
        }
        return properties;
    }

    /** The folder apollo-client 1.9.2 writes to: the default cache dir, or the class path where that is not writable. */
    private static File cacheDir(ConfigUtil configUtil) {
        File defaultDir = new File(configUtil.getDefaultLocalCacheDir());
        if (defaultDir.isDirectory() && Files.isWritable(defaultDir.toPath())) {
            return new File(defaultDir, "config-cache");
        }
        return new File(ClassLoaderUtil.getClassPath(), "config-cache");
    }
}
