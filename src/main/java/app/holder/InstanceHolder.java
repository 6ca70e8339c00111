/*
 * Provides a static AtomicReference that starts empty and can hold an InstanceHolder.
 */
package app.holder;

import java.util.concurrent.atomic.AtomicReference;

public final class InstanceHolder {
    public static final AtomicReference<InstanceHolder> instance = new AtomicReference<>();
}
