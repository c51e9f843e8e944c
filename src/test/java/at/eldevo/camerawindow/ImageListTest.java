/*
 * Runs the copy job directly, as the window does: ImageList.check(), then start(), then join(),
 * with a given Options, while a Recorder notes each listener call in order. A card folder with two
 * EXIF-dated JPEGs and one AVI with a set file date is built before every test. Each test then
 * compares the calls heard and the files found under the target. Tests cover the three image
 * naming choices, the video choices, files already present, the record of copied files kept on the
 * card, check errors, failures during the copy, a record that cannot be saved, and abort.
 */
package at.eldevo.camerawindow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Copying, run as CameraWindow.start runs it: Options, ImageList.check(), ImageList.start().
 */
public class ImageListTest {

	/**
	 * Shared with CameraWindowTest, so expected texts follow the message files rather than fixed
	 * strings.
	 */
	static final ResourceBundle MESSAGES = ResourceBundle.getBundle("at/eldevo/camerawindow/resources/Messages");

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File card;
	private File target;

	@Before
	public void makeCard() throws Exception {
		card = makeCard(temp.newFolder("card"));
		// The target is not created here; the copy must make it, and a failed check must leave it
		// absent.
		target = new File(temp.getRoot(), "target");
	}

	/** A stand-in for the memory card: two images with EXIF dates and a video, in DCIM/100TEST. */
	static File makeCard(File card) throws Exception {
		File pictures = new File(card, "DCIM/100TEST");
		pictures.mkdirs();
		jpeg(new File(pictures, "IMG_0001.JPG"), "2026:01:02 10:00:00");
		jpeg(new File(pictures, "IMG_0002.JPG"), "2026:03:04 11:00:00");
		File video = new File(pictures, "MVI_0003.AVI");
		Files.write(video.toPath(), new byte[] {1, 2, 3});
		// Parsed in the JVM's default time zone; the by-date test expects this video in folder
		// 2026-05-06.
		video.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-05-06 12:00").getTime());
		return card;
	}

