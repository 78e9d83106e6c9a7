/*
 * Joint contract: per-step setup, iterative solving until converged, remapping, body membership.
 */
package unnamed;

public interface Constraint {

    void step(long dt);

    boolean solveStep(long dt);

    Constraint remap(Body[] body_pool);

    boolean involves(Body b);
}
