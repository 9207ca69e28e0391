package com.qm.browser.skin;

/**
 * Notify browser modules to change skins
 */
public interface SkinChangeListener
{
    /**
     * skinId is the wapaid of the newly applied skin.
     */
    void onSkinChange(int skinId);
}
