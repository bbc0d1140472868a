/*
 * Turns jar file names into grouped, ordered version records for an upgrade check, and also
 * converts jar files to and from Base64 text. Each public parse entry point builds one
 * JarVersionInfo per name or File and passes it to parse(Map, JarVersionInfo). That method
 * normalizes the name with removeEnv and convert, picks a group key and a version string, turns
 * the string into a long[] version and files the record under its group. The map-level sort then
 * orders each group, numbers its entries and folds together groups listed in
 * SAME_JAR_PRIORITY_LIST. The static tables are only read during parsing, and sorting runs after
 * all records of a call are grouped, because the numbering depends on each group's final size.
 */
package weaver.monitor.upgrade.microup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;

import weaver.monitor.upgrade.domain.JarVersionInfo;
import weaver.monitor.util.Util;

/**
 * Has only static members, so each parse call works on its own HashMap and shares nothing but the
 * constant tables. jarIncludeFiles is empty, so FilterUtils.doFilter admits every name and only
 * jarExcludeFiles can reject one. jarExcludeFiles lists jars, literally or with '*', whose group
 * is not cut at the last dash; getSpecialJarName decides their group instead. FAKE_CONVERT_MAP
 * maps a jar's actual file name to an older name, and that older name then decides its group and
 * version.
 */
@SuppressWarnings("Duplicates")
public class JarParser {

    private static final Logger log = LogManager.getLogger(JarParser.class);

    public static final String e10AllinoneToolsVersion = "1.1.53";

    //空白
    private static final List<String> jarIncludeFiles = new ArrayList<>();

    /**
     * jar包排除集合
     */
    private static final List<String> jarExcludeFiles = Arrays.asList(
            "spring-context-support-1.0.11.jar",
            "rxjava-*.jar",
            "UserAgentUtils-*.jar",
            "jersey-server-*.jar",
            "jersey-client-*.jar",
            "dom4j-1.6.1.jar",
            "jersey-json-1.20.jar",
            "jersey-json-1.9.jar",
            "annotations-2.20.42.jar",
            "annotations-21.0.1.jar",
            "annotations-4.1.1.4.jar",
            "jetty-util-6.1.26.jar",
            "neko-htmlunit-2.24.jar",
            "jetty-util-9.4.19.v20190610.jar",
            "jline-2.12.jar",
            "metrics-core-2.2.0.jar",
            "okhttp-2.7.5.jar",
            "okhttp-3.10.0.jar",
            "okhttp-4.10.0.jar",
            "okhttp-2.5.0.jar"

    );

    /**
     * Names with a fixed shape, whose version sits between a known prefix and a known suffix. Each
     * regex has exactly three groups, so generateJarAndVersionAndGroup joins groups 1 and 3 into
     * the name and keeps group 2 as the version. Order matters because find() is used and the
     * first hit wins. The sevenzipjbinding-all-platforms entry must precede sevenzipjbinding;
     * otherwise 'sevenzipjbinding-all-platforms-16.02.jar' would match the shorter pattern with
     * version 'all-platforms-16.02'.
     */
    private static final List<String> JAR_FULL_NAME_REGEXES = Arrays.asList(
            "(sevenzipjbinding-all-platforms)-(.*?)(\\.jar)",
            "(sevenzipjbinding)-(.*?)(\\.jar)",
            "(hive-exec)-(.*?)(-core\\.jar)",
            "(bimface-java-sdk)-(.*?)(\\.jar)",
            "(hive-llap-common)-(.*?)(-tests\\.jar)",
            "(htrace-core)-(.*?)(-incubating\\.jar)",
            "(htrace-core4)-(.*?)(-incubating\\.jar)",
            "(javassist)-(.*?)(\\.jar)",
            "(listenablefuture)-(.*?)(-empty-to-avoid-conflict-with-guava\\.jar)",
            "(mssql-jdbc)-(.*?)(-preview\\.jar)",
            "(orc-core)-(.*?)(-shaded-protobuf\\.jar)",
            "(orc-mapreduce)-(.*?)(-shaded-protobuf\\.jar)",
            "(slider-core)-(.*?)(-incubating\\.jar)",
            "(twill-api)-(.*?)(-incubating\\.jar)",
            "(twill-common)-(.*?)(-incubating\\.jar)",
            "(twill-core)-(.*?)(-incubating\\.jar)",
            "(twill-discovery-api)-(.*?)(-incubating\\.jar)",
            "(twill-discovery-core)-(.*?)(-incubating\\.jar)",
            "(twill-zookeeper)-(.*?)(-incubating\\.jar)"
    );

    /**
     * 特定jar包分组  注：合并时以列表中第一个存在的分组作为分组名
     */
    private static final Map<String, List<String>> SAME_JAR_PRIORITY_LIST = MapUtils.newHashMap(
            "dubbo", Arrays.asList(
        "dubbo",
        "dubbo-2.7.15-weaver-release",
        "dubbo-2.7.15-weaver-develop"),
            "spring-data-redis", Arrays.asList(
        "spring-data-redis",
        "spring-data-redis-2.1.11.RELEASE"),
            "transmittable-thread-local", Arrays.asList(
        "transmittable-thread-local",
        "transmittable-thread-local-2.13.2"),
            "druid-1.1.23", Arrays.asList(
        //全部识别为druid-1.1.23
        "druid-1.1.23",
        "druid-1.1.23-weaver",
        "druid"),
            "mybatis", Arrays.asList(
        "mybatis",
        "mybatis-3.5.6",
        "mybatis-3.5.6-weaver"),
            "jsonrpc4j", Arrays.asList(
        "jsonrpc4j",
        "jsonrpc4j-1.6-weaver-develop"
    ),
            "ofdrw-converter",
            Arrays.asList("ofdrw-converter", "ofdrw-converter-1.17.14-weaver")
    );

    /**
     * jar包名称的正则替换集合 注：key为正则，value为替换内容
     */
    private static final Map<String, String> REGULAR_REPLACE_NAME_MAP = MapUtils.newHashMap(
        "release-snapshot", "release.snapshot",
        "release-SNAPSHOT", "release.SNAPSHOT",
        "RELEASE-snapshot", "RELEASE.snapshot",
        "RELEASE-SNAPSHOT", "RELEASE.SNAPSHOT",
        "develop-snapshot", "develop.snapshot",
        "develop-SNAPSHOT", "develop.SNAPSHOT",
        "DEVELOP-snapshot", "DEVELOP.snapshot",
        "DEVELOP-SNAPSHOT", "DEVELOP.SNAPSHOT",

        "-SNAPSHOT.jar", ".SNAPSHOT.jar",
        "-snapshot.jar", ".snapshot.jar",
        "-hotfix", ".hotfix",

        "-beta[.]jar$", ".jar",
        "-runtime[.]jar$", ".jar",
        "-indy[.]jar$", ".jar",
        "groovy-all", "groovy",

        "[.]Final[.]", ".",
        "[.]Final-", "-",
        "-Greenwich-RELEASE.jar$", ".jar",

        "-alpha.jar$", ".jar",
        "-alpha4.jar$", ".jar"
    );

    /**
     * 正则转换集合
     */
    private static final List<String> CONVERT_LIST = Arrays.asList(
            "-aarch_64[.]jar$",
            "-arm[.]jar$",
            "-arm64[.]jar$",
            "-armhf[.]jar$",
            "-x86[.]jar$",
            "-x86_64[.]jar$",
            "-jre[.]jar$"
    );

