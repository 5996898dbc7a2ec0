/*
 * Drives the window that ControlPanel.main opens, with preferences preset, a local HTTP server as
 * endpoint, and print jobs expected as files in a temporary folder. All tests share that one
 * window and the saved preferences, so they run in name order. Apply saves a printer and folder,
 * Clear then empties the node, and the later tests rely on that state. find walks the component
 * tree, and click presses buttons by their text and returns the red label's text.
 */
package com.quadenor.swing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quadenor.services.printing.PrnPrintServiceTest;
import com.quadenor.stubs.StubPrinter;
import com.quadenor.stubs.VendorServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** The "Printer Settings" tab's jobs, through the window that ControlPanel.main builds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControlPanelTest {

    @ClassRule
    public static TemporaryFolder    tmp   = new TemporaryFolder();

    /**
     * User-root preferences persist between runs, so the tests read and reset this node directly.
     */
    private static final Preferences prefs = Preferences.userRoot().node("quadenor.ui.prefs");

    private static HttpServer        vendor;

    private static JFrame            frame;

    private static File              printed;

    @BeforeClass
    public static void openWindow() throws Exception {
        vendor = VendorServer.start(0, "stubs/templates");
        String endpoint = "http://localhost:" + vendor.getAddress().getPort() + "/";
        System.setProperty("unicommerce.endpoint", endpoint);
        printed = tmp.newFolder("printed");
        System.setProperty("stub.printer.dir", printed.getPath());
        // as an earlier validation leaves them
        prefs.clear();
        prefs.put("LicenseKey", "KEY");
        prefs.put("QuadenorEndpoint", endpoint);
        // main shows the window asynchronously, so the loop polls all frames for up to ten seconds
        // for the visible one with the panel's title.
        ControlPanel.main(new String[0]);
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                if ("Quadenor Printing Control Panel".equals(f.getTitle()) && f.isVisible()) {
                    frame = (JFrame) f;
                }
            }
        }
        assertNotNull(frame);
    }

    @AfterClass
    public static void stopVendor() {
        vendor.stop(0);
    }

    /**
     * Depth-first, in component order; a matching container is listed before the matches inside
     * it.
     */
    private static <T extends Component> List<T> find(Container parent, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /**
     * The read-only field is used as the folder path and the editable one as the license key; the
     * first field of the wanted kind is returned.
     */
    private static JTextField field(boolean editable) {
        for (JTextField field : find(frame, JTextField.class)) {
            if (field.isEditable() == editable) {
                return field;
            }
        }
        throw new AssertionError("no text field");
    }

    /**
     * Clicks every button with that text on the event thread and waits for it; an empty returned
     * string means the red label shows no error.
     */
    private static String click(String text) throws Exception {
        for (JButton button : find(frame, JButton.class)) {
            if (text.equals(button.getText())) {
                SwingUtilities.invokeAndWait(button::doClick);
            }
        }
        for (JLabel label : find(frame, JLabel.class)) {
            if (Color.RED.equals(label.getForeground())) {
                return label.getText();
            }
        }
        throw new AssertionError("no error label");
    }

    @Test
    public void applyNeedsAFolderThenSavesItAndWatchesIt() throws Exception {
        File folder = tmp.newFolder("downloads");
        SwingUtilities.invokeAndWait(() -> field(false).setText(""));
        assertEquals("Please select a directory", click("Apply"));

        SwingUtilities.invokeAndWait(() -> {
            find(frame, JComboBox.class).get(0).setSelectedItem(StubPrinter.NAME);
            field(false).setText(folder.getPath());
        });
        // With a printer and a folder set, Apply shows no error and saves both under these keys.
        assertEquals("", click("Apply"));
        assertEquals(StubPrinter.NAME, prefs.get("PrinterName", null));
        assertEquals(folder.getPath(), prefs.get("DirectoryPath", null));

        JTextArea console = find(frame, JTextArea.class).get(0);
        // The panel's console shows the service's output; waiting for the Watching line keeps the
        // drop below from being missed.
        for (int i = 0; i < 100 && !console.getText().contains("Watching: " + folder); i++) {
            Thread.sleep(100);
        }
        PrnPrintServiceTest.dropLabels(folder, "KEY");
        assertEquals(1, PrnPrintServiceTest.await(folder, ".dat").length);
        assertEquals(1, printed.listFiles().length);
    }

    @Test
    public void clearEmptiesTheFolderAndTheSavedPreferences() throws Exception {
        // Putting a key first makes the check below prove that Clear removes saved preferences,
        // not merely that none existed.
        prefs.put("DirectoryPath", tmp.getRoot().getPath());
        SwingUtilities.invokeAndWait(() -> field(false).setText(tmp.getRoot().getPath()));
        click("Clear");
        assertEquals("", field(false).getText());
        assertEquals(0, prefs.keys().length);
    }

    @Test
    public void iconifyingWithoutATrayKeepsTheWindow() throws Exception {
        // Xvfb has no system tray
        SwingUtilities.invokeAndWait(() -> {
            // An iconify followed by a restore, after which the frame must still be visible.
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_STATE_CHANGED, Frame.NORMAL, Frame.ICONIFIED));
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_STATE_CHANGED, Frame.ICONIFIED, Frame.NORMAL));
        });
        assertTrue(frame.isVisible());
    }

    @Test
    public void secondStartShowsTheDialogAndNoWindow() throws Exception {
        // Started again in the same JVM while the first window is open; a dialog is expected and
        // no new visible frame.
        ControlPanel.main(new String[0]);
        JDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isVisible()) {
                    dialog = (JDialog) window;
                }
            }
        }
        assertEquals("An Instance of this app is already running.", find(dialog, JOptionPane.class).get(0).getMessage());
        // Dispose runs later on the event thread; the empty invokeAndWait returns only after it,
        // so the frames are checked once the dialog is gone.
        SwingUtilities.invokeLater(dialog::dispose);
        SwingUtilities.invokeAndWait(() -> {
        });
        for (Frame other : Frame.getFrames()) {
            assertTrue(other == frame || !other.isVisible());
        }
    }

    @Test
    public void validateNeedsAKeyThatTheStandInRefuses() throws Exception {
        // After the Clear test no key is saved, so saved is null, and a refused key must leave it
        // so.
        String saved = prefs.get("LicenseKey", null);
        SwingUtilities.invokeAndWait(() -> field(true).setText(""));
        assertEquals("Please add your license key", click("Validate"));
        SwingUtilities.invokeAndWait(() -> field(true).setText("SOME-KEY"));
        // The local server answers every validation with valid false, so any key is refused.
        assertEquals("Invalid License Key", click("Validate"));
        assertEquals(saved, prefs.get("LicenseKey", null));
    }
}
