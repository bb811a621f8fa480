// Stand-in server part: the LuckPerms API (net.luckperms.api, the real interfaces) that the
// LuckPerms stand-in serves, over users and groups kept in memory. Only the members plug-ins call
// do work; the others throw UnsupportedOperationException. Groups have no parents of their own;
// the group "default" always exists and every new user inherits it, as with LuckPerms.
package com.taltevex.stubs;

import java.time.Instant;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.actionlog.ActionLogger;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.LuckPermsEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.messaging.MessagingService;
import net.luckperms.api.messenger.MessengerProvider;
import net.luckperms.api.metastacking.MetaStackFactory;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.data.DataType;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.model.PlayerSaveResult;
import net.luckperms.api.node.HeldNode;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeEqualityPredicate;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.matcher.NodeMatcherFactory;
import net.luckperms.api.node.metadata.NodeMetadataKey;
import net.luckperms.api.node.types.DisplayNameNode;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.RegexPermissionNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.platform.Platform;
import net.luckperms.api.platform.PlayerAdapter;
import net.luckperms.api.platform.PluginMetadata;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.query.QueryOptionsRegistry;
import net.luckperms.api.track.TrackManager;
import org.bukkit.Bukkit;

public class StandInLuckPermsApi implements LuckPerms {

    private final Map<UUID, StandInLuckPermsUser> users = new ConcurrentHashMap<>();
    /** By lower-case name, as LuckPerms keeps group names. */
    private final Map<String, StandInGroup> groups = new ConcurrentHashMap<>();
    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();
    private final UserManager userManager = new Users();
    private final GroupManager groupManager = new Groups();
    private final EventBus eventBus = new Bus();
    private final NodeBuilderRegistry nodeBuilders = new Builders();

