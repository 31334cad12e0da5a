/*
 * Runs a command-line tool that resets the system encryption key, hashes a user password, and
 * stores, verifies or re-keys the KeyStore/TrustStore passwords kept for the server utilities and
 * for Studio. startCommand picks the run mode and registers a placeholder identity service. With
 * no arguments it opens the interactive menu; otherwise it parses the arguments into static
 * command, option and property maps. Parsing records the chosen Executor and counts commands, and
 * an optional option file is parsed as a second pass into the same maps. Validation then demands
 * exactly one command before it is executed, and any Throwable reaching startCommand ends the run
 * with only its message printed.
 */
package com.telrator.cmdline.encryptionutil;

import com.telrator.cmdline.encryptionutil.menu.Story;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.ImmutablePair;
import com.telrator.common.config.Cmd;
import com.telrator.common.config.NewConfig;
import com.telrator.common.security.CipherServiceManager;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.EncryptedString;
import com.telrator.common.security.KeyStorePasswordUtil;
import com.telrator.common.security.PasswordUtil;
import com.telrator.common.services.ServiceRegistry;
import com.telrator.common.services.security.AutoSecurityContext;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.server.config.NewServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * Command-line utility to change cipher settings and password properties.
 *
 */
public class EncryptionUtilCommand {
    /**
     * Script name shown in usage and help text; set in startCommand from the path separator and
     * run mode before any usage text can be built.
     */
    private static String execName;

    /**
     * Set on every startCommand call; it decides which commands and options loadArgumentHandlers
     * registers and which help sections and menu are shown.
     */
    public static RunMode runMode = RunMode.CIS;

    /**
     * Command names are stored in commandMap upper-cased and without a dash, and are typed on the
     * command line with a leading dash in any letter case, e.g. -SystemEncryption.
     */
    private static final String CMD_SYSTEM_ENCRYPTION = "systemEncryption";
    private static final String CMD_USER_PASSWORD_HASH = "userPasswordHash";
    private static final String CMD_STUDIO_KEYSTORE = "studioKeyStore";
    private static final String CMD_STUDIO_KEYSTORE_VERIFY = "studioKeyStoreVerify";
    private static final String CMD_STUDIO_ENCRYPTION_KEY = "studioGenKey";
    private static final String CMD_TOOLS_KEYSTORE = "toolsKeyStore";
    private static final String CMD_TOOLS_KEYSTORE_VERIFY = "toolsKeyStoreVerify";

    /**
     * Option names; the Boolean registered for each in optionMap says whether it takes a value.
     */
    private static final String OPTION_KS_PASSWORD = "keyStorePassword";
    private static final String OPTION_TS_PASSWORD = "trustStorePassword";
    private static final String OPTION_NO_OVERWRITE = "no-overwrite";
    private static final String OPTION_KEYSTORE_CHANGE = "keyStoreChange";
    private static final String OPTION_ENC_ALGORITHM = "algorithm";
    private static final String OPTION_ENC_UUID = "uuid";
    private static final String OPTION_ENC_KEYSIZE = "keySize";
    private static final String OPTION_PASSWORD = "password";
    private static final String OPTION_OPTFILE = "optfile";

    /**
     * Executor of the last command seen by parseArgs; it stays null until one is parsed, which
     * validateArgs reports as a missing command.
     */
    private static Executor command;

    /**
     * Filled by loadArgumentHandlers, so both are null until arguments are about to be parsed, and
     * they stay null on the menu path.
     */
    private static ArgumentMap<String, Executor> commandMap;
    private static ArgumentMap<String, Boolean> optionMap;
    /**
     * Holds every parsed option keyed by its normalized name; flag options map to null, so
     * presence must be tested with noPrefixKeyContains rather than by a null value.
     */
    private static final ArgumentMap<String, String> cmdLineProps;
    /**
     * A LinkedHashMap so the help lists commands and options in the order addHelpDescription
     * inserts them.
     */
    private static final Map<String, String> helpDescriptionMap;

    /**
     * numCommands counts every command token across both parse passes; quit is set only by help so
     * that startCommand skips validation and execution.
     */
    private static int numCommands;
    private static boolean quit;

    static {
        cmdLineProps = new ArgumentMap<>();
        helpDescriptionMap = new LinkedHashMap<>();
    }

    /**
     * CIS enables the Studio and tools KeyStore commands and options; BD keeps only
     * systemEncryption, userPasswordHash and the shared options.
     */
    public static enum RunMode {
        CIS, BD
    }

    public static final String SETTING_SYSTEM_ENCRYPTION_DONE_MSG = "Setting system encryption properties done.";


