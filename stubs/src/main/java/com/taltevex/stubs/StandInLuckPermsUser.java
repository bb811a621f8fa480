// Stand-in server part: a user of the LuckPerms stand-in (StandInLuckPermsApi): the groups it
// inherits (nodes, permanent or until an expiry), its primary group, and the prefix and suffix its
// groups give it. Expired nodes count as gone. There are no contexts: one query options object
// stands for "no contexts". Members plug-ins do not call throw UnsupportedOperationException.
package com.taltevex.stubs;

import static com.taltevex.stubs.StandInLuckPermsApi.unsupported;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import com.taltevex.stubs.StandInLuckPermsApi.Inheritance;
import com.taltevex.stubs.StandInLuckPermsApi.StandInGroup;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.cacheddata.Result;
import net.luckperms.api.context.ContextSatisfyMode;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.metastacking.MetaStackDefinition;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.DataType;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.data.TemporaryNodeMergeStrategy;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeEqualityPredicate;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.query.Flag;
import net.luckperms.api.query.OptionKey;
import net.luckperms.api.query.QueryMode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.util.Tristate;

public class StandInLuckPermsUser implements User {

    private static final QueryOptions NO_CONTEXTS = new NoContexts();

    private final StandInLuckPermsApi api;
    private final UUID id;
    private final String username;
    private final List<Inheritance> nodes = new CopyOnWriteArrayList<>();
    private final NodeMap data = new Nodes();
    private final CachedDataManager cachedData = new CachedData();
    private volatile String primaryGroup = "default";

    StandInLuckPermsUser(StandInLuckPermsApi api, UUID id, String username) {
        this.api = api;
        this.id = id;
        this.username = username;
        nodes.add(api.inheritance("default", null));
    }

    /** The nodes that have not expired, oldest first. */
    List<Inheritance> nodes() {
        return nodes.stream().filter(node -> !node.hasExpired()).toList();
    }

