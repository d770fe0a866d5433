/*
 * Contract for looking up social sign-on plugins, either all of them in order or one by name, plus
 * the configuration key that places the Facebook plugin.
 */
package com.altario.p2g.misc;

import com.altario.p2g.gui.misc.SocialSignOnPlugin;

import java.util.List;

public interface SingleSignOnPlugins
{

    SocialSignOnPlugin findPlugin(String name);

    List<SocialSignOnPlugin> getPlugins();

    /**
     * Interface fields are implicitly static and final; the implementation reads this key's value
     * as a 1-based position.
     */
    public static final String FB_Plugin_AppSetting = "FacebookSignInPosition";
}
