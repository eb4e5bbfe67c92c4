package compat;

import androidx.core.content.ContextCompat;

/**
 * The app's one resource helper: colour, drawable and permission lookups that behave the same on
 * every API level, inherited from androidx ContextCompat (ResourceHolder.getColor,
 * getDrawable, checkSelfPermission). Open for extension, as ProxyConstants extends it.
 */
public class ResourceHolder extends ContextCompat {
    protected ResourceHolder() {}
}
