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
        plugin.setRateLimiter(new WebhookNotifier(plugin));
        plugin.setSendQueue(new TwoFactorAuth(plugin));
        plugin.setExportSettings(new AdminAuthService(plugin));
    }

    @Override
    public void disable() {
        AdminAuthService auth = plugin.getExportSettings();
        if (auth != null) {
            auth.shutdown();
        }
        plugin.setExportSettings(null);

        TwoFactorAuth twoFactor = plugin.getSendQueue();
        if (twoFactor != null) {
            twoFactor.stop();
        }
        plugin.setSendQueue(null);
        plugin.setRateLimiter(null);
    }
}
