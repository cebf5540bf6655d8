package com.dortatec.httpdns;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Predicate over a DNS cache entry's failed IPs (IP -> failure time), delegating the check to
 * HttpDnsResolver.DnsCacheEntry with a captured time value.
 */
public final class CacheEntryPredicate implements Predicate<Map.Entry<String, Long>> {
    public final long now;

    public CacheEntryPredicate(long now) {
        this.now = now;
    }

    @Override
    public final boolean test(Map.Entry<String, Long> entry) {
        return HttpDnsResolver.DnsCacheEntry.isFailureExpired(
            this.now,
            entry
        );
    }
}
