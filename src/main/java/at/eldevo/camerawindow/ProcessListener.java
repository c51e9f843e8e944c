package at.eldevo.camerawindow;

/**
 * Interface for retrieving feed back from processes
 */
public interface ProcessListener {

	public void start(int images, int newImages);
	
	public void process(int image);

	public void finish(boolean success, int images);

	public void exception(CameraWindowException e);

}
