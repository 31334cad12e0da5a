/*
 * Prompts on the console for a line of text and repeats until the text passes validation, then
 * passes the accepted value to addParameter before handing control to Menu's run. Entering "."
 * calls goUp instead of storing anything. A blank entry is accepted only when a default exists,
 * and then the default is stored instead of the blank text. An optional minimum length rejects
 * shorter entries that are not blank.
 */
package com.telrator.cmdline.encryptionutil.menu;

class TextInputMenu extends Menu {
    private static final String EXIT_CHAR = ".";

    //  This value is used when the input is stored as a parameter
    private String defaultValue;
    private int minLength = 0;

    TextInputMenu(String title) {
        this.title = title;
    }

    TextInputMenu(String title, String defaultValue) {
        this(title);
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        readInput();
        super.run();
    }

    private void readInput() {
        ValidationResult result;
        String input;

        for (; ; ) {
            // With title "Name" and default "abc" this prints "Name (enter '.' to cancel) [abc]:
            // ".
            print(title + getCancelMessage() + getDefaultValue() + ": ");
            input = this.input.nextLine();
            result = validate(input);
            // This is checked before the validation result, so "." cancels even when minLength is
            // greater than one.
            if (!isBlank(input) && input.equals(EXIT_CHAR)) {
                goUp();
                return;
            } else if (result.isValid) {
                break;
            } else {
                println(result.message);
            }
        }
        // Reaching here with blank input means validate returned the default in message, so "  "
        // with default "abc" stores "abc".
        addParameter(isBlank(input) && result.message != null ? result.message : input);
    }

    private String getDefaultValue() {
        if (defaultValue == null) return "";
        return " [" + defaultValue + "]";
    }

    private String getCancelMessage() {
        return " (enter '" + EXIT_CHAR + "' to cancel)";
    }

    private ValidationResult validate(String textInput) {
        if (isBlank(textInput)) {
            if (defaultValue != null) {
                return new ValidationResult(true, defaultValue);
            } else {
                return new ValidationResult(false, "String cannot be empty");
            }
        } else if (textInput.length() < minLength) {
            return new ValidationResult(false, "Must be at least " + minLength + " characters");
        } else {
            return new ValidationResult(true);
        }
    }

    private boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    //  Min length is an optional validation that will be performed
    Menu setMinLength(int minLength) {
        this.minLength = minLength;
        return this;
    }

}
