/*
 * Holds the list of social sign-on plugins, built lazily from app configuration on first use.
 * findPlugin and getPlugins both call ensurePluginsLoaded, which creates the list once and fills
 * it through loadPlugins. The only plugin added is Facebook, and only when the configuration has a
 * number for its key.
 */
package com.altario.p2g.misc;

import android.content.Context;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.p2g.gui.misc.FacebookSignOnPlugin;
import com.altario.p2g.gui.misc.SocialSignOnPlugin;
import com.altario.util.Bus;

import java.util.ArrayList;
import java.util.List;

public class SingleSignOnPluginsImpl implements SingleSignOnPlugins
{
    private final Context context;
    private final Bus bus;

    private final ConfigurationManager configManager;

    /**
     * Stays null until the first lookup; null means not loaded yet.
     */
    private List plugins;

    public SingleSignOnPluginsImpl(Context context, ConfigurationManager configurationManager, Bus bus)
    {
        this.context = context;
        this.configManager = configurationManager;
        this.bus = bus;
    }

    private void ensurePluginsLoaded()
    {
        if (plugins != null)
            return;

        plugins = new ArrayList();
        loadPlugins();
    }

    @Override public SocialSignOnPlugin findPlugin(String buttonText)
    {
        ensurePluginsLoaded();

        // Button text is compared case-insensitively; the first match wins, and null is returned
        // when none matches.
        for (SocialSignOnPlugin plugin : (List<SocialSignOnPlugin>)plugins)
        {
            if (plugin.getButtonText().equalsIgnoreCase(buttonText))
                return plugin;
        }
        return null;
    }

    @Override public List<SocialSignOnPlugin> getPlugins()
    {
        ensurePluginsLoaded();
        // Returns the internal list itself, so changes made by callers affect later lookups.
        return plugins;
    }

    public void loadPlugins()
    {
        // Clearing first keeps a reload from duplicating plugins; plugins must already exist,
        // since calling this before ensurePluginsLoaded throws NullPointerException.
        plugins.clear();

        if (configManager.hasAppNumber(SingleSignOnPlugins.FB_Plugin_AppSetting))
        {
            // The setting holds a 1-based position
            int position = Integer.parseInt(configManager.getAppSetting(SingleSignOnPlugins.FB_Plugin_AppSetting));
            // The index is clamped to 0..size, and the list is empty after the clear, so position
            // 3 gives min(2, 0) = 0 and the plugin goes at index 0.
            plugins.add(Math.max(0, Math.min(position - 1, plugins.size())), new FacebookSignOnPlugin(context, bus));
        }
    }
}
