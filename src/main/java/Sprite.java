import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite sheet: images, frames and animations read from one archive chunk
public class Sprite
{
	// Set by setAnim for the animation it was given, in world units
	static int baseX;
	static int spriteHeight;

	Image[] images;
	int layerCount;
	int slotSize;
	int rowStride;
	int rowFlag;

	Sprite(byte[] data)
	{
	}

	void setFrame(int slot, int first, int last, int copyFrom, boolean all)
	{
	}

	void setMapping(int slot, int first, int last, int source)
	{
	}

	void loadFrames(byte[] path, int chunk, int set, int slot, int layer)
	{
	}

	void loadImage(String path, int chunk, boolean all)
	{
	}

	void loadImage(byte[] path, int chunk, boolean all)
	{
	}

	void loadRange(int slot, int first, int last, int copyFrom, boolean all)
	{
	}

	void copyRange(int sheet, int first, int last, int dest)
	{
	}

	void setLayer(int layer)
	{
	}

	void reset()
	{
	}

	void draw(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY, int anchor, int last)
	{
	}

	void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int offsetX, int offsetY, int anchor, int last)
	{
	}

	int getFrameCount(int anim)
	{
		return 0;
	}

	int getFrameId(int anim, int index)
	{
		return 0;
	}

	int getFrameDuration(int anim, int frame)
	{
		return 0;
	}

	int getFrameWidth(int anim, int frame)
	{
		return 0;
	}

	int getFrameTrim(int anim, int frame)
	{
		return 0;
	}

	void setAnim(int anim, int flags)
	{
	}
}
