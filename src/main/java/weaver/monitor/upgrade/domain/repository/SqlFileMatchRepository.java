package weaver.monitor.upgrade.domain.repository;

/**
 * The upgrade SQL files that the rules matched.
 */
public interface SqlFileMatchRepository {
}