    // -------------------------------------------------------
    // main
    // --------------------------------------------------------
    public static String baseDir;

    /**
     * Uses the apps.install.dir system property for both the base and the home directory; if the
     * property is unset both are null.
     */
    public static void main(String[] args) {
        String dir = System.getProperty("apps.install.dir");
        startCommand(dir, dir, args);
    }

    /**
     * Starts the encrypt-util command.
     *
     * @param baseDir the base installation directory  (CIS installation data directory when CIS EU, single base directory when BD EU)
     * @param homeDir the application installation directory path
     * @param args    the command line arguments
     */
    public static void startCommand(String baseDir, String homeDir, String[] args) {
        // Passes false, so this entry point always runs in CIS mode.
        startCommand(baseDir, homeDir, args, false);
    }

    /**
     * Starts the encrypt-util command.
     *
     * @param baseDir the base installation directory  (CIS installation data directory when CIS EU, single base directory when BD EU)
     * @param homeDir the application installation directory path
     * @param args    the command line arguments
     */
    public static void startCommand(String baseDir, String homeDir, String[] args, Boolean isBDMode) {
        try {
            // Only an explicit false selects CIS: Boolean.FALSE.equals(null) is false, so a null
            // flag also gives BD.
            runMode = Boolean.FALSE.equals(isBDMode)? RunMode.CIS: RunMode.BD;
            // On a system whose separator is '/' in BD mode this yields bd_encryption_util.sh; on
            // any other separator the .bat names are used.
            execName = (File.separatorChar == '/') ? (runMode == RunMode.CIS ? "encryption_util.sh" : "bd_encryption_util.sh")
                    : (runMode == RunMode.CIS ? "encryption_util.bat" : "bd_encryption_util.bat");
            EncryptionUtilCommand.baseDir = baseDir;
            // Registered before the menu or any command runs, so both paths find an
            // IdentityService in the registry.
            registerBasicServices();
            if (args == null || args.length == 0) {
                // With no arguments the interactive menu runs instead, and no handlers are loaded.
                showMenu();
                return;
            }
            // Handlers must be loaded before parsing, since parseArgs classifies each token by
            // looking it up in commandMap and optionMap.
            loadArgumentHandlers();
            parseArgs(args);
            // The option file's tokens go through the same parser, adding to cmdLineProps and
            // numCommands; a repeated option replaces the earlier value, and a command given both
            // on the line and in the file counts as two and fails validation.
            if (cmdLineProps.noPrefixKeyContains(OPTION_OPTFILE)) { // parse again with optfile contents
                parseArgs(Cmd.readOptFile(cmdLineProps.noPrefixGet(OPTION_OPTFILE)));
            }
            // quit is set only by help, so -help prints usage and exits without requiring a
            // command.
            if (!quit) {
                validateArgs();
                command.execute();
            }
        } catch (Throwable ex) {
            // Usage errors, password policy failures and command failures all end here; only the
            // message is printed, never a stack trace.
            println(getThrowableMessage(ex));
        }
    }