    /**
     * 虚假升级jar包的转换集合
     */
    private static final Map<String, String> FAKE_CONVERT_MAP = MapUtils.newHashMap(
            "hutool-all-5.8.35.weaver.20240299.jar", "hutool-all-5.7.0.jar",
            "spring-webmvc-6.2.0.weaver.20240299.jar", "spring-webmvc-5.1.10.RELEASE.weaver.20241105.jar",
            "spring-core-6.2.0.weaver.20240299.jar", "spring-core-5.1.10.RELEASE.jar",
            "spring-security-config-6.3.9.weaver.20240299.jar", "spring-security-config-5.1.10.RELEASE.jar",
            "spring-security-crypto-6.3.9.weaver.20240299.jar", "spring-security-crypto-5.1.6.RELEASE.jar",
            "hive-llap-common-4.0.1.weaver.20240299.jar", "hive-llap-common-2.3.10.jar",
            "commons-configuration-2.10.1.weaver.20240299.jar", "commons-configuration-1.10.jar",
            "redisson-3.23.0.weaver.20240299.jar", "redisson-3.17.7.RELEASE.weaver.20250302.jar",
            "parquet-column-1.15.1.weaver.20240299.jar", "parquet-encoding-1.12.2.jar",
            "activemq-broker-5.18.3.weaver.20240299.jar", "activemq-broker-5.16.6.jar",
            "nacos-client-2.4.0.weaver.20240299.jar", "nacos-client-1.4.2.weaver.20230626.jar",
            "commons-beanutils-1.11.0.weaver.20240299.jar", "commons-beanutils-1.9.4.jar",
            "parquet-hadoop-1.15.1.weaver.20240299.jar", "parquet-hadoop-1.12.2.jar",
            "parquet-common-1.15.1.weaver.20240299.jar", "parquet-common-1.12.2.jar",
            "parquet-column-1.15.1.weaver.20240299.jar", "parquet-column-1.12.2.jar",
            "poi-scratchpad-5.4.0.weaver.20240299.jar", "poi-scratchpad-4.1.2.jar",
            "poi-ooxml-5.4.0.weaver.20240299.jar", "poi-ooxml-4.1.2.jar",
            "poi-5.4.0.weaver.20240299.jar", "poi-4.1.2.jar",
            "dubbo-3.2.17.weaver.20240299.jar", "dubbo-2.7.23.weaver.20240230.jar",
            "dubbo-common-3.2.17.weaver.20240299.jar", "dubbo-common-2.7.23.weaver.20240230.jar",
            "dubbo-remoting-api-3.2.17.weaver.20240299.jar", "dubbo-remoting-api-2.7.23.weaver.20240230.jar",
            "dubbo-rpc-api-3.2.17.weaver.20240299.jar", "dubbo-rpc-api-2.7.23.weaver.20240230.jar",
            "dubbo-serialization-api-3.2.17.weaver.20240299.jar", "dubbo-serialization-api-2.7.23.weaver.20240230.jar",
            "dubbo-spring-boot-autoconfigure-3.2.17.weaver.20240299.jar", "dubbo-spring-boot-autoconfigure-2.7.23.jar",
            "dubbo-spring-boot-autoconfigure-compatible-3.2.17.weaver.20240299.jar", "dubbo-spring-boot-autoconfigure-compatible-2.7.23.jar",
            "dubbo-spring-boot-starter-3.2.17.weaver.20240299.jar", "dubbo-spring-boot-starter-2.7.23.jar",
            "spring-boot-loader-tools-3.3.1.weaver.20240299.jar", "spring-boot-loader-tools-2.1.9.RELEASE.jar",
            "jetty-util-9.2.28.v20190418.weaver.20240299.jar", "jetty-util-6.1.26.jar",
            "spring-integration-core-5.1.13.RELEASE.weaver.20240299.jar", "spring-integration-core-5.1.8.RELEASE.jar",
            "kafka-clients-3.8.4.weaver.20240299.jar", "kafka-clients-2.6.0.jar",
            "spring-kafka-3.2.2.weaver.20240299.jar", "spring-kafka-2.2.9.RELEASE.jar",
            "postgresql-42.5.5.weaver.20240299.jar", "postgresql-42.3.9.jar",
            "kernel-9.1.0.weaver.20240299.jar", "kernel-7.1.19.jar",
            "okhttp-4.9.2.weaver.20240299.jar", "okhttp-3.12.0.jar",
            "spring-beans-5.3.22.weaver.20240299.jar", "spring-beans-5.1.10.RELEASE.weaver.20250107.jar",
            "spring-context-5.2.23.RELEASE.weaver.20240299.jar", "spring-context-5.1.10.RELEASE.weaver.20250107.jar",
            "commons-vfs2-2.10.0.weaver.20240299.jar", "commons-vfs2-2.2.jar",
            "spring-webmvc-5.3.41.1.weaver.20240299.jar", "spring-webmvc-5.1.10.RELEASE.weaver.20240725.jar",
            "spring-webmvc-5.3.41.2.weaver.20240299.jar", "spring-webmvc-5.1.10.RELEASE.weaver.20240828.jar",
            "graal-sdk-20.3.13.weaver.20240299.jar", "graal-sdk-20.2.0.jar",
            "avro-ipc-1.11.3.weaver.20240299.jar", "avro-ipc-1.10.2.jar",
            "hive-exec-4.0.1.weaver.20240299-core.jar", "hive-exec-2.3.9-core.jar",
            "infinispan-client-hotrod-14.0.25.Final.weaver.20240299.jar", "infinispan-client-hotrod-12.1.6.Final.jar",
            "infinispan-commons-14.0.25.Final.weaver.20240299.jar", "infinispan-commons-12.1.6.Final.jar",
            "infinispan-core-14.0.25.Final.weaver.20240299.jar", "infinispan-core-12.1.6.Final.jar",
            "protostream-4.6.2.Final.weaver.20240299.jar", "protostream-4.4.1.Final.jar",
            "spring-security-web-5.7.14.weaver.20240299.jar", "spring-security-web-5.1.10.RELEASE.jar",
            "spring-security-core-5.7.14.weaver.20240299.jar", "spring-security-core-5.1.10.RELEASE.jar",
            "spring-webflux-5.3.41.weaver.20240299.jar", "spring-webflux-5.1.10.RELEASE.jar",
            "netty-common-4.1.118.Final.weaver.20240299.jar", "netty-common-4.1.100.Final.jar",
            "netty-handler-4.1.118.Final.weaver.20240299.jar", "netty-handler-4.1.100.Final.jar",
            "json-smart-2.5.2.weaver.20240299.jar", "json-smart-2.5.0.jar",
            "mpxj-13.5.1.weaver.20240299.jar", "mpxj-10.14.1.jar",
            "apache-mime4j-core-0.8.11.weaver.20240299.jar", "apache-mime4j-core-0.8.6.jar",
            "jetty-http-12.0.12.weaver.20240299.jar", "jetty-http-9.4.53.v20231009.jar",
            "spring-jdbc-6.1.14.RELEASE.weaver.20240299.jar", "spring-jdbc-5.1.10.RELEASE.jar",
            "xalan-2.7.3.1.weaver.20240299.jar", "xalan-2.7.0.jar",
            "api-0.32.0.weaver.20240299.jar", "api-0.25.0.jar",
            "itextpdf-5.5.13.4.weaver.20240299.jar", "itextpdf-5.5.13.3.jar",
            "commons-io-2.14.0.weaver.20240299.jar", "commons-io-2.7.jar",
            "spring-webmvc-5.3.41.RELEASE.weaver.20240299.jar", "spring-webmvc-5.1.10.RELEASE.weaver.20240911.jar",
            "kafka-clients-3.8.0.weaver.20240299.jar", "kafka-clients-2.6.0.jar",
            "spring-core-5.3.40.weaver.20240299.jar", "spring-core-5.1.10.RELEASE.weaver.20250107.jar",
            "spring-data-mongodb-3.3.6.weaver.20240299.jar", "spring-data-mongodb-2.1.14.RELEASE.weaver.20241120.jar",
            "spring-webflux-5.3.40.weaver.20240299.jar", "spring-webflux-5.1.10.RELEASE.jar",
            "spring-webmvc-6.1.14.weaver.20240299.jar", "spring-webmvc-5.1.10.RELEASE.weaver.20241105.jar",
            "avro-1.11.4.weaver.20240299.jar", "avro-1.11.3.jar",
            "kafka-clients-3.8.0.weaver.20240299.jar", "kafka-clients-2.6.0.jar",
            "spring-data-mongodb-3.3.10.weaver.20240299.jar", "spring-data-mongodb-2.1.14.RELEASE.jar",
            "jetty-util-9.2.28.v20190418.weaver.20240299.jar", "jetty-util-6.1.26.jar",
            "commons-io-2.14.0.weaver.20240299.jar", "commons-io-2.7.jar",
            "spring-jdbc-6.1.14.RELEASE.weaver.20240299.jar", "spring-jdbc-5.1.10.RELEASE.jar",
            "spring-context-6.1.14.RELEASE.weaver.20240299.jar", "spring-context-5.1.10.RELEASE.jar",
            "spring-security-web-5.7.13.weaver.20240299.jar", "spring-security-web-5.1.10.RELEASE.jar",
            "spring-data-redis-2.1.11.RELEASE.weaver.20241107.jar", "spring-data-redis-2.1.11.RELEASE.jar",
            "spring-security-core-5.7.12.weaver.20240299.jar", "spring-security-core-5.1.10.RELEASE.jar",
            "spring-web-5.3.32.weaver.20240299.jar", "spring-web-5.1.10.RELEASE.jar",
            "spring-webmvc-5.3.28.RELEASE.weaver.20240299.jar", "spring-webmvc-5.1.10.RELEASE.weaver.20240911.jar",
            "hadoop-common-3.3.5.weaver.20240299.jar", "hadoop-common-3.3.0.jar",
            "kafka-clients-3.4.1.weaver.20240299.jar", "kafka-clients-2.6.0.jar",
            "spring-data-redis-2.1.11.RELEASE.weaver.20230210.jar", "spring-data-redis-2.1.1.RELEASE.weaver.20230210.jar",
            "netty-4.1.69.Final.weaver.20240328.jar", "netty-3.10.0.Final.jar",
            "hadoop-common-3.3.3.weaver.20240328.jar", "hadoop-common-3.3.0.jar",
            "snakeyaml-2.0.weaver.20240299.jar", "snakeyaml-1.26.jar",
            "spring-boot-autoconfigure-2.5.15.weaver.20240299.jar", "spring-boot-autoconfigure-2.1.9.RELEASE.jar",
            "dubbo-2.7.22.weaver.20240299.jar", "dubbo-2.7.15.weaver.20230224.jar",
            "commons-fileupload-1.5.weaver.20240299.jar", "commons-fileupload-1.3.3.jar",
            "kafka-clients-3.4.0.weaver.20240299.jar", "kafka-clients-2.6.0.jar",
            "postgresql-42.3.9.weaver.20240299.jar", "postgresql-42.3.2.jar",
            "hadoop-common-3.3.3.weaver.20240299.jar", "hadoop-common-3.3.0.jar",
            "spring-data-mongodb-3.3.5.weaver.20240299.jar", "spring-data-mongodb-2.1.14.RELEASE.jar",
            "spring-security-web-5.6.12.weaver.20240299.jar", "spring-security-web-5.1.10.RELEASE.jar",
            "mysql-connector-java-8.2.0.weaver.20240299.jar", "mysql-connector-java-8.0.22.jar",
            "spring-integration-core-5.1.12.RELEASE.weaver.20240299.jar", "spring-integration-core-5.1.8.RELEASE.jar",
            "spring-expression-5.2.24.RELEASE.weaver.20240299.jar", "spring-expression-5.1.10.RELEASE.jar",
            "spring-messaging-5.2.22.RELEASE.weaver.20240299.jar", "spring-messaging-5.1.10.RELEASE.jar",
            "spring-beans-5.3.21.weaver.20240299.jar", "spring-beans-5.1.10.RELEASE.jar",
            "spring-security-crypto-5.4.11.weaver.20240299.jar", "spring-security-crypto-5.1.6.RELEASE.jar",
            "spring-boot-actuator-2.7.18.weaver.20240299.jar", "spring-boot-actuator-2.1.9.RELEASE.jar",
            "spring-web-6.0.17.weaver.20240299.jar", "spring-web-5.1.10.RELEASE.jar",
            "spring-boot-starter-web-2.5.12.weaver.20240299.jar", "spring-boot-starter-web-2.1.9.RELEASE.jar",
            "spring-security-core-5.4.11.weaver.20240299.jar", "spring-security-core-5.1.10.RELEASE.jar",
            "springfox-swagger-ui-2.10.0.weaver.20240299.jar", "springfox-swagger-ui-2.9.2.jar",
            "spring-amqp-2.4.17.weaver.20240299.jar", "spring-amqp-2.1.11.RELEASE.jar",
            "spring-core-5.2.23.RELEASE.weaver.20240299.jar", "spring-core-5.1.10.RELEASE.jar",
            "springfox-swagger2-3.9.2.weaver.20240299.jar", "springfox-swagger2-2.9.2.jar",
            "spring-boot-starter-webflux-2.5.12.weaver.20240299.jar", "spring-boot-starter-webflux-2.1.9.RELEASE.jar",
            "spring-webflux-5.2.20.RELEASE.weaver.20240299.jar", "spring-webflux-5.1.10.RELEASE.jar",
            "spring-boot-actuator-autoconfigure-2.5.15.weaver.20240299.jar", "spring-boot-actuator-autoconfigure-2.1.9.RELEASE.jar",
            "spring-cloud-openfeign-core-2.2.10.RELEASE.weaver.20240299.jar", "spring-cloud-openfeign-core-2.1.0.RELEASE.jar",
            "spring-boot-2.7.18.weaver.20240299.jar", "spring-boot-2.1.9.RELEASE.jar",
            "axis-1.6.1.weaver.20240299.jar", "axis-1.4.jar",
            "h2-2.2.220.weaver.20240299.jar", "h2-1.4.199.jar",
            "velocity-2.3.weaver.20240299.jar", "velocity-1.7.jar",
            "spring-webmvc-5.3.26.RELEASE.weaver.20240299.jar", "spring-webmvc-5.1.10.RELEASE.weaver.20230410.jar",
            "log4j-2.3.2.weaver.20240299.jar", "log4j-1.2.17.jar",
            "jackson-databind-2.15.3.weaver.20240299.jar", "jackson-databind-2.12.7.jar",
            "connect-runtime-2.6.3.weaver.20240299.jar", "connect-runtime-2.0.1.jar",
            "spring-boot-2.7.18.weaver.20240299.jar", "spring-boot-2.1.9.RELEASE.jar",
            "commons-dbcp2-2.8.0.weaver.20240299.jar", "commons-dbcp2-2.5.0.jar",
            "bcprov-jdk15on-2.68.weaver.20240299.jar", "bcprov-jdk15on-1.68.jar",
            "log4j-2.3.2.weaver.20240299.jar", "log4j-1.2.17.jar",
            "snakeyaml-2.0.weaver.20240299.jar", "snakeyaml-1.26.jar",
            "zookeeper-3.7.2.weaver.20240299.jar", "zookeeper-3.5.5.jar",
            "jersey-media-jaxb-2.31.weaver.20240299.jar", "jersey-media-jaxb-2.27.jar",
            "plexus-archiver-4.8.0.weaver.20240299.jar", "plexus-archiver-4.1.0.jar",
            "hadoop-hdfs-client-3.3.5.weaver.20240299.jar", "hadoop-hdfs-client-3.3.0.jar",
            "parquet-format-structures-1.12.2.weaver.20240299.jar", "parquet-format-structures-1.12.1.jar",
            "kotlin-stdlib-1.6.0.weaver.20240299.jar", "kotlin-stdlib-1.2.71.jar",
            "netty-transport-native-epoll-4.1.59.Final.weaver.20240299.jar", "netty-transport-native-epoll-4.1.39.Final.jar",
            "jsoup-1.15.3.weaver.20240299.jar", "jsoup-1.14.2.jar",
            "jstl-2.2.weaver.20240299.jar", "jstl-1.2.jar",
            "netty-codec-http-4.1.86.Final.weaver.20240299.jar", "netty-codec-http-4.1.79.Final.jar",
            "reactor-netty-http-1.0.39.weaver.20240299.jar", "reactor-netty-http-1.0.22.jar",
            "groovy-2.5.14.weaver.20240299-indy.jar", "groovy-2.5.8-indy.jar",
            "janino-3.1.10.weaver.20240299.jar", "janino-3.0.15.jar",
            "spring-integration-core-5.1.12.RELEASE.weaver.20240299.jar", "spring-integration-core-5.1.8.RELEASE.jar",
            "maven-core-3.8.8.weaver.20240299.jar", "maven-core-3.0.jar",
            "hadoop-client-runtime-3.3.1.jar", "hadoop-client-runtime-3.3.1.jar",
            "snappy-java-1.1.10.4.weaver.20240299.jar", "snappy-java-1.1.7.3.jar",
            "infinispan-client-hotrod-10.1.9.Final.weaver.20240299.jar", "infinispan-client-hotrod-9.4.16.Final.jar",
            "commons-codec-1.13.weaver.20240299.jar", "commons-codec-1.10.jar",
            "antisamy-1.7.5.weaver.20240299.jar", "antisamy-1.6.8.jar",
            "graal-sdk-20.3.13.weaver.20240299.jar", "graal-sdk-20.2.0.jar",
            "jackson-dataformat-cbor-2.11.4.weaver.20240299.jar", "jackson-dataformat-cbor-2.9.9.jar",
            "spring-boot-autoconfigure-2.5.15.weaver.20240299.jar", "spring-boot-autoconfigure-2.1.9.RELEASE.jar",
            "okio-1.17.6.weaver.20240299.jar", "okio-1.17.2.jar",
            "Sdk4J-weaver-2.0.jar", "Sdk4J-weaver-2.0.jar",
            "junrar-7.4.1.weaver.20240299.jar", "junrar-1.0.0.jar",
            "okhttp-4.9.4.weaver.20240299.jar", "okhttp-3.12.0.jar",
            "jackson-core-asl-2.9.8.weaver.20240299.jar", "jackson-core-asl-1.9.13.jar",
            "guava-32.0.1-android.weaver.20240299.jar", "guava-30.0-jre.jar",
            "spring-expression-5.2.24.RELEASE.weaver.20240299.jar", "spring-expression-5.1.10.RELEASE.jar",
            "netty-codec-http2-4.1.100.Final.weaver.20240299.jar", "netty-codec-http2-4.1.39.Final.jar",
            "netty-handler-4.1.99.Final.weaver.20240299.jar", "netty-handler-4.1.79.Final.jar",
            "json-20240303.weaver.20240299.jar", "json-20210307.jar",
            "spark-network-common_2.12-3.2.0.jar", "spark-network-common_2.12-3.2.0.jar",
            "jave-core-3.5.0.weaver.20240299.jar", "jave-core-3.1.1.jar",
            "spring-messaging-5.2.22.RELEASE.weaver.20240299.jar", "spring-messaging-5.1.10.RELEASE.jar",
            "esapi-2.5.3.0.weaver.20240299.jar", "esapi-2.3.0.0.jar",
            "axis2-kernel-1.6.3.weaver.20240299.jar", "axis2-kernel-1.5.6.jar",
            "hadoop-mapreduce-client-app-2.6.5.weaver.20240299.jar", "hadoop-mapreduce-client-app-2.6.0.jar",
            "kafka-clients-3.4.0.weaver.20240299.jar", "kafka-clients-2.6.0.jar",
            "spring-beans-5.3.21.weaver.20240299.jar", "spring-beans-5.1.10.RELEASE.jar",
            "jackson-databind-2.15.3.weaver.20240299.jar", "jackson-databind-2.12.7.jar",
            "spring-security-crypto-5.4.11.weaver.20240299.jar", "spring-security-crypto-5.1.6.RELEASE.jar",
            "jasypt-1.9.2.weaver.20240299.jar", "jasypt-1.9.0.jar",
            "esdk-obs-java-bundle-3.23.5.weaver.20230901.jar", "esdk-obs-java-bundle-3.23.5.weaver.20230901.jar",
            "h2-2.2.220.weaver.20240299.jar", "h2-1.4.199.jar",
            "spark-core_2.12-3.2.4.weaver.20240299.jar", "spark-core_2.12-3.2.0.jar",
            "spring-data-mongodb-3.2.12.weaver.20240299.jar", "spring-data-mongodb-2.1.14.RELEASE.jar",
            "spring-boot-actuator-2.7.18.weaver.20240299.jar", "spring-boot-actuator-2.1.9.RELEASE.jar",
            "sqlite-jdbc-3.41.2.2.weaver.20240299.jar", "sqlite-jdbc-3.25.2.jar",
            "hadoop-yarn-server-common-2.10.2.weaver.20240299.jar", "hadoop-yarn-server-common-2.6.0.jar",
            "xfire-all-2.2.6.weaver.20240299.weaver.20230920.jar", "xfire-all-1.2.6.weaver.20230920.jar",
            "jetty-xml-9.4.52.v20230823.weaver.20240299.jar", "jetty-xml-9.4.19.v20190610.jar",
            "nacos-common-1.4.4.weaver.20240299.jar", "nacos-common-1.4.2.jar",
            "drools-core-7.69.0.Final.weaver.20240299.jar", "drools-core-7.5.0.Final.jar",
            "spring-web-6.0.17.weaver.20240299.jar", "spring-web-5.1.10.RELEASE.jar",
            "hutool-all-5.8.20.weaver.20240299.jar", "hutool-all-5.7.0.jar",
            "cryptacular-1.1.4.weaver.20240299.jar", "cryptacular-1.0.jar",
            "hadoop-hdfs-3.3.2.weaver.20240299.jar", "hadoop-hdfs-3.3.0.jar",
            "commons-fileupload-1.5.weaver.20240299.jar", "commons-fileupload-1.3.3.jar",
            "akka-actor_2.12-2.6.21.weaver.20240299.jar", "akka-actor_2.12-2.5.21.jar",
            "activemq-openwire-legacy-5.15.16.weaver.20240299.jar", "activemq-openwire-legacy-5.15.10.jar",
            "jetty-client-9.4.47.v20220610.weaver.20240299.jar", "jetty-client-9.4.19.v20190610.jar",
            "commons-jxpath-2.3.weaver.20240299.jar", "commons-jxpath-1.3.jar",
            "htrace-core4-4.1.0-incubating.jar", "htrace-core4-4.1.0-incubating.jar", //都是4.1.0重复版本
            "json-smart-2.4.11.weaver.20240299.jar", "json-smart-2.3.jar",
            "reactor-netty-core-1.0.39.weaver.20240299.jar", "reactor-netty-core-1.0.22.jar",
            "spring-boot-starter-web-2.5.12.weaver.20240299.jar", "spring-boot-starter-web-2.1.9.RELEASE.jar",
            "spring-security-core-5.4.11.weaver.20240299.jar", "spring-security-core-5.1.10.RELEASE.jar",
            "springfox-swagger-ui-2.10.0.weaver.20240299.jar", "springfox-swagger-ui-2.9.2.jar",
            "jackson-mapper-asl-2.15.3.weaver.20240299.jar", "jackson-mapper-asl-1.9.13.jar",
            "spring-amqp-2.4.17.weaver.20240299.jar", "spring-amqp-2.1.11.RELEASE.jar",
            "hadoop-common-3.3.3.weaver.20240299.jar", "hadoop-common-3.3.0.jar",
            "calcite-core-1.32.0.weaver.20240299.jar", "calcite-core-1.26.0.jar",
            "easy-rules-mvel-5.1.0.weaver.20240299.jar", "easy-rules-mvel-4.1.0.jar",
            "spring-core-5.2.23.RELEASE.weaver.20240299.jar", "spring-core-5.1.10.RELEASE.jar",
            "javax.el-3.0.4.weaver.20240299.jar", "javax.el-3.0.0.jar",
            "parquet-jackson-1.12.1.jar", "parquet-jackson-1.12.1.jar", //同为1.12.1
            "netty-codec-haproxy-4.1.86.Final.weaver.20240299.jar", "netty-codec-haproxy-4.1.39.Final.jar",
            "hadoop-client-2.7.0.weaver.20240299.jar", "hadoop-client-2.6.0.jar",
            "springfox-swagger2-3.9.2.weaver.20240299.jar", "springfox-swagger2-2.9.2.jar",
            "axis-1.6.1.weaver.20240299.jar", "axis-1.4.jar",
            "dom4j-2.0.3.weaver.20240299.jar", "dom4j-1.6.1.jar",
            "hadoop-mapreduce-client-core-2.6.5.weaver.20240299.jar", "hadoop-mapreduce-client-core-2.6.0.jar",
            "okhttp-4.9.2.weaver.20240299.jar", "okhttp-2.7.5.jar",
            "weixin-java-common-3.3.1.B.weaver.20240299.jar", "weixin-java-common-3.2.0.jar",
            "jetty-webapp-9.4.33.v20201020.weaver.20240299.jar", "jetty-webapp-9.4.19.v20190610.jar",
            "spring-security-web-5.4.11.weaver.20240299.jar", "spring-security-web-5.1.10.RELEASE.jar",
            "ivy-2.5.2.weaver.20240299.jar", "ivy-2.5.0.jar",
            "postgresql-42.3.9.weaver.20240299.jar", "postgresql-42.3.2.jar",
            "nimbus-jose-jwt-2022.02.24.jar", "nimbus-jose-jwt-2022.02.24.jar", //都是2022.02.24
            "redisson-3.22.0.weaver.20240299.jar", "redisson-3.17.0.jar",
            "json-path-2.9.0.weaver.20240299.jar", "json-path-2.4.0.jar",
            "xmlsec-2.2.6.weaver.20240299.jar", "xmlsec-2.0.5.jar",
            "netty-transport-native-epoll-4.1.59.Final.weaver.20240299-linux-x86_64.jar", "netty-transport-native-epoll-4.1.39.Final-linux-x86_64.jar",
            "jetty-io-9.4.49.v20220914.weaver.20240299.jar", "jetty-io-9.4.19.v20190610.jar",
            "maven-shared-utils-3.3.3.weaver.20240299.jar", "maven-shared-utils-3.2.1.jar",
            "spring-boot-starter-webflux-2.5.12.weaver.20240299.jar", "spring-boot-starter-webflux-2.1.9.RELEASE.jar",
            "spring-webflux-5.2.20.RELEASE.weaver.20240299.jar", "spring-webflux-5.1.10.RELEASE.jar",
            "velocity-2.3.weaver.20240299.jar", "velocity-1.7.jar",
            "hadoop-shaded-protobuf_3_7-1.0.0.jar", "hadoop-shaded-protobuf_3_7-1.0.0.jar",
            "okhttp-4.9.3.weaver.20240299.jar", "okhttp-2.5.0.jar",
            "protobuf-java-3.16.3.weaver.20240299.jar", "protobuf-java-3.12.0.jar",
            "avatica-core-1.22.0.weaver.20240299.jar", "avatica-core-1.17.0.jar",
            "io-7.1.18.weaver.20240299.jar", "io-7.1.11.jar",
            "oscarJDBC-1.0.jar", "oscarJDBC-1.0.jar", //OSCAR相关
            "tika-core-2.4.1.weaver.20240299.jar", "tika-core-2.3.0.jar",
            "commons-compress-1.26.0.weaver.20240299.jar", "commons-compress-1.21.jar",
            "jettison-1.5.4.weaver.20240299.jar", "jettison-1.5.2.jar",
            "reactor-netty-1.0.39.weaver.20240299.jar", "reactor-netty-1.0.22.jar",
            "jetty-http-9.4.53.v20231009.weaver.20240299.jar", "jetty-http-9.4.19.v20190610.jar",
            "bop-sdk-3.4.254.jar", "bop-sdk-3.4.254.jar", //都是3.4.254
            "elasticsearch-7.17.16.weaver.20240299.jar", "elasticsearch-7.17.1.jar",
            "commons-net-3.9.0.weaver.20240299.jar", "commons-net-3.6.jar",
            "infinispan-core-9.4.21.Final.weaver.20240299.jar", "infinispan-core-9.4.16.Final.jar",
            "avro-1.11.3.weaver.20240299.jar", "avro-1.7.7.jar",
            "amqp-client-5.18.0.weaver.20240299.jar", "amqp-client-5.4.3.jar",
            "itextpdf-5.5.13.3.weaver.20240299.jar", "itextpdf-5.5.0.jar",
            "activemq-client-5.15.16.weaver.20240299.jar", "activemq-client-5.15.9.jar",
            "jcommander-1.75.weaver.20240299.jar", "jcommander-1.72.jar",
            "woodstox-core-5.4.0.weaver.20240299.jar", "woodstox-core-5.0.3.jar",
            "jetty-servlets-9.4.52.v20230823.weaver.20240299.jar", "jetty-servlets-9.4.19.v20190610.jar",
            "netty-4.1.69.Final.weaver.20240299.jar", "netty-3.10.0.Final.jar",
            "drools-compiler-7.69.0.Final.weaver.20240299.jar", "drools-compiler-7.5.0.Final.jar",
            "jdom-2.0.6.1.weaver.20240299.jar", "jdom-1.1.jar",

            "tencent-idaas-javasdk-2022.02.24.jar", "tencent-idaas-javasdk-2022.02.24.jar", //都是2022.02.24
            "dubbo-2.7.15.weaver.20230224.jar", "dubbo-2.7.15.weaver.20230224.jar",
            "imageio-metadata-3.7.1.weaver.20240299.jar", "imageio-metadata-3.5.jar",
            "mysql-connector-java-8.2.0.weaver.20240299.jar", "mysql-connector-java-8.0.22.jar",
            "jdom2-2.0.6.1.weaver.20240299.jar","jdom2-2.0.6.jar",
            "mybatis-plus-3.5.6.weaver.20240299.jar","mybatis-plus-3.4.2.jar",
            "mvel2-2.5.2.Final.weaver.20240299.jar", "mvel2-2.4.10.Final.jar",
            "commons-httpclient-4.5.14.weaver.20240299.jar", "commons-httpclient-3.1.jar",
            "activemq-broker-5.15.13.weaver.20240299.jar", "activemq-broker-5.10.0.jar",
            "infinispan-commons-9.4.17.Final.weaver.20240299.jar", "infinispan-commons-9.4.16.Final.jar",
            "axis2-transport-http-1.7.5.weaver.20240299.jar", "axis2-transport-http-1.5.6.jar",
            "jetty-server-9.4.51.v20230217.weaver.20240299.jar", "jetty-server-9.4.19.v20190610.jar",
            "spring-boot-actuator-autoconfigure-2.5.15.weaver.20240299.jar", "spring-boot-actuator-autoconfigure-2.1.9.RELEASE.jar",
            "kernel-7.1.18.weaver.20240299.jar", "kernel-7.1.11.jar",
            "hibernate-validator-6.0.20.Final.weaver.20240299.jar", "hibernate-validator-6.0.17.Final.jar",
            "poi-scratchpad-5.2.1.weaver.20240299.jar","poi-scratchpad-4.1.2.jar",
            "spring-cloud-openfeign-core-2.2.10.RELEASE.weaver.20240299.jar","spring-cloud-openfeign-core-2.1.0.RELEASE.jar",
            "dubbo-common-2.7.22.weaver.20240299.jar","dubbo-common-2.7.15.jar",
            "snappy-java-1.1.10.5.weaver.20240299.jar","snappy-java-1.0.5.jar",
            "redisson-3.22.1.weaver.20240299.jar","redisson-3.11.0.jar",
            "jdom-2.0.6.weaver.20240299.jar","jdom-1.0.jar",
            "mvel2-2.5.1.Final.weaver.20240299.jar","mvel2-2.4.0.Final.jar",
            "xalan-2.7.3.weaver.20240299.jar","xalan-2.7.2.jar",
            "neko-htmlunit-2.61.0.weaver.20240299.jar","neko-htmlunit-2.24.jar",
            "spring-security-core-5.7.12.weaver.20240299.jar","spring-security-core-5.1.10.RELEASE.jar",
            "spring-webmvc-5.3.27.RELEASE.weaver.20240299.jar","spring-webmvc-5.1.10.RELEASE.weaver.20231219.jar",
            "mysql-connector-java-8.0.27.weaver.20240299.jar","mysql-connector-java-8.0.18.jar",
            "jettison-1.5.4.1.weaver.20240299.jar","jettison-1.1.jar",
            "jettison-1.5.4.2.weaver.20240299.jar","jettison-1.3.7.jar",
            "jackson-databind-2.12.6.weaver.20240299.jar","jackson-databind-2.12.3.jar",

            "batik-script-1.16.weaver.20240299.jar","batik-script-1.14.jar",
            "batik-bridge-1.16.weaver.20240299.jar","batik-bridge-1.14.jar",
            "jasper-runtime-6.5.23.weaver.20240299.jar","jasper-runtime-5.5.23.jar",
            "spring-webmvc-5.3.27.RELEASE.weaver.20240299.jar","spring-webmvc-5.1.10.RELEASE.weaver.20231219.jar",

            "spark-core_2.12-3.3.3.weaver.20240299.jar", "spark-core_2.12-3.2.2.jar",
            "zookeeper-3.8.4.weaver.20240299.jar", "zookeeper-3.4.6-tests.jar",
            "hive-metastore-2.3.10.weaver.20240299.jar", "hive-metastore-2.3.9.jar",
            "avro-1.11.3.weaver.20240299.jar", "avro-1.8.2.jar",
            "hadoop-yarn-server-common-2.10.2.weaver.20240299.jar", "hadoop-yarn-server-common-2.7.2.jar",
            "aircompressor-0.27.weaver.20240299.jar", "aircompressor-0.21.jar",
            "commons-configuration2-2.10.1.weaver.20240299.jar", "commons-configuration2-2.1.1.jar",
            "hive-exec-2.3.10-core.weaver.20240299.jar", "hive-exec-2.3.9-core.jar",
            "jetty-9.4.51.v20230217.weaver.20240299.jar", "jetty-6.1.26.jar",
            "apacheds-kerberos-codec-2.0.0.AM27.weaver.20240299.jar", "apacheds-kerberos-codec-2.0.0-M15.jar",
            "snappy-0.5.weaver.20240299.jar", "snappy-0.4.jar",
            "log4j-2.19.0.weaver.20240299.jar", "log4j-1.2.17.jar",
            "redisson-3.22.2.weaver.20240299.jar", "redisson-3.17.7.RELEASE.weaver.20231202.jar",
            "metadata-extractor-2.19.0.weaver.20240299.jar", "metadata-extractor-2.18.0.jar",
            "jetty-client-9.4.53.v20231009.weaver.20240299.jar", "jetty-client-9.4.19.v20190610.jar",
            "jetty-util-9.4.53.v20231009.weaver.20240299.jar", "jetty-util-9.4.19.v20190610.jar",
            "nacos-client-2.3.0.weaver.20240299.jar", "nacos-client-1.4.2.weaver.20230626.jar",
            "jfreechart-1.5.5.weaver.20240299.jar", "jfreechart-1.0.19.jar",
            "hutool-all-5.8.21.weaver.20240299.jar", "hutool-all-5.7.0.jar",
            "nacos-common-2.0.4.weaver.20240299.jar", "nacos-common-1.4.4.weaver.20240422.jar",
            "mybatis-plus-3.5.6.weaver.20240299.jar", "mybatis-plus-3.4.2.jar",
            "commons-httpclient-4.5.14.weaver.20240299.jar", "commons-httpclient-3.1.jar",
            "aircompressor-0.27.weaver.20240299.jar", "aircompressor-0.8.jar",
            "netty-codec-http-4.1.108.Final.weaver.20240299.jar", "netty-codec-http-4.1.100.Final.jar",
            "springfox-swagger-ui-2.10.0.weaver.20240299.jar", "springfox-swagger-ui-2.9.2.jar",
            "mysql-connector-java-8.2.0.weaver.20240299.jar", "mysql-connector-java-8.0.22.jar",
            "neko-htmlunit-2.61.0.weaver.20240299.jar", "neko-htmlunit-2.24.jar",
            "activemq-openwire-legacy-5.16.7.weaver.20240299.jar", "activemq-openwire-legacy-5.16.6.jar",
            "zookeeper-3.9.2.weaver.20240299.jar", "zookeeper-3.7.2.jar",
            "elasticsearch-7.17.23.weaver.20240299.jar", "elasticsearch-7.17.18.jar",
            "spring-data-mongodb-3.3.5.weaver.20240299.jar","spring-data-mongodb-2.1.14.RELEASE.jar",
            "spring-context-5.2.22.RELEASE.weaver.20240299.jar","spring-context-5.1.10.RELEASE.jar",
            "spring-expression-5.3.39.weaver.20240299.jar","spring-expression-5.1.10.RELEASE.jar",
            "axis-1.7.9.weaver.20240299.jar","axis-1.4.jar",
            "imageio-metadata-3.7.1.weaver.20240299.jar","imageio-metadata-3.4.1.jar",
            "dom4j-2.1.4.weaver.20240299.jar","dom4j-1.6.1.jar",
            "poi-scratchpad-5.2.1.weaver.20240299.jar","poi-scratchpad-4.1.2.jar",
            "netty-4.1.108.Final.weaver.20240299.jar","netty-3.10.0.Final.jar",
            "apache-mime4j-core-0.8.10.weaver.20240299.jar","apache-mime4j-core-0.7.2.jar",
            "infinispan-core-11.0.6.Final.weaver.20240299.jar","infinispan-core-9.4.16.Final.jar",
            "grpc-protobuf-1.53.0.weaver.20240299.jar","grpc-protobuf-1.46.0.jar"

    );

