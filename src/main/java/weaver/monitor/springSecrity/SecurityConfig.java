package weaver.monitor.springSecrity;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.security.SecureRandom;
import java.util.Base64;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorUser;
import weaver.monitor.rule.common.mapper.MonitorUserMapper;

/**
 * Login to the web pages against the monitor's user table (form login at /login). With no user
 * yet, the first start makes "admin" with the password of setting monitor.admin.password, or a
 * random one that it logs once.
 */
@Configuration
public class SecurityConfig {

    private static final Logger logger = Logger.getLogger(SecurityConfig.class);

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    @Bean
    public UserDetailsService userDetailsService(MonitorUserMapper monitorUserMapper) {
        return username -> {
            MonitorUser user = monitorUserMapper.selectOne(new LambdaQueryWrapper<MonitorUser>().eq(MonitorUser::getUsername, username));
            if (user == null) {
                throw new UsernameNotFoundException(username);
            }
            return new LoginUser(user);
        };
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        http.csrf().csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                .ignoringRequestMatchers(request -> request.getHeader("Authorization") != null)
                .and().authorizeRequests().antMatchers("/login").permitAll().anyRequest().authenticated()
                .and().formLogin()
                .and().httpBasic();
        return http.build();
    }

    @EventListener(ApplicationReadyEvent.class)
    public void createFirstUser(ApplicationReadyEvent event) {
        MonitorUserMapper monitorUserMapper = event.getApplicationContext().getBean(MonitorUserMapper.class);
        if (monitorUserMapper.selectCount(null) > 0) {
            return;
        }
        String password = SystemSetting.getProperty("monitor.admin.password");
        if (password == null) {
            byte[] random = new byte[12];
            new SecureRandom().nextBytes(random);
            password = Base64.getUrlEncoder().encodeToString(random);
            logger.info("user admin made with password {}", password);
        }
        MonitorUser admin = new MonitorUser();
        admin.setUsername("admin");
        admin.setPassword(passwordEncoder().encode(password));
        monitorUserMapper.insert(admin);
    }
}
