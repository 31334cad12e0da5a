/*
 * Builds and starts the encryption utility's menu tree for a run mode and holds the tasks at its
 * leaves. Prompt menus are chained through setNextMenu, so answers pile up in each Parameter as it
 * is handed down. The final TaskMenu's task reads them back from the end of its list, acts through
 * the security helpers, then clears the list. Validation tasks on password prompts reject an entry
 * by removing it and queuing a menu to run again. Chains are built backwards because each menu
 * needs its successor when it is created.
 */
package com.telrator.cmdline.encryptionutil.menu;

import com.telrator.cmdline.encryptionutil.EncryptionUtilCommand;
import com.telrator.common.ImmutablePair;
import com.telrator.common.security.CipherServiceManager;
import com.telrator.common.security.KeyStorePasswordUtil;
import com.telrator.common.security.encryption.EncryptionAlgorithm;

import java.util.Properties;

public class Story {

    private static final String DONT_MATCH_MSG = "They don't match. Try again";

    public static void runEncryptionUtilStory(EncryptionUtilCommand.RunMode runMode) {
        Menu menu = getEncryptionUtilStory(runMode);
        menu.run();
    }

    private static Menu getEncryptionUtilStory(EncryptionUtilCommand.RunMode runMode) {
        // CIS mode lists three items on the main menu; any other mode lists only the reset option.
        boolean isCISMode = runMode == EncryptionUtilCommand.RunMode.CIS;
        String mainTitle = (isCISMode ? "CIS" : "Business Directory") + " Encryption Utility";
        int i = 0;
        // Eight slots match the most items MultipleMenu accepts.
        MenuItem[] items = new MenuItem[8];

        MultipleMenu mainMenu = new MultipleMenu(mainTitle);
        if (isCISMode) {
            items[i] = new MenuItem("Studio KeyStore/TrustStore password property");
            items[i].link = getStudioKeystorePwdMenu(mainMenu);
            mainMenu.addItem(items[i]);
            i++;
        }

        items[i] = new MenuItem("Reset system encryption settings");
        // If the builder returns null, choosing this item prints the not-loaded error instead.
        items[i].link = getChangeSystemEncryptionMenu(mainMenu);
        mainMenu.addItem(items[i]);
        i++;

        if (isCISMode) {
            items[i] = new MenuItem("KeyStore/TrustStore password property for command-line utilities");
            items[i].link = getToolsKeystorePwdMenu(mainMenu);
            mainMenu.addItem(items[i]);
            i++;
        }

        return mainMenu;
    }

    private static Menu getToolsKeystorePwdMenu(MultipleMenu mainMenu) {
        // The submenu's nextMenu is the main menu, so option 9 is labelled as going back and
        // returns there.
        MultipleMenu toolsKeystorePwdMenu = (MultipleMenu) new MultipleMenu().setNextMenu(mainMenu);

        MenuItem[] items = new MenuItem[3];
        items[0] = new MenuItem("Change KeyStore/TrustStore password. (Does not modify keystore files)");
        items[1] = new MenuItem("Change KeyStore/TrustStore password in property file and keystore files.");
        items[2] = new MenuItem("Verify the password in KeyStore/TrustStore files.");
        toolsKeystorePwdMenu.addItem(items[0], items[1], items[2]);

        // After verifying, control returns to this submenu.
        TaskMenu verifyKeystore = (TaskMenu) new TaskMenu().setNextMenu(toolsKeystorePwdMenu);
        items[2].link = verifyKeystore;
        verifyKeystore.setTaskRunner(new Task() {
            @Override
            public void run() {
                EncryptionUtilCommand.verifyToolsKeyStore();
            }
        });

        items[0].link = getPasswordAndSaveToInitScript(toolsKeystorePwdMenu);
        items[1].link = getPasswordAndSaveToInitScriptAndKeyStore(toolsKeystorePwdMenu);
        return toolsKeystorePwdMenu;
    }