    /**
     * 获取具体分组名
     *
     * @param jarName
     * @return
     */
    private static String getJarGroup(String jarName) {
        // Derives the group key from the normalized name. For 'commons-io-2.7.jar' the last dash
        // precedes '2.7.jar', which holds a digit, so the group is 'commons-io'. When the text
        // after the last dash has no digit, as in 'foo-bar.jar', the cut is dropped. The whole
        // normalized name, '.jar' included, then becomes the group.
        String jGroup = null;
        String fullName = jarName;
        String name = removeEnv(jarName);
        int prefixIndex = name.lastIndexOf("-");
        if (prefixIndex > 0 && !name.substring(prefixIndex + 1).matches(".*\\d.*")) {
            prefixIndex = -1;
        }
        // The exclusion test runs on the raw name, while the fallback gets the normalized one.
        // Excluded names skip the dash cut entirely, so 'rxjava-2.2.0.jar' becomes its own group
        // 'rxjava-2.2.0' through getSpecialJarName.
        if (FilterUtils.doFilter(fullName, jarIncludeFiles, jarExcludeFiles)) {
            jGroup = prefixIndex > 0 ? name.substring(0, prefixIndex) : name;
        } else {
            jGroup = getSpecialJarName(name);
        }
        return jGroup;
    }

