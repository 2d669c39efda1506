import java.io.DataInputStream;

final class GameScreen {
    
    static int starsFor(final int n) {
        int n2 = 0;
        if (n >= 80) {
            n2 = 2;
        }
        else if (n >= 60) {
            n2 = 4;
        }
        return n2;
    }
    
    /**
     * The flag is copied before runScript, so the full redraw below depends on its value from
     * before that call. It is cleared only at the end of the redraw block.
     */
    static void updateStage() {
        final boolean redrawFlag = GameCanvas.redrawFlag;
        GameCanvas.runScript(47, true);
        if (redrawFlag) {
            GameCanvas.pushGraphics();
            // The script word packs two 16-bit values. The low half and the high half become the
            // third and fourth arguments to draw. loadingArtIndex picks both the word (offset 2)
            // and the sprite (offset 19).
            final int readScriptWord = GameCanvas.readScriptWord(12, 2 + GameCanvas.loadingArtIndex);
            GameCanvas.sprites[19 + GameCanvas.loadingArtIndex].draw(GameCanvas.backBuffer, 0, readScriptWord & 0xFFFF, readScriptWord >> 16 & 0xFFFF, 0, 0, 0, 0, 0);
            // The sprite is released as soon as it has been drawn into the back buffer. This draw
            // happens only on a frame where the flag was set.
            GameCanvas.releaseSprite(19 + GameCanvas.loadingArtIndex);
            GameCanvas.drawTextFromBytes(GameCanvas.textTable[GameCanvas.bannerIndex], 47, 3, false);
            GameCanvas.runScriptBlock(47, 4);
            GameCanvas.popGraphics();
            GameCanvas.drawBackdrop();
            GameCanvas.redrawFlag = false;
            // Clears layoutScripts entries 0 through 30 inclusive (31 entries) once the static
            // screen has been drawn.
            for (int i = 0; i <= 30; ++i) {
                GameCanvas.layoutScripts[i] = null;
            }
        }
        // updateGame raises loadStep by one per call, and its last setup step is 26 +
        // preloadSteps. The bar is shown up to 25 + preloadSteps. For example, with preloadSteps 5
        // and loadStep 15 it shows 15 * 100 / 30 = 50 percent.
        if (GameCanvas.loadStep <= 25 + GameCanvas.preloadSteps) {
            MenuScreens.drawPercentBar(GameCanvas.loadStep * 100 / (25 + GameCanvas.preloadSteps));
        }
        else if (GameCanvas.frameCount % 8L < 5L) {
            GameCanvas.runScriptBlock(47, 5);
        }
        GameCanvas.setClip(GameCanvas.graphics, 0, 0, 176, 220);
        // Input is taken only once loadStep is past 26 + preloadSteps, which is after updateGame's
        // final setup step has run. Clamping it to 27 + preloadSteps keeps it bounded while the
        // screen waits for the key.
        if (GameCanvas.loadStep > 25 + GameCanvas.preloadSteps + 1) {
            GameCanvas.loadStep = 25 + GameCanvas.preloadSteps + 2;
            // Modes up to 4 leave through switchScreen(39, -1), and higher modes set screenState
            // to 5 directly. In either case resetRound is skipped for modes 32 and 16.
            if (GameCanvas.isKeyPressed(8208)) {
                if (GameCanvas.gameMode <= 4) {
                    GameCanvas.switchScreen(39, -1);
                }
                else {
                    GameCanvas.screenState = 5;
                }
                if (GameCanvas.gameMode != 32 && GameCanvas.gameMode != 16) {
                    GameCanvas.resetRound();
                }
                GameCanvas.requestRedraw();
                // With loadStep back at 0, the next loading sequence starts at updateGame's first
                // step. The key state is cleared so this press is not carried into the next
                // screen.
                GameCanvas.loadStep = 0;
                GameCanvas.clearKeyState();
            }
        }
    }
    
