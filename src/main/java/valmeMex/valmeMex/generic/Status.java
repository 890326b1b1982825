/*
 * Two-valued outcome; fromBoolean maps true to Success and false to Failure.
 */
package valmeMex.valmeMex.generic;

public enum Status {
    Success,
    Failure;

    public static Status fromBoolean(boolean success) {
        return success ? Success : Failure;
    }
}