    /**
     * 生成原始jar包名和版本号
     *
     * @param jarName
     * @return
     */
    private static JarVersionInfo generateJarAndVersionAndGroup(String jarName) {
        // Returns a fresh record carrying only jar, group and original version, and the caller
        // copies these three fields. fullName and version start empty so that the three-group
        // branch below can append to them.
        JarVersionInfo jarVersion = new JarVersionInfo();
        String version = "";
        String fullName = "";
        String jGroup = getJarGroup(jarName);

        // Compiles each pattern on every call and stops at the first hit. With
        // 'hive-exec-2.3.9-core.jar' the hive-exec regex yields fullName 'hive-exec-core.jar' and
        // version '2.3.9', because the lazy middle group stops at '-core.jar'.
        for (String regex : JAR_FULL_NAME_REGEXES) {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(jarName);
            if (matcher.find()) {
                int groupCount = matcher.groupCount();
                // A two-group pattern would give name and version directly. Every entry in
                // JAR_FULL_NAME_REGEXES has three groups and takes the else branch. There the
                // first and last groups form the name, and any middle groups are concatenated as
                // the version.
                if (groupCount == 2) {
                    fullName = matcher.group(1);
                    version = matcher.group(2);
                } else {
                    for (int i = 1; i <= groupCount; i++) {
                        if (i == 1 || i == groupCount) {
                            fullName += matcher.group(i);
                        } else {
                            version += matcher.group(i);
                        }
                    }
                }
                break;
            }
        }
        // No fixed-shape pattern matched, so the dash-cut group doubles as the jar name. The
        // version is the text after the last dash of the normalized name, e.g. '2.7' for
        // 'commons-io-2.7.jar'. When the group equals the raw name, the version stays empty; this
        // happens with a literal exclusion like 'dom4j-1.6.1.jar' or a name with no digit after
        // its last dash.
        if (StringUtils.isBlank(fullName)) {
            fullName = jGroup;
            //防止版本号出现jar字样，eg:neko-htmlunit-2.61.0.weaver.jar
            if (!StringUtils.equals(fullName, jarName)) {
                jarName = removeEnv(jarName);
                int prefixIndex = jarName.lastIndexOf("-");
                version = jarName.substring(prefixIndex + 1).replace(".jar", "");
            }
        } else {
            // A fixed-shape match overrides the dash-cut group, so 'hive-exec-core.jar' becomes
            // the group key. The replace below touches only fullName, so this key keeps its '.jar'
            // while the jar name becomes 'hive-exec-core'.
            jGroup = fullName;
        }

        // replace removes every '.jar' occurrence in the name, not only a trailing one.
        fullName = fullName.replace(".jar", "");
        jarVersion.setJar(fullName);
        jarVersion.setJGroup(jGroup);
        jarVersion.setOriginalVersion(version);

        return jarVersion;
    }

