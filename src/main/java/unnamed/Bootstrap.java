package unnamed;

/**
 * Only created and discarded once in GameCanvas's static initializer.
 */
public class Bootstrap {
    /**
     * No state; creating one has no side effect.
     */
    public Bootstrap() {
    }
}
