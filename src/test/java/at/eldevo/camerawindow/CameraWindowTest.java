/*
 * Drives the Swing window as a user would: each test clears the package's preference node, opens a
 * new window, reaches its private components by reflection, and changes them or clicks its buttons
 * through the event queue. It then checks the components, the dialogs that appear, the copied
 * files and the saved preferences. Dialogs are found by polling every showing window, because they
 * appear only after a click.
 */
package at.eldevo.camerawindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window, as a user works it; needs a display (xvfb-run). Preferences go to target/prefs (see pom.xml).
 */
public class CameraWindowTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * CameraWindow's own package node, which the window's settings are read from and saved to; it
	 * is cleared before every test so one test's saved settings never reach the next.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(CameraWindow.class);
	private CameraWindow window;

	@Before
	public void clearSettings() throws Exception {
		prefs.clear();
	}

	@After
	public void closeWindow() throws Exception {
		// Runs on the event thread like every other Swing call here; tests that already closed the
		// window still pass through this.
		EventQueue.invokeAndWait(() -> window.dispose());
	}

	private void open() throws Exception {
		// invokeAndWait returns only after the window is built and shown, so window is set before
		// any field is read.
		EventQueue.invokeAndWait(() -> {
			window = new CameraWindow();
			window.setVisible(true);
		});
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		Field field = CameraWindow.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(window);
	}

	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Polls at most 200 times with 50 ms pauses, about 10 seconds, then checks once more so
		// that a condition still false fails the test.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	/** Waits for a dialog of the window that holds a component of the given type, and returns that component. */
	private static <T extends Component> T dialogWith(Class<T> type) throws Exception {
		// A one-element array, because the lambda cannot assign a local variable; the first match
		// found is kept.
		Object[] found = new Object[1];
		waitUntil(() -> {
			for (Window each : Window.getWindows()) {
				if (each.isShowing() && found[0] == null) found[0] = find(each, type);
			}
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	private static Component find(Container container, Class<?> type) {
		for (Component child : container.getComponents()) {
			// Depth-first search in component order: a match is returned as it is, a container is
			// searched further, and any other component is skipped; null means no match.
			Component found = type.isInstance(child) ? child : child instanceof Container ? find((Container) child, type) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void opensWithItsListsAndTheLastSettings() throws Exception {
		// The first file-system root, saved as the last source so the window should select it
		// among the roots it lists.
		String root = File.listRoots()[0].getPath();
		prefs.put("target", "/photos");
		// Preferences hold the chosen indices as strings.
		prefs.put("format", "2");
		prefs.put("folder", "yyyy/MM");
		prefs.put("video_format", "1");
		prefs.put("video_folder", "Clips");
		prefs.put("source", root);

		open();

		assertEquals(ImageListTest.MESSAGES.getString("title"), window.getTitle());
		assertEquals(ImageListTest.MESSAGES.getString("start"), this.<JButton>field("start").getText());
		JComboBox<String> format = field("format");
		JComboBox<String> videoFormat = field("videoFormat");
		JComboBox<String> source = field("source");
		assertEquals(ImageListTest.MESSAGES.getString("format_format"), format.getItemAt(2));
		assertEquals(ImageListTest.MESSAGES.getString("video_format_folder"), videoFormat.getItemAt(2));
		// The source list offers one entry for each file-system root.
		assertEquals(File.listRoots().length, source.getItemCount());
		assertEquals("/photos", this.<JTextField>field("target").getText());
		assertEquals(2, format.getSelectedIndex());
		assertEquals("yyyy/MM", this.<JTextField>field("folder").getText());
		assertEquals(1, videoFormat.getSelectedIndex());
		// With video format 1 selected, the saved "Clips" is not shown; the field stays empty.
		assertEquals("", this.<JTextField>field("videoFolder").getText());
		assertEquals(root, source.getSelectedItem());
	}

	@Test
	public void folderFieldsAreEditableOnlyForTheirChoices() throws Exception {
		open();
		JComboBox<String> format = field("format");
		JComboBox<String> videoFormat = field("videoFormat");
		JTextField folder = field("folder");
		JTextField videoFolder = field("videoFolder");

		// For each of the three choices, the folder field is editable unless the choice is
		// NAMING_DATE, and the video folder only for VIDEO_NAMING_FOLDER; the checks follow
		// invokeAndWait, so the selection listeners have run.
		for (int i = 0; i < 3; i++) {
			int choice = i;
			EventQueue.invokeAndWait(() -> {
				format.setSelectedIndex(choice);
				videoFormat.setSelectedIndex(choice);
			});
			assertEquals(choice != Options.NAMING_DATE, folder.isEditable());
			assertEquals(choice == Options.VIDEO_NAMING_FOLDER, videoFolder.isEditable());
		}
	}

	@Test
	public void chosenFolderBecomesTheTarget() throws Exception {
		File chosen = temp.newFolder("photos");
		open();
		JTextField target = field("target");
		JButton choose = field("targetChoose");
		// The target text sets where the chooser opens, checked below against the temporary root.
		EventQueue.invokeAndWait(() -> target.setText(temp.getRoot().getPath()));

		// Queued with invokeLater rather than invokeAndWait, so the test thread does not wait on
		// the click and can go on to find the chooser.
		EventQueue.invokeLater(choose::doClick);
		JFileChooser chooser = dialogWith(JFileChooser.class);
		assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode());
		assertEquals(temp.getRoot(), chooser.getCurrentDirectory());
		EventQueue.invokeAndWait(() -> {
			chooser.setSelectedFile(chosen);
			chooser.approveSelection();
		});

		// The target field changes some time after approval, so it is polled.
		waitUntil(() -> chosen.getPath().equals(target.getText()));
	}

	@Test
	public void startCopiesTheCardReportsAndSavesTheSettings() throws Exception {
		File card = ImageListTest.makeCard(temp.newFolder("card"));
		File target = new File(temp.getRoot(), "target");
		open();
		JComboBox<String> source = field("source");
		JComboBox<String> format = field("format");
		JComboBox<String> videoFormat = field("videoFormat");
		JTextField folder = field("folder");
		JTextField targetField = field("target");
		EventQueue.invokeAndWait(() -> {
			// The card folder is not a file-system root, so it must be added to the list before it
			// can be selected.
			source.addItem(card.getPath());
			source.setSelectedItem(card.getPath());
			targetField.setText(target.getPath());
			format.setSelectedIndex(Options.NAMING_FOLDER);
			folder.setText("Holiday");
			videoFormat.setSelectedIndex(Options.VIDEO_NAMING_NO);
		});

		EventQueue.invokeAndWait(this.<JButton>field("start")::doClick);
		JOptionPane message = dialogWith(JOptionPane.class);

		// Two copied files: the video is left out by VIDEO_NAMING_NO.
		assertEquals(MessageFormat.format(ImageListTest.MESSAGES.getString("finishedx"), 2), message.getMessage());
		// Clicking the message's first button closes it, after which the window disposes itself.
		EventQueue.invokeAndWait(() -> ((JButton) find(message, JButton.class)).doClick());
		waitUntil(() -> !window.isDisplayable());
		assertEquals(2, new File(target, "Holiday").list().length);
		assertEquals(target.getPath(), prefs.get("target", null));
		assertEquals("Holiday", prefs.get("folder", null));
		assertEquals(card.getPath(), prefs.get("source", null));
	}

	@Test
	public void cancelWithNoCopyClosesTheWindow() throws Exception {
		open();

		EventQueue.invokeAndWait(this.<JButton>field("cancel")::doClick);

		// invokeAndWait returns after the click handler has run, so no polling is needed.
		assertFalse(window.isDisplayable());
	}
}
