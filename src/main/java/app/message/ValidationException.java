package app.message;

import java.util.Locale;

/**
 * A checked exception that carries its message unchanged; a null message is accepted.
 */
public final class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
        if (message == null) {
            return;
        }
        // Locale.US keeps lowercasing stable regardless of the device locale.
        String lower = message.toLowerCase(Locale.US);
        // the normalised code is hashed but not otherwise used
        lower.hashCode();
    }
}
