package at.eldevo.camerawindow;

/**
 * Holds all GUI options.
 */
public class Options {
	/** Use date as folder name */
	public static final int NAMING_DATE = 0;
	/** Given folder  */
	public static final int NAMING_FOLDER = 1;
	/** Given date format */
	public static final int NAMING_FORMAT = 2;
	
	/** Do not save videos */
	public static final int VIDEO_NAMING_NO = 0;
	/** Use the same naming as for images */
	public static final int VIDEO_NAMING_SAME = 1;
	/** Given folder */
	public static final int VIDEO_NAMING_FOLDER = 2;
	
	/** Default Java format */
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	/** Default folder name for videos */
	public static final String VIDEO_FOLDER = "Videos";
	
	private int naming;
	private String option;
	private int videoNaming;
	private String videoOption;
	
	public Options(int naming, String option, int videoNaming, String videoOption) {
		this.naming = naming;
		this.option = option;
		this.videoNaming = videoNaming;
		this.videoOption = videoOption;
	}

	public int getNaming() {
		return naming;
	}
	
	public String getOption() {
		return option;
	}
	
	public int getVideoNaming() {
		return videoNaming;
	}
	
	public String getVideoOption() {
		return videoOption;
	}
}