    /**
     * 优化jar包升级解析
     *
     * @param jarVersionMap
     * @param jarVersion
     * @return
     */
    private static JarVersionInfo parse(Map<String, List<JarVersionInfo>> jarVersionMap, JarVersionInfo jarVersion) {
        // Fills group, jar, original version and numeric version on the given record, files it
        // under its group in jarVersionMap and returns the same object. The FAKE_CONVERT_MAP
        // lookup uses getFile() as is, so that field must hold a bare file name for a listed jar
        // to be recognized.
        String jarName = jarVersion.getFile();
        boolean fakeJar = FAKE_CONVERT_MAP.containsKey(jarName);
        // For a listed name, the mapped older name decides the group, the jar name and both
        // version fields. The real file name only feeds fakeVersion further down.
        jarName = fakeJar ? FAKE_CONVERT_MAP.get(jarName) : jarName;

        JarVersionInfo tempJInfo = generateJarAndVersionAndGroup(jarName);
        String originalVersion = tempJInfo.getOriginalVersion();
        jarVersion.setJGroup(tempJInfo.getJGroup());
        jarVersion.setJar(tempJInfo.getJar());
        jarVersion.setOriginalVersion(originalVersion);

        if (StringUtils.isNotBlank(originalVersion)) {
            //将类似a-b-2.5.16转成a.b.2.5.16
            originalVersion = originalVersion.replaceAll("-", ".");
            // Letters become '0' one for one, underscores and whitespace vanish, and leading and
            // trailing dots are trimmed. '5.1.10.RELEASE' becomes '5.1.10.0000000' and then [5, 1,
            // 10, 0]. 'a-b-2.5.16', after its dashes turn into dots, ends as [0, 0, 2, 5, 16].
            String str = originalVersion.replaceAll("[a-zA-Z]", "0").replaceAll("_|^[.]+|[.]+$|\\s", "");
            if (StringUtils.isNotBlank(str)) {
                String[] versionStrArr = str.split("[.]");
                long[] version = new long[versionStrArr.length];
                for (int i = 0; i < versionStrArr.length; i++) {
                    // Two dots in a row, as in '1..2', leave an empty segment that counts as 0,
                    // giving [1, 0, 2].
                    if (versionStrArr[i].equals("")) {
                        versionStrArr[i] = "0";
                    }
                    // Any other character left in a segment, such as '~', or a segment too long
                    // for a long, makes Long.valueOf throw NumberFormatException. The list-based
                    // parse rewraps that exception with the file name in its message.
                    version[i] = Long.valueOf(versionStrArr[i]);
                }
                jarVersion.setVersion(version);
            }
        }

        if (fakeJar) {
            //对于假升级jar的情况，额外记录真实jar包版本号
            JarVersionInfo tempFakeJInfo = generateJarAndVersionAndGroup(jarVersion.getFile());
            // The real file name goes through the same group and version rules, but only its
            // version is kept, as fakeVersion. Group and jar stay those of the mapped name.
            String tempFakeJInfoOVersion = tempFakeJInfo.getOriginalVersion();
            String str = tempFakeJInfoOVersion.replaceAll("[a-zA-Z]", "0").replaceAll("_|^[.]+|[.]+$|\\s", "");
            if (StringUtils.isNotBlank(str)) {
                String[] versionStrArr = str.split("[.]");
                long[] version = new long[versionStrArr.length];
                for (int i = 0; i < versionStrArr.length; i++) {
                    if (versionStrArr[i].equals("")) {
                        versionStrArr[i] = "0";
                    }
                    version[i] = Long.valueOf(versionStrArr[i]);
                }
                jarVersion.setFakeVersion(version);
            }
        }

        // Records are appended in call order. The list created for a new group is a mutable
        // ArrayList, so later records and the merge step in sort can add to it.
        if (jarVersionMap.containsKey(jarVersion.getJGroup())) {
            jarVersionMap.get(jarVersion.getJGroup()).add(jarVersion);
        } else {
            jarVersionMap.put(jarVersion.getJGroup(), ListUtils.newArrayList(jarVersion));
        }
        return jarVersion;
    }