    public static void updateGame() {
        // Works only while screenState is 4 and no reload is pending. Each accepted call performs
        // at most one loading step and then advances loadStep, spreading the load over many
        // frames.
        if (GameCanvas.screenState != 4 || GameCanvas.needsReload) {
            return;
        }
        // Step 0 frees what the two chosen players do not need (see clearUnused). It also drops
        // infoData, scriptData and mapData before any stage resource is read.
        if (GameCanvas.loadStep == 0) {
            clearUnused();
            new StageLogic();
            StageLogic.loadPlayerData(GameCanvas.selectedPlayer, GameCanvas.targetY, false);
            GameCanvas.infoData = null;
            GameCanvas.scriptData = null;
            GameCanvas.mapData = null;
        }
        else if ((GameCanvas.loadStep < 1 || GameCanvas.loadStep > 1 + GameCanvas.preloadSteps) && GameCanvas.loadStep != 1 + GameCanvas.preloadSteps + 1) {
            if (GameCanvas.loadStep == 1 + GameCanvas.preloadSteps + 2) {
                try {
                    // The stage index is taken mod 30. Mode 32 uses the selected player, special
                    // screens use specialIndex, and otherwise facingRight chooses between
                    // selectedPlayer and targetY. For example, a value of 34 gives stage 4.
                    if (GameCanvas.gameMode == 32) {
                        final int selectedPlayer = GameCanvas.selectedPlayer;
                        GameCanvas.stageIndex = selectedPlayer % 30;
                    }
                    else if (GameCanvas.isSpecialScreen()) {
                        GameCanvas.stageIndex = GameCanvas.specialIndex;
                    }
                    else {
                        int n;
                        if (GameCanvas.facingRight) {
                            n = GameCanvas.selectedPlayer;
                        }
                        else {
                            n = GameCanvas.targetY;
                        }
                        GameCanvas.stageIndex = n % 30;
                    }
                    // Step 3 + preloadSteps reads the whole background archive and unpacks the
                    // stage's image from it.
                    final DataInputStream stream = openStream(GameCanvas.textTable[1]);
                    // The archive is read into a fixed 20000-byte buffer, so it must fit in that
                    // size; read may return fewer bytes than asked, so it repeats until the end.
                    final byte[] array = new byte[20000];
                    for (int r = 0, k; r < array.length && (k = stream.read(array, r, array.length - r)) > 0; r += k) {}
                    closeStream();
                    GameCanvas.backgroundImage = GameCanvas.loadPackedImage(array, GameCanvas.stageIndex);
                }
                catch (Exception ex) {}
            }
            else if (GameCanvas.loadStep == 1 + GameCanvas.preloadSteps + 3) {
                try {
                    // Step 4 + preloadSteps does the same read for the foreground archive, using
                    // the stageIndex set in the previous step.
                    final DataInputStream stream2 = openStream(GameCanvas.textTable[2]);
                    final byte[] array2 = new byte[20000];
                    for (int r = 0, k; r < array2.length && (k = stream2.read(array2, r, array2.length - r)) > 0; r += k) {}
                    closeStream();
                    GameCanvas.foregroundImage = GameCanvas.loadPackedImage(array2, GameCanvas.stageIndex);
                    // Tile columns are image width divided by 8, so 256 pixels gives 32. This
                    // needs backgroundImage from the previous step.
                    GameCanvas.tileColumnsA = GameCanvas.backgroundImage.getWidth() / 8;
                    GameCanvas.tileColumnsB = GameCanvas.foregroundImage.getWidth() / 8;
                    GameCanvas.cacheA = -1;
                    GameCanvas.cacheB = -1;
                    GameCanvas.cacheC = -1;
                    GameCanvas.cacheD = -1;
                }
                catch (Exception ex2) {}
            }
            else if (GameCanvas.loadStep == 1 + GameCanvas.preloadSteps + 4) {
                try {
                    // Step 5 + preloadSteps reads chunk 0, which begins with two big-endian
                    // unsigned shorts that go into cursorIndex and mapHeight.
                    openStream(GameCanvas.textTable[3]);
                    GameCanvas.bitmapData = readChunk(0);
                    GameCanvas.cursorIndex = GameCanvas.readUShortBE(GameCanvas.bitmapData, 0);
                    GameCanvas.mapHeight = GameCanvas.readUShortBE(GameCanvas.bitmapData, 2);
                    // Shifts the rest of the chunk down by 4 bytes so the map data starts at index
                    // 0. The array keeps its length, and its last four bytes are left as they
                    // were.
                    System.arraycopy(GameCanvas.bitmapData, 4, GameCanvas.bitmapData, 0, GameCanvas.bitmapData.length - 4);
                }
                catch (Exception ex3) {}
            }
            else if (GameCanvas.loadStep >= 1 + GameCanvas.preloadSteps + 5 && GameCanvas.loadStep <= 1 + GameCanvas.preloadSteps + 13) {
                // The nine steps 6 + preloadSteps through 14 + preloadSteps map to loadSprites
                // offsets 0 to 8.
                loadSprites(1 + GameCanvas.preloadSteps + 5, GameCanvas.loadStep);
            }
            else if (GameCanvas.loadStep >= 1 + GameCanvas.preloadSteps + 14 && GameCanvas.loadStep <= 1 + GameCanvas.preloadSteps + 22) {
                // The steps 15 + preloadSteps through 23 + preloadSteps map to loadResources
                // offsets 0 to 8.
                loadResources(1 + GameCanvas.preloadSteps + 14, GameCanvas.loadStep);
            }
            else if (GameCanvas.loadStep == 1 + GameCanvas.preloadSteps + 22 + 1) {
                // The last three steps build the stage in order, one per call: first initStage,
                // then units and panels, then the round reset and start setup.
                StageLogic.initStage();
            }
            else if (GameCanvas.loadStep == 1 + GameCanvas.preloadSteps + 22 + 2) {
                StageLogic.createUnits();
                StageLogic.createPanels();
            }
            else if (GameCanvas.loadStep == 1 + GameCanvas.preloadSteps + 22 + 3) {
                StageLogic.resetRound();
                StageLogic.setupStageStart();
            }
        }
        // Garbage is collected after every accepted call, including the idle steps. loadStep
        // advances even when a step's exception was swallowed.
        GameCanvas.collectGarbage();
        ++GameCanvas.loadStep;
    }
    
