// A small stand-in for the SlidingRootNav library, written for this project because the library
// is not served here. The menu that SlidingRootNavBuilder.inject() puts under the activity's content.
package com.yarolegovich.slidingrootnav;

import android.view.ViewGroup;

public interface SlidingRootNav {

    /** The root layout that holds the menu and the content. */
    ViewGroup getLayout();

    void openMenu();

    void closeMenu();

    boolean isMenuOpened();
}
