package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OverlayView extends Sprite {
	private Image image2;
	public final void advance(int j) {
		switch (getType()) {
		case 1:
		case 3:
			break;
		case 5:
			frameIndex = 0;
			this.getLayer((int) frameIndex).advance(j);
			break;
		default:
			break;
		}
	}
	
	public final boolean loadData(short[] data) {
		if (!super.loadData(data)) {
			return false;
		}
		if (getType() == 1 || getType() == 3) {
			scroll(frameIds[1]);
		}
		return true;
	}
	
	public final void setFrame(int layerIdx, int frameId) {
		frameIds[layerIdx] = (short) frameId;
		if (layerIdx > 0) {
			scroll(frameIds[layerIdx]);
		} else {
			loadImage(frameIds[layerIdx]);
		}
	}
	
	private void scroll(int i) {
		this.image2 = null;
		this.image2 = SpriteManager.getInstance().getFrame(i);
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
