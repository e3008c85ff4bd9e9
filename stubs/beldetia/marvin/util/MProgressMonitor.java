/*
 * Stand-in for the host's progress monitor interface. Not this project's code.
 */
package beldetia.marvin.util;

public interface MProgressMonitor {

    /** A task of that many steps starts. */
    void setMaximum(int steps);

    /** That many steps have passed. */
    void setProgress(int step);

    /** The task has ended. */
    void close();
}
