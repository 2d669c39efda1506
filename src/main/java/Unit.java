import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Class representing an individual rendered sprite with position and anim data
public class Unit
{
	// Index into the game's sprite data table
	public int spriteSet;

	// Transform mode passed when drawing
	public int dir;

	// Current anim
	public int anim = -1;

	// Frame index within the current anim
	public int frame;

	// Ticks spent on the current frame
	private int tickCount;

	// Ticks spent in the current anim
	private int animationTicks;

	// Whether the anim loops
	public boolean looping = true;

	// Whether the current anim cycle has completed
	public boolean animDone;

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
	public int state;

	public int collisionGroup;

	public boolean facingRight;

	public boolean visible;

	public boolean active;

	public static int idCounter;

	// Horizontal extent in pixels: left and right offsets
	public int[] offsets = new int[2];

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
	public int velX;
	public int velY;

	public int widthUnits;

	// Unit and ball state used by the match code

	// Slot of the unit in drawing and event tables (units 0-9, hoops 10-11, ball 12; bench 100/200)
	public int index;
	// Index of the player within his team's roster
	public int slotIndex;
	public int side;
	public int rowIndex;
	public int kind;
	public int order;
	public int radius;
	public int speedScale;
	public long startTime;
	// Team A (units 0-4)
	public boolean ours;
	// Attacks the basket on the right this period
	public boolean atRight;
	// Bit flags: 2 user controlled, 4 team A, 0x40000 team B, bits 16-30 in play
	public int zone;
	// Behaviour state and its sub-state
	public int phase;
	public int stateTicks;
	public int actionTimer;
	public int timer;
	// Time left in the lane before the three-second violation
	public long laneTimer;
	public int aimDir;
	public int velocityZ;
	public int moveSpeed;
	public int speed;
	public int target;
	public boolean stuck;
	public boolean arrived;
	public boolean canMove;
	public boolean lockedOut;
	public boolean updatesOn;
	public boolean redraw;
	public boolean hasBall;
	public boolean shotTaken;
	public boolean injured;
	public boolean highlighted;
	public int receiver;
	public int markedBy;
	public int assignedTo;
	public int targetSlot;
	public int guardCell;
	public int cell;
	public int formationSlot;
	public int queuedAnim;
	public int pendingEvent;
	public int cooldown;
	public int selectedState;
	public int slot;
	public int animMode;
	// Ratings copied from the player record
	public int rank;
	public int skill;
	public int confidence;
	public int jumpPower;
	public boolean preferUp;
	public int slowSpeed;
	public int idleStyle;
	public int extra;
	public int portraitIndex;
	public int stamina;
	public int fatigue;
	// Ball only: holder, target unit and flight
	public int owner;
	public int rangeBox;
	public int aimTarget;
	public int kickMode;
	public int touchCount;

	// Shared match state
	static boolean turnOpen;
	static boolean possession;
	static boolean paused;
	static boolean pressured;
	static boolean holdLeft;
	static boolean holdRight;
	static boolean counterFlag;
	static boolean shotFlag;
	static boolean scoreFlag;
	static boolean tutorialPass;
	static boolean pendingMoveC;
	static boolean pendingMoveD;
	static int inputFlags;
	static int lastInput;
	static int passTimer;
	static int passDelay;
	static int passTarget;
	static int lastOwner;
	static int interceptSlot;
	static int interruptCount;
	static int receiveCount;
	static int idleTicks;
	static int dashTimer;
	static int dashX;
	static int dashY;
	static int dodgeSide;
	static int lastFeintAnim;
	static int hintTimer;
	static int hitHistory;
	static int lastIndex;
	static int bestValue;
	static int bestRow;
	static int moveCounter;
	static int pendingMoveA;
	static int pendingMoveB;
	static int cellOccupant;
	static int randomOffset;
	static int baseSpeed;
	static int maxLevel;
	static int skillStep;
	static int kickSpot;
	static int kickPower;
	static int shotCount;
	static int bonusCount;
	static int bannerOffset;
	static int effect;
	static int[] scores = new int[16];
	static byte[] roundScores = new byte[16];