    private static Menu getStudioKeystorePwdMenu(MultipleMenu mainMenu) {
        MultipleMenu studioKeystorePwdMenu = (MultipleMenu) new MultipleMenu().setNextMenu(mainMenu);

        // Only four of the eight slots are used.
        MenuItem[] items = new MenuItem[8];
        items[0] = new MenuItem("Create or update KeyStore/TrustStore password in Studio property file. " +
                "(Does not modify Studio keystore files)");
        items[1] = new MenuItem("Change KeyStore/TrustStore password in Studio property file and keystore files.");
        items[2] = new MenuItem("Verify the password in KeyStore/TrustStore files.");
        items[3] = new MenuItem("Regenerate the encryption key for Studio KeyStore/TrustStore password storage.");
        studioKeystorePwdMenu.addItem(items[0], items[1], items[2], items[3]);

        // Both task menus return to this submenu when done.
        TaskMenu regenEncKey = (TaskMenu) new TaskMenu().setNextMenu(studioKeystorePwdMenu);
        items[3].link = regenEncKey;
        regenEncKey.setTaskRunner(new Task() {
            @Override
            public void run() {
                regenerateEncryptionKey();
            }
        });

        TaskMenu studioVerifyKeystore = (TaskMenu) new TaskMenu().setNextMenu(studioKeystorePwdMenu);
        items[2].link = studioVerifyKeystore;
        studioVerifyKeystore.setTaskRunner(new Task() {
            @Override
            public void run() {
                verifyKeystore();
            }
        });

        items[0].link = getPasswordAndSaveToProperties(studioKeystorePwdMenu);
        items[1].link = getPasswordAndSaveToPropertiesAndKeyStore(studioKeystorePwdMenu);
        return studioKeystorePwdMenu;
    }

    /**
     * Chain: optional warning, algorithm (default AES), key size (default "128"), password,
     * confirmation, then a uuid of at least six characters. The last step is the task that applies
     * the settings and returns to the parent menu.
     */
    private static Menu getChangeSystemEncryptionMenu(MultipleMenu parentMenu) {
        TaskMenu changeSystemEncryptionMenu = (TaskMenu) new TaskMenu().setNextMenu(parentMenu);

        changeSystemEncryptionMenu.setTaskRunner(new Task() {
            @Override
            public void run() {
                changeSystemEncryption(changeSystemEncryptionMenu);
            }
        });

        // The text prompts get parentMenu as parent, so goUp from them queues the main menu.
        Menu uuidMenu = new TextInputMenu("Enter unique identifier(uuid) to safeguard the password")
                            .setMinLength(6).setNextMenu(changeSystemEncryptionMenu).setParentMenu(parentMenu);

        PasswordInputMenu userKeyConfirmMenu = (PasswordInputMenu) new PasswordInputMenu("Enter encryption password again").setNextMenu(uuidMenu);
        PasswordInputMenu userKeyMenu = (PasswordInputMenu) new PasswordInputMenu("Enter encryption password").setNextMenu(userKeyConfirmMenu);

        userKeyMenu.setTaskRunner(new Task() {
            @Override
            public void run() {
                // A password under six characters is dropped and this prompt runs again.
                checkPasswordPolicy(userKeyMenu);
            }
        });
        userKeyConfirmMenu.setTaskRunner(new Task() {
            @Override
            public void run() {
                // On a match the duplicate is dropped, leaving one password for the task; on a
                // mismatch both are removed and the first password prompt reruns.
                checkSamePasswords(userKeyConfirmMenu, userKeyMenu);
            }
        });

        Menu keySizeMenu = new TextInputMenu("Enter encryption key size (128, 192 or 256)", "128")
                            .setNextMenu(userKeyMenu).setParentMenu(parentMenu);

        Menu algorithmMenu = new TextInputMenu("Enter encryption algorithm", EncryptionAlgorithm.AES.toString())
                .setNextMenu(keySizeMenu).setParentMenu(parentMenu);

        try {
            // The warning is shown only when encryption properties already exist under baseDir;
            // otherwise the chain starts at the algorithm prompt.
            boolean hasExistingEncryptionProperty = CipherServiceManager.isEncryptionPropertyExists(EncryptionUtilCommand.baseDir);

            if (!hasExistingEncryptionProperty) {
                return algorithmMenu;
            } else {
                return new YesNoMenu("This option will recreate your system encryption settings in the event you misplace your security property files " +
                        "(e.g. boot.properties or encryption.properties).  Use the web manager client instead if you want to change your encryption password/uuid. " +
                        "Please note this operation will overwrite your current encryption settings which could render your system inoperable.  \n" +
                        "Do you want to proceed?", YesNoMenu.YesNoEnum.NO, algorithmMenu, parentMenu);
            }
        } catch (Exception e) {
            // Any failure of the check yields null, which the main menu stores as that item's
            // link.
            return null;
        }
    }

