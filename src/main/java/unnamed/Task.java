package unnamed;

/**
 * A Task.bin record: a quest hint.
 */
public class Task {
    /**
     * Null until set: the constructor leaves it unassigned.
     */
    public String text;

    public Task() {
    }
}
