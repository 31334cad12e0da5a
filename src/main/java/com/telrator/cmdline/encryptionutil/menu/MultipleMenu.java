/*
 * Numbered selection menu. showMenu loops until the user picks a linked item, which it queues as
 * the one-time next menu. Entering 9 leaves nothing queued, so Menu.run falls through to nextMenu,
 * or ends the chain when none is set.
 */
package com.telrator.cmdline.encryptionutil.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.InputMismatchException;
import java.util.List;

/**
 * Menu to display list of selectable title information using Integer
 */
class MultipleMenu extends Menu {

    private static final int EXIT_MENU_NUM = 9;
    private List<MenuItem> itemList = new ArrayList<>();

    MultipleMenu(String title) {
        this.title = title;
    }

    MultipleMenu() {
    }

    void addItem(MenuItem... items) {
        // The check uses >=, so at most 8 items fit and 9 stays free for exit.
        if (itemList.size() + items.length >= EXIT_MENU_NUM) {
            throw new IllegalStateException("Menu can take up to " + (EXIT_MENU_NUM - 1) + " items");
        }
        itemList.addAll(Arrays.asList(items));
    }

    @Override
    public void run() {
        showMenu();
        super.run();
    }

    private void showMenu() {
        // With no items nothing is shown, and run goes straight to nextMenu.
        if (itemList.isEmpty()) {
            return;
        }
        println(title);
        while (true) {
            println("   ");
            println("Please enter a Digit:");
            int i=1;
            for (MenuItem item : itemList) {
                println(i + ": " + item.title);
                i++;
            }

            if (!nextMenuExists()) {
                println(EXIT_MENU_NUM + ": Exit");
            } else {
                println(EXIT_MENU_NUM + ": Go back to previous menu");
            }
            int selection = -1;
            try {
                // Non-numeric input leaves selection at -1, which lands on "Invalid number";
                // nextLine then discards the rest of the line.
                selection = input.nextInt();
            } catch (InputMismatchException ignored) {}
            input.nextLine();
            if (selection == EXIT_MENU_NUM) {
                return;
            }
            // i ends one past the last item number, e.g. 3 items give i = 4, so only 1 to 3 are
            // accepted.
            if (selection < i && selection > 0) {
                Menu next = itemList.get(selection - 1).link;
                if (next != null) {
                    setOnetimeNext(next);
                    return;
                } else {
                    println("Error - next menu is not loaded");
                }
            } else {
                println("Invalid number");
            }
        }
    }
}