    private static void changeSystemEncryption(TaskMenu changeEncryptionMenu) {
        try {
            Parameter p = changeEncryptionMenu.parameter;
            // Entries are read backwards from the end. For example, ["AES", "128", password,
            // "abc123"] gives size 4, so uuid is index 3, password 2, key size 1 and algorithm 0;
            // entries in front of these four do not shift the indexes.
            int lastIdx = p.data.size();

            String uuid = (String) p.data.get(--lastIdx);
            String userKey = new String((char[]) p.data.get(--lastIdx));
            String keySizeBitStr = (String) p.data.get(--lastIdx);
            String algorithm = (String) p.data.get(--lastIdx);
            int keySizeBit = CipherServiceManager.parseKeySize(keySizeBitStr);

            // The tools keystore passwords are read before setMainEncryptionKey runs and saved
            // again after it, so that step works from values read under the old settings.
            ImmutablePair<String, String> decryptedToolsKSPwdAndTSPwd = KeyStorePasswordUtil.decryptToolsKeyStorePasswords();
            CipherServiceManager.setMainEncryptionKey(algorithm, userKey, uuid, keySizeBit, true);
            KeyStorePasswordUtil.saveToolsKeyStorePwd(decryptedToolsKSPwdAndTSPwd.getLeft(), decryptedToolsKSPwdAndTSPwd.getRight());
            System.out.println(EncryptionUtilCommand.SETTING_SYSTEM_ENCRYPTION_DONE_MSG);
        } catch (Exception e) {
            System.out.println("Error occurred - " + e.getMessage());
        } finally {
            // Runs even on failure, wiping the copied password array.
            changeEncryptionMenu.clearParameter();
        }
    }

    private static Menu getPasswordAndSaveToPropertiesAndKeyStore(Menu parentMenu) {
        return getPasswordInput(parentMenu, getSaveTask(parentMenu, true, PasswordSaveType.STUDIO));
    }

    private static Menu getPasswordAndSaveToProperties(Menu parentMenu) {
        return getPasswordInput(parentMenu, getSaveTask(parentMenu, false, PasswordSaveType.STUDIO));
    }

    private static Menu getPasswordAndSaveToInitScriptAndKeyStore(Menu parentMenu) {
        // This confirmation, built with NO, comes before the password prompts on the path that
        // also rewrites keystore files.
        return new YesNoMenu("This option will change your keystore files as well as your system configurations for the files. " +
                " For changing configurations safely, you will need to stop the server before change passwords in encryption utility.\n" +
                "If you encounter incorrect keystore password issues on the server, you can remedy it using Studio by manually setting the following server configurations: \n" +
                "- Server > Communications > Keystore Password (On Server Restart)\n" +
                "- Server > Communications > Truststore Password (On Server Restart)\n\n" +
                "The server may not be able to establish secure connections with clients until the server restarts. \n\n" +
                "Do you want to proceed?", YesNoMenu.YesNoEnum.NO,  getPasswordAndSaveToInitScriptAndKeyStoreMenu(parentMenu), parentMenu);
    }