    // -------------------------------------------------------
    // command to method mapping
    // --------------------------------------------------------
    private static void loadArgumentHandlers() {
        // A fresh map per call; each entry wraps one command method so the single chosen one can
        // be run later by startCommand.
        commandMap = new ArgumentMap<>();
        commandMap.noPrefixPut(CMD_SYSTEM_ENCRYPTION, new Executor() {
            public void execute() throws Exception {
                setSystemEncryptionSettings();
            }
        });
        commandMap.noPrefixPut(CMD_USER_PASSWORD_HASH, new Executor() {
            public void execute() throws Exception {
                getUserPasswordHash();
            }
        });

        // Add CommandLine mode specific utility here
        // Below commands are not allowed in BD mode.
        if (runMode == RunMode.CIS) {
            // The tools and Studio KeyStore commands exist only in CIS mode; in BD mode these
            // names are unknown and parseArgs rejects them as unknown options.
            commandMap.noPrefixPut(CMD_TOOLS_KEYSTORE, new Executor() {
                public void execute() throws Exception {
                    checkToolsKSPwdAndChange();
                }
            });
            commandMap.noPrefixPut(CMD_TOOLS_KEYSTORE_VERIFY, new Executor() {
                public void execute() throws Exception {
                    verifyToolsKeyStore();
                }
            });
            commandMap.noPrefixPut(CMD_STUDIO_KEYSTORE, new Executor() {
                public void execute() throws Exception {
                    checkStudioKSPwdAndSaveToProperties();
                }
            });
            commandMap.noPrefixPut(CMD_STUDIO_KEYSTORE_VERIFY, new Executor() {
                public void execute() throws Exception {
                    verifyStudioKeyStore();
                }
            });
            commandMap.noPrefixPut(CMD_STUDIO_ENCRYPTION_KEY, new Executor() {
                public void execute() throws Exception {
                    regenerateStudioEncryptionKey();
                }
            });
        }

        // The widest command name sets the help column; in CIS mode that is studioKeyStoreVerify
        // (20 characters), in BD mode 16.
        maxCommandLength = 0;
        for (String s : commandMap.keySet()) {
            maxCommandLength = Math.max(maxCommandLength, s.length());
        }

        // true means the option needs a following value; false marks a flag such as no-overwrite,
        // which is stored with a null value.
        optionMap = new ArgumentMap<>();
        optionMap.noPrefixPut(OPTION_NO_OVERWRITE, false);
        // Add CommandLine mode specific argument options here
        // Below options only available from CommandLine mode.
        if (runMode == RunMode.CIS) {
            optionMap.noPrefixPut(OPTION_KEYSTORE_CHANGE, false);
            optionMap.noPrefixPut(OPTION_KS_PASSWORD, true);
            optionMap.noPrefixPut(OPTION_TS_PASSWORD, true);
        }
        optionMap.noPrefixPut(OPTION_ENC_ALGORITHM, true);
        optionMap.noPrefixPut(OPTION_ENC_KEYSIZE, true);
        optionMap.noPrefixPut(OPTION_PASSWORD, true);
        optionMap.noPrefixPut(OPTION_ENC_UUID, true);
        optionMap.noPrefixPut(OPTION_OPTFILE, true);

        // In CIS mode trustStorePassword (18 characters) is the widest option; in BD mode
        // no-overwrite (12).
        maxOptionLength = 0;
        for (String s : optionMap.keySet()) {
            maxOptionLength = Math.max(maxOptionLength, s.length());
        }

        // Add CommandLine mode specific command/option description here
        addHelpDescription();
    }

    /**
     * Check if current KeyStore password in config files.
     * Output is sent to STDOUT.
     *
     */
    public static void verifyToolsKeyStore() {
        try {
            // Any exception from the check, not only an invalid password, is reported as a generic
            // message and not rethrown, so startCommand never sees it.
            boolean isValid = KeyStorePasswordUtil.verifyToolsKeyStore();
            if (isValid) {
                System.out.println("Current KeyStore/TrustStore password is valid.");
            } else {
                System.out.println("Current KeyStore/TrustStore password is not valid.");
            }
        } catch (Exception e) {
            System.out.println("Cannot check KeyStore/TrustStore properties.");
        }
    }

    /**
     * Store the new KS/TS passwords given on the command line for the server utilities.
     * With the keyStoreChange option, the server configuration and the KeyStore/TrustStore files are updated as well.
     *
     */
    private static void checkToolsKSPwdAndChange() throws Exception {
        // Both values are required here even without keyStoreChange.
        String keyStorePassword = cmdLineProps.noPrefixGet(OPTION_KS_PASSWORD);
        String trustStorePassword = cmdLineProps.noPrefixGet(OPTION_TS_PASSWORD);
        // Fails before any file or key is touched if either password is missing or shorter than 6
        // characters.
        checkPasswordPolicy("-keyStorePassword or -trustStorePassword is missing", keyStorePassword, trustStorePassword);
        // Reads the main cipher first so a missing encryption key fails the command before either
        // password is saved.
        CipherServiceManager.getMainCipher(); // preread the encryption key properties to make sure they exist
        // The configuration and KeyStore files are changed before the password properties, so if
        // that step throws, the stored passwords still match the old files.
        if (cmdLineProps.noPrefixKeyContains(OPTION_KEYSTORE_CHANGE)) { //**try to save keystore/trustore first before save password properties
            setKeyStorePwdConfigs(keyStorePassword, trustStorePassword);
            Properties prop = KeyStorePasswordUtil.maintainKSPwdFromInit();
            KeyStorePasswordUtil.saveToolsKeyStoreFile(prop, keyStorePassword, trustStorePassword);
        }
        // Runs with or without keyStoreChange.
        KeyStorePasswordUtil.saveToolsKeyStorePwd(keyStorePassword, trustStorePassword);
        System.out.println("Encrypted KeyStore/TrustStore password for Tools is stored successfully.");
    }

