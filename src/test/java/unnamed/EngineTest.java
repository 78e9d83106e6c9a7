/*
 * Each test builds a small world with WorldWriter's chained calls, loads it by name into a
 * BodyList, calls step a set number of times, and checks body positions. The x and y helpers turn
 * positions from fixed point, 4096 per unit, into doubles so that tolerances can be fractions. A
 * final body argument of false keeps the body fixed, as the exact checks on such bodies show. Some
 * tests call into the engine directly, such as ContactSolver.collide, or read its arrays, such as
 * emitters and bodyTargets.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The physics engine, through world files that BodyList loads and runs. */
public class EngineTest {

    private static void run(BodyList w, int steps) {
        for (int i = 0; i < steps; i++) {
            w.step();
        }
    }

    private static double y(BodyList w, int id) {
        return w.getBody(id).getPosition().y / 4096.0;
    }

    private static double x(BodyList w, int id) {
        return w.getBody(id).getPosition().x / 4096.0;
    }

    @Test
    public void aBodyFallsAndComesToRestOnAnEdge() throws Exception {
        // A box 20 high that rests on the edge at y 140 has its centre at 130.
        BodyList w = new WorldWriter().box(20, 20).body(0, 40, 20, true).edge(0, 140, 128, 140).load("test-fall");
        run(w, 20);
        assertTrue("falling", y(w, 0) > 40);
        run(w, 200);
        assertEquals(130, y(w, 0), 1);
        // Over 100 more steps the resting box may move less than 0.05, so it must not jitter, and
        // it must not slide sideways.
        double rest = y(w, 0);
        run(w, 100);
        assertEquals(rest, y(w, 0), 0.05);
        assertEquals(40, x(w, 0), 0.2);
    }

    @Test
    public void aStackRestsAndTheUpperBoxesFallWhenTheLowestGoes() throws Exception {
        // Boxes 14 high, stacked on the edge at 140, settle with centres at 133, 119, 105 and 91,
        // which is 133 - 14 * i.
        BodyList w = new WorldWriter().box(14, 14).body(0, 60, 132, true).body(0, 60, 118, true).body(0, 60, 104, true)
                .body(0, 60, 90, true).body(0, 150, 124, true).edge(0, 140, 128, 140).edge(128, 140, 228, 120).load("test-stack");
        run(w, 100);
        double onSlope = x(w, 4);
        run(w, 1100);
        assertEquals("friction holds a box on the slope", onSlope, x(w, 4), 0.2);
        for (int i = 0; i < 4; i++) {
            assertEquals(133 - 14 * i, y(w, i), 0.6);
            assertEquals(60, x(w, i), 0.5);
        }
        // selectBody takes the body out: its slot reads null and the count drops to 4, after which
        // each upper box falls by one box height.
        w.selectBody(w.getBody(0));
        assertNull(w.getBody(0));
        assertEquals(4, w.getBodyCount());
        run(w, 100);
        assertEquals(133, y(w, 1), 0.6);
        assertEquals(119, y(w, 2), 0.6);
    }

    @Test
    public void circlesAndPolygonsLandOnEachOther() throws Exception {
        // The fixed 40 by 10 box at y 100 has its top at 95; a circle of radius 8 rests at 87, and
        // a 12 box rests at 89.
        BodyList w = new WorldWriter().box(40, 10).circle(8).box(12, 12)
                .body(0, 30, 100, false).body(0, 90, 100, false).body(1, 30, 40, true).body(2, 90, 40, true)
                .load("test-shapes");
        run(w, 200);
        assertEquals("circle on the box", 87, y(w, 2), 1);
        assertEquals("box on the box", 89, y(w, 3), 1);
        assertEquals(100, y(w, 0), 0);
    }

