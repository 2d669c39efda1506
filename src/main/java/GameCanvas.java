import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The engine: canvas, frame loop, screens, layouts, text, keys, record store and match state
public class GameCanvas extends Canvas implements Runnable {
    static Unit activeScene;
    static int activeUnit;
    static int animCounter;
    static int animFrame;
    static int animTimer;
    static int arrowTimer;
    static int awayLabel;
    static Graphics backBuffer;
    static Image backgroundImage;
    static short[] ballHistory;
    static int bannerIndex;
    static boolean bannerShown;
    static byte[] baseOrder;
    static int baseX;
    static int baseY;
    static int bestPick;
    static byte[] bitmapData;
    static int bonus;
    static int[] bonusMax;
    static int[] bonusMin;
    static int bonusRow;
    static int bufferHeight;
    static int bufferStart;
    static int bufferWidth;
    static Unit[] buttons;
    static int cacheA;
    static int cacheB;
    static int cacheC;
    static int cacheD;
    static boolean cacheDirty;
    static int cachedTileX;
    static int cachedTileY;
    static boolean canResume;
    static int captainSlot;
    static int[] periodLengths;
    static byte[] cellOccupant;
    static boolean centerText;
    static int champion;
    static int changedIndex;
    static byte[] checkboxes;
    static int chosenSlot;
    static int chunkIndex;
    static int chunkLength;
    static byte[] chunkTable;
    static int clockA;
    static int clockB;
    static int clockC;
    static boolean clockStopped;
    static String clockText;
    static int colSpanStart;
    static boolean confirmPending;
    static int countdown;
    static boolean countdownActive;
    static int countdownMs;
    static boolean cupMode;
    static int currentIndex;
    static int currentMatch;
    static int currentPhase;
    static int currentScreen;
    static DataInputStream currentStream;
    static int cursorIndex;
    static int cursorTimer;
    static boolean pastHalfCourt;
    static boolean shotClockRunning;
    static long deadline;
    static int delayCounter;
    static boolean demoMode;
    static boolean dialogSoundPending;
    static int difficulty;
    static boolean dirtyFlag;
    static boolean disableLists;
    static boolean drawEnabled;
    static int[] drawOrderTmp;
    static long elapsedTicks;
    static int eventActor;
    static int eventCounter;
    static boolean eventHandled;
    static int eventState;
    static int eventUnit;
    static boolean facingLeft;
    static boolean facingRight;
    static int fallbackIndex;
    static boolean flagB;
    static int flagsA;
    static int flagsB;
    static boolean flipX;
    static int focusActor;
    static int focusUnit;
    static int forcedFrame;
    static Image foregroundImage;
    static int formation;
    static int formationA;
    static int formationB;
    static int formationC;
    static int formationD;
    static long frameCount;
    static int frameCounter;
    static long frameDelta;
    static boolean fromGame;
    static int gameMode;
    static Graphics graphics;
    static boolean hasLevelTimer;
    static boolean hintPending;
    static int hitMode;
    static int hitPoints;
    static int homeLabel;
    static int homeSlot;
    static int hudDirty;
    static byte[][] iconSheets;
    static byte[] infoData;
    static byte[] infoTable;
    static byte[] initialOccupant;
    static boolean inputHandled;
    static boolean inputLocked;
    static int introStep;
    static int introTimer;
    static int itemCount;
    static boolean keepStreamOpen;
    static int keyRepeat;
    static int[] kickPositions;
    static int lastAnim;
    static int lastCountdown;
    static int lastRange;
    static long lastSaveTime;
    static int lastSelection;
    static int lastSlot;
    static int lastStage;
    static boolean[] leftFlags;
    static int level;
    static byte[] monthStartWeekdays;
    static boolean levelComplete;
    static int[] monthLengths;
    static int[] levelStarts;
    static byte[][] levelTable;
    static int listMode;
    static int listOffset;
    static int loadStep;
    static int loadingArtIndex;
    static byte[] mapData;
    static int mapHeight;
    static int mapIndex;
    static byte[][][] matchHistory;
    static int matchPhase;
    static byte[] matchTable;
    static int maxBaseX;
    static int maxFatigue;
    static int[] maxHit;
    static int maxIndex;
    static int maxPhase;
    static int menuIndex;
    static int menuIndex2;
    static int menuPage;
    static int[][] menuTable;
    static int meterDelay;
    static int meterMode;
    static int meterResult;
    static int meterValue;
    static int[] minHit;
    static boolean moving;
    static boolean musicOn;
    static boolean mustSubstitute;
    static int mvpSlot;
    static boolean needsChunkTable;
    static boolean needsRedraw;
    static boolean needsReload;
    static int noticeTimer;
    static Unit[] npcs;
    static int offsetX;
    static int offsetX2;
    static int offsetY;
    static String openedPath;
    static int optionBits;
    static byte[] orderIndices;
    static int overlayTimer;
    static int[] palette;
    static Unit[] panels;
    static int pauseCount;
    static int pauseTicks;
    static boolean clockRunning;
    static boolean paused3;
    static int pendingAction;
    static int pendingAction2;
    static int pendingArg;
    static boolean pendingEnd;
    static int pendingEvent;
    static boolean pendingFacing;
    static int pendingFlags;
    static int pendingInjury;
    static int pendingLoad;
    static int pendingMode;
    static int pendingPause;
    static int pendingPause2;
    static int pendingPlayer;
    static boolean pendingRefresh;
    static boolean pendingRestart;
    static boolean pendingStage;
    static int pendingTarget;
    static int pendingTargetY;
    static int pendingWait;
    static int phaseA;
    static int phaseB;
    static int phaseC;
    static int[] pickA;
    static int[] pickB;
    static boolean playerIsHome;
    static byte[][] playerNames;
    static int playerTeam;
    static Unit[] popups;
    static int preloadSteps;
    static int previousScreen;
    static int previousSelection;
    static int quarter;
    static int rangeEnd1;
    static int rangeIndex;
    static int shotClock;
    static int shotClockStart;
    static int rangeStart;
    static byte[] recordBuffer;
    static int recordIndex;
    static boolean recordingOn;
    static boolean redrawFlag;
    static int replayAnim;
    static int replayMode;
    static int replayPos;
    static String resourcePath;
    static int restoredPlayer;
    static int resultAnim;
    static boolean resultDone;
    static int resultEvent;
    static int resultMessage;
    static int resultRow;
    static int resultType;
    static int reward;
    static boolean[] rightFlags;
    static byte[][] rosterData;
    static int rosterOffset;
    static byte[] rosterOrder;
    static int rowSpanStart;
    static byte[] saveData;
    static boolean saveDirty;
    static int savedDetail;
    static int savedIndex;
    static boolean savedClockRunning;
    static byte[] savedTiles;
    static int scoreboardFrame;
    static int screenMode;
    static int screenState;
    static int screenTimer;
    static boolean screenVisible;
    static boolean scriptBlocked;
    static byte[] scriptData;
    static byte[][] layoutScripts;
    static short[] scriptOffsets;
    static int scrollPos;
    static int scrollStep;
    static int scrollTarget;
    static int segmentIndex;
    static int segmentOffset;
    static int selectedActor;
    static int selectedItem;
    static int selectedOption;
    static int selectedPlayer;
    static int selectedTeam;
    static int selectedUnit;
    static int[] selectionPairs;
    static int selectionPhase;
    static int shakeTimer;
    static boolean shotFacing;
    static int shotGrade;
    static int shotResult;
    static int shotType;
    static boolean showingResult;
    static int shownAwayScore;
    static int shownHomeScore;
    static boolean skipText;
    static byte[] slotData;
    static short[] slotRanges;
    static byte[] slotStatus;
    static int[] sortKeys;
    static int[] spawnPositions;
    static int specialIndex;
    static int specialUnit;
    static int speed;
    static Sprite[] sprites;
    static int stage;
    static int stageIndex;
    static int startCol;
    static int startRow;
    static short[] statGrid;
    static String[] statNames;
    static int statSnapshotA;
    static int statSnapshotB;
    static int state;
    static long stateTime;
    static short[] stats;
    static int subMode;
    static int swapSlot;
    static int tactic;
    static int tacticNotice;
    static int targetY;
    static boolean teamA;
    static int teamSlotA;
    static int teamSlotB;
    static int textOffset;
    static byte[][] textTable;
    static int textWidth;
    static int tickerTime;
    static boolean tickerVisible;
    static short[] tickers;
    static int tileColumnsA;
    static int tileColumnsB;
    static int tileRows;
    static byte[][] titleStrings;
    static int toggleDelay;
    static int totalRows;
    static int touchState;
    static boolean tutorialActive;
    static int tutorialScreen;
    static int tutorialTarget;
    static boolean tutorialVisible;
    static Unit[] units;
    static int viewMode;
    static int visibleRows;
    static int weekdayBase;
    static int world;
    static boolean wrapEnabled;
    static int yearBase;
    static int[] hitBox = new int[4];
    static java.util.Random random = new java.util.Random();
    static boolean overlayEnabled;
    static int overlayX;
    static int overlayY;
    static Graphics overlayGraphics;
    static int resourceKey;
    static boolean soundEnabled;
    static SoundManager soundListener;

    // Extra engine state
    static GameCanvas canvas;
    static MIDlet midlet;
    static boolean running;
    static int soundProbe;
    static Image screenImage;
    static Image cacheImage;
    static Graphics screenTarget;
    static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    // Key bits latched by the canvas key events, and the bits seen by this frame
    static int keysDown;
    static int keysLatched;
    static int keysPressed;
    static int keysHeld;
    // Navigation rows of the current screen, read from its layout
    static int menuRows;
    static final int FRAME_MS = 66;
    static final int[] STAR_COLORS = { 0xFFFFFF, 0xFFFFFF, 0x40E040, 0x40E040, 0xF0D020, 0xF0D020 };

    GameCanvas(MIDlet midlet) {
        canvas = this;
        GameCanvas.midlet = midlet;
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        running = true;
        new Thread(this).start();
    }

