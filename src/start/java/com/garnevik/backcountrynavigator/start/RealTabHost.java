package com.garnevik.backcountrynavigator.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpecs run Android's own code under Robolectric, whose default
 * ShadowTabHost keeps the tab indicators out of the TabWidget (the control panel and the
 * EveryTrail screens style them). Named in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