    private static void addHelpDescription() {
        // Entries are put for every command and option regardless of mode; appendUsagesToHelp
        // lists only names also present in the current command or option map, so userPasswordHash,
        // having no entry here, never appears in help.
        Map<String, String> m = helpDescriptionMap;

        m.put(CMD_STUDIO_KEYSTORE, "Change Studio KeyStore/TrustStore password properties.");
        m.put(CMD_STUDIO_KEYSTORE_VERIFY, "Check validity of Studio KeyStore/TrustStore password properties with the associated KeyStore/TrustStore files.");
        m.put(CMD_STUDIO_ENCRYPTION_KEY, "Regenerate encryption key for Studio KeyStore/TrustStore password storage. The existing password properties may be re-encrypted per the new key.");
        m.put(CMD_SYSTEM_ENCRYPTION, "Reset system encryption properties.");
        m.put(CMD_TOOLS_KEYSTORE, "Change KeyStore/TrustStore password properties for server utilities.");
        m.put(CMD_TOOLS_KEYSTORE_VERIFY, "Check validity of KeyStore/TrustStore password properties for server utilities with the associated KeyStore/TrustStore files.");

        m.put(OPTION_KS_PASSWORD, "KeyStore password");
        m.put(OPTION_TS_PASSWORD, "TrustStore password");
        m.put(OPTION_KEYSTORE_CHANGE, "Will also update Java KeyStore files (.jks)");
        m.put(OPTION_NO_OVERWRITE, "Will not overwrite the existing properties.");
        m.put(OPTION_PASSWORD, "Password value");
        m.put(OPTION_ENC_UUID, "Unique identifier value to safeguard the password. Please use a random string for this.");
        m.put(OPTION_ENC_ALGORITHM, "The algorithm name (e.g., AES) for encryption and decryption. The default is \"AES\".");
        m.put(OPTION_ENC_KEYSIZE, "The number of bits in an encryption key. The default is 128 bits.");
        m.put(OPTION_OPTFILE, "Option file can be used instead of the option parameters. You may use this for hiding sensitive information such as password from the command history.");
    }

    /**
     * Get a password hash string.
     * Create a salt string and hash of the input password.
     * Output is sent to STDOUT.
     *
     */
    private static void getUserPasswordHash() {
        // The hash and salt are printed on two lines, hash first, and nothing is stored.
        String password = cmdLineProps.noPrefixGet(OPTION_PASSWORD);
        checkPasswordPolicy("-password is missing", password);
        // A fresh salt is generated per run, so the same password gives a different hash each
        // time.
        String salt = PasswordUtil.convertToString(PasswordUtil.generateSalt());
        String hash = PasswordUtil.getPasswordHash(PasswordUtil.computeHash(EncryptedString.createFromClearText(password), salt));

        System.out.println(hash);
        System.out.println(salt);
    }

    /**
     * Reset system encryption settings using the provided user password.
     * Reset cipher/encryption settings in the config files.
     * Output is sent to STDOUT.
     *
     */
    private static void setSystemEncryptionSettings() throws Exception {
        // Overwrite is on unless the no-overwrite flag was given; the flag's null value does not
        // matter because only the key's presence is tested.
        boolean overwrite = !cmdLineProps.noPrefixKeyContains(OPTION_NO_OVERWRITE);
        String userKey = cmdLineProps.noPrefixGet(OPTION_PASSWORD);
        String uuid = cmdLineProps.noPrefixGet(OPTION_ENC_UUID);
        String algorithm = cmdLineProps.noPrefixGet(OPTION_ENC_ALGORITHM);
        // May be null when -keySize is absent; the conversion is left to parseKeySize.
        String keySizeBitStr = cmdLineProps.noPrefixGet(OPTION_ENC_KEYSIZE);
        // algorithm and keySize are optional; only password and uuid are checked.
        checkPasswordPolicy("-password or -uuid is missing", userKey, uuid);

        int keySizeBit = CipherServiceManager.parseKeySize(keySizeBitStr);
        // the tools passwords are decrypted with the old key and re-stored under the new one
        ImmutablePair<String, String> decryptedToolsKSPwdAndTSPwd = KeyStorePasswordUtil.decryptToolsKeyStorePasswords();
        // The key is replaced only after the old tools passwords are in clear text; reversing
        // these steps would decrypt them with the new key.
        CipherServiceManager.setMainEncryptionKey(algorithm, userKey, uuid, keySizeBit, overwrite);
        // Re-encrypts the recovered tools passwords under the new main key.
        KeyStorePasswordUtil.saveToolsKeyStorePwd(decryptedToolsKSPwdAndTSPwd.getLeft(), decryptedToolsKSPwdAndTSPwd.getRight());
        System.out.println(SETTING_SYSTEM_ENCRYPTION_DONE_MSG);
    }

