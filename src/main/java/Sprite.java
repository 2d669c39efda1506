import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite sheet read from one archive chunk: images, frames and animations. The chunk holds a
// u16 image count and per image its width, height and colour; a u16 frame count and per frame
// its image and the image's x, y offset from the anchor; a u16 animation count and per animation
// a frame count, then frame and duration pairs. Images are blank rectangles of their colour.
public class Sprite
{
	// Set by setAnim for the animation it was given, in world units
	static int baseX;
	static int spriteHeight;

	// Images, slotSize per palette slot; null until built
	Image[] images;
	int layerCount = 1;
	int slotSize;
	int rowStride;
	int rowFlag;

	// Palette slot used by draw and drawFrame
	private int layer;
	private int[] imageWidth;
	private int[] imageHeight;
	private int[] imageColor;
	private int[] slotColor = new int[8];
	private byte[] frameImage;
	private byte[] frameX;
	private byte[] frameY;
	private byte[][] animFrames;
	private byte[][] animDurations;

	Sprite(byte[] data)
	{
		int o = 0;
		int count = GameCanvas.readUShortBE(data, o);
		o += 2;
		imageWidth = new int[count];
		imageHeight = new int[count];
		imageColor = new int[count];
		for (int i = 0; i < count; ++i, o += 5)
		{
			imageWidth[i] = data[o] & 0xFF;
			imageHeight[i] = data[o + 1] & 0xFF;
			imageColor[i] = (data[o + 2] & 0xFF) << 16 | (data[o + 3] & 0xFF) << 8 | data[o + 4] & 0xFF;
		}
		count = GameCanvas.readUShortBE(data, o);
		o += 2;
		frameImage = new byte[count];
		frameX = new byte[count];
		frameY = new byte[count];
		for (int i = 0; i < count; ++i, o += 3)
		{
			frameImage[i] = data[o];
			frameX[i] = data[o + 1];
			frameY[i] = data[o + 2];
		}
		count = GameCanvas.readUShortBE(data, o);
		o += 2;
		animFrames = new byte[count][];
		animDurations = new byte[count][];
		for (int i = 0; i < count; ++i)
		{
			int n = data[o++] & 0xFF;
			animFrames[i] = new byte[n];
			animDurations[i] = new byte[n];
			for (int k = 0; k < n; ++k, o += 2)
			{
				animFrames[i][k] = data[o];
				animDurations[i][k] = data[o + 1];
			}
		}
		slotSize = imageWidth.length;
		rowStride = slotSize;
		for (int i = 0; i < slotColor.length; ++i)
		{
			slotColor[i] = -1;
		}
		// Room for the rows of cells that callers index directly (StageLogic.drawSlotCell)
		images = new Image[slotSize > 512 ? slotSize : 512];
	}

	// A blank image of one colour
	static Image blankImage(int width, int height, int color)
	{
		Image image = Image.createImage(width > 0 ? width : 1, height > 0 ? height : 1);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		return image;
	}

	// Makes room for index in images
	private void ensure(int index)
	{
		if (index >= images.length)
		{
			Image[] grown = new Image[index + 1];
			System.arraycopy(images, 0, grown, 0, images.length);
			images = grown;
		}
	}

	private Image build(int slot, int module)
	{
		int m = module % imageWidth.length;
		int color = slot < slotColor.length && slotColor[slot] != -1 ? slotColor[slot] : imageColor[m];
		return blankImage(imageWidth[m], imageHeight[m], color);
	}

	// Builds the images first..last (-1 or -2: all) of a slot, or copies them from slot copyFrom
	void setFrame(int slot, int first, int last, int copyFrom, boolean all)
	{
		if (last < 0)
		{
			last = imageWidth.length - 1;
		}
		ensure(slot * slotSize + last);
		for (int i = first; i <= last; ++i)
		{
			Image source = copyFrom >= 0 && copyFrom * slotSize + i < images.length ? images[copyFrom * slotSize + i] : null;
			images[slot * slotSize + i] = source != null ? source : build(slot, i);
		}
	}

	// Points the images first..last at the images starting at source
	void setMapping(int slot, int first, int last, int source)
	{
		ensure(last);
		ensure(source + last - first);
		for (int i = first; i <= last; ++i)
		{
			images[i] = images[source + i - first];
		}
	}

