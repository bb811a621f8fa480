/*
 * Mutable holder for one pending link between a player's UUID and name, a server id and a token;
 * the no-argument constructor and setters let it be filled field by field.
 */
package com.taltevex.core;

import java.util.UUID;

public class PendingLink {

    private UUID uuid;
    private String name;
    private String serverId;
    private String token;
    /**
     * Epoch milliseconds, set by the four-argument constructor and left at 0 by the no-argument
     * one until setCreatedAt is called.
     */
    private long createdAt;

    public PendingLink() {
    }

    public PendingLink(UUID uuid, String name, String serverId, String token) {
        this.uuid = uuid;
        this.name = name;
        this.serverId = serverId;
        this.token = token;
        this.createdAt = System.currentTimeMillis();
    }

    public UUID getUuid() { return uuid; }
    public void setUuid(UUID uuid) { this.uuid = uuid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getServerId() { return serverId; }
    public void setServerId(String serverId) { this.serverId = serverId; }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
}