    /**
     * regenerate studio encryption key and re-encrypt the KeyStore/TrustStore property if exists.
     * Output is sent to STDOUT.
     *
     * @throws IOException
     * @throws CompositeSecurityException
     */
    private static void regenerateStudioEncryptionKey() throws IOException, CompositeSecurityException {
        // Re-encryption of existing Studio password properties happens inside this call; its
        // exceptions propagate to startCommand.
        KeyStorePasswordUtil.regenStudioEncryptionKey();
        System.out.println("Encryption key for Studio has been regenerated.");
    }

    /**
     * Check if current KeyStore password in config files.
     * Output is sent to STDOUT.
     *
     */
    public static void verifyStudioKeyStore() {
        try {
            // As in verifyToolsKeyStore, every exception is turned into a printed message.
            boolean isValid = KeyStorePasswordUtil.verifyStudioKeyStore();
            if (isValid) {
                System.out.println("Current KeyStore/TrustStore password is valid.");
            } else {
                System.out.println("Current KeyStore/TrustStore password is not valid.");
            }
        } catch (Exception e) {
            System.out.println("Cannot check Studio KeyStore/TrustStore property.");
        }
    }

    /**
     * Store the new KS/TS passwords given on the command line in the Studio properties.
     * With the no-overwrite option, existing passwords are kept.
     * With the keyStoreChange option, the Studio KeyStore/TrustStore files are updated as well.
     *
     */
    private static void checkStudioKSPwdAndSaveToProperties() throws Exception {
        // Runs before the no-overwrite check, so it takes effect even when the passwords are left
        // unchanged.
        KeyStorePasswordUtil.maintainNoKSPwdInStudioScript();

        Properties props = KeyStorePasswordUtil.readKeyStorePropertiesOrNewOne();
        // Skips the change only when no-overwrite is set and both stored passwords are non-empty;
        // one missing or empty password is enough to proceed.
        if (cmdLineProps.noPrefixKeyContains(OPTION_NO_OVERWRITE) && isKeyStorePasswordExists(props)) {
            System.out.println("Password did not changed because there was existing password and no-overwrite option is enabled.");
        } else {
            String keyStorePassword = cmdLineProps.noPrefixGet(OPTION_KS_PASSWORD);
            String trustStorePassword = cmdLineProps.noPrefixGet(OPTION_TS_PASSWORD);
            // Validated only on this branch, so a skipped change needs no passwords on the command
            // line.
            checkPasswordPolicy("-keyStorePassword or -trustStorePassword is missing", keyStorePassword, trustStorePassword);
            // The KeyStore files are written before the properties; if this throws, the properties
            // keep the old passwords.
            if (cmdLineProps.noPrefixKeyContains(OPTION_KEYSTORE_CHANGE))
                KeyStorePasswordUtil.saveStudioKeyStoreFile(keyStorePassword, trustStorePassword);
            // save keystore/trustore file first before save password properties
            KeyStorePasswordUtil.saveStudioKSPwdToProperties(keyStorePassword, trustStorePassword);
            System.out.println("Encrypted KeyStore/TrustStore password for Studio is stored successfully.");
        }
    }

    /**
     * Checks each value in the given order and throws on the first failure: null gives
     * nullErrorMsg, fewer than 6 characters gives the length message. With ("abcdefg", null) the
     * second value throws nullErrorMsg; an empty list passes.
     */
    private static void checkPasswordPolicy(String nullErrorMsg, String... passwordList) {
        for (String password : passwordList) {
            if (password == null) {
                throw new IllegalArgumentException(nullErrorMsg);
            }
            if (password.length() < 6) {
                throw new IllegalArgumentException("New password must be at least 6 characters");
            }
        }
    }

    private static boolean isKeyStorePasswordExists(Properties props) {
        // True only when both the keyStorePassword and trustStorePassword properties are present
        // and non-empty; a null Properties counts as none.
        return props != null
                && props.getProperty("javax.net.ssl.keyStorePassword") != null && !props.getProperty("javax.net.ssl.keyStorePassword").isEmpty()
                && props.getProperty("javax.net.ssl.trustStorePassword") != null && !props.getProperty("javax.net.ssl.trustStorePassword").isEmpty();
    }

    /**
     * validate the argument for conflict
     */
    private static void validateArgs() {
        // numCommands counts tokens while command keeps only the last one, so "-systemEncryption
        // -userPasswordHash" has a command but a count of 2 and is rejected.
        if (numCommands == 0 || command == null) {
            println("Error: missing command.");
            // Always throws, so execution never reaches command.execute after an error.
            printUsageAndThrowException();
        } else if (numCommands > 1) {
            println("Error: more than one command was specified.");
            printUsageAndThrowException();
        }
    }

    private static void showMenu() {
        Story.runEncryptionUtilStory(runMode);
    }