    /**
     * -1 stops all sound, and any other value is passed to playEffect.
     */
    public static void playTrack(final int n) {
        if (n == -1) {
            SoundManager.stopAll();
        }
        else {
            SoundManager.playEffect(n);
        }
    }
    
    /**
     * Returns a copy of 19-byte record n of scriptData, taken from offset n * 19; for example,
     * record 3 is bytes 57 to 75. scriptData must be non-null, and updateGame's first step sets it
     * to null.
     */
    static byte[] sliceRecord(final int n) {
        final byte[] array = new byte[19];
        System.arraycopy(GameCanvas.scriptData, n * 19, array, 0, 19);
        return array;
    }
    
    /**
     * Runs as the first loading step. It frees the per-player assets of every player except
     * selectedPlayer and targetY, and also keeps specialUnit on special screens.
     */
    private static void clearUnused() {
        GameCanvas.sprites[30].setLayer(2);
        for (int i = 0; i < GameCanvas.sprites[25].images.length; ++i) {
            if (i != GameCanvas.selectedPlayer) {
                if (i != GameCanvas.targetY) {
                    if (!GameCanvas.isSpecialScreen() || i != GameCanvas.specialUnit) {
                        GameCanvas.sprites[25].images[i] = null;
                    }
                }
            }
        }
        GameCanvas.releaseSprite(26);
        GameCanvas.releaseSprite(18);
        final int sumSegmentsBefore = GameCanvas.sumSegmentsBefore(GameCanvas.selectedPlayer);
        final int sumSegmentsBefore2 = GameCanvas.sumSegmentsBefore(GameCanvas.targetY);
        if (GameCanvas.playerNames != null) {
            for (int j = 0; j < GameCanvas.playerNames.length; ++j) {
                // Each player owns a run of palette[p] name entries starting at
                // sumSegmentsBefore(p), and entries outside both chosen runs are cleared. For
                // example, a start of 5 with palette 3 keeps entries 5, 6 and 7.
                if (j < sumSegmentsBefore || j >= sumSegmentsBefore + GameCanvas.palette[GameCanvas.selectedPlayer]) {
                    if (j < sumSegmentsBefore2 || j >= sumSegmentsBefore2 + GameCanvas.palette[GameCanvas.targetY]) {
                        GameCanvas.playerNames[j] = null;
                    }
                }
            }
        }
        // Icon sheets come in groups of three per player, starting at 3 * player index. The loop
        // clears whole groups, so the array length is taken to be a multiple of three.
        final int n = GameCanvas.selectedPlayer * 3;
        final int n2 = GameCanvas.targetY * 3;
        if (GameCanvas.iconSheets != null) {
            for (int k = 0; k < GameCanvas.iconSheets.length; k += 3) {
                if (k != n) {
                    if (k != n2) {
                        final byte[][] iconSheets = GameCanvas.iconSheets;
                        final int n3 = k;
                        final byte[][] iconSheets2 = GameCanvas.iconSheets;
                        final int n4 = k + 1;
                        final byte[][] iconSheets3 = GameCanvas.iconSheets;
                        final int n5 = k + 2;
                        iconSheets[n3] = null;
                        iconSheets2[n4] = (iconSheets3[n5] = null);
                    }
                }
            }
        }
    }
    
