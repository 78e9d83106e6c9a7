/*
 * A thread whose run sets a Server's status from the verbose flag, then its verbose setting; any
 * exception prints its trace, shuts the server down and runs Diagnostics.
 */
package unnamed;

final class LaunchThread
extends Thread {
    private final boolean verbose;
    private final Server launcher;

    LaunchThread(Server launcher, boolean verbose) {
        this.launcher = launcher;
        this.verbose = verbose;
    }

    @Override
    public final void run() {
        try {
            if (this.verbose) {
                Server.setStatus(this.launcher, 2);
            } else {
                Server.setStatus(this.launcher, 1);
            }
            // Skipped if setStatus throws, since control jumps straight to the catch block.
            Server.setVerbose(this.launcher, this.verbose);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            Server.shutdown(this.launcher);
            Diagnostics.dump();
            Diagnostics.report();
        }
    }
}
