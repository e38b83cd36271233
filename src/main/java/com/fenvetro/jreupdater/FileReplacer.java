/*
 * Runs as a separate program that swaps in a new bundled JRE and finishes an update, given two
 * path arguments: the updater root holding the update JARs, and the JRE directory to replace. Both
 * paths are checked against the application root before anything else. It then shows a progress
 * window, removes any leftover backup JRE, and on Mac extracts the new JRE beside the old one and
 * swaps them by renaming. After that it updates the installer files, finishes the module's index,
 * updates the launcher and restarts the application. Every failing step goes through logError,
 * which exits the process, so each step runs only if all earlier ones succeeded.
 */
package com.fenvetro.jreupdater;

import com.fenvetro.jnlp.CurrentModuleUtils;
import com.fenvetro.jnlp.LauncherFrame;
import com.fenvetro.jnlp.errorhandler.ErrorMessageProvider;
import com.fenvetro.jnlp.errorhandler.LauncherUncaughtExceptionHandler;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.platform.command.PlatformNameBuilder;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.updater.LauncherUpdater;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.SanitizeUtil;
import com.fenvetro.suit.ui.UpdaterFrameManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

public class FileReplacer {
    private static final String UPDATING_INSTALLED_VERSION = "Updating installed version...";
    /**
     * Stays null until replaceFile creates the window, so messages logged earlier (for example
     * during argument validation) go only to the logger.
     */
    private LauncherFrame launcherFrame;
    /**
     * Index 0 is the updater root searched for JARs by prefix; index 1 is the JRE directory to
     * replace.
     */
    private String[] args;

    protected FileReplacer(String[] args) {
        validateArgs(args);
        this.args = args;
    }

