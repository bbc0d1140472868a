package weaver.monitor.upgrade.adapter.repository.impl;

import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;

/**
 * The upgrade packages as the monitor keeps them.
 */
public class UpPackageFileRepositoryImpl {

    public void insertOrUpdateInEm(UpPackageFile upg) {
        new UpPackageFileMapper().insertOrUpdateInEm(upg);
    }
}
