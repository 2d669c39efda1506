import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Class representing an individual rendered sprite with position and animation data
public class Sprite
{
	// Index into the game's sprite data table
	public int spriteIndex;

	// Transform mode passed when drawing
	public int transformFlags;

	// Current animation
	public int animation = -1;

	// Frame index within the current animation
	public int frame;

	// Ticks spent on the current frame
	private int tickCount;

	// Ticks spent in the current animation
	private int animationTicks;

	// Whether the animation loops
	public boolean looping = true;

	// Whether the current animation cycle has completed
	public boolean animationEnded;

	// Extra drawing parameters passed to the sprite data
	public int offsetX = 0;
	public int offsetY = -1;

	// Position coordinates, 8 fractional bits
	public int posX;
	public int posY;

	// Height above the ground, subtracted from the drawn y
	public int height;

	// Target position coordinates
	public int targetX;
	public int targetY;

	// Collision box: left, top, right, bottom offsets
	public int[] bounds = new int[4];

	public int soundId;

	public int priority;

	// Bit flags tested by hasFlag
	public int flagBits;

	public int collisionGroup;

	public boolean facingRight;

	public boolean visible;

	public boolean active;

	public static int idCounter;

	// Horizontal extent in pixels: left and right offsets
	public int[] width = new int[2];

	// Up to three animations played one after another
	private int[] frameSequence;
	public int sequenceStep;

	// Whether the sequence alternates between its first two animations
	public boolean pingPong = false;

	static int spriteCounter;

	// Draws the sprite as a white silhouette
	private boolean mirrorX = false;

	// Flicker counter for the highlight, capped at 2
	private int flashTimer = 0;

	// Draws the sprite brightened
	private boolean mirrorY = false;

	// Reusable image used as buffer for highlighted rendering
	public static Image bufferImage;

	// Reusable graphics context for highlighted rendering
	public static Graphics bufferGraphics;

	// Last movement step
	public int stepX;
	public int stepY;

	public int widthUnits;

	// Initialize sprite with given sprite index
	public Sprite(int spriteId, int animationId)
	{
		spriteIndex = spriteId;
		setAnimation(animationId, 0);
	}

	// Plays a sound for this sprite's sound id
	public final void playSound(int index, int param)
	{
		if (param == 0)
		{
			Game.playSound(soundId, index);
			return;
		}
		Game.playSoundWithParam(soundId, index, param);
	}

	// Check existence of a flag
	public final boolean hasFlag(int flagBit)
	{
		if ((flagBits & flagBit) != 0)
		{
			return true;
		}
		return false;
	}

	// Convert world X coordinate to screen X coordinate
	public static int toScreenX(int worldX)
	{
		// World coordinates carry 8 fractional bits, so 25600 is pixel 100.
		return (worldX >> 8) - Game.cameraX + Game.viewX;
	}

	// Convert world Y coordinate to screen Y coordinate
	public static int toScreenY(int worldY)
	{
		return (worldY >> 8) - Game.cameraY + Game.viewY;
	}

	// Squared distance in pixels between two world points
	public static int distanceSquared(int posX, int posY, int posX2, int posY2)
	{
		// Subtraction binds tighter than the shift, so the difference is converted to pixels. A
		// gap of 512 gives 2.
		int dx = posX - posX2 >> 8;
		int dy = posY - posY2 >> 8;
		return dx * dx + dy * dy;
	}

	// Checks whether the collision boxes of this sprite and another overlap
	public final boolean overlaps(int unused[], Sprite other)
	{
		Object o = null;
		int[] box = this.bounds;
		// Bounds are added to the fixed-point position unshifted, so they are in world units.
		// Edges that touch count as overlap.
		if (posX + box[0] > other.posX + other.bounds[2])
			return false;
		if (posX + box[2] < other.posX + other.bounds[0])
			return false;
		if (posY + box[1] > other.posY + other.bounds[3])
			return false;
		if (posY + box[3] < other.posY + other.bounds[1])
			return false;
		return true;
	}

	// Checks whether a horizontal span at height y touches the other sprite's collision box
	public static boolean containsPoint(int minX, int maxX, int y, Sprite other)
	{
		if (minX > other.posX + other.bounds[2])
			return false;
		if (maxX < other.posX + other.bounds[0])
			return false;
		if (y > other.posY + other.bounds[3])
			return false;
		if (y < other.posY + other.bounds[1])
			return false;
		return true;
	}

