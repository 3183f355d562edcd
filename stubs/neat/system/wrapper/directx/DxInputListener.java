// Stand-in for the DirectX host's input callback interface.
package neat.system.wrapper.directx;

import java.util.EventListener;

public interface DxInputListener extends EventListener {

	void dxEventHappened(DxInputEvent e);
}