    @Deprecated
    private static JarVersionInfo parse_deprecated(Map<String, List<JarVersionInfo>> jarVersionMap, JarVersionInfo jarVersion) {
        // Older parsing path that skips JAR_FULL_NAME_REGEXES and uses only the last-dash rule,
        // setting jar and group to the same value. fakeName is always the real file name. So for a
        // name not in FAKE_CONVERT_MAP, fakeVersion ends up equal to version whenever both are
        // set.
        String jarName = jarVersion.getFile();
        String fakeJarName = jarName;
        boolean fakeJar = FAKE_CONVERT_MAP.containsKey(jarName);
        jarName = fakeJar ? FAKE_CONVERT_MAP.get(jarName) : jarName;

        String fullName = jarName;
        String name = removeEnv(jarName);
        String fakeName = removeEnv(fakeJarName);
        int prefixIndex = name.lastIndexOf("-");
        int fakePrefixIndex = fakeName.lastIndexOf("-");
        if (prefixIndex > 0 && !name.substring(prefixIndex + 1).matches(".*\\d.*")) {
            prefixIndex = -1;
        }
        if (fakePrefixIndex > 0 && !fakeName.substring(fakePrefixIndex + 1).matches(".*\\d.*")) {
            fakePrefixIndex = -1;
        }
        if (FilterUtils.doFilter(fullName, jarIncludeFiles, jarExcludeFiles)) {
            jarVersion.setJar(prefixIndex > 0 ? name.substring(0, prefixIndex) : name);
            jarVersion.setJGroup(prefixIndex > 0 ? name.substring(0, prefixIndex) : name);
        } else {
            jarVersion.setJar(getSpecialJarName(name));
            jarVersion.setJGroup(getSpecialJarName(name));
        }

        // The version is set only when the last dash is followed by text containing a digit. The
        // original version is that text minus a trailing '.jar', e.g. '2.7' for
        // 'commons-io-2.7.jar', and it stays unset when the cleaned text is blank.
        if (prefixIndex > 0) {
            String str = name.substring(prefixIndex + 1).replaceAll("[a-zA-Z]", "0").replaceAll("_|^[.]+|[.]+$|\\s", "");
            if (StringUtils.isNotBlank(str)) {
                String[] versionStrArr = str.split("[.]");
                long[] version = new long[versionStrArr.length];
                for (int i = 0; i < versionStrArr.length; i++) {
                    if (versionStrArr[i].equals("")) {
                        versionStrArr[i] = "0";
                    }
                    version[i] = Long.valueOf(versionStrArr[i]);
                }

                jarVersion.setVersion(version);
                jarVersion.setOriginalVersion(name.substring(prefixIndex + 1).replaceAll("[.]jar$", ""));
            }
        }

        if (fakePrefixIndex > 0) {
            //对于假升级jar的情况，额外记录真实jar包版本号
            String str = fakeName.substring(fakePrefixIndex + 1).replaceAll("[a-zA-Z]", "0").replaceAll("_|^[.]+|[.]+$|\\s", "");
            if (StringUtils.isNotBlank(str)) {
                String[] versionStrArr = str.split("[.]");
                long[] version = new long[versionStrArr.length];
                for (int i = 0; i < versionStrArr.length; i++) {
                    if (versionStrArr[i].equals("")) {
                        versionStrArr[i] = "0";
                    }
                    version[i] = Long.valueOf(versionStrArr[i]);
                }
                jarVersion.setFakeVersion(version);
            }
        }

        if (jarVersionMap.containsKey(jarVersion.getJGroup())) {
            jarVersionMap.get(jarVersion.getJGroup()).add(jarVersion);
        } else {
            jarVersionMap.put(jarVersion.getJGroup(), ListUtils.newArrayList(jarVersion));
        }
        return jarVersion;
    }

    /**
     * 特殊Jar包名称过滤
     *
     * @param originName
     * @return
     */
    private static String getSpecialJarName(String originName) {
        // Gives the group for a name caught by jarExcludeFiles. A '-*.jar' pattern keeps the whole
        // name without '.jar', so each version of 'jersey-server-*.jar' forms its own group. A
        // literal entry such as 'dom4j-1.6.1.jar' matches but ends in neither suffix, so the loop
        // moves on and the name comes back unchanged, '.jar' included.
        AntPathMatcher matcher = new AntPathMatcher();
        for (String excludePattern : jarExcludeFiles) {
            if (matcher.match(excludePattern, originName)) {
                if (excludePattern.endsWith("-*.jar")) {
                    return originName.replace(".jar", "");
                }
                // For a pattern ending in '*.jar' with no dash before the star, every match
                // collapses into one group named by the text before the star.
                if (excludePattern.endsWith("*.jar")) {
                    return excludePattern.replace("*.jar", "");
                }
            }
        }
        return originName;
    }

    /**
     * Normalizes a jar name before grouping. It drops one leading underscore and applies each
     * REGULAR_REPLACE_NAME_MAP pair as a regex, in insertion order. convert then moves platform
     * suffixes. Keys are regexes, so the '.' in '-SNAPSHOT.jar' matches any character.
     */
    @SuppressWarnings("unchecked")
    private static String removeEnv(String jarName) {
        //去掉开头的'_'
        if (jarName.startsWith("_")) {
            jarName = jarName.replaceFirst("_", "");
        }

        //1,常规正则替换
        for (Entry<String, String> entry : REGULAR_REPLACE_NAME_MAP.entrySet()) {
            // Rewrites join trailing qualifiers onto the version, so the last dash still sits
            // right before it: 'foo-1.0-SNAPSHOT.jar' becomes 'foo-1.0.SNAPSHOT.jar'.
            // '[.]Final[.]' turns 'netty-handler-4.1.100.Final.jar' into
            // 'netty-handler-4.1.100.jar', and 'groovy-all' is folded into 'groovy'. Each pass
            // sees the output of the ones before it, so order counts.
            jarName = jarName.replaceAll(entry.getKey(), entry.getValue());
        }
        // 2,对于x86类型或aarch_64数字符号进行转换
        jarName = convert(jarName);
        return jarName;
    }

    /**
     * Moves a platform tag from the end to before the version. Only names ending in a CONVERT_LIST
     * suffix are changed. Dash-split parts that start with a letter are joined by '-' first, then
     * the other parts are joined by '.'. 'guava-30.0-jre.jar' splits into guava, 30.0, jre and
     * becomes 'guava-jre-30.0.jar', so its group is 'guava-jre' and its version '30.0'.
     */
    private static String convert(String jarName) {

        // 1,如果不包含aarch_64和x86等,则直接返回原始jar
        boolean isMatch = false;
        for (String regex : CONVERT_LIST) {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(jarName);
            if (matcher.find()) {
                isMatch = true;
                break;
            }
        }
        if (!isMatch) return jarName;

        // 去除'.jar'
        jarName = jarName.replace(".jar", "");
        String[] parts = jarName.split("-");
        StringBuilder transformedString = new StringBuilder();
        StringBuilder numberString = new StringBuilder();
        StringBuilder letterString = new StringBuilder();

        // 'netty-transport-native-epoll-4.1.39.Final-linux-x86_64.jar' arrives here as
        // '...-4.1.39-linux-x86_64.jar' after the '[.]Final-' rewrite. It leaves as
        // 'netty-transport-native-epoll-linux-x86_64-4.1.39.jar'. An empty part, from two dashes
        // in a row, has no first character, and charAt(0) then throws
        // StringIndexOutOfBoundsException.
        for (int i = 0; i < parts.length; i++) {
            // 获取当前部分的第一个字符
            if (!Character.isLetter(parts[i].charAt(0))) {
                // 非字母开头的部分使用'.'连接
                numberString.append(parts[i]);
                numberString.append(".");
            } else {
                letterString.append(parts[i]);
                letterString.append("-");
            }
        }

        // 先拼接字母开头部分，然后拼接数字点开头部分
        transformedString.append(letterString);
        transformedString.append(numberString);
        // 移除最后多余的.
        transformedString.deleteCharAt(transformedString.length() - 1);
        transformedString.append(".jar");
        return transformedString.toString();
    }

    /**
     * Returns the group key that a single name would get, e.g. 'commons-io' for
     * 'commons-io-2.7.jar'. Names not ending in '.jar' come back unchanged, and a path is reduced
     * to its file name before parsing.
     */
    @Deprecated
    @SneakyThrows
    public static String getJar(String jarName) {
        if (!jarName.endsWith(".jar")) {
            return jarName;
        }
        Map<String, List<JarVersionInfo>> parse = parse(false,Arrays.asList(jarName));
        Entry<String, List<JarVersionInfo>> firstEntry = parse.entrySet().iterator().next();
        return firstEntry.getKey();
    }

    /**
     * Returns the original version text, such as '2.7', taken from the mapped older name for a
     * FAKE_CONVERT_MAP entry. There is no '.jar' check here. A name that the list parse skips
     * leaves the map empty, and next() then throws NoSuchElementException.
     */
    @Deprecated
    @SneakyThrows
    public static String getJarVersion(String jarName) {
        Map<String, List<JarVersionInfo>> parse = parse(false,Arrays.asList(jarName));
        Entry<String, List<JarVersionInfo>> firstEntry = parse.entrySet().iterator().next();
        String originalVersion = firstEntry.getValue().get(0).getOriginalVersion();
        return originalVersion;
    }

