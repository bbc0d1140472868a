package weaver.monitor;

import com.alibaba.druid.pool.DruidDataSource;
import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.io.File;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.netty.server.PacketServer;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.rule.ESMonitor.InitEsTable;
import weaver.monitor.rule.RuleScheduler;
import weaver.monitor.rule.common.warn.WarningDataPushConsumer;

/**
 * The monitor: web pages, packet port and rules, with its H2 database in &lt;home&gt;/db.
 */
@SpringBootApplication
@MapperScan("weaver.monitor.**.mapper")
public class MonitorApplication {

    public static void main(String[] args) {
        System.setProperty("spring.config.additional-location", "optional:file:" + SystemSetting.getSettingsFile().getAbsolutePath());
        SpringApplication.run(MonitorApplication.class, args);
    }

    @Bean(initMethod = "init", destroyMethod = "close")
    public DruidDataSource dataSource() {
        DruidDataSource dataSource = new DruidDataSource();
        File db = new File(RuntimeUtil.getMonitorPath(), "db" + File.separator + "monitordb");
        dataSource.setUrl("jdbc:h2:file:" + db.getAbsolutePath() + ";MODE=MySQL");
        dataSource.setUsername("sa");
        dataSource.setPassword("");
        dataSource.setValidationQuery("SELECT 1");
        return dataSource;
    }

    /**
     * Pages of the mappers' queries (a Page argument), in H2's dialect.
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.H2));
        return interceptor;
    }

    /**
     * Start-up work, then the rules, the packet port and the sending of warnings, once every bean
     * is ready.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void started(ApplicationReadyEvent event) throws Exception {
        UtilShell.setDockerCommand(SystemSetting.getProperty("docker.command"));
        InitEsTable.initESTables();
        event.getApplicationContext().getBean(RuleScheduler.class).start();
        event.getApplicationContext().getBean(PacketServer.class).start();
        ExecutorFactory.getSingleThreadExecutor("warning-push").execute(WarningDataPushConsumer.getInstance());
    }
}
