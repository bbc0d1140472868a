package weaver.monitor.rule.common.ui.services.aroundInstall;

/**
 * Installs a wkhtmltopdf container on each machine that hosts the prints service, which runs
 * wkhtmltopdf in it to turn pages into PDF.
 */
public class WkhtmltopdfInstallHelper extends PrintsServiceContainerInstallHelper {

    @Override
    protected String getName() {
        return "wkhtmltopdf";
    }

    @Override
    protected String getCheckCommand() {
        return "docker exec wkhtmltopdf /usr/local/bin/wkhtmltopdf --version";
    }

    @Override
    protected String getCheckText() {
        return "wkhtmltopdf";
    }

    @Override
    protected String getInstallPathKey() {
        return "wkhtmltopdf_install_path";
    }
}