    private static Menu getPasswordAndSaveToInitScriptAndKeyStoreMenu(Menu parentMenu) {
        return getPasswordInput(parentMenu, getSaveTask(parentMenu, true, PasswordSaveType.TOOLS));
    }

    private static Menu getPasswordAndSaveToInitScript(Menu parentMenu) {
        return getPasswordInput(parentMenu, getSaveTask(parentMenu, false, PasswordSaveType.TOOLS));
    }

    private enum PasswordSaveType {
        TOOLS, STUDIO
    }

    /**
     * keystoreFileChange decides whether keystore files are written as well as the stored
     * passwords; saveType picks the TOOLS or STUDIO routine.
     */
    private static TaskMenu getSaveTask(Menu parentMenu, final boolean keystoreFileChange, final PasswordSaveType saveType) {
        // After saving, control returns to the submenu.
        final TaskMenu saveKeystore = (TaskMenu) new TaskMenu().setNextMenu(parentMenu);
        saveKeystore.setTaskRunner(new Task() {
            @Override
            public void run() {
                if (saveType == PasswordSaveType.TOOLS) {
                    saveToolsKeystorePasswords(saveKeystore, keystoreFileChange);
                } else if (saveType == PasswordSaveType.STUDIO) {
                    saveStudioKeystorePasswords(saveKeystore, keystoreFileChange);
                }
            }
        });
        return saveKeystore;
    }

    /**
     * Chain: keystore password, confirmation, truststore password, confirmation, then the save
     * task. By the time the task runs, its list ends with the keystore password followed by the
     * truststore password.
     */
    private static Menu getPasswordInput(Menu parentMenu, TaskMenu saveKeystore) {
        // Each prompt gets the submenu as parent, so goUp leads back there.
        PasswordInputMenu trustPwdConfirmMenu = (PasswordInputMenu) new PasswordInputMenu("Enter TrustStore password again").setNextMenu(saveKeystore).setParentMenu(parentMenu);
        final PasswordInputMenu trustPwdMenu = (PasswordInputMenu) new PasswordInputMenu("Enter TrustStore password").setNextMenu(trustPwdConfirmMenu).setParentMenu(parentMenu);

        trustPwdMenu.setTaskRunner(new Task() {
            @Override
            public void run() {
                checkPasswordPolicy(trustPwdMenu);
            }
        });
        trustPwdConfirmMenu.setTaskRunner(new Task() {
            @Override
            public void run() {
                checkSamePasswords(trustPwdConfirmMenu, trustPwdMenu);
            }
        });

        PasswordInputMenu keyPwdConfirmMenu = (PasswordInputMenu) new PasswordInputMenu("Enter KeyStore password again").setNextMenu(trustPwdMenu).setParentMenu(parentMenu);
        final PasswordInputMenu keyPwdMenu = (PasswordInputMenu) new PasswordInputMenu("Enter KeyStore password").setNextMenu(keyPwdConfirmMenu).setParentMenu(parentMenu);

        keyPwdMenu.setTaskRunner(new Task() {
            @Override
            public void run() {
                checkPasswordPolicy(keyPwdMenu);
            }
        });
        keyPwdConfirmMenu.setTaskRunner(new Task() {
            @Override
            public void run() {
                checkSamePasswords(keyPwdConfirmMenu, keyPwdMenu);
            }
        });
        return keyPwdMenu;
    }

    private static void checkPasswordPolicy(PasswordInputMenu currentMenu) {
        // A last entry that is not a password gives -1 and is removed the same way. For example, a
        // 4-character entry fails, is dropped, and the prompt reruns with earlier answers intact,
        // because running itself skips the hand-off.
        if (currentMenu.getLastPasswordLength() < 6) {
            currentMenu.clearLastPassword();
            currentMenu.println("New password must be at least 6 characters\n");
            currentMenu.setOnetimeNext(currentMenu);
        }
    }