    @Test
    public void circlesCollideWithTheirOwnRadius() throws Exception {
        // Shapes are numbered in order: compound 6 joins the 4 box with the radius 10 circle, and
        // compound 7 joins the 40 by 4 box with that circle.
        BodyList w = new WorldWriter().box(60, 10).circle(16).box(4, 4).circle(10).box(40, 4).circle(25).compound(2, 3)
                .compound(4, 3).body(0, 30, 100, false).body(1, 30, 40, true).body(0, 110, 100, false).body(6, 110, 40, true)
                .body(7, 190, 100, false).body(5, 190, 30, true).load("test-circles");
        run(w, 300);
        // The top at 95 minus the radius of 16 gives 79.
        assertEquals("a circle of radius 16 has mass and lands", 79, y(w, 1), 1);
        assertEquals("the circle in a compound lands on a box", 85, y(w, 3), 1);
        // The radius 25 circle rests on the compound's radius 10 circle centred at 100: 100 - 10 -
        // 25 = 65.
        assertEquals("a circle on the circle in a compound", 65, y(w, 5), 1);
    }

    @Test
    public void aCornerAgainstACornerKeepsItsContact() throws Exception {
        BodyList w = new WorldWriter().gravity(0).shape(0, -8, -7, 4, 7, 4).box(20, 20).body(0, 0, 0, true).body(1, 19, 12, true)
                .load("test-corners");
        Body triangle = w.getBody(0), box = w.getBody(1);
        box.angle = 4915;
        triangle.velocity.set(0, 2 * 4096);
        triangle.updateWorld(4096);
        box.updateWorld(4096);
        // collide is called twice on the same pair; once the first Contact has been added to both
        // bodies, the second call must return that same object rather than a new one.
        Contact c = ContactSolver.collide(triangle, box);
        triangle.addContact(c);
        box.addContact(c);
        assertSame("the contact of the last step goes on", c, ContactSolver.collide(triangle, box));
    }

    @Test
    public void aCompoundBodyLandsOnTheLandscape() throws Exception {
        // The plank reaches 3 below the body's centre and the leg points upward, so the body rests
        // with its centre at 140 - 3 = 137 and stays nearly level.
        BodyList w = new WorldWriter().shape(-20, -3, -20, 3, 20, 3, 20, -3).shape(-20, -20, -20, -3, -14, -3, -14, -20)
                .compound(0, 1).body(2, 64, 40, true).edge(0, 140, 128, 140).load("test-compound");
        assertTrue(w.getBody(0).getShape() instanceof CompoundShape);
        run(w, 300);
        assertEquals(137, y(w, 0), 1.5);
        assertEquals(0, w.getBody(0).angle, 200);
    }

    @Test
    public void aSpringHoldsItsBodyNearTheRestDistance() throws Exception {
        BodyList w = new WorldWriter().box(10, 10).body(0, 64, 20, false).body(0, 64, 60, true).body(0, 20, 20, false)
                .body(0, 20, 40, true).spring(0, 1, 40, 0).spring(2, 3, 20, 0.5).load("test-spring");
        // The first body hangs at 20 + 40 = 60; the second spring's looser result is allowed 4
        // units around 20 + 20 = 40.
        run(w, 200);
        assertEquals(60, y(w, 1), 1.5);
        assertEquals(40, y(w, 3), 4);
        // Taking out body 0 also removes its spring, so body 1 falls freely past 200.
        w.selectBody(w.getBody(0));
        assertEquals("the spring of the body taken out goes too", 1, w.getConstraints().length);
        run(w, 60);
        assertTrue(y(w, 1) > 200);
    }

    @Test
    public void aScriptMovesItsBodyAndANonLoopingScriptEnds() throws Exception {
        BodyList w = new WorldWriter().box(10, 10).body(0, 20, 20, false).body(0, 20, 60, false)
                .script(false, 0, new double[] {2, 1, 0, 10}, new double[] {2, 0, 0, 1})
                .script(true, 1, new double[] {2, 1, 0, 5}, new double[] {2, -1, 0, 5})
                .load("test-script");
        // After 40 steps the non-looping script has ended and cleared its target slot, while the
        // looping one still targets body 1 and keeps it near its start.
        run(w, 40);
        assertEquals(31, x(w, 0), 1.5);
        assertNull("ended", w.bodyTargets[0]);
        assertSame(w.getBody(1), w.bodyTargets[1]);
        assertEquals(20, x(w, 1), 6);
    }