    /**
     * Same lookup as getJarVersion: it parses the single name and returns the original version
     * text of its only record. A name not ending in '.jar' gives the same NoSuchElementException.
     */
    @SneakyThrows
    public static String getCalculationVersion(String jarName) {
        Map<String, List<JarVersionInfo>> parse = parse(false,Arrays.asList(jarName));
        Entry<String, List<JarVersionInfo>> firstEntry = parse.entrySet().iterator().next();
        String originalVersion = firstEntry.getValue().get(0).getOriginalVersion();
        return originalVersion;
    }

    /**
     * 版本号按每段补齐为4位后拼接
     *
     * @param oldVersion
     * @return
     */
    private static String validateAndGetNewVersion(String oldVersion) {
        // Builds a fixed-width string so that versions compare as text. Each dot-separated piece
        // before the first dash is left-padded with zeros to four characters, and the text after
        // that dash is appended only when there is exactly one dash. '1.2.3-beta' becomes
        // '000100020003beta', and blank input gives ''.
        if (StringUtils.isBlank(oldVersion)) {
            return "";
        }
        String regexp = "(\\d+\\.)*\\d+";
        if (!oldVersion.matches(regexp)) {
        }
        String[] arr = oldVersion.split("-");
        StringBuilder builder = new StringBuilder();
        for (String s : arr[0].split("\\.")) {
            // '%4s' pads with spaces to width four and the replace turns those spaces into zeros,
            // so '7' becomes '0007'. A piece longer than four characters passes through unpadded.
            builder.append(String.format("%4s", s).replace(" ", "0"));
        }
        if (arr.length == 2) {
            builder.append(arr[1]);
        }
        return builder.toString();
    }


    /**
     * Shorthand for the list parse with last-modified ordering of special jars turned off.
     */
    public static Map<String, List<JarVersionInfo>> parse(List<String> files) throws Exception {
        return parse(false,files);
    }

    /**
     * Keeps only strings ending in '.jar'. A path containing '/' or '\' is reduced to its file
     * name, which becomes the record's file used for grouping, while the full string is kept as
     * the jar path. No file is opened and no timestamp is set here.
     */
    public static Map<String, List<JarVersionInfo>> parse(boolean isSpecialJarOrderedByLastModified, List<String> files) throws Exception {
        Map<String, List<JarVersionInfo>> jarVersionMap = new HashMap<>();

        for (String file : files) {
            if (!file.endsWith(".jar")) {
                continue;
            }
            String JarFile = file;
            if (file.contains("\\") || file.contains("/")) {
                File f = new File(file);
                file = f.getName();
            }
            JarVersionInfo jarVersion = new JarVersionInfo();
            jarVersion.setFile(file);
            jarVersion.setJarName(new File(JarFile).getName());
            jarVersion.setJarPath(JarFile);

            try {
                parse(jarVersionMap, jarVersion);
            } catch (Exception e) {
                // A failure in any one name aborts the whole call. The new Exception carries the
                // cause only as text in its message, not as a chained cause.
                throw new Exception("解析Jar包" + file + "异常：" + e);
            }
        }
        // Sorting waits until every name is grouped, because the version numbers depend on each
        // group's final size.
        sort(isSpecialJarOrderedByLastModified, jarVersionMap);
        return jarVersionMap;
    }

    @SneakyThrows
    public static Map<String, List<JarVersionInfo>> parse(boolean isSpecialJarOrderedByLastModified, File... files) {
        Map<String, List<JarVersionInfo>> jarVersionMap = new HashMap<>();

        for (File f : files) {
            if (!f.getName().endsWith(".jar")) {
                continue;
            }
            JarVersionInfo jarVersion = new JarVersionInfo();
            jarVersion.setF(f);
            jarVersion.setFile(f.getName());

            long lastModified = f.lastModified();
            // Empty files are not opened and keep the file system time.
            if (f.getName().endsWith(".jar") && f.getAbsoluteFile().length() > 0) {
                Enumeration<JarEntry> enumeration = null;
                JarFile jarFile = null;
                try {
                    jarFile = new JarFile(f.getAbsoluteFile());
                    enumeration = jarFile.entries();
                } catch (Exception e) {
                    // A jar that cannot be opened is only logged, and the file system time stays
                    // in place.
                    log.warn("JarFile get entries error :{}", f.getAbsoluteFile());
                }
                if (enumeration != null && enumeration.hasMoreElements()) {
                    // Only the first entry is read, and its time stands for the whole jar, so two
                    // copies with the same content but different file times get the same
                    // timestamp.
                    FileTime fileTime = enumeration.nextElement().getLastModifiedTime();
                    if (fileTime != null) {
                        lastModified = fileTime.toMillis();
                    }
                }
                if (jarFile != null) {
                    jarFile.close();
                }
            }
            jarVersion.setLastModified(lastModified);
            parse(jarVersionMap, jarVersion);
        }
        sort(isSpecialJarOrderedByLastModified, jarVersionMap);
        return jarVersionMap;
    }

    /**
     * Orders each group, then numbers it. versionNo runs from the group size down to 1 in list
     * order, so with three records the first gets 3 and the last 1, and versionCount is 3 for all.
     * Groups named together in SAME_JAR_PRIORITY_LIST are merged afterwards, visited in that map's
     * insertion order.
     */
    private static void sort(boolean isSpecialJarOrderedByLastModified, Map<String, List<JarVersionInfo>> jarVersionMap) {
        jarVersionMap.values().forEach(it -> {
            int size = it.size();
            List<JarVersionInfo> sortedList = sort(isSpecialJarOrderedByLastModified, it);
            // The list is refilled in place rather than replaced, so the list object held in the
            // map stays the same.
            it.clear();
            it.addAll(sortedList);
            for (int i = 0; i < it.size(); i++) {
                it.get(i).setVersionNo(size - i);
                it.get(i).setVersionCount(it.size());
            }
        });

        // 核心实现逻辑，合并重复jar包
        for (Entry<String, List<String>> sameJar : SAME_JAR_PRIORITY_LIST.entrySet()) {
            List<String> sameJars = sameJar.getValue();
            // Filtering the priority list by presence in the map keeps the list's order, so the
            // first name present is the target. With groups 'spring-data-redis' and
            // 'spring-data-redis-2.1.11.RELEASE' both present, the records of the second are
            // appended to the first and the second key is removed.
            List<String> existWhiteListRealJars = sameJars.stream().filter(jn -> jarVersionMap.keySet().contains(jn)).collect(Collectors.toList());
            if (existWhiteListRealJars.size() > 1) {
                for (int i = 1; i < existWhiteListRealJars.size(); i++) {
                    String primaryJar = existWhiteListRealJars.get(0);
                    String secondaryJar = existWhiteListRealJars.get(i);
                    // Merged records are appended after numbering and are not re-sorted, so they
                    // keep the versionNo and versionCount of their former group.
                    jarVersionMap.get(primaryJar).addAll(jarVersionMap.get(secondaryJar));
                    log.info("jar sort merge irregularity jar {} to standard jar{}", secondaryJar, primaryJar);
                    jarVersionMap.remove(secondaryJar);
                }
            }
        }
    }

    /**
     * Parses and groups the given records, then flattens all groups into one list, visiting the
     * groups in HashMap order. A group goes to the end when the current last record is newer than
     * the group's first record, and to the front otherwise. After [300, 200], a group starting at
     * 250 goes to the front, while one starting at 100 is appended. Null or empty input gives an
     * immutable empty list.
     */
    public static List<JarVersionInfo> parseJarVersion(boolean isSpecialJarOrderedByLastModified, List<JarVersionInfo> jarVersionInfos) {
        if(CollectionUtils.isEmpty(jarVersionInfos)){
            return Collections.emptyList();
        }
        Map<String, List<JarVersionInfo>> jarVersionMap = new HashMap<>();
        jarVersionInfos.forEach(it->parse(jarVersionMap,it));
        sort(isSpecialJarOrderedByLastModified,jarVersionMap);
        List<JarVersionInfo> jarVersionInfoList = new ArrayList<>();
        for (Entry<String, List<JarVersionInfo>> entry : jarVersionMap.entrySet()) {
            List<JarVersionInfo> value = entry.getValue();
            if(jarVersionInfoList.isEmpty()){
                jarVersionInfoList.addAll(value);
                continue;
            }
            if(jarVersionInfoList.get(jarVersionInfoList.size() - 1).getLastModified() > value.get(0).getLastModified()){
                jarVersionInfoList.addAll(value);
            }else {
                jarVersionInfoList.addAll(0,value);
            }
        }
        return jarVersionInfoList;
    }

    /**
     * Same as the list parse but for records the caller has already built, so fields such as
     * lastModified and jar path come from the caller. There is no '.jar' filter and no wrapping of
     * failures.
     */
    public static Map<String, List<JarVersionInfo>> parseJarVersionAndGroup(boolean isSpecialJarOrderedByLastModified, List<JarVersionInfo> jarVersionInfos) {
        Map<String, List<JarVersionInfo>> jarVersionMap = new HashMap<>();
        for (JarVersionInfo jarVersion : jarVersionInfos) {
            parse(jarVersionMap, jarVersion);
        }
        sort(isSpecialJarOrderedByLastModified,jarVersionMap);
        return jarVersionMap;
    }

