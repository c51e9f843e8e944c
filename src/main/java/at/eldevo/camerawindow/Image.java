package at.eldevo.camerawindow;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents an image (actual file name and whether or not it has to be copied).
 */
@SuppressWarnings("all")
public class Image implements Serializable {

	/** File name  */
	private String name;
	
	/** Flag for copy status (non-xml) */
	private transient boolean copy = false;
	
	/** 
	 * Creates an image with the copy flag cleared (also used when reading from XML storage). 
	 */
	public Image(String name) {
		this.name = name;
		copy = false;
	}
	
	/** 
	 * Creates an image with the given copy flag. 
	 */
	public Image(String name, boolean copy) {
		this.name = name;
		this.copy = copy;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean toCopy() {
		return copy;
	}
	
	public void setCopy(boolean copy) {
		this.copy = copy;
	}
	
	/** 
	 * Copies the file, uses the Options to determine target directory (if necessary reads EXIF date from the 
	 * file).
	 * @param source The base directory for the source file name. 
	 * @param target The base directory for the target file name.
	 * @param options The selected options of the user.
	 * @throws CameraWindowException
	 */
	public void copy(String source, String target, Options options) throws CameraWindowException {
		if(!copy) return;
		
		File sourceFile = new File(source, name);
		
		File targetDir = new File(target, getDirectoryName(sourceFile, options));
		if(!targetDir.exists()) {
			if(!targetDir.mkdirs()) throw new CameraWindowException("target_mkdirs_failed");
		}
		else if(!targetDir.isDirectory()) {
			throw new CameraWindowException("target_no_directory");
		}
		
		File targetFile = new File(targetDir, sourceFile.getName());
		if(targetFile.exists()) {
			// Existing target files are not overwritten
			return;
		}
			
		copyFile(sourceFile, targetFile);
		
		copy = false;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj==null)
			return false;
		if(obj instanceof Image)
			return name.equals(((Image)obj).getName());
		return false;
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
	/**
	 * Check if the given file name is an image file.
	 */
	public static boolean isImage(String name) {
		name = name.toLowerCase();
		return name.endsWith(".jpg") || name.endsWith(".jpeg");
	}

	/**
	 * Check if the given file name is a known video file.
	 */
	public static boolean isVideo(String name) {
		name = name.toLowerCase();
		return name.endsWith(".mpg") || name.endsWith(".mpeg")
				|| name.endsWith(".avi") || name.endsWith(".wmv") || name.endsWith(".asf");
	}

	/**
	 * Check if the file is a media file.
	 */
	public static boolean isMedia(String name) {
		return isImage(name) || isVideo(name);
	}
	
	/**
	 * Calculates the actual file directory name depending on the defined Options.
	 */
	private static String getDirectoryName(File file, Options options) throws CameraWindowException {
		boolean video = isVideo(file.getName());
		if(video && options.getVideoNaming()==Options.VIDEO_NAMING_FOLDER) {
			return options.getVideoOption();
		}
		else if(options.getNaming()==Options.NAMING_FOLDER) {
			return options.getOption();
		}
		
		String format;
		if(options.getNaming()==Options.NAMING_DATE) {
			format = Options.DATE_FORMAT;
		}
		else {
			format = options.getOption();
		}
		
		Date date = null;
		if(video) {
			date = new Date(file.lastModified());
		}
		else {
			try {
				Metadata metadata = JpegMetadataReader.readMetadata(file);
				Directory directory = metadata.getDirectory(ExifDirectory.class);
				date = directory.getDate(ExifDirectory.TAG_DATETIME);
			}
			catch (JpegProcessingException ex) {
				throw new CameraWindowException("jpeg_error", file.getPath());
			}
			catch (MetadataException ex) {
				throw new CameraWindowException("metadata_error", file.getPath());
			}
		}
		return new SimpleDateFormat(format).format(date);
	}
	
	private static void copyFile(File source, File target) throws CameraWindowException {
		try(FileChannel sourceChannel = new FileInputStream(source).getChannel();
				FileChannel destinationChannel = new FileOutputStream(target).getChannel()) {
			for(long position = 0; position < sourceChannel.size(); ) {
				// one call moves at most 2 GB
				position += sourceChannel.transferTo(position, sourceChannel.size(), destinationChannel);
			}
		}
		catch(FileNotFoundException ex) {
			throw new CameraWindowException("file_not_found", source.getPath(), target.getPath());
		}
		catch(IOException ex) {
			// a part copy would count as an existing target file next time
			target.delete();
			throw new CameraWindowException("copy_error", source.getPath(), target.getPath());
		}
	}

}