    private static void printUsageAndThrowException() {
        // The message carries the usage line and help hint; startCommand's catch prints it.
        throw new IllegalArgumentException(getUsageText() + "\nRun " + execName + " -help for detailed usage information.");
    }


    private static String getUsageText() {
        return "Usage: " + execName + " command [options]\n";
    }

    private static void help() {
        // Builds the full help text, which is printed in one call at the end.
        StringBuilder usage = new StringBuilder(getUsageText());
        String lineSep = System.getProperty("line.separator");
        boolean isCISMode = runMode == RunMode.CIS;

        usage.append(lineSep).append(lineSep).append("COMMANDS").append(lineSep);
        // The same helper serves commands and options; it picks the name column width by comparing
        // the map reference.
        appendUsagesToHelp(usage, commandMap, isCISMode, lineSep);

        usage.append(lineSep).append(lineSep).append("OPTIONS").append(lineSep);
        appendUsagesToHelp(usage, optionMap, isCISMode, lineSep);

        usage.append(lineSep).append(lineSep).append("EXAMPLES").append(lineSep).append(lineSep);
        // Below are CLI mode exclusive examples
        if (isCISMode) {
            appendWithWrap(usage, "Change Studio KeyStore/TrustStore password properties:", lineSep, 2);
            usage.append(lineSep);
            appendWithWrap(usage, execName + " -studioKeyStore -keyStorePassword somepassword -trustStorePassword somepassword", lineSep, 4);
            usage.append(lineSep);

            appendWithWrap(usage, "Change Studio KeyStore/TrustStore password properties and Studio Java keystore files:", lineSep, 2);
            usage.append(lineSep);
            appendWithWrap(usage, execName + " -studioKeyStore -keyStorePassword somepassword -trustStorePassword somepassword -keyStoreChange", lineSep, 4);
            usage.append(lineSep);

            appendWithWrap(usage, "Verify KeyStore/TrustStore files for Studio:", lineSep, 2);
            usage.append(lineSep);
            appendWithWrap(usage, execName + " -studioKeyStoreVerify", lineSep, 4);
            usage.append(lineSep);

            appendWithWrap(usage, "Regenerate the encryption key for Studio:", lineSep, 2);
            usage.append(lineSep);
            appendWithWrap(usage, execName + " -studioGenKey", lineSep, 4);
            usage.append(lineSep);
        }

        // below are common to BD / CLI mode

        appendWithWrap(usage, "Reset system encryption settings:", lineSep, 2);
        usage.append(lineSep);
        appendWithWrap(usage, execName + " -systemEncryption -password myEncryptionPassword -uuid 870bf0ad-50d6-4396-82c6-a1381cfb3556", lineSep, 4);
        usage.append(lineSep);

        appendWithWrap(usage, "Reset system encryption settings with AES-256:", lineSep, 2);
        usage.append(lineSep);
        appendWithWrap(usage, execName + " -systemEncryption -algorithm AES -password myEncryptionPassword -uuid 870bf0ad-50d6-4396-82c6-a1381cfb3556 -keySize 256", lineSep, 4);
        usage.append(lineSep);

        // Below are CLI mode exclusive examples
        if (isCISMode) {
            appendWithWrap(usage, "Change KeyStore/TrustStore password properties for command-line utilities:", lineSep, 2);
            usage.append(lineSep);
            appendWithWrap(usage, execName + " -toolsKeyStore -keyStorePassword somepassword -trustStorePassword somepassword", lineSep, 4);
            usage.append(lineSep);

            appendWithWrap(usage, "Change KeyStore/TrustStore password properties and Java keystore files:", lineSep, 2);
            usage.append(lineSep);
            appendWithWrap(usage, execName + " -toolsKeyStore -keyStorePassword somepassword -trustStorePassword somepassword -keyStoreChange", lineSep, 4);
            appendWithWrap(usage, "(For changing configurations safely, you will need to stop the server. Do not use this unless you know precisely.)", lineSep, 4);
            usage.append(lineSep);

            appendWithWrap(usage, "Verify KeyStore/TrustStore files for command-line utilities:", lineSep, 2);
            usage.append(lineSep);
            appendWithWrap(usage, execName + " -toolsKeyStoreVerify", lineSep, 4);
            usage.append(lineSep);
        }

        // below are common to BD / CLI mode

        appendWithWrap(usage, "Hiding sensitive parameters using option file:", lineSep, 2);
        usage.append(lineSep);
        appendWithWrap(usage, execName + " -toolsKeyStore -optfile sample.txt", lineSep, 4);
        appendWithWrap(usage, "* Example of the sample.txt file:", lineSep, 4);
        appendWithWrap(usage, " -keyStorePassword somepassword -trustStorePassword somepassword", lineSep, 4);
        usage.append(lineSep);

        appendWithWrap(usage, "(This option is to prevent retrieving the command history by attackers)", lineSep, 4);
        usage.append(lineSep);
        System.out.println(usage.toString());
        // Makes startCommand skip validation and execution after help is shown.
        quit = true;
    }

