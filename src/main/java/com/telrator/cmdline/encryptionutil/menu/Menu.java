/*
 * Base for chained console menus that carry collected values forward. run picks the next menu: a
 * one-time menu queued at index 0 of parameter.data wins over the fixed nextMenu, and with
 * neither, run simply returns. Before the hop, this menu's values are copied into the next menu's
 * Parameter and its own are cleared, so one menu holds the values at a time. Each hop is a nested
 * call, so the stack grows as the user moves through the chain.
 */
package com.telrator.cmdline.encryptionutil.menu;

import com.telrator.common.config.Cmd;

import java.util.Scanner;

@SuppressWarnings("Duplicates")
abstract class Menu {

    static final String DEFAULT_PROMPTS_SUFFIX = " : ";
    /**
     * Shared by every menu, so all prompts read the same standard-input stream.
     */
    static final Scanner input = new Scanner(System.in);
    private Menu parentMenu;
    private Menu nextMenu;
    String title;
    Parameter parameter = new Parameter();

    public void run() {
        if (onetimeNextMenuExists()) {
            // The queued menu is removed before the hand-off so it does not travel with the
            // values; Parameter.add would ignore a Menu in any case.
            Menu next = getOnetimeNextAndClear();
            run(next);
        } else if (nextMenu != null) {
            run(nextMenu);
        }
    }

    private boolean onetimeNextMenuExists() {
        return !parameter.data.isEmpty() && parameter.data.get(0) instanceof Menu;
    }

    private Menu getOnetimeNextAndClear() {
        Menu menu = (Menu) parameter.data.get(0);
        parameter.data.remove(0);
        return menu;
    }

    private void run(Menu nextMenu) {
        sendParameterAndClear(nextMenu);
        nextMenu.run();
    }

    private void sendParameterAndClear(Menu nextMenu) {
        // A menu that queues itself keeps its values, so a prompt can repeat after a rejected
        // entry without losing earlier answers; handing its own Parameter to itself would also
        // trip the same-object check in addParameter.
        if (nextMenu != this) {
            try {
                nextMenu.addParameter(parameter);
            } finally {
                // Clears even if the hand-off throws, so copied password arrays are wiped either
                // way.
                clearParameter();
            }
        }
    }

    Menu setNextMenu(Menu nextMenu) {
        this.nextMenu = nextMenu;
        return this;
    }

    Menu setParentMenu(Menu parentMenu) {
        this.parentMenu = parentMenu;
        return this;
    }

    boolean nextMenuExists() {
        return nextMenu != null;
    }

    void setOnetimeNext(Menu menu) {
        parameter.data.add(0, menu);
    }

    /**
     * Go back to the parent menu.
     * Parameter is cleared for back to avoid duplicate parameter.
     * Parent menu need to be able to take cleared Parameter as well.
     */
    void goUp() {
        if (parentMenu != null) {
            clearParameter();
            setOnetimeNext(parentMenu);
        }
    }

    void addParameter(Object obj) {
        if (parameter == obj) throw new IllegalArgumentException("Error: adding a parameter to the same parameter isn't allowed");
        parameter.add(obj);
    }

    void clearParameter() {
        parameter.clear();
    }

    void print(String s) {
        if (s == null || s.isEmpty()) {
            return;
        }

        String lineSep = System.getProperty("line.separator");
        String[] lines = Cmd.wordWrap(s, 78);
        StringBuilder sb = new StringBuilder();
        // Joins the lines from Cmd.wordWrap with the platform separator, skipping it after the
        // last line and after any line that already ends in a newline.
        for (int i = 0; i<lines.length; i++) {
            sb.append(lines[i]);
            if (i != lines.length-1 && !lines[i].endsWith("\n")) {
                sb.append(lineSep);
            }
        }
        System.out.print(sb.toString());
    }

    void println(String s) {
        if (s != null && !s.isEmpty()) {
            print(s);
            System.out.println();
        }
    }

    static class ValidationResult {
        boolean isValid;
        String message;

        ValidationResult(boolean result, String message) {
            this.isValid = result;
            this.message = message;
        }

        ValidationResult(boolean result) {
            this.isValid = result;
        }
    }

}
