package unnamed;

/**
 * Thrown by Evaluator when a formula string cannot be evaluated.
 */
public class ScriptException extends Exception {
    /**
     * Evaluator puts the formula text in msg, except for the empty-formula case.
     */
    public ScriptException(String msg) {
        super(msg);
    }
}
