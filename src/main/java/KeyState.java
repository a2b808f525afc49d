import java.util.Vector;

import javax.microedition.lcdui.Canvas;

class KeyState {
	Vector events;
	public KeyState(Canvas canvas) {
		events = new Vector(4);
	}

	int pressedKeys;
	int heldKeys;

	public void reset() {
		heldKeys = pressedKeys = 0;
	}

	// Drops the two soft keys (0x60000) and keeps all other bits.
	public void clearSoftKeys() {
		heldKeys &= ~0x60000;
		pressedKeys &= ~0x60000;
	}

	public int getHeldKeys() {
		return heldKeys;
	}
}
