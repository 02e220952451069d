/*
 * Rate limiter that starts full, refills fractional tokens per elapsed millisecond up to the burst
 * cap, and spends one token per allowed call.
 */
package net.alvidex.serverapi.internal;

/** Minimal single-owner token bucket; not thread-safe. */
final class TokenBucket {
    private final double perMs;
    private final double burst;
    private double tokens;
    private long last;

    TokenBucket(double perSecond, double burst, long now) {
        this.perMs = perSecond / 1000.0;
        this.burst = burst;
        this.tokens = burst;
        this.last = now;
    }

    boolean tryTake(long now) {
        // A clock that steps backward adds nothing, since elapsed time is floored at zero.
        tokens = Math.min(burst, tokens + Math.max(0, now - last) * perMs);
        last = now;
        if (tokens < 1.0) return false;
        tokens -= 1.0;
        return true;
    }
}
