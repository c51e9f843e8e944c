package at.eldevo.camerawindow;

/**
 * Interface for retrieving feed back from processes
 */
public interface ProcessListener {

	public void start(int code, int progress);
	
	public void process(int progress);

	public void finish(boolean success, int progress);

	public void exception(CameraWindowException e);

}