	// Tuning tables
	static int[] speedTable;
	static int[] teamWeights;
	static int[] shootChance;
	static int[] blockChance;
	static int[] passChance;
	static int[] scoreChance;
	static int[] saveChance;
	static int[] counterChanceA;
	static int[] counterChanceB;
	static int[] airTime;
	static int[] accel;
	static int[] turnSpeed;
	static int[] aimSkillA;
	static int[] aimSkillB;
	static int[] cooldownTable;
	static int[] rangeBase;
	static int[] rangeSkill;
	static int[] rangeDiv;
	static int[] waitRangeOurs;
	static int[] waitRangeTheirs;
	static int[] targetScores;
	static int[] limits;
	static int[] feintAnimsNear;
	static int[] feintAnimsFar;
	static int[] shotAnimsA0;
	static int[] shotAnimsA30;
	static int[] shotAnimsA50;
	static int[] shotAnimsA70;
	static int[] shotAnimsA90;
	static int[] shotAnimsB0;
	static int[] shotAnimsB30;
	static int[] shotAnimsB50;
	static int[] shotAnimsB70;
	static int[] shotAnimsB90;

	// Initialize sprite with given sprite index
	public Unit(int spriteId, int animationId)
	{
		spriteSet = spriteId;
		playAnim(animationId, 0);
	}

	// Plays a sound for this sprite's sound id
	public final void playSound(int index, int param)
	{
		if (param == 0)
		{
			SoundManager.playEffect(soundId);
			return;
		}
		SoundManager.playEffect(soundId);
	}

	// Check existence of a flag
	public final boolean hasFlag(int flagBit)
	{
		if ((state & flagBit) != 0)
		{
			return true;
		}
		return false;
	}

	// Convert world X coordinate to screen X coordinate
	public static int toScreenX(int worldX)
	{
		// World coordinates carry 8 fractional bits, so 25600 is pixel 100.
		return (worldX >> 8) - GameCanvas.baseX + GameCanvas.offsetX;
	}

	// Convert world Y coordinate to screen Y coordinate
	public static int toScreenY(int worldY)
	{
		return (worldY >> 8) - GameCanvas.baseY + GameCanvas.offsetY;
	}

	// Squared distance in pixels between two world points
	public static int distanceSq(int posX, int posY, int posX2, int posY2)
	{
		// Subtraction binds tighter than the shift, so the difference is converted to pixels. A
		// gap of 512 gives 2.
		int dx = posX - posX2 >> 8;
		int dy = posY - posY2 >> 8;
		return dx * dx + dy * dy;
	}

	// Checks whether the collision boxes of this sprite and another overlap
	public final boolean canReach(int unused[], Unit other)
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
	public static boolean inBounds(int minX, int maxX, int y, Unit other)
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
	public final boolean overlapsBox(Unit other)
	{
		if (posX + GameCanvas.hitBox[0] > other.posX + GameCanvas.hitBox[2])
			return false;
		if (posX + GameCanvas.hitBox[2] < other.posX + GameCanvas.hitBox[0])
			return false;
		if (posY + GameCanvas.hitBox[1] > other.posY + GameCanvas.hitBox[3])
			return false;
		if (posY + GameCanvas.hitBox[3] < other.posY + GameCanvas.hitBox[1])
			return false;
		return true;
	}

	// Whether the sprite lies horizontally within the 176-pixel view
	public final boolean isOnScreenX()
	{
		// The width offsets are in pixels, compared against the 176-pixel view starting at
		// cameraX.
		if ((posX >> 8) + offsets[1] >= GameCanvas.baseX && (posX >> 8) + offsets[0] <= GameCanvas.baseX + 176)
			return true;
		return false;
	}

