/*
 * Turns a LuckPerms user command that grants a parent, permission or meta value into the command
 * that takes it back, and yields null for anything it does not recognise.
 */
package com.taltevex.core;

import java.util.Arrays;
import java.util.Locale;

final class LuckPermsUndo {

    private LuckPermsUndo() {
    }

    // Builds the command that reverts a LuckPerms user parent/permission/meta change, or null if not recognised.
    static String toUndoCommand(String command) {
        if (command == null) return null;

        String[] tokens = command.trim().split("\\s+");
        // Six tokens are the minimum: command, "user", target, section, operation and subject.
        if (tokens.length < 6) return null;

        String head = tokens[0].toLowerCase(Locale.ROOT);
        if (head.startsWith("/")) head = head.substring(1);
        if (!head.equals("lp") && !head.equals("luckperms")
                && !head.equals("perm") && !head.equals("perms")) {
            return null;
        }
        if (!tokens[1].equalsIgnoreCase("user")) return null;

        // Reuses the first three tokens as typed, so a leading slash, the alias and letter case
        // carry into the undo command.
        String lp = String.join(" ", Arrays.copyOfRange(tokens, 0, 3));
        String section = tokens[3].toLowerCase(Locale.ROOT);
        String op = tokens[4].toLowerCase(Locale.ROOT);
        String subject = tokens[5];

        // For example, "lp user p1 permission set fly.use true server=hub" becomes "lp user p1
        // permission unset fly.use server=hub". Value and duration tokens are dropped and
        // key=value contexts are kept.
        return switch (section) {
            case "parent" -> op.equals("add") ? lp + " parent remove " + subject + collectContexts(tokens, 6)
                    : op.equals("addtemp") ? lp + " parent removetemp " + subject + collectContexts(tokens, 6)
                    : null;
            case "permission" -> (op.equals("set") || op.equals("add"))
                    ? lp + " permission unset " + subject + collectContexts(tokens, 6)
                    : op.equals("settemp")
                    ? lp + " permission unsettemp " + subject + collectContexts(tokens, 6)
                    : null;
            case "meta" -> op.equals("set") ? lp + " meta unset " + subject + collectContexts(tokens, 6)
                    : op.equals("settemp") ? lp + " meta unsettemp " + subject + collectContexts(tokens, 6)
                    : null;
            default -> null;
        };
    }

    // Keeps only the key=value context arguments.
    private static String collectContexts(String[] tokens, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < tokens.length; i++) {
            if (tokens[i].contains("=")) {
                sb.append(' ').append(tokens[i]);
            }
        }
        return sb.toString();
    }

}