    /**
     * Does the one loading step chosen by n2 - n; offsets 0 to 5 do work and others do nothing.
     * Order matters: offset 0 creates sprite 0 and sets slotSize to 169, which configureSlot's
     * fixed 169 and loadSlotImages' slotSize lookups depend on. Offsets 3 and 4 then fill the
     * player slots in that sprite.
     */
    private static void loadSprites(final int n, final int n2) {
        if (n2 - n == 0) {
            final Sprite[] sprites = GameCanvas.sprites;
            openStream(GameCanvas.textTable[6]);
            sprites[0] = new Sprite(readChunk(0));
            GameCanvas.sprites[0].layerCount = 4;
            GameCanvas.sprites[0].slotSize = 169;
            GameCanvas.sprites[0].setFrame(0, 0, -2, -1, false);
        }
        else if (n2 - n == 1) {
            final Sprite[] sprites2 = GameCanvas.sprites;
            openStream(GameCanvas.textTable[7]);
            sprites2[1] = new Sprite(readChunk(0));
            GameCanvas.sprites[1].setFrame(0, 0, 7, -1, false);
        }
        else if (n2 - n == 2) {
            GameCanvas.sprites[0].setMapping(1, 0, 7, 0);
            GameCanvas.sprites[0].setFrame(1, 0, -2, 0, false);
            GameCanvas.sprites[0].setFrame(2, 0, -2, 0, false);
            GameCanvas.sprites[0].setFrame(3, 0, -2, 0, false);
        }
        else if (n2 - n == 3) {
            // The selected player's slots use base 0 here. At the next offset its images are
            // loaded and the target player's slots use base 2.
            configureSlot(true, 0);
            configureSlotOverlay(true, 0);
        }
        else if (n2 - n == 4) {
            loadSlotImages(true, 0);
            configureSlot(false, 0);
            configureSlotOverlay(false, 0);
        }
        else if (n2 - n == 5) {
            GameCanvas.sprites[0].setMapping(0, 340, 340, 2);
            GameCanvas.sprites[0].setMapping(0, 509, 509, 171);
        }
    }
    
