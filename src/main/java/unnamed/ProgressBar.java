/*
 * Draws a partial fill scaled by value/max, either by cropping an image from one of four edges or
 * by drawing a colored shape. setValue clamps value to max, and drawContent clamps it to 0..max
 * again before drawing the image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Sprite {
	private long value = 0;
	private long max = 1;
	private byte direction = 0;  // 左到右

	public final void setValue(long value) {
		if (value > max)  value = max;
		this.value = value;
	}

	public final void setMax(long max) {this.max = max;	}
	public final void setDirection(byte direction) {this.direction = direction;	}

	public final void drawContent(Graphics g) {
		if (getImage() != null) {
			int startX = 0, startY = 0, width = 0, height = 0;

			if (value < 0) value = 0;
			if (value > max)  value = max;

			if (direction == 0/*left to right*/)  // 由左到右填充
			{
				startX = startY = 0;
				// Width is the image width times value over max in long arithmetic. For example, a
				// 100-pixel image with value 30 and max 120 gives 25. max is the divisor here, so
				// it must not be zero.
				width = (int) (getImage().getWidth() * value / max);
				height= getImage().getHeight();
			} else if (direction == 1 /*right to left*/)
			{
				// The crop starts at the right so the fill grows leftward: in the example above it
				// begins at x 75 with width 25.
				startX = (int) (getImage().getWidth() - getImage().getWidth() * value / max);
				startY = 0;
				width = (int) (getImage().getWidth() * value / max);
				height = getImage().getHeight();
			} else if (direction == 2 /*bottom to top*/)
			{
				startX = 0;
				startY = (int) (getImage().getHeight() - getImage().getHeight() * value / max);

				width = getImage().getWidth();
				height =(int) (getImage().getHeight() * value / max);
			} else // 由上到下填充
			{
				// Any direction other than 0, 1 or 2 fills from the top down.
				startX = startY = 0;
				width = getImage().getWidth();
				height=(int) (getImage().getHeight() * value / max);
			}

			g.drawRegion(getImage(), startX, startY, width, height, getShape(),
					getX() + startX, getY() + startY, Graphics.LEFT | Graphics.TOP);
		}
	}

	public final void drawShape(Graphics g) {
		short[] rgb = getFrameIds();

		// The frame ids are read as red, green and blue, and the width is scaled by value/max. A
		// shape outside 0 to 3 draws nothing.
		if (rgb != null) {
			g.setColor(rgb[0], rgb[1], rgb[2]);
			if (getShape() == 0)
				g.fillRect(getX(), getY(), (int) (getWidth() * value / max), getHeight());
			else if (getShape() == 1)
				g.fillRoundRect(getX(), getY(), (int) (getWidth() * value / max), getHeight(), 5, 5);
			else if (getShape() == 2)
				g.drawRect(getX(), getY(), (int) (getWidth() * value / max), getHeight());
			else if (getShape() == 3)
				g.drawRoundRect(getX(), getY(), (int) (getWidth() * value / max), getHeight(), 5, 5);
		}
	}

}
