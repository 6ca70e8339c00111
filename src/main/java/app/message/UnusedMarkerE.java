/*
 * A final class that declares no fields, methods or constructors.
 */
package app.message;

public final class UnusedMarkerE {
}