    private void replaceFile() {
        log(String.format("Current JRE is %s", System.getProperty("java.home")));

        // Register JRE on Windows
        if (Platform.getInstance().getOsType() == OsType.WINDOWS) {
            // This runs before any file is touched; Install4jWinRegistry catches and logs its own
            // failures, so registration problems never stop the replacement.
            Install4jWinRegistry.registerCurrentJre();
        }

        launcherFrame = new LauncherFrame();
        launcherFrame.hideButtonsAndDenyClose();
        launcherFrame.setTitleLabelText(UPDATING_INSTALLED_VERSION);
        // show the module version
        UpdaterFrameManager.getInstance().setBuildInfoLabelText("Jreupdater " + getVersion());

        // Backup and new JRE sit in the target's parent directory, so each rename stays within one
        // directory; e.g. parent /opt/app and folder name "jre" give /opt/app/backup.jre and
        // /opt/app/new.jre.
        File installationUpdaterRoot = new File(args[0]);
        File targetJre = new File(args[1]);
        String jreFolderName = Platform.getInstance().getCommandHelper().getJreFolderName();
        File backupJre = new File(targetJre.getParent(), "backup." + jreFolderName);
        File newJre = new File(targetJre.getParent(), "new." + jreFolderName);

        // clean backup, if it exists
        if (backupJre.exists()) {
            log("Removing backup jre");
            boolean deleted = false;
            // Up to 10 attempts one second apart; Thread.interrupted() also ends the loop early
            // and clears the interrupt flag as it checks.
            for (int i = 0; i < 10 && !Thread.interrupted(); i++) {
                if (IOUtils.deleteDirectory(backupJre)) {
                    deleted = true;
                    break;
                } else {
                    try {
                        launcherFrame.addMessage("Failed to delete backup jre, retry");
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
            if (!deleted) {
                logError("Error while removing old jre", null);
                return;
            }
        }

        // the JRE directory is replaced on Mac only
        if (Platform.getInstance().getOsType() == OsType.MAC) {
            log("OS is Mac, start to replacing JRE");
            try {
                Platform platform = Platform.getInstance();
                // The prefix encodes OS, JRE architecture and bitness; whichever file
                // findFileWithPrefix returns from the updater root is used as the JRE archive.
                String jreJarPrefix = PlatformNameBuilder.create()
                        .os(platform.getOsType()).arch(platform.getJREArch())
                        .bitness(platform.getJREBitness()).build();
                Optional<Path> optionalFile = Platform.findFileWithPrefix(installationUpdaterRoot, jreJarPrefix);
                if (!optionalFile.isPresent()) {
                    throw new IOException(String.format("Can't find JAR with JRE in %s", installationUpdaterRoot));
                }
                File newJreFile = optionalFile.get().toFile();

                log("Unzip jre file: " + newJreFile.getAbsolutePath());
                // Extraction goes into the new.<name> directory before the installed JRE is
                // touched, so a failed unzip exits with the current JRE still in place.
                platform.extractJre(newJreFile, newJre);
            } catch (IOException e) {
                logError("Error while unzip: " + e.getMessage(), e);
                return;
            }

            // rename old jre to backup
            if (targetJre.exists()) {
                boolean renamed = false;
                // Same retry policy as the backup deletion: 10 attempts, one second apart.
                for (int i = 0; i < 10 && !Thread.interrupted(); i++) {
                    log("renaming " + targetJre.getPath() + " to " + backupJre.getPath());
                    renamed = targetJre.renameTo(backupJre);
                    if (renamed) {
                        break;
                    } else {
                        try {
                            launcherFrame.addMessage("Failed to rename old jre to backup, retry");
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                }
                if (!renamed) {
                    logError("Error while renaming old jre to backup", null);
                    return;
                }
                log("Old jre renamed");
            } else {
                log("No old jre");
            }

            // rename new jre to main
            {
                boolean renamed = false;
                // Shorter 250 ms pauses here, so at most about 2.5 seconds of retries.
                for (int i = 0; i < 10 && !Thread.interrupted(); i++) {
                    log("renaming " + newJre.getPath() + " to " + targetJre.getPath());
                    renamed = newJre.renameTo(targetJre);
                    if (renamed) {
                        break;
                    } else {
                        try {
                            launcherFrame.addMessage("Failed to rename new jre to main, retry");
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                }
                if (!renamed) {
                    // Put the old JRE back, so the application can still start.
                    backupJre.renameTo(targetJre);
                    logError("Error while renaming new jre to main", null);
                    return;
                }
                log("New jre renamed");
            }
        } else if (Platform.getInstance().getOsType() == OsType.WINDOWS) {
            log("OS is Windows, replacing JRE is not needed");
        }

        // update install4j files
        try {
            // A missing installer-files JAR only skips this step, while any exception from the
            // update ends the run through logError.
            String install4jFilesPrefix = "install4j_" + Platform.getInstance().getOsType().getShortOsName();
            Optional<Path> optionalFile = Platform.findFileWithPrefix(installationUpdaterRoot, install4jFilesPrefix);
            if (optionalFile.isPresent()) {
                File i4jFilesJar = optionalFile.get().toFile();
                log("Update install4j files");
                Platform.getInstance().updateInstall4JFiles(i4jFilesJar);
            } else {
                log("Updating install4j files skipped");
            }
        } catch (Exception e) {
            logError("Error while updating installation files: " + e.getMessage(), e);
            return;
        }

        // update index.xml for jreupdater module
        try {
            log("Updating index.xml");
            // The module root is two levels above the JAR holding InstallationUpdater: for
            // a/b/c.jar it is directory a.
            File jreUpdaterModuleRoot = CommandUtils.getJarFile(InstallationUpdater.class).getParentFile().getParentFile();
            CommandUtils.finishUpdatingJreUpdaterModule(jreUpdaterModuleRoot);
        } catch (IOException e) {
            logError("Error while updating index.xml: " + e.getMessage(), e);
            return;
        }

        // update launcher
        log("Updating launcher");

        // A failure here also goes through logError, which exits, so the restart below is reached
        // only when every step succeeded.
        try {
            new LauncherUpdater().update();
        } catch (Exception e) {
            logError("Error while updating launcher: " + e.getMessage(), e);
        }

        // restart application
        log("Restarting application");
        Platform.getInstance().restartApplication(new String[0]);
    }

    protected void validateArgs(String[] args) {
        // With fewer than two arguments logError exits before args[0] or args[1] would be indexed.
        if (args.length < 2) {
            logError("Internal error: wrong args count", null);
        }
        verifyFilename(args[0]);
        verifyFilename(args[1]);
    }

    private void verifyFilename(String filename) {
        SanitizeUtil.ensureSafeFilePath(
                filename,
                Platform.getInstance().getOsType(),
                PlatformAppInfo.getApplicationRoot().toPath().toString()
        );
    }

    private static void setDockImage() {
        Platform.getInstance().setDefaultTosIcon();
    }

    /**
     * Returns the name of the directory holding this class's JAR, e.g. "1.4" for .../1.4/x.jar, or
     * null on an IOException, a missing JAR or no parent; a null shows as "Jreupdater null" in the
     * label.
     */
    private static String getVersion() {
        File jarFile;
        try {
            jarFile = CommandUtils.getJarFile(FileReplacer.class);
        } catch (IOException ignored) {
            return null;
        }
        if (jarFile != null) {
            jarFile = jarFile.getParentFile();
            if (jarFile == null) {
                return null;
            }
            return jarFile.getName();
        }
        return null;
    }

    public static void main(String[] args) {
        setDockImage();
        // The module and uncaught-exception handler are set up before the replacer is constructed,
        // so they are already in place while the arguments are validated.
        CurrentModuleUtils.setCurrentModule(UIModule.JREUPDATER);
        LauncherUncaughtExceptionHandler.install();

        FileReplacer fileReplacer = new FileReplacer(args);
        fileReplacer.replaceFile();
    }

    private void log(String message) {
        if (launcherFrame != null) {
            launcherFrame.addMessage(message);
        }
        getLogger().out("FileReplacer: " + message);
    }

    /**
     * Never returns normally: after showing the error it ends the JVM with status 1, which makes
     * the return statements after its calls unreachable in practice; e may be null.
     */
    private void logError(String message, Exception e) {
        if (launcherFrame != null) {
            launcherFrame.addMessage(message);
        }
        getLogger().out("FileReplacer: " + message, e);
        ErrorMessageProvider.showJreUpdateError();
        System.exit(1);
    }

    private static Logger getLogger() {
        return Logger.getInstance("jreupdater");
    }
}
