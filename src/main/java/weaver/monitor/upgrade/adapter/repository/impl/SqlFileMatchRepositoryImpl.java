package weaver.monitor.upgrade.adapter.repository.impl;

import weaver.monitor.upgrade.domain.repository.SqlFileMatchRepository;

/**
 * The matched upgrade SQL files.
 */
public class SqlFileMatchRepositoryImpl implements SqlFileMatchRepository {
}