	// Checks overlap using the shared hit box for both sprites
	public final boolean overlapsBox(Sprite other)
	{
		if (posX + World.hitBox[0] > other.posX + World.hitBox[2])
			return false;
		if (posX + World.hitBox[2] < other.posX + World.hitBox[0])
			return false;
		if (posY + World.hitBox[1] > other.posY + World.hitBox[3])
			return false;
		if (posY + World.hitBox[3] < other.posY + World.hitBox[1])
			return false;
		return true;
	}

	// Whether the sprite lies horizontally within the 240-pixel view
	public final boolean isOnScreenX()
	{
		// The width offsets are in pixels, compared against the 240-pixel view starting at
		// cameraX.
		if ((posX >> 8) + width[1] >= Game.cameraX && (posX >> 8) + width[0] <= Game.cameraX + 240)
			return true;
		return false;
	}

	// Whether the sprite lies horizontally within the 60-pixel overlay area
	public final boolean isNearPlayer()
	{
		if (Game.gameState == 5 || Game.gameState == 48)
			if (Game.overlayEnabled)
			{
				if ((posX >> 8) + width[1] < Game.overlayX + Game.cameraX)
					return false;
				if ((posX >> 8) + width[0] > Game.overlayX + Game.cameraX + 60)
					return false;
				return true;
			}
		return false;
	}

	// Clamps position to valid game bounds
	public final void clampPosition()
	{
		int[] clamped = clampToBounds(posX, posY);
		posX = clamped[0];
		posY = clamped[1];
	}

	// Clamps target position to valid game bounds
	public final void clampTarget()
	{
		int[] clamped = clampToBounds(targetX, targetY);
		targetX = clamped[0];
		targetY = clamped[1];
	}

	// Apply slope-based clamping to position coordinates
	private static int[] clampToBounds(int px, int py)
	{
		int[] result = new int[] { px, py };

		// y is kept between 144 and 312 pixels.
		if (py < 36864)
		{
			result[1] = 36864;
		}
		else if (py > 79872)
		{
			result[1] = 79872;
		}

		if (px < 25600)
		{
			int limitLow = 0;
			// The left limit slides from 25600 at the top y to 12800 at py 79872. The right limit
			// mirrors this from 158720 to 171520. The product 12800*43008 fits in an int.
			int clampL = 25600 - 12800 * (py - 36864) / 43008;
			if (clampL > px)
			{
				result[0] = clampL;
			}
		}
		else if (px > 158720)
		{
			int limitHigh = 158720;
			int clampH = 158720 + 12800 * (py - 36864) / 43008;
			if (clampH < px)
			{
				result[0] = clampH;
			}
		}

		return result;
	}

	// Set animation and transform flags
	public final void setAnimation(int animationLayer, int transformFlags)
	{
		// Without sprite data only the animation number is stored.
		if (Game.spriteData[spriteIndex] == null)
		{
			animation = animationLayer;
			return;
		}

		this.transformFlags = transformFlags;
		frameSequence = null;

		// Requesting the current animation or -1 keeps the frame and timers. The flags are still
		// applied and any sequence is cancelled.
		if (animationLayer != animation && animationLayer != -1)
		{
			animation = animationLayer;
			frame = 0;
			tickCount = 0;
			animationTicks = 0;
			animationEnded = false;
		}
	}

	// Start a sequence of up to three animations
	public final void setAnimationWithSequence(int startFrame, int midFrame, int endFrame)
	{
		if (Game.spriteData[spriteIndex] == null)
		{
			animation = startFrame;
			return;
		}

		sequenceStep = 0;
		frameSequence = new int[3];
		frameSequence[0] = startFrame;
		frameSequence[1] = midFrame;
		frameSequence[2] = endFrame;

		animation = startFrame;
		frame = 0;
		tickCount = 0;
		animationTicks = 0;
		animationEnded = false;
	}

	// Generate a random number in range [min, max)
	public static int randomRange(int rangeMin, int rangeMax)
	{
		if (rangeMin >= rangeMax)
		{
			return rangeMin;
		}
		// Masking to 24 bits keeps the value non-negative, so the remainder lands in [min, max).
		return rangeMin + (Game.random.nextInt() & 0xFFFFFF) % (rangeMax - rangeMin);
	}

