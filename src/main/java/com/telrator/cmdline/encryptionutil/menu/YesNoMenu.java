/*
 * Asks a yes/no question and repeats until the answer is Y, YES, N or NO in any letter case, then
 * runs the menu chain through Menu's run. The constructor passes the yes menu to setNextMenu. A no
 * answer also passes the no menu to setOnetimeNext just before super.run is called.
 */
package com.telrator.cmdline.encryptionutil.menu;

class YesNoMenu extends Menu {
    private final YesNoEnum defaultValue;
    private final Menu alternativeMenu;

    YesNoMenu(String title, YesNoEnum defaultValue, Menu yesMenu, Menu noMenu) {
        this.title = title;
        this.defaultValue = defaultValue;
        setNextMenu(yesMenu);
        alternativeMenu = noMenu;
    }

    @Override
    public void run() {
        readYesNo();
        super.run();
    }

    private void readYesNo() {
        ValidationResult result;
        String primaryMessage = title;
        String input;

        for (; ; ) {
            print(primaryMessage);
            // UNKNOWN means there is no default; otherwise the enum name is shown, as in " [YES] :
            // ".
            if (defaultValue != YesNoEnum.UNKNOWN) {
                print(" [" + defaultValue + "]" + " : ");
            } else {
                print(" : ");
            }
            input = this.input.nextLine();
            // Only a truly empty line takes the default, so whitespace-only input is kept as typed
            // and rejected by validate.
            if (input.isEmpty() && defaultValue != YesNoEnum.UNKNOWN) {
                input = (defaultValue == YesNoEnum.YES) ? "Y" : "N";
            }
            result = validate(input);
            if (result.isValid) {
                break;
            } else {
                println(result.message);
            }
        }
        // A yes answer changes nothing here, which leaves the menu given to setNextMenu in place.
        if (isNo(input)) {
            setOnetimeNext(alternativeMenu);
        }
    }

    private ValidationResult validate(String textInput) {
        if (textInput == null || textInput.trim().isEmpty()) {
            return new ValidationResult(false, "Cannot be empty");
        } else if (!isYes(textInput) && !isNo(textInput)) {
            return new ValidationResult(false, "Enter either 'Yes' or 'No'.");
        } else {
            return new ValidationResult(true);
        }
    }

    private boolean isYes(String textInput) {
        return textInput.equalsIgnoreCase("Y") || textInput.equalsIgnoreCase("YES");
    }

    private boolean isNo(String textInput) {
        return textInput.equalsIgnoreCase("N") || textInput.equalsIgnoreCase("NO");
    }

    enum YesNoEnum {
        YES, NO, UNKNOWN
    }
}
