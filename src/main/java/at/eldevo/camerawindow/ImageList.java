package at.eldevo.camerawindow;

import java.beans.DefaultPersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Copy operation.
 */
@SuppressWarnings("all")
public class ImageList extends Thread {

	/** Set of all old files (last copy) */
	private Set<Image> oldImages = new HashSet<Image>();
	/** Set of all new files (current copy) */
	private Set<Image> newImages = new HashSet<Image>();
	
	/** Source drive */
	private String drive;
	/** Target */
	private String target;
	/** Selected options */
	private Options options;
	/** Callback */
	private ProcessListener listener;
	/** Abort copying */
	private volatile boolean abort;
	
	/** Folder for camera images */
	private static final String PICDIR = "DCIM";
	/** Folder for configuration file */
	private static final String DATADIR = "DCIM\\CAMWMSC";
	/** Configuration file name */
	private static final String DATAFILE = "COPYINFO.DAT";
	/** Elements and attributes the configuration file may hold, as the XML encoder writes a set of images */
	private static final Set<String> DATATAGS = new HashSet<String>(Arrays.asList("java version", "java class=java.beans.XMLDecoder",
			"object class=java.util.HashSet", "object class=" + Image.class.getName(), "void method=add", "string"));

	public ImageList(String drive, String target, Options options, ProcessListener listener) {
		this.drive = drive;
		this.target = target;
		this.options = options;
		this.listener = listener;
		abort = false;
	}

	/**
	 * Validate the given parameters.
	 * @throws CameraWindowException
	 */
	public void check() throws CameraWindowException {
		File sourceDir = new File(drive, PICDIR);
		if (!sourceDir.exists()) {
			throw new CameraWindowException("source_not_exists");
		}
		if (!sourceDir.isDirectory()) {
			throw new CameraWindowException("source_not_valid");
		}
		if (target.length() == 0) {
			throw new CameraWindowException("target_not_selected");
		}
		File targetDir = new File(target);
		if (targetDir.isFile()) {
			throw new CameraWindowException("target_is_file");
		}
		if (options.getNaming() == Options.NAMING_FOLDER && options.getOption().isEmpty()) {
			throw new CameraWindowException("folder_empty");
		}
		if (options.getNaming() == Options.NAMING_FORMAT && options.getOption().isEmpty()) {
			throw new CameraWindowException("format_empty");
		}
		if (options.getVideoNaming() == Options.VIDEO_NAMING_FOLDER && options.getVideoOption().isEmpty()) {
			throw new CameraWindowException("video_folder_empty");
		}
	}

	/**
	 * This method does the actual files copy.
	 */
	@Override
	public void run() {
		boolean success = false;
		int imagesCopied = 0;
		try {
			read();
			
			addFiles(PICDIR);
			
			int numberNew = 0;
			for(Image image : newImages) {
				if(image.toCopy()) {
					numberNew++;
				}
			}
			
			if(listener!=null) {
				listener.start(newImages.size(), numberNew);
			}
			
			int number = 1;	
			for(Image image : newImages) {
				if(image.toCopy()) {
					if(listener!=null) {
						listener.process(number++);
					}
					image.copy(drive, target, options);
					if(!image.toCopy()) {
						imagesCopied++;
					}
					if(abort) {
						throw new CameraWindowException("abort");
					}
				}
			}
			
			save();
						
			success = true;
		}
		catch(CameraWindowException ex) {
			if(listener!=null) {
				listener.exception(ex);
			}
		}
		finally {
			if(listener!=null) {
				listener.finish(success, imagesCopied);
			}
		}		
	}
	
	/** Abort copying after the current image has been copied */
	public void abort() {
		abort = true;
	}
	
	/**
	 * Read configuration file from the source directory. This is a zipped XML file saved with Java XML
	 * encoder, containing all {@link Image} objects of the last run. A file holding anything else is ignored.
	 * @throws CameraWindowException
	 */
	@SuppressWarnings("unchecked")
	private void read() throws CameraWindowException {
		File dir = new File(drive, DATADIR);
		if(!dir.exists()) {
			return;
		}
		
		XMLDecoder decoder = null;
		try(InputStream file = new FileInputStream(new File(dir, DATAFILE)); InputStream in = new GZIPInputStream(new BufferedInputStream(file))) {
			byte[] data = in.readAllBytes();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(new ByteArrayInputStream(data), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					boolean known = attributes.getLength() > 0 || DATATAGS.contains(qName);
					for(int i = 0; i < attributes.getLength(); i++) {
						String name = qName + " " + attributes.getQName(i);
						known &= DATATAGS.contains(name.equals("java version") ? name : name + "=" + attributes.getValue(i));
					}
					if(!known) {
						throw new SAXException(qName);
					}
				}
			});
			decoder = new XMLDecoder(new ByteArrayInputStream(data));
			oldImages = (HashSet<Image>)decoder.readObject();
		}
		catch(FileNotFoundException ex) {
			// This may be the first run
		}
		catch(IOException ex) {
			// ignore
		}
		catch(SAXException | ParserConfigurationException ex) {
			// not a list of images: ignore
		}
		finally {
			if(decoder!=null) {
				decoder.close();
			}
		}
	}

	/**
	 * Write configuration file to the source directory. This is a zipped XML file saved with Java XML
	 * encoder, containing all {@link Image} objects of this run.
	 * @throws CameraWindowException
	 */
	private void save() throws CameraWindowException {
		File dir = new File(drive, DATADIR);
		if(!dir.exists()) {
			if(!dir.mkdirs()) {
				throw new CameraWindowException("source_not_exists");
			}
		}

		XMLEncoder encoder = null;
		try {
			encoder = new XMLEncoder(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dir, DATAFILE)))));
			encoder.setPersistenceDelegate(Image.class, new DefaultPersistenceDelegate(new String[] {"name"}));
			encoder.writeObject(newImages);
		}
		catch(FileNotFoundException ex) {
			throw new CameraWindowException("save_error");
		}
		catch(IOException ex) {
			throw new CameraWindowException("save_error");
		}
		finally {
			if(encoder!=null) {
				encoder.close();
			}
		}
	}
	
	/**
	 * @return the total number of images
	 */
	public int getImages() {
		return newImages.size();
	}
	
	/**
	 * @return the number of not copied images
	 */
	public int getNewImages() {
		int no = 0;
		for(Image image : newImages) {
			if(image.toCopy()) {
				no++;
			}
		}
		return no;
	}
	
	/**
	 * Recursively scans a directory for new media files. The result is stored in a list of images 
	 * (image name and information whether the image is already copied).
	 * @param dir The actual directory name (recursively calculated).
	 * @throws CameraWindowException
	 */
	private void addFiles(String dir) throws CameraWindowException {
		File folder = new File(drive, dir);
		File[] files = folder.listFiles();
		for(File file : files) {
			if(file.isDirectory()) {
				addFiles(dir+File.separator+file.getName());
			}
			if(file.isFile()) {
				String name = file.getName();
				if(!Image.isImage(name) && (!Image.isVideo(name) || options.getVideoNaming()==Options.VIDEO_NAMING_NO)) {
					continue;
				}
				
				Image image = new Image(dir+File.separator+name);
				image.setCopy(!oldImages.contains(image));
				newImages.add(image);
			}
		}
	}
}
