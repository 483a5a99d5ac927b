/*
 * Supplies mapsforge with a day or night XML render theme read from the classpath under /assets/.
 * getRelativePathPrefix returns that folder, so resources the theme refers to are resolved
 * relative to it.
 */
package com.tms.smarttaxidriver.utils;

import java.io.InputStream;

import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

public enum MapsForgeCustomRenderTheme implements XmlRenderTheme
{
    Night("/assets/", "theme_night.xml"),
    Day("/assets/", "theme_day.xml");

    private final String absolutePath;
    private final String file;

    MapsForgeCustomRenderTheme(String absolutePath, String file)
    {
        this.absolutePath = absolutePath;
        this.file = file;
    }

    @Override
    public String getRelativePathPrefix()
    {
        return this.absolutePath;
    }

    @Override
    public InputStream getRenderThemeAsStream()
    {
        // getResourceAsStream returns null when the file is not on the classpath.
        return getClass().getResourceAsStream(absolutePath + file);
    }

    @Override
    public XmlRenderThemeMenuCallback getMenuCallback()
    {
        // Null means the theme offers no style menu.
        return null;
    }
}
