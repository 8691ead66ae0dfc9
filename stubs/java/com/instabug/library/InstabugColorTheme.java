// Stand-in for the survey SDK's colour theme (the real SDK can't be had here).
package com.instabug.library;

public enum InstabugColorTheme {
    InstabugColorThemeLight,
    InstabugColorThemeDark
}
