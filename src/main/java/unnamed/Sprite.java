package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Actor {
    public static byte MODE_NONE = 0;
    public static byte MODE_SCROLL = 1;
    public static byte MODE_BOUNCE = 2;
    public static byte MODE_STILL = 3;
    private static byte MODE_LOOP = 4;
    private byte mode;
    protected int frameTick;
    protected int frameDuration;
    protected byte scrollStep = 5;
    protected short[] frameIds;
    protected byte frameIndex;
    private String text;
    private int color;
    private Image image;
    private byte loopFlag;
    private byte kind;
    private byte shape;
    private int alignFlags;
    private short offsetX2;
    private short offsetY2;
    private short textX;
    private short textY;
    private String glyphs;
    private byte drawKind;
    private ControlPanel[] layers;
    private int textWidth;

    public Sprite() {
    }

    public final void render(Graphics g) {
        if (!this.getVisible()) {
            return;
        }

        switch (kind) {
            case 0:
                this.drawText(g);
                break;
            case 1:
                this.drawContent(g);
                break;
            case 2:
                this.drawShape(g);
                break;
            case 3:
                this.drawContent(g);
                this.drawText(g);
                break;
            case 4:
                this.drawShape(g);
                this.drawText(g);
                break;
            case 5:
                 {
                    if (this.layers[this.frameIndex] != null) {
                        this.layers[this.frameIndex].drawAll(g);
                    }
                }
                break;
            default:
        }
    }

    public void advance(int dt) {
        if (!this.getVisible()) {
            return;
        }

        switch (kind) {
            case 0:
                this.scroll(dt);
                return;
            case 1:
            case 3:
                if (loopFlag == 0) {
                    if (frameIds[1] != -1) {
                        frameTick += dt;
                        if (frameTick >= frameDuration) {
                            frameTick = 0;
                            ++frameIndex;
                            if (frameIndex >= frameIds.length || frameIds[frameIndex] == -1) {
                                if (mode == MODE_BOUNCE) {
                                    --frameIndex;
                                } else {
                                    frameIndex = 0;
                                }
                            }

                            this.loadImage(frameIds[frameIndex]);
                        }
                    }
                }

                this.scroll(dt);
            default:
                break;
            case 4:
                break;
            case 5:
                if (loopFlag != 0 || layers[1] == null) {
                    break;
                }

                frameTick += dt;
                if (frameTick >= frameDuration) {
                    frameTick = 0;
                    ++frameIndex;
                    if (frameIndex < layers.length && layers[frameIndex] != null) {
                        break;
                    }

                    if (mode == MODE_BOUNCE) {
                        --frameIndex;
                        break;
                    }

                    frameIndex = 0;
                    break;
                }
        }
    }

    public boolean loadData(short[] data) {
        int i = 1;
        setVisible(true);
        this.frameDuration = 300;
        this.loopFlag = (byte) data[i++];
        this.kind = (byte) data[i++];
        short hAlign;
        hAlign = data[i++];
        int horizontal;
        switch (hAlign)
        {
            case 0:
                horizontal = 4;
                break;

            case 1:
                horizontal = 1;
                break;

            case 2:
                horizontal = 8;
                break;

            default:
                horizontal = 4;
                break;
        }
        short vAlign;
        vAlign = data[i++];
        int vertical;
        switch (vAlign)
        {
            case 0:
                vertical = 16;
                break;

            case 1:
                vertical = 2;
                break;

            case 2:
                vertical = 32;
                break;

            default:
                vertical = 16;
                break;
        }
        this.alignFlags = horizontal | vertical;
        this.offsetX2 = data[i++];
        this.offsetY2 = data[i++];
        this.setOffsetX(data[i++]);
        this.setOffsetY(data[i++]);
        short shapeCode = data[i++];
        this.shape = (byte) shapeCode;
        this.frameIds = new short[3];
        // data[i] holds the text id, the three entries after it the frame ids
        switch (kind) {
            case 0:
                this.setText(getString(data[i]));
                break;
            case 1:
                this.frameIds[0] = data[i + 1];
                this.frameIds[1] = data[i + 2];
                this.frameIds[2] = data[i + 3];
                this.frameIndex = 0;
                this.loadImage(frameIds[frameIndex]);
                break;
            case 2:
                this.setFrameIds(data[i + 1], data[i + 2], data[i + 3]);
                break;
            case 3:
                this.frameIds[0] = data[i + 1];
                this.frameIds[1] = data[i + 2];
                this.frameIds[2] = data[i + 3];
                this.frameIndex = 0;
                this.loadImage(frameIds[frameIndex]);
                this.setText(getString(data[i]));
                break;
            case 4:
                this.setFrameIds(data[i + 1], data[i + 2], data[i + 3]);
                this.setText(getString(data[i]));
                break;
            case 5:
                this.layers = new ControlPanel[3];

                for (int layerIndex = 0; layerIndex < layers.length; ++layerIndex) {
                    if (data[i + 1 + layerIndex] != -1) {
                        String strWidgetID = "g" + data[i + 1 + layerIndex];
                        if (this.shape == 0) {
                            this.layers[layerIndex] = SpriteManager.getInstance().getWidget(strWidgetID);
                        }

                        if (this.layers[layerIndex] == null) {
                            this.layers[layerIndex] = new ControlPanel();
                            TableLoader loader = TableLoader.getInstance();
                            if (loader.load(paths[5] + strWidgetID, "2d")) {
                                short[][] wgtData = loader.get2dTable();
                                this.layers[layerIndex].setParent(this);
                                if (this.layers[layerIndex].buildControls(wgtData, this.getOffsetX(), this.getOffsetY())) {
                                    this.layers[layerIndex].setVisible(true);
                                }

                                loader.reset();
                            }

                            if (this.shape == 0) {
                                SpriteManager.getInstance().addWidget(strWidgetID, this.layers[layerIndex]);
                            }
                        }
                    }
                }
                break;
            default:
                return false;
        }

        return true;
    }

    public final void reset() {
        this.frameTick = 0;
        this.frameIndex = 0;
    }

    public final boolean isFinished() {
        boolean ok = false;
        if (frameIndex >= frameIds.length - 1 || frameIds[frameIndex] == -1) {
            ok = true;
        }

        return ok;
    }

    public final ControlPanel getLayer(int level) {
        return this.layers[level];
    }

    public final byte getType() {
        return this.kind;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final byte getMode() {
        return this.mode;
    }

    public final void resetFrameDuration(int fd) {
        this.frameDuration = fd;
    }

    public final byte getShape() {
        return this.shape;
    }

    public final void setColor(int col) {
        this.color = col;
    }

    public void setText(String text) {
        this.text = text;
        this.textY = (short)(this.height + (this.getOffsetY() - getFont().getHeight() >> 1));
        if (this.kind != 0 || this.shape == 1) {
            this.textX = (short)(this.width + (this.getOffsetX() - getFont().stringWidth(this.text) >> 1));
        } else if (this.shape == 0) {
            this.textX = (short)this.width;
        } else {
            this.textX = (short)(this.width + this.getOffsetX() - getFont().stringWidth(this.text));
        }

    }

    public final void setScrollText(String text) {
        if (!text.equals(this.text)) {
            mode = MODE_SCROLL;
            setText(text);
            textWidth = measureText(text);
            textX = (short)(getWidth2() + getOffsetX() >> 1);
        }
    }

    public final void setStaticText(String text) {
        if (!text.equals(this.text) || this.isScrolledOut()) {
            this.mode = MODE_LOOP;
            this.setText(text);
            this.textWidth = measureText(text);
            this.textX = (short)(this.getWidth2() + this.getOffsetX() >> 1);
        }
    }

    protected final void loadImage(int imgId) {
        this.drawKind = 0;
        this.image = null;
        this.image = SpriteManager.getInstance().getFrame(imgId);
    }

    public void setFrame(int frameIndex, int frameId) {
        frameIds[frameIndex] = (short) frameId;
        loadImage(frameIds[this.frameIndex]);
    }

    public final void setImage(Image image) {
        this.drawKind = 0;
        this.image = null;
        this.image = image;
    }

    public final void setGlyphs(int imgId, String glyphs, int gw, int gh) {
        this.drawKind = 1;
        this.image = null;
        this.image = SpriteManager.getInstance().getFrame(imgId);
        this.glyphs = glyphs;
        this.setOffsetX((short)gw);
        this.setOffsetY((short)gh);
    }

    private void setFrameIds(short f0, short f1, short f2) {
        frameIds[0] = f0;
        frameIds[1] = f1;
        frameIds[2] = f2;
    }

    public final int getColor() {
        return this.color;
    }

    public final String getText() {
        return this.text;
    }

    public final Image getImage() {
        return this.image;
    }

    public final short[] getFrameIds() {
        return this.frameIds;
    }

    public final void setOffsetX(short ox) {
        super.setOffsetX(ox);
        if ((alignFlags & 4) != 0) {
            this.width = (short)(this.getParent().getWidth2() + this.offsetX2);
        } else if ((alignFlags & 1) != 0) {
            this.width = (short)(this.getParent().getWidth2() + (this.getParent().getOffsetX() - this.getOffsetX() >> 1) + this.offsetX2);
        } else if ((alignFlags & 8) != 0) {
            this.width = (short)(this.getParent().getWidth2() + (this.getParent().getOffsetX() - this.getOffsetX()) + this.offsetX2);
        }

    }

    public final void setOffsetY(short oy) {
        super.setOffsetY(oy);
        if ((alignFlags & 16) != 0) {
            this.height = (short)(this.getParent().getHeight2() + this.offsetY2);
        } else if ((alignFlags & 2) != 0) {
            this.height = (short)(this.getParent().getHeight2() + (this.getParent().getOffsetY() - this.getOffsetY() >> 1) + this.offsetY2);
        } else if ((alignFlags & 32) != 0) {
            this.height = (short)(this.getParent().getHeight2() + (this.getParent().getOffsetY() - this.getOffsetY()) + this.offsetY2);
        }

    }

    public final void setX(short x) {
        int delta;
        if (kind == 5) {
            delta = x - width;

            for (int j = 0; j < layers.length; ++j) {
                if (layers[j] != null) {
                    int index;
                    for (index = 0; index < layers[j].getTypeCount(0); ++index) {
                        layers[j].getControl("st" + index).width += delta;
                        layers[j].getControl("st" + index).textX += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(1); ++index) {
                        layers[j].getControl("bt" + index).width += delta;
                        layers[j].getControl("bt" + index).textX += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(2); ++index) {
                        layers[j].getControl("ta" + index).width += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(3); ++index) {
                        layers[j].getControl("gu" + index).width += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(4); ++index) {
                        layers[j].getControl("sb" + index).width += delta;
                    }
                }
            }
        }

        this.width = x;
    }

    public final void setY(short y) {
        int delta;
        if (kind == 5) {
            delta = y - height;

            for (int j = 0; j < layers.length; ++j) {
                if (layers[j] != null) {
                    int index;
                    for (index = 0; index < layers[j].getTypeCount(0); ++index) {
                        layers[j].getControl("st" + index).height += delta;
                        layers[j].getControl("st" + index).textY += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(1); ++index) {
                        layers[j].getControl("bt" + index).height += delta;
                        layers[j].getControl("bt" + index).textY += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(2); ++index) {
                        layers[j].getControl("ta" + index).height += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(3); ++index) {
                        layers[j].getControl("gu" + index).height += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(4); ++index) {
                        layers[j].getControl("sb" + index).height += delta;
                    }
                }
            }
        }

        this.height = y;
    }

    protected void drawText(Graphics g) {
        g.setColor(this.color);
        if (this.text != null)
            g.drawString(this.text, this.textX, this.textY,
                    Graphics.LEFT | Graphics.TOP);
    }

    protected void drawContent(Graphics g) {
        int w = 0;
        int h = 0;
        int n_w;
        int n_h;
        int i;
        int j;
        if (this.drawKind == 0) {
            if (this.image != null) {

                //画实际图片
                if (shape < 4) {
                    w = getOffsetX() > image.getWidth() ? image.getWidth()
                            : getOffsetX();
                    h = getOffsetY() > image.getHeight() ? image.getHeight()
                            : getOffsetY();

                    n_h = getOffsetY() / h;
                    n_w = getOffsetX() / w;
                } else {
                    h = getOffsetX() > image.getHeight() ? image.getHeight()
                            : getOffsetX();
                    w = getOffsetY() > image.getWidth() ? image.getWidth()
                            : getOffsetY();

                    n_h = getOffsetY() / w;
                    n_w = getOffsetX() / h;
                }

                w = w > image.getWidth() ? image.getWidth() : w;
                h = h > image.getHeight() ? image.getHeight() : h;

                for (i = 0; i < n_h; i++) {
                    for (j = 0; j < n_w; j++) {
                        g.drawRegion(image, 0, 0, w, h, shape,
                                getWidth2() + j * w, getHeight2() + i * h,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }

            }
        } else if (this.drawKind == 1) {

            // Glyph strip: digits 0-9 first, then '/', '-', '>', '+', ',', '.'
            if ((alignFlags & 4) != 0) {
                for (i = 0; i < this.glyphs.length(); ++i) {
                    char ch = this.glyphs.charAt(i);

                    if (ch >= 48 && ch <= 57) {
                       g.drawRegion(this.image,(ch - 48) * this.getOffsetX(),0,this.getOffsetX(),this.getOffsetY(),0,this.getWidth2()+  i*this.getOffsetX(),this.getHeight2(),Graphics.LEFT | Graphics.TOP);
                    } else {
                         switch (ch) {
                    case ' ':
                         break;
                    case '/':
                                        g.drawRegion(this.image, 10 * this.getOffsetX(), 0, this.getOffsetX(), this.getOffsetY(), 0, this.getWidth2() + i * this.getOffsetX(), this.getHeight2(), Graphics.LEFT | Graphics.TOP);
                         break;
                    case '>':
                         g.drawRegion(this.image, 12 * this.getOffsetX(), 0, this.getOffsetX(), this.getOffsetY(), 0, this.getWidth2() + i * this.getOffsetX(), this.getHeight2(), Graphics.LEFT | Graphics.TOP);
                         break;
                    case ',':
                         g.drawRegion(this.image, 14 * this.getOffsetX(), 0, this.getOffsetX(), this.getOffsetY(), 0, this.getWidth2() + i * this.getOffsetX(), this.getHeight2(), Graphics.LEFT | Graphics.TOP);
                         break;
                    case '.':
                         g.drawRegion(this.image, 15 * this.getOffsetX(), 0, this.getOffsetX(), this.getOffsetY(), 0, this.getWidth2() + i * this.getOffsetX(), this.getHeight2(), Graphics.LEFT | Graphics.TOP);
                         break;
                    case '+':
                         g.drawRegion(this.image, 13 * this.getOffsetX(), 0, this.getOffsetX(), this.getOffsetY(), 0, this.getWidth2() + i * this.getOffsetX(), this.getHeight2(), Graphics.LEFT | Graphics.TOP);
                         break;
                    case '-':
                         g.drawRegion(this.image, 11 * this.getOffsetX(), 0, this.getOffsetX(), this.getOffsetY(), 0, this.getWidth2() + i * this.getOffsetX(), this.getHeight2(), Graphics.LEFT | Graphics.TOP);
                         break;
                    default:
                         try {
                              g.drawRegion(this.image, 11 * this.getOffsetX(), 0, this.image.getWidth() - 11 * this.getOffsetX(), this.getOffsetY(), 0, this.getWidth2() + i * this.getOffsetX(), this.getHeight2(), Graphics.LEFT | Graphics.TOP);
                         } catch (Exception exception) {
                         }
                   }
                    }
                }
            } else if ((alignFlags & 8) != 0) {
                for (i = this.glyphs.length() - 1; i >= 0; --i) {
                    char ch = this.glyphs.charAt(i);

                    if (ch >= 48 && ch <= 57) {
                        g.drawRegion(this.image, (ch - 48) * this.getOffsetX(),
                                0, this.getOffsetX(), this.getOffsetY(), 0,
                                this.getWidth2() - (this.glyphs.length() - 1 - i) * this.getOffsetX(),
                                this.getHeight2(), Graphics.LEFT | Graphics.TOP);
                    } else {
                        switch (ch) {
                            case ' ':
                                break;
                            case '/':
                                g.drawRegion(this.image, 10 * this.getOffsetX(), 0,
                                        this.getOffsetX(), this.getOffsetY(), 0,
                                        this.getWidth2() - (this.glyphs.length() - 1 - i) * this.getOffsetX(),
                                        this.getHeight2(), Graphics.LEFT | Graphics.TOP);
                                break;
                            case '>':
                                g.drawRegion(this.image, 12 * this.getOffsetX(), 0,
                                        this.getOffsetX(), this.getOffsetY(), 0,
                                        this.getWidth2() - (this.glyphs.length() - 1 - i) * this.getOffsetX(),
                                        this.getHeight2(), Graphics.LEFT | Graphics.TOP);
                                break;
                            case ',':
                                g.drawRegion(this.image, 14 * this.getOffsetX(), 0,
                                        this.getOffsetX(), this.getOffsetY(), 0,
                                        this.getWidth2() - (this.glyphs.length() - 1 - i) * this.getOffsetX(),
                                        this.getHeight2(), Graphics.LEFT | Graphics.TOP);
                                break;
                            case '.':
                                g.drawRegion(this.image, 15 * this.getOffsetX(), 0,
                                        this.getOffsetX(), this.getOffsetY(), 0,
                                        this.getWidth2() - (this.glyphs.length() - 1 - i) * this.getOffsetX(),
                                        this.getHeight2(), Graphics.LEFT | Graphics.TOP);
                                break;
                            case '+':
                                g.drawRegion(this.image, 13 * this.getOffsetX(), 0,
                                        this.getOffsetX(), this.getOffsetY(), 0,
                                        this.getWidth2() - (this.glyphs.length() - 1 - i) * this.getOffsetX(),
                                        this.getHeight2(), Graphics.LEFT | Graphics.TOP);
                                break;
                            case '-':
                                g.drawRegion(this.image, 11 * this.getOffsetX(), 0,
                                        this.getOffsetX(), this.getOffsetY(), 0,
                                        this.getWidth2() - (this.glyphs.length() - 1 - i) * this.getOffsetX(),
                                        this.getHeight2(), Graphics.LEFT | Graphics.TOP);
                                break;
                            default:
                                try {
                                    g.drawRegion(this.image, 11 * this.getOffsetX(), 0,
                                            this.image.getWidth() - 11 * this.getOffsetX(),
                                            this.getOffsetY(), 0,
                                            this.getWidth2() - (this.glyphs.length() - 1 - i) * this.getOffsetX(),
                                            this.getHeight2(), Graphics.LEFT | Graphics.TOP);
                                } catch (Exception exception2) {
                                }
                        }
                    }
                }
            }
        }
    }

    protected void drawShape(Graphics g) {
        if (this.frameIds != null) {
            g.setColor(this.frameIds[0], this.frameIds[1], this.frameIds[2]);
            if (this.shape == 0)
                g.fillRect(this.width, this.height, this.getOffsetX(),
                        this.getOffsetY());
            else if (this.shape == 1)
                g.fillRoundRect(this.width, this.height, this.getOffsetX(),
                        this.getOffsetY(), 5, 5);
            else if (this.shape == 2)
                g.drawRect(this.width, this.height, this.getOffsetX(),
                        this.getOffsetY());
            else if (this.shape == 3) {
                g.drawRoundRect(this.width, this.height, this.getOffsetX(),
                        this.getOffsetY(), 5, 5);

            }
        }
    }

    protected final int findFitLength(String text, short maxWidth) {
        int fitLen;
        for (fitLen = 1; fitLen <= text.length(); ++fitLen) {
            String partString = text.substring(0, fitLen);
            if (partString.endsWith("\\")) {
                return fitLen;
            }

            if (partString.endsWith("%c")) {
                return fitLen;
            }

            if (measureText(partString) > maxWidth) {
                return fitLen - 1;
            }
        }

        return fitLen - 1;
    }

    // Width of the text without line breaks and "%c" colour markers
    protected static short measureText(String text) {
        short sum = (short)getFont().stringWidth(text);

        int index;
        for (index = text.indexOf(92, 0); index != -1; index = text.indexOf('\\', index + 1)) {
            sum = (short)(sum - getFont().stringWidth("\\"));
        }

        int closeIndex;
        for (index = text.indexOf("%c", 0); index != -1; index = text.indexOf("%c", closeIndex + 2)) {
            sum = (short)(sum - getFont().stringWidth("%c"));
            String code = text.substring(index + 2, index + 8);
            try {
                Integer.parseInt(code, 16);
                sum = (short)(sum - getFont().stringWidth(code));
            } catch (Exception exception2) {
                String subFormatChar = text.substring(index + 2, index + 3);
                sum = (short)(sum - getFont().stringWidth(subFormatChar));
            }

            closeIndex = text.indexOf("%c", index + 2);
            if (closeIndex == -1) {
                logError(null, "Can not find the \'%c\' to close the script!!");
                break;
            }

            sum = (short)(sum - getFont().stringWidth("%c"));
        }

        return sum;
    }

    private void scroll(int dt) {
        if (mode == MODE_SCROLL || mode == MODE_LOOP) {
            this.frameDuration += dt;
            if (this.frameDuration >= 100) {
                this.frameDuration = 0;
                this.textX = (short)(this.textX - this.scrollStep);
                if (this.textX + this.textWidth < this.getWidth2()) {
                    if (mode == MODE_SCROLL) {
                        this.textX = (short)(this.getWidth2() + this.getOffsetX() >> 1);
                    }

                }
            }
        }
    }

    public final boolean isScrolledOut() {
        return this.textX + this.textWidth < this.getWidth2();
    }
}
