/*
 * A checked exception that passes its message string to Exception and adds nothing.
 */
package app.message;

public final class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