    /**
     * Does the one loading step chosen by n2 - n. Offsets 0 and 1 share a case that loads sprite
     * 14 only in modes 8 and 16 and otherwise does nothing. Offsets above 7 also do nothing.
     */
    private static void loadResources(final int n, final int n2) {
        switch (n2 - n) {
            case 0:
            case 1: {
                if (GameCanvas.gameMode == 8 || GameCanvas.gameMode == 16) {
                    final Sprite[] sprites = GameCanvas.sprites;
                    openStream(GameCanvas.textTable[28]);
                    sprites[14] = new Sprite(readChunk(0));
                    GameCanvas.sprites[14].setFrame(0, 0, -1, -1, true);
                    return;
                }
                break;
            }
            case 2: {
                final Sprite[] sprites2 = GameCanvas.sprites;
                // Both fonts come from fixed resource paths rather than the text table. The time
                // font also gets an image loaded from the same path.
                openResource("/score_font.bin");
                sprites2[28] = new Sprite(readChunk(0));
                GameCanvas.sprites[28].setFrame(0, 0, -1, -1, true);
                final Sprite[] sprites3 = GameCanvas.sprites;
                openResource("/time_font.bin");
                sprites3[27] = new Sprite(readChunk(0));
                GameCanvas.sprites[27].loadImage("/time_font.bin", 2, true);
                return;
            }
            case 3: {
                GameCanvas.sprites[13] = GameCanvas.sprites[13];
                GameCanvas.sprites[13] = GameCanvas.sprites[13];
                return;
            }
            case 4: {
                final Sprite[] sprites4 = GameCanvas.sprites;
                openStream(GameCanvas.textTable[30]);
                sprites4[15] = new Sprite(readChunk(0));
                GameCanvas.sprites[15].setFrame(0, 0, -1, -1, true);
                return;
            }
            case 5: {
                final Sprite[] sprites5 = GameCanvas.sprites;
                openStream(GameCanvas.textTable[12]);
                sprites5[7] = new Sprite(readChunk(0));
                GameCanvas.sprites[7].setFrame(0, 0, -1, -1, true);
                return;
            }
            case 6: {
                final Sprite[] sprites6 = GameCanvas.sprites;
                openStream(GameCanvas.textTable[13]);
                sprites6[8] = new Sprite(readChunk(0));
                GameCanvas.sprites[8].setFrame(0, 0, -1, -1, true);
                GameCanvas.sprites[8].setMapping(7, 6, 6, 7);
                return;
            }
            case 7: {
                final Sprite[] sprites7 = GameCanvas.sprites;
                openStream(GameCanvas.textTable[15]);
                (sprites7[9] = new Sprite(readChunk(0))).loadImage(GameCanvas.textTable[15], 1, true);
                return;
            }
        }
    }
    
    private static void configureSlot(final boolean b, final int n) {
        // The frame index is 2 * player plus 0 or 1. The selected player (b true) gets 1 when not
        // facing right and the target player gets 1 when facing right, so the two always take
        // opposite variants. With facingRight, selectedPlayer 3 and targetY 5 give 6 and 11.
        final int n2 = b ? (!GameCanvas.facingRight) ? (1 + GameCanvas.selectedPlayer * 2) : (GameCanvas.selectedPlayer * 2) : (GameCanvas.facingRight ? (1 + GameCanvas.targetY * 2) : (GameCanvas.targetY * 2));
        final int n3 = b ? 0 : 2;
        GameCanvas.sprites[n].loadFrames(GameCanvas.textTable[7], 1, n2, n3, 0);
        // Each base starts a block of 169 entries, and part 0 lives at position 0 of its block.
        // For base 2 the mapping uses 3 * 169 = 507 and 2 * 169 = 338.
        GameCanvas.sprites[n].setMapping(n, (n3 + 1) * 169 + 0, (n3 + 1) * 169 + 0, n3 * 169 + 0);
    }
    
    /**
     * Loads two packed images from chunk 3 of textTable[7] into position 2 of blocks n3 and n3 +
     * 1. With slotSize 169, b true fills images[2] and images[171], and b false fills images[340]
     * and images[509]. These are the entries that loadSprites offset 5 maps.
     */
    private static void loadSlotImages(final boolean b, final int n) {
        final int n2 = b ? 0 : 2;
        final int n3 = b ? 0 : 2;
        openStream(GameCanvas.textTable[7]);
        final byte[] chunk = readChunk(3);
        GameCanvas.sprites[n].images[n3 * GameCanvas.sprites[n].slotSize + 2] = GameCanvas.loadPackedImage(chunk, n2);
        GameCanvas.sprites[n].images[(n3 + 1) * GameCanvas.sprites[n].slotSize + 2] = GameCanvas.loadPackedImage(chunk, n2 + 1);
    }
    