    private static void checkSamePasswords(PasswordInputMenu currentMenu, PasswordInputMenu prevMenu) {
        if (!currentMenu.isPasswordMatches()) {
            currentMenu.clearPasswords();
            currentMenu.println(DONT_MATCH_MSG + "\n");
            // Queued at index 0, the first prompt becomes the one-time next menu and gets the
            // remaining list. After a truststore mismatch, for example, the keystore password is
            // kept and only the truststore pair is asked again.
            currentMenu.setOnetimeNext(prevMenu);
        } else {
            // Only one copy of each confirmed password moves on.
            currentMenu.clearLastPassword();
        }
    }

    private static void saveStudioKeystorePasswords(Menu saveMenu, boolean keystoreFileChange) {
        try {
            // Called before saving; any exception it raises skips the save and is printed.
            KeyStorePasswordUtil.maintainNoKSPwdInStudioScript();
            getStudioKSPasswordAndSave(saveMenu.parameter, keystoreFileChange);
        } catch (Exception e) {
            System.out.println("Error occurred - " + e.getMessage());
        } finally {
            // The finally block wipes the password copies whether or not the save succeeded.
            saveMenu.clearParameter();
        }
    }

    private static void saveToolsKeystorePasswords(Menu saveMenu, boolean keystoreFileChange) {
        try {
            getToolsKSPasswordAndSave(saveMenu.parameter, keystoreFileChange);
        } catch (Exception e) {
            System.out.println("Error occurred - " + e.getMessage());
        } finally {
            saveMenu.clearParameter();
        }
    }

    private static void getStudioKSPasswordAndSave(Parameter p, boolean keystoreFileChange) throws Exception {
        // Expects the keystore password second to last and the truststore password last, as
        // getPasswordInput leaves them; a list of size 2 gives indexes 0 and 1.
        int lastIdx = p.data.size() - 1;

        String keyStorePassword = new String((char[]) p.data.get(lastIdx - 1));
        String trustStorePassword = new String((char[]) p.data.get(lastIdx));

        // Keystore files are written before the properties, so if that write throws, the
        // properties are left as they were.
        if (keystoreFileChange) {
            KeyStorePasswordUtil.saveStudioKeyStoreFile(keyStorePassword, trustStorePassword);
        }
        KeyStorePasswordUtil.saveStudioKSPwdToProperties(keyStorePassword, trustStorePassword);
        System.out.println("Encrypted KeyStore/TrustStore password for Studio is stored successfully.");
    }

    private static void getToolsKSPasswordAndSave(Parameter p, boolean keystoreFileChange) throws Exception {
        int lastIdx = p.data.size() - 1;

        String keyStorePassword = new String((char[]) p.data.get(lastIdx - 1));
        String trustStorePassword = new String((char[]) p.data.get(lastIdx));

        // The result is unused; an exception here stops the save before anything is written.
        CipherServiceManager.getMainCipher();

        if (keystoreFileChange) {
            // The configs, then the properties from maintainKSPwdFromInit, then the files are
            // handled, all before the stored passwords are saved.
            EncryptionUtilCommand.setKeyStorePwdConfigs(keyStorePassword, trustStorePassword);
            Properties prop = KeyStorePasswordUtil.maintainKSPwdFromInit();
            KeyStorePasswordUtil.saveToolsKeyStoreFile(prop, keyStorePassword, trustStorePassword);
        }
        KeyStorePasswordUtil.saveToolsKeyStorePwd(keyStorePassword, trustStorePassword);
        System.out.println("Encrypted KeyStore/TrustStore password for Tools is stored successfully.");
    }

    /**
     * Takes no parameters; errors are printed rather than thrown.
     */
    private static void regenerateEncryptionKey() {
        try {
            KeyStorePasswordUtil.regenStudioEncryptionKey();
            System.out.println("Encryption key for Studio has been regenerated.");
        } catch (Exception e) {
            System.out.println("Error occurred - " + e.getMessage());
        }
    }

    private static void verifyKeystore() {
        EncryptionUtilCommand.verifyStudioKeyStore();
    }
}
