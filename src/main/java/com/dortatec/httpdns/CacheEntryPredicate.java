package com.dortatec.httpdns;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Predicate over DNS cache map entries, delegating the check to
 * HttpDnsResolver.DnsCacheEntry with a captured time value.
 */
public final class CacheEntryPredicate implements Predicate {
    public final long threshold;

    public CacheEntryPredicate(long threshold) {
        this.threshold = threshold;
    }

    @Override
    public final boolean test(Object obj) {
        return HttpDnsResolver.DnsCacheEntry.isFailureExpired(
            this.threshold,
            (Map.Entry) obj
        );
    }
}