    public void run() {
        init();
        while (running) {
            long start = System.currentTimeMillis();
            try {
                updateFrame();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
            repaint();
            serviceRepaints();
            if (!screenVisible) {
                running = false;
                midlet.notifyDestroyed();
                return;
            }
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException ex) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (screenImage != null) {
            g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Start-up: buffers, texts, layouts, the save record, data tables, sheets and sound
    static void init() {
        screenImage = Image.createImage(176, 220);
        cacheImage = Image.createImage(176, 220);
        screenTarget = screenImage.getGraphics();
        backBuffer = cacheImage.getGraphics();
        graphics = screenTarget;
        sprites = new Sprite[31];
        textTable = GameScreen.readStringTable("/0str.bin");
        saveData = new byte[2839];
        loadOrSaveRecord(false);
        musicOn = saveData[3] == 1;
        soundListener = new SoundManager();
        SoundManager.initCache();
        applySettings();
        menuTable = new int[][] { { 12, 8, 73, 74, 75, 76, 77, 78, 79, 86 }, { 46, 9, 104, 67, 86, 105, 106, 356, 364, 77, 78 } };
        pickA = new int[] { 0, 3, 6, 9, 12 };
        pickB = new int[] { 16, 19, 22, 25, 28 };
        checkboxes = new byte[9];
        screenVisible = true;
        drawEnabled = true;
        forcedFrame = -1;
        loadStep = 0;
        pendingMode = -1;
        loadMenuData();
        changeScreen(12, 0);
    }

    // Reloads what a match releases: scripts, name tables, team and player records, menu sheets
    static void loadMenuData() {
        GameScreen.loadScripts();
        playerNames = GameScreen.readStringTable(textTable[5]);
        iconSheets = GameScreen.readStringTable(textTable[8]);
        GameScreen.openStream(textTable[4]);
        scriptData = GameScreen.readChunk(0);
        GameScreen.openStream(textTable[4]);
        mapData = GameScreen.readChunk(1);
        palette = new int[33];
        for (int i = 0; i < palette.length; ++i) {
            palette[i] = 15;
        }
        titleStrings = new byte[5][];
        for (int i = 0; i < 5; ++i) {
            titleStrings[i] = textTable[410 + i];
        }
        loadSheet(25, textTable[9]);
        loadSheet(18, textTable[10]);
        loadSheet(26, textTable[10]);
        loadSheet(30, textTable[10]);
        loadSheet(12, textTable[10]);
        loadSheet(13, textTable[10]);
        loadSheet(17, textTable[10]);
        for (int i = 19; i < 25; ++i) {
            loadSheet(i, textTable[11]);
        }
        loadSeasonData();
        collectGarbage();
    }

    static void loadSheet(int index, byte[] path) {
        if (sprites[index] == null) {
            GameScreen.openStream(path);
            sprites[index] = new Sprite(GameScreen.readChunk(0));
            sprites[index].setFrame(0, 0, -1, -1, true);
        }
    }

    // One frame: latch keys, run the handler of the current state and screen
    static void updateFrame() {
        keysPressed = keysLatched;
        keysLatched = 0;
        keysHeld = keysDown | keysPressed;
        if (keysHeld != 0) {
            ++keyRepeat;
        } else {
            keyRepeat = 0;
        }
        ++frameCount;
        elapsedTicks += FRAME_MS;
        switch (screenState) {
            case 4:
                if (loadStep == 0) {
                    prepareStage();
                }
                GameScreen.updateGame();
                GameScreen.updateStage();
                break;
            case 17:
                MenuScreens.drawTeamSelect();
                break;
            case 6:
                updateSeasonEntry();
                break;
            default:
                if (!updateMatchState()) {
                    dispatchScreen();
                }
                break;
        }
    }

    // Runs the first-commit handler of the current screen
    static void dispatchScreen() {
        switch (currentScreen) {
            case 12:
                MenuScreens.runFrame();
                break;
            case 32:
                if (units != null) {
                    MenuScreens.handleMenuInput();
                } else {
                    MenuScreens.runFrame();
                }
                break;
            case 10:
                MenuScreens.handleMainMenu();
                break;
            case 11:
                MenuScreens.handleVerticalMenu();
                break;
            case 30:
                ScreenRenderer.updateConfirmScreen();
                break;
            case 34:
            case 42:
                handleNavigation();
                MenuScreens.updateSettingsMenu();
                break;
            case 40:
                if (previousScreen == 34) {
                    handleNavigation();
                    MenuScreens.updateSettingsMenu();
                } else if (previousScreen == 46) {
                    MenuScreens.handleMenuInput();
                } else {
                    updateSeasonScreen();
                }
                break;
            case 45:
            case 46:
                MenuScreens.handleMenuInput();
                break;
            case 0:
                updateAboutScreen();
                break;
            case 7:
                MenuScreens.drawTeamSelect();
                break;
            case 8:
                updateMatchSettings();
                break;
            case 9:
                ScreenRenderer.updateSelectScreen();
                break;
            case 39:
                MenuScreens.drawRosterScreen();
                break;
            case 52:
                MenuScreens.updateOptionsScreen();
                break;
            case 4:
            case 6:
            case 24:
            case 26:
                ScreenRenderer.updateMapScreen();
                break;
            default:
                if (!updateMatchScreen()) {
                    updateSeasonScreen();
                }
                break;
        }
    }

    // Screen 0: the page behind menu item 79, the two name lists of entries 381 and 382
    static void updateAboutScreen() {
        runScript(0, true);
        drawTextFromBytes(textTable[381], 0, 2, false);
        drawTextFromBytes(textTable[382], 0, 3, false);
        if (isKeyPressed(1048576 | 2105360)) {
            changeScreen(12, 0);
        }
    }

    // Screen 8 after the team select: difficulty and period length of the match, kept at saveData
    // 0 and 13 where the quick match and the exhibition read them
    static void updateMatchSettings() {
        runScript(8, true);
        drawTextFromBytes(textTable[98 + saveData[0]], 8, 4, menuIndex2 == 0);
        drawTextFromBytes(textTable[419 + saveData[13]], 8, 5, menuIndex2 == 1);
        int step = isKeyPressed(16392) ? 1 : isKeyPressed(4100) ? -1 : 0;
        if (step != 0) {
            int at = menuIndex2 == 0 ? 0 : 13;
            int count = menuIndex2 == 0 ? 3 : 4;
            saveData[at] = (byte) ((saveData[at] + step + count) % count);
            SoundManager.playEffect(9);
        } else if (isKeyPressed(2105360)) {
            selectedTeam = saveData[0];
            selectedOption = saveData[13];
            loadOrSaveRecord(true);
            changeScreen(saveData[7] == 0 ? 9 : 47, 0);
            SoundManager.playEffect(9);
        } else if (isKeyPressed(1048576)) {
            setupMode(17);
        } else {
            handleNavigation();
        }
    }

    // Canvas key events, latched for the next frame
    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysDown |= bit;
        keysLatched |= bit;
    }

    protected void keyReleased(int keyCode) {
        keysDown &= ~keyBit(keyCode);
    }

    static int keyBit(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 256 << (keyCode - 48);
        }
        switch (keyCode) {
            case 42:
                return 262144;
            case 35:
                return 524288;
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 16;
            case -6:
                return 2097152;
            case -7:
                return 1048576;
        }
        return 0;
    }

    static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    static boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    static void clearKeyState() {
        keysPressed = 0;
        keysHeld = 0;
        keysDown = 0;
        keysLatched = 0;
        keyRepeat = 0;
    }

    static void clearHeldFlags() {
        keysHeld = 0;
        keysDown = 0;
    }

    // Screens

    static void changeScreen(int screenId, int arg) {
        if (units != null && stageScreen(screenId)) {
            return;
        }
        if (screenId != currentScreen) {
            // The box scores 33 and 53 count as the day list they stand for
            previousScreen = currentScreen == 33 || currentScreen == 53 ? 25 : currentScreen;
        }
        previousSelection = menuIndex2;
        currentScreen = screenId;
        menuIndex2 = arg;
        listOffset = 0;
        menuPage = 0;
        needsRedraw = true;
        redrawFlag = true;
        screenTimer = 0;
        animCounter = 0;
        eventCounter = 0;
        frameCounter = 0;
        if (screenId == 15) {
            dialogSoundPending = true;
        } else if (screenId == 4 || screenId == 21) {
            itemCount = 5;
        } else if (screenId == 12) {
            levelComplete = false;
        }
        menuIndex = screenId == 46 ? 1 : 0;
        visibleRows = 8;
        menuRows = layoutScripts != null && layoutScripts[screenId] != null && layoutScripts[screenId].length > 0 ? layoutScripts[screenId][0] : 0;
        if (screenId == 12) {
            menuRows = menuTable[0][1];
            pendingLoad = musicOn ? 5 : -1;
        } else if (screenId == 46) {
            menuRows = menuTable[1][1];
        }
        selectedItem = menuItem();
        if (screenId == 47) {
            screenState = 4;
            loadStep = 0;
            // The special game of the two special teams is played on the court of the season's
            // team, whose logo it keeps
            specialIndex = saveData[40] < 30 ? saveData[40] : 0;
            specialUnit = specialIndex;
            restoredPlayer = specialIndex;
        } else {
            screenState = 0;
        }
        screenTarget.setColor(0);
        screenTarget.setClip(0, 0, 176, 220);
        screenTarget.fillRect(0, 0, 176, 220);
    }

    static void openScreen(int screenId, int arg) {
        changeScreen(screenId, arg);
    }

    static void switchScreen(int screenId, int arg) {
        changeScreen(screenId, arg);
    }

    static void setScreenState(int state) {
        screenState = state;
    }

    // Enters an engine state: 17 team select, 6 season entry, 8 leave the match for the menus
    static void setupMode(int id) {
        screenState = id;
        menuIndex2 = 0;
        needsRedraw = true;
        redrawFlag = true;
        if (id == 17) {
            currentScreen = 7;
            screenTarget.setColor(0);
            screenTarget.fillRect(0, 0, 176, 220);
        }
    }

    static int menuItem() {
        if (currentScreen == 12 || currentScreen == 46) {
            int[] menu = menuTable[menuIndex];
            if (menuIndex2 >= 0 && menuIndex2 < menu[1]) {
                return menu[2 + menuIndex2];
            }
        }
        return -1;
    }

    // Moves the selection over count rows with the up and down keys, wrapping at both ends; the
    // lineup scrolls its visibleRows rows over the roster, with its header row above them
    static void moveSelection(int count) {
        if (count <= 0) {
            return;
        }
        if (currentScreen == 39) {
            if (!isKeyPressed(66563)) {
                return;
            }
            int first = fromGame ? 0 : -1;
            int row = menuIndex2 + listOffset;
            row = isKeyPressed(1025) ? row - 1 : isKeyPressed(65538) ? row + 1 : row;
            row = row < first ? count - 1 : row >= count ? first : row;
            listOffset = row < listOffset ? (row < 0 ? 0 : row) : row >= listOffset + visibleRows ? row - visibleRows + 1 : listOffset;
            menuIndex2 = row - listOffset;
            invalidate();
            return;
        }
        if (isKeyPressed(1025)) {
            menuIndex2 = (menuIndex2 - 1 + count) % count;
            invalidate();
        } else if (isKeyPressed(65538)) {
            menuIndex2 = (menuIndex2 + 1) % count;
            invalidate();
        }
        selectedItem = menuItem();
    }

    static void handleNavigation() {
        moveSelection(menuRows);
    }

    // The ladders 24 and 26 move over their unlocked rows only
    static void stepSelection() {
        moveSelection(currentScreen == 24 || currentScreen == 26 ? itemCount : menuRows);
    }

    static void stepChoice() {
        if (isKeyPressed(66563)) {
            menuIndex2 = menuIndex2 == 0 ? 1 : 0;
        }
    }

    static void moveSelectionOnce() {
        redrawFlag = true;
    }

    // Moves over count rows shown itemCount at a time, scrolling rosterOffset; the cached layer
    // that shows the chosen row is rebuilt
    static void wrapSelection(int count) {
        int shown = itemCount < count ? itemCount : count;
        if (isKeyPressed(66563)) {
            redrawFlag = true;
        }
        if (isKeyPressed(1025)) {
            if (menuIndex2 > 0) {
                --menuIndex2;
            } else if (rosterOffset > 0) {
                --rosterOffset;
            } else {
                menuIndex2 = shown - 1;
                rosterOffset = count - shown;
            }
        } else if (isKeyPressed(65538)) {
            if (menuIndex2 < shown - 1) {
                ++menuIndex2;
            } else if (rosterOffset + shown < count) {
                ++rosterOffset;
            } else {
                menuIndex2 = 0;
                rosterOffset = 0;
            }
        }
    }

    static void resetCursor() {
        cursorTimer = 0;
        animTimer = 0;
    }

    // Draws the rows of the current menu on elements first..last, the selected row highlighted
    static void updateMenu(int first, int last) {
        int[] menu = menuTable[menuIndex];
        int shown = last - first + 1;
        int top = menuIndex2 - shown + 1 > 0 ? menuIndex2 - shown + 1 : 0;
        for (int i = 0; i < shown && top + i < menu[1]; ++i) {
            drawTextFromBytes(textTable[menu[2 + top + i]], currentScreen, first + i, top + i == menuIndex2);
        }
        selectedItem = menuItem();
    }

    static void invalidate() {
        needsRedraw = true;
    }

    static void requestRedraw() {
        redrawFlag = true;
    }

    // Graphics: the screen buffer, the cached layer and clips

    static void pushGraphics() {
        backBuffer.setClip(0, 0, 176, 220);
        backBuffer.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics = backBuffer;
    }

    static void popGraphics() {
        graphics = screenTarget;
        graphics.setClip(0, 0, 176, 220);
    }

    static void drawBackdrop() {
        screenTarget.setClip(0, 0, 176, 220);
        screenTarget.drawImage(cacheImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static void fillArea(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    static void flushArea(int x, int y, int w, int h) {
        if (canvas != null) {
            canvas.repaint(x, y, w, h);
        }
    }

    static void collectGarbage() {
        System.gc();
    }

    static void releaseSprite(int index) {
        sprites[index] = null;
    }

    // Layout scripts: byte 0 the navigation rows, byte 1 the element count, then 24-byte elements
    // of kind, sheet, animation, flags, x, y, width, height, text, colour, highlight colour, frame,
    // link, the navigation row that highlights the element and the text's columns.

    static final int ELEMENT_SIZE = 24;

    static int findScriptOffset(int screen, int element) {
        return 2 + element * ELEMENT_SIZE;
    }

    static byte[] element(int screen, int element) {
        byte[] script = layoutScripts[screen];
        if (script == null || element < 0 || element >= (script[1] & 0xFF)) {
            return null;
        }
        return script;
    }

    static int elementX(byte[] s, int o) {
        return (short) ((s[o + 4] & 0xFF) << 8 | s[o + 5] & 0xFF);
    }

    static int elementY(byte[] s, int o) {
        return (short) ((s[o + 6] & 0xFF) << 8 | s[o + 7] & 0xFF);
    }

    static int readScriptWord(int screen, int element) {
        byte[] s = element(screen, element);
        if (s == null) {
            return 0;
        }
        int o = findScriptOffset(screen, element);
        return (elementX(s, o) & 0xFFFF) | (elementY(s, o) & 0xFFFF) << 16;
    }

    static int readScriptLow(int screen, int element) {
        byte[] s = element(screen, element);
        return s == null ? 0 : readUShortBE(s, findScriptOffset(screen, element) + 8);
    }

    static int readScriptHigh(int screen, int element) {
        byte[] s = element(screen, element);
        return s == null ? 0 : readUShortBE(s, findScriptOffset(screen, element) + 10);
    }

    static int getPosition(int screen, int element) {
        return readScriptWord(screen, element);
    }

    static int getWidth(int screen, int element) {
        return readScriptLow(screen, element);
    }

    static int getHeight(int screen, int element) {
        return readScriptHigh(screen, element);
    }

    static int getElement(int screen, int element) {
        byte[] s = element(screen, element);
        return s == null ? -1 : s[findScriptOffset(screen, element) + 21];
    }

    static byte[] getCell(int screen, int element) {
        byte[] s = element(screen, element);
        if (s == null) {
            return null;
        }
        int text = (short) readUShortBE(s, findScriptOffset(screen, element) + 12);
        return text < 0 ? null : textTable[text];
    }

    // Draws every element of a screen that is not drawn by the code alone
    static void runScript(int screen, boolean full) {
        byte[] s = layoutScripts[screen];
        if (s == null) {
            return;
        }
        int count = s[1] & 0xFF;
        for (int e = 0; e < count; ++e) {
            int o = findScriptOffset(screen, e);
            if ((s[o + 3] & 4) == 0 && (full || (s[o + 3] & 64) == 0)) {
                executeScriptEntry(screen, o, false, true);
            }
        }
    }

    static void drawScreen(int screen, boolean full) {
        runScript(screen, full);
    }

    static void runScriptBlock(int screen, int element) {
        if (element(screen, element) != null) {
            executeScriptEntry(screen, findScriptOffset(screen, element), false, true);
        }
    }

    static void drawPart(int screen, int element) {
        runScriptBlock(screen, element);
    }

    static void drawLink(int screen, int element, boolean a, boolean b) {
        if (element(screen, element) != null) {
            executeScriptEntry(screen, findScriptOffset(screen, element), a, b);
        }
    }

    // Draws one element: a filled box, an outline, its text or a frame of its sheet
    static void executeScriptEntry(int screen, int offset, boolean highlight, boolean useText) {
        byte[] s = layoutScripts[screen];
        drawEntry(s, offset, highlight || s[offset + 22] != -1 && s[offset + 22] == menuIndex2, useText ? null : new byte[0], -1, -1, 0, 0, false);
    }

    static void drawEntry(byte[] s, int o, boolean highlight, byte[] text, int anim, int frame, int dx, int dy, boolean absolute) {
        int kind = s[o];
        int x = absolute ? dx : elementX(s, o) + dx + offsetX2;
        int y = absolute ? dy : elementY(s, o) + dy + offsetY;
        int w = readUShortBE(s, o + 8);
        int h = readUShortBE(s, o + 10);
        int color = (s[o + 14] & 0xFF) << 16 | (s[o + 15] & 0xFF) << 8 | s[o + 16] & 0xFF;
        int hl = (s[o + 17] & 0xFF) << 16 | (s[o + 18] & 0xFF) << 8 | s[o + 19] & 0xFF;
        int flags = s[o + 3] & 0xFF;
        if (kind == 1 || kind == 2) {
            graphics.setColor(highlight ? hl : color);
            if (kind == 1) {
                graphics.fillRect(x, y, w, h);
            } else {
                graphics.drawRect(x, y, w - 1, h - 1);
            }
        } else if (kind == 3) {
            if (text == null) {
                int id = (short) readUShortBE(s, o + 12);
                text = id < 0 ? null : textTable[id];
            }
            if (text != null && text.length > 0) {
                if (forcedFrame >= 0 && forcedFrame < STAR_COLORS.length) {
                    color = STAR_COLORS[forcedFrame];
                } else if (highlight) {
                    color = hl;
                }
                int align = centerText ? 1 : flags >> 4 & 3;
                int columns = s[o + 23] > 1 ? s[o + 23] : 1;
                drawWrapped(decodeUtf8(text), x, y, w / columns, columns > 1 ? h : 0, color, align, (flags & 8) != 0 || wrapEnabled, (flags & 128) != 0);
            }
        } else if (kind == 4) {
            int sheet = s[o + 1] & 0xFF;
            if (sheet < sprites.length && sprites[sheet] != null) {
                int a = anim >= 0 ? anim : s[o + 2] & 0xFF;
                int f = frame >= 0 ? frame : (forcedFrame >= 0 ? forcedFrame : s[o + 20] & 0xFF);
                if (highlight && anim < 0 && frame < 0) {
                    ++f;
                }
                if (a == 255) {
                    sprites[sheet].draw(graphics, f, x, y, flags & 3, 0, 0, 0, 0);
                } else {
                    sprites[sheet].drawFrame(graphics, a, f, x, y, flags & 3, 0, 0, 0, 0);
                }
            }
        }
    }

    // Text

    // Draws a text in a box, aligned left, centred or right; '^' and wrapping start new lines, and
    // with a height given the lines fill columns of width w from left to right
    static void drawWrapped(String text, int x, int y, int w, int h, int color, int align, boolean wrap, boolean bold) {
        Font f = bold ? boldFont : font;
        graphics.setFont(f);
        graphics.setColor(color);
        int lineHeight = f.getHeight();
        int line = 0;
        int widest = 0;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('^', start);
            if (end < 0) {
                end = text.length();
            }
            String part = text.substring(start, end).trim();
            start = end + 1;
            while (part.length() > 0) {
                int cut = part.length();
                while (wrap && w > 0 && cut > 1 && f.substringWidth(part, 0, cut) > w) {
                    int space = part.lastIndexOf(' ', cut - 1);
                    cut = space > 0 ? space : cut - 1;
                }
                String piece = part.substring(0, cut);
                int pw = f.stringWidth(piece);
                widest = pw > widest ? pw : widest;
                if (wrap && h > 0 && (line + 1) * lineHeight > h) {
                    // A full column goes on in the next one to the right
                    x += w;
                    line = 0;
                }
                if (drawEnabled) {
                    int px = align == 1 ? x + (w - pw) / 2 : (align == 2 ? x + w - pw : x);
                    int py = y + line * lineHeight + (!wrap && h > lineHeight ? (h - lineHeight) / 2 : 0);
                    graphics.drawString(piece, px + textOffset, py, Graphics.TOP | Graphics.LEFT);
                }
                ++line;
                part = part.substring(cut).trim();
            }
        }
        textWidth = widest;
    }

    static void drawTextFromBytes(byte[] text, int screen, int element, boolean highlight) {
        byte[] s = element(screen, element);
        if (s != null) {
            drawEntry(s, findScriptOffset(screen, element), highlight, text, -1, -1, 0, 0, false);
        }
    }

    static void drawText(byte[] text, int screen, int element, boolean highlight) {
        drawTextFromBytes(text, screen, element, highlight);
    }

    static void drawTextEntry(byte[] text, int screen, int element, boolean highlight) {
        drawTextFromBytes(text, screen, element, highlight);
    }

    static void drawTextEntry(String text, int screen, int element, boolean highlight) {
        drawTextFromBytes(text == null || text.equals("null") ? null : text.getBytes(), screen, element, highlight);
    }

    static void drawString(String text, int screen, int element, boolean highlight) {
        drawTextEntry(text, screen, element, highlight);
    }

    static void drawTextAt(byte[] text, int screen, int element, int x, int y, boolean highlight) {
        byte[] s = element(screen, element);
        if (s != null) {
            drawEntry(s, findScriptOffset(screen, element), highlight, text, -1, -1, x, y, true);
        }
    }

    static void drawTextEntryAt(String text, int screen, int element, int x, int y, boolean highlight) {
        drawTextAt(text == null ? null : text.getBytes(), screen, element, x, y, highlight);
    }

    // Draws a String at x, y; the low byte of anchor is a Graphics anchor, 0x100 centres it
    static void drawStringAnchored(String s, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.setColor(0xFFFFFF);
        int a = anchor & 0xFF;
        if ((anchor & 0x100) != 0) {
            a = (a & ~(Graphics.LEFT | Graphics.RIGHT)) | Graphics.HCENTER;
        }
        if ((a & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            a |= Graphics.LEFT;
        }
        if ((a & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            a |= Graphics.TOP;
        }
        textWidth = font.stringWidth(s);
        if (drawEnabled) {
            graphics.drawString(s, x, y, a);
        }
    }

    static void drawName(byte[] text, int x, int y, int anchor) {
        drawStringAnchored(text == null ? "" : decodeUtf8(text), x, y, anchor);
    }

    static void drawStringClipped(String s, int x, int y, int anchor, int maxWidth) {
        graphics.setClip(x, y, maxWidth, font.getHeight());
        drawStringAnchored(s, x, y, anchor);
        graphics.setClip(0, 0, 176, 220);
    }

    static void drawTextBox(byte[] text, int x, int y, int color, int width) {
        if (text != null) {
            drawWrapped(decodeUtf8(text), x, y, width, 0, color, 0, true, false);
        }
    }

    static byte[] getMessage(int id) {
        return textTable[id];
    }

    // The text with its first word in brackets
    static String bracketFirstWord(int textId) {
        String s = decodeUtf8(textTable[textId]);
        int space = s.indexOf(' ');
        return space < 0 ? "[" + s + "]" : "[" + s.substring(0, space) + "]" + s.substring(space);
    }

    static String decodeUtf8(byte[] data) {
        if (data == null) {
            return "";
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception ex) {
            return new String(data);
        }
    }

    static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // Sprites at layout elements

    static void drawIconAt(int index, int screen, int element, boolean highlight) {
        byte[] s = element(screen, element);
        if (s != null) {
            drawEntry(s, findScriptOffset(screen, element), highlight, null, -1, index, 0, 0, false);
        }
    }

    static void drawIcon(int index, int screen, int element, boolean highlight) {
        drawIconAt(index, screen, element, highlight);
    }

    static void drawLayoutFrame(int anim, int frame, int screen, int element) {
        byte[] s = element(screen, element);
        if (s != null) {
            int o = findScriptOffset(screen, element);
            drawEntry(s, o, false, null, anim, frame < 0 && anim >= 0 ? 0 : frame, 0, 0, false);
        }
    }

    static void drawSpriteFrame(int frame, int screen, int element) {
        byte[] s = element(screen, element);
        if (s != null) {
            drawEntry(s, findScriptOffset(screen, element), false, null, -1, frame, 0, 0, false);
        }
    }

    // Images packed as a count, then per image its width, height and colour
    static Image loadPackedImage(byte[] archive, int index) {
        int count = readUShortBE(archive, 0);
        if (index < 0 || index >= count) {
            return null;
        }
        int o = 2 + index * 5;
        return Sprite.blankImage(archive[o] & 0xFF, archive[o + 1] & 0xFF, (archive[o + 2] & 0xFF) << 16 | (archive[o + 3] & 0xFF) << 8 | archive[o + 4] & 0xFF);
    }

    // Byte helpers

    static int readIntBE(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    static int readShortBE(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
    }

    static int readUShortBE(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    // Signed: the season day at saveData 37 is -1 on a fresh season
    static int readWord(byte[] data, int offset) {
        return readShortBE(data, offset);
    }

    static void writeShortBE(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    static void swapBytes(byte[] a, int i, int j, int count) {
        for (int k = 0; k < count; ++k) {
            byte t = a[i + k];
            a[i + k] = a[j + k];
            a[j + k] = t;
        }
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static boolean differs(boolean a, boolean b) {
        return a != b;
    }

    // First record index of a team's players
    static int sumSegmentsBefore(int team) {
        int sum = 0;
        for (int i = 0; i < team; ++i) {
            sum += palette[i];
        }
        return sum;
    }

    // Record store and settings

    static void loadOrSaveRecord(boolean save) {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (save) {
                if (store.getNumRecords() == 0) {
                    store.addRecord(saveData, 0, saveData.length);
                } else {
                    store.setRecord(1, saveData, 0, saveData.length);
                }
            } else if (store.getNumRecords() == 0) {
                resetProgress();
                saveData[3] = 1;
                saveData[4] = 1;
                store.addRecord(saveData, 0, saveData.length);
            } else {
                byte[] data = store.getRecord(1);
                System.arraycopy(data, 0, saveData, 0, min(data.length, saveData.length));
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    static void saveGame(boolean write) {
        loadOrSaveRecord(write);
    }

    // Clears the season, contest ladders, special teams and the seen flags of the tutorial offer
    static void resetProgress() {
        for (int i = 6; i <= 18; ++i) {
            saveData[i] = 0;
        }
        saveData[16] = 100;
        saveData[17] = 100;
        LevelLogic.resetState(true);
    }

    // Settings rows: 0 sound, 1 music, 2 vibration
    static void applySettings() {
        saveData[3] = (byte) (musicOn ? 1 : 0);
        if (saveData[2] == 0 && soundEnabled) {
            SoundManager.stopAll();
            soundEnabled = false;
        } else if (saveData[2] == 1 && !soundEnabled && soundAvailable()) {
            soundEnabled = true;
        }
    }

    // Sound plays only where the device can create a player for the clips; asked once
    static boolean soundAvailable() {
        if (soundProbe == 0) {
            soundProbe = SoundManager.createPlayer(0) != null ? 1 : -1;
        }
        return soundProbe == 1;
    }

    static void vibrate(int kind) {
        if (saveData[4] == 1 && midlet != null) {
            Display.getDisplay(midlet).vibrate(kind == 0 ? 200 : 100);
        }
    }

    // ---- match ----

    // Court cells of the left half (x, y; the right half mirrors x about 61440 and adds 16)
    static final int[] CELL_CENTRES = { 12800, 29000, 12800, 37456, 12800, 46400, 22400, 29000, 22400, 37456, 22400, 46400, 18000, 26300, 38000, 26300,
            34000, 29000, 44000, 29000, 34000, 37456, 44000, 37456, 34000, 46400, 44000, 46400, 18000, 52000, 38000, 52000 };
    // Placeholders: shot-spot quality and zone area of a cell, the zone defenders' home cells
    static final int[] SPOT_QUALITY = { 2, 1, 2, 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    static final int[] ZONE_AREA = { 2, 3, 4, 2, 3, 4, 2, 0, 0, 0, 0, 1, 1, 1, 4, 1 };
    static final int[] ZONE_HOME = { 8, 12, 3, 4, 5 };
    // Chance in percent that a shot graded a hit (or a miss) on the meter goes in, by shotType - 14:
    // jump shot, three, lay-up, dunk, free throw
    static final int[] HIT_PCT = { 85, 70, 92, 95, 95 };
    static final int[] MISS_PCT = { 15, 8, 25, 20, 20 };
    // Free throws at the right basket: four lane spots, then five behind the line (mirrored for
    // the left one)
    static final int[] FT_SPOTS = { 103000, 31500, 103000, 44300, 96000, 31500, 96000, 44300, 84000, 30000, 84000, 45000, 80000, 37888, 90000, 27000, 90000, 48800 };

    // Team with the ball: 0 team A, 1 team B, -1 none
    static int offenceTeam = -1;
    // A restart in progress: 0 inbound, 1 free throws; its spot, the shooter's throws
    static int restartKind = -1;
    static int restartTimer = -1;
    static int restartActor = -1;
    static int restartX;
    static int restartY;
    static int freeThrows;
    static int ftReturnTimer = -1;
    static int lastCall = -1;
    static long passFrame;
    static boolean tipOff;
    static boolean tipOffSent;
    static boolean matchOver;
    static int periodBreak = -1;
    static int lastClockSecond = -1;
    static int possessionSerial;
    static int prevScreenState;
    static int turnClosedFrames;
    static Image tileBuffer;
    static Graphics tileGraphics;
    // Replay ring: 60 frames of the 13 objects, 6 values each, and the objects that draw them
    static int[] replayPose;
    static Unit[] ghosts;

    // Runs the frame of a match state; false when the state is a menu state
    static boolean updateMatchState() {
        if (screenState == 8) {
            leaveMatch();
            return true;
        }
        if (units == null || activeScene == null) {
            return false;
        }
        if (screenState == 10 || screenState == 21 || screenState == 9 && subMode == 2) {
            // A stage is over (a tutorial left, a contest done): the next stage or back to the menus
            StageLogic.advanceStage();
            if (screenState == 5 || screenState == 35) {
                // The match the tutorial was played before has been built
                pendingMode = -1;
            }
            return true;
        }
        if (screenState == 51) {
            updateContestLost();
            return true;
        }
        if (screenState == 35) {
            // The real match after a tutorial starts at the lineup
            resetRound();
            changeScreen(39, -1);
            return true;
        }
        if (screenState == 5 || screenState == 48) {
            matchFrame();
            return true;
        }
        // A menu over the match: the clock and the counts stand still
        lastSaveTime = elapsedTicks;
        prevScreenState = screenState;
        if (currentScreen == 46 && selectedItem == 67 && isKeyPressed(2105360)) {
            // The pause menu's replay of the last plays; it returns to the pause menu
            SoundManager.playEffect(9);
            if (clockA > 0) {
                startReplay(true);
            }
            return true;
        }
        return false;
    }

    // Runs a match screen handler for the current screen; false when it is no match screen
    static boolean updateMatchScreen() {
        if (currentScreen == 37) {
            updateStatsScreen();
            return true;
        }
        if (currentScreen == 33 && gameMode != 4) {
            ScreenRenderer.updateItemScreen();
            return true;
        }
        return false;
    }

    // One frame of play (5) or of a replay (48): units, rules, events, then the court and the HUD
    static void matchFrame() {
        boolean live = screenState == 5;
        boolean frozen = replayAnim >= 0 || resultAnim >= 0 || gameMode <= 4 && (showingResult || matchOver || periodBreak >= 0);
        if (live) {
            if (gameMode <= 4 && prevScreenState != 5) {
                // The strategy screen edits optionBits
                flagsA = optionBits;
                hudDirty |= 16;
            }
            if (gameMode >= 8) {
                // The text boxes of contests and tutorials show from the sixth frame
                ++eventCounter;
            }
            if (gameMode == 32 || gameMode == 16 && difficulty != 0) {
                // A tutorial: back leaves one started from the help menu; the step's script runs
                // before the units, which see the key it unfreezes them with
                if (pendingMode == -1 && difficulty != 12 && screenMode == 0 && isKeyPressed(1048576)) {
                    screenState = 21;
                    return;
                }
                StageLogic.updateStageLogic();
                if (screenState != 5) {
                    return;
                }
            }
            Unit.pressured = false;
            for (int i = 0; i < 5; ++i) {
                if (units[i].isControlled()) {
                    selectedActor = i;
                    break;
                }
            }
            if (gameMode == 32 && Unit.tutorialPass) {
                // Step 7's defence: the user's unit guards by itself until it has the ball
                Unit.tutorialPass = !units[selectedActor].hasBall;
                Unit.paused = Unit.tutorialPass && units[selectedActor].zone == 0x20000;
            }
            if (!frozen) {
                for (int i = 0; i < 10; ++i) {
                    Unit u = units[i];
                    if (u.state == -1 || u.redraw) {
                        continue;
                    }
                    if (i == selectedActor && u.isControlled()) {
                        EnemyAi.updateEntity(u);
                    } else {
                        u.updateMotion();
                        u.applyPhysics();
                    }
                }
                if (!activeScene.redraw) {
                    activeScene.updateMotion();
                }
            }
            updateRules(frozen);
        }
        prevScreenState = screenState;
        drawMatch(live, frozen);
    }

    // Clock, violations, queued events, restarts and the tip-off
    static void updateRules(boolean frozen) {
        int call = StageLogic.checkStageEvent();
        if (call >= 0 && gameMode <= 4 && !frozen) {
            whistle(eventUnit, call);
        }
        if (gameMode == 8 && deadline <= 0 && replayAnim < 0 && !matchOver && units[0].phase < 103) {
            // The shootout's time is up: the buzzer, then the tally (MenuScreens.drawMessages)
            focusActor = 0;
            replayAnim = 9;
            animFrame = 0;
        }
        if (gameMode <= 4 && !frozen) {
            for (int i = 0; i < 10; ++i) {
                Unit u = units[i];
                boolean off = offenceTeam >= 0 && i < 5 == (offenceTeam == 0);
                if (clockRunning && shotClockRunning && off && activeScene.isBusy() && u.inLane() && u.state != 24 && u.state != 25 && u.state != 27 && u.state != 15) {
                    u.laneTimer -= frameDelta;
                } else {
                    u.laneTimer = 5600L;
                }
            }
            int own = activeScene.isBusy() ? activeScene.owner : -1;
            countdownActive = hasLevelTimer && !clockRunning && own >= 0 && units[own].state == 10 && units[own].anim == 53;
            countdownMs = speed * 1000 / 1600;
            clockStopped = replayAnim >= 0;
            if (clockRunning) {
                int s = getClockPart(1);
                if (s != lastClockSecond) {
                    lastClockSecond = s;
                    staminaTick();
                }
            }
        }
        StageLogic.updateRecordBuffer();
        if (!frozen || periodBreak >= 0) {
            if (restartTimer > 0 && --restartTimer == 0) {
                restartTimer = -1;
                restartX = clampInt(activeScene.posX, 20480, 102400);
                restartY = activeScene.posY < 39552 ? 24320 : 55040;
                beginRestart(0, restartActor < 5 ? 1 : 0, -1, 0);
            }
            if (restartKind == 0 && eventActor >= 0 && (units[eventActor].arrived || units[eventActor].stateTicks > 150)) {
                restartKind = -1;
                triggerEvent(8);
            }
            if (restartKind == 1) {
                boolean all = true;
                for (int i = 0; i < 10; ++i) {
                    Unit u = units[i];
                    if (u.state == 35 && !u.arrived && u.stateTicks <= 150) {
                        all = false;
                    }
                }
                if (all) {
                    restartKind = -1;
                    triggerEvent(9);
                }
            }
            if (gameMode <= 4 && !tipOffSent && periodBreak < 0) {
                boolean ready = true;
                for (int i = 0; i < 10; ++i) {
                    ready &= units[i].state == 36 && (units[i].phase == 302 || units[i].stateTicks > 300);
                }
                if (ready) {
                    tipOffSent = true;
                    for (int i = 0; i < 10; ++i) {
                        units[i].phase = 303;
                    }
                    triggerEvent(6);
                }
            }
            if (periodBreak > 0 && --periodBreak == 0) {
                periodBreak = -1;
                startNextPeriod();
            }
            // The turn token reopens when nothing that holds it is pending
            turnClosedFrames = Unit.turnOpen ? 0 : turnClosedFrames + 1;
            if (turnClosedFrames > 10) {
                boolean pending = false;
                for (int i = 0; i < 15; ++i) {
                    pending |= recordBuffer[i * 3 + 2] != 0;
                }
                if (!pending) {
                    Unit.turnOpen = true;
                }
            }
        }
        StageLogic.checkTriggers();
        if (pendingWait >= 0) {
            tacticNotice = pendingWait;
            pendingWait = -1;
        }
    }

    // The court, the players, the HUD and the overlays
    static void drawMatch(boolean live, boolean frozen) {
        StageLogic.scrollCamera(false);
        if (live && recordingOn && !demoMode) {
            recordReplayFrame();
        }
        StageLogic.updateShake();
        StageLogic.redrawTiles(baseX, baseY + bufferStart);
        setClip(graphics, 0, bufferStart, 176, 220 - bufferStart);
        StageLogic.drawStageLayer();
        if (gameMode == 16 && popups != null) {
            popups[0].draw(graphics, live);
        }
        if (live) {
            StageLogic.sortDrawOrder();
            for (int k = 0; k < 13; ++k) {
                int i = drawOrderTmp[k];
                Unit o = i < 10 ? units[i] : i < 12 ? buttons[i - 10] : activeScene;
                // A tutorial's units without a part (state -1) stand on court; parked ones are away
                if (i < 10 && (o.posX == -128000 || o.state == -1 && gameMode != 32) || i == 12 && (o.posX < 0 || (o.state & 16) != 0)) {
                    continue;
                }
                if (i < 10) {
                    sprites[0].setLayer(o.kind);
                }
                o.draw(graphics, !frozen);
                sprites[0].reset();
            }
            if (gameMode <= 4 || gameMode == 32) {
                drawMarker(units[selectedActor], 0xFFFFFF);
                if (selectedUnit >= 0 && selectedUnit < 5 && selectedUnit != selectedActor) {
                    drawMarker(units[selectedUnit], 0xFFD040);
                }
            }
            if (meterMode != 0) {
                drawMeter();
            }
        } else {
            drawReplayFrame();
        }
        setClip(graphics, 0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, bufferStart);
        hudDirty |= 16;
        MenuScreens.drawMessages();
        if (gameMode == 8 && scoreboardFrame > 30 && scoreboardFrame < 1000) {
            // The tally's points as text over the big digits of the placeholder sheet
            fillArea(0x182848, 140, 192, 32, 14);
            drawString("" + Unit.bonusCount, 49, 8, false);
        }
        drawCallText();
        if (live) {
            MenuScreens.updateTimingMeter();
            if (meterMode != 0 && meterResult != 0 && shotResult == 0) {
                int t = shotType - 14;
                if (gameMode == 16) {
                    // The one-on-one's dunk goes in when the take-off was good and the meter hit
                    shotResult = Unit.takeoffOk && meterResult == 1 ? 1 : 2;
                } else {
                    shotResult = Unit.randomInt(0, 100) < (meterResult == 1 ? HIT_PCT[t] : MISS_PCT[t]) ? 1 : 2;
                }
            }
            MenuScreens.handlePendingEvent();
        }
        if (gameMode == 8) {
            MenuScreens.drawStatsHeader();
            // The seconds left as text over the digits of the placeholder sheet
            fillArea(0, 4, 3, 28, 20);
            drawString("" + deadline / 1600, 51, 4, false);
        } else if (gameMode == 16) {
            MenuScreens.drawGameHud();
        }
        if (gameMode >= 8) {
            StageLogic.drawStageText();
            if ((gameMode == 32 || gameMode == 16 && difficulty != 0) && pendingMode == -1 && difficulty != 12 && screenState == 5) {
                // A tutorial from the help menu: back leaves it
                drawSpriteFrame(-1, 44, 4);
                drawTextFromBytes(textTable[616], 44, 5, false);
            }
        }
        if (screenState == 48) {
            StageLogic.updateRecording();
        }
    }

    // A small triangle over a player's head: white for the one the user controls, yellow for the
    // team-mate a pass goes to
    static void drawMarker(Unit u, int color) {
        int x = Unit.toScreenX(u.posX);
        int y = Unit.toScreenY(u.posY - u.height) - 46;
        graphics.setColor(color);
        for (int i = 0; i < 4; ++i) {
            graphics.drawLine(x - 3 + i, y + i, x + 3 - i, y + i);
        }
    }

    // The timing meter beside the shooter: it fills while 0 is held, the window between the two
    // ticks is a hit
    static void drawMeter() {
        Unit s = units[activeScene.owner >= 0 && activeScene.owner < 10 ? activeScene.owner : selectedActor];
        int x = Unit.toScreenX(s.posX) + 10;
        int y = Unit.toScreenY(s.posY - s.height) - 52;
        int t = shotType - 14;
        graphics.setColor(0);
        graphics.fillRect(x, y, 6, 34);
        graphics.setColor(Unit.effect == 2 ? 0x40E040 : 0xF0D020);
        graphics.fillRect(x + 1, y + 33 - meterValue * 2, 4, meterValue * 2);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(x - 2, y + 33 - minHit[t] * 2, x + 7, y + 33 - minHit[t] * 2);
        graphics.drawLine(x - 2, y + 33 - maxHit[t] * 2, x + 7, y + 33 - maxHit[t] * 2);
    }

    // The name of the referee's call or of the result under its animation, and of a play called
    // with # beside its notice (on defence the man-to-man marking, with the ball the tactic)
    static void drawCallText() {
        int a = replayAnim >= 0 ? replayAnim : resultAnim == 18 || resultAnim == 19 ? resultAnim : -1;
        if (a >= 0 && gameMode <= 4) {
            int id = a <= 10 ? 450 + a : 443 + a;
            graphics.setColor(0);
            graphics.fillRect(20, 122, 136, 16);
            drawWrapped(decodeUtf8(textTable[id]), 20, 124, 136, 0, 0xFFD040, 1, false, true);
        }
        if (tacticNotice >= 0 && tacticNotice <= 24 || tacticNotice >= 800 && tacticNotice <= 824) {
            drawWrapped(decodeUtf8(textTable[tacticNotice >= 800 ? 193 + tactic : 423]), 56, 188, 72, 0, 0xFFD040, 2, false, true);
        }
    }

    static int clampInt(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    // Events and stats

    static void triggerEvent(int event) {
        pendingEvent = event;
        eventHandled = false;
        if (event == 4) {
            introStep = 0;
            introTimer = 0;
        }
    }

    // Unit (0-9) or ball (12) event; the hoops (10, 11) have none
    static void triggerEvent(int target, int arg) {
        if (units == null) {
            return;
        }
        if (target >= 0 && target <= 9) {
            units[target].handleEvent(arg);
        } else if (target == 12) {
            activeScene.handleEvent(arg);
        }
    }

    // An event after delay frames, through the record buffer
    static void queueEvent(int actor, int kind, int delay) {
        for (int i = 0; i < 15; ++i) {
            if (recordBuffer[i * 3 + 2] == 0) {
                recordBuffer[i * 3] = (byte) actor;
                recordBuffer[i * 3 + 1] = (byte) kind;
                recordBuffer[i * 3 + 2] = (byte) (delay < 1 ? 1 : delay > 127 ? 127 : delay);
                return;
            }
        }
        triggerEvent(actor, kind);
    }

    // After a call: the opponents of actor inbound once delay frames have passed; free throws held
    // back by a foul-out come first
    static void setActorEvent(int actor, int delay) {
        eventActor = actor;
        if (pendingInjury != -1) {
            pendingInjury = -1;
            triggerEvent(3);
            return;
        }
        restartActor = actor;
        restartTimer = delay > 1 ? delay : 1;
    }

    // A ticker line; a pending substitution of the same court player replaces the earlier one. A
    // foul-out (4) names the player by his roster entry; the line keeps his roster position.
    static void logEvent(int kind, int a, int b, int c, int d) {
        if (kind == 4 && a < 15) {
            for (int p = 0; p < 15; ++p) {
                if (rosterOrder[p] == a) {
                    a = p;
                    break;
                }
            }
        }
        int at = -1;
        for (int i = 0; i < 15 && at < 0; ++i) {
            if (kind == 2 && tickers[i * 5] == 2 && tickers[i * 5 + 1] == a) {
                at = i;
            }
        }
        for (int i = 0; i < 15 && at < 0; ++i) {
            if (tickers[i * 5] == 0) {
                at = i;
            }
        }
        at = at < 0 ? 14 : at;
        tickers[at * 5] = (short) kind;
        tickers[at * 5 + 1] = (short) a;
        tickers[at * 5 + 2] = (short) b;
        tickers[at * 5 + 3] = (short) c;
        tickers[at * 5 + 4] = (short) d;
    }

    // The first ticker line to show; pending substitutions are not shown
    static int activeTicker() {
        if (tickers == null) {
            return -1;
        }
        for (int i = 0; i < 15; ++i) {
            if (tickers[i * 5] >= 3 && tickers[i * 5] <= 9) {
                return i;
            }
        }
        return -1;
    }

    // Adds to a player's row of the box score and to his team's row
    static void recordStat(int unit, int stat, int amount) {
        if (unit < 0 || unit > 9 || statGrid == null) {
            return;
        }
        Unit u = units[unit];
        statGrid[((u.ours ? 0 : 15) + u.slotIndex) * 31 + stat] += amount;
        stats[(u.ours ? 0 : 31) + stat] += amount;
    }

    // The ticker line of a player's points, rebounds, blocks, steals or assists (types 5-9)
    static void adjustStat(int stat, int unit) {
        int main = new int[] { 0, 15, 18, 17, 16 }[stat - 5];
        int second = stat == 5 ? 15 : 0;
        Unit u = units[unit];
        logEvent(stat, rosterPosition(u), getStatA(main, u.slotIndex, u.ours), second, second == 0 ? 0 : getStatA(second, u.slotIndex, u.ours));
    }

    // Position of a court unit in the roster order the HUD reads (team B: 15 + slot)
    static int rosterPosition(Unit u) {
        if (!u.ours) {
            return 15 + u.slotIndex;
        }
        for (int p = 0; p < 15; ++p) {
            if (rosterOrder[p] == u.slotIndex) {
                return p;
            }
        }
        return u.slotIndex;
    }

    // How good a spot a cell is for a shot
    static int getStatA(int cell) {
        return cell == 32 ? 0 : SPOT_QUALITY[cell & 15];
    }

    static int getStatA(int stat, int player, boolean ownSide) {
        return statGrid[((ownSide ? 0 : 15) + player) * 31 + stat];
    }

    // The zone area a cell belongs to
    static int getStatB(int cell) {
        return cell < 0 || cell == 32 ? 0 : ZONE_AREA[cell & 15];
    }

    // Targets, substitutes, positions

    // The best team-mate of unit to pass to: open, ahead and not too far; unit itself for none
    static int findTarget(int unit, boolean sameSide) {
        Unit p = units[unit];
        int lo = unit < 5 == sameSide ? 0 : 5;
        int best = unit;
        int bestScore = Integer.MIN_VALUE;
        for (int j = lo; j < lo + 5; ++j) {
            Unit r = units[j];
            // A tutorial's team-mate standing on court (state -1) takes passes
            boolean away = r.posX == -128000 || r.posY > 53760;
            if (j == unit || r.state == -1 && (gameMode != 32 || away) || r.state == 2 || r.state == 10) {
                continue;
            }
            int open = 2500;
            for (int k = j < 5 ? 5 : 0, e = k + 5; k < e; ++k) {
                int d = Unit.distanceSq(r.posX, r.posY, units[k].posX, units[k].posY);
                open = d < open ? d : open;
            }
            int fwd = (p.atRight ? r.posX - p.posX : p.posX - r.posX) >> 8;
            int far = Unit.distanceSq(p.posX, p.posY, r.posX, r.posY);
            int score = open * 2 + fwd * 4 - far / 8 + (far < 400 ? -2000 : 0);
            if (score > bestScore) {
                bestScore = score;
                best = j;
            }
        }
        return best;
    }

    // The fittest bench player of the team of roster position slot; slot itself for none
    static int findSubstitute(int slot) {
        int base = slot < 15 ? 0 : 15;
        int n = palette[slot < 15 ? selectedPlayer : targetY];
        int best = slot;
        int bestScore = -1;
        for (int p = base + 5; p < base + n; ++p) {
            Unit c = npcs[rosterOrder[p]];
            if (c.injured || getStatA(19, rosterOrder[p] % 15, slot < 15) >= 6) {
                continue;
            }
            int score = c.stamina + c.ratings[7];
            if (score > bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    // A new random target for unit around his man, x offsets toward his own basket (pixels)
    static void moveUnit(int unit, int minX, int maxX, int minY, int maxY) {
        Unit u = units[unit];
        Unit m = u.markedBy >= 0 ? units[u.markedBy] : u;
        u.targetX = m.posX + u.back() * (Unit.randomInt(minX, maxX + 1) << 8);
        u.targetY = m.posY + (Unit.randomInt(minY, maxY + 1) << 8);
        u.clampTarget();
        u.stuck = false;
    }

    // The cell the user's holder stands on
    static void placePiece(int unit, boolean moved) {
        if (!moved) {
            return;
        }
        for (int c = 0; c < 33; ++c) {
            if (cellOccupant[c] == unit) {
                cellOccupant[c] = initialOccupant[c];
            }
        }
        cellOccupant[units[unit].cell] = (byte) unit;
    }

    // Possession, calls and restarts

    // Team team gets the ball: roles, marks, the shot clock; the user controls prefer, or the
    // team-A unit nearest the ball
    static void changePossession(int team, int prefer) {
        offenceTeam = team;
        ++possessionSerial;
        for (int i = 0; i < 10; ++i) {
            Unit u = units[i];
            u.zone = i < 5 == (team == 0) ? 4 : 0x40000;
            u.assignedTo = -1;
            u.guardCell = -1;
            u.stuck = false;
            u.targetSlot = -1;
            u.markedBy = (i < 5 ? 5 : 0) + u.side;
            u.formationSlot = u.side;
            u.laneTimer = 5600L;
        }
        // In the team-play tutorial the user defends with unit 0
        int c = prefer >= 0 && prefer < 5 && team == 0 ? prefer : activeScene.owner >= 0 && activeScene.owner < 5 && team == 0 ? activeScene.owner : gameMode == 32 ? 0 : nearestOf(0, activeScene.posX, activeScene.posY);
        units[c].zone = team == 0 ? 2 : 0x20000;
        units[c].receiver = findTarget(c, true);
        selectedActor = c;
        if (team == 0 && (flagsB & 0x180) != 0) {
            for (int i = 5; i < 10; ++i) {
                units[i].guardCell = ZONE_HOME[units[i].side] + (units[i].atRight ? 0 : 16);
            }
        }
        shotClock = 24;
        shotClockStart = 24;
        pastHalfCourt = false;
        hudDirty |= 12;
        Unit.possession = false;
        Unit.passTimer = 0;
        Unit.paused = false;
        Unit.interceptSlot = -1;
        Unit.idleTicks = 0;
        Unit.passDelay = 0;
        Unit.counterFlag = false;
        lastSlot = -1;
    }

    // The unit of team (0 A, 1 B) nearest to a point
    static int nearestOf(int team, int x, int y) {
        int best = team * 5;
        int bd = Integer.MAX_VALUE;
        for (int i = team * 5; i < team * 5 + 5; ++i) {
            int d = Unit.distanceSq(units[i].posX, units[i].posY, x, y);
            if (d < bd && units[i].state != -1) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    // A referee's call on actor: code 0-3 and 8 violations, 4-6 fouls, 7 travelling
    static void whistle(int actor, int code) {
        if (gameMode > 4 || replayAnim >= 0 || resultAnim >= 0 || matchOver || periodBreak >= 0 || actor < 0 || actor > 9) {
            return;
        }
        focusActor = actor;
        replayAnim = code;
        animFrame = 0;
        lastCall = code;
        stopPlay(true);
        if (code >= 4 && code <= 6) {
            recordStat(actor, 19, 1);
            stats[(actor < 5 ? 0 : 31) + 25 + (quarter < 5 ? quarter : 5)]++;
        } else {
            recordStat(actor, 20, 1);
        }
        Unit.turnOpen = true;
        SoundManager.playEffect(12);
    }

    // Play stops: no meter, restart or ball in flight; each player stands still, and with land
    // is put back on the floor
    static void stopPlay(boolean land) {
        clockRunning = false;
        shotClockRunning = false;
        setMode(0);
        restartTimer = -1;
        restartKind = -1;
        ftReturnTimer = -1;
        activeScene.setBall(16);
        activeScene.flightTicks = 0;
        for (int i = 0; i < 10; ++i) {
            Unit u = units[i];
            u.hasBall = false;
            if (u.state != -1) {
                u.setState(0);
                if (land) {
                    u.height = 0;
                    u.velocityZ = 0;
                }
                u.playAnim(0, u.dir);
            }
        }
    }

    // A dead ball: kind 0 inbound by team from restartX/Y, kind 1 count free throws for actor. The
    // players walk to their spots; the loop goes on when they are there.
    static void beginRestart(int kind, int team, int actor, int count) {
        restartKind = kind;
        restartTimer = -1;
        freeThrows = count;
        clockRunning = false;
        shotClockRunning = false;
        setMode(0);
        Unit.turnOpen = true;
        tipOff = false;
        ftReturnTimer = -1;
        cpuAutoSubs();
        applyPendingSubs();
        int a = kind == 1 ? actor : nearestOf(team, restartX, restartY);
        changePossession(team, team == 0 ? a : -1);
        activeScene.setBall(64);
        activeScene.owner = a;
        activeScene.target = -1;
        activeScene.height = 0;
        activeScene.flightTicks = 0;
        eventActor = a;
        for (int i = 0; i < 10; ++i) {
            Unit u = units[i];
            u.hasBall = false;
            u.arrived = false;
            if (u.state != -1 && u.state != 25 && u.state != 27) {
                u.setState(0);
                u.playAnim(0, u.dir);
            }
        }
        Unit s = units[a];
        if (kind == 0) {
            s.setState(35);
            s.targetX = restartX;
            s.targetY = restartY;
            return;
        }
        boolean right = s.atRight;
        s.targetX = s.attackX() - (right ? 19280 : -19280);
        s.targetY = 37888;
        s.setState(35);
        boolean[] placed = new boolean[10];
        placed[a] = true;
        int[] order = new int[9];
        // Lane spots 0 and 2 go to the two defenders nearest the basket, 1 and 3 to the shooter's
        // two nearest team-mates, the rest stand behind the line
        for (int lane = 0; lane < 4; ++lane) {
            int lo = (lane % 2 == 0) == (a < 5) ? 5 : 0;
            int best = -1;
            int bd = Integer.MAX_VALUE;
            for (int j = lo; j < lo + 5; ++j) {
                int d = Unit.distanceSq(units[j].posX, units[j].posY, s.attackX(), 37888);
                if (!placed[j] && units[j].state != -1 && d < bd) {
                    bd = d;
                    best = j;
                }
            }
            if (best >= 0) {
                placed[best] = true;
                order[lane] = best + 1;
            }
        }
        for (int j = 0, spot = 4; j < 10 && spot < 9; ++j) {
            if (!placed[j] && units[j].state != -1) {
                order[spot++] = j + 1;
            }
        }
        for (int spot = 0; spot < 9; ++spot) {
            if (order[spot] > 0) {
                Unit u = units[order[spot] - 1];
                u.targetX = right ? FT_SPOTS[spot * 2] : 122880 - FT_SPOTS[spot * 2];
                u.targetY = FT_SPOTS[spot * 2 + 1];
                u.setState(35);
            }
        }
    }

    // The period is over: a break, or at the end of the fourth period (and of overtime) the final
    // buzzer unless the score is tied
    static void endPeriod() {
        if (periodBreak >= 0 || matchOver || replayAnim == 9) {
            return;
        }
        deadline = 0;
        stopPlay(false);
        if (gameMode <= 4 && quarter >= 3 && stats[0] != stats[31]) {
            focusActor = 0;
            replayAnim = 9;
            animFrame = 0;
        } else {
            periodBreak = 60;
        }
    }

    // The next period: clock, sides (they swap at half time), walk-on and tip-off
    static void startNextPeriod() {
        StageLogic.resetRound();
        quarter = delayCounter < 5 ? delayCounter : 5;
        hudDirty |= 24;
        applyPendingSubs();
        for (int i = 0; i < 30; ++i) {
            npcs[i].stamina = npcs[i].stamina + 10 > Unit.maxLevel ? Unit.maxLevel : npcs[i].stamina + 10;
        }
        for (int i = 0; i < 10; ++i) {
            Unit u = units[i];
            u.stamina = u.stamina + 10 > Unit.maxLevel ? Unit.maxLevel : u.stamina + 10;
            u.refreshStats();
            int slot = (u.atRight ? 0 : 5) + u.side;
            u.targetX = spawnPositions[slot * 2];
            u.targetY = spawnPositions[slot * 2 + 1];
            u.setState(36);
            u.phase = 301;
            u.arrived = false;
            u.hasBall = false;
            u.zone = i < 5 ? 4 : 0x40000;
        }
        units[0].zone = 2;
        selectedActor = 0;
        activeScene.setBall(0);
        activeScene.posX = -25600;
        activeScene.owner = -1;
        offenceTeam = -1;
        tipOffSent = false;
        lastClockSecond = -1;
    }

    // Stamina (placeholder rates): once a game second court players tire, the bench rests
    static void staminaTick() {
        for (int i = 0; i < 10; ++i) {
            Unit u = units[i];
            u.tireAcc += 130 - u.ratings[Unit.R_STAMINA] + (u.velX != 0 || u.velY != 0 || u.state == 1 || u.state == 27 ? 30 : 0);
            while (u.tireAcc >= 400) {
                u.tireAcc -= 400;
                if (u.stamina > 15) {
                    --u.stamina;
                }
            }
            npcs[(u.ours ? 0 : 15) + u.slotIndex].stamina = u.stamina;
            u.refreshStats();
        }
        for (int i = 0; i < 30; ++i) {
            if (npcs[i].index >= 100 && npcs[i].stamina < Unit.maxLevel) {
                ++npcs[i].stamina;
            }
        }
    }

    // Logged substitutions take place at a stoppage: the bench player takes the court unit
    static void applyPendingSubs() {
        for (int i = 0; i < 15; ++i) {
            if (tickers[i * 5] != 2) {
                continue;
            }
            int c = tickers[i * 5 + 1];
            int b = tickers[i * 5 + 2];
            int gc = rosterOrder[c];
            int gb = rosterOrder[b];
            int u = npcs[gc].index;
            if (c == b || u < 0 || u > 9) {
                tickers[i * 5] = 0;
                continue;
            }
            npcs[gc].stamina = units[u].stamina;
            npcs[gc].index = gc < 15 ? 100 : 200;
            npcs[gb].index = u;
            units[u].setPlayer(gb);
            units[u].slot = c;
            rosterOrder[c] = (byte) gb;
            rosterOrder[b] = (byte) gc;
            if (c < 15) {
                slotStatus[c] = (byte) (npcs[gb].injured ? 3 : 0);
                slotStatus[b] = (byte) (npcs[gc].injured ? 3 : 0);
            }
            tickers[i * 5] = 3;
            tickerTime = -1;
        }
    }

    // The CPU rests its tired players at a stoppage
    static void cpuAutoSubs() {
        for (int p = 15; p < 20; ++p) {
            Unit u = units[npcs[rosterOrder[p]].index < 10 ? npcs[rosterOrder[p]].index : 5];
            if (u.stamina < Unit.maxLevel * 35 / 100) {
                int b = findSubstitute(p);
                if (b != p && npcs[rosterOrder[b]].stamina > Unit.maxLevel * 70 / 100) {
                    logEvent(2, p, b, 0, 0);
                }
            }
        }
    }

    // Clock

    // Minutes (0) or seconds (1) left in the period; 1600 ticks make a second
    static int clockPart(int part) {
        int s = (int) ((deadline + 1599) / 1600);
        return part == 0 ? s / 60 : s % 60;
    }

    static int getClockPart(int part) {
        return clockPart(part);
    }

    // Play calls: # on defence changes the formation, with the ball the tactic
    static void setPhase(int phase) {
        if (phase == 5) {
            formation = (formation + 5) % 20;
        } else if (phase == 7) {
            tactic = (tactic + 1) % 5;
        }
    }

    // A highlight worth a replay (13 block, 14 steal, 25 dodge)
    static void setState(int state) {
        GameCanvas.state = state;
        shakeTimer = shakeTimer > 3 ? shakeTimer : 3;
    }

    // The shot meter on (1, 2) or off (0)
    static void setMode(int mode) {
        meterMode = mode;
        if (mode != 0) {
            meterValue = 0;
            meterResult = 0;
            meterDelay = 0;
            Unit.effect = 1;
        } else {
            Unit.effect = -1;
        }
    }

    // A contest's play state (StageLogic.setupStageStart); while loading, play starts from the
    // loading screen's prompt
    static void setScreen(int state) {
        if (screenState != 4) {
            screenState = state;
        }
        stateTime = frameCount;
        hudDirty = 16;
    }

    // The match arrays and tables (mode 1), made when the units are created
    static void setupLayout(int mode) {
        periodLengths = new int[] { 96000, 192000, 384000, 768000, 48000, 96000, 192000, 384000 };
        spawnPositions = new int[] { 58880, 39552, 48000, 30000, 48000, 49000, 40000, 36000, 40000, 44000, 64000, 39552, 74880, 30000, 74880, 49000, 82880, 36000, 82880, 44000 };
        minHit = new int[] { 7, 8, 5, 5, 6 };
        maxHit = new int[] { 12, 12, 12, 13, 12 };
        hitBox = new int[] { -2048, -1024, 2048, 1024 };
        statNames = new String[31];
        for (int i = 0; i < 31; ++i) {
            statNames[i] = i == 0 ? "PTS" : i == 15 ? "REB" : i == 16 ? "AST" : i == 17 ? "STL" : i == 18 ? "BLK" : "";
        }
        drawOrderTmp = new int[13];
        sortKeys = new int[13];
        ballHistory = new short[120];
        cellOccupant = new byte[33];
        initialOccupant = new byte[33];
        for (int i = 0; i < 33; ++i) {
            initialOccupant[i] = (byte) (i == 32 ? 99 : -1);
        }
        replayAnim = -1;
        resultAnim = -1;
        pendingEvent = 0;
        matchOver = false;
        periodBreak = -1;
        restartKind = -1;
        restartTimer = -1;
        // Every stage, the contests and tutorials too, which skip resetRound
        scoreboardFrame = -1;
        tacticNotice = -1;
        noticeTimer = -1;
        replayMode = 0;
        showingResult = false;
        meterMode = 0;
        meterResult = 0;
        meterValue = 0;
        shotResult = 0;
        shotType = 14;
        selectedUnit = -1;
        hitPoints = 0;
        eventCounter = 0;
        dirtyFlag = false;
        pendingStage = false;
        paused3 = true;
        scriptBlocked = false;
        Unit.turnOpen = true;
        Unit.passTimer = 0;
        Unit.possession = false;
        Unit.paused = false;
        Unit.counterFlag = false;
        Unit.tutorialPass = false;
        Unit.scoreFlag = false;
        Unit.takeoffOk = false;
        Unit.interceptSlot = -1;
        Unit.receiveCount = 0;
        Unit.scores = new int[16];
        Unit.kickPower = 0;
        Unit.bannerOffset = 0;
        Unit.bonusCount = 0;
        // Placeholders: the one-on-one's run-up starts (world units) and take-off spots (pixels)
        kickPositions = new int[] { 255 << 8, 37888, 248 << 8, 37888, 240 << 8, 37888, 232 << 8, 37888, 225 << 8, 37888 };
        bonusMin = new int[] { 395, 388, 380, 372, 365 };
        bonusMax = new int[] { 148, 148, 148, 148, 148 };
        replayPose = new int[60 * 13 * 6];
        ghosts = new Unit[13];
        for (int i = 0; i < 13; ++i) {
            ghosts[i] = new Unit(i < 10 ? 0 : i < 12 ? 8 : 7, 0);
            ghosts[i].offsets = i < 10 ? new int[] { -25, 25 } : i < 12 ? new int[] { -50, 50 } : new int[] { -20, 20 };
        }
        bufferStart = 24;
        bufferWidth = 196;
        bufferHeight = 208;
        tileRows = 25;
        if (tileBuffer == null) {
            tileBuffer = Image.createImage(184, 208);
            tileGraphics = tileBuffer.getGraphics();
        }
        cacheDirty = true;
    }

    // The sheet of a layout element's sprite
    static int animOf(int id) {
        return id;
    }

    // Tiles col0..col1 x row0..row1 of the court map into the tile ring: tiles under 128 from the
    // background image, the others from the foreground one, 255 (and outside the map) the stands
    static void drawMapTiles(int col0, int row0, int col1, int row1) {
        for (int c = col0; c <= col1; ++c) {
            for (int r = row0; r <= row1; ++r) {
                int x = (c * 8 % 184 + 184) % 184;
                int y = (r * 8 % 208 + 208) % 208;
                int v = c < 0 || r < 0 || c >= cursorIndex || r >= mapHeight ? 255 : bitmapData[r * cursorIndex + c] & 0xFF;
                Image img = v < 128 ? backgroundImage : foregroundImage;
                int cols = v < 128 ? tileColumnsA : tileColumnsB;
                int t = v < 128 ? v : v - 128;
                if (v == 255 || img == null || cols <= 0 || (t / cols + 1) * 8 > img.getHeight()) {
                    tileGraphics.setColor(0x181820);
                    tileGraphics.fillRect(x, y, 8, 8);
                } else {
                    tileGraphics.drawRegion(img, t % cols * 8, t / cols * 8, 8, 8, 0, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // A piece of the tile ring onto the screen, shaken sideways
    static void drawOffsetArea(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        if (width > 0 && height > 0) {
            graphics.drawRegion(tileBuffer, srcX, srcY, width, height, 0, dstX + offsetX, dstY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // End of the match: the units stop, the result follows
    static void endMatch() {
        matchOver = true;
        clockRunning = false;
        shotClockRunning = false;
        setMode(0);
        recordingOn = false;
        restartTimer = -1;
        restartKind = -1;
        reward = -1;
        if (gameMode == 8) {
            scoreboardFrame = 0;
        }
    }

    // The player of the game of team A: a season picks (and records) him with its own rule, other
    // matches take the best scorer
    static int computeReward(int team, boolean byRatings, boolean seasonMode) {
        if (seasonMode) {
            return pickBestSlot(team, byRatings, true);
        }
        int best = 0;
        for (int p = 1; p < 15; ++p) {
            int a = getStatA(0, p, true) * 2 + getStatA(15, p, true) + getStatA(16, p, true);
            int b = getStatA(0, best, true) * 2 + getStatA(15, best, true) + getStatA(16, best, true);
            best = a > b ? p : best;
        }
        return best;
    }

    // The match state when play is about to start (after loading)
    static void resetRound() {
        quarter = 0;
        matchOver = false;
        showingResult = false;
        resultEvent = -1;
        resultType = 0;
        resultMessage = 269;
        resultDone = true;
        replayAnim = -1;
        resultAnim = -1;
        animFrame = 0;
        animTimer = 50;
        scoreboardFrame = -1;
        tacticNotice = -1;
        noticeTimer = -1;
        pendingEvent = 0;
        pendingInjury = -1;
        eventActor = -1;
        focusActor = 0;
        selectedUnit = -1;
        activeUnit = 0;
        selectedActor = 0;
        reward = -1;
        shownHomeScore = -1;
        shownAwayScore = -1;
        hudDirty = 16;
        tickerTime = -1;
        lastCountdown = -1;
        meterMode = 0;
        meterResult = 0;
        meterValue = 0;
        shotResult = 0;
        shotType = 14;
        lastCall = -1;
        lastSlot = -1;
        swapSlot = -1;
        mustSubstitute = false;
        fromGame = false;
        restartKind = -1;
        restartTimer = -1;
        periodBreak = -1;
        ftReturnTimer = -1;
        hasLevelTimer = gameMode <= 4;
        clockStopped = false;
        countdownActive = false;
        overlayEnabled = false;
        optionBits = flagsA;
        formation = 0;
        tactic = 0;
        lastClockSecond = -1;
        playerIsHome = true;
        if (gameMode != 4) {
            // A season match keeps the home team it was given
            playerTeam = selectedPlayer;
        }
        recordingOn = false;
        demoMode = false;
        clockA = 0;
        clockB = 0;
        prevScreenState = 0;
        if (gameMode <= 4) {
            offenceTeam = -1;
            tipOffSent = false;
            tipOff = false;
            Unit.turnOpen = true;
            Unit.possession = false;
            Unit.paused = false;
            Unit.passTimer = 0;
            Unit.passDelay = 0;
            Unit.passTarget = -1;
            Unit.interceptSlot = -1;
            Unit.receiveCount = 0;
            Unit.idleTicks = 0;
            Unit.dashX = 0;
            Unit.dashY = 0;
            Unit.dashTimer = 0;
            Unit.bonusCount = 0;
            Unit.counterFlag = false;
            for (int i = 0; i < 30; ++i) {
                npcs[i].stamina = Unit.maxLevel;
            }
            for (int i = 0; i < 10; ++i) {
                Unit u = units[i];
                u.stamina = Unit.maxLevel;
                u.tireAcc = 0;
                u.markedBy = i < 5 ? i + 5 : i - 5;
                u.slot = i < 5 ? i : i + 10;
                u.refreshStats();
            }
            for (int i = 0; i < 15; ++i) {
                slotStatus[i] = (byte) (npcs[rosterOrder[i]].injured ? 3 : 0);
            }
        }
    }

    // Quit from the pause menu: everything of the match goes; state 8 then leaves for the menu
    static void resetMatch() {
        matchOver = true;
        clockRunning = false;
        demoMode = false;
        recordingOn = false;
        replayAnim = -1;
        resultAnim = -1;
        showingResult = false;
        pendingEvent = 0;
        setMode(0);
        restartTimer = -1;
        restartKind = -1;
        pendingMode = -1;
        SoundManager.stopAll();
        matchHistory = null;
        rosterData = null;
        statGrid = null;
        slotStatus = null;
        tickers = null;
        units = null;
        npcs = null;
        activeScene = null;
    }

    // The shootout's counters
    static void resetCounters() {
        Unit.scores = new int[16];
        Unit.shotCount = 0;
        Unit.bonusCount = 0;
        stats[0] = 0;
        hitPoints = 0;
        scoreboardFrame = -1;
        clockRunning = false;
        lastSaveTime = elapsedTicks;
    }

    // State 8: the match is left; the menus get back what loading released. Quitting and a won
    // contest go to the screen they name (12, 6); StageLogic.advanceStage's end of a stage goes to
    // the tutorial choice (bestPick -1), the ladder at the contest's row (its screen already
    // opened) or back to the season (bestPick 37); a match screen gives way to 12.
    static void leaveMatch() {
        int to = tutorialScreen > 0 ? tutorialScreen : bestPick == -1 && maxFatigue > 0 ? maxFatigue : currentScreen;
        boolean season = tutorialScreen <= 0 && bestPick == 37;
        tutorialScreen = -1;
        bestPick = 0;
        maxFatigue = -1;
        if (gameMode == 16 && !levelComplete) {
            // The one-on-one counts its rounds in selectedTeam
            selectedTeam = saveData[0];
        }
        releaseMatch();
        if (season) {
            returnToSeason();
            return;
        }
        changeScreen(to == 47 || to == 52 || to >= 32 && to <= 46 ? 12 : to, to == 24 || to == 26 ? pendingArg : 0);
    }

    // Drops the match's units and sheets and reloads the menu data
    static void releaseMatch() {
        units = null;
        npcs = null;
        activeScene = null;
        buttons = null;
        panels = null;
        ghosts = null;
        replayPose = null;
        tileBuffer = null;
        tileGraphics = null;
        clockRunning = false;
        demoMode = false;
        fromGame = false;
        mustSubstitute = false;
        sprites[25] = null;
        sprites[30] = null;
        int[] matchSheets = { 0, 1, 7, 8, 9, 14, 15, 27, 28 };
        for (int i = 0; i < matchSheets.length; ++i) {
            releaseSprite(matchSheets[i]);
        }
        loadMenuData();
    }

    // Screen 37, the statistics of both teams: from the pause menu (resultType 0) back returns to
    // it; after the final buzzer (1) OK plays the win or loss, then (2) OK shows the box score
    static void updateStatsScreen() {
        runScript(37, true);
        drawTextFromBytes(iconSheets[selectedPlayer * 3], 37, 3, false);
        drawTextFromBytes(iconSheets[targetY * 3], 37, 4, false);
        drawTextEntry("" + stats[0], 37, 5, false);
        drawTextEntry("" + stats[31], 37, 6, false);
        int[] made = { 9, 11, 13, 15, 16, 17, 18, 20, 19 };
        int[] tried = { 8, 10, 12, -1, -1, -1, -1, -1, -1 };
        for (int r = 0; r < made.length; ++r) {
            for (int t = 0; t < 2; ++t) {
                int o = t * 31;
                drawTextEntry("" + stats[o + made[r]] + (tried[r] >= 0 ? "-" + stats[o + tried[r]] : ""), 37, 16 + r * 2 + t, false);
            }
        }
        drawTextFromBytes(textTable[resultType == 0 ? 71 : 65], 37, 2, false);
        if (resultType == 0) {
            if (isKeyPressed(1048576 | 2105360)) {
                openScreen(46, 0);
            }
        } else if (isKeyPressed(2105360)) {
            SoundManager.playEffect(9);
            if (resultType == 1) {
                resultAnim = stats[0] > stats[31] ? 18 : 19;
                animFrame = 0;
                screenState = 5;
                hudDirty = 16;
            } else {
                currentMatch = reward >= 0 ? reward : 0;
                unloadUnits();
                changeScreen(33, 0);
                if (gameMode == 4) {
                    screenState = 22;
                }
            }
        }
    }

    // After the match: the units and sheets go, the box score keeps the stats and rosters
    static void unloadUnits() {
        byte[][][] history = matchHistory;
        byte[][] roster = rosterData;
        short[] grid = statGrid;
        byte[] status = slotStatus;
        releaseMatch();
        matchHistory = history;
        rosterData = roster;
        statGrid = grid;
        slotStatus = status;
    }

    // Replays

    // Records this frame's positions into the 60-frame ring
    static void recordReplayFrame() {
        for (int i = 0; i < 13; ++i) {
            Unit o = i < 10 ? units[i] : i < 12 ? buttons[i - 10] : activeScene;
            int at = (clockB * 13 + i) * 6;
            boolean hidden = i < 10 && o.state == -1 || i == 12 && (o.posX < 0 || (o.state & 16) != 0);
            replayPose[at] = o.posX;
            replayPose[at + 1] = o.posY;
            replayPose[at + 2] = o.height;
            replayPose[at + 3] = o.anim;
            replayPose[at + 4] = o.frame;
            replayPose[at + 5] = o.dir | (hidden ? 256 : 0) | (i < 10 ? o.kind << 9 : 0);
        }
        clockB = (clockB + 1) % 60;
        clockA = clockA < 60 ? clockA + 1 : 60;
    }

    // Starts the replay of the recorded frames; false when too little was recorded
    static boolean startReplay(boolean user) {
        if (clockA < (user ? 1 : 20)) {
            return false;
        }
        flagB = user;
        canResume = user;
        savedClockRunning = clockRunning;
        clockRunning = false;
        demoMode = true;
        recordingOn = false;
        saveDirty = false;
        replayPos = (clockB - clockA + 60) % 60;
        screenState = 48;
        hudDirty |= 16;
        return true;
    }

    static void endReplay() {
        demoMode = false;
        screenState = 5;
        clockA = 0;
        saveDirty = false;
        hudDirty |= 16;
        StageLogic.scrollCamera(true);
    }

    // One recorded frame, drawn by the ghost objects
    static void drawReplayFrame() {
        for (int i = 0; i < 13; ++i) {
            int at = (replayPos * 13 + i) * 6;
            Unit g = ghosts[i];
            g.posX = replayPose[at];
            g.posY = replayPose[at + 1];
            g.height = replayPose[at + 2];
            g.anim = replayPose[at + 3];
            g.frame = replayPose[at + 4];
            g.dir = replayPose[at + 5] & 1;
            g.kind = replayPose[at + 5] >> 9;
            sortKeys[i] = (replayPose[at + 5] & 256) != 0 ? Integer.MIN_VALUE : g.posY;
        }
        for (int k = 0; k < 13; ++k) {
            int best = -1;
            for (int i = 0; i < 13; ++i) {
                if (sortKeys[i] != Integer.MAX_VALUE && sortKeys[i] != Integer.MIN_VALUE && (best < 0 || sortKeys[i] < sortKeys[best])) {
                    best = i;
                }
            }
            if (best < 0) {
                break;
            }
            sortKeys[best] = Integer.MAX_VALUE;
            if (best < 10) {
                sprites[0].setLayer(ghosts[best].kind);
            }
            ghosts[best].draw(graphics, false);
            sprites[0].reset();
        }
    }

    // Contests and tutorials

    // Loading a contest or a tutorial (loadStep 0): the names the contest shows, its ladder row and
    // the loading screen's title
    static void prepareStage() {
        if (gameMode == 8 || gameMode == 16) {
            if (gameMode == 16 && findSegmentIndex(teamSlotB) != targetY) {
                // The one-on-one tutorial of the help menu picks the opponent's team only
                teamSlotB = sumSegmentsBefore(targetY) + poolBest[1][targetY];
            }
            homeLabel = teamSlotA;
            awayLabel = teamSlotB;
            int row = difficulty == 13 && pendingMode == -1 ? 0 : chosenSlot;
            if (gameMode == 8) {
                bonusRow = clampInt(row, 0, 7);
                level = bonusRow;
            } else {
                stage = clampInt(row, 0, 4);
            }
            pendingArg = row;
        }
        bannerIndex = gameMode == 2 ? 73 : gameMode == 1 ? 74 : gameMode == 4 ? 75 : gameMode == 8 ? 231 : gameMode == 16 ? (difficulty == 13 ? 84 : 230) : 83;
    }

    // A screen opened while a stage is loaded: the tutorial's last box (44) keeps the play going;
    // a won contest (6) leaves the stage for the contest select, or a season's contest day goes
    // back to the season. True when handled here.
    static boolean stageScreen(int screenId) {
        if (screenId == 44 && gameMode >= 8) {
            currentScreen = 44;
            return true;
        }
        if (screenId == 6 && (gameMode == 8 || gameMode == 16)) {
            if (levelComplete) {
                screenState = 10;
            } else {
                tutorialScreen = 6;
                setupMode(8);
            }
            return true;
        }
        return false;
    }

    // A ladder contest won (MenuScreens.drawMessages): the next row of its ladder is unlocked and
    // marked new, and saved. A season's contest day unlocks nothing.
    static void contestWon() {
        if (resultAnim != 18 || cupMode || levelComplete) {
            return;
        }
        int at = gameMode == 16 ? 14 : 15;
        int last = gameMode == 16 ? 4 : 7;
        if (chosenSlot >= saveData[at] && saveData[at] < last) {
            ++saveData[at];
            saveData[at + 2] = saveData[at];
            loadOrSaveRecord(true);
        }
    }

    // State 51 on screen 40, a contest lost: yes plays the level again from its ladder, no or back
    // leave for the main menu; a season's contest day goes back to the season
    static void updateContestLost() {
        if (levelComplete) {
            screenState = 10;
            return;
        }
        runScript(40, true);
        drawTextFromBytes(textTable[607], 40, 4, false);
        if (isKeyPressed(2105360)) {
            SoundManager.playEffect(9);
            if (menuIndex2 == 0) {
                screenState = 10;
            } else {
                tutorialScreen = 12;
                setupMode(8);
            }
        } else if (isKeyPressed(1048576)) {
            tutorialScreen = 12;
            setupMode(8);
        } else {
            moveSelection(2);
        }
    }

    // A text with its fields filled in: %A and %B the two contestants, %R the round, %T its
    // target, %S the seconds, %P the points, %W and %L the rounds won and lost
    static byte[] expandTemplate(int id) {
        if (id < 0) {
            return null;
        }
        String t = decodeUtf8(textTable[id]);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < t.length(); ++i) {
            char c = t.charAt(i);
            if (c != '%' || i + 1 >= t.length()) {
                b.append(c);
                continue;
            }
            char k = t.charAt(++i);
            if (k == 'A' || k == 'B') {
                b.append(decodeUtf8(playerNames[k == 'A' ? homeLabel : awayLabel]));
            } else if (k == 'R') {
                b.append(decodeUtf8(textTable[255 + bonusRow]));
            } else if (k == 'T') {
                b.append(Unit.targetScores[bonusRow]);
            } else if (k == 'S') {
                b.append(deadline / 1600);
            } else if (k == 'P') {
                b.append(stats[0]);
            } else if (k == 'W' || k == 'L') {
                b.append(Unit.roundScores[k == 'W' ? 0 : 1]);
            } else {
                b.append(c).append(k);
            }
        }
        try {
            return b.toString().getBytes("UTF-8");
        } catch (Exception ex) {
            return b.toString().getBytes();
        }
    }

    // The special game: the two special teams play each other
    static boolean isSpecialScreen() {
        return selectedPlayer >= 30 && targetY >= 30;
    }

    // ---- season ----

    // Per player the sum of the seven ratings, and per team the player with the best shooting
    // (pool 0) and one-on-one (pool 1) rating; kept because a match releases the player records
    static short[] ratingSums;
    static byte[][] poolBest;

    // Runs the season screen handler for the current screen. The home screen (14) and the
    // calendar (16) keep their unchanging part in the cached layer; it is put back every frame
    // before the handler draws the selection, and rebuilt when redrawFlag is set.
    static void updateSeasonScreen() {
        int screen = currentScreen;
        boolean slots = screen == 27 || screen == 28;
        boolean items = screen == 25 && viewMode != 3 && viewMode != 4 || screen == 33 || screen == 53;
        boolean calendar = screen == 16 || screen == 22 || screen == 23 || screen == 25 || screen == 40 && gameMode == 4;
        if (!slots && !items && !calendar && screen != 13 && screen != 14 && screen != 15 && (screen < 18 || screen > 21)) {
            return;
        }
        if (scriptData == null) {
            // A match released the tables and the other teams' logos
            releaseSprite(25);
            loadMenuData();
        }
        boolean cached = screen == 14 || screen == 16;
        if (cached && !redrawFlag) {
            drawBackdrop();
        } else if (cached) {
            fillArea(0x102040, 0, 0, 176, 220);
        }
        int month = screen == 16 ? LevelLogic.advancePointer(menuIndex2, 0) : 0;
        needsRedraw = false;
        if (slots) {
            if (screenState != 44) {
                screenState = 38;
            }
            if (screen == 27) {
                menuRows = lastRange + 1;
            }
            ScreenRenderer.updateSlotScreen();
            if (currentScreen == 28) {
                // The names of the pairing's two teams under their logos
                int side = menuIndex2 < itemCount / 2 ? 0 : 1;
                for (int i = 0; i < 2; ++i) {
                    int team = LevelLogic.getCell(rangeIndex, side, menuIndex2, i == 0);
                    drawTextFromBytes(team < 0 ? null : iconSheets[team * 3 + 1], 28, 26 + i, false);
                }
            }
        } else if (items) {
            screenState = 22;
            ScreenRenderer.updateItemScreen();
        } else {
            screenState = 38;
            if (screen == 13) {
                updateSeasonTeamScreen();
            } else if (screen == 14) {
                ScreenRenderer.updateOptionScreen();
            } else if (calendar) {
                // The last day the calendar offers in the playoffs: the end of the current round
                fallbackIndex = (lastRange >= 3 ? totalRows : levelStarts[lastRange + 1]) - 1;
                ScreenRenderer.updateCalendarScreen();
            } else if (screen == 18) {
                ScreenRenderer.updateRankingScreen();
            } else if (screen == 19) {
                ScreenRenderer.updateListScreen();
            } else if (screen == 15) {
                ScreenRenderer.updateDialogScreen();
            } else {
                if (screen == 21 && frameCounter == 0 && previousScreen == 14) {
                    rosterOffset = 0;
                }
                ScreenRenderer.updateDetailScreen();
            }
        }
        if (screen == 22 && (currentScreen == 9 || currentScreen == 47)) {
            // A season match starts: its player of the game is not picked yet
            reward = -1;
        } else if (currentScreen == 4 && screen != 4) {
            // The contest day's player picker starts at the top of the team
            rosterOffset = 0;
        }
        if (cached && !needsRedraw && currentScreen == screen) {
            // A new month on the calendar needs a new cached layer
            redrawFlag = screen == 16 && LevelLogic.advancePointer(menuIndex2, 0) != month;
        }
    }

    // State 6, set by main menu item 75: opens the season team choice or the season home
    static void updateSeasonEntry() {
        maxPhase = totalRows - 1;
        levelComplete = false;
        eventState = 0;
        playerIsHome = true;
        if (world == 2) {
            selectedPlayer = 0;
            changeScreen(13, 0);
        } else {
            selectedPlayer = saveData[40];
            if (saveData[44] != -1) {
                // The final was decided but its dialog was not seen before the game was left
                boolean inFinal = saveData[121] == selectedPlayer || saveData[136] == selectedPlayer;
                lastSelection = saveData[44] == selectedPlayer ? 2 : inFinal ? 5 : 6;
                changeScreen(15, 0);
            } else {
                ScreenRenderer.openHomeScreen();
            }
        }
        screenState = 38;
    }

    // Screen 13, the season team choice: row 0 the team (left/right, 30 teams), row 1 the
    // difficulty and row 2 the period length of the season's matches; confirm starts the season
    // on day 0, back leaves it unstarted
    static void updateSeasonTeamScreen() {
        int t = selectedPlayer;
        runScript(13, true);
        drawTextFromBytes(iconSheets[t * 3], 13, 1, false);
        drawTextFromBytes(textTable[143 + t / 5], 13, 2, false);
        drawTextFromBytes(textTable[149 + t / 15], 13, 3, false);
        drawIconAt((t + 29) % 30, 13, 5, false);
        drawIconAt((t + 1) % 30, 13, 6, false);
        drawIconAt(t, 13, 7, false);
        byte[] team = GameScreen.sliceRecord(t);
        for (int i = 0; i < 7; ++i) {
            int pos = getPosition(13, 8 + i);
            setClip(graphics, pos & 65535, pos >> 16, team[12 + i] * 40 / 100, 4);
            drawPart(13, 8 + i);
            setClip(graphics, 0, 0, 176, 220);
            forcedFrame = GameScreen.starsFor(team[12 + i]);
            drawString("" + team[12 + i], 13, 15 + i, false);
            forcedFrame = -1;
        }
        drawTextFromBytes(textTable[98 + selectedTeam], 13, 23, menuIndex2 == 1);
        drawTextFromBytes(textTable[419 + selectedOption], 13, 24, menuIndex2 == 2);
        int step = isKeyPressed(16392) || isKeyHeld(16392) && keyRepeat > 0 && keyRepeat % 3 == 0 ? 1
                : isKeyPressed(4100) || isKeyHeld(4100) && keyRepeat > 0 && keyRepeat % 3 == 0 ? -1 : 0;
        if (step != 0 && menuIndex2 == 0) {
            selectedPlayer = (t + 30 + step) % 30;
        } else if (step != 0 && isKeyPressed(20492)) {
            if (menuIndex2 == 1) {
                selectedTeam = (selectedTeam + 3 + step) % 3;
            } else {
                selectedOption = (selectedOption + 4 + step) % 4;
            }
            SoundManager.playEffect(9);
        } else if (isKeyPressed(2105360)) {
            saveData[40] = (byte) t;
            saveData[41] = (byte) selectedTeam;
            saveData[42] = (byte) selectedOption;
            // Day 0, not -1: the calendar and the home screen's locks count from it
            LevelLogic.advanceLevel(0);
            loadOrSaveRecord(true);
            SoundManager.playEffect(9);
            ScreenRenderer.openHomeScreen();
        } else if (isKeyPressed(1048576)) {
            changeScreen(12, 0);
        } else {
            handleNavigation();
        }
    }

    // Called when a season contest day was played (advanceStage, state 10, left bestPick 37) and
    // the contest is unloaded: back to the season on the day after the contest
    static void returnToSeason() {
        gameMode = 4;
        selectedPlayer = saveData[40];
        selectedTeam = saveData[41];
        selectedOption = saveData[42];
        currentPhase = rangeStart;
        if (scriptData == null) {
            releaseSprite(25);
            loadMenuData();
        }
        LevelLogic.handleCommand(2);
        screenState = 38;
    }

    // Loads the season tables at start-up and again after a match; the schedule is read once,
    // after the save record
    static void loadSeasonData() {
        yearBase = 2008;
        segmentIndex = 9;
        segmentOffset = 27;
        weekdayBase = 1;
        monthLengths = new int[] { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        monthStartWeekdays = new byte[] { 1, 4, 5, 1, 3, 6, 1, 4, 0, 2, 5, 0, 3, 6, 6, 2, 4, 0, 2, 5, 1, 3, 6, 1 };
        selectionPairs = new int[] { 40, 70, 55, 90, 70, 110, 85, 125 };
        leftFlags = new boolean[] { true, true, false, false, true, false, true, false };
        rightFlags = new boolean[] { true, true, false, false, false, true, true, false };
        if (baseOrder == null) {
            baseOrder = new byte[30];
            infoTable = new byte[90];
        }
        if (mapData != null && ratingSums == null) {
            ratingSums = new short[mapData.length / 12];
            poolBest = new byte[2][33];
            for (int id = 0; id < ratingSums.length; ++id) {
                for (int i = 4; i <= 10; ++i) {
                    ratingSums[id] += mapData[id * 12 + i];
                }
                int team = findSegmentIndex(id);
                int best = sumSegmentsBefore(team);
                for (int pool = 0; pool < 2 && team < 33; ++pool) {
                    int at = pool == 0 ? 5 : 7;
                    if (mapData[id * 12 + at] > mapData[(best + poolBest[pool][team]) * 12 + at]) {
                        poolBest[pool][team] = (byte) (id - best);
                    }
                }
            }
        }
        if (slotData == null) {
            selectedPlayer = saveData[40] < 30 ? saveData[40] : 0;
            GameScreen.openStream(textTable[4]);
            GameScreen.parseTrack(GameScreen.readChunk(2));
            maxPhase = totalRows - 1;
        }
    }

    // Screen 20's rows for a player: fields 4-10 a rating with its name, 1 the position, 0 the
    // team and the shirt number
    static String describeEntry(int id, int field) {
        if (mapData == null) {
            return "";
        }
        byte[] r = new byte[12];
        System.arraycopy(mapData, id * 12, r, 0, 12);
        if (field >= 4) {
            return decodeUtf8(textTable[182 + field - 4]) + " " + r[field];
        }
        return field == 1 ? decodeUtf8(titleStrings[r[0]]) : decodeUtf8(iconSheets[findSegmentIndex(id) * 3]) + ", #" + r[2];
    }

    static int findSegmentIndex(int globalId) {
        int team = 0;
        while (team + 1 < palette.length && sumSegmentsBefore(team + 1) <= globalId) {
            ++team;
        }
        return team;
    }

    static int offsetWithinSegment(int globalId) {
        return globalId - sumSegmentsBefore(findSegmentIndex(globalId));
    }

    static String formatDate(int year, int month, int day) {
        return day + " " + decodeUtf8(textTable[395 + month]) + " " + year;
    }

    // Winning share as ".667"; "1.000" for no losses
    static String formatRatio(int wins, int losses) {
        if (wins + losses == 0) {
            return ".000";
        }
        int p = (wins * 1000 + (wins + losses) / 2) / (wins + losses);
        return p >= 1000 ? "1.000" : "." + (p < 100 ? "0" : "") + (p < 10 ? "0" : "") + p;
    }

    // The first index after start whose value differs from a[start], or -1 when the whole run of
    // count values is equal
    static int indexOfDifferent(byte[] a, int start, int count) {
        for (int i = start + 1; i < start + count; ++i) {
            if (a[i] != a[start]) {
                return i;
            }
        }
        return -1;
    }

    static int indexOfDifferentInt(int[] a, int start, int count) {
        for (int i = start + 1; i < start + count; ++i) {
            if (a[i] != a[start]) {
                return i;
            }
        }
        return -1;
    }

    // The best player of a team: by ratings, or by this match's points, rebounds, assists,
    // steals and blocks (team selectedPlayer, side 0). With record, a pick of the user's season
    // team goes into the ring of the last seven picks (137-143) and its season count (148-162).
    static int pickBestSlot(int team, boolean byRatings, boolean record) {
        int first = sumSegmentsBefore(team);
        int best = 0;
        int bestScore = -1;
        for (int i = 0; i < palette[team] && i < 15; ++i) {
            int score = ratingSums[first + i];
            if (!byRatings && statGrid != null) {
                score = 2 * statGrid[i * 31];
                for (int s = 15; s <= 18; ++s) {
                    score += statGrid[i * 31 + s];
                }
            }
            if (score > bestScore) {
                best = i;
                bestScore = score;
            }
        }
        if (record && team == saveData[40]) {
            System.arraycopy(saveData, 138, saveData, 137, 6);
            saveData[143] = (byte) best;
            if (saveData[148 + best] < 127) {
                ++saveData[148 + best];
            }
        }
        return best;
    }

    // A random team's best player for a contest: pool 0 the shootout, pool 1 the one-on-one
    static int pickRandomEntry(int pool) {
        int team = Unit.randomInt(0, 30);
        return sumSegmentsBefore(team) + poolBest[pool][team];
    }

    // Stable insertion sort of values[start..start+count) by their keys, the largest first unless
    // ascending; keys lie beside the values, or hold exactly count entries from 0. True when no
    // two keys are left equal.
    static boolean sortPairs(byte[] keys, byte[] values, int start, int count, boolean ascending) {
        int kb = keys.length == count ? 0 : start;
        for (int i = 1; i < count; ++i) {
            for (int j = i; j > 0; --j) {
                int a = keys[kb + j - 1];
                int b = keys[kb + j];
                if (ascending ? a <= b : a >= b) {
                    break;
                }
                swapBytes(keys, kb + j - 1, kb + j, 1);
                swapBytes(values, start + j - 1, start + j, 1);
            }
        }
        for (int i = 1; i < count; ++i) {
            if (keys[kb + i] == keys[kb + i - 1]) {
                return false;
            }
        }
        return true;
    }

    // Award winners stored as a team (bit 15 set) become that team's best player
    static void updateStoredValues() {
        for (int at = 144; at <= 146; at += 2) {
            int v = readUShortBE(saveData, at);
            if ((v & 0x8000) != 0) {
                int team = v == 0xFFFF ? saveData[40] : v & 0x7FFF;
                writeShortBE(saveData, at, sumSegmentsBefore(team) + pickBestSlot(team, true, false));
            }
        }
    }
}