    /** Removes the temporary nodes of the group; false when there were none. */
    boolean removeTemporary(String group) {
        boolean removed = nodes.removeIf(node -> node.hasExpiry() && node.getGroupName().equals(group));
        if (removed) {
            api.recalculated(this);
        }
        return removed;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPrimaryGroup() {
        return primaryGroup;
    }

    /**
     * This stub always returns SUCCESS and sets any name, whereas LuckPerms answers FAIL when the
     * user does not inherit the group and FAIL_ALREADY_HAS when it is already the primary group.
     */
    @Override
    public DataMutateResult setPrimaryGroup(String group) {
        primaryGroup = group.toLowerCase(Locale.ROOT);
        api.recalculated(this);
        return DataMutateResult.SUCCESS;
    }

    /**
     * This stub always gives the same fixed object, and every method of that object throws;
     * LuckPerms gives the user's real query options with their contexts.
     */
    @Override
    public QueryOptions getQueryOptions() {
        return NO_CONTEXTS;
    }

    @Override
    public CachedDataManager getCachedData() {
        return cachedData;
    }

    @Override
    public NodeMap data() {
        return data;
    }

    @Override
    public Collection<Group> getInheritedGroups(QueryOptions options) {
        return api.groupsOf(nodes());
    }

    @Override public PermissionHolder.Identifier getIdentifier() { throw unsupported(); }
    @Override public String getFriendlyName() { throw unsupported(); }
    @Override public NodeMap getData(DataType type) { throw unsupported(); }
    @Override public NodeMap transientData() { throw unsupported(); }
    @Override public SortedSet<Node> getDistinctNodes() { throw unsupported(); }
    @Override public Collection<Node> resolveInheritedNodes(QueryOptions options) { throw unsupported(); }
    @Override public SortedSet<Node> resolveDistinctInheritedNodes(QueryOptions options) { throw unsupported(); }
    @Override public void auditTemporaryNodes() { throw unsupported(); }

    /** The user's nodes: only inheritance nodes of the stand-in; an equal node is held once. */
    private class Nodes implements NodeMap {
        @Override
        public DataMutateResult add(Node node) {
            synchronized (nodes) {
                if (nodes().contains(node)) {
                    return DataMutateResult.FAIL_ALREADY_HAS;
                }
                nodes.add(inheritance(node));
            }
            api.recalculated(StandInLuckPermsUser.this);
            return DataMutateResult.SUCCESS;
        }

        @Override
        public DataMutateResult remove(Node node) {
            if (!nodes.remove(inheritance(node))) {
                return DataMutateResult.FAIL_LACKS;
            }
            api.recalculated(StandInLuckPermsUser.this);
            return DataMutateResult.SUCCESS;
        }

        private Inheritance inheritance(Node node) {
            if (node instanceof Inheritance inheritance) {
                return inheritance;
            }
            throw unsupported();
        }

        @Override public Map<ImmutableContextSet, Collection<Node>> toMap() { throw unsupported(); }
        @Override public Collection<Node> toCollection() { throw unsupported(); }
        @Override public Tristate contains(Node node, NodeEqualityPredicate predicate) { throw unsupported(); }
        @Override public DataMutateResult.WithMergedNode add(Node node, TemporaryNodeMergeStrategy strategy) { throw unsupported(); }
        @Override public void clear() { throw unsupported(); }
        @Override public void clear(Predicate<? super Node> test) { throw unsupported(); }
        @Override public void clear(ContextSet contexts) { throw unsupported(); }
        @Override public void clear(ContextSet contexts, Predicate<? super Node> test) { throw unsupported(); }
    }

    /** Worked out on each call: nothing is cached, so nothing is stale. */
    private class CachedData implements CachedDataManager {
        private final CachedMetaData meta = new Meta();

        @Override
        public CachedMetaData getMetaData() {
            return meta;
        }

        @Override public Container<CachedPermissionData> permissionData() { throw unsupported(); }
        @Override public Container<CachedMetaData> metaData() { throw unsupported(); }
        @Override public CachedPermissionData getPermissionData(QueryOptions options) { throw unsupported(); }
        @Override public CachedMetaData getMetaData(QueryOptions options) { throw unsupported(); }
        @Override public CachedPermissionData getPermissionData() { throw unsupported(); }
        @Override public void invalidate() { throw unsupported(); }
        @Override public void invalidatePermissionCalculators() { throw unsupported(); }
    }

    /** The prefix (suffix) is the one of highest priority among the inherited groups'; null when none. */
    private class Meta implements CachedMetaData {
        @Override
        public Result<String, PrefixNode> queryPrefix() {
            return new Text<>(highest(true));
        }

        @Override
        public Result<String, SuffixNode> querySuffix() {
            return new Text<>(highest(false));
        }

        private String highest(boolean prefix) {
            Integer best = null;
            String text = null;
            for (Group group : getInheritedGroups(NO_CONTEXTS)) {
                SortedMap<Integer, String> values = prefix ? ((StandInGroup) group).prefixes : ((StandInGroup) group).suffixes;
                synchronized (values) {
                    if (!values.isEmpty() && (best == null || values.lastKey() > best)) {
                        best = values.lastKey();
                        text = values.get(best);
                    }
                }
            }
            return text;
        }

        @Override public Result<String, MetaNode> queryMetaValue(String key) { throw unsupported(); }
        @Override public Map<String, List<String>> getMeta() { throw unsupported(); }
        @Override public SortedMap<Integer, String> getPrefixes() { throw unsupported(); }
        @Override public SortedMap<Integer, String> getSuffixes() { throw unsupported(); }
        @Override public String getPrimaryGroup() { throw unsupported(); }
        @Override public MetaStackDefinition getPrefixStackDefinition() { throw unsupported(); }
        @Override public MetaStackDefinition getSuffixStackDefinition() { throw unsupported(); }
        @Override public QueryOptions getQueryOptions() { throw unsupported(); }
    }

    private static class Text<N extends Node> implements Result<String, N> {
        private final String text;

        Text(String text) {
            this.text = text;
        }

        @Override
        public String result() {
            return text;
        }

        /**
         * This always throws, whereas a LuckPerms Result gives the node that produced the value,
         * or null when there is none.
         */
        @Override public N node() { throw unsupported(); }
    }

    /** Query options without contexts; the stand-in's users answer every query the same. */
    private static class NoContexts implements QueryOptions {
        @Override public QueryMode mode() { throw unsupported(); }
        @Override public ImmutableContextSet context() { throw unsupported(); }
        @Override public boolean flag(Flag flag) { throw unsupported(); }
        @Override public Set<Flag> flags() { throw unsupported(); }
        @Override public <O> Optional<O> option(OptionKey<O> key) { throw unsupported(); }
        @Override public Map<OptionKey<?>, Object> options() { throw unsupported(); }
        @Override public boolean satisfies(ContextSet contexts, ContextSatisfyMode mode) { throw unsupported(); }
        @Override public Builder toBuilder() { throw unsupported(); }
    }
}
