/*
 * Stand-in for the host's plug-in exception. Not this project's code.
 */
package beldetia.marvin.plugin;

public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }
}