    /**
     * Orders one group. The list is never empty here, because a group is created with its first
     * record. Whether time order applies depends only on the flag and the first record's file
     * name.
     */
    private static List<JarVersionInfo> sort(boolean isSpecialJarOrderedByLastModified, List<JarVersionInfo> jarVersionInfos) {
        if (isSpecialJar(jarVersionInfos.get(0).getFile()) && isSpecialJarOrderedByLastModified) {
            List<JarVersionInfo> sortedList = new ArrayList<>(jarVersionInfos);
            // Sorts newest first. Returning the sign, instead of casting the long difference to
            // int, keeps large time gaps from overflowing into the wrong sign.
            Collections.sort(sortedList, (JarVersionInfo o1, JarVersionInfo o2) -> {
                long diff = (o1.getLastModified() - o2.getLastModified());
                if (diff != 0) {
                    return diff > 0 ? -1 : 1;
                }
                return 0;
            });
            return sortedList;
        } else {
            //需要区分snapshot包，按照修改时间插入；特征版本按版本号插入
            List<JarVersionInfo> sortedList = jarVersionInfos.stream().filter(it -> !it.isSnapshot() && !it.isFeat()).sorted().collect(Collectors.toList());
            List<JarVersionInfo> snapshotJarVersionInfos = jarVersionInfos.stream().filter(it -> it.isSnapshot() && !it.isFeat()).sorted().collect(Collectors.toList());
            List<JarVersionInfo> featJarVersionInfos = jarVersionInfos.stream().filter(it -> it.isFeat()).sorted().collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(featJarVersionInfos)) {
                sortByFeat(sortedList, featJarVersionInfos);
            }
            if (snapshotJarVersionInfos.isEmpty()) {
                return sortedList;
            }
            snapshotJarVersionInfos.forEach(snapshotJar->{
                // Each snapshot goes before the first record with an older lastModified, or at the
                // end if none is older. With times [300, 200, 100], a snapshot at 250 lands at
                // index 1. Snapshots already placed take part in later scans.
                int addIndex = sortedList.size();
                for (int i = 0; i < sortedList.size(); i++) {
                    if (snapshotJar.getLastModified() > sortedList.get(i).getLastModified()) {
                        addIndex = i;
                        break;
                    }
                }
                sortedList.add(addIndex, snapshotJar);
            });

            return sortedList;
        }
    }

    /**
     * Compares the first three version segments, reading missing ones as 0, and breaks a tie by
     * segment count. [1, 2, 3] against [1, 2, 3, 4] gives 3 - 4 = -1, and [1, 3] against [1, 2, 9]
     * gives 1. sortByFeat uses only the sign.
     */
    private static long compareToBaseVersion(JarVersionInfo o, JarVersionInfo o1) {
        for (int i = 0; i < 3; i++) {
            long r1 = (i < o.getVersion().length ? o.getVersion()[i] : 0) - (i < o1.getVersion().length ? o1.getVersion()[i] : 0);
            if (r1 != 0) {
                return r1;
            }
        }
        return o.getVersion().length - o1.getVersion().length;
    }

    /**
     * Buckets feature records by their first three segments and inserts each bucket as one block
     * into sortedList. The buckets come from a HashMap, so two buckets that land at the same spot
     * are not ordered by version.
     */
    private static void sortByFeat(List<JarVersionInfo> sortedList, List<JarVersionInfo> featJarVersionInfos) {
        // 根据特征版本前三位版本号进行分组
        Map<String, List<JarVersionInfo>> collect = new HashMap<>();
        for (JarVersionInfo jar : featJarVersionInfos) {
            // copyOfRange pads with zeros past the array's end, so [2, 7] gets the key '2_7_0'.
            long[] array = Arrays.copyOfRange(jar.getVersion(), 0, 3);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    sb.append("_");
                }
                sb.append(array[i]);
            }
            String result = sb.toString();
            if (collect.containsKey(result)) {
                collect.get(result).add(jar);
            } else {
                List<JarVersionInfo> temp = new ArrayList<>();
                temp.add(jar);
                collect.put(result, temp);
            }
        }
        // 特征排序
        for (Entry<String, List<JarVersionInfo>> entry : collect.entrySet()) {
            // The bucket's first record decides the spot: the block goes before the first entry it
            // compares at or above, or at the end if there is none. With bases [3, 0, 0] and [2,
            // 5, 0] and a feature [2, 5, 0, 1], the first comparison is negative and index becomes
            // 1. The second gives 1, so the loop stops and the feature lands between them. An
            // empty list gives index 0.
            JarVersionInfo featJV = entry.getValue().get(0);
            int index = 0;
            for (int i = 0; i < sortedList.size(); i++) {
                JarVersionInfo baseJV = sortedList.get(i);
                long l = compareToBaseVersion(featJV, baseJV);
                index = i;
                if (l >= 0) {
                    break;
                }
                index += 1;
            }
            sortedList.addAll(index, entry.getValue());
        }
    }


    /**
     * 判断jar是否属于特殊jar包
     *
     * @param fileName
     * @return
     */
    public static boolean isSpecialJar(String fileName) {
        // String.matches needs the whole string to match, hence the trailing '.*'. The prefix must
        // start the name, so 'dw-core-1.0.jar' is special and 'core-dw-1.0.jar' is not.
        final String specialJarRegexp = "(eteams-|weaver-|e-monitor-api-|dw-|open-|tenant-)";
        return fileName
                .matches(specialJarRegexp + ".*");
    }

    /**
     * 过滤工具类
     */
    public static class FilterUtils {

        /**
         * 按包含、排除规则判断路径是否保留
         *
         * @param path
         * @param includes
         * @param excludes
         * @return
         */
        public static boolean doFilter(String path, Collection<String> includes, Collection<String> excludes) {
            // Returns true when the path matches some include pattern, or includes is empty, and
            // matches no exclude pattern. Patterns use AntPathMatcher, where '*' stays within one
            // '/'-separated segment.
            boolean include = includes.isEmpty();
            AntPathMatcher matcher = new AntPathMatcher();
            //获取标准相对路径
            if (Util.isWin()) {
                // When Util.isWin() is true, the first run of word characters followed by a colon,
                // such as 'C:', is removed so that patterns meet a relative path.
                path = path.replaceFirst("\\w+[:]", "");
            }
            for (String includePattern : includes) {
                if (matcher.match(includePattern, path)) {
                    include = true;
                    break;
                }
            }
            if (!include) {
                return false;
            }
            for (String excludePattern : excludes) {
                if (matcher.match(excludePattern, path)) {
                    return false;
                }
            }
            return true;
        }
    }


    public static class ListUtils {

        /**
         * Builds a mutable list holding the arguments in order. The result is a raw-typed
         * anonymous ArrayList subclass, so callers get an unchecked List.
         */
        public static List newArrayList(final Object... parameterArr) {
            return new ArrayList() {{
                addAll(Arrays.asList(parameterArr));
            }};
        }
    }

    public static class MapUtils {

        private static final int TWO = 2;

        /**
         * Builds a LinkedHashMap from alternating key and value arguments, keeping insertion
         * order, which REGULAR_REPLACE_NAME_MAP relies on. No arguments give an empty mutable map,
         * and an odd count throws IllegalArgumentException. A key given twice keeps its last value
         * because put overwrites.
         */
        public static Map newHashMap(Object... parameterArr) {
            if (parameterArr == null || parameterArr.length == 0) {
                return new LinkedHashMap(16);
            }
            if (parameterArr.length % TWO == 1) {
                throw new IllegalArgumentException("parameter length is illegal!");
            }
            Map map = new LinkedHashMap(parameterArr.length);
            for (int i = 0; i < parameterArr.length; i++) {
                Object o = parameterArr[i];
                // ++i advances to the value and the loop's own i++ then moves to the next key, so
                // each pass consumes one pair.
                map.put(o, parameterArr[++i]);
            }
            return map;
        }

        /**
         * Uses the same pairing but sorts by the keys' natural order, so all keys must be mutually
         * Comparable. With no arguments the result is Collections.emptyMap(), which rejects put,
         * unlike the map from newHashMap.
         */
        public static Map newTreeMap(Object... parameterArr) {
            if (parameterArr == null || parameterArr.length == 0) {
                return Collections.emptyMap();
            }
            if (parameterArr.length % TWO == 1) {
                throw new IllegalArgumentException("parameter length is illegal!");
            }
            Map map = new TreeMap();
            for (int i = 0; i < parameterArr.length; i++) {
                Object o = parameterArr[i];
                map.put(o, parameterArr[++i]);
            }
            return map;
        }
    }


    /**
     * 将jar包内容转为Base64字符串
     *
     * @param path jar包本地路径
     * @return
     */
    @SneakyThrows
    public static String convertJarToStringByPath(String path) {
        // Reads the whole file into one array sized from file.length() and encodes it as MIME
        // Base64; convertStreamToJar reverses this. A missing file gives an empty string.
        File file = new File(path);
        if (!file.exists()) {
            return "";
        }
        FileInputStream inputFile = new FileInputStream(file);
        byte[] buffer = new byte[(int) file.length()];
        inputFile.read(buffer);
        inputFile.close();
        // lines of 76 characters, and a line break after a last full line too, as the old encoder wrote them
        String encoded = Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encodeToString(buffer);
        // 57 input bytes encode to exactly 76 characters, so the last line ends full only when the
        // length is a multiple of 57. 114 bytes give two full lines, the encoder writes one
        // separator between them, and a second is appended here. An empty file gives ''.
        return buffer.length > 0 && buffer.length % 57 == 0 ? encoded + System.lineSeparator() : encoded;
    }

    /**
     * 将Base64字符串还原为本地jar包
     *
     * @param jarContent    Base64编码的jar内容
     * @param jarName       jar包名称
     * @param directoryPath 保存目录
     * @return
     */
    @SneakyThrows
    public static File convertStreamToJar(String jarContent, String jarName, String directoryPath) {
        // Decodes MIME Base64 text, whose decoder skips line separators, and writes the bytes to
        // directoryPath/jarName. Missing directories are created first, an existing file is
        // overwritten, and the written File is returned.
        directoryPath = convertPathByOS(directoryPath);
        File directory = new File(directoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File toFile = new File(directoryPath + File.separator + jarName);
        File baseDir = new File(directoryPath + File.separator).getCanonicalFile();
        // Both paths are canonical before the prefix test, and Path.startsWith compares whole name
        // elements. So a jarName such as '../x.jar' fails with IllegalArgumentException before the
        // file is written.
        if (!toFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
            throw new IllegalArgumentException("jar name is outside of directory: " + jarName);
        }
        byte[] buffer = Base64.getMimeDecoder().decode(jarContent);
        FileOutputStream out = new FileOutputStream(toFile);
        out.write(buffer);
        out.close();
        return toFile;
    }

    /**
     * 路径转换操作系统路径
     *
     * @param path
     * @return
     */
    private static String convertPathByOS(String path) {
        // Replaces every '/' and '\' with the platform separator. The separator is prefixed with a
        // backslash because replaceAll reads a bare backslash in the replacement as an escape; on
        // a backslash platform, 'a/b\c' becomes 'a\b\c'.
        String regex = "\\\\|\\/";
        return path.replaceAll(regex, "\\" + File.separator);
    }
    /**
     * Returns the map object itself, a mutable LinkedHashMap, so a change made by a caller also
     * changes how later parses resolve names.
     */
    public static Map<String, String> getPseudoUpgrade(){
        return FAKE_CONVERT_MAP;
    }

}