    private static void configureSlotOverlay(final boolean b, final int n) {
        // Uses the same frame choice as configureSlot, but loads part 1 and maps position 1 of
        // each block, for example 508 and 339 for base 2.
        final int n2 = b ? (!GameCanvas.facingRight) ? (1 + GameCanvas.selectedPlayer * 2) : (GameCanvas.selectedPlayer * 2) : (GameCanvas.facingRight ? (1 + GameCanvas.targetY * 2) : (GameCanvas.targetY * 2));
        final int n3 = b ? 0 : 2;
        GameCanvas.sprites[n].loadFrames(GameCanvas.textTable[7], 2, n2, n3, 1);
        GameCanvas.sprites[n].setMapping(n, (n3 + 1) * 169 + 1, (n3 + 1) * 169 + 1, n3 * 169 + 1);
    }
    
    static int defaultValue() {
        return 0;
    }
    
    public static void loadHeader(final int n) {
        // Copies one of two 9-byte blocks of saveData into checkboxes: bytes 19 to 27 when n is 0,
        // and bytes 28 to 36 for any other n.
        if (n == 0) {
            System.arraycopy(GameCanvas.saveData, 19, GameCanvas.checkboxes, 0, 9);
        }
        else {
            System.arraycopy(GameCanvas.saveData, 28, GameCanvas.checkboxes, 0, 9);
        }
    }
    