	/** Writes a small JPEG, with an EXIF DateTime in IFD0 unless date is null. */
	static void jpeg(File file, String date) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8×8 all-black image, written to memory first so the EXIF segment can be spliced in.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
		byte[] image = out.toByteArray();
		if (date != null) {
			// 56 bytes: marker 2, length 2, header 10, 22 bytes of fields and offsets, then the
			// date and its terminating zero; a 19-character date such as "2026:01:02 10:00:00"
			// fills the buffer exactly, and a longer one throws BufferOverflowException.
			ByteBuffer exif = ByteBuffer.allocate(56);
			// The length 54 is the 56 bytes minus the two marker bytes, which the JPEG length
			// field does not count.
			exif.putShort((short) 0xFFE1).putShort((short) 54).put("Exif\0\0MM\0*".getBytes(StandardCharsets.US_ASCII));
			exif.putInt(8).putShort((short) 1).putShort((short) 0x0132).putShort((short) 2).putInt(20).putInt(26).putInt(0);
			exif.put((date + "\0").getBytes(StandardCharsets.US_ASCII));
			out.reset();
			// The new segment goes right after the first two bytes, the JPEG start marker, ahead
			// of everything ImageIO wrote.
			out.write(image, 0, 2);
			out.write(exif.array());
			out.write(image, 2, image.length - 2);
			image = out.toByteArray();
		}
		Files.write(file.toPath(), image);
	}

	/** Records, in order, what the copy tells its listener. */
	static class Recorder implements ProcessListener {
		final List<String> heard = new ArrayList<String>();

		public void start(int images, int newImages) { heard.add("start " + images + " " + newImages); }

		public void process(int image) { heard.add("process " + image); }

		public void finish(boolean success, int images) { heard.add("finish " + success + " " + images); }

		/**
		 * An error is heard as its message alone, between the process and finish entries.
		 */
		public void exception(CameraWindowException e) { heard.add(e.getMessage()); }
	}

	private List<String> copy(File drive, Options options) throws Exception {
		Recorder listener = new Recorder();
		ImageList list = new ImageList(drive.getPath(), target.getPath(), options, listener);
		list.check();
		list.start();
		// join() returns once the copy has finished, so every listener call has been recorded.
		list.join();
		return listener.heard;
	}

	private void assertFiles(File folder, String... names) {
		String[] found = folder.list();
		// Sorted because File.list gives no order; a missing folder makes it null and fails the
		// test.
		Arrays.sort(found);
		assertArrayEquals(names, found);
	}

	@Test
	public void copiesImagesByExifDateAndVideosByFileDate() throws Exception {
		List<String> heard = copy(card, new Options(Options.NAMING_DATE, "", Options.VIDEO_NAMING_SAME, ""));

		// "start 3 3" is three files, all new; files are numbered from 1.
		assertEquals(Arrays.asList("start 3 3", "process 1", "process 2", "process 3", "finish true 3"), heard);
		assertFiles(target, "2026-01-02", "2026-03-04", "2026-05-06");
		assertFiles(new File(target, "2026-01-02"), "IMG_0001.JPG");
		assertFiles(new File(target, "2026-03-04"), "IMG_0002.JPG");
		assertFiles(new File(target, "2026-05-06"), "MVI_0003.AVI");
	}

	@Test
	public void copiesImagesIntoTheGivenFolderAndSkipsVideos() throws Exception {
		List<String> heard = copy(card, new Options(Options.NAMING_FOLDER, "Holiday", Options.VIDEO_NAMING_NO, ""));

		// Skipped videos are not counted: two files, both new.
		assertEquals(Arrays.asList("start 2 2", "process 1", "process 2", "finish true 2"), heard);
		assertFiles(target, "Holiday");
		assertFiles(new File(target, "Holiday"), "IMG_0001.JPG", "IMG_0002.JPG");
	}

	@Test
	public void copiesImagesByDatePatternAndVideosIntoTheVideoFolder() throws Exception {
		copy(card, new Options(Options.NAMING_FORMAT, "yyyy/MM", Options.VIDEO_NAMING_FOLDER, "Clips"));

		// A slash in the date pattern makes nested folders, year then month.
		assertFiles(new File(target, "2026"), "01", "03");
		assertFiles(new File(target, "2026/01"), "IMG_0001.JPG");
		assertFiles(new File(target, "2026/03"), "IMG_0002.JPG");
		assertFiles(new File(target, "Clips"), "MVI_0003.AVI");
	}

	@Test
	public void leavesAFileAlreadyAtTheTarget() throws Exception {
		File old = new File(target, "Holiday/IMG_0001.JPG");
		old.getParentFile().mkdirs();
		// A one-byte file under the name the copy would use; it must stay as it is, while the
		// other image is still copied.
		Files.write(old.toPath(), new byte[] {7});

		copy(card, new Options(Options.NAMING_FOLDER, "Holiday", Options.VIDEO_NAMING_NO, ""));

		assertArrayEquals(new byte[] {7}, Files.readAllBytes(old.toPath()));
		assertTrue(new File(target, "Holiday/IMG_0002.JPG").isFile());
	}

	@Test
	public void secondRunCopiesOnlyTheNewFiles() throws Exception {
		Options options = new Options(Options.NAMING_FOLDER, "Holiday", Options.VIDEO_NAMING_SAME, "");
		copy(card, options);
		jpeg(new File(card, "DCIM/100TEST/IMG_0004.JPG"), "2026:07:08 09:00:00");
		// A fresh target, so only the record kept on the card can explain why just the new image
		// is copied: four files, one new.
		target = new File(temp.getRoot(), "second");

		List<String> heard = copy(card, options);

		assertEquals(Arrays.asList("start 4 1", "process 1", "finish true 1"), heard);
		assertFiles(new File(target, "Holiday"), "IMG_0004.JPG");

		// a list on the card that holds other objects than images is not read
		String image = "<void method=\"add\"><object class=\"at.eldevo.camerawindow.Image\"><string>DCIM/100TEST/IMG_0001.JPG</string></object></void>";
		// The same place the copy keeps its record; the record holds one image entry and a Date,
		// and since all four files count as new on the next run, the whole record is ignored, not
		// only the Date.
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(card, "DCIM\\CAMWMSC/COPYINFO.DAT")))) {
			out.write(("<java version=\"17\" class=\"java.beans.XMLDecoder\"><object class=\"java.util.HashSet\">" + image + "<void method=\"add\"><object class=\"java.util.Date\"/></void></object></java>").getBytes(StandardCharsets.UTF_8));
		}
		target = new File(temp.getRoot(), "third");
		assertEquals("start 4 4", copy(card, options).get(0));
	}

	@Test
	public void checkNamesEachProblemBeforeCopying() throws Exception {
		Options valid = new Options(Options.NAMING_DATE, "", Options.VIDEO_NAMING_NO, "");
		File noDcim = temp.newFolder("empty");
		File dcimFile = temp.newFolder("file");
		new File(dcimFile, "DCIM").createNewFile();
		File targetFile = temp.newFile("target.txt");

		// A folder with no DCIM, a DCIM that is a plain file, an empty target, a target that is a
		// file, and an empty name field for each choice that needs one.
		assertCheckFails("source_not_exists", noDcim, target.getPath(), valid);
		assertCheckFails("source_not_valid", dcimFile, target.getPath(), valid);
		assertCheckFails("target_not_selected", card, "", valid);
		assertCheckFails("target_is_file", card, targetFile.getPath(), valid);
		assertCheckFails("folder_empty", card, target.getPath(), new Options(Options.NAMING_FOLDER, "", Options.VIDEO_NAMING_NO, ""));
		assertCheckFails("format_empty", card, target.getPath(), new Options(Options.NAMING_FORMAT, "", Options.VIDEO_NAMING_NO, ""));
		assertCheckFails("video_folder_empty", card, target.getPath(), new Options(Options.NAMING_DATE, "", Options.VIDEO_NAMING_FOLDER, ""));
		// No failed check creates the target.
		assertFalse(target.exists());
	}

	private void assertCheckFails(String key, File drive, String target, Options options) {
		try {
			new ImageList(drive.getPath(), target, options, new Recorder()).check();
			// The message names the check that did not throw; the AssertionError is not a
			// CameraWindowException, so the catch below does not swallow it.
			fail(key);
		}
		catch (CameraWindowException ex) {
			assertEquals(MESSAGES.getString(key), ex.getMessage());
		}
	}

	@Test
	public void aFailingFileEndsTheCopyWithItsMessage() throws Exception {
		Options byDate = new Options(Options.NAMING_DATE, "", Options.VIDEO_NAMING_NO, "");
		// The image sits directly in DCIM, with no subfolder, and is still found.
		File noDate = new File(temp.newFolder("nodate"), "DCIM/IMG_0009.JPG");
		noDate.getParentFile().mkdirs();
		jpeg(noDate, null);
		// A JPEG without an EXIF date cannot be named by date: the error carries its path and the
		// finish reports zero files.
		assertEquals(Arrays.asList("start 1 1", "process 1", MessageFormat.format(MESSAGES.getString("metadata_error"), noDate.getPath()), "finish false 0"),
				copy(noDate.getParentFile().getParentFile(), byDate));

		File broken = new File(temp.newFolder("broken"), "DCIM/IMG_0010.JPG");
		broken.getParentFile().mkdirs();
		// Bytes that are not a JPEG at all give a different error from a missing date.
		Files.write(broken.toPath(), "no image".getBytes(StandardCharsets.US_ASCII));
		assertEquals(Arrays.asList("start 1 1", "process 1", MessageFormat.format(MESSAGES.getString("jpeg_error"), broken.getPath()), "finish false 0"),
				copy(broken.getParentFile().getParentFile(), byDate));

		target.mkdirs();
		// A plain file where the Holiday folder must go stops the copy at the first image.
		new File(target, "Holiday").createNewFile();
		assertEquals(Arrays.asList("start 2 2", "process 1", MESSAGES.getString("target_no_directory"), "finish false 0"),
				copy(card, new Options(Options.NAMING_FOLDER, "Holiday", Options.VIDEO_NAMING_NO, "")));
	}

	@Test
	public void aListThatCannotBeSavedEndsTheCopyWithItsMessage() throws Exception {
		// A directory where the record file is written makes saving fail after both images are
		// copied, so the finish reports two files but no success.
		new File(new File(card, "DCIM\\CAMWMSC"), "COPYINFO.DAT").mkdirs();

		List<String> heard = copy(card, new Options(Options.NAMING_FOLDER, "Holiday", Options.VIDEO_NAMING_NO, ""));

		assertEquals(Arrays.asList("start 2 2", "process 1", "process 2", MESSAGES.getString("save_error"), "finish false 2"), heard);
	}

	@Test
	public void abortStopsAfterTheCurrentFile() throws Exception {
		Recorder listener = new Recorder();
		ImageList list = new ImageList(card.getPath(), target.getPath(), new Options(Options.NAMING_FOLDER, "Holiday", Options.VIDEO_NAMING_SAME, ""), listener);
		list.check();
		// Abort is called before start, yet the first file is still copied; the job then stops
		// with the abort message and reports one file.
		list.abort();
		list.start();
		list.join();

		assertEquals(Arrays.asList("start 3 3", "process 1", MESSAGES.getString("abort"), "finish false 1"), listener.heard);
		assertEquals(1, new File(target, "Holiday").list().length);
	}
}
