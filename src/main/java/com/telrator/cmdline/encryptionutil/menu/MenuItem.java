/*
 * Pairs a shown title with the menu to run when chosen; link may be null.
 */
package com.telrator.cmdline.encryptionutil.menu;

class MenuItem {
    String title;
    Menu link;

    MenuItem(String title) {
        this.title = title;
    }

}
