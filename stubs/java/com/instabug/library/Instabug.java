// Stand-in for the survey SDK's entry class: only the theme, read from the system property
// "instabug.theme" (InstabugColorThemeLight or InstabugColorThemeDark; light when unset).
package com.instabug.library;

public class Instabug {

    public static InstabugColorTheme getTheme() {
        return InstabugColorTheme.valueOf(System.getProperty("instabug.theme", "InstabugColorThemeLight"));
    }
}
