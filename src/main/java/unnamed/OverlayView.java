/*
 * Sprite subclass that keeps a second frame image beside the primary one. Slot 0 of frameIds goes
 * to loadImage and any higher slot goes to image2, and kinds 1 and 3 fetch image2 right after
 * loading data.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OverlayView extends Sprite {
	private Image image2;
	public final void advance(int dt) {
		// Only kind 5 does work here: it forces frameIndex to 0 and advances that layer by dt.
		switch (getKind()) {
		case 1:
		case 3:
			break;
		case 5:
			frameIndex = 0;
			this.getLayer(frameIndex).advance(dt);
			break;
		default:
			break;
		}
	}
	
	public final boolean loadData(short[] data) {
		if (!super.loadData(data)) {
			return false;
		}
		if (getKind() == 1 || getKind() == 3) {
			loadImage2(frameIds[1]);
		}
		return true;
	}
	
	public final void setFrame(int slot, int frameId) {
		// frameId is narrowed to short when stored.
		frameIds[slot] = (short) frameId;
		if (slot > 0) {
			loadImage2(frameIds[slot]);
		} else {
			loadImage(frameIds[slot]);
		}
	}
	
	private void loadImage2(int frameId) {
		this.image2 = null;
		this.image2 = SpriteManager.getInstance().getFrame(frameId);
	}
	protected final void drawText(Graphics graphics) {
		super.drawText(graphics);
	}
	protected final void drawContent(Graphics graphics) {
		super.drawContent(graphics);
	}
	protected final void drawShape(Graphics graphics) {
		super.drawShape(graphics);
	}
}
