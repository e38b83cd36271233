/*
 * Answers platform questions from system properties and the environment: the OS type, fixed once
 * when the class loads, and the JRE's architecture and bitness. It also carries out the file and
 * process steps of an update: unpacking a JRE jar or install4j files under the application root,
 * starting FileReplacer in a new JVM, and restarting the application through its launcher before
 * exiting. The application root and the bundled JRE folder come from PlatformAppInfo and
 * CommandHelper. The FileReplacer JVM reuses this JVM's java binary, class path and install4j
 * properties, so it works on the same installation.
 */
package com.fenvetro.jnlp.platform;

import com.fenvetro.jnlp.platform.command.CommandHelper;
import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jreupdater.FileReplacer;
import org.jetbrains.annotations.NotNull;

import javax.imageio.ImageIO;
import java.awt.Taskbar;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The operating system that os.name names, and what is done differently on it.
 */
public class Platform {
    /**
     * Built at class load, so the OS type is decided once; a later change to os.name does not
     * alter it.
     */
    private static final Platform INSTANCE = new Platform(detectOsType());
    /**
     * Forwarded to the FileReplacer JVM when set, so its application root and restart target match
     * this process.
     */
    private static final String[] PASSED_PROPERTIES = {"install4j.appDir", "exe4j.moduleName"};
    private final OsType osType;
    private final CommandHelper commandHelper = new CommandHelper();

    private Platform(@NotNull OsType osType) {
        this.osType = osType;
    }

    @NotNull
    public static Platform getInstance() {
        return INSTANCE;
    }

    @NotNull
    private static OsType detectOsType() {
        String osName = System.getProperty("os.name");
        // Only the prefix counts: "Windows 10" gives WINDOWS, "Mac OS X" gives MAC, and anything
        // else, such as "FreeBSD", falls back to LINUX.
        if (osName.startsWith("Windows")) {
            return OsType.WINDOWS;
        }
        return osName.startsWith("Mac") ? OsType.MAC : OsType.LINUX;
    }

    @NotNull
    public OsType getOsType() {
        return osType;
    }

    @NotNull
    public CommandHelper getCommandHelper() {
        return commandHelper;
    }

    @NotNull
    public String getJREArch() {
        return System.getProperty("os.arch");
    }

    @NotNull
    public PlatformBitness getJREBitness() {
        // Only the exact value "64" gives X64; "32", any other value or an absent property gives
        // X32.
        return "64".equals(System.getProperty("sun.arch.data.model")) ? PlatformBitness.X64 : PlatformBitness.X32;
    }

    /**
     * A 32-bit JRE on 64-bit Windows still sees a 64-bit OS through PROCESSOR_ARCHITEW6432.
     */
    @NotNull
    public PlatformBitness getOSBitness() {
        // Outside Windows the variable is not consulted, so the OS bitness there is the JRE's own.
        boolean wow64 = osType == OsType.WINDOWS && System.getenv("PROCESSOR_ARCHITEW6432") != null;
        return wow64 ? PlatformBitness.X64 : getJREBitness();
    }

    /**
     * A regular file in the folder whose name starts with the prefix.
     */
    @NotNull
    public static Optional<Path> findFileWithPrefix(@NotNull File folder, @NotNull String prefix) throws IOException {
        // Files.list gives no order, so with two matches, such as jre-a.jar and jre-b.jar for
        // prefix "jre-", either may be returned. No match gives an empty Optional, and a missing
        // folder throws. The try closes the listing's directory handle.
        try (Stream<Path> files = Files.list(folder.toPath())) {
            return files.filter(file -> Files.isRegularFile(file) && file.getFileName().toString().startsWith(prefix))
                    .findFirst();
        }
    }

    /**
     * Unzips the JRE jar into the new folder; zip entries carry no permissions, so the files of its
     * bin folders are made executable.
     */
    public void extractJre(@NotNull File jreJar, @NotNull File newJre) throws IOException {
        IOUtils.unzip(jreJar, newJre);
        try (Stream<Path> files = Files.walk(newJre.toPath())) {
            // Only direct children of a folder named bin count, at any depth: jre/bin/java and
            // jre/lib/x/bin/tool both become executable, but jre/bin/sub/file does not. The result
            // of setExecutable is not checked.
            files.filter(file -> Files.isRegularFile(file) && file.getParent().getFileName().toString().equals("bin"))
                    .forEach(file -> file.toFile().setExecutable(true));
        }
    }

    public void updateInstall4JFiles(@NotNull File install4jFilesJar) throws IOException {
        // Entries overwrite files of the same path under the application root; files not in the
        // jar are left as they are.
        IOUtils.unzip(install4jFilesJar, PlatformAppInfo.getApplicationRoot());
    }

    /**
     * Starts FileReplacer in a new JVM from this JVM's class path and does not wait for it.
     */
    public void updateInstallation(@NotNull File installationUpdaterRoot) throws IOException {
        List<String> command = new ArrayList<>();
        // Uses the same java binary as this JVM, so the child has the same architecture and
        // version.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // Install4jWinRegistry reads a private field of the JDK's file attributes.
        command.add("--add-opens=java.base/sun.nio.fs=ALL-UNNAMED");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        // A property that is not set is left out rather than passed empty.
        for (String property : PASSED_PROPERTIES) {
            if (System.getProperty(property) != null) {
                command.add("-D" + property + "=" + System.getProperty(property));
            }
        }
        command.add(FileReplacer.class.getName());
        // FileReplacer takes two arguments in this order: the updater folder, then the bundled JRE
        // folder.
        command.add(installationUpdaterRoot.getAbsolutePath());
        command.add(commandHelper.getBundledJreRoot().getAbsolutePath());
        Logger.getInstance().out("Platform: starting " + command);
        // inheritIO sends the child's output to this process's streams, so it lands in the same
        // log; the child is not waited for.
        new ProcessBuilder(command).inheritIO().start();
    }

    /**
     * Starts the launcher that exe4j.moduleName names, then exits this JVM.
     */
    public void restartApplication(@NotNull String[] args) {
        // exe4j.moduleName must be set; a null value makes new File throw a NullPointerException
        // before anything starts.
        String launcher = System.getProperty("exe4j.moduleName");
        List<String> command = new ArrayList<>();
        // A directory launcher, such as a macOS app bundle, is started with open -n so that a new
        // instance runs, with the arguments after --args; a plain executable is run directly with
        // the same arguments.
        if (new File(launcher).isDirectory()) {
            command.addAll(Arrays.asList("open", "-n", launcher, "--args"));
        } else {
            command.add(launcher);
        }
        command.addAll(Arrays.asList(args));
        try {
            new ProcessBuilder(command).inheritIO().start();
        } catch (IOException e) {
            Logger.getInstance().out("Platform: cannot restart the application", e);
            // A failed start exits with 1, so the line below is reached only after the launcher
            // started; this JVM then exits 0 without waiting for it.
            System.exit(1);
        }
        System.exit(0);
    }

    public void setDefaultTosIcon() {
        // Where the taskbar or its icon feature is absent, this does nothing.
        if (!Taskbar.isTaskbarSupported() || !Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
            return;
        }
        try {
            Taskbar.getTaskbar().setIconImage(ImageIO.read(Platform.class.getResource("/tos-icon.png")));
        } catch (IOException e) {
            // Uses the logger named platform rather than the module one, so this path works even
            // before a current module is set.
            Logger.getInstance("platform").out("Platform: cannot set the dock icon", e);
        }
    }
}
