/*
 * Builds user-facing exceptions whose message is looked up by key in the Messages resource bundle,
 * with optional arguments filled in through MessageFormat.
 */
package at.eldevo.camerawindow;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Known exception type for the user
 */
public class CameraWindowException extends Exception {

	public CameraWindowException() {
	}

	public CameraWindowException(String key) {
		// An unknown key makes getString throw MissingResourceException, so this exception is
		// never built.
		super(ResourceBundle.getBundle("at/eldevo/camerawindow/resources/Messages").getString(key));
	}

	public CameraWindowException(String key, Object...args) {
		super(MessageFormat.format(ResourceBundle.getBundle("at/eldevo/camerawindow/resources/Messages").getString(key), args));
	}

}
