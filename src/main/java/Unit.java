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
	// Role bits: 2 the user's player on offence, 4 the other attackers, 0x20000 the user's player on
	// defence, 0x40000 the other defenders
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
	// Ratings from record bytes 4-11: speed, shooting, passing, jumping, defence, strength,
	// stamina, overall
	public int[] ratings = new int[8];
	public int tireAcc;
	// Ball in the air: start point and height, ticks of the flight, tick reached, arc and end height
	public int fromX;
	public int fromY;
	public int fromH;
	public int flightTicks;
	public int flightT;
	public int arc;
	public int toH;
	// The shot flies to the rim (lay-up, dunk) rather than being a jump shot
	public boolean driveShot;
	// Ball: the shot in the air is a free throw
	public boolean ftShot;
	// Last possession the offence spot was picked for
	public int spotSerial;
	// Frame of the last tap, for the double tap that dodges
	static long lastTapFrame;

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
	// The one-on-one: the user's take-off was at the spot with enough power
	static boolean takeoffOk;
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
	static int kickSpot;
	static int kickPower;
	static int shotCount;
	static int bonusCount;
	static int bannerOffset;
	static int effect;
	static int[] scores = new int[16];
	static byte[] roundScores = new byte[16];

	// Tuning tables: placeholders sized by their callers, indexed by difficulty (selectedTeam) unless
	// noted; the one-on-one counts its rounds 0-6 in selectedTeam, so these have 7 entries, the
	// last four as the third
	static int maxLevel = 100;
	static int skillStep = 5;
	// Base run speed by period length option
	static int[] speedTable = { 1024, 1152, 1280, 1408 };
	// CPU ratings in percent
	static int[] teamWeights = { 80, 90, 100, 100, 100, 100, 100 };
	static int[] shootChance = { 30, 40, 50, 50, 50, 50, 50 };
	static int[] blockChance = { 165, 155, 145, 145, 145, 145, 145 };
	static int[] passChance = { 150, 130, 110, 110, 110, 110, 110 };
	static int[] scoreChance = { 95, 105, 115, 115, 115, 115, 115 };
	// The one-on-one computer's chance in percent to miss a dunk, 7 by level (stage): entry
	// stage * 7 + 6 - round
	static int[] saveChance = new int[35];
	static int[] counterChanceA = { 60, 45, 30, 30, 30, 30, 30 };
	static int[] counterChanceB = { 40, 30, 20, 20, 20, 20, 20 };
	static int[] airTime = { 8, 10, 12, 12, 12, 12, 12 };
	static int[] accel = { -3, -3, -3, -3, -3, -3, -3 };
	static int[] turnSpeed = { 12, 12, 12, 12, 12, 12, 12 };
	static int[] aimSkillA = { 80, 65, 50, 50, 50, 50, 50 };
	static int[] aimSkillB = { 40, 55, 70, 70, 70, 70, 70 };
	static int[] cooldownTable = { 10, 15, 20, 20, 20, 20, 20 };
	// Shot range in pixels: base + skill * rangeSkill / rangeDiv
	static int[] rangeBase = { 110, 100, 90, 90, 90, 90, 90 };
	static int[] rangeSkill = { 1, 1, 1, 1, 1, 1, 1 };
	static int[] rangeDiv = { 2, 2, 2, 2, 2, 2, 2 };
	// Wait before a rebound jump, a pair by difficulty
	static int[] waitRangeOurs = { 2, 6, 3, 8, 4, 10 };
	static int[] waitRangeTheirs = { 4, 10, 3, 8, 2, 6 };
	// Shootout: the points each round of the ladder needs (of 30 at most)
	static int[] targetScores = { 10, 12, 13, 14, 15, 16, 17, 18 };
	static int[] limits = { 10, 12, 13, 14, 15, 16, 17, 18 };
	static int[] feintAnimsNear = { 176, 177 };
	static int[] feintAnimsFar = { 177, 178 };
	// Jump shots and drives by skill tier
	static int[] shotAnimsA0 = { 111 };
	static int[] shotAnimsA30 = { 111 };
	static int[] shotAnimsA50 = { 111, 115 };
	static int[] shotAnimsA70 = { 115, 117 };
	static int[] shotAnimsA90 = { 115, 117 };
	static int[] shotAnimsB0 = { 120 };
	static int[] shotAnimsB30 = { 120 };
	static int[] shotAnimsB50 = { 120, 122 };
	static int[] shotAnimsB70 = { 122, 124 };
	static int[] shotAnimsB90 = { 124 };

	static
	{
		// 45 in the first round of level 1, fewer later in the contest and on higher levels
		for (int i = 0; i < 35; i++)
		{
			saveChance[i] = Math.max(5, 45 - 8 * (i / 7) - 2 * (6 - i % 7));
		}
	}

	// Initialize sprite with given sprite index
	public Unit(int spriteId, int animationId)
	{
		spriteSet = spriteId;
		playAnim(animationId, 0);
		markedBy = assignedTo = guardCell = targetSlot = queuedAnim = receiver = -1;
		owner = target = -1;
		cell = 32;
		updatesOn = true;
		canMove = true;
		speedScale = 100;
		stamina = maxLevel;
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
		// GameCanvas.baseX.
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
	public final void playAnim(int newAnim, int dir)
	{
		// Without sprite data only the anim number is stored.
		if (GameCanvas.sprites[spriteSet] == null)
		{
			anim = newAnim;
			return;
		}

		this.dir = dir;
		frameSequence = null;

		// Requesting the current anim or -1 keeps the frame and timers. The flags are still
		// applied and any sequence is cancelled.
		if (newAnim != anim && newAnim != -1)
		{
			anim = newAnim;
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

			if (isMirrored())
			{
				// The buffer is 100 by 120, one int per pixel.
				int[] pixels = new int[12000];

				// Render the frame onto a magenta-filled 100x120 buffer
				bufferGraphics = bufferImage.getGraphics();
				bufferGraphics.setColor(16711935);
				bufferGraphics.fillRect(0, 0, 100, 120);
				// The frame is anchored at (50, 115) in the buffer. drawRGB below offsets by the
				// same amounts, so the anchor lands on screenX, screenY.
				GameCanvas.sprites[spriteSet].drawFrame(bufferGraphics, anim, frame, 50, 115, dir, 0, 0, offsetX, offsetY);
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

	// Rating indices of ratings[]
	static final int R_SPEED = 0;
	static final int R_SHOOT = 1;
	static final int R_JUMP = 3;
	static final int R_DEF = 4;
	static final int R_REB = 5;
	static final int R_STAMINA = 6;

	// Shot and free-throw spots, reach boxes in front of a unit: forward min, max and lateral half
	// width, in world units
	static final int[][] ZONES = { { 0, 10240, 3840 }, { 0, 5120, 1536 }, { -1024, 7680, 2560 } };

	// Formation spots of the offence for the left basket: top, two wings, two posts
	static final int[] SPOTS = { 40960, 39552, 34816, 28672, 34816, 50432, 17408, 30720, 17408, 46080 };

	// The basket this unit attacks this period
	final int attackX()
	{
		return atRight ? 113920 : 8960;
	}

	// The way toward the unit's own basket along x
	final int back()
	{
		return atRight ? -1 : 1;
	}

	// Distance to a point where y counts double, as for the baskets
	static int dist(int dx, int dy)
	{
		return distance(dx < 0 ? -dx : dx, (dy < 0 ? -dy : dy) << 1);
	}

	static boolean isThree(int x, int y, Unit u)
	{
		return dist(u.attackX() - x, 37888 - y) > 29700;
	}

	// In the three-second area of the basket the unit attacks
	final boolean inLane()
	{
		return (atRight ? posX >= 94640 : posX <= 28240) && posY > 32216 && posY <= 42696;
	}

	final boolean isControlled()
	{
		return zone == 2 || zone == 0x20000;
	}

	// The user's defender takes the holder when he is on screen
	static boolean canSee(int unit)
	{
		return GameCanvas.units[unit].isOnScreenX();
	}

	// 1 when the unit is in his front court
	static int getRole(int unit)
	{
		Unit v = GameCanvas.units[unit];
		return (v.atRight ? v.posX > 61440 : v.posX < 61440) ? 1 : 0;
	}

	// Whether (x2, y2) lies in box zoneId in front of (x, y) looking dir (0 up, 1 right, 2 down,
	// 3 left); 0 is the lane ahead, 5 the steal reach, 6 the pressure box
	static boolean inZone(int dir, int x, int y, int x2, int y2, int zoneId)
	{
		int f;
		int s;
		switch (dir)
		{
			case 1:
				f = x2 - x;
				s = y2 - y;
				break;
			case 3:
				f = x - x2;
				s = y2 - y;
				break;
			case 0:
				f = (y - y2) << 1;
				s = x2 - x;
				break;
			default:
				f = (y2 - y) << 1;
				s = x2 - x;
				break;
		}
		int[] z = ZONES[zoneId == 5 ? 1 : zoneId == 6 ? 2 : 0];
		return f >= z[0] && f <= z[1] && s >= -z[2] && s <= z[2];
	}

	// Callers set phase before the state, so it is left alone
	public final void setState(int newState)
	{
		state = newState;
		stateTicks = 0;
	}

	// A unit event after delay ticks
	public final void queueAction(int code, int delay)
	{
		GameCanvas.queueEvent(index, code, delay);
	}

	// Reaction delay of the AI; timer is the shot's flight counter and stays
	public final void setTimer(int ticks)
	{
		actionTimer = ticks;
	}

	// A bump: 0 stops the holder, 5 knocks the unit down, 7 is a missed block in the air
	public final void setTactic(int tactic)
	{
		if (state == -1 || state == 10 || state == 4)
		{
			return;
		}
		if (height > 0 || state == 25 || state == 27)
		{
			actionTimer = tactic * 6;
			return;
		}
		velX = velY = 0;
		if (tactic == 0)
		{
			if (state != 24 && state != 3)
			{
				setState(0);
				playAnim(hasBall ? 1 : 0, dir);
			}
			actionTimer = 8;
			return;
		}
		setState(2);
		timer = tactic * 6;
		playAnim(hasBall ? 1 : 9, dir);
	}

	// Ratings from a 12-byte player record: 0 position, 1 portrait, 3 style bits, 4-11 ratings
	public final void setStats(byte[] record)
	{
		if (record == null)
		{
			return;
		}
		for (int k = 0; k < 8; k++)
		{
			ratings[k] = record[4 + k] & 0xFF;
		}
		portraitIndex = record[1] & 15;
		preferUp = (record[3] & 1) != 0;
		idleStyle = record[3] >> 1 & 1;
		extra = record[3] >> 2 & 1;
		skill = ratings[R_SHOOT];
		jumpPower = ratings[R_JUMP] * 90;
		confidence = ratings[R_DEF];
		// The team-play tutorial's block is always clean
		rank = GameCanvas.gameMode == 32 && ours ? 100 : ratings[R_REB];
		refreshStats();
	}

	// Puts roster player entry (0-14, or 15-29 for team B) on this court unit
	public final void setPlayer(int rosterEntry)
	{
		if (rosterEntry >= 15)
		{
			rosterEntry -= 15;
		}
		slotIndex = rosterEntry;
		int g = (ours ? 0 : 15) + rosterEntry;
		setStats(GameCanvas.matchHistory[ours ? 0 : 1][rosterEntry]);
		kind = (ours ? 0 : 2) + extra;
		stamina = GameCanvas.npcs[g].stamina;
		injured = GameCanvas.npcs[g].injured;
		tireAcc = 0;
		refreshStats();
	}

	// Run speed from the period's base speed, the speed rating and stamina
	public final void refreshStats()
	{
		int s = fatigue * (80 + ratings[R_SPEED] * 40 / 100) / 100;
		s = s * (70 + 30 * stamina / maxLevel) / 100;
		s = s * speedScale / 100;
		speed = s < 384 ? 384 : s;
		slowSpeed = speed / 3;
		if (moveSpeed <= 0)
		{
			moveSpeed = speed;
		}
		if (anim >= 0)
		{
			playAnim(anim, dir);
		}
	}

	// Faces aimDir
	public final void refreshFace()
	{
		if (aimDir == 1)
		{
			dir = 0;
		}
		else if (aimDir == 3)
		{
			dir = 1;
		}
		if (anim >= 0)
		{
			playAnim(anim, dir);
		}
	}

	// The period's base run speed
	public final void applySpeed(int delta)
	{
		fatigue = baseSpeed + delta;
		refreshStats();
	}

	// End of a unit's tick: push out of other players, keep on court, find the court cell. Movers
	// move the unit themselves; canMove false means a scripted or airborne move this tick.
	public final void applyPhysics()
	{
		if (index > 9)
		{
			return;
		}
		lockedOut = false;
		if (canMove && height == 0 && state != 10 && state != 35 && state != 36 && state != -1)
		{
			for (int k = 0; k < 10; k++)
			{
				Unit o = GameCanvas.units[k];
				if (k == index || o.state == -1 || o.height > 0)
				{
					continue;
				}
				if (overlapsBox(o))
				{
					posX += posX >= o.posX ? 512 : -512;
					lockedOut = true;
					break;
				}
			}
			clampPosition();
		}
		canMove = true;
		cell = StageLogic.classifyPosition(posX, posY);
	}

	// One tick of the unit's state; the ball and hoops come here too
	public final void updateMotion()
	{
		if (index == 12)
		{
			updateBall();
			return;
		}
		if (index > 9)
		{
			return;
		}
		stateTicks++;
		if (queuedAnim >= 0 || anim >= 165 && anim <= 167)
		{
			EnemyAi.applyPendingMove(this);
		}
		switch (state)
		{
			case 0:
			case 29:
				if (!isControlled())
				{
					updateAi();
				}
				return;
			case 1:
				EnemyAi.updateDodge(this);
				return;
			case 2:
				velX = velY = 0;
				if (--timer <= 0)
				{
					setState(0);
					playAnim(hasBall ? 1 : 0, dir);
				}
				return;
			case 3:
				EnemyAi.updatePass(this);
				return;
			case 4:
				updateFreeThrow();
				return;
			case 5:
				EnemyAi.updateSteal(this, anim);
				return;
			case 7:
				if (hasBall)
				{
					aiHolder();
				}
				if (state == 7)
				{
					setState(0);
				}
				return;
			case 10:
				updateInbound();
				return;
			case 11:
				velX = velY = 0;
				if (animDone)
				{
					setState(0);
					playAnim(hasBall ? 1 : 0, dir);
				}
				return;
			case 12:
				EnemyAi.updateRebound(this);
				return;
			case 15:
			case 25:
				EnemyAi.updateShoot(this);
				if (GameCanvas.gameMode == 8 && state == 0)
				{
					afterContestShot();
				}
				return;
			case 19:
			case 35:
			case 36:
				walkToTarget();
				return;
			case 24:
			{
				int pre = anim;
				int sx = posX;
				int sy = posY;
				EnemyAi.chooseAction(this);
				afterShotSetup(pre, sx, sy);
				if (GameCanvas.gameMode == 8 && state == 0)
				{
					afterContestShot();
				}
				return;
			}
			case 27:
				EnemyAi.updateJump(this);
				return;
			case 28:
				setState(0);
				return;
			case 31:
				EnemyAi.updateSetScreen(this);
				return;
			case 32:
				updateShootout();
				return;
			case 33:
				updateOneOnOne();
				return;
		}
	}

	// States 19, 35 (to a restart spot) and 36 (walk-on before a period): walk to the target, then
	// stand facing the ball
	private void walkToTarget()
	{
		if (arrived || state == 36 && phase != 301)
		{
			return;
		}
		if (moveTowards(targetX, targetY, speed, 1) == 0)
		{
			arrived = true;
			if (state == 36)
			{
				phase = 302;
			}
			Unit ball = GameCanvas.activeScene;
			aimDir = ball.posX > posX ? 1 : 3;
			dir = aimDir == 1 ? 0 : 1;
			playAnim(hasBall ? 1 : 0, dir);
			if (state == 19 && GameCanvas.gameMode <= 4 && !isControlled())
			{
				setState(0);
			}
		}
	}

	// After chooseAction set up a shot: a jump shot leaves from where the shooter stands, a drive
	// flies to the rim; the ball counts three beyond the line
	private void afterShotSetup(int pre, int sx, int sy)
	{
		if (state != 25 || stateTicks != 0)
		{
			return;
		}
		if (GameCanvas.gameMode == 16)
		{
			// The one-on-one's dunk reaches the rim before the dunker lands
			driveShot = true;
			return;
		}
		// A move the tutorial turns into a shot (resetStance) leaves from the spot too
		driveShot = !(pre == 110 || pre == 126 || pre == 129 || pre == 71 || pre == 76 || pre == 81 || pre == 85 || pre == 97 || pre == 104);
		if (!driveShot)
		{
			posX = sx;
			posY = sy;
			targetX = sx;
			targetY = sy;
			moveSpeed = 0;
		}
		GameCanvas.activeScene.kickMode = !driveShot && isThree(sx, sy, this) ? 3 : 2;
	}

	// State 32, the shooter of the shootout: phase 0 the intro text, 99 the round card, 1 shooting
	// at spot kickSpot (a ball from the rack once the last one has settled; 0 shoots), 2 walking to
	// the next spot, 103 all balls shot, 104 the end text, 105 the tally's outro, then the result
	public final void updateShootout()
	{
		Unit ball = GameCanvas.activeScene;
		stateTicks++;
		velX = velY = 0;
		height = 0;
		switch (phase)
		{
			case 0:
				playAnim(hasBall ? 1 : 0, dir);
				if (GameCanvas.eventCounter > 5 && GameCanvas.isKeyPressed(8208))
				{
					phase = 99;
					stateTicks = 0;
				}
				break;
			case 99:
				if (stateTicks >= 40)
				{
					// The clock starts
					phase = 1;
					GameCanvas.clockRunning = true;
					GameCanvas.lastSaveTime = GameCanvas.elapsedTicks;
				}
				break;
			case 1:
				if (!hasBall && !ball.hasFlag(4 | 32) && ball.flightTicks == 0)
				{
					hasBall = true;
					ball.setBall(1);
					ball.owner = 0;
					ball.target = -1;
					aimDir = 1;
					dir = 0;
					playAnim(1, dir);
				}
				if (hasBall && GameCanvas.isKeyHeld(256))
				{
					EnemyAi.chooseAction(this);
				}
				break;
			case 2:
			{
				int w = GameCanvas.readScriptWord(41, kickSpot);
				if (moveTowards((w & 0xffff) << 8, (w >> 16 & 0xffff) << 8, speed, 1) == 0)
				{
					phase = 1;
					aimDir = 1;
					dir = 0;
					playAnim(0, dir);
				}
				break;
			}
			case 104:
				stateTicks = 0;
				playAnim(0, dir);
				if (GameCanvas.isKeyPressed(8208) && (ball.stateTicks > 30 || ball.hasFlag(1) && !ball.hasFlag(4) && !ball.hasFlag(32)))
				{
					GameCanvas.scoreboardFrame = 1000;
					phase = 105;
				}
				break;
			case 105:
				if (GameCanvas.scoreboardFrame == -1)
				{
					GameCanvas.resultAnim = GameCanvas.stats[0] >= targetScores[GameCanvas.bonusRow] ? 18 : 19;
					GameCanvas.animFrame = 0;
					phase = 106;
				}
				break;
		}
	}

	// The shootout's shooter is back in state 0: a released ball is counted and the rack shows one
	// ball less; after the fifth he walks to the next spot, after the last the buzzer sounds
	private void afterContestShot()
	{
		boolean released = !hasBall;
		setState(32);
		velX = velY = 0;
		if (!released)
		{
			phase = 1;
			return;
		}
		shotCount++;
		bestRow--;
		scores[14]++;
		Unit rack = GameCanvas.popups[kickSpot];
		rack.playAnim(4 + shotCount, rack.dir);
		if (bestRow <= 0)
		{
			phase = 103;
			GameCanvas.clockRunning = false;
			GameCanvas.focusActor = 0;
			GameCanvas.replayAnim = 9;
			GameCanvas.animFrame = 0;
		}
		else if (shotCount >= 5)
		{
			kickSpot++;
			shotCount = 0;
			phase = 2;
		}
		else
		{
			phase = 1;
		}
	}

	// State 33, the one-on-one's units 0 (the user) and 5 (the computer), who take turns alone on
	// court: 0 the intro text, 108 the VS card, 113 waiting away, 114 the turn's banner, 109 the
	// run-up (the user taps 5 for power and holds 0 to take off), 110 the dunk (states 24, 25),
	// 111 after it, 116 the user ran past the spot, 115 the extra round's banner, 112 the final
	// table and text, 117 the result. In the tutorial (difficulty 13 and on) the user tries again.
	public final void updateOneOnOne()
	{
		boolean user = index == 0;
		Unit ball = GameCanvas.activeScene;
		int spot = GameCanvas.bonusMin[kickSpot];
		velX = velY = 0;
		switch (phase)
		{
			case 0:
				if (GameCanvas.eventCounter > 5 && GameCanvas.isKeyPressed(8208))
				{
					phase = 108;
					stateTicks = 0;
				}
				break;
			case 108:
				if (stateTicks >= 45)
				{
					startTurn(this);
				}
				break;
			case 113:
				canMove = false;
				break;
			case 114:
				if (stateTicks >= bannerTicks())
				{
					phase = 109;
					kickPower = user ? 0 : Math.min(100, randomInt(50 + 10 * GameCanvas.stage, 101));
				}
				break;
			case 109:
				if (user)
				{
					// Placeholders: a tap adds 15, a third of the frames take 1 off
					if (GameCanvas.isKeyPressed(8208))
					{
						kickPower = Math.min(100, kickPower + 15);
					}
					else if (GameCanvas.frameCount % 3 == 0 && kickPower > 0)
					{
						kickPower--;
					}
					bannerOffset = kickPower / 2;
					if (GameCanvas.isKeyHeld(256))
					{
						takeOff(spot);
						break;
					}
					if (posX >= (spot + 26) << 8)
					{
						phase = 116;
						stateTicks = 0;
						hasBall = false;
						ball.setBall(16);
						playAnim(0, dir);
						break;
					}
				}
				else if (posX >= spot << 8)
				{
					takeOff(spot);
					break;
				}
				moveTowards(113920, posY, speed, 1);
				break;
			case 111:
			case 116:
				if (stateTicks == 1)
				{
					scoreAttempt(phase == 111 && ball.hasFlag(4096));
				}
				if (stateTicks >= 40)
				{
					endTurn();
				}
				break;
			case 115:
				if (stateTicks >= 40)
				{
					park(this);
					startTurn(GameCanvas.units[5]);
				}
				break;
			case 112:
				if (stateTicks > 90)
				{
					stateTicks = 90;
				}
				if (stateTicks == 90 && GameCanvas.eventCounter > 5 && GameCanvas.isKeyPressed(8208))
				{
					GameCanvas.resultAnim = roundScores[0] > roundScores[1] ? 18 : 19;
					GameCanvas.animFrame = 0;
					phase = 117;
				}
				break;
		}
	}

	// The take-off: the user's counts when it is inside the spot's zone with half the power or more
	private void takeOff(int spot)
	{
		phase = 110;
		takeoffOk = kickPower >= 50 && posX > (spot - 12) << 8 && posX < (spot + 26) << 8;
		EnemyAi.chooseAction(this);
	}

	// Ticks of a turn's banner: its intro, the blinking and its outro (MenuScreens.drawGameHud)
	private int bannerTicks()
	{
		int base = index == 0 ? 4 : 0;
		Sprite sheet = GameCanvas.sprites[14];
		return sheet == null ? 30 : sheet.getFrameCount(3 + base) + 20 + sheet.getFrameCount(6 + base);
	}

	// A turn of unit q: the banner, with the ball at the run-up's start for the current spot
	private static void startTurn(Unit q)
	{
		Unit ball = GameCanvas.activeScene;
		q.setState(33);
		q.phase = 114;
		q.atRight = true;
		q.aimDir = 1;
		q.dir = 0;
		q.height = 0;
		q.posX = GameCanvas.kickPositions[kickSpot * 2];
		q.posY = GameCanvas.kickPositions[kickSpot * 2 + 1];
		q.hasBall = true;
		ball.setBall(1);
		ball.owner = q.index;
		ball.target = -1;
		ball.height = 0;
		ball.flightTicks = 0;
		q.playAnim(1, 0);
		kickPower = 0;
		bannerOffset = 0;
		GameCanvas.popups[0].posX = (GameCanvas.bonusMin[kickSpot] + 33) << 8;
		GameCanvas.eventCounter = 0;
	}

	// The unit waits off court
	private static void park(Unit u)
	{
		u.posX = -128000;
		u.posY = -128000;
		u.hasBall = false;
		u.setState(33);
		u.phase = 113;
		u.canMove = false;
	}

	// The turn's points: 6 and a quarter of the power for a made dunk, none for a miss
	private void scoreAttempt(boolean made)
	{
		int r = GameCanvas.selectedTeam;
		int pts = made ? 6 + kickPower / 25 : 0;
		roundScores[2 + 2 * r + (index == 0 ? 0 : 1)] = (byte) pts;
		scores[(index == 0 ? 2 : 7) + (r < 5 ? r : r - 5)] = pts;
	}

	// After a turn: the other's turn, or the round's winner and the next round; a tie after five
	// rounds plays up to two extra rounds, then the final table
	private void endTurn()
	{
		hasBall = false;
		if (GameCanvas.difficulty != 0)
		{
			startTurn(this);
			return;
		}
		if (index != 0)
		{
			park(this);
			startTurn(GameCanvas.units[0]);
			return;
		}
		int r = GameCanvas.selectedTeam;
		int a = roundScores[2 + 2 * r];
		int b = roundScores[3 + 2 * r];
		if (a > b)
		{
			roundScores[0]++;
		}
		else if (b > a)
		{
			roundScores[1]++;
		}
		scores[0] = roundScores[0];
		scores[1] = roundScores[1];
		bestRow--;
		GameCanvas.selectedTeam = ++r;
		kickSpot = r < 4 ? r : 4;
		boolean decided = roundScores[0] != roundScores[1];
		if (r < 5)
		{
			park(this);
			startTurn(GameCanvas.units[5]);
		}
		else if (r < 7 && !decided)
		{
			if (r == 5)
			{
				scoreFlag = true;
				for (int i = 2; i < 12; i++)
				{
					scores[i] = 0;
				}
			}
			setState(33);
			phase = 115;
		}
		else
		{
			setState(33);
			phase = 112;
			posX = GameCanvas.kickPositions[0];
			posY = GameCanvas.kickPositions[1];
			playAnim(roundScores[0] > roundScores[1] ? 163 : 0, 0);
		}
	}

	// The user let go of the keys
	public final void setVelocity(int vx, int vy, int vz)
	{
		velX = vx;
		velY = vy;
		if (vx == 0 && vy == 0)
		{
			playAnim(hasBall ? (pendingEvent == 3 ? 160 : pendingEvent != 0 ? 161 : 1) : (zone & 0x7fff0000) != 0 ? 26 : 0, dir);
		}
	}

	// A user step along dashX/dashY at speed; style 64 slides facing the marked man, 128 keeps
	// the facing
	public final void stepMove(int speed, int style)
	{
		int dx = dashX;
		int dy = dashY;
		if (dx == 0 && dy == 0)
		{
			return;
		}
		velX = dx * speed;
		velY = dy * speed * 3 / 4;
		if (dx != 0 && dy != 0)
		{
			velX = velX * 181 >> 8;
			velY = velY * 181 >> 8;
		}
		posX += velX;
		posY += velY;
		clampPosition();
		canMove = false;
		if (style == 64 && markedBy >= 0)
		{
			Unit m = GameCanvas.units[markedBy];
			aimDir = m.posX > posX ? 1 : 3;
			dir = aimDir == 1 ? 0 : 1;
		}
		else if (style != 128)
		{
			if (dx != 0)
			{
				aimDir = dx > 0 ? 1 : 3;
				dir = dx > 0 ? 0 : 1;
			}
			else
			{
				aimDir = dy < 0 ? 0 : 2;
			}
		}
		playAnim((dx != 0 ? 2 : dy < 0 ? 4 : 6) + (hasBall ? 1 : 0), dir);
	}

	// One step toward (x, y); the distance left, 0 on arrival. Styles 1, 2 and 64 face the way
	// and run; 128 and 256 shuffle and keep the caller's animation.
	public final int moveTowards(int x, int y, int speed, int margin)
	{
		if (speed <= 0)
		{
			speed = this.speed;
		}
		boolean done = moveTo(x, y, speed);
		canMove = false;
		if (done)
		{
			velX = velY = 0;
			return 0;
		}
		if (margin <= 64)
		{
			if (velX != 0)
			{
				aimDir = velX > 0 ? 1 : 3;
				dir = velX > 0 ? 0 : 1;
			}
			else
			{
				aimDir = velY < 0 ? 0 : 2;
			}
			int ax = velX < 0 ? -velX : velX;
			int ay = velY < 0 ? -velY : velY;
			playAnim((ax >= ay * 2 ? 2 : velY < 0 ? 4 : 6) + (hasBall ? 1 : 0), dir);
		}
		int left = distance(x - posX, y - posY);
		return left > 0 ? left : 1;
	}

	// My hands reach a loose ball in the air
	public final boolean arrive()
	{
		Unit ball = GameCanvas.activeScene;
		return !hasBall && turnOpen && ball.findBall() && canReach(null, ball) && ball.height >= height && ball.height <= height + 24320;
	}

	// Catch in the air; the unit lands in state 27
	public final void reachedTarget()
	{
		hasBall = true;
		turnOpen = false;
		queueAction(1, 1);
		playAnim(64, dir);
		takeBall();
	}

	// The user's defender guards his man
	public final void standStill()
	{
		if (markedBy < 0)
		{
			velX = velY = 0;
			playAnim(0, dir);
			return;
		}
		Unit m = GameCanvas.units[markedBy];
		targetX = m.posX + back() * 4096;
		targetY = m.posY;
		clampTarget();
		int left = moveTowards(targetX, targetY, speed, 128);
		aimDir = m.posX > posX ? 1 : 3;
		dir = aimDir == 1 ? 0 : 1;
		// At the guard spot the feet are set (159)
		playAnim(left == 0 ? 159 : 26, dir);
	}

	// The holder stops and dribbles; a marker runs to his man
	public final void chase()
	{
		if (hasBall)
		{
			velX = velY = 0;
			playAnim(1, dir);
		}
		else if (markedBy >= 0)
		{
			Unit m = GameCanvas.units[markedBy];
			targetX = m.posX + back() * 4096;
			targetY = m.posY;
			clampTarget();
			moveTowards(targetX, targetY, speed, 1);
		}
		else
		{
			playAnim(0, dir);
		}
	}

	public final void clearTarget()
	{
		targetSlot = -1;
		targetX = posX;
		targetY = posY;
		stuck = false;
	}

	public final void clearMoves()
	{
		queuedAnim = -1;
		velX = velY = 0;
		dashX = dashY = dashTimer = 0;
		bonusCount = 0;
	}

	// After a hand-over of the user's defender
	public final void resetPose()
	{
		height = 0;
		velX = velY = velocityZ = 0;
		stuck = false;
		targetSlot = -1;
		if (state != -1)
		{
			setState(0);
		}
		playAnim(hasBall ? 1 : (zone & 0x7fff0000) != 0 ? 26 : 0, dir);
	}

	// End of a move of the holder; 104 in the paint turns into a lay-up
	public final void resetStance()
	{
		if (anim == 104)
		{
			playAnim(119, dir);
			return;
		}
		if (GameCanvas.gameMode == 32 && hasBall)
		{
			// The team-play tutorial: a move ends in a jump shot from the spot
			playAnim(110, dir);
			EnemyAi.updateShoot(this);
			return;
		}
		setState(0);
		playAnim(hasBall ? 1 : 0, dir);
	}

	// The user's shot starts: its kind picks the meter's window
	public final void setShootPose()
	{
		int k = anim;
		boolean drive = !(k == 111 || k == 115 || k == 117 || k == 127 || k == 130);
		GameCanvas.shotType = drive ? (k == 113 || k == 122 || k == 124 ? 17 : 16) : isThree(posX, posY, this) ? 15 : 14;
		GameCanvas.shotResult = 0;
		GameCanvas.meterValue = 0;
		GameCanvas.meterResult = 0;
		effect = 0;
	}

	// After a catch: stand facing the basket
	public final void takeBall()
	{
		velX = velY = 0;
		targetSlot = -1;
		aimDir = atRight ? 1 : 3;
		dir = atRight ? 0 : 1;
	}

	public final void unmark()
	{
		markedBy = -1;
		assignedTo = -1;
		stuck = false;
	}

	// Marks unit; whoever marked unit takes this unit's old man
	public final void assignMark(int unit)
	{
		if (markedBy == unit)
		{
			return;
		}
		int lo = index < 5 ? 0 : 5;
		for (int j = lo; j < lo + 5; j++)
		{
			if (j != index && GameCanvas.units[j].markedBy == unit)
			{
				GameCanvas.units[j].markedBy = markedBy;
			}
		}
		markedBy = unit;
		assignedTo = -1;
		stuck = false;
	}

	// Whether the unit has got past this defender
	public final boolean canCover(int unit)
	{
		Unit o = GameCanvas.units[unit];
		boolean past = atRight ? o.posX < posX - 2560 : o.posX > posX + 2560;
		return past || distanceSq(posX, posY, o.posX, o.posY) > 2304;
	}

	// In the paint of the basket this unit attacks (0) or its own (1)
	public final boolean canReachSpot(int spot, int x, int y)
	{
		int bx = spot == 0 ? attackX() : atRight ? 8960 : 113920;
		return dist(bx - x, 37888 - y) < 12800;
	}

	public final boolean isNearGoal(int spot, int x, int y)
	{
		int bx = spot == 0 ? attackX() : atRight ? 8960 : 113920;
		return dist(bx - x, 37888 - y) < 20480;
	}

	// The user's dodge: a double tap up, down or toward the basket
	public final boolean canShoot()
	{
		if (state != 0 || !hasBall || pendingEvent != 0 || zone != 2)
		{
			return false;
		}
		int m = GameCanvas.isKeyPressed(1025) ? 1 : GameCanvas.isKeyPressed(65538) ? 2 : GameCanvas.isKeyPressed(atRight ? 16392 : 4100) ? 3 : 0;
		if (m == 0)
		{
			return false;
		}
		boolean twice = m == lastInput && GameCanvas.frameCount - lastTapFrame <= 6;
		lastInput = m;
		lastTapFrame = GameCanvas.frameCount;
		if (!twice)
		{
			return false;
		}
		dodgeSide = m == 1 ? 0 : m == 2 ? 1 : -1;
		lastInput = -1;
		return true;
	}

	// Behind the backboard there is no shot
	public final boolean hasGoal()
	{
		return atRight ? posX > 112896 : posX < 9984;
	}

	// Opponents in the way ahead; the nearest becomes targetSlot
	public final int countNearby()
	{
		int n = 0;
		int best = -1;
		int bd = 1 << 30;
		int lo = index < 5 ? 5 : 0;
		for (int j = lo; j < lo + 5; j++)
		{
			Unit o = GameCanvas.units[j];
			if (o.state == -1 || o.state == 2 || o.height > 0)
			{
				continue;
			}
			int d = distanceSq(posX, posY, o.posX, o.posY);
			if (d < 900 && inZone(aimDir, posX, posY, o.posX, o.posY, 0))
			{
				n++;
				if (d < bd)
				{
					bd = d;
					best = j;
				}
			}
		}
		targetSlot = best;
		return n;
	}

	// The nearest AI team-mate who could set a screen for this holder; -1 for none
	public final int findScreener()
	{
		Unit ball = GameCanvas.activeScene;
		if (!ball.isBusy() || ball.owner < 0 || ball.owner < 5 != index < 5)
		{
			return -1;
		}
		int best = -1;
		int bd = 25600;
		int lo = index < 5 ? 0 : 5;
		for (int j = lo; j < lo + 5; j++)
		{
			Unit o = GameCanvas.units[j];
			if (j == index || o.state != 0 || o.isControlled())
			{
				continue;
			}
			int d = distanceSq(posX, posY, o.posX, o.posY);
			if (d < bd)
			{
				bd = d;
				best = j;
			}
		}
		return best;
	}

	// Ball: a catchable loose ball
	public final boolean findBall()
	{
		return (state & 8192) != 0;
	}

	// Ball: held, the shot still in the hands included
	public final boolean isBusy()
	{
		return (state & 1) != 0 && owner >= 0;
	}

	// Ball: held and live, so it can be stolen
	public final boolean isCharging()
	{
		return (state & 1) != 0 && (state & (4 | 16 | 64)) == 0 && owner >= 0;
	}

	// Ball: a pass in flight
	public final boolean isDefending()
	{
		return (state & 2) != 0;
	}

	// Ball: the shot is over
	public final boolean isDone()
	{
		return (state & (4096 | 8)) != 0 && (state & (4 | 32)) == 0 && height == 0;
	}

	public final boolean isInPlay()
	{
		return (state & (1 | 2 | 4 | 8 | 8192)) != 0 && (state & (16 | 32 | 64)) == 0;
	}

	// Ball: new state bits
	final void setBall(int bits)
	{
		state = bits;
		stateTicks = 0;
	}

	// Ball: the shot leaves the shooter's hands toward his basket; success and the up-front roll
	// (shotResult 1) make it go in
	public final void assign(int shooter, boolean success)
	{
		if ((state & (16 | 64)) != 0)
		{
			return;
		}
		for (int k = 0; k < 10; k++)
		{
			if (k != shooter && GameCanvas.units[k].hasBall)
			{
				return;
			}
		}
		Unit s = GameCanvas.units[shooter];
		ftShot = s.state == 4;
		boolean made = success && GameCanvas.shotResult == 1;
		if (GameCanvas.gameMode == 8)
		{
			// The shootout: the fifth ball of a rack counts two
			kickMode = shotCount == 4 ? 2 : 1;
		}
		else if (GameCanvas.gameMode == 32 && (shooter >= 5 || GameCanvas.difficulty == 4))
		{
			// The team-play tutorial: the long shot and the computer's shot miss
			made = false;
		}
		if (!ftShot && kickMode == 3)
		{
			GameCanvas.recordStat(shooter, 10, 1);
		}
		Unit hoop = GameCanvas.buttons[s.atRight ? 1 : 0];
		aimTarget = hoop.index;
		setBall(4);
		owner = shooter;
		target = -1;
		phase = made ? 1 : 2;
		fromX = posX = s.posX + (s.dir == 0 ? 1536 : -1536);
		fromY = posY = s.posY;
		fromH = height = s.height + 12800;
		targetX = hoop.posX;
		targetY = hoop.posY;
		toH = hoop.height + 1280;
		int d = distance(targetX - fromX, targetY - fromY);
		flightTicks = ftShot ? 14 : s.driveShot ? 4 : d / 1280 < 8 ? 8 : d / 1280 > 20 ? 20 : d / 1280;
		flightT = 0;
		arc = s.driveShot ? 0 : 5120 + d / 8;
	}

	// Ball: one tick of a shot in the air; at the rim it drops in or bounces off
	private void stepFlight()
	{
		flightT++;
		posX = fromX + (targetX - fromX) * flightT / flightTicks;
		posY = fromY + (targetY - fromY) * flightT / flightTicks;
		height = fromH + (toH - fromH) * flightT / flightTicks + arc * 4 * flightT * (flightTicks - flightT) / (flightTicks * flightTicks);
		if (flightT < flightTicks)
		{
			return;
		}
		flightTicks = 0;
		Unit s = GameCanvas.units[owner];
		Unit hoop = GameCanvas.buttons[aimTarget - 10];
		boolean made = phase == 1;
		if (made)
		{
			score();
		}
		if (ftShot && s.phase > 0 && s.state == 4)
		{
			setBall(16);
			GameCanvas.ftReturnTimer = 24;
			return;
		}
		if (made)
		{
			setBall(32 | 4096);
			if (GameCanvas.gameMode != 8)
			{
				GameCanvas.clockRunning = false;
			}
			GameCanvas.shotClockRunning = false;
			return;
		}
		if (GameCanvas.gameMode >= 8)
		{
			// Contests and tutorials have no rebounds: the ball drops dead
			setBall(16);
			height = 0;
			return;
		}
		setBall(8 | 8192);
		GameCanvas.shotClockRunning = false;
		turnOpen = true;
		velocityZ = 1536;
		targetX = hoop.posX + (hoop.index == 11 ? -1 : 1) * randomInt(5120, 20480);
		int ty = 37888 + randomInt(-10240, 10240);
		targetY = ty < 27000 ? 27000 : ty > 52000 ? 52000 : ty;
		if (!s.ours)
		{
			SoundManager.playEffect(10);
		}
		if (ftShot)
		{
			for (int k = 0; k < 10; k++)
			{
				Unit u = GameCanvas.units[k];
				if (u.state == 35 || u.state == 4)
				{
					u.setState(0);
					u.arrived = false;
				}
			}
		}
	}

	// Ball: points, made shots and the assist of the shot that went in
	private void score()
	{
		int pts = ftShot ? 1 : kickMode;
		GameCanvas.recordStat(owner, 0, pts);
		if (GameCanvas.gameMode == 8)
		{
			scores[pts == 2 ? 13 : 12]++;
			bonusCount = GameCanvas.stats[0];
		}
		else if (GameCanvas.gameMode > 8 && owner < 5)
		{
			++GameCanvas.hitPoints;
		}
		if (ftShot)
		{
			GameCanvas.recordStat(owner, 13, 1);
		}
		else
		{
			GameCanvas.recordStat(owner, 9, 1);
			if (pts == 3)
			{
				GameCanvas.recordStat(owner, 11, 1);
			}
			int a = GameCanvas.lastSlot;
			if (a >= 0 && a != owner && a < 5 == owner < 5 && GameCanvas.frameCount - GameCanvas.passFrame < 60)
			{
				GameCanvas.recordStat(a, 16, 1);
				GameCanvas.adjustStat(9, a);
			}
			if (GameCanvas.units[owner].driveShot)
			{
				GameCanvas.shakeTimer = 6;
			}
		}
		GameCanvas.adjustStat(5, owner);
		GameCanvas.lastSlot = -1;
	}

	// Ball: the made basket has dropped through the net
	private void onMadeLanded()
	{
		if (GameCanvas.gameMode > 4)
		{
			return;
		}
		if (GameCanvas.deadline <= 0)
		{
			GameCanvas.endPeriod();
			return;
		}
		if (!ftShot && !GameCanvas.disableLists && (GameCanvas.units[owner].driveShot || GameCanvas.state >= 0) && randomInt(0, 100) < 60 && GameCanvas.startReplay(false))
		{
			return;
		}
		GameCanvas.queueEvent(12, 6, ftShot ? 2 : 20);
	}

	// Ball: one tick
	private void updateBall()
	{
		stateTicks++;
		if (GameCanvas.gameMode == 32 && (state == 4096 || state == 16) && owner >= 0 && stateTicks > 30 && GameCanvas.difficulty != 12)
		{
			// The team-play tutorial hands the ball on: a made (or the long) shot to the
			// computer, a missed lay-up back to its shooter, the computer's shot to the user
			int to = owner >= 5 ? 0 : state == 4096 || GameCanvas.difficulty == 4 ? 5 : owner;
			setBall(1);
			owner = to;
			target = -1;
			height = 0;
			GameCanvas.units[to].hasBall = true;
			GameCanvas.units[to].queueAction(1, 1);
			return;
		}
		if ((state & 1) != 0 && owner >= 0)
		{
			Unit o = GameCanvas.units[owner];
			posX = o.posX + (o.dir == 0 ? 1536 : -1536);
			posY = o.posY + 256;
			velX = o.velX;
			velY = o.velY;
			height = o.height + (o.state == 24 || o.state == 25 || o.state == 27 || o.state == 15 || o.state == 4 ? 12800 : 4096);
			return;
		}
		if ((state & 2) != 0)
		{
			Unit r = GameCanvas.units[target];
			boolean at = moveTo(r.posX, r.posY, 2560);
			height = 4096;
			if ((at || distance(r.posX - posX, r.posY - posY) < 2048) && turnOpen && !r.hasBall && (r.state != -1 || GameCanvas.gameMode == 32) && r.state != 2)
			{
				r.hasBall = true;
				turnOpen = false;
				r.queueAction(1, 1);
			}
			return;
		}
		if (flightTicks > 0)
		{
			stepFlight();
			return;
		}
		if ((state & 32) != 0)
		{
			height -= 1024;
			if (height <= 0)
			{
				height = 0;
				setBall(4096);
				onMadeLanded();
			}
			return;
		}
		if ((state & 8192) != 0)
		{
			if (posX != targetX || posY != targetY)
			{
				moveTo(targetX, targetY, 640);
			}
			else
			{
				velX = velY = 0;
			}
			height += velocityZ;
			velocityZ -= 192;
			if (height <= 0)
			{
				height = 0;
				velocityZ = velocityZ < -1024 ? -velocityZ / 2 : 0;
			}
			return;
		}
		if ((state & 64) != 0 && owner >= 0)
		{
			Unit o = GameCanvas.units[owner];
			posX = o.posX;
			posY = o.posY;
			height = 0;
		}
		if (GameCanvas.ftReturnTimer > 0 && --GameCanvas.ftReturnTimer == 0)
		{
			Unit s = GameCanvas.units[owner];
			s.hasBall = true;
			setBall(1);
			s.timer = 30;
		}
	}

	// A unit or ball event, fired by GameCanvas.triggerEvent
	final void handleEvent(int code)
	{
		Unit ball = GameCanvas.activeScene;
		if (index == 12)
		{
			if (code == 6)
			{
				// After a made basket the other team inbounds from its baseline
				GameCanvas.restartX = aimTarget == 10 ? 4096 : 118784;
				GameCanvas.restartY = 39552 + 2560;
				GameCanvas.beginRestart(0, owner < 5 ? 1 : 0, -1, 0);
			}
			else if (code == 17)
			{
				tipOff();
			}
			else if (code == 31)
			{
				int team = owner >= 0 ? (owner < 5 ? 1 : 0) : 1 - (GameCanvas.offenceTeam > 0 ? 1 : 0);
				GameCanvas.restartX = posX < 20480 ? 20480 : posX > 102400 ? 102400 : posX;
				GameCanvas.restartY = posY < 39552 ? 24320 : 55040;
				GameCanvas.beginRestart(0, team, -1, 0);
			}
			return;
		}
		switch (code)
		{
			case 1:
				// Pick-up, catch, steal, block or rebound
				takePossession();
				break;
			case 2:
				// The pass leaves the hands
				turnOpen = true;
				releasePass();
				break;
			case 3:
				// The free-throw shooter gets the ball
				hasBall = true;
				ball.setBall(1);
				ball.owner = index;
				setState(4);
				phase = GameCanvas.freeThrows;
				timer = 30;
				takeBall();
				playAnim(1, dir);
				GameCanvas.clockRunning = false;
				break;
			case 5:
				// After his pass an AI player may cut to the basket
				if (!isControlled() && randomInt(0, 100) < 30 && state == 0)
				{
					targetX = attackX() - (atRight ? 7680 : -7680);
					targetY = 37888 + randomInt(-3840, 3840);
					clampTarget();
					arrived = false;
					setState(19);
				}
				break;
			case 6:
				// The inbound: the ball out of bounds in his hands
				hasBall = true;
				ball.setBall(1);
				ball.owner = index;
				ball.target = -1;
				setState(10);
				velX = velY = 0;
				takeBall();
				playAnim(53, dir);
				receiver = GameCanvas.findTarget(index, true);
				timer = randomInt(20, 60);
				GameCanvas.speed = 8800;
				GameCanvas.lastSaveTime = GameCanvas.elapsedTicks;
				break;
			case 7:
				// The shot is up: it may be blocked, the shot clock and the period wait for it
				turnOpen = true;
				if (ball.owner == index && ball.hasFlag(1) && !ball.hasFlag(16 | 64))
				{
					ball.state |= 4;
				}
				break;
			case 10:
			{
				// The fouler's victim shoots: two free throws, three after a foul on a three
				int v = GameCanvas.currentIndex;
				if (v < 0 || v > 9 || v < 5 == index < 5)
				{
					v = pickSlot(index >= 5, -1, false);
				}
				GameCanvas.beginRestart(1, v < 5 ? 0 : 1, v, GameCanvas.lastCall == 4 && ball.kickMode == 3 ? 3 : 2);
				break;
			}
			case 12:
				// Offensive foul: a turnover
				GameCanvas.recordStat(index, 20, 1);
				GameCanvas.changePossession(index < 5 ? 1 : 0, -1);
				break;
			case 30:
				// A foul or travelling by this unit
				GameCanvas.whistle(index, GameCanvas.pendingTarget);
				break;
		}
	}

	// Event 1: the unit takes the ball (pick-up, catch, steal, block, rebound)
	private void takePossession()
	{
		Unit ball = GameCanvas.activeScene;
		turnOpen = true;
		if (ball.hasFlag(16 | 64) || GameCanvas.matchOver)
		{
			hasBall = false;
			return;
		}
		int prev = ball.owner;
		int bits = ball.state;
		boolean mine = index < 5;
		if (!hasBall)
		{
			// A steal or a block takes the ball from an opponent who still holds it
			if ((bits & 1) == 0 || prev < 0 || prev < 5 == mine)
			{
				return;
			}
			hasBall = true;
		}
		for (int k = 0; k < 10; k++)
		{
			if (k != index)
			{
				GameCanvas.units[k].hasBall = false;
			}
		}
		if ((bits & 2) != 0 && prev >= 0 && prev < 5 != mine)
		{
			GameCanvas.recordStat(index, 17, 1);
			GameCanvas.adjustStat(8, index);
			GameCanvas.recordStat(prev, 20, 1);
		}
		else if ((bits & 1) != 0 && prev >= 0 && prev != index && prev < 5 != mine)
		{
			GameCanvas.recordStat(prev, 20, 1);
		}
		else if ((bits & 8192) != 0 && !GameCanvas.tipOff)
		{
			GameCanvas.recordStat(index, 15, 1);
			GameCanvas.adjustStat(6, index);
		}
		if (state == -1)
		{
			// A tutorial's standing team-mate catches
			setState(0);
			playAnim(1, dir);
		}
		ball.setBall(1);
		ball.owner = index;
		ball.target = -1;
		ball.touchCount++;
		ball.velocityZ = 0;
		ball.flightTicks = 0;
		GameCanvas.tipOff = false;
		GameCanvas.speed = 8800;
		int team = mine ? 0 : 1;
		if (team != GameCanvas.offenceTeam)
		{
			GameCanvas.changePossession(team, index);
		}
		else if ((bits & 8192) != 0)
		{
			// An offensive rebound gives a new shot clock
			GameCanvas.shotClock = GameCanvas.shotClockStart = 24;
			GameCanvas.hudDirty |= 12;
		}
		if (mine && zone != 2)
		{
			for (int k = 0; k < 5; k++)
			{
				if (GameCanvas.units[k].zone == 2)
				{
					GameCanvas.units[k].zone = 4;
				}
			}
			zone = 2;
			GameCanvas.selectedActor = index;
			receiver = GameCanvas.findTarget(index, true);
			passTimer = 3;
		}
		if (mine && GameCanvas.gameMode == 32)
		{
			// The tutorial's new holder picks his receiver at once
			passTimer = 0;
		}
		if ((bits & 2) != 0 && counterFlag && prev >= 0 && prev < 5 == mine)
		{
			// Alley-oop: the catch in the air goes on into a dunk
			counterFlag = false;
			setState(15);
			playAnim(119, dir);
			velocityZ = 5120;
			driveShot = true;
		}
		if (GameCanvas.clockRunning)
		{
			// A rebound restarts the shot clock
			GameCanvas.shotClockRunning = true;
		}
		else if (GameCanvas.gameMode <= 4 && GameCanvas.deadline > 0 && GameCanvas.restartKind < 0 && state != 10 && GameCanvas.offenceTeam >= 0)
		{
			// The clock starts on a live catch
			GameCanvas.clockRunning = true;
			GameCanvas.shotClockRunning = true;
			GameCanvas.lastSaveTime = GameCanvas.elapsedTicks;
			GameCanvas.recordingOn = true;
		}
	}

	// Event 2: the ball leaves the passer toward the receiver
	private void releasePass()
	{
		Unit ball = GameCanvas.activeScene;
		if (!hasBall || ball.owner != index || ball.hasFlag(16 | 64))
		{
			return;
		}
		int r = receiver;
		if (r < 0 || r > 9 || r == index || r < 5 != index < 5)
		{
			r = GameCanvas.findTarget(index, true);
		}
		if (r == index)
		{
			return;
		}
		hasBall = false;
		ball.setBall(2);
		ball.owner = index;
		ball.target = r;
		ball.height = 4096;
		ball.posX = posX + (dir == 0 ? 2560 : -2560);
		ball.posY = posY;
		GameCanvas.lastSlot = index;
		GameCanvas.passFrame = GameCanvas.frameCount;
	}

	// Ball event 17: the ball goes up between the two centres
	private void tipOff()
	{
		posX = 61440;
		posY = 39552;
		height = 12800;
		velocityZ = 2048;
		setBall(8192);
		owner = -1;
		target = -1;
		targetX = 61440;
		targetY = 39552;
		GameCanvas.tipOff = true;
		GameCanvas.offenceTeam = -1;
		turnOpen = true;
		GameCanvas.clockRunning = false;
		for (int k = 0; k < 10; k++)
		{
			Unit u = GameCanvas.units[k];
			u.setState(0);
			u.stuck = false;
			u.arrived = false;
		}
		GameCanvas.units[0].setState(12);
		GameCanvas.units[0].phase = 50;
		GameCanvas.units[5].setState(12);
		GameCanvas.units[5].phase = 50;
	}

	// State 10: holds the ball out of bounds; the user passes with 5 (* picks the team-mate), the
	// CPU after a while
	private void updateInbound()
	{
		velX = velY = 0;
		if (!hasBall)
		{
			setState(0);
			return;
		}
		if (zone == 2)
		{
			if (GameCanvas.isKeyPressed(0x40000))
			{
				int r = receiver;
				do
				{
					r = (r + 1) % 5;
				}
				while (r == index);
				receiver = r;
			}
			GameCanvas.selectedUnit = receiver;
			if (GameCanvas.isKeyPressed(0x2010))
			{
				EnemyAi.updatePass(this);
			}
		}
		else if (--timer <= 0)
		{
			receiver = GameCanvas.findTarget(index, true);
			if (receiver != index)
			{
				EnemyAi.updatePass(this);
			}
			else
			{
				timer = 10;
			}
		}
	}

	// State 4: the free-throw shooter; the user holds 0 and releases it on the meter, the CPU rolls
	private void updateFreeThrow()
	{
		velX = velY = 0;
		if (!hasBall)
		{
			return;
		}
		boolean release = false;
		if (zone == 2)
		{
			if (GameCanvas.meterMode == 0)
			{
				if (GameCanvas.isKeyHeld(256))
				{
					GameCanvas.shotType = 18;
					GameCanvas.shotResult = 0;
					GameCanvas.setMode(1);
					playAnim(110, dir);
				}
			}
			else
			{
				release = GameCanvas.shotResult != 0;
			}
		}
		else if (--timer <= 0)
		{
			GameCanvas.shotResult = randomInt(0, 100) < 45 + skill / 2 ? 1 : 2;
			release = true;
		}
		if (release)
		{
			GameCanvas.setMode(0);
			playAnim(112, dir);
			GameCanvas.activeScene.kickMode = 1;
			GameCanvas.recordStat(index, 12, 1);
			phase--;
			GameCanvas.activeScene.assign(index, true);
			hasBall = false;
		}
	}

	// AI of a unit the user does not control, in states 0, 29 and 7
	private void updateAi()
	{
		if (state == 29)
		{
			EnemyAi.updateTarget(this);
			return;
		}
		if (actionTimer > 0)
		{
			actionTimer--;
			return;
		}
		if (GameCanvas.gameMode > 4)
		{
			// Contests and tutorials: no behaviour of its own, but the team-play tutorial's
			// computer brings the ball up past x 48160 and dribbles there
			if (GameCanvas.gameMode == 32 && !ours && hasBall && posX > 44000)
			{
				moveTowards(44000, posY, speed, 1);
				return;
			}
			Unit ball = GameCanvas.activeScene;
			aimDir = ball.posX > posX ? 1 : 3;
			dir = aimDir == 1 ? 0 : 1;
			playAnim(hasBall ? 1 : 0, dir);
			return;
		}
		Unit ball = GameCanvas.activeScene;
		if (!hasBall)
		{
			tryPickUp();
		}
		if (hasBall)
		{
			aiHolder();
			return;
		}
		if (aiRebound())
		{
			return;
		}
		if (ball.findBall() && ball.height < 12800 && nearestToBall())
		{
			moveTowards(ball.posX, ball.posY, speed, 1);
			return;
		}
		if ((zone & 0xffff) != 0)
		{
			aiOffence();
		}
		else
		{
			aiDefence();
		}
	}

	// The pick-up rule of EnemyAi.updateEntity for AI units
	private void tryPickUp()
	{
		Unit ball = GameCanvas.activeScene;
		if (!hasBall && turnOpen && (state == 0 || state == 19) && ball.height <= 0 && ball.owner != index && !ball.hasFlag(4209) && canReach(null, ball))
		{
			hasBall = true;
			turnOpen = false;
			queueAction(1, 1);
			if (ball.isDefending())
			{
				GameCanvas.recordStat(ball.owner, 22, 1);
			}
		}
	}

	// The nearest of its team to the loose ball
	private boolean nearestToBall()
	{
		Unit ball = GameCanvas.activeScene;
		int mine = distanceSq(posX, posY, ball.posX, ball.posY);
		int lo = index < 5 ? 0 : 5;
		for (int j = lo; j < lo + 5; j++)
		{
			Unit o = GameCanvas.units[j];
			if (j != index && o.state == 0 && distanceSq(o.posX, o.posY, ball.posX, ball.posY) < mine)
			{
				return false;
			}
		}
		return true;
	}

	// Off the ball on offence: take a spot of the formation, keep away from the holder
	private void aiOffence()
	{
		if (stateTicks % 60 == 1 || spotSerial != GameCanvas.possessionSerial)
		{
			spotSerial = GameCanvas.possessionSerial;
			int s = formationSlot < 0 || formationSlot > 4 ? side : formationSlot;
			int x = SPOTS[s * 2];
			targetX = (atRight ? 122880 - x : x) + randomInt(-2560, 2560);
			targetY = SPOTS[s * 2 + 1] + randomInt(-2560, 2560);
			clampTarget();
			stuck = false;
		}
		Unit ball = GameCanvas.activeScene;
		if (ball.isBusy() && ball.owner != index && ball.owner < 5 == index < 5)
		{
			Unit h = GameCanvas.units[ball.owner];
			if (distanceSq(h.posX, h.posY, targetX, targetY) < 1600)
			{
				targetY = 79104 - targetY;
				clampTarget();
				stuck = false;
			}
		}
		EnemyAi.moveToTarget(this, 1);
	}

	// The AI holder: shoot in range, pass, drive or bring the ball up
	private void aiHolder()
	{
		int bx = attackX();
		int d = dist(bx - posX, 37888 - posY);
		int sel = GameCanvas.selectedTeam;
		int range = (rangeBase[sel] + skill * rangeSkill[sel] / rangeDiv[sel]) << 8;
		boolean front = atRight ? posX > 61440 : posX < 61440;
		boolean late = GameCanvas.checkboxes[2] == 0 && GameCanvas.shotClockRunning && GameCanvas.shotClock <= 3;
		if (state == 7)
		{
			if (front && d < range)
			{
				EnemyAi.chooseAction(this);
			}
			return;
		}
		if (--timer > 0)
		{
			moveTowards(targetX, targetY, speed, 1);
			return;
		}
		timer = 6;
		boolean open = countNearby() == 0;
		if (front && d < range)
		{
			int c = d < 12800 ? 60 : d < range >> 1 ? 25 : 12;
			if (late || open && randomInt(0, 100) < c || randomInt(0, 100) < c / 3)
			{
				EnemyAi.chooseAction(this);
				return;
			}
		}
		if (randomInt(0, 100) < 12 || late)
		{
			int r = GameCanvas.findTarget(index, true);
			if (r != index)
			{
				receiver = r;
				EnemyAi.updatePass(this);
				return;
			}
		}
		if (!open)
		{
			targetX = bx - (atRight ? 7680 : -7680);
			targetY = 37888 + randomInt(-3840, 3840);
			EnemyAi.updateTarget(this);
			return;
		}
		if (front && randomInt(0, 100) < 5)
		{
			dodgeSide = randomInt(0, 100) < 30 ? -1 : 0;
			EnemyAi.updateDodge(this);
			return;
		}
		targetX = bx - (atRight ? 1 : -1) * (front ? 10240 + randomInt(0, 10240) : 25600);
		targetY = 37888 + randomInt(-7680, 7680);
		clampTarget();
		moveTowards(targetX, targetY, speed, 1);
	}

	// Crash the boards: at most two a team go for the shot or the loose ball near them
	private boolean aiRebound()
	{
		Unit ball = GameCanvas.activeScene;
		if (!ball.hasFlag(8204) || ball.isBusy())
		{
			return false;
		}
		if (distanceSq(posX, posY, ball.targetX, ball.targetY) > 10000)
		{
			return false;
		}
		int count = 0;
		int lo = index < 5 ? 0 : 5;
		for (int j = lo; j < lo + 5; j++)
		{
			if (GameCanvas.units[j].state == 12)
			{
				count++;
			}
		}
		if (count >= 2)
		{
			return false;
		}
		setState(12);
		phase = 50;
		return true;
	}

	// Defence: team A's AI keeps its man with updateApproach, team B marks, helps, steals and
	// blocks
	private void aiDefence()
	{
		if (ours)
		{
			if (markedBy < 0)
			{
				markedBy = 5 + side;
			}
			if (!blockJump())
			{
				EnemyAi.updateApproach(this);
			}
			return;
		}
		if (markedBy < 0)
		{
			markedBy = side;
		}
		if (assignedTo >= 0 && !GameCanvas.units[assignedTo].hasBall)
		{
			assignedTo = -1;
		}
		Unit m = GameCanvas.units[assignedTo >= 0 ? assignedTo : markedBy];
		Unit ball = GameCanvas.activeScene;
		if (cooldown > 0)
		{
			cooldown--;
		}
		if (guardCell >= 0 && !(m.hasBall && GameCanvas.getStatB(m.cell) == GameCanvas.getStatB(guardCell)))
		{
			// Zone: hold the cell, drawn a quarter of the way toward the ball
			int c = guardCell & 15;
			int cx = GameCanvas.CELL_CENTRES[c * 2];
			cx = guardCell >= 16 ? 122880 - cx : cx;
			int cy = GameCanvas.CELL_CENTRES[c * 2 + 1];
			targetX = cx + (ball.posX - cx) / 4;
			targetY = cy + (ball.posY - cy) / 4;
			clampTarget();
			if (moveTowards(targetX, targetY, speed, 64) == 0)
			{
				aimDir = ball.posX > posX ? 1 : 3;
				dir = aimDir == 1 ? 0 : 1;
				playAnim(26, dir);
			}
			return;
		}
		if (blockJump())
		{
			return;
		}
		if (m.hasBall && m.state != 10 && cooldown <= 0 && distanceSq(posX, posY, m.posX, m.posY) < 576 && inZone(aimDir, posX, posY, m.posX, m.posY, 5) && randomInt(0, 100) < 8)
		{
			EnemyAi.updateSteal(this, 30);
			return;
		}
		targetX = m.posX + back() * (m.hasBall ? 5120 : 7680);
		targetY = m.posY + (ball.posY - m.posY) / 3;
		clampTarget();
		int left = moveTowards(targetX, targetY, speed, distanceSq(posX, posY, targetX, targetY) > 3600 ? 1 : 64);
		aimDir = m.posX > posX ? 1 : 3;
		dir = aimDir == 1 ? 0 : 1;
		if (left == 0 || left < 768)
		{
			playAnim(m.hasBall ? 26 : idleStyle != 0 ? 0 : 8, dir);
		}
		else
		{
			playAnim(anim, dir);
		}
	}

	// Jump at the marked man's shot, now and then (placeholder rates a tick)
	private boolean blockJump()
	{
		if (markedBy < 0)
		{
			return false;
		}
		Unit m = GameCanvas.units[markedBy];
		if (m.hasBall && (m.state == 24 || m.state == 25 && m.phase == 1) && distanceSq(posX, posY, m.posX, m.posY) < 1600 && randomInt(0, 1000) < (ours ? 15 : 40))
		{
			EnemyAi.updateJump(this);
			return true;
		}
		return false;
	}
}