    /**
     * Set by loadArgumentHandlers and read only by appendUsagesToHelp; they are 0 until handlers
     * load.
     */
    private static int maxCommandLength;
    private static int maxOptionLength;

    private static void appendWithWrap(StringBuilder usage, String text, String lineSep, int descIndentLength) {
        // The wrap width shrinks with the indent: 76 for an indent of 2, 74 for an indent of 4.
        String[] desc = Cmd.wordWrap(text, 76
                - descIndentLength + 2);
        char[] descIndent = new char[descIndentLength];
        Arrays.fill(descIndent, ' ');
        // The first wrapped line gets the indent; later ones get two extra spaces so they sit
        // under the first line's text.
        usage.append(descIndent).append(desc[0]).append(lineSep);
        for (int i = 1; i < desc.length; i++) {
            usage.append(descIndent).append("  ").append(desc[i]).append(lineSep);
        }
    }

    private static void appendUsagesToHelp(StringBuilder usage, ArgumentMap<String, ?> map, boolean isCISMode, String lineSep) {
        int maxNameLength = 0;
        // Identity comparison picks the width; any map other than commandMap or optionMap gets 0.
        if (map == commandMap) {
            maxNameLength = maxCommandLength;
        } else if (map == optionMap) {
            maxNameLength = maxOptionLength;
        }
        // Example in CIS mode for commands: maxNameLength 20 gives descStartPos 24, a wrap width
        // of 52, and 23 spaces before each continuation line.
        int descStartPos = maxNameLength + 4;
        char[] descIndent = new char[descStartPos - 1];
        Arrays.fill(descIndent, ' ');
        // Iterates the help entries, not the map, so order follows addHelpDescription and names
        // without a description are left out.
        Iterator i = helpDescriptionMap.keySet().iterator();
        while (i.hasNext()) {
            // The dash is added because ArgumentMap.containsKey strips a leading character before
            // lookup.
            String name = "-" + i.next();
            if (map.containsKey(name)) {
                // below commands are CLI mode only
                if (isCISMode || !name.toLowerCase().startsWith("-studio")) {
                    usage.append(lineSep);
                    // The description is fetched by the undashed name, the key it was stored
                    // under.
                    String[] desc = Cmd.wordWrap(helpDescriptionMap.get(name.substring(1)), 76 - descStartPos);
                    usage.append("  ").append(Cmd.wordPad(name, maxNameLength)).append(" ").append(desc[0]).append(lineSep);
                    for (int j = 1; j < desc.length; j++) {
                        usage.append(descIndent).append(desc[j]).append(lineSep);
                    }
                }
            }
        }
    }

    private static void parseArgs(String[] args) {
        // Arguments are scanned left to right; an option's value is consumed with it, so it is
        // never read as a command or an unknown token.
        int lastArg = args.length - 1;
        for (int i = 0; i < args.length; i++) {
            // -help or -h stops parsing at once; tokens after it are ignored and quit is set by
            // help.
            if ((args[i].equalsIgnoreCase("-help")) || (args[i].equalsIgnoreCase("-h"))) {
                help();
                break;
            }
            if (isCommand(args[i])) {
                // A later command replaces an earlier one, but each is counted so validateArgs can
                // reject more than one.
                command = commandMap.get(args[i]);
                numCommands++;
            } else if (isOptionParameter(args[i])) {
                // The key keeps its dash here; put strips it and upper-cases it, so noPrefixGet
                // finds it by the plain option name.
                cmdLineProps.put(args[i], getArgumentValue(args, i, lastArg));
                // A non-null value came from the next token, so i is advanced past it; flags store
                // null and consume nothing.
                if (cmdLineProps.get(args[i]) != null) {
                    i++;
                }
            } else {
                // Tokens starting with encryption_util are skipped silently; anything else
                // unrecognized, including a bare value without an option, ends parsing with a
                // usage error.
                if (!args[i].startsWith("encryption_util")) {
                    println("Unknown option: " + args[i]);
                    printUsageAndThrowException();
                    break;
                }
            }
        }
    }

