package weaver.monitor.springSecrity;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import lombok.Getter;

import weaver.monitor.rule.common.entity.MonitorUser;
import weaver.monitor.util.SpringContextUtil;

/**
 * The logged-in user, the principal of every web request.
 */
@Getter
public class LoginUser implements UserDetails {

    private final MonitorUser user;

    public LoginUser(MonitorUser user) {
        this.user = user;
    }

    /**
     * The permissions of the menus of the user's role, e.g. maintain:server:restart.
     */
    public List<String> getPermissions() {
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForList("select m.perms from monitor_menu m"
                + " join monitor_role_menu rm on rm.menu_id = m.id join monitor_user_role ur on ur.role_id = rm.role_id"
                + " where ur.user_id = ?", String.class, user.getId());
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return Collections.emptyList();
    }

    @Override
    public String getPassword() {
        return user.getPassword();
    }

    @Override
    public String getUsername() {
        return user.getUsername();
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
