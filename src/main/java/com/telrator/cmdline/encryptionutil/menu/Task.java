/*
 * Callback with no arguments or result; Story's task menus receive anonymous implementations.
 */
package com.telrator.cmdline.encryptionutil.menu;

public interface Task {
    void run();
}