	// Whether the sprite lies horizontally within the 60-pixel overlay area
	public final boolean isNearPlayer()
	{
		if (GameCanvas.screenState == 5 || GameCanvas.screenState == 48)
			if (GameCanvas.overlayEnabled)
			{
				if ((posX >> 8) + offsets[1] < GameCanvas.overlayX + GameCanvas.baseX)
					return false;
				if ((posX >> 8) + offsets[0] > GameCanvas.overlayX + GameCanvas.baseX + 60)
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

		// y is kept between 100 and 210 pixels.
		if (py < 25600)
		{
			result[1] = 25600;
		}
		else if (py > 53760)
		{
			result[1] = 53760;
		}

		if (px < 10240)
		{
			// The left limit slides from 10240 at the top y to 2560 at y 53760. The right limit
			// mirrors this about the centre 61440, from 112640 to 120320.
			int clampL = 10240 - 7680 * (result[1] - 25600) / 28160;
			if (clampL > px)
			{
				result[0] = clampL;
			}
		}
		else if (px > 112640)
		{
			int clampH = 112640 + 7680 * (result[1] - 25600) / 28160;
			if (clampH < px)
			{
				result[0] = clampH;
			}
		}

		return result;
	}

	// Set anim and transform flags
	public final void playAnim(int animationLayer, int dir)
	{
		// Without sprite data only the anim number is stored.
		if (GameCanvas.sprites[spriteSet] == null)
		{
			anim = animationLayer;
			return;
		}

		this.dir = dir;
		frameSequence = null;

		// Requesting the current anim or -1 keeps the frame and timers. The flags are still
		// applied and any sequence is cancelled.
		if (animationLayer != anim && animationLayer != -1)
		{
			anim = animationLayer;
			frame = 0;
			tickCount = 0;
			animationTicks = 0;
			animDone = false;
		}
	}

	// Start a sequence of up to three animations
	public final void setAnimationWithSequence(int startFrame, int midFrame, int endFrame)
	{
		if (GameCanvas.sprites[spriteSet] == null)
		{
			anim = startFrame;
			return;
		}

		sequenceStep = 0;
		frameSequence = new int[3];
		frameSequence[0] = startFrame;
		frameSequence[1] = midFrame;
		frameSequence[2] = endFrame;

		anim = startFrame;
		frame = 0;
		tickCount = 0;
		animationTicks = 0;
		animDone = false;
	}

	// Generate a random number in range [min, max)
	public static int randomInt(int rangeMin, int rangeMax)
	{
		if (rangeMin >= rangeMax)
		{
			return rangeMin;
		}
		// Masking to 24 bits keeps the value non-negative, so the remainder lands in [min, max).
		return rangeMin + (GameCanvas.random.nextInt() & 0xFFFFFF) % (rangeMax - rangeMin);
	}

	// Main sprite draw method handling the white and brightened highlight effects
	public void draw(Graphics g, boolean updateAnim)
	{
		if (GameCanvas.sprites[spriteSet] == null)
		{
			return;
		}

		if (isOnScreenX())
		{
			int screenX = toScreenX(posX);
			int screenY = toScreenY(posY - height);

			int state = GameCanvas.state;
			GameCanvas.state = state;

			if (isMirrored())
			{
				Sprite data = GameCanvas.sprites[spriteSet];
				// The buffer is 100 by 120, one int per pixel.
				int[] pixels = new int[12000];

				// Render the frame onto a magenta-filled 100x120 buffer
				bufferGraphics = bufferImage.getGraphics();
				bufferGraphics.setColor(16711935);
				bufferGraphics.fillRect(0, 0, 100, 120);
				// The frame is anchored at (50, 115) in the buffer. drawRGB below offsets by the
				// same amounts, so the anchor lands on screenX, screenY.
				data.drawFrame(bufferGraphics, anim, frame, 50, 115, dir, 0, 0, offsetX, offsetY);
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
				GameCanvas.sprites[spriteSet].drawFrame(g, anim, frame, screenX, screenY, dir, 0, 0, offsetX, offsetY);
			}

			// Also draw onto the overlay when the sprite lies inside it
			if (isNearPlayer())
			{
				GameCanvas.sprites[spriteSet].drawFrame(GameCanvas.overlayGraphics, anim, frame, screenX - GameCanvas.overlayX, screenY - GameCanvas.overlayY, dir, 0, 0, offsetX, offsetY);
			}
		}

		// This runs even when the sprite is off screen, so animations keep time.
		updateAnimation(updateAnim);
	}

	// Update anim frame counter and handle sequence playback
	public final void updateAnimation(boolean updateAnim)
	{
		if (updateAnim)
		{
			advanceFrame();
			// looping is reset after every advance. A caller that wants the last frame held must
			// clear it before each update.
			looping = true;

			// With pingPong the step alternates 1, 0, 1 and never reaches 2. A -1 entry keeps the
			// current anim but still moves the step on.
			if (frameSequence != null && animDone && sequenceStep < 2)
			{
				sequenceStep++;
				if (pingPong)
				{
					sequenceStep %= 2;
				}

				if (frameSequence[sequenceStep] != -1)
				{
					anim = frameSequence[sequenceStep];
					frame = 0;
					tickCount = 0;
					animationTicks = 0;
					animDone = false;
				}
			}
		}
	}

	// Advance anim frame with time-based progression
	public final void advanceFrame()
	{
		// A negative tick count freezes the anim entirely.
		if (tickCount < 0)
		{
			return;
		}

		animationTicks++;
		animDone = false;

		int frameDuration = GameCanvas.sprites[spriteSet].getFrameDuration(anim, frame);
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

		int maxFrames = GameCanvas.sprites[spriteSet].getFrameCount(anim);
		if (frame >= maxFrames)
		{
			// Without looping the last frame is held, and animDone is set again each time
			// its duration runs out.
			if (looping)
				frame = 0;
			else
				frame--;
			animDone = true;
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
	public static int distance(int dx, int dy)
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
	public final boolean moveTo(int targetWorldX, int targetWorldY, int moveSpeed)
	{
		// A zero or negative speed never moves and never reports arrival.
		if (moveSpeed <= 0)
			return false;

		int distY = targetWorldY - posY;
		int distX = targetWorldX - posX;
		int dist = distance(distX, distY);

		if (dist == 0)
			return true;

		// The last step lands exactly on the target and reports arrival.
		if (dist <= moveSpeed)
		{
			velX = distX;
			velY = distY;
			posX += velX;
			posY += velY;
			return true;
		}

		// The step is scaled to moveSpeed along the estimated distance. distX 1000 and distY 0 at
		// speed 256 give velX 256.
		velX = distX * moveSpeed / dist;
		velY = distY * moveSpeed / dist;
		posX += velX;
		posY += velY;
		return false;
	}

	// Find the index of the nearest actor in the first (0-4) or second (5-9) group,
	// skipping the given index; optionally quadruples the distance of actors on one side
	// Returns 0 if no candidate is found
	public final int pickSlot(boolean slotClass, int index2, boolean slotPosition)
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
			dist = distanceSq(posX, posY << 1, GameCanvas.units[j].posX, GameCanvas.units[j].posY << 1);

			if (slotPosition)
			{
				// Flipped actors are penalised on the lower biased-x side and others on the higher
				// side. Quadrupling the squared distance doubles the distance.
				if (GameCanvas.units[j].atRight)
				{
					if (GameCanvas.units[j].posX * facingBias < posX * facingBias)
						dist <<= 2;
				}
				else
				{
					if (GameCanvas.units[j].posX * facingBias > posX * facingBias)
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
	static boolean isHeld(int mask)
	{
		return (inputFlags & mask) != 0;
	}

	static boolean canSee(int unit)
	{
		return false;
	}

	static int getRole(int unit)
	{
		return 0;
	}

	static boolean inZone(int dir, int x, int y, int x2, int y2, int zoneId)
	{
		return false;
	}

	public final void setState(int newState)
	{
	}

	public final void queueAction(int code, int arg)
	{
	}

	public final void setTimer(int ticks)
	{
	}

	public final void setTactic(int tactic)
	{
	}

	public final void setStats(byte[] record)
	{
	}

	public final void setPlayer(int rosterEntry)
	{
	}

	public final void refreshStats()
	{
	}

	public final void refreshFace()
	{
	}

	public final void applySpeed(int delta)
	{
	}

	public final void applyPhysics()
	{
	}

	public final void updateMotion()
	{
	}

	public final void updateFall()
	{
	}

	public final void setVelocity(int vx, int vy, int vz)
	{
	}

	public final void stepMove(int dx, int dy)
	{
	}

	public final int moveTowards(int x, int y, int speed, int margin)
	{
		return 0;
	}

	public final boolean arrive()
	{
		return false;
	}

	public final void reachedTarget()
	{
	}

	public final void standStill()
	{
	}

	public final void chase()
	{
	}

	public final void clearTarget()
	{
	}

	public final void clearMoves()
	{
	}

	public final void resetPose()
	{
	}

	public final void resetStance()
	{
	}

	public final void setShootPose()
	{
	}

	public final void takeBall()
	{
	}

	public final void unmark()
	{
	}

	public final void assignMark(int unit)
	{
	}

	public final boolean canCover(int unit)
	{
		return false;
	}

	public final boolean canReachSpot(int spot, int x, int y)
	{
		return false;
	}

	public final boolean isNearGoal(int spot, int x, int y)
	{
		return false;
	}

	public final boolean canShoot()
	{
		return false;
	}

	public final boolean hasGoal()
	{
		return false;
	}

	public final int countNearby()
	{
		return 0;
	}

	public final int findNearestOpponent()
	{
		return -1;
	}

	public final boolean findBall()
	{
		return false;
	}

	public final boolean isBusy()
	{
		return false;
	}

	public final boolean isCharging()
	{
		return false;
	}

	public final boolean isDefending()
	{
		return false;
	}

	public final boolean isDone()
	{
		return false;
	}

	public final boolean isInPlay()
	{
		return false;
	}

	public final void assign(int shooter, boolean success)
	{
	}
}
