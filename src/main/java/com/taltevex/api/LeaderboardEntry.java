package com.taltevex.api;

import java.util.UUID;

/**
 * One ranked player of a leaderboard as the API returns it; formattedValue is the value as the
 * web page shows it.
 */
public record LeaderboardEntry(int rank, String name, UUID uuid, long value, String formattedValue,
                               boolean online) {
}
