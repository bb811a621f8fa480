// Stand-in server part: the plug-in "DiscordSRV" (--standins=DiscordSRV). It links players to
// Discord accounts and reaches Discord users (their avatars) through its bot connection (JDA); here
// both live in memory. Console line (command discord):
//   discord link <name> <discord id> [avatar url]   links the player to that Discord user
package com.taltevex.stubs;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class StandInDiscordSrv extends JavaPlugin {

    private final AccountLinkManager accountLinkManager = new AccountLinkManager();
    private final Jda jda = new Jda();

    @Override
    public void onEnable() {
        getCommand("discord").setExecutor((sender, command, label, args) -> {
            if (args.length < 3 || args.length > 4 || !args[0].equalsIgnoreCase("link")) {
                return false;
            }
            if (!args[2].matches("\\d{1,20}")) {
                sender.sendMessage("A Discord id is a number, e.g. 80351110224678912");
                return true;
            }
            accountLinkManager.links.put(StandInPlayer.offlineUuid(args[1]), args[2]);
            jda.users.put(args[2], new User(args.length == 4 ? args[3] : null));
            sender.sendMessage("Linked " + args[1] + " to Discord user " + args[2]);
            return true;
        });
    }

    public AccountLinkManager getAccountLinkManager() {
        return accountLinkManager;
    }

    public Jda getJda() {
        return jda;
    }

    /** The Discord account each linked player has. */
    public static final class AccountLinkManager {

        private final Map<UUID, String> links = new ConcurrentHashMap<>();

        /** The linked Discord id; null when the player is not linked. */
        public String getDiscordId(UUID uuid) {
            return links.get(uuid);
        }
    }

    /** The bot connection: Discord users by id. */
    public static final class Jda {

        private final Map<String, User> users = new ConcurrentHashMap<>();

        public UserAction retrieveUserById(String id) {
            return new UserAction(users.get(id));
        }
    }

    /** A request for a user, run by complete(). */
    public static final class UserAction {

        private final User user;

        private UserAction(User user) {
            this.user = user;
        }

        /** The user; fails as Discord answers for an unknown one. */
        public User complete() {
            if (user == null) {
                throw new IllegalStateException("10013: Unknown User");
            }
            return user;
        }
    }

    /** A Discord user. */
    public static final class User {

        private final String avatarUrl;

        private User(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }

        /** Null when the user has no avatar. */
        public String getAvatarUrl() {
            return avatarUrl;
        }
    }
}
