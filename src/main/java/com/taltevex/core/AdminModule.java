/*
 * Module that owns the admin services. Enabling it builds the webhook notifier, two-factor auth
 * and admin auth service and stores each on the plugin; disabling it shuts them down and clears
 * them in reverse order. It runs only while the admin.enabled setting, which defaults to true, is
 * on.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

public class AdminModule implements Module {
    private final TalteVexPlugin plugin;

    public AdminModule(TalteVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "admin";
    }

    @Override
    public boolean isEnabled() {
        // The same key AdminAuthService.isAdminEnabled reads.
        return plugin.getConfig().getBoolean("admin.enabled", true);
    }

    @Override
    public void enable() {
        // The notifier and 2FA come first: the auth service reaches both through the plugin.
        plugin.setWebhookNotifier(new WebhookNotifier(plugin));
        plugin.setTwoFactorAuth(new TwoFactorAuth(plugin));
        plugin.setAdminAuthService(new AdminAuthService(plugin));
    }

    @Override
    public void disable() {
        AdminAuthService auth = plugin.getAdminAuthService();
        if (auth != null) {
            auth.shutdown();
        }
        // Cleared after shutdown so the plugin keeps no stopped service; the auth service goes
        // first because it reaches the other two through the plugin.
        plugin.setAdminAuthService(null);

        TwoFactorAuth twoFactor = plugin.getTwoFactorAuth();
        if (twoFactor != null) {
            twoFactor.stop();
        }
        plugin.setTwoFactorAuth(null);
        plugin.setWebhookNotifier(null);
    }
}
