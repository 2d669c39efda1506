import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The engine: canvas, frame loop, screens, layouts, text, keys, record store and match state
public class GameCanvas extends Canvas implements Runnable {
    static Unit activeScene;
    static int activeUnit;
    static int animCounter;
    static int animFrame;
    static int animTimer;
    static int arrowTimer;
    static int awayLabel;
    static int awaySetting;
    static Graphics backBuffer;
    static Image backgroundImage2;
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
    static int[] cashLimits;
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
    static int currentStage;
    static DataInputStream currentStream;
    static int cursorIndex;
    static int cursorTimer;
    static boolean cursorX;
    static boolean cursorY;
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
    static int endRow;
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
    static int gameMode2;
    static Graphics graphics;
    static boolean hasLevelTimer;
    static boolean hintPending;
    static int hitMode;
    static int hitPoints;
    static int homeLabel;
    static int homeSetting;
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
    static int lastScreen;
    static int lastSelection;
    static int lastSlot;
    static int lastStage;
    static int[] layerStartRows;
    static boolean[] leftFlags;
    static int level;
    static byte[] levelBaseTypes;
    static boolean levelComplete;
    static int levelIndex;
    static int[] levelSizes;
    static int[] levelStarts;
    static byte[][] levelTable;
    static int levelsEnd;
    static int listMode;
    static int listOffset;
    static int loadStep;
    static int loadingArtIndex;
    static byte[] mapData;
    static int mapHeight;
    static int mapIndex;
    static int markerRow;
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
    static boolean paused2;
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
    static int pointer;
    static Unit[] popups;
    static int preloadSteps;
    static int previousScreen;
    static int previousSelection;
    static int quarter;
    static int rangeAlt;
    static int rangeEnd1;
    static int rangeIndex;
    static int rangeLimit;
    static int rangeMax;
    static int rangeRoot;
    static int rangeSaved;
    static int rangeStart;
    static int[] rangeStarts;
    static byte[] rankOrder;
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
    static boolean reverseRange;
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
    static boolean savedPaused;
    static byte[] savedTiles;
    static int scoreboardFrame;
    static int screenMode;
    static int screenState;
    static int screenTimer;
    static boolean screenVisible;
    static boolean scriptBlocked;
    static byte[] scriptData;
    static byte[][] scriptData2;
    static short[] scriptOffsets;
    static int scrollPos;
    static int scrollStep;
    static int scrollTarget;
    static int segmentIndex;
    static int[] segmentLengths;
    static int segmentOffset;
    static int selectedActor;
    static int selectedItem;
    static int selectedOption;
    static int selectedPlayer;
    static int selectedTeam;
    static int selectedTeamA;
    static int selectedTeamB;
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
    static int subState;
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

    GameCanvas(MIDlet midlet) {
    }

    public void run() {
    }

    protected void paint(Graphics g) {
    }

