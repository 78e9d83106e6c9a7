package unnamed;

/**
 * User data attached to shapes, springs, emitters and events. The game attaches none, so the
 * loaders are handed null.
 */
public class Effect {

    /**
     * copy and create both return a fresh Effect that carries no state.
     */
    public Effect copy() {
        return new Effect();
    }

    public Effect create() {
        return new Effect();
    }

    public Effect getModifiers() {
        return this;
    }
}