	// Main sprite draw method handling the white and brightened highlight effects
	public void draw(Graphics g, boolean updateAnim)
	{
		if (Game.spriteData[spriteIndex] == null)
		{
			return;
		}

		if (isOnScreenX())
		{
			int screenX = toScreenX(posX);
			int screenY = toScreenY(posY - height);

			int state = World.state;
			World.state = state;

			if (isMirrored())
			{
				SpriteData data = Game.spriteData[spriteIndex];
				// The buffer is 100 by 120, one int per pixel.
				int[] pixels = new int[12000];

				// Render the frame onto a magenta-filled 100x120 buffer
				bufferGraphics = bufferImage.getGraphics();
				bufferGraphics.setColor(16711935);
				bufferGraphics.fillRect(0, 0, 100, 120);
				// The frame is anchored at (50, 115) in the buffer. drawRGB below offsets by the
				// same amounts, so the anchor lands on screenX, screenY.
				data.drawFrame(bufferGraphics, animation, frame, 50, 115, transformFlags, 0, 0, offsetX, offsetY);
				bufferImage.getRGB(pixels, 0, 100, 0, 0, 100, 120);

				// Brightening is skipped on odd ticks until the timer reaches 2
				boolean brighten = mirrorY;
				// With only the white highlight, brighten is false and every pixel turns white.
				// With brightening, the draw made while the timer is 1 comes out white. From 2 on
				// the timer stays put and brightening holds.
				if (flashTimer != 2 && flashTimer % 2 == 1)
				{
					brighten = false;
				}

				for (int p = 0; p < 12000; p++)
				{
					// Zero pixels are left as they are. Magenta keeps its colour bits but gets
					// alpha 0.
					if (pixels[p] != 0 && (pixels[p] & 0xFFFFFF) == 16711935)
					{
						// Magenta background becomes fully transparent
						pixels[p] &= 0xFFFFFF;
					}
					else if (pixels[p] != 0 && (pixels[p] & 0xFFFFFF) != 16711935)
					{
						if (brighten)
						{
							int alpha = pixels[p] >>> 24;
							int red = pixels[p] >> 16 & 0xFF;
							int green = pixels[p] >> 8 & 0xFF;
							int blue = pixels[p] & 0xFF;
							// Each channel is scaled by 1.5 and capped at 255, so 100 becomes 150
							// and 200 becomes 255.
							int newRed = red + (red >> 1);
							int newGreen = green + (green >> 1);
							int newBlue = blue + (blue >> 1);
							pixels[p] = alpha << 24 & ~0xFFFFFF | (newRed > 255 ? 255 : newRed) << 16 & 0xFF0000
									| (newGreen > 255 ? 255 : newGreen) << 8 & 0xFF00 | (newBlue > 255 ? 255 : newBlue) & 0xFF;
						}
						else
						{
							// -1 is opaque white.
							pixels[p] = -1;
						}
					}
				}
				g.drawRGB(pixels, 0, 100, screenX - 50, screenY - 120 + 5, 100, 120, true);
				flashTimer++;
				if (flashTimer > 2)
				{
					flashTimer = 2;
				}
			}
			else
			{
				Game.spriteData[spriteIndex].drawFrame(g, animation, frame, screenX, screenY, transformFlags, 0, 0, offsetX, offsetY);
			}

			// Also draw onto the overlay when the sprite lies inside it
			if (isNearPlayer())
			{
				Game.spriteData[spriteIndex].drawFrame(Game.overlayGraphics, animation, frame, screenX - Game.overlayX, screenY - Game.overlayY, transformFlags, 0, 0, offsetX, offsetY);
			}
		}

		// This runs even when the sprite is off screen, so animations keep time.
		updateAnimation(updateAnim);
	}

	// Update animation frame counter and handle sequence playback
	public final void updateAnimation(boolean updateAnim)
	{
		if (updateAnim)
		{
			advanceFrame();
			// looping is reset after every advance. A caller that wants the last frame held must
			// clear it before each update.
			looping = true;

			// With pingPong the step alternates 1, 0, 1 and never reaches 2. A -1 entry keeps the
			// current animation but still moves the step on.
			if (frameSequence != null && animationEnded && sequenceStep < 2)
			{
				sequenceStep++;
				if (pingPong)
				{
					sequenceStep %= 2;
				}

				if (frameSequence[sequenceStep] != -1)
				{
					animation = frameSequence[sequenceStep];
					frame = 0;
					tickCount = 0;
					animationTicks = 0;
					animationEnded = false;
				}
			}
		}
	}

