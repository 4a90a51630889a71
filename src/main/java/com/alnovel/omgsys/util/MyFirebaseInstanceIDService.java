/*
 * Declares only an empty no-argument constructor, with no state or behaviour.
 */
package com.alnovel.omgsys.util;

public class MyFirebaseInstanceIDService {
    public MyFirebaseInstanceIDService() {

    }
}
