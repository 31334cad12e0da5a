/*
 * Prompt that reads a hidden password from the console, asking again while it is empty, and stores
 * a copy in its Parameter. The helpers work on the last one or two entries, so a confirmation
 * check pairs the newest password with the one just before it.
 */
package com.telrator.cmdline.encryptionutil.menu;

import com.telrator.common.security.EncryptionBuffer;

import java.util.Arrays;

class PasswordInputMenu extends TaskMenu {

    PasswordInputMenu(String title) {
        this.title = title;
    }

    @Override
    public void run() {
        readPassword();
        super.run();
    }

    private void readPassword() {
        while (true) {
            print(title + DEFAULT_PROMPTS_SUFFIX);
            char[] pwd = System.console().readPassword();

            ValidationResult result = validate(pwd);
            if (result.isValid) {
                // addParameter keeps its own copy, so the array read from the console can be wiped
                // right away.
                addParameter(pwd);
                EncryptionBuffer.wipeArray(pwd);
                return;
            } else {
                EncryptionBuffer.wipeArray(pwd);
                println(result.message);
            }
        }
    }

    private ValidationResult validate(char[] pwd) {
        if (pwd == null || pwd.length == 0) {
            return new ValidationResult(false, "Password cannot be empty");
        }
        return new ValidationResult(true);
    }

    boolean isPasswordMatches() {
        int lastIdx = parameter.data.size() - 1;
        // Needs at least two entries; with one or none it reports no match.
        if (lastIdx < 1)
            return false;

        Object pwd1 = parameter.data.get(lastIdx - 1);
        Object pwd2 = parameter.data.get(lastIdx);

        if (isPasswordFormat(pwd1) && isPasswordFormat(pwd2)) {
            // For example, two equal char arrays in the last two slots match, while a string in
            // either slot fails.
            return Arrays.equals((char[]) pwd1, (char[]) pwd2);
        }
        return false;
    }

    private boolean isPasswordFormat(Object pwd) {
        if (!(pwd instanceof char[])) {
            return false;
        }
        return true;
    }

    void clearLastPassword() {
        int lastIdx = parameter.data.size() - 1;
        parameter.data.remove(lastIdx);
    }

    void clearPasswords() {
        int lastIdx = parameter.data.size() - 1;
        // Needs at least two entries; the last one is removed first, so lastIdx - 1 still points
        // at the entry before it.
        parameter.data.remove(lastIdx);
        parameter.data.remove(lastIdx - 1);
    }

    int getLastPasswordLength() {
        int lastIdx = parameter.data.size() - 1;
        if (lastIdx < 0)
            return -1;
        Object pwd = parameter.data.get(lastIdx);
        if (!isPasswordFormat(pwd))
            return -1;

        return ((char[]) pwd).length;
    }
}