	// Advance animation frame with time-based progression
	public final void advanceFrame()
	{
		// A negative tick count freezes the animation entirely.
		if (tickCount < 0)
		{
			return;
		}

		animationTicks++;
		animationEnded = false;

		int frameDuration = Game.spriteData[spriteIndex].getFrameDuration(animation, frame);
		// A zero duration holds the frame indefinitely while animationTicks keeps counting.
		if (frameDuration == 0)
		{
			return;
		}

		tickCount++;
		// A frame lasts frameDuration ticks. With duration 3 it moves on during the third call.
		if (frameDuration > tickCount)
		{
			return;
		}

		tickCount = 0;
		frame++;

		int maxFrames = Game.spriteData[spriteIndex].getFrameCount(animation);
		if (frame >= maxFrames)
		{
			// Without looping the last frame is held, and animationEnded is set again each time
			// its duration runs out.
			if (looping)
				frame = 0;
			else
				frame--;
			animationEnded = true;
		}
	}

	// Set highlight flags; restart the flicker timer when the white highlight is switched on
	public final void setMirror(boolean newMirrorX, boolean newMirrorY)
	{
		// The flicker timer restarts only when the white highlight goes from off to on.
		if (!mirrorX || newMirrorX != mirrorX || !mirrorY || newMirrorY != mirrorY)
		{
			if (newMirrorX && newMirrorX != mirrorX)
			{
				flashTimer = 0;
			}
			mirrorX = newMirrorX;
			mirrorY = newMirrorY;
		}
	}

	// Whether the sprite is drawn with a highlight effect
	private boolean isMirrored()
	{
		if (!mirrorX && !mirrorY)
		{
			return false;
		}
		return true;
	}

	// Estimate approximate distance using octagonal approximation
	public static int approxDistance(int dx, int dy)
	{
		int r = dx;
		int i = dy;

		if (dx < 0)
			r = -dx;
		if (dy < 0)
			i = -dy;
		// This is an octagonal estimate, r + 110*i*i/(256*r), with r the larger axis. For dx 3000
		// and dy 4000 it gives 4000 + 966 = 4966 against the true 5000.
		if (i >= r)
		{
			int tmp = r;
			r = i;
			i = tmp;
		}
		if (r == 0)
			return 0;
		// Below 4400, i*i*110 stays under 2^31 (4400 gives 2,129,600,000). Larger values are
		// reduced to pixels first to avoid overflow.
		if (i < 4400)
			return r + (i * i * 110 / r >> 8);
		else
			return r + (i >> 8) * (i >> 8) * 110 / (r >> 8);
	}

	// Move sprite toward target position at moveSpeed
	public final boolean moveToward(int targetWorldX, int targetWorldY, int moveSpeed)
	{
		// A zero or negative speed never moves and never reports arrival.
		if (moveSpeed <= 0)
			return false;

		int distY = targetWorldY - posY;
		int distX = targetWorldX - posX;
		int dist = approxDistance(distX, distY);

		if (dist == 0)
			return true;

		// The last step lands exactly on the target and reports arrival.
		if (dist <= moveSpeed)
		{
			stepX = distX;
			stepY = distY;
			posX += stepX;
			posY += stepY;
			return true;
		}

		// The step is scaled to moveSpeed along the estimated distance. distX 1000 and distY 0 at
		// speed 256 give stepX 256.
		stepX = distX * moveSpeed / dist;
		stepY = distY * moveSpeed / dist;
		posX += stepX;
		posY += stepY;
		return false;
	}

	// Find the index of the nearest actor in the first (0-4) or second (5-9) group,
	// skipping the given index; optionally quadruples the distance of actors on one side
	// Returns 0 if no candidate is found
	public final int findNearest(boolean slotClass, int index2, boolean slotPosition)
	{
		int minDist = Integer.MAX_VALUE;
		int dist = 0;
		int resultIndex = 0;
		int startIndex = slotClass ? 0 : 5;
		int endIndex = slotClass ? 4 : 9;
		// facingBias flips the sign of x so the side comparisons below work for both facings.
		int facingBias = ((slotClass) == facingRight) ? 1 : -1;

		for (int j = startIndex; j <= endIndex; j++)
		{
			if (j == index2)
				continue;

			// Vertical offsets are doubled, so a 10-pixel vertical gap weighs as 20 pixels.
			dist = distanceSquared(posX, posY << 1, Game.actors[j].posX, Game.actors[j].posY << 1);

			if (slotPosition)
			{
				// Flipped actors are penalised on the lower biased-x side and others on the higher
				// side. Quadrupling the squared distance doubles the distance.
				if (Game.actors[j].flipped)
				{
					if (Game.actors[j].posX * facingBias < posX * facingBias)
						dist <<= 2;
				}
				else
				{
					if (Game.actors[j].posX * facingBias > posX * facingBias)
						dist <<= 2;
				}
			}

			if (minDist > dist)
			{
				minDist = dist;
				resultIndex = j;
			}
		}

		return resultIndex;
	}
}
