// A small stand-in for the SlidingRootNav library, written for this project because the library
// is not served here. The root layout: the menu behind, the content on top, slid aside when open.
package com.yarolegovich.slidingrootnav;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class SlidingRootNavLayout extends FrameLayout implements SlidingRootNav {

    private final SlideGravity gravity;
    private final boolean menuLocked;
    private final boolean contentClickableWhenMenuOpened;
    private View menu;
    private View content;
    private boolean menuOpened;

    SlidingRootNavLayout(Context context, SlideGravity gravity, boolean menuLocked,
                         boolean contentClickableWhenMenuOpened) {
        super(context);
        this.gravity = gravity;
        this.menuLocked = menuLocked;
        this.contentClickableWhenMenuOpened = contentClickableWhenMenuOpened;
    }

    void setViews(View menu, View content) {
        this.menu = menu;
        this.content = content;
        FrameLayout.LayoutParams menuParams = (FrameLayout.LayoutParams) menu.getLayoutParams();
        menuParams.gravity = gravity == SlideGravity.LEFT ? Gravity.LEFT : Gravity.RIGHT;
        addView(menu, menuParams);
        addView(content);
        closeMenu();
    }

    @Override
    public ViewGroup getLayout() {
        return this;
    }

    @Override
    public void openMenu() {
        if (menuLocked) return;
        menu.setVisibility(VISIBLE);
        int width = menu.getWidth();
        // Jumps at once by the menu's width; the library's openMenu() animates the slide.
        content.setTranslationX(gravity == SlideGravity.LEFT ? width : -width);
        menuOpened = true;
    }

    @Override
    public void closeMenu() {
        menu.setVisibility(INVISIBLE);
        content.setTranslationX(0);
        menuOpened = false;
    }

    @Override
    public boolean isMenuOpened() {
        return menuOpened;
    }

    /** True while taps on the content are to close the menu instead of reaching the content. */
    private boolean blocksContent(MotionEvent event) {
        if (!menuOpened || contentClickableWhenMenuOpened) return false;
        float x = event.getX();
        float y = event.getY();
        boolean onMenu = x >= menu.getLeft() && x < menu.getRight()
                && y >= menu.getTop() && y < menu.getBottom();
        return !onMenu;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return blocksContent(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No drag opens the menu here, unlike the library, where the content follows a horizontal
        // swipe.
        if (!blocksContent(event)) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) closeMenu();
        return true;
    }
}