    public StandInLuckPermsApi() {
        createGroup("default");
    }

    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not in the LuckPerms stand-in");
    }

    /** The user of that UUID, made with the parent "default" when new (every user stays loaded). */
    StandInLuckPermsUser user(UUID id, String name) {
        return users.computeIfAbsent(id, key -> new StandInLuckPermsUser(this, key, name));
    }

    StandInGroup group(String name) {
        return groups.get(name.toLowerCase(Locale.ROOT));
    }

    /** False when the group already exists. */
    boolean createGroup(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        return groups.putIfAbsent(key, new StandInGroup(key)) == null;
    }

    /** Sets the group's prefix or suffix at that priority; the users inheriting it are recalculated. */
    void setChatMeta(StandInGroup group, boolean prefix, int priority, String text) {
        (prefix ? group.prefixes : group.suffixes).put(priority, text);
        for (StandInLuckPermsUser user : users.values()) {
            if (user.getInheritedGroups(user.getQueryOptions()).contains(group)) {
                recalculated(user);
            }
        }
    }

    /** A node making its holder inherit the group; expiry in epoch seconds, null for permanent. */
    Inheritance inheritance(String group, Long expiry) {
        return new Inheritance(group.toLowerCase(Locale.ROOT), expiry);
    }

    /** Tells the subscribers that the user's data changed (UserDataRecalculateEvent); a failing subscriber is logged. */
    void recalculated(StandInLuckPermsUser user) {
        UserDataRecalculateEvent event = new Recalculated(user);
        for (Subscription<?> subscription : subscriptions) {
            try {
                subscription.post(event);
            } catch (RuntimeException e) {
                Bukkit.getLogger().log(Level.WARNING, "[LuckPerms] Error in an event handler", e);
            }
        }
    }

    @Override
    public UserManager getUserManager() {
        return userManager;
    }

    @Override
    public GroupManager getGroupManager() {
        return groupManager;
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public NodeBuilderRegistry getNodeBuilderRegistry() {
        return nodeBuilders;
    }

    @Override public String getServerName() { throw unsupported(); }
    @Override public TrackManager getTrackManager() { throw unsupported(); }
    @Override public <T> PlayerAdapter<T> getPlayerAdapter(Class<T> type) { throw unsupported(); }
    @Override public Platform getPlatform() { throw unsupported(); }
    @Override public PluginMetadata getPluginMetadata() { throw unsupported(); }
    @Override public Optional<MessagingService> getMessagingService() { throw unsupported(); }
    @Override public ActionLogger getActionLogger() { throw unsupported(); }
    @Override public ContextManager getContextManager() { throw unsupported(); }
    @Override public MetaStackFactory getMetaStackFactory() { throw unsupported(); }
    @Override public CompletableFuture<Void> runUpdateTask() { throw unsupported(); }
    @Override public void registerMessengerProvider(MessengerProvider provider) { throw unsupported(); }
    @Override public QueryOptionsRegistry getQueryOptionsRegistry() { throw unsupported(); }
    @Override public NodeMatcherFactory getNodeMatcherFactory() { throw unsupported(); }

    /** The users: every one is held in memory, so saving is done at once. */
    private class Users implements UserManager {
        @Override
        public User getUser(UUID id) {
            // LuckPerms gives null for a user that is not loaded, but here every user made since
            // this API was built is returned, including players who have left and users made only
            // by console lines; null comes only for a UUID never seen.
            return users.get(id);
        }

        @Override
        public CompletableFuture<Void> saveUser(User user) {
            // Nothing is written anywhere here and the future is already complete, whereas
            // LuckPerms completes it only once the user is in its storage.
            return CompletableFuture.completedFuture(null);
        }

        @Override public CompletableFuture<User> loadUser(UUID id, String name) { throw unsupported(); }
        @Override public CompletableFuture<UUID> lookupUniqueId(String name) { throw unsupported(); }
        @Override public CompletableFuture<String> lookupUsername(UUID id) { throw unsupported(); }
        @Override public CompletableFuture<PlayerSaveResult> savePlayerData(UUID id, String name) { throw unsupported(); }
        @Override public CompletableFuture<Void> deletePlayerData(UUID id) { throw unsupported(); }
        @Override public CompletableFuture<Set<UUID>> getUniqueUsers() { throw unsupported(); }
        @Override public <T extends Node> CompletableFuture<Map<UUID, Collection<T>>> searchAll(NodeMatcher<? extends T> matcher) { throw unsupported(); }
        @Override public CompletableFuture<List<HeldNode<UUID>>> getWithPermission(String permission) { throw unsupported(); }
        @Override public User getUser(String name) { throw unsupported(); }
        @Override public Set<User> getLoadedUsers() { throw unsupported(); }
        @Override public boolean isLoaded(UUID id) { throw unsupported(); }
        @Override public void cleanupUser(User user) { throw unsupported(); }
    }

    /** The groups: all are held in memory, so loading them all is done at once. */
    private class Groups implements GroupManager {
        @Override
        public CompletableFuture<Void> loadAllGroups() {
            // Nothing is read here because the groups are already in memory, whereas LuckPerms
            // reads them from its storage before completing.
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public Set<Group> getLoadedGroups() {
            return new HashSet<>(groups.values());
        }

        @Override public CompletableFuture<Group> createAndLoadGroup(String name) { throw unsupported(); }
        @Override public CompletableFuture<Optional<Group>> loadGroup(String name) { throw unsupported(); }
        @Override public CompletableFuture<Void> saveGroup(Group group) { throw unsupported(); }
        @Override public CompletableFuture<Void> deleteGroup(Group group) { throw unsupported(); }
        @Override public <T extends Node> CompletableFuture<Map<String, Collection<T>>> searchAll(NodeMatcher<? extends T> matcher) { throw unsupported(); }
        @Override public CompletableFuture<List<HeldNode<String>>> getWithPermission(String permission) { throw unsupported(); }
        @Override public Group getGroup(String name) { throw unsupported(); }
        @Override public boolean isLoaded(String name) { throw unsupported(); }
    }

    private class Bus implements EventBus {
        @Override
        public <T extends LuckPermsEvent> EventSubscription<T> subscribe(Object plugin, Class<T> eventClass,
                                                                        Consumer<? super T> handler) {
            // The plugin argument is ignored here, so a subscription lasts until it is closed,
            // whereas LuckPerms also drops it when that plugin is disabled.
            Subscription<T> subscription = new Subscription<>(eventClass, handler);
            subscriptions.add(subscription);
            return subscription;
        }

        @Override public <T extends LuckPermsEvent> EventSubscription<T> subscribe(Class<T> eventClass, Consumer<? super T> handler) { throw unsupported(); }
        @Override public <T extends LuckPermsEvent> Set<EventSubscription<T>> getSubscriptions(Class<T> eventClass) { throw unsupported(); }
    }

    /** A handler of one event class until closed. */
    private class Subscription<T extends LuckPermsEvent> implements EventSubscription<T> {
        private final Class<T> eventClass;
        private final Consumer<? super T> handler;

        Subscription(Class<T> eventClass, Consumer<? super T> handler) {
            this.eventClass = eventClass;
            this.handler = handler;
        }

        void post(LuckPermsEvent event) {
            if (eventClass.isInstance(event)) {
                handler.accept(eventClass.cast(event));
            }
        }

        @Override
        public void close() {
            subscriptions.remove(this);
        }

        @Override public Class<T> getEventClass() { throw unsupported(); }
        @Override public boolean isActive() { throw unsupported(); }
        @Override public Consumer<? super T> getHandler() { throw unsupported(); }
    }

    private static class Recalculated implements UserDataRecalculateEvent {
        private final User user;

        Recalculated(User user) {
            this.user = user;
        }

        @Override
        public User getUser() {
            return user;
        }

        @Override public CachedDataManager getData() { throw unsupported(); }
        @Override public LuckPerms getLuckPerms() { throw unsupported(); }
        @Override public Class<? extends LuckPermsEvent> getEventType() { throw unsupported(); }
    }

    private static class Builders implements NodeBuilderRegistry {
        @Override
        public InheritanceNode.Builder forInheritance() {
            return new InheritanceBuilder();
        }

        @Override public NodeBuilder<?, ?> forKey(String key) { throw unsupported(); }
        @Override public PermissionNode.Builder forPermission() { throw unsupported(); }
        @Override public RegexPermissionNode.Builder forRegexPermission() { throw unsupported(); }
        @Override public PrefixNode.Builder forPrefix() { throw unsupported(); }
        @Override public SuffixNode.Builder forSuffix() { throw unsupported(); }
        @Override public MetaNode.Builder forMeta() { throw unsupported(); }
        @Override public WeightNode.Builder forWeight() { throw unsupported(); }
        @Override public DisplayNameNode.Builder forDisplayName() { throw unsupported(); }
    }

    private static class InheritanceBuilder implements InheritanceNode.Builder {
        private String group;
        private Long expiry;

        @Override
        public InheritanceNode.Builder group(String name) {
            group = name.toLowerCase(Locale.ROOT);
            return this;
        }

        /** Epoch seconds. */
        @Override
        public InheritanceNode.Builder expiry(long epochSeconds) {
            expiry = epochSeconds;
            return this;
        }

        @Override
        public InheritanceNode build() {
            // Only the group and an expiry in epoch seconds can be set here, so each node built
            // grants its group with no context, because value, negated and the context setters
            // throw; LuckPerms lets all of these be set.
            return new Inheritance(Objects.requireNonNull(group, "group"), expiry);
        }

        @Override public InheritanceNode.Builder group(Group group) { throw unsupported(); }
        @Override public InheritanceNode.Builder value(boolean value) { throw unsupported(); }
        @Override public InheritanceNode.Builder negated(boolean negated) { throw unsupported(); }
        @Override public InheritanceNode.Builder expiry(TemporalAccessor instant) { throw unsupported(); }
        @Override public InheritanceNode.Builder expiry(TemporalAmount duration) { throw unsupported(); }
        @Override public InheritanceNode.Builder clearExpiry() { throw unsupported(); }
        @Override public InheritanceNode.Builder context(ContextSet contexts) { throw unsupported(); }
        @Override public InheritanceNode.Builder withContext(String key, String value) { throw unsupported(); }
        @Override public InheritanceNode.Builder withContext(ContextSet contexts) { throw unsupported(); }
        @Override public <T> InheritanceNode.Builder withMetadata(NodeMetadataKey<T> key, T value) { throw unsupported(); }
    }

    /** "Inherits this group", permanent or until an expiry; equal when group and expiry are. */
    static final class Inheritance implements InheritanceNode {
        private final String group;
        private final Long expiry;

        Inheritance(String group, Long expiry) {
            this.group = group;
            this.expiry = expiry;
        }

        @Override
        public String getGroupName() {
            return group;
        }

        @Override
        public String getKey() {
            return "group." + group;
        }

        @Override
        public boolean hasExpiry() {
            return expiry != null;
        }

        @Override
        public Instant getExpiry() {
            return expiry == null ? null : Instant.ofEpochSecond(expiry);
        }

        @Override
        public boolean hasExpired() {
            return expiry != null && Instant.now().getEpochSecond() >= expiry;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Inheritance node && node.group.equals(group) && Objects.equals(node.expiry, expiry);
        }

        @Override
        public int hashCode() {
            return Objects.hash(group, expiry);
        }

        @Override
        public String toString() {
            return getKey() + (expiry == null ? "" : " until " + getExpiry());
        }

        @Override public InheritanceNode.Builder toBuilder() { throw unsupported(); }
        @Override public boolean getValue() { throw unsupported(); }
        @Override public Collection<String> resolveShorthand() { throw unsupported(); }
        @Override public java.time.Duration getExpiryDuration() { throw unsupported(); }
        @Override public ImmutableContextSet getContexts() { throw unsupported(); }
        @Override public <T> Optional<T> getMetadata(NodeMetadataKey<T> key) { throw unsupported(); }
        @Override public boolean equals(Node other, NodeEqualityPredicate predicate) { throw unsupported(); }
    }

    /** A group: its name and its prefixes and suffixes by priority. */
    static final class StandInGroup implements Group {
        private final String name;
        final SortedMap<Integer, String> prefixes = java.util.Collections.synchronizedSortedMap(new TreeMap<>());
        final SortedMap<Integer, String> suffixes = java.util.Collections.synchronizedSortedMap(new TreeMap<>());

        StandInGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override public String getDisplayName() { throw unsupported(); }
        @Override public String getDisplayName(QueryOptions options) { throw unsupported(); }
        @Override public OptionalInt getWeight() { throw unsupported(); }
        @Override public PermissionHolder.Identifier getIdentifier() { throw unsupported(); }
        @Override public String getFriendlyName() { throw unsupported(); }
        @Override public QueryOptions getQueryOptions() { throw unsupported(); }
        @Override public CachedDataManager getCachedData() { throw unsupported(); }
        @Override public NodeMap getData(DataType type) { throw unsupported(); }
        @Override public NodeMap data() { throw unsupported(); }
        @Override public NodeMap transientData() { throw unsupported(); }
        @Override public SortedSet<Node> getDistinctNodes() { throw unsupported(); }
        @Override public Collection<Node> resolveInheritedNodes(QueryOptions options) { throw unsupported(); }
        @Override public SortedSet<Node> resolveDistinctInheritedNodes(QueryOptions options) { throw unsupported(); }
        @Override public Collection<Group> getInheritedGroups(QueryOptions options) { throw unsupported(); }
        @Override public void auditTemporaryNodes() { throw unsupported(); }
    }

    /** The groups of the nodes, those that exist, in node order and once each. */
    List<Group> groupsOf(Collection<Inheritance> nodes) {
        List<Group> result = new ArrayList<>();
        for (Inheritance node : nodes) {
            StandInGroup group = groups.get(node.getGroupName());
            if (group != null && !result.contains(group)) {
                result.add(group);
            }
        }
        return result;
    }
}
