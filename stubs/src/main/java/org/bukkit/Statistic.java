// Stand-in of the Bukkit API for the stand-in server: the untyped statistics the plug-in reads.
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE,
    DEATHS,
    PLAYER_KILLS,
    MOB_KILLS,
    WALK_ONE_CM,
    SPRINT_ONE_CM,
    JUMP,
    DAMAGE_DEALT,
    DAMAGE_TAKEN
}
