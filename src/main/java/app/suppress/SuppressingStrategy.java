/*
 * Attaches a suppressed exception to its cause, using Throwable.addSuppressed when
 * AndroidVersion.sdkInt is unknown or at least 19, and otherwise the base strategy.
 */
package app.suppress;

import platform.ThrowableStrategy;

import util.Checks;

public class SuppressingStrategy extends ThrowableStrategy {
    @Override // platform.ThrowableStrategy
    public final void addSuppressed(Throwable cause, Throwable exception) {
        Checks.checkNotNullParameter(cause, "cause");
        Checks.checkNotNullParameter(exception, "exception");
        Integer num = AndroidVersion.sdkInt;
        // A null SDK value counts as supported, so the platform method is used whenever no version
        // is recorded.
        boolean supported = num == null || num.intValue() >= 19;
        if (supported) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }
}