	// Gives a slot the colour of frame set `set` from a chunk of u16 count and RGB colours; layer
	// 0 recolours the slot's images
	void loadFrames(byte[] path, int chunk, int set, int slot, int layer)
	{
		GameScreen.openStream(path);
		byte[] data = GameScreen.readChunk(chunk);
		if (data == null || layer != 0 || set >= GameCanvas.readUShortBE(data, 0))
		{
			return;
		}
		int o = 2 + set * 3;
		slotColor[slot] = (data[o] & 0xFF) << 16 | (data[o + 1] & 0xFF) << 8 | data[o + 2] & 0xFF;
		for (int i = 0; i < imageWidth.length && slot * slotSize + i < images.length; ++i)
		{
			if (images[slot * slotSize + i] != null)
			{
				images[slot * slotSize + i] = build(slot, i);
			}
		}
	}

	// Gives every image the colour held in a chunk of the archive (u16 count, RGB colours)
	void loadImage(String path, int chunk, boolean all)
	{
		GameScreen.openResource(path);
		byte[] data = GameScreen.readChunk(chunk);
		if (data != null && GameCanvas.readUShortBE(data, 0) > 0)
		{
			slotColor[0] = (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | data[4] & 0xFF;
			setFrame(0, 0, -1, -1, all);
		}
	}

	void loadImage(byte[] path, int chunk, boolean all)
	{
		loadImage(GameCanvas.decodeUtf8(path), chunk, all);
	}

	// Builds the images first..last of a row of rowStride images
	void loadRange(int row, int first, int last, int copyFrom, boolean all)
	{
		ensure(row * rowStride + last);
		for (int i = first; i <= last; ++i)
		{
			images[row * rowStride + i] = build(0, i);
		}
	}

	// Copies images from another sheet, starting at its index source, to first..last
	void copyRange(int sheet, int first, int last, int source)
	{
		Sprite from = GameCanvas.sprites[sheet];
		ensure(last);
		for (int i = first; i <= last; ++i)
		{
			if (source + i - first < from.images.length)
			{
				images[i] = from.images[source + i - first];
			}
		}
	}

	// Selects the palette slot used for drawing
	void setLayer(int layer)
	{
		this.layer = layer;
	}

	// Selects slot 0 again
	void reset()
	{
		layer = 0;
	}

	// Draws frame `frame` with its anchor at x, y; flags bit 0 mirrors it
	void draw(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY, int anchor, int last)
	{
		if (frame < 0 || frame >= frameImage.length)
		{
			return;
		}
		int module = frameImage[frame] & 0xFF;
		int index = layer * slotSize + module;
		if (index >= images.length || images[index] == null)
		{
			index = module;
		}
		if (index >= images.length || images[index] == null)
		{
			return;
		}
		int m = module % imageWidth.length;
		int dx = (flags & 1) == 0 ? frameX[frame] : -frameX[frame] - imageWidth[m];
		g.drawImage(images[index], x + dx, y + frameY[frame], Graphics.TOP | Graphics.LEFT);
	}

	// Draws the frame at index `frame` of animation `anim`
	void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int offsetX, int offsetY, int anchor, int last)
	{
		draw(g, getFrameId(anim, frame), x, y, flags, offsetX, offsetY, anchor, last);
	}

	int getFrameCount(int anim)
	{
		return anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0 ? 1 : animFrames[anim].length;
	}

	int getFrameId(int anim, int index)
	{
		if (anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0)
		{
			return -1;
		}
		return animFrames[anim][index % animFrames[anim].length] & 0xFF;
	}

	// Ticks a frame is shown, at least 1
	int getFrameDuration(int anim, int frame)
	{
		if (anim < 0 || anim >= animDurations.length || animDurations[anim].length == 0)
		{
			return 1;
		}
		int d = animDurations[anim][frame % animDurations[anim].length] & 0xFF;
		return d > 0 ? d : 1;
	}

	// Half the width of the frame's image, in world units
	int getFrameWidth(int anim, int frame)
	{
		int id = getFrameId(anim, frame);
		return id < 0 ? 0 : (imageWidth[(frameImage[id] & 0xFF) % imageWidth.length] / 2) << 8;
	}

	// Lift of the frame above its anchor, in world units; blank frames have none
	int getFrameTrim(int anim, int frame)
	{
		return 0;
	}

	// Reach and height of the first frame of an animation, facing as flags give
	void setAnim(int anim, int flags)
	{
		int id = getFrameId(anim, 0);
		int m = id < 0 ? 0 : (frameImage[id] & 0xFF) % imageWidth.length;
		baseX = (flags & 1) == 0 ? (imageWidth[m] / 2) << 8 : -((imageWidth[m] / 2) << 8);
		spriteHeight = imageHeight[m] << 8;
	}
}