    @Test
    public void emittedParticlesStopAtALandscapeEdge() throws Exception {
        BodyList w = new WorldWriter().gravity(0).edge(0, 100, 128, 100).emitter(40, 60, 80, 60, Math.PI / 2, 2, 40)
                .load("test-emitter");
        ParticleEmitter e = w.emitters[0];
        run(w, 60);
        int live = 0;
        for (int p = 0; p < e.capacity; p++) {
            if (e.life[p] > 0) {
                live++;
                // A live particle may be at most half a unit (2048) below the edge at y 100.
                assertTrue("particle at " + e.posY[p] / 4096.0, e.posY[p] <= 100 * 4096 + 2048);
            }
        }
        assertTrue(live > 10);
    }

    @Test
    public void emittersSpawnAlongTheirSegmentAtTheirRate() throws Exception {
        BodyList w = new WorldWriter().gravity(0).box(10, 10).body(0, 64, 50, false).emitter(255, 0, 0, 10, 0, 0, 0, 0.5, 40)
                .emitter(0, -100, 20, 100, 20, 0, 0, 4, 40).load("test-emitter-rate");
        run(w, 20);
        int live = 0;
        for (int p = 0; p < w.emitters[0].capacity; p++) {
            live += w.emitters[0].life[p] > 0 ? 1 : 0;
        }
        // At half a particle per update, 20 steps spawn 10 particles.
        assertEquals("half a particle an update", 10, live);
        ParticleEmitter e = w.emitters[1];
        // Every slot, live or not, must hold an x within the range the second emitter can spawn
        // in.
        for (int p = 0; p < e.capacity; p++) {
            assertTrue("spawned at " + e.posX[p] / 4096.0, e.posX[p] >= -36 * 4096 && e.posX[p] <= 164 * 4096);
        }
    }

    @Test
    public void aCopiedWorldRunsApartFromItsOriginal() throws Exception {
        BodyList w = new WorldWriter().box(10, 10).body(0, 30, 20, true).body(0, 80, 20, false).body(0, 80, 50, true)
                .spring(1, 2, 30, 0).script(true, 1, new double[] {2, 0.5, 0, 5}).edge(0, 140, 128, 140).load("test-copy");
        // Steps only the copy; the original's bodies must keep their exact starting positions.
        BodyList copy = new BodyList(w);
        run(copy, 50);
        assertEquals(20, y(w, 0), 0);
        assertTrue(y(copy, 0) > 20);
        assertEquals(80, x(w, 1), 0);
        assertTrue(x(copy, 1) > 80);
        // Removing a body from the copy must leave the original's body count and spring list
        // untouched.
        copy.selectBody(copy.getBody(2));
        assertEquals(3, w.getBodyCount());
        assertEquals(1, w.getConstraints().length);
        run(w, 30);
        assertEquals("the original's spring still holds", 30, y(w, 2) - y(w, 1), 1.5);
    }

    @Test
    public void aWorldFileLoadsEverySection() throws Exception {
        BodyList w = new WorldWriter().box(10, 10).circle(5).box(4, 4).compound(0, 2).body(0, 10, 10, true)
                .body(1, 20, 10, true).body(3, 30, 10, false).spring(0, 1, 10, 0).edge(0, 100, 50, 100).edge(60, 90, 120, 100)
                .emitter(0, 0, 10, 0, 0, 1, 8).script(true, 2, new double[] {5, 1, 0, 3}).event(1, 1, 0).load("test-sections");
        // The compound comes last in the shape table, at index 3, and its hit index equals that
        // index.
        assertEquals(4, w.library.getShapeTable().size());
        assertEquals(3, ((Shape) w.library.getShapeTable().elementAt(3)).getHitIndex());
        assertEquals(3, w.getBodyCount());
        // A circle of radius 5 stores its squared radius, 25.
        assertEquals(25, w.getBody(1).getShape().getRadiusSquared());
        assertEquals(1, w.getConstraints().length);
        assertEquals(1, w.emitters.length);
        assertSame(w.getBody(2), w.bodyTargets[0]);
        assertEquals(1, w.events.getItems().size());
        assertEquals(0, ((WorldEvent) w.events.getItems().elementAt(0)).tableIndex);
        run(w, 5);
        assertEquals("the script sets the angle", 4096, w.getBody(2).angle);
        // Opening and closing a reader on a missing resource must not throw.
        new BinaryReader("/WorldDesign/none.phy").close();
    }
}
