/*
 * Static process and file helpers for an update: finding the jar a class came from, running a
 * command with a time limit, and closing a module update by promoting the version recorded in its
 * index.xml. None of them keeps state; failures reach the caller as IOException, except an
 * interrupted wait.
 */
package com.fenvetro.jnlp.platform.command;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.concurrent.TimeUnit;

public final class CommandUtils {
    private static final String INDEX_FILE_NAME = "index.xml";
    private static final String CURRENT_ATTRIBUTE = "current";
    private static final String UPDATING_ATTRIBUTE = "updating";

    private CommandUtils() {
    }

    /**
     * The jar, or the classes folder, that the class was loaded from.
     */
    @NotNull
    public static File getJarFile(@NotNull Class<?> type) throws IOException {
        CodeSource codeSource = type.getProtectionDomain().getCodeSource();
        // A class with no code source, such as a class of the JDK's boot loader, has no location
        // to report.
        if (codeSource == null) {
            throw new IOException("Unknown location of " + type.getName());
        }
        try {
            // The URL becomes a URI first, so escaped characters such as %20 are decoded in the
            // file name.
            return new File(codeSource.getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * Tells whether the command ended with status 0 within the timeout; a command that outlasts it
     * is killed.
     */
    public static boolean executeAndWaitProcess(long timeout, @NotNull TimeUnit unit, @NotNull String... command)
            throws IOException, InterruptedException {
        // The child shares this process's console streams, so its messages appear in the same log.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (!process.waitFor(timeout, unit)) {
            // The process is killed and false is returned at once, without waiting for it to die;
            // an interrupt during waitFor propagates instead.
            process.destroyForcibly();
            return false;
        }
        // Any non-zero status counts as failure; for example, exit 3 returns false.
        return process.exitValue() == 0;
    }

    /**
     * Marks the module's update finished in its index.xml: the updating version becomes current.
     */
    public static void finishUpdatingJreUpdaterModule(@NotNull File moduleRoot) throws IOException {
        File indexFile = new File(moduleRoot, INDEX_FILE_NAME);
        try {
            // A missing index.xml makes parse throw an IOException that passes through unchanged,
            // since the catch below does not cover it.
            Document index = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(indexFile);
            Element module = index.getDocumentElement();
            // An index that is already finished, or never was updating, is left byte for byte as
            // it is, with no rewrite.
            if (!module.hasAttribute(UPDATING_ATTRIBUTE)) {
                return;
            }
            // Example: current="1.0" updating="2.0" becomes current="2.0" with updating removed;
            // other attributes and child elements are kept.
            module.setAttribute(CURRENT_ATTRIBUTE, module.getAttribute(UPDATING_ATTRIBUTE));
            module.removeAttribute(UPDATING_ATTRIBUTE);
            // The whole document is written back over the same file.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(index), new StreamResult(indexFile));
        } catch (ParserConfigurationException | SAXException | TransformerException e) {
            // Parser and transformer failures are wrapped, so the caller sees one exception type
            // that names the file.
            throw new IOException("Broken " + indexFile + ": " + e.getMessage(), e);
        }
    }
}
