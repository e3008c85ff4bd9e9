/*
 * Stand-in for the host's licence handler, which asks a licence server. There is no licence
 * server here: every check is refused.
 */
package beldetia.license;

public class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    public void checkLicense(String product, String environment) throws LicenseException {
        throw new LicenseException("No valid licence for " + product + ".");
    }
}
