/*
 * Runs Engine.setEnabled for one engine and flag on a separate thread, so the calling thread does
 * not wait for it.
 */
package unnamed;

final class WorkerThread extends Thread 
{
    private final Engine parent;
    private final boolean val;

    WorkerThread(final Engine parent, final boolean val) 
    {
        this.parent = parent;
        this.val = val;
    }

    public final void run() 
    {
        Engine.setEnabled(this.parent, this.val);
    }
}
