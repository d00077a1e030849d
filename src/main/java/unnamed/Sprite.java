/*
 * Configures and draws one on-screen element whose kind, read from a short table by loadData,
 * selects text, a tiled or glyph-strip image, a filled or outlined coloured rectangle, a
 * combination of these, or up to three stacked ControlPanel layers. loadData must run first: it
 * sets alignFlags and the local offsets before setWidth and setHeight place the element inside its
 * parent, and setText then positions text inside that box. advance steps frame animation over
 * frameIds or layers and moves scrolling text, and render draws what the current kind and frame
 * select; both do nothing while the sprite is invisible. frameDuration is shared: frame animation
 * compares frameTick against it, while scroll uses it as its own step counter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Actor {
    /**
     * Only MODE_SCROLL, MODE_LOOP and MODE_BOUNCE are compared against in this class; any other
     * mode leaves text in place and lets frame animation wrap to the first frame.
     */
    public static byte MODE_NONE = 0;
    public static byte MODE_SCROLL = 1;
    public static byte MODE_BOUNCE = 2;
    public static byte MODE_STILL = 3;
    /**
     * MODE_LOOP is set only by setStaticText; scroll never rewinds it, so the text stays off to
     * the left until setStaticText is called again and sees isScrolledOut.
     */
    private static byte MODE_LOOP = 4;
    private byte mode;
    /**
     * frameTick accumulates dt between frame changes and is compared against frameDuration, which
     * loadData sets to 300 and resetFrameDuration can change.
     */
    protected int frameTick;
    protected int frameDuration;
    protected byte scrollStep = 5;
    /**
     * For kinds 1 and 3 frameIds holds up to three image ids, with -1 ending the sequence early;
     * for kinds 2 and 4 it holds the red, green and blue parts of the drawing colour.
     */
    protected short[] frameIds;
    /**
     * frameIndex indexes frameIds for image kinds and layers for kind 5.
     */
    protected byte frameIndex;
    private String text;
    private int color;
    private Image image;
    /**
     * A controlType of 0 lets advance switch frames or layers on its own; any other value leaves
     * frameIndex where it is.
     */
    private byte controlType;
    private byte kind;
    /**
     * shape is read differently per use: as the drawRegion transform in drawContent, as the
     * rectangle style in drawShape, as left, centre or right text placement for kind 0, and as the
     * flag that shares layer panels through SpriteManager for kind 5.
     */
    private byte shape;
    /**
     * alignFlags holds one horizontal and one vertical Graphics anchor; it stays 0 until loadData,
     * and while 0 setWidth and setHeight leave x and y untouched.
     */
    private int alignFlags;
    private short localX;
    private short localY;
    private short textX;
    private short textY;
    private String glyphs;
    private byte drawKind;
    private ControlPanel[] layers;
    /**
     * textWidth is the measureText width of scrolling text, used to tell when it has left the box.
     */
    private int textWidth;

    public Sprite() {
    }

    /**
     * Kinds 3 and 4 draw the background first so the text lands on top; kind 5 draws only the
     * layer at frameIndex and skips a null slot.
     */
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

    /**
     * Kind 0 only scrolls text, kinds 1 and 3 switch image frames and then scroll, kind 5 switches
     * layers, and kinds 2 and 4 do nothing. Any dt beyond frameDuration is dropped, because the
     * tick is reset to 0 rather than reduced.
     */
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
                if (controlType == 0) {
                    // A -1 in the second slot means a single frame, so no animation runs.
                    if (frameIds[1] != -1) {
                        frameTick += dt;
                        if (frameTick >= frameDuration) {
                            frameTick = 0;
                            ++frameIndex;
                            // Stepping past the last slot or onto a -1 entry ends the sequence.
                            // MODE_BOUNCE steps back and so stays on the last valid frame on every
                            // later tick; other modes wrap. Example: frameIds {7, 8, -1} in
                            // MODE_BOUNCE goes 0, 1, then 2 hits -1 and returns to 1.
                            if (frameIndex >= frameIds.length || frameIds[frameIndex] == -1) {
                                if (mode == MODE_BOUNCE) {
                                    --frameIndex;
                                } else {
                                    frameIndex = 0;
                                }
                            }

                            // The image is fetched only when the index changes, so reset alone
                            // does not change the picture on screen.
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
                // A second layer is required to animate, like the frameIds[1] check for images;
                // nothing is loaded here because render draws layers[frameIndex] directly.
                if (controlType != 0 || layers[1] == null) {
                    break;
                }

                frameTick += dt;
                if (frameTick >= frameDuration) {
                    frameTick = 0;
                    ++frameIndex;
                    if (frameIndex < layers.length && layers[frameIndex] != null) {
                        break;
                    }

                    // At the end MODE_BOUNCE holds the last built layer; other modes wrap to layer
                    // 0.
                    if (mode == MODE_BOUNCE) {
                        --frameIndex;
                        break;
                    }

                    frameIndex = 0;
                    break;
                }
        }
    }

    /**
     * Reads one record: data[0] is skipped, then controlType, kind, horizontal and vertical
     * alignment codes, localX, localY, width, height, shape, a text id and three frame, colour or
     * layer ids up to data[13]. Returns false for an unknown kind, but the fields read before that
     * check, visibility included, are already changed.
     */
    public boolean loadData(short[] data) {
        int i = 1;
        setVisible(true);
        this.frameDuration = 300;
        this.controlType = (byte) data[i++];
        this.kind = (byte) data[i++];
        short hAlign;
        hAlign = data[i++];
        int horizontal;
        // Codes 0, 1 and 2 map to LEFT, HCENTER and RIGHT; any other code falls back to LEFT, as
        // the vertical code falls back to TOP.
        switch (hAlign)
        {
            case 0:
                horizontal = Graphics.LEFT;
                break;

            case 1:
                horizontal = Graphics.HCENTER;
                break;

            case 2:
                horizontal = Graphics.RIGHT;
                break;

            default:
                horizontal = Graphics.LEFT;
                break;
        }
        short vAlign;
        vAlign = data[i++];
        int vertical;
        switch (vAlign)
        {
            case 0:
                vertical = Graphics.TOP;
                break;

            case 1:
                vertical = Graphics.VCENTER;
                break;

            case 2:
                vertical = Graphics.BOTTOM;
                break;

            default:
                vertical = Graphics.TOP;
                break;
        }
        // alignFlags, localX and localY must be set before setWidth and setHeight, since those
        // overrides compute x and y from them and the parent; setText runs after both for the same
        // reason.
        this.alignFlags = horizontal | vertical;
        this.localX = data[i++];
        this.localY = data[i++];
        this.setWidth(data[i++]);
        this.setHeight(data[i++]);
        this.shape = (byte) data[i++];
        // A new three-slot array is made for every kind, so getFrameIds is not null after
        // loadData; for kinds 0 and 5 it stays all zeros.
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

                // Each id other than -1 names a widget table "g" plus the id. With shape 0 a panel
                // already registered under that name in SpriteManager is reused, and a newly built
                // one is registered, so sprites with the same id share one panel; with any other
                // shape each sprite builds its own.
                for (int layerIndex = 0; layerIndex < layers.length; ++layerIndex) {
                    if (data[i + 1 + layerIndex] != -1) {
                        String strWidgetID = "g" + data[i + 1 + layerIndex];
                        if (this.shape == 0) {
                            this.layers[layerIndex] = SpriteManager.getInstance().getWidget(strWidgetID);
                        }

                        if (this.layers[layerIndex] == null) {
                            this.layers[layerIndex] = new ControlPanel();
                            TableLoader loader = TableLoader.getInstance();
                            // The panel is filled from the 2d table at paths[5] plus the widget
                            // name and sized to this sprite; it becomes visible only if
                            // buildControls succeeds, and if the load fails the empty panel still
                            // stays in the slot.
                            if (loader.load(paths[5] + strWidgetID, "2d")) {
                                short[][] wgtData = loader.get2dTable();
                                // setParent runs only for newly built panels; a reused panel keeps
                                // the parent it was built with.
                                this.layers[layerIndex].setParent(this);
                                if (this.layers[layerIndex].buildControls(wgtData, this.getWidth(), this.getHeight())) {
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

    /**
     * Rewinds to the first frame without loading its image; the picture changes when advance next
     * switches frames.
     */
    public final void reset() {
        this.frameTick = 0;
        this.frameIndex = 0;
    }

    /**
     * True once frameIndex reaches slot 2 or points at a -1 entry. Example: frameIds {4, 5, 6}
     * gives false at indexes 0 and 1 and true at 2.
     */
    public final boolean isFinished() {
        boolean ok = false;
        if (frameIndex >= frameIds.length - 1 || frameIds[frameIndex] == -1) {
            ok = true;
        }

        return ok;
    }

    /**
     * layers exists only after loadData with kind 5; level must be 0 to 2, and the slot may be
     * null.
     */
    public final ControlPanel getLayer(int level) {
        return this.layers[level];
    }

    public final byte getKind() {
        return this.kind;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final byte getMode() {
        return this.mode;
    }

    /**
     * scroll in a text mode resets this same field to 0 on each step, so a period set here holds
     * only outside those modes.
     */
    public final void resetFrameDuration(int fd) {
        this.frameDuration = fd;
    }

    public final byte getShape() {
        return this.shape;
    }

    public final void setColor(int col) {
        this.color = col;
    }

    /**
     * Uses the current x, y, width and height, so it must run after they are set. Since - binds
     * tighter than >>, textY is y + ((height - fontHeight) >> 1): height 20 and font 12 give y +
     * 4. Every kind but 0 centres horizontally; kind 0 uses shape: 0 left, 1 centred, other values
     * right-aligned. Example: x 10, width 100, text 40 wide, centred gives 10 + (60 >> 1) = 40.
     */
    public void setText(String text) {
        this.text = text;
        this.textY = (short)(this.y + (this.getHeight() - getFont().getHeight() >> 1));
        if (this.kind != 0 || this.shape == 1) {
            this.textX = (short)(this.x + (this.getWidth() - getFont().stringWidth(this.text) >> 1));
        } else if (this.shape == 0) {
            this.textX = this.x;
        } else {
            this.textX = (short)(this.x + this.getWidth() - getFont().stringWidth(this.text));
        }

    }

    /**
     * Restarts scrolling only when the text changes; the same text keeps the current position. The
     * start is (x + width) >> 1, the sum halved, because + binds tighter than >>: x 10 and width
     * 100 give 55. The argument must not be null, since equals is called on it.
     */
    public final void setScrollText(String text) {
        if (!text.equals(this.text)) {
            mode = MODE_SCROLL;
            setText(text);
            textWidth = measureText(text);
            textX = (short)(getX() + getWidth() >> 1);
        }
    }

    /**
     * Same start as setScrollText but in MODE_LOOP, and it also restarts once the old text has
     * fully left the box, which is how looping text comes back.
     */
    public final void setStaticText(String text) {
        if (!text.equals(this.text) || this.isScrolledOut()) {
            this.mode = MODE_LOOP;
            this.setText(text);
            this.textWidth = measureText(text);
            this.textX = (short)(this.getX() + this.getWidth() >> 1);
        }
    }

    protected final void loadImage(int imgId) {
        this.drawKind = 0;
        this.image = null;
        this.image = SpriteManager.getInstance().getFrame(imgId);
    }

    /**
     * Always reloads the image of the current frameIndex, so the picture changes at once only when
     * slot equals frameIndex; it also switches drawKind back to image mode.
     */
    public void setFrame(int slot, int frameId) {
        frameIds[slot] = (short) frameId;
        loadImage(frameIds[this.frameIndex]);
    }

    public final void setImage(Image image) {
        this.drawKind = 0;
        this.image = null;
        this.image = image;
    }

    /**
     * The image is a strip of equal cells, and gw and gh become this sprite's width and height,
     * the cell size; since setWidth and setHeight realign, x and y move too.
     */
    public final void setGlyphs(int imgId, String glyphs, int gw, int gh) {
        this.drawKind = 1;
        this.image = null;
        this.image = SpriteManager.getInstance().getFrame(imgId);
        this.glyphs = glyphs;
        this.setWidth((short)gw);
        this.setHeight((short)gh);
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

    /**
     * Returns the sprite's own array, so changes by the caller alter its frames or colour.
     */
    public final short[] getFrameIds() {
        return this.frameIds;
    }

    /**
     * Recomputes x from the parent's x and width, the horizontal anchor and localX, so a parent
     * must be set. Example: parent at 0 with width 240, width 100, localX 5: HCENTER gives 0 +
     * (140 >> 1) + 5 = 75, RIGHT gives 145.
     */
    public final void setWidth(short width) {
        super.setWidth(width);
        if ((alignFlags & Graphics.LEFT) != 0) {
            this.x = (short)(this.getParent().getX() + this.localX);
        } else if ((alignFlags & Graphics.HCENTER) != 0) {
            this.x = (short)(this.getParent().getX() + (this.getParent().getWidth() - this.getWidth() >> 1) + this.localX);
        } else if ((alignFlags & Graphics.RIGHT) != 0) {
            this.x = (short)(this.getParent().getX() + (this.getParent().getWidth() - this.getWidth()) + this.localX);
        }

    }

    /**
     * Vertical counterpart of setWidth, using TOP, VCENTER or BOTTOM and localY.
     */
    public final void setHeight(short height) {
        super.setHeight(height);
        if ((alignFlags & Graphics.TOP) != 0) {
            this.y = (short)(this.getParent().getY() + this.localY);
        } else if ((alignFlags & Graphics.VCENTER) != 0) {
            this.y = (short)(this.getParent().getY() + (this.getParent().getHeight() - this.getHeight() >> 1) + this.localY);
        } else if ((alignFlags & Graphics.BOTTOM) != 0) {
            this.y = (short)(this.getParent().getY() + (this.getParent().getHeight() - this.getHeight()) + this.localY);
        }

    }

    /**
     * For kind 5 every control in every layer moves by the difference from the old x, so delta
     * must be taken before x is stored. Controls are fetched by prefix and running index, "st",
     * "bt", "ta", "gu" and "sb" for types 0 to 4; only "st" and "bt" also move textX. Example: x
     * 20 to 50 shifts each control by 30.
     */
    public final void setX(short x) {
        int delta;
        if (kind == 5) {
            delta = x - this.x;

            for (int j = 0; j < layers.length; ++j) {
                if (layers[j] != null) {
                    int index;
                    for (index = 0; index < layers[j].getTypeCount(0); ++index) {
                        layers[j].getControl("st" + index).x += delta;
                        layers[j].getControl("st" + index).textX += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(1); ++index) {
                        layers[j].getControl("bt" + index).x += delta;
                        layers[j].getControl("bt" + index).textX += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(2); ++index) {
                        layers[j].getControl("ta" + index).x += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(3); ++index) {
                        layers[j].getControl("gu" + index).x += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(4); ++index) {
                        layers[j].getControl("sb" + index).x += delta;
                    }
                }
            }
        }

        this.x = x;
    }

    /**
     * Same as setX on the vertical axis, moving y and, for "st" and "bt" controls, textY.
     */
    public final void setY(short y) {
        int delta;
        if (kind == 5) {
            delta = y - this.y;

            for (int j = 0; j < layers.length; ++j) {
                if (layers[j] != null) {
                    int index;
                    for (index = 0; index < layers[j].getTypeCount(0); ++index) {
                        layers[j].getControl("st" + index).y += delta;
                        layers[j].getControl("st" + index).textY += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(1); ++index) {
                        layers[j].getControl("bt" + index).y += delta;
                        layers[j].getControl("bt" + index).textY += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(2); ++index) {
                        layers[j].getControl("ta" + index).y += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(3); ++index) {
                        layers[j].getControl("gu" + index).y += delta;
                    }

                    for (index = 0; index < layers[j].getTypeCount(4); ++index) {
                        layers[j].getControl("sb" + index).y += delta;
                    }
                }
            }
        }

        this.y = y;
    }

    /**
     * Draws with the top-left at textX and textY as setText or scroll left them; null text draws
     * nothing.
     */
    protected void drawText(Graphics g) {
        g.setColor(this.color);
        if (this.text != null)
            g.drawString(this.text, this.textX, this.textY,
                    Graphics.LEFT | Graphics.TOP);
    }

    /**
     * In image mode the picture is tiled with whole tiles only: tile size is the smaller of box
     * and image, counts are integer quotients. Example: a 50x20 box and 16x16 image with shape 0
     * give 3 tiles across and 1 down, leaving 2 pixels uncovered. A zero width or height gives a
     * zero tile and a division by zero.
     */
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
                    w = getWidth() > image.getWidth() ? image.getWidth()
                            : getWidth();
                    h = getHeight() > image.getHeight() ? image.getHeight()
                            : getHeight();

                    n_h = getHeight() / h;
                    n_w = getWidth() / w;
                } else {
                    // Transforms 4 to 7 turn the image by a quarter, so the box sides are compared
                    // against the swapped image sides.
                    h = getWidth() > image.getHeight() ? image.getHeight()
                            : getWidth();
                    w = getHeight() > image.getWidth() ? image.getWidth()
                            : getHeight();

                    n_h = getHeight() / w;
                    n_w = getWidth() / h;
                }

                w = w > image.getWidth() ? image.getWidth() : w;
                h = h > image.getHeight() ? image.getHeight() : h;

                for (i = 0; i < n_h; i++) {
                    for (j = 0; j < n_w; j++) {
                        g.drawRegion(image, 0, 0, w, h, shape,
                                getX() + j * w, getY() + i * h,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }

            }
        } else if (this.drawKind == 1) {

            // Glyph strip: digits 0-9 first, then '/', '-', '>', '+', ',', '.'
            if ((alignFlags & Graphics.LEFT) != 0) {
                // Glyph i goes at x + i * width, left to right; a space leaves its cell empty.
                for (i = 0; i < this.glyphs.length(); ++i) {
                    char ch = this.glyphs.charAt(i);

                    // Digit d comes from cell d of the strip: '7' with 8-pixel cells starts at
                    // source x 56.
                    if (ch >= '0' && ch <= '9') {
                       g.drawRegion(this.image,(ch - '0') * this.getWidth(),0,this.getWidth(),this.getHeight(),0,this.getX()+  i*this.getWidth(),this.getY(),Graphics.LEFT | Graphics.TOP);
                    } else {
                         switch (ch) {
                    case ' ':
                         break;
                    case '/':
                                        g.drawRegion(this.image, 10 * this.getWidth(), 0, this.getWidth(), this.getHeight(), 0, this.getX() + i * this.getWidth(), this.getY(), Graphics.LEFT | Graphics.TOP);
                         break;
                    case '>':
                         g.drawRegion(this.image, 12 * this.getWidth(), 0, this.getWidth(), this.getHeight(), 0, this.getX() + i * this.getWidth(), this.getY(), Graphics.LEFT | Graphics.TOP);
                         break;
                    case ',':
                         g.drawRegion(this.image, 14 * this.getWidth(), 0, this.getWidth(), this.getHeight(), 0, this.getX() + i * this.getWidth(), this.getY(), Graphics.LEFT | Graphics.TOP);
                         break;
                    case '.':
                         g.drawRegion(this.image, 15 * this.getWidth(), 0, this.getWidth(), this.getHeight(), 0, this.getX() + i * this.getWidth(), this.getY(), Graphics.LEFT | Graphics.TOP);
                         break;
                    case '+':
                         g.drawRegion(this.image, 13 * this.getWidth(), 0, this.getWidth(), this.getHeight(), 0, this.getX() + i * this.getWidth(), this.getY(), Graphics.LEFT | Graphics.TOP);
                         break;
                    case '-':
                         g.drawRegion(this.image, 11 * this.getWidth(), 0, this.getWidth(), this.getHeight(), 0, this.getX() + i * this.getWidth(), this.getY(), Graphics.LEFT | Graphics.TOP);
                         break;
                    default:
                         // Any other character draws the rest of the strip from cell 11 on; if
                         // that region does not fit the image, drawRegion throws and the exception
                         // is swallowed so the next character still draws.
                         try {
                              g.drawRegion(this.image, 11 * this.getWidth(), 0, this.image.getWidth() - 11 * this.getWidth(), this.getHeight(), 0, this.getX() + i * this.getWidth(), this.getY(), Graphics.LEFT | Graphics.TOP);
                         } catch (Exception exception) {
                         }
                   }
                    }
                }
            } else if ((alignFlags & Graphics.RIGHT) != 0) {
                // The last glyph's cell starts at x and earlier glyphs step left. Example: "12"
                // with 8-pixel cells and x 100 puts '2' at 100 and '1' at 92. With an HCENTER
                // anchor neither branch runs and no glyphs are drawn.
                for (i = this.glyphs.length() - 1; i >= 0; --i) {
                    char ch = this.glyphs.charAt(i);

                    if (ch >= '0' && ch <= '9') {
                        g.drawRegion(this.image, (ch - '0') * this.getWidth(),
                                0, this.getWidth(), this.getHeight(), 0,
                                this.getX() - (this.glyphs.length() - 1 - i) * this.getWidth(),
                                this.getY(), Graphics.LEFT | Graphics.TOP);
                    } else {
                        switch (ch) {
                            case ' ':
                                break;
                            case '/':
                                g.drawRegion(this.image, 10 * this.getWidth(), 0,
                                        this.getWidth(), this.getHeight(), 0,
                                        this.getX() - (this.glyphs.length() - 1 - i) * this.getWidth(),
                                        this.getY(), Graphics.LEFT | Graphics.TOP);
                                break;
                            case '>':
                                g.drawRegion(this.image, 12 * this.getWidth(), 0,
                                        this.getWidth(), this.getHeight(), 0,
                                        this.getX() - (this.glyphs.length() - 1 - i) * this.getWidth(),
                                        this.getY(), Graphics.LEFT | Graphics.TOP);
                                break;
                            case ',':
                                g.drawRegion(this.image, 14 * this.getWidth(), 0,
                                        this.getWidth(), this.getHeight(), 0,
                                        this.getX() - (this.glyphs.length() - 1 - i) * this.getWidth(),
                                        this.getY(), Graphics.LEFT | Graphics.TOP);
                                break;
                            case '.':
                                g.drawRegion(this.image, 15 * this.getWidth(), 0,
                                        this.getWidth(), this.getHeight(), 0,
                                        this.getX() - (this.glyphs.length() - 1 - i) * this.getWidth(),
                                        this.getY(), Graphics.LEFT | Graphics.TOP);
                                break;
                            case '+':
                                g.drawRegion(this.image, 13 * this.getWidth(), 0,
                                        this.getWidth(), this.getHeight(), 0,
                                        this.getX() - (this.glyphs.length() - 1 - i) * this.getWidth(),
                                        this.getY(), Graphics.LEFT | Graphics.TOP);
                                break;
                            case '-':
                                g.drawRegion(this.image, 11 * this.getWidth(), 0,
                                        this.getWidth(), this.getHeight(), 0,
                                        this.getX() - (this.glyphs.length() - 1 - i) * this.getWidth(),
                                        this.getY(), Graphics.LEFT | Graphics.TOP);
                                break;
                            default:
                                try {
                                    g.drawRegion(this.image, 11 * this.getWidth(), 0,
                                            this.image.getWidth() - 11 * this.getWidth(),
                                            this.getHeight(), 0,
                                            this.getX() - (this.glyphs.length() - 1 - i) * this.getWidth(),
                                            this.getY(), Graphics.LEFT | Graphics.TOP);
                                } catch (Exception exception2) {
                                }
                        }
                    }
                }
            }
        }
    }

    /**
     * The three frameIds entries are red, green and blue, each 0 to 255 or setColor throws. shape
     * 0 fills, 1 fills with 5-pixel rounded corners, 2 and 3 outline those forms, covering one
     * pixel more right and down than the fill; other shapes draw nothing.
     */
    protected void drawShape(Graphics g) {
        if (this.frameIds != null) {
            g.setColor(this.frameIds[0], this.frameIds[1], this.frameIds[2]);
            if (this.shape == 0)
                g.fillRect(this.x, this.y, this.getWidth(),
                        this.getHeight());
            else if (this.shape == 1)
                g.fillRoundRect(this.x, this.y, this.getWidth(),
                        this.getHeight(), 5, 5);
            else if (this.shape == 2)
                g.drawRect(this.x, this.y, this.getWidth(),
                        this.getHeight());
            else if (this.shape == 3) {
                g.drawRoundRect(this.x, this.y, this.getWidth(),
                        this.getHeight(), 5, 5);

            }
        }
    }

    /**
     * Grows the prefix one character at a time and stops at the first line break or "%c",
     * returning a length that includes it, so measureText never gets a marker here. Example:
     * "ab\cd" with room for all returns 3. Returns 0 for empty text or a first character wider
     * than maxWidth, and the full length when everything fits.
     */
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
        // The whole string is measured first and marker widths are subtracted piece by piece.
        short sum = (short)getFont().stringWidth(text);

        int index;
        for (index = text.indexOf('\\', 0); index != -1; index = text.indexOf('\\', index + 1)) {
            sum = (short)(sum - getFont().stringWidth("\\"));
        }

        int closeIndex;
        // After each opening "%c" comes a six-digit hex colour or one format character; marker and
        // code are both removed, while the text up to the closing "%c" still counts. Example:
        // "%cFF0000hi%c" leaves the width of "hi".
        for (index = text.indexOf("%c", 0); index != -1; index = text.indexOf("%c", closeIndex + 2)) {
            sum = (short)(sum - getFont().stringWidth("%c"));
            // With fewer than six characters left, substring throws and the catch treats the code
            // as one character; at least one must follow, since that fallback is outside the try.
            String code = text.substring(index + 2, index + 8);
            try {
                Integer.parseInt(code, 16);
                sum = (short)(sum - getFont().stringWidth(code));
            } catch (Exception exception2) {
                String subFormatChar = text.substring(index + 2, index + 3);
                sum = (short)(sum - getFont().stringWidth(subFormatChar));
            }

            // Without a closing marker the error is logged and the rest stays as measured.
            closeIndex = text.indexOf("%c", index + 2);
            if (closeIndex == -1) {
                logError(null, "Can not find the \'%c\' to close the script!!");
                break;
            }

            sum = (short)(sum - getFont().stringWidth("%c"));
        }

        // The result is a short, so widths above 32767 wrap.
        return sum;
    }

    /**
     * Only MODE_SCROLL and MODE_LOOP move text. Each time frameDuration reaches 100 it returns to
     * 0 and textX moves left by scrollStep. Example: x 10, width 100, textWidth 40 start at 55;
     * the 18th step reaches -35, where -35 + 40 < 10, so MODE_SCROLL restarts at 55.
     */
    private void scroll(int dt) {
        if (mode == MODE_SCROLL || mode == MODE_LOOP) {
            this.frameDuration += dt;
            if (this.frameDuration >= 100) {
                this.frameDuration = 0;
                this.textX = (short)(this.textX - this.scrollStep);
                if (this.textX + this.textWidth < this.getX()) {
                    if (mode == MODE_SCROLL) {
                        this.textX = (short)(this.getX() + this.getWidth() >> 1);
                    }

                }
            }
        }
    }

    /**
     * Uses the same test as scroll: the right end textX + textWidth lies left of the box.
     */
    public final boolean isScrolledOut() {
        return this.textX + this.textWidth < this.getX();
    }
}
