import app.ui.FormScene;

/**
 * Entry point of the application, logic is located in packages 'app' and
 * subpackages.
 *
 */
public class Main extends FormScene {
	public static int tickCount = 0;
	
	/** Application main function. */
	public static void main(long arg) {
		try {
			FormScene mainScene = new FormScene();
			mainScene.runLoop(arg);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Causes program termination.
	 */
	public static void exit() {
		FormScene.exitApplication();
	}
}
