/*
 * Stand-in for the host's licence exception. Not this project's code.
 */
package beldetia.license;

import beldetia.marvin.plugin.PluginException;

public class LicenseException extends PluginException {

    public LicenseException(String message) {
        super(message);
    }
}