    /**
     * The byte array is a resource path decoded as UTF-8, and any failure returns null.
     */
    public static byte[][] readStringTable(final byte[] array) {
        try {
            return readStringTable(new String(array, "utf-8"));
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * The format is an unsigned short count, then for each entry an unsigned short length followed
     * by that many bytes. Any read error returns null instead of a partial table.
     */
    public static byte[][] readStringTable(final String s) {
        try {
            final DataInputStream openResource = openResource(s);
            final byte[][] array = new byte[openResource.readUnsignedShort()][];
            for (int i = 0; i < array.length; ++i) {
                array[i] = new byte[openResource.readUnsignedShort()];
                openResource.readFully(array[i]);
            }
            closeStream();
            // For this one resource, fixed caret-separated text is appended to entries 381 and
            // 382, so the table must hold at least 383 entries.
            if (s.equals("/0str.bin")) {
                array[381] = GameCanvas.concatBytes(array[381], "alex reed^beth stone^^".getBytes());
                array[382] = GameCanvas.concatBytes(array[382], "ann clark^bob miles^cara dent^dan fox^eve grant^finn hart^Gail Ives^Hugh Jones^Iris Knox^Jack Lowe^Kim Moore^Leo Nash^Mia Owens^Ned Price^^".getBytes());
            }
            return array;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Decodes the path bytes as UTF-8 and opens them through openResource, returning null on
     * failure.
     */
    public static DataInputStream openStream(final byte[] array) {
        try {
            return openResource(new String(array, "utf-8"));
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * All readers share one stream in GameCanvas.currentStream. resourcePath is updated on every
     * call so seekChunk can reopen the file later.
     */
    public static DataInputStream openResource(final String path) {
        try {
            GameCanvas.resourcePath = path;
            // Reuse the open stream when the same resource is requested again
            if (GameCanvas.currentStream == null || !path.equals(GameCanvas.openedPath)) {
                // A new stream starts before the chunk table, so chunkIndex goes back to -1 and
                // the table must be read again.
                GameCanvas.currentStream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
                GameCanvas.openedPath = path;
                GameCanvas.chunkIndex = -1;
                GameCanvas.needsChunkTable = true;
            }
        }
        catch (Exception ex) {
            return null;
        }
        return GameCanvas.currentStream;
    }
    
    /**
     * Returns the chunk at index of the open resource, sized by seekChunk. The stream is closed
     * afterwards unless keepStreamOpen is set, so reading further chunks needs that flag or a
     * fresh openResource. On failure the shared stream reference is dropped and null is returned.
     */
    public static byte[] readChunk(final int index) {
        try {
            seekChunk(index);
            final byte[] array = new byte[GameCanvas.chunkLength];
            GameCanvas.currentStream.readFully(array);
            if (!GameCanvas.keepStreamOpen) {
                closeStream();
            }
            return array;
        }
        catch (Exception ex) {
            GameCanvas.currentStream = null;
            return null;
        }
    }
    
    // Moves the current stream to the start of the given chunk, reopening it when seeking backwards
    private static void seekChunk(final int index) {
        // The layout is an unsigned short count, then count big-endian ints giving each chunk's
        // cumulative end offset after the table. Going back to or repeating a chunk forces a
        // reopen, since the stream only moves forward.
        try {
            if (index <= GameCanvas.chunkIndex) {
                closeStream();
                openResource(GameCanvas.resourcePath);
            }
            if (GameCanvas.needsChunkTable) {
                // chunkLength briefly holds the entry count here and is replaced by the real
                // length below.
                GameCanvas.chunkLength = GameCanvas.currentStream.readUnsignedShort();
                GameCanvas.chunkTable = new byte[GameCanvas.chunkLength * 4];
                GameCanvas.currentStream.readFully(GameCanvas.chunkTable);
                GameCanvas.needsChunkTable = false;
            }
            // Take chunk ends 100, 250 and 400 with no chunk read yet: for index 2, consumed is 0,
            // toSkip is 250 and the length is 400 - 250 = 150. After chunk 0 has been read,
            // consumed is 100, so index 1 skips 0 bytes and reads 150.
            int toSkip = 0;
            int consumed = 0;
            if (GameCanvas.chunkIndex >= 0) {
                consumed = GameCanvas.readIntBE(GameCanvas.chunkTable, GameCanvas.chunkIndex * 4);
            }
            if (index > 0) {
                toSkip = GameCanvas.readIntBE(GameCanvas.chunkTable, (index - 1) * 4) - consumed;
            }
            GameCanvas.chunkLength = GameCanvas.readIntBE(GameCanvas.chunkTable, index * 4) - toSkip - consumed;
            // skip may move fewer bytes than asked, so it repeats until the gap is gone.
            for (; toSkip > 0; toSkip = (int) (toSkip - GameCanvas.currentStream.skip(toSkip))) {}
            GameCanvas.chunkIndex = index;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Resets the shared stream state so the next openResource builds a new stream even for the
     * same path. Garbage is collected even when no stream was open.
     */
    public static void closeStream() {
        try {
            if (GameCanvas.currentStream != null) {
                GameCanvas.currentStream.close();
                GameCanvas.currentStream = null;
                GameCanvas.openedPath = "";
                GameCanvas.chunkIndex = -1;
            }
        }
        catch (Exception ex) {}
        GameCanvas.collectGarbage();
    }
    
    /**
     * Reads textTable[44]: an ignored unsigned short, then 55 unsigned short cumulative end
     * offsets, then the 55 blobs. Entry j is offsets[j] - offsets[j-1] bytes long, so ends 40 and
     * 100 give sizes 40 and 60.
     */
    static void loadScripts() {
        GameCanvas.scriptOffsets = new short[55];
        try {
            final DataInputStream stream = openStream(GameCanvas.textTable[44]);
            stream.readUnsignedShort();
            GameCanvas.layoutScripts = new byte[55][];
            for (int i = 0; i < 55; ++i) {
                GameCanvas.scriptOffsets[i] = (short) stream.readUnsignedShort();
            }
            for (int j = 0; j < 55; ++j) {
                final int size = j == 0 ? GameCanvas.scriptOffsets[0] : GameCanvas.scriptOffsets[j] - GameCanvas.scriptOffsets[j - 1];
                if (GameCanvas.layoutScripts[j] == null) {
                    GameCanvas.layoutScripts[j] = new byte[size];
                    stream.readFully(GameCanvas.layoutScripts[j]);
                }
                else {
                    stream.skip(size);
                }
            }
            GameCanvas.scriptOffsets = null;
            closeStream();
        }
        catch (Exception ex) {}
    }
    
    // Parses row data: the first section stores two bytes per cell, the second only one (the other set to -1)
    static void parseTrack(final byte[] data) {
        // rangeStart comes from saveData at offset 37 and is compared with rangeEnd1 at the end.
        // The header holds the first-section row count (rangeEnd1), then the second-section row
        // count. Their sum, totalRows, sizes slotRanges at two shorts per row.
        GameCanvas.rangeStart = GameCanvas.readWord(GameCanvas.saveData, 37);
        int pos = 0;
        int row = 0;
        int cell = 0;
        GameCanvas.rangeEnd1 = GameCanvas.readWord(data, 0);
        pos += 2;
        GameCanvas.totalRows = GameCanvas.readWord(data, 2) + GameCanvas.rangeEnd1;
        pos += 2;
        GameCanvas.slotRanges = new short[GameCanvas.totalRows * 2];
        // slotData holds at most 1338 cells of two bytes each, and levelStarts holds four layers.
        GameCanvas.slotData = new byte[2676];
        GameCanvas.savedTiles = new byte[210];
        GameCanvas.levelStarts = new int[4];
        int layer = -1;
        int secondSection = 0;
        // The labeled continue re-enters the outer loop, which re-reads secondSection, so the cell
        // width changes from row rangeEnd1 on. The outer loop ends only through the return below,
        // once pos reaches data.length - 1.
        sections: while (true) {
            final int inSecondSection = secondSection;
            while (pos < data.length - 1) {
                final byte count = data[pos++];
                GameCanvas.slotRanges[row * 2] = (short) count;
                // Each row records its cell count and the byte offset of its first cell in
                // slotData.
                GameCanvas.slotRanges[row * 2 + 1] = (short) (cell * 2);
                // For example, a first row of 3 cells and a second row of 2 get byte offsets 0 and
                // 6.
                for (int k = 0; k < count; ++k) {
                    GameCanvas.slotData[(cell + k) * 2] = data[pos++];
                    if (inSecondSection == 0) {
                        GameCanvas.slotData[(cell + k) * 2 + 1] = data[pos++];
                    }
                    else {
                        GameCanvas.slotData[(cell + k) * 2 + 1] = -1;
                        // A layer starts where the low two bits first exceed the current layer;
                        // layer rises by one each time, so at most four layers fit levelStarts.
                        if ((GameCanvas.slotData[(cell + k) * 2] & 3) > layer) {
                            ++layer;
                            int start;
                            // step back over preceding empty rows
                            for (start = row; GameCanvas.slotRanges[(start - 1) * 2] == 0; --start) {}
                            GameCanvas.levelStarts[layer] = start;
                        }
                    }
                    // Markers record the row of the last matching cell. Second-section cells have
                    // -1 as their second byte, so none of the three pairs can match there, and
                    // only first-section cells set phaseA, phaseB or phaseC.
                    if (GameCanvas.slotData[(cell + k) * 2] == -2 && GameCanvas.slotData[(cell + k) * 2 + 1] == -2) {
                        GameCanvas.phaseA = row;
                    }
                    else if (GameCanvas.slotData[(cell + k) * 2] == -3 && GameCanvas.slotData[(cell + k) * 2 + 1] == -3) {
                        GameCanvas.phaseB = row;
                    }
                    else if (GameCanvas.slotData[(cell + k) * 2] == 31 && GameCanvas.slotData[(cell + k) * 2 + 1] == 30) {
                        GameCanvas.phaseC = row;
                    }
                }
                cell += count;
                ++row;
                if (row == GameCanvas.rangeEnd1) {
                    secondSection = 1;
                    continue sections;
                }
            }
            // Keeps 210 bytes of cells from the first second-section row on; this needs more rows
            // than rangeEnd1.
            System.arraycopy(GameCanvas.slotData, GameCanvas.slotRanges[GameCanvas.rangeEnd1 * 2 + 1], GameCanvas.savedTiles, 0, GameCanvas.savedTiles.length);
            // Copies 30 bytes from saveData offset 77 into baseOrder. Hints are refreshed only
            // when the saved rangeStart lies at or past the end of the first section.
            System.arraycopy(GameCanvas.saveData, 77, GameCanvas.baseOrder, 0, 30);
            if (GameCanvas.rangeStart >= GameCanvas.rangeEnd1) {
                LevelLogic.refreshHints(true);
            }
            return;
        }
    }
}