    static int activeTicker() { return 0; }
    static void adjustStat(int stat, int unit) {  }
    static int animOf(int id) { return 0; }
    static void applySettings() {  }
    static String bracketFirstWord(int textId) { return null; }
    static void changeScreen(int screenId, int arg) {  }
    static void clearHeldFlags() {  }
    static void clearKeyState() {  }
    static int clockPart(int part) { return 0; }
    static void collectGarbage() {  }
    static int computeReward(int team, boolean flag, boolean seasonMode) { return 0; }
    static byte[] concatBytes(byte[] a, byte[] b) { return null; }
    static String decodeUtf8(byte[] data) { return null; }
    static String describeEntry(int id, int field) { return null; }
    static boolean differs(boolean a, boolean b) { return false; }
    static void drawBackdrop() {  }
    static void drawIcon(int index, int screen, int element, boolean highlight) {  }
    static void drawIconAt(int index, int screen, int element, boolean highlight) {  }
    static void drawLayoutFrame(int anim, int frame, int screen, int element) {  }
    static void drawLink(int screen, int element, boolean a, boolean b) {  }
    static void drawMapTiles(int col0, int row0, int col1, int row1) {  }
    static void drawName(byte[] text, int x, int y, int anchor) {  }
    static void drawOffsetArea(int srcX, int srcY, int width, int height, int dstX, int dstY) {  }
    static void drawPart(int screen, int element) {  }
    static void drawScreen(int screen, boolean full) {  }
    static void drawSpriteFrame(int frame, int screen, int element) {  }
    static void drawString(String s, int screen, int element, boolean highlight) {  }
    static void drawStringAnchored(String s, int x, int y, int anchor) {  }
    static void drawStringClipped(String s, int x, int y, int anchor, int maxWidth) {  }
    static void drawText(byte[] text, int screen, int element, boolean highlight) {  }
    static void drawTextAt(byte[] text, int screen, int element, int x, int y, boolean highlight) {  }
    static void drawTextBox(byte[] text, int x, int y, int color, int width) {  }
    static void drawTextEntry(String text, int screen, int element, boolean highlight) {  }
    static void drawTextEntry(byte[] text, int screen, int element, boolean highlight) {  }
    static void drawTextEntryAt(String text, int screen, int element, int x, int y, boolean highlight) {  }
    static void drawTextFromBytes(byte[] text, int screen, int element, boolean highlight) {  }
    static void endMatch() {  }
    static void endReplay() {  }
    static void executeScriptEntry(int screen, int offset, boolean a, boolean b) {  }
    static byte[] expandTemplate(int id) { return null; }
    static void fillArea(int color, int x, int y, int w, int h) {  }
    static int findScriptOffset(int screen, int element) { return 0; }
    static int findSegmentIndex(int globalId) { return 0; }
    static int findSubstitute(int slot) { return 0; }
    static int findTarget(int unit, boolean sameSide) { return 0; }
    static void flushArea(int x, int y, int w, int h) {  }
    static String formatDate(int year, int month, int day) { return null; }
    static String formatRatio(int wins, int losses) { return null; }
    static byte[] getCell(int screen, int element) { return null; }
    static int getClockPart(int part) { return 0; }
    static int getElement(int screen, int element) { return 0; }
    static int getHeight(int screen, int element) { return 0; }
    static byte[] getMessage(int id) { return null; }
    static int getPosition(int screen, int element) { return 0; }
    static int getStatA(int cell) { return 0; }
    static int getStatA(int stat, int player, boolean ownSide) { return 0; }
    static int getStatB(int cell) { return 0; }
    static int getWidth(int screen, int element) { return 0; }
    static void handleNavigation() {  }
    static int indexOfDifferent(byte[] a, int start, int count) { return 0; }
    static int indexOfDifferentInt(int[] a, int start, int count) { return 0; }
    static void invalidate() {  }
    static boolean isKeyHeld(int mask) { return false; }
    static boolean isKeyPressed(int mask) { return false; }
    static boolean isSpecialScreen() { return false; }
    static void loadOrSaveRecord(boolean save) {  }
    static Image loadPackedImage(byte[] archive, int index) { return null; }
    static void logEvent(int kind, int a, int b, int c, int d) {  }
    static int min(int a, int b) { return 0; }
    static void moveSelection(int count) {  }
    static void moveSelectionOnce() {  }
    static void moveUnit(int unit, int minX, int maxX, int minY, int maxY) {  }
    static int offsetWithinSegment(int globalId) { return 0; }
    static void openScreen(int screenId, int arg) {  }
    static int pickBestSlot(int team, boolean a, boolean b) { return 0; }
    static int pickRandomEntry(int pool) { return 0; }
    static void placePiece(int unit, boolean moved) {  }
    static void popGraphics() {  }
    static void pushGraphics() {  }
    static void queueEvent(int actor, int kind, int delay) {  }
    static int readIntBE(byte[] data, int offset) { return 0; }
    static int readScriptHigh(int screen, int element) { return 0; }
    static int readScriptLow(int screen, int element) { return 0; }
    static int readScriptWord(int screen, int element) { return 0; }
    static int readShortBE(byte[] data, int offset) { return 0; }
    static int readUShortBE(byte[] data, int offset) { return 0; }
    static int readWord(byte[] data, int offset) { return 0; }
    static void recordStat(int unit, int stat, int amount) {  }
    static void releaseSprite(int index) {  }
    static void requestRedraw() {  }
    static void resetCounters() {  }
    static void resetCursor() {  }
    static void resetMatch() {  }
    static void resetProgress() {  }
    static void resetRound() {  }
    static void resumeGame() {  }
    static void runScript(int screen, boolean full) {  }
    static void runScriptBlock(int screen, int element) {  }
    static void setActorEvent(int actor, int event) {  }
    static void setClip(Graphics g, int x, int y, int w, int h) {  }
    static void setMode(int mode) {  }
    static void setPhase(int phase) {  }
    static void setScreen(int state) {  }
    static void setScreenState(int state) {  }
    static void setState(int state) {  }
    static void setupLayout(int mode) {  }
    static void setupMode(int id) {  }
    static boolean sortPairs(byte[] keys, byte[] values, int start, int count, boolean ascending) { return false; }
    static void stepChoice() {  }
    static void stepSelection() {  }
    static int sumSegmentsBefore(int team) { return 0; }
    static void swapBytes(byte[] a, int i, int j, int count) {  }
    static void switchScreen(int screenId, int arg) {  }
    static void triggerEvent(int event) {  }
    static void triggerEvent(int event, int arg) {  }
    static void updateMenu(int first, int last) {  }
    static void updateStoredValues() {  }
    static void vibrate(int kind) {  }
    static void wrapSelection(int count) {  }
    static void writeShortBE(byte[] data, int offset, int value) {  }
}
