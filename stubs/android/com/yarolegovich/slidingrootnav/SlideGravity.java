// A small stand-in for the SlidingRootNav library, written for this project because the library
// is not served here. The side of the screen the menu sits on.
package com.yarolegovich.slidingrootnav;

public enum SlideGravity {
    LEFT, RIGHT
}
