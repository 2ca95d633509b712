/*
 * Nothing seeds the preferences first, so this prints what a first run opens: the screen's class
 * name, then each visible text, indented.
 */
package com.ralnoro.app;

import android.app.Activity;

import org.junit.Test;

/** The README's start: the launcher, then the screen it opens, with the texts that screen shows. */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        for (String text : texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
