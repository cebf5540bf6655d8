/*
 * Keeps a process-wide, in-memory map from hostname to a list of IPs with an expiry time. The map
 * is filled only by the inject methods and read by resolve and resolveAll; nothing here performs a
 * network lookup. Each entry also records IPs marked as failed, with a timestamp, and skips them
 * for a cooldown period. resolve rotates through an entry's IPs starting at its current index, and
 * markFailed advances that index, so a caller that marks the IP it received and resolves again
 * gets the next one. Expired entries are dropped by resolve, while resolveAll returns nothing for
 * them but leaves them in the map.
 */
package com.dortatec.httpdns;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDnsResolver {
    private static final String TAG = "HttpDnsResolver";

    // 默认 IP 冷却时间 5 分钟
    private static final long FAILED_IP_COOLDOWN_MS = 5 * 60 * 1000;

    // 默认TTL（缓存注入时未提供TTL时使用）
    static final int DEFAULT_TTL = 300;

    // 缓存结构：hostname -> DnsCacheEntry (支持多IP)
    private static final Map<String, DnsCacheEntry> dnsCache = new ConcurrentHashMap<>();

    /**
     * 清空所有缓存
     */
    public static void clearCache() {
        dnsCache.clear();
        Log.d(TAG, "DNS cache cleared");
    }

    /**
     * 获取缓存大小
     */
    public static int getCacheSize() {
        return dnsCache.size();
    }

    /**
     * 主动注入缓存条目（单个IP）
     * @param hostname 域名
     * @param ip IP地址
     * @param ttlSeconds TTL（秒）
     */
    public static void injectCache(String hostname, String ip, int ttlSeconds) {
        // A null hostname or ip is ignored without any error.
        if (hostname != null && ip != null) {
            List<String> singleIpList = new ArrayList<>();
            singleIpList.add(ip);
            injectCacheMulti(hostname, singleIpList, ttlSeconds);
        }
    }

    /**
     * 主动注入缓存条目（多IP版本）
     * @param hostname 域名
     * @param ips IP地址列表
     * @param ttlSeconds TTL（秒）
     */
    public static void injectCacheMulti(String hostname, List<String> ips, int ttlSeconds) {
        if (hostname != null && ips != null && !ips.isEmpty()) {
            // TTL 不大于 0 时使用默认TTL
            int finalTtl = (ttlSeconds > 0) ? ttlSeconds : DEFAULT_TTL;

            // 去重IP列表
            List<String> uniqueIps = new ArrayList<>(new LinkedHashSet<>(ips));

            // 计算过期时间
            long expirationTime = System.currentTimeMillis() + (finalTtl * 1000L);

            DnsCacheEntry entry = new DnsCacheEntry(uniqueIps, expirationTime);
            // A fresh entry starts with no failure marks and an index of 0.
            dnsCache.put(hostname, entry);

            Log.w(TAG, "[DIAG] Cache INJECT: " + uniqueIps.size() + " IPs (TTL: " + finalTtl + "s, total domains: " + dnsCache.size() + ")");
        }
    }


    // 缓存条目类 - 支持多IP和失败标记
    public static class DnsCacheEntry {
        final List<String> ips;  // 多个IP
        final long expiresAt;
        final Map<String, Long> failedIps;  // IP -> 失败时间戳
        /**
         * Position where the next search starts; it is changed by getNextAvailableIp and
         * markFailed.
         */
        int currentIndex;  // 当前使用的IP索引

        public DnsCacheEntry(List<String> ips, long expiresAt) {
            this.ips = ips;
            this.expiresAt = expiresAt;
            this.failedIps = new ConcurrentHashMap<>();
            this.currentIndex = 0;
        }

        public boolean isExpired() {
            // Strictly greater than, so the entry is still live at exactly expiresAt.
            return System.currentTimeMillis() > expiresAt;
        }

        /**
         * 获取下一个可用的IP（跳过失败IP）
         */
        public String getNextAvailableIp() {
            // 清理已过期的失败记录
            long now = System.currentTimeMillis();
            failedIps.entrySet().removeIf(new CacheEntryPredicate(now));

            // 从当前位置开始查找未失败的IP
            for (int i = 0; i < ips.size(); i++) {
                // Example: three IPs, currentIndex 1, and the IP at index 1 has failed. The loop
                // checks index 1 and then 2, returns ips[2], and sets the index to 2.
                int idx = (currentIndex + i) % ips.size();
                String ip = ips.get(idx);

                if (!failedIps.containsKey(ip)) {
                    // The index stays on the returned IP, so repeated resolves without markFailed
                    // keep returning the same address.
                    currentIndex = idx;
                    return ip;
                }
            }

            // 所有IP都失败了，重置并返回第一个
            currentIndex = 0;
            return ips.isEmpty() ? null : ips.get(0);
        }

        /**
         * 失败记录是否已过冷却时间
         */
        public static boolean isFailureExpired(long now, Map.Entry<String, Long> entry) {
            // Strictly greater than: a failure exactly 300000 ms old still counts as failed.
            return now - entry.getValue() > FAILED_IP_COOLDOWN_MS;
        }

        /**
         * 标记IP失败
         */
        public void markFailed(String ip) {
            // The IP is recorded even if it is not in the list; the index advance below happens
            // regardless of which IP was marked.
            failedIps.put(ip, System.currentTimeMillis());
            // Example: with two IPs and index 0, marking moves the index to 1. With a single IP
            // the index stays at 0.
            if (ips.size() > 1) {
                currentIndex = (currentIndex + 1) % ips.size();
            }
        }

        public int getAvailableIps() {
            long now = System.currentTimeMillis();
            int available = 0;
            for (String ip : ips) {
                Long failedTime = failedIps.get(ip);
                // Uses the same cooldown test as resolveAll and does not prune failedIps.
                if (failedTime == null || now - failedTime > FAILED_IP_COOLDOWN_MS) {
                    available++;
                }
            }
            return available;
        }

        public int getTotalIps() {
            return ips.size();
        }
    }


    /**
     * 标记IP为失败
     */
    public static void markFailed(String hostname, String ip, String reasonCode) {
        DnsCacheEntry entry = dnsCache.get(hostname);
        // If the hostname has no cache entry, nothing is recorded.
        if (entry != null) {
            entry.markFailed(ip);
            Log.w(TAG, "[DIAG] IP marked FAILED (reason code recorded, remaining: " + entry.getAvailableIps() + "/" + entry.getTotalIps() + ")");
        }
    }

    public static boolean isIpAddress(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        // IPv4 点分十进制校验
        String[] parts = str.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        try {
            for (String part : parts) {
                int value = Integer.parseInt(part);
                if (value < 0 || value > 255) {
                    return false;
                }
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String resolve(String hostname) {
        if (hostname == null || hostname.isEmpty()) {
            return null;
        }
        // An IP literal is returned unchanged, without touching the cache.
        if (isIpAddress(hostname)) {
            return hostname;
        }

        DnsCacheEntry entry = dnsCache.get(hostname);
        if (entry != null && !entry.isExpired()) {
            // 获取下一个可用IP
            String ip = entry.getNextAvailableIp();
            Log.d(TAG, "Cache hit (available: " + entry.getAvailableIps() + "/" + entry.getTotalIps() + ")");
            return ip;
        }

        if (entry != null) {
            Log.d(TAG, "Cache expired");
            // The two-argument remove deletes the mapping only if it still points to this entry,
            // so a fresh injection made in the meantime is kept.
            dnsCache.remove(hostname, entry);
        } else {
            Log.d(TAG, "Cache miss");
        }

        // A miss and an expired entry both return null.
        return null;
    }

    /**
     * 获取域名的所有可用IP列表
     */
    public static List<String> resolveAll(String hostname) {
        if (hostname == null || hostname.isEmpty()) {
            return new ArrayList<>();
        }

        DnsCacheEntry entry = dnsCache.get(hostname);
        // Unlike resolve, this method leaves an expired entry in the map.
        if (entry == null || entry.isExpired()) {
            return new ArrayList<>();
        }

        // 返回所有非失败的IP
        List<String> availableIps = new ArrayList<>();
        long now = System.currentTimeMillis();

        // The result follows the injected order rather than currentIndex, and it drops IPs still
        // in cooldown; it can be empty even when resolve would return the first IP.
        for (String ip : entry.ips) {
            Long failedTime = entry.failedIps.get(ip);
            if (failedTime == null || now - failedTime > FAILED_IP_COOLDOWN_MS) {
                availableIps.add(ip);
            }
        }

        return availableIps;
    }
}