    private static String getArgumentValue(String[] args, int i, int lastArg) {
        // if false then arg expects no value
        if (optionMap.get(args[i]) == Boolean.FALSE) return null;
        // A value option at the end, or followed by another dash token, is an error; e.g.
        // "-password -uuid x" reports a missing argument to -password, so a value that itself
        // starts with a dash cannot be given.
        if (i == lastArg || args[i + 1].startsWith("-")) {
            missingArgumentError(args[i]);
            // Throws, so the index past the end below is never read.
            printUsageAndThrowException();
        }
        return args[i + 1];
    }

    private static boolean isCommand(String arg) {
        // Only tokens beginning with '-' can be commands or options; null and empty strings count
        // as values.
        if (isArgumentValue(arg)) return false;
        return commandMap.containsKey(arg);
    }

    private static boolean isArgumentValue(String arg) {
        if ((arg != null) && (arg.length() >= 1) && (arg.charAt(0) == '-')) {
            return false;
        }
        return true;
    }

    private static boolean isOptionParameter(String arg) {
        if (isArgumentValue(arg)) return false;
        return optionMap.containsKey(arg);
    }

    private static void println(String s) {
        System.out.println(s);
    }

    private static void missingArgumentError(String arg) {
        final String msg = "Missing argument to: " + arg;
        System.out.println(msg);
    }

    /**
     * Get message for throwable
     *
     * @param ex the throwable
     * @return its message, or a generic text when it has none
     */
    private static String getThrowableMessage(Throwable ex) {
        String msg = ex.getMessage();
        // Exceptions without a message, such as a bare NullPointerException, print a generic text
        // instead of "null".
        if (msg == null) return "Internal error.";
        return msg;
    }

    //encrypt and put keyStorePassword and trustStorePassword in the server configuration on their corresponding places
    public static void setKeyStorePwdConfigs(final String keyStorePassword, final String trustStorePassword) throws Exception {
        // Loads the server configuration from the conf.install.dir and apps.install.dir system
        // properties before writing; the passwords are then stored encrypted at the two restart
        // paths.
        NewConfig.init(new NewServerConfig(null), true, System.getProperty("conf.install.dir"), System.getProperty("apps.install.dir"));
        EncryptedString encryptedKsPwd = EncryptedString.createFromClearText(keyStorePassword);
        EncryptedString encryptedTsPwd = EncryptedString.createFromClearText(trustStorePassword);
        NewConfig.setPasswordString("/server/communications/keystorePasswordOnServerRestart", encryptedKsPwd, null);
        NewConfig.setPasswordString("/server/communications/truststorePasswordOnServerRestart", encryptedTsPwd, null);
    }

    /**
     * HashMap with case-insensitive keys: put, get and containsKey take dashed command-line tokens
     * and drop their first character, while the noPrefix methods take names without a dash. Both
     * upper-case, so "-keyStorePassword" put here is found by noPrefixGet("keyStorePassword").
     */
    private static class ArgumentMap<K extends String, V> extends HashMap<K, V> {

        public V get(Object key) {
            return super.get(getNormalKey((String) key));
        }

        public boolean containsKey(Object key) {
            return super.containsKey(getNormalKey((String) key));
        }

        public V put(K key, V value) {
            return super.put((K) getNormalKey(key), value);
        }

        private String getNormalKey(String arg) {
            // Requires a non-empty string, since substring(1) of an empty one throws; callers pass
            // only tokens or names that start with a dash.
            return arg.toUpperCase().substring(1);
        }

        boolean noPrefixKeyContains(Object key) {
            // Tests the key, not the value, so flags stored with null count as present.
            return super.containsKey(((String) key).toUpperCase());
        }

        V noPrefixGet(Object key) {
            return super.get(((String) key).toUpperCase());
        }

        V noPrefixPut(K key, V value) {
            return super.put((K) key.toUpperCase(), value);
        }
    }

    /**
     * One per command; execute may throw any exception, which startCommand reports.
     */
    private interface Executor {
        void execute() throws Exception;
    }

    private static void registerBasicServices() {
        // A stub IdentityService: every method returns null or 0 or does nothing, so no security
        // context is ever set while the tool runs.
        ServiceRegistry.registerSingleton(IdentityService.class, new IdentityService() {
            public SecurityContext setContext(SecurityContext sc) throws CompositeRuntimeException { return null;}
            public SecurityContext beginContext(Subject subject) throws CompositeRuntimeException { return null;  }
            public SecurityContext beginContext(int userId) throws CompositeRuntimeException { return null;  }
            public AutoSecurityContext startContext(int userId) throws CompositeRuntimeException { return null;  }
            public SecurityContext getCurrentContext() throws CompositeRuntimeException { return null;  }
            public void clearCurrentContext() throws CompositeRuntimeException { }
            public int getUserIdInContext() throws CompositeRuntimeException { return 0; }
        });
    }


}
