/*
 * Drives the boot, intro, loading and menu screens as one state machine keyed by screenState, and
 * hands every state of 100 or above to GameMap. updateFrame runs once per frame: it reads the
 * keys, picks a transition code and passes it to processState. processState runs exit work for the
 * old screen, may rewrite the code, builds the new screen and its soft keys, and then stores the
 * code in screenState. render draws whatever screenState names, then the active menu. Back
 * navigation packs the screen and its selected entry into stateStack with pushState before a
 * transition, and transition 1 pops them. Menus are built through GameCanvas.dispatchMenu from
 * three-slot arrays whose labels come from resolveLabels.
 */
import javax.microedition.lcdui.Graphics;

public final class GameController {

    /**
     * Handle for the active menu, returned by dispatchMenu(0, 0, ...) and read with the same
     * layout as the source array: [0] holds the entry resource ids and [1] an int array whose [3]
     * is the selected entry; it stays null until the first menu is built.
     */
    private static Object[] menuData;
    /**
     * Slot 0 holds the raw text of the next yes/no prompt, and slots 1 and 2 hold its title and
     * body. A negative label id -n in any menu resolves to messages[n].
     */
    public static final String[] messages = new String[7];
    /**
     * Codes below 100 are screens handled here, while 100 and above mean gameplay run by GameMap.
     * The start value 2 shows a "..." frame before state 3 loads everything.
     */
    public static int screenState = 2;
    /**
     * Set once the demo info screen (31) has been shown, so that the next transition to 27 goes
     * straight to the level start instead of showing that screen again.
     */
    private static boolean retryPending = false;
    /**
     * Both renderers are assigned the same instance in loadResources. This one draws titles and
     * intro text, and defaultRenderer draws hints and status lines.
     */
    private static TextRenderer textRenderer;
    private static TextRenderer defaultRenderer;
    /**
     * Answer given in the last yes/no prompt (state 30). States 7 and 8 copy it into the music
     * setting.
     */
    private static boolean confirmed;
    /**
     * Screen the prompt in state 30 moves to on confirm. It is reset to 0 whenever state 30 is
     * left.
     */
    private static int nextState;
    /**
     * Screen the prompt in state 30 moves to on cancel. Its default 1 means "pop back to the
     * screen that opened the prompt".
     */
    private static int subState = 1;
    /**
     * Target of the right soft key on the upgrade screen (32); the value 39 also swaps that
     * screen's back key for flag 0x10.
     */
    private static int returnState;
    /**
     * Text shown by state 33; it is split into lines at '|'.
     */
    private static String pendingText;
    /**
     * Address handed to GameCanvas.exitUrl when state 37 runs, and substituted for "%0s" in the
     * texts of states 35 and 36.
     */
    private static String linkUrl;
    /**
     * Back stack of packed words, holding up to ten entries; stackTop is the count of entries in
     * use, and many transitions set it to 0 to make a screen a root.
     */
    private static int[] stateStack = new int[10];
    private static int stackTop = 0;
    /**
     * Carries the leftover milliseconds between lifeCount decrements, one per 500 ms.
     */
    private static int elapsedTime;
    /**
     * Sprite position for the intro states. updateFrame resets it to centerX/centerY every frame
     * before case 9 may override it.
     */
    private static int drawX;
    private static int drawY;
    /**
     * Horizontal travel of the intro slide, set in case 9 of processState.
     */
    private static int slideDistance;
    /**
     * Vertical gap that centres the sprite, and also the peak height of the intro bounce.
     */
    private static int bounceHeight;
    /**
     * Shared counter: elapsed milliseconds in states 9 and 13, and a frame index in state 10.
     */
    private static int introCounter;
    private static int centerX;
    private static int centerY;
    /**
     * Logo sprite used by intro states 9 to 13. It is dropped on leaving 13 and 44.
     */
    private static GameCanvas baseSprite;
    private static GameCanvas bannerSprite;
    /**
     * Sprite the intro and frame-sequence screens draw. null means state 14 shows nothing.
     */
    private static GameCanvas currentSprite;
    /**
     * Holds three intro frames built in case 9 and is later replaced by loadFrames; the frame
     * sequence in state 14 walks it with frameIndex.
     */
    private static GameCanvas[] frameSprites;
    /**
     * Used for the progress percentage in state 12: loadedCount is the number of frames built so
     * far out of totalCount.
     */
    private static int loadedCount;
    private static int totalCount;
    private static int frameIndex;
    private static String hintText;
    private static String titleText;
    private static String introText;
    private static String statusText;
    /**
     * Lets state 27 show the level title only once per showLevelStart call.
     */
    private static boolean statusShown = false;

    /**
     * Carries out a screen change: exit work for screenState, then pre-processing that can
     * redirect the code, then either a GameMap event (codes of 100 or more) or setup of the new
     * screen. It finishes by storing the final code in screenState, or by recursing when the code
     * is still 1.
     */
    public static void processState(int transition) {
        // A pending exit from gameplay resets the map before any new screen is set up.
        if(GameMap.exitFlag) {
            GameMap.reset();
        }
        int savedIndex = 0;
        // Exit work for the screen being left: settings are saved when leaving sound options (23),
        // and the prompt targets are cleared when leaving the prompt (30).
        switch(screenState) {
        case 23: 
            GameCanvas.saveSettings();
            break;

        case 30: 
            // Clearing here means every prompt must set nextState again before it is shown, and a
            // cancel defaults back to a stack pop.
            nextState = 0;
            subState = 1;
            break;
        }
        int softKeyFlags = 0;
        // Pre-processing that may replace the requested code with another one before setup runs.
        switch(transition) {
        case 1:  try
        {
            // Unpacks a word made by pushState; for example 196626 gives state 196626 & 0xffff =
            // 18 and selected entry 196626 >>> 16 = 3, which the rebuilt menu restores.
            int stateWord = stateStack[--stackTop];
            transition = stateWord & 0xffff;
            savedIndex = stateWord >>> 16;
        }
        catch(Exception ex) { ex.printStackTrace();
}
        break;

        case 6: 
            // Startup asks a yes/no question whose answers lead to 7 and 8. Both of those apply
            // the answer held in confirmed and go on to the intro.
            nextState = 7;
            subState = 8;
            messages[0] = GameCanvas.loadString(570360182);
            transition = 30;
            break;

        case 14: 
            // Each request for 14 shows the next frame. After the last one the frames are released
            // and the code becomes 17, which leads to the main menu.
            if(frameIndex < frameSprites.length) {
                currentSprite = frameSprites[frameIndex];
                frameIndex++;
            } else
            {
                frameSprites = null;
                frameIndex = 0;
                currentSprite = null;
                transition = 17;
            }
            break;

        case 24: 
            // Wipes all four save slots, the scores, level progress and the acorn mask, then shows
            // the intro text on state 45, where any key pops back.
            for(int i = 0; i < 4; i++)
                GameCanvas.clearSaveSlot(i);

            GameCanvas.resetScores();
            GameMap.progress = 0;
            GameCanvas.goldenAcornMask = 0;
            transition = 45;
            introText = GameCanvas.loadString(570360064);
            break;

        case 27: 
            // Demo gate before a level starts: no plays left and no saved level shows the
            // play-expired text; a level past gameLimit shows the time-expired text; otherwise the
            // demo info (31) is shown once, then 27 goes through.
            if(GameCanvas.demoFlagsArray[2])
                if(GameCanvas.playLimit != 0 && GameCanvas.savedLevel <= 0 && GameCanvas.level <= 0) {
                    pendingText = GameCanvas.playExpiredText;
                    transition = 33;
                } else
                if(GameCanvas.gameLimit != 0 && GameCanvas.gameLimit < GameMap.level) {
                    pendingText = GameCanvas.timeExpiredText;
                    transition = 33;
                    GameCanvas.useBackgroundMusic = true;
                } else
                if(retryPending)
                    transition = 27;
                else
                {
                    // The demo info screen becomes a root, so its back key cannot return into the
                    // menu.
                    transition = 31;
                    stackTop = 0;
                }
            break;

        case 32: 
            // The upgrade text is shown only for these wapType values or demo flag 1; otherwise
            // the plain link screen 35 is used.
            if("2".equals(GameCanvas.wapType) || "push".equals(GameCanvas.wapType) || GameCanvas.demoFlagsArray[1]) {
                GameCanvas.showInfoMenu(GameCanvas.upgradePrompt);
                GameCanvas.setMenuBounds(GameCanvas.halfWidth, GameCanvas.halfHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.screenHeight / 6, 48);
                softKeyFlags = 1;
                // Coming from the main menu's exit prompt (returnState 39), flag 0x10 stops the
                // stack rule below from adding the back key.
                if(returnState == 39)
                    softKeyFlags |= 0x10;
                else
                    softKeyFlags |= 2;
            } else
            {
                transition = 35;
            }
            break;

        case 34: 
            // For "2" or "push" the upsell address is shown on state 36, and confirming there
            // leads to 37; other types use 35.
            if("2".equals(GameCanvas.wapType) || "push".equals(GameCanvas.wapType)) {
                linkUrl = GameCanvas.upsellUrl;
                messages[0] = GameCanvas.loadString(570360255);
                nextState = 37;
                transition = 36;
            } else
            {
                transition = 35;
            }
            break;

        default:
            break;
        }
        // Gameplay codes go to GameMap with an empty back stack. Soft keys and redraw flags are
        // left to GameMap.
        if(transition >= 100) {
            stackTop = 0;
            GameMap.handleEvent(transition);
        } else
        {
            switch(transition) {
            case 4: // '\004'
                // Menu source layout: [0] entry ids or names, [1] {enabled mask, mask, label spec,
                // selected entry}, and [2] an optional pair of extra label ids. Spec -1 makes
                // resolveLabels use languageNames.
                Object menuSource[] = new Object[3];
                menuSource[0] = GameCanvas.languageIds;
                menuSource[1] = new int[] {
                    GameCanvas.bitMask(GameCanvas.languageIds.length), GameCanvas.bitMask(GameCanvas.languageIds.length), -1, savedIndex
                };
                menuSource[2] = null;
                menuData = GameCanvas.dispatchMenu(0, 0, menuSource, null);
                buildDialog(GameCanvas.halfWidth, GameCanvas.halfHeight, 0, 0, 240);
                softKeyFlags = 1;
                break;

            case 9: // '\t'
                GameCanvas.inputLocked = false;
                // Builds three intro frames: two derived from the logo with the values 28 and 38,
                // and the logo itself as the last frame.
                int spriteHeight = baseSprite.getHeight();
                frameSprites = new GameCanvas[3];
                frameSprites[0] = new GameCanvas(baseSprite, 28, spriteHeight);
                frameSprites[1] = new GameCanvas(baseSprite, 38, spriteHeight);
                frameSprites[2] = baseSprite;
                introCounter = 0;
                // The + binds before >>, so this is (screenWidth + width) / 2. With a screen 240
                // wide and a sprite 100 wide it gives 170, and the slide ends at 240 - 170 = 70,
                // which equals centerX.
                slideDistance = GameCanvas.screenWidth + baseSprite.getWidth() >> 1;
                bounceHeight = (GameCanvas.screenHeight - spriteHeight) / 2;
                centerX = (GameCanvas.screenWidth - baseSprite.getWidth()) / 2;
                centerY = bounceHeight;
                GameCanvas.startSound(184549812, false);
                break;

            case 10: // '\n'
                introCounter = 0;
                drawX = centerX;
                drawY = centerY;
                // introCounter now counts frames, advanced by timer 1 in updateFrame case 10.
                GameCanvas.resetTimer();
                break;

            case 11: // '\013'
                currentSprite = baseSprite;
                // The logo is held for 800 ms on timer 1 before loading starts.
                GameCanvas.startTimer(1, 800);
                break;

            case 12: // '\f'
                GameCanvas.showProgressLabel(GameCanvas.loadString(570360230));
                // The progress label sits under the logo, one font height plus 10 pixels below it.
                GameCanvas.setMenuBounds(GameCanvas.halfWidth, centerY + baseSprite.getHeight() + textRenderer.fontHeight() + 10, baseSprite.getWidth(), 10, 16);
                // Starts the background load. State 12 watches GameCanvas.threads[0] to know when
                // it has finished.
                GameCanvas.startThread();
                break;

            case 13: // '\r'
                introCounter = 0;
                GameCanvas.inputLocked = false;
                // introCounter restarts at 0 so that render can grow the stripes over the 1000 ms
                // of timer 1.
                GameCanvas.startTimer(1, 1000);
                break;

            case 14: // '\016'
                if(currentSprite != null) {
                    // Shows the current frame full screen. A null sprite (after the sequence is
                    // reset) leaves the screen unchanged.
                    GameCanvas.showImageMenu(currentSprite);
                    GameCanvas.setMenuBounds(GameCanvas.halfWidth, GameCanvas.halfHeight, 0, 0, 240);
                }
                break;

            case 18: // '\022'
                // Each flag enables the entry at the same index of the id list below: entry 1 only
                // in demo mode, entry 2 once a level is done, entry 3 with demo flag 0, entry 5
                // when all six acorn bits are set (63), and entry 8 never.
                boolean enabledFlags[] = {
                    true, GameCanvas.demoFlagsArray[2], GameMap.progress > 0, GameCanvas.demoFlagsArray[0], true, GameCanvas.goldenAcornMask == 63, true, true, false, true
                };
                int enabledMask = GameCanvas.boolsToMask(enabledFlags);
                Object optionSource[] = new Object[3];
                // In demo mode the first entry has id 0 and entry 1 is label -3, which resolves to
                // messages[3]. updateFrame compares with the same expressions.
                optionSource[0] = new int[] {
                    GameCanvas.demoFlagsArray[2] ? 0 : 570360147, -3, 570360158, 570360155, 570360189, 570360258, 570360149, 570360221, 0, 570360171
                };
                optionSource[1] = new int[] {
                    enabledMask, enabledMask, -2, savedIndex
                };
                optionSource[2] = null;
                // The main menu is a root: the retry flag and link are cleared and the stack is
                // emptied, and flag 0x10 keeps the back key off.
                menuData = GameCanvas.dispatchMenu(0, 0, optionSource, null);
                GameCanvas.layoutOptions();
                retryPending = false;
                linkUrl = null;
                softKeyFlags = 1;
                softKeyFlags |= 0x10;
                stackTop = 0;
                break;

            case 20: // '\024'
                GameCanvas.setScreenSize(GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                // Rebuilds the screen size from the canvas. Arriving from state 28 also clears the
                // stack.
                GameCanvas.setMenuBounds(GameCanvas.halfWidth, GameCanvas.halfHeight, ((GameCanvas.screenWidth * 3) / 4), 0, 0xb0);
                if(screenState == 28) {
                    stackTop = 0;
                    softKeyFlags = 1;
                }
                break;

            case 23: // '\027'
                // Spec -5 in buildPrompt gives the first two entries on/off labels. savedIndex
                // restores the cursor after a pop.
                buildPrompt(-5, savedIndex);
                softKeyFlags = 6;
                break;

            case 25: // '\031'
                GameCanvas.showInfoMenu(GameCanvas.loadString(570360170));
                GameCanvas.setMenuBounds(0, GameCanvas.halfHeight, 0, GameCanvas.screenHeight * 3 / 4, 288);
                softKeyFlags = 2;
                break;

            case 26: // '\032'
                // Fills six arguments into the loaded template with formatArgs to build the about
                // text.
                GameCanvas.showInfoMenu(GameCanvas.formatArgs(GameCanvas.loadString(570360262), new String[] {
                    "\u51B0\u6CB3\u4E16\u7EAA3-\u6050\u9F99\u7684\u9ECE\u660E", GameCanvas.midletVersion, GameCanvas.loadString(570360231), GameCanvas.loadString(570360252), GameCanvas.loadString(570360187), "$Name: ICE3_20090430-1218_J $"
                }));
                GameCanvas.textMode = true;
                GameCanvas.setMenuBounds(GameCanvas.halfWidth, GameCanvas.halfHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.screenHeight / 6, 48);
                softKeyFlags = 2;
                break;

            case 27: // '\033'
                // In demo mode, the first level start after the play limit is set uses up one
                // saved play and writes the new count to record 2. upsellEnabled stops a second
                // charge.
                if(GameCanvas.demoFlagsArray[2] && GameCanvas.playLimit > 0 && !GameCanvas.upsellEnabled) {
                    GameCanvas.upsellEnabled = true;
                    GameCanvas.savedLevel--;
                    GameCanvas.writeRecord(2, 1, new byte[] {
                        (byte)GameCanvas.savedLevel
                    });
                }
                // Moves to the level-start screen. That screen becomes the root, and any pending
                // save is cancelled.
                showLevelStart(GameMap.level);
                stackTop = 0;
                GameCanvas.pendingSave = 0;
                break;

            case 29: // '\035'
                // In-game menu with five entries. Slot [2] gives the dialog an extra label pair,
                // and the dialog is placed one font height above the bottom.
                Object soundSource[] = new Object[3];
                soundSource[0] = new int[] {
                    570360264, 570360213, 570360189, 570360149, 570360201
                };
                soundSource[1] = new int[] {
                    31, 31, -3, savedIndex
                };
                soundSource[2] = new int[] {
                    570360195, 0x7fff
                };
                menuData = GameCanvas.dispatchMenu(0, 0, soundSource, null);
                buildDialog(GameCanvas.halfWidth, GameCanvas.screenHeight - textRenderer.fontHeight(), 0, 0, 816);
                softKeyFlags = 1;
                break;

            case 30: // '\036'
                // "title|body": without a separator the whole text is the title
                String source = messages[0];
                // Example: "Quit?|Progress lost" yields title "Quit?" and body "Progress lost".
                String title = source;
                String body = null;
                if(source != null) {
                    int separator = source.indexOf('|');
                    if(separator != -1) {
                        title = source.substring(0, separator);
                        body = source.substring(separator + 1);
                    }
                }
                // Stored so that label ids -1 and -2 can reach them through resolveLabels.
                messages[1] = title;
                messages[2] = body;
                Object promptSource[] = new Object[3];
                // Two entries; updateFrame treats the second id as "confirm" and any other entry
                // as "cancel".
                promptSource[0] = new int[] {
                    570360234, 570360228
                };
                promptSource[1] = new int[] {
                    3, 3, -6, savedIndex
                };
                // Resolve to messages[1] and messages[2], the title and body split above.
                promptSource[2] = new int[] {
                    -1, -2
                };
                menuData = GameCanvas.dispatchMenu(0, 0, promptSource, null);
                buildDialog(GameCanvas.halfWidth, GameCanvas.halfHeight, GameCanvas.halfWidth, 0, 0xb0);
                // |= keeps any flags set during pre-processing, though none of the paths that
                // reach here set them.
                softKeyFlags |= 1;
                break;

            case 31: // '\037'
                // Values substituted into the demo info text: saved plays, the time limit in whole
                // seconds, and the level limit.
                String args[] = {
                    String.valueOf(GameCanvas.savedLevel), String.valueOf(GameCanvas.timeLimit / 1000), String.valueOf(GameCanvas.gameLimit)
                };
                // '|' marks line breaks and '~' is removed. The text is rewritten in place, so the
                // next call finds nothing left to replace.
                GameCanvas.demoInfoText = GameCanvas.replaceAll(GameCanvas.demoInfoText, "|", "\n");
                GameCanvas.demoInfoText = GameCanvas.replaceAll(GameCanvas.demoInfoText, "~", "");
                GameCanvas.showInfoMenu(GameCanvas.formatArgs(GameCanvas.demoInfoText, args));
                GameCanvas.setMenuBounds(GameCanvas.halfWidth, GameCanvas.halfHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.screenHeight / 6, 48);
                softKeyFlags = 3;
                // Marks the info as seen, so the next transition to 27 starts the level.
                retryPending = true;
                break;

            case 33: // '!'
                // The expiry screen is a root; the right soft key there leads to 39 or 18, chosen
                // in updateFrame by useBackgroundMusic.
                GameCanvas.showInfoMenu(GameCanvas.replaceAll(pendingText, "|", "\n"));
                GameCanvas.setMenuBounds(GameCanvas.halfWidth, GameCanvas.halfHeight, 0, 0, 240);
                stackTop = 0;
                softKeyFlags = 1;
                softKeyFlags |= 0x10;
                screenState = 33;
                GameCanvas.setSoftKeyLabels(softKeyFlags);
                break;

            case 35: // '#'
                // The loaded text has '|' turned into line breaks and "%0s" replaced by linkUrl.
                GameCanvas.showInfoMenu(GameCanvas.replaceAll(GameCanvas.replaceAll(GameCanvas.loadString(570360226), "|", "\n"), "%0s", linkUrl));
                GameCanvas.setMenuBounds(GameCanvas.halfWidth, GameCanvas.halfHeight, 0, 0, 240);
                softKeyFlags = 2;
                break;

            case 36: // '$'
                GameCanvas.showInfoMenu(GameCanvas.replaceAll(GameCanvas.replaceAll(GameCanvas.loadString(570360255), "|", "\n"), "%0s", linkUrl));
                GameCanvas.setMenuBounds(GameCanvas.halfWidth, GameCanvas.halfHeight, 0, 0, 240);
                softKeyFlags = 3;
                break;

            case 37: // '%'
            case 39: // '''
                // Stops sound, unlocks input and empties the stack before leaving.
                GameCanvas.stopSound();
                GameCanvas.inputLocked = false;
                stackTop = 0;
                break;

            case 41: // ')'
                // Level select. The unlocked levels are computed in showMenu.
                showMenu(savedIndex);
                softKeyFlags = 3;
                break;

            case 42: // '*'
                GameCanvas.showInfoMenu(GameCanvas.loadString(570360163));
                GameCanvas.setMenuBounds(GameCanvas.halfWidth, GameCanvas.halfHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.screenHeight / 6, 48);
                softKeyFlags = 2;
                break;

            case 43: // '+'
                GameCanvas.showInfoMenu(GameCanvas.loadString(570360162));
                // Left-anchored at marginX and seven eighths of the screen wide.
                GameCanvas.setMenuBounds(GameCanvas.marginX, GameCanvas.halfHeight, GameCanvas.screenWidth * 7 / 8, GameCanvas.halfHeight, 256);
                softKeyFlags = 3;
                break;

            case 44: // ','
                // Starts thread work and 2500 ms on timer 0 for the banner screen, and frees the
                // intro sound player.
                GameCanvas.startThread();
                GameCanvas.startTimer(0, 2500);
                GameCanvas.stopSound();
                GameCanvas.releasePlayer(184549812);
                break;

            case 46: // '.'
                GameCanvas.showInfoMenu(GameCanvas.loadString(570360163));
                // Unlocks every acorn and saves record 1 as {progress 5, mask high byte, mask low
                // byte, maxLives, checkpointCoins}. This is the same layout state 3 reads back.
                GameCanvas.goldenAcornMask = 63;
                GameCanvas.writeRecord(1, 1, new byte[] {
                    5, (byte)(GameCanvas.goldenAcornMask >> 8), (byte)GameCanvas.goldenAcornMask, (byte)GameMap.maxLives, (byte)GameMap.checkpointCoins
                });
                GameCanvas.setMenuBounds(GameCanvas.halfWidth, GameCanvas.halfHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.screenHeight / 6, 48);
                softKeyFlags = 2;
                break;
            }
            // Any screen with something on the stack gets back-key flag 2 unless it asked for
            // 0x10.
            if(stackTop > 0 && (softKeyFlags & 0x10) == 0)
                softKeyFlags |= 2;
            GameCanvas.setSoftKeyLabels(softKeyFlags);
            GameCanvas.redrawNeeded = true;
            GameCanvas.dirty = true;
        }
        // A pop that produced code 1 again pops once more. Every other code becomes the current
        // screen.
        if(transition == 1)
        {
            try
            {
                processState(transition);
            }
            catch(Exception ex) { ex.printStackTrace();
}
        }
        else
            screenState = transition;
    }

    /**
     * Starts a new game from level 1. Record 1 is overwritten with progress 0, mask 0, six lives
     * and no coins, and the code then goes to the level-start checks of 27.
     */
    public static void resetGame() {
        GameMap.level = 1;
        GameMap.progress = 0;
        GameCanvas.goldenAcornMask = 0;
        GameMap.savedCoins = 0;
        GameMap.maxLives = 6;
        GameMap.checkpointLives = 6;
        // Same five-byte layout as case 46 and state 3, with zero progress and six lives.
        GameCanvas.writeRecord(1, 1, new byte[] {
            0, 0, 0, 6, 0
        });
        showLevelTitle(1);
        processState(27);
    }

    /**
     * Per-frame logic. It turns key presses and timers into a single transition code, runs it
     * through processState, then ticks the active menu with dt. Only one transition is applied per
     * frame.
     */
    public static void updateFrame(int dt) {
        // Any pending key counts as "skip" for the intro and timed screens.
        boolean softHasInput = GameCanvas.pendingInput != 0;
        boolean rightSoftPressed = GameCanvas.isKeyPressed(0x800000);
        boolean selectPressed = GameCanvas.isKeyPressed(0x1000000);
        boolean skipPush = false;
        int transition = 0;
        // On the demo expiry screen, select opens the demo address only for wapType "2"; the right
        // soft key leaves to 39 if the time limit expired, or to the main menu otherwise.
        if(GameCanvas.demoFlagsArray[2] && screenState == 33) {
            if(selectPressed) {
                if("2".equals(GameCanvas.wapType)) {
                    linkUrl = GameCanvas.demoUrl;
                    transition = 37;
                }
            } else
            if(rightSoftPressed)
                if(GameCanvas.useBackgroundMusic)
                    transition = 39;
                else
                    transition = 18;
        }
        // The sprite returns to the centre every frame, and only the slide state 9 moves it.
        drawX = centerX;
        drawY = centerY;
        if(screenState >= 100) {
            // lifeCount falls by one every 500 ms of play except in state 100, and a pause request
            // drops it straight to 0.
            if(GameCanvas.lifeCount > 0 && screenState != 100) {
                if(GameMap.pauseRequested)
                    GameCanvas.lifeCount = 0;
                elapsedTime += dt;
                // Example: elapsedTime 480 plus dt 60 is 540, so lifeCount drops by one and 40 ms
                // carries over. At most one step is taken per frame.
                if(elapsedTime > 500) {
                    elapsedTime -= 500;
                    GameCanvas.lifeCount--;
                }
            }
            // Demo play time accumulates across frames. Passing timeLimit forces the time-expired
            // screen and skips the map update for this frame.
            if(GameCanvas.demoFlagsArray[2]) {
                GameCanvas.idleTime += dt;
                if(GameCanvas.timeLimit > 0 && GameCanvas.idleTime > GameCanvas.timeLimit) {
                    pendingText = GameCanvas.timeExpiredText;
                    transition = 33;
                    GameCanvas.useBackgroundMusic = true;
                }
            }
            if(transition != 33)
                transition = GameMap.update(dt);
        } else
        {
            // Right soft key on menu screens: on the main menu it opens the exit prompt, on the
            // upgrade screen it goes to returnState, and elsewhere it pops if the stack has an
            // entry.
            if(rightSoftPressed)
                try {
                    if(screenState == 18) {
                        messages[0] = GameCanvas.loadString(570360246);
                        transition = 30;
                        // In demo mode the exit prompt leads to the upgrade screen, and cancel
                        // goes back to the main menu directly. The stack is emptied, so the main
                        // menu is not pushed.
                        if(GameCanvas.demoFlagsArray[2]) {
                            nextState = 32;
                            subState = 18;
                            returnState = 39;
                            stackTop = 0;
                            skipPush = true;
                        } else
                        {
                            nextState = 39;
                            subState = 1;
                        }
                        // Pushing the main menu here lets a cancel (subState 1) pop back to it
                        // with its cursor kept.
                        if(!skipPush)
                            pushState();
                    } else
                    if(screenState == 32)
                        transition = returnState;
                    else
                    if(stackTop > 0)
                        transition = 1;
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            // Leaving screen 46 clears any pause request and plays a sound first.
            if(screenState == 46 && rightSoftPressed) {
                if(GameMap.pauseRequested) {
                    GameCanvas.startSound(184549809, false);
                    GameMap.pauseRequested = false;
                }
                transition = 18;
            }
            if(screenState == 31 && rightSoftPressed) {
                transition = 18;
                retryPending = false;
            }
            // Select on the main menu only starts cursor animation 3 (see below); the choice is
            // acted on in a later frame, once the cursor reports isFinished.
            if(screenState == 18 && GameCanvas.cursorSprite.isFinished() && menuData != null) {
                // The selected entry indexes the id list, so the branches below compare ids and
                // not positions.
                int selectedIndex = ((int[])menuData[1])[3];
                int selectedResId = ((int[])menuData[0])[selectedIndex];
                GameCanvas.lastSelection = GameCanvas.currentSelection;
                // The start entry continues a game through the prompt of state 43 if progress
                // exists, and otherwise starts one at once through resetGame.
                if(selectedResId == (GameCanvas.demoFlagsArray[2] ? 0 : 570360147)) {
                    if(GameMap.progress != 0)
                        transition = 43;
                    else
                        resetGame();
                } else
                if(selectedResId == 570360158)
                    transition = 41;
                else
                if(selectedResId == 570360189)
                    transition = 23;
                else
                if(selectedResId == 570360258)
                    transition = 42;
                else
                if(selectedResId == 570360149)
                    transition = 25;
                else
                if(selectedResId == 570360221)
                    transition = 26;
                else
                if(selectedResId == 570360155)
                    transition = 34;
                else
                if(GameCanvas.demoFlagsArray[2] && selectedResId == -3) {
                    // The demo entry opens the upgrade screen, and its back key returns by popping
                    // (returnState 1).
                    returnState = 1;
                    transition = 32;
                } else
                {
                    // Any other id, such as the last entry, opens the exit prompt, with the same
                    // targets as the right soft key above.
                    messages[0] = GameCanvas.loadString(570360246);
                    transition = 30;
                    if(GameCanvas.demoFlagsArray[2]) {
                        nextState = 32;
                        subState = 1;
                        returnState = 39;
                    } else
                    {
                        nextState = 39;
                        subState = 1;
                    }
                }
                // The cursor is put back on animation 2 after every handled choice.
                GameCanvas.cursorSprite.setAnimation(2, true, 0);
                // The main menu is pushed so that the new screen can return to it. A prompt's
                // cancel uses this entry through subState 1.
                if(!skipPush && transition != 0)
                    pushState();
            }
            // Select key on the other menus. The selected index and id are read from menuData
            // before any screen reacts.
            if(selectPressed && menuData != null) {
                int selectedIndex = ((int[])menuData[1])[3];
                int selectedResId = ((int[])menuData[0])[selectedIndex];
                switch(screenState) {
                case 18: // '\022'
                    if(GameCanvas.cursorSprite.animation != 3)
                        GameCanvas.cursorSprite.setAnimation(3, false, 0);
                    break;

                case 23: // '\027'
                    // The music entry toggles in place and the menu is rebuilt with the same
                    // cursor, so its on/off label updates; an entry with id 0 asks for
                    // confirmation to wipe all data (state 24).
                    if(selectedResId == 570360204) {
                        toggleMute(false);
                    } else
                    if(selectedResId == 0) {
                        messages[0] = GameCanvas.loadString(570360210);
                        nextState = 24;
                        transition = 30;
                        break;
                    }
                    buildPrompt(-5, selectedIndex);
                    break;

                case 29: // '\035'
                    // In-game menu: restart and quit both go through the yes/no prompt (targets 27
                    // and 18). Any unmatched entry resumes play with event 101 and restores the
                    // pending message.
                    if(selectedResId == 570360213) {
                        messages[0] = GameCanvas.loadString(570360169);
                        nextState = 27;
                        transition = 30;
                    } else
                    if(selectedResId == 570360149)
                        transition = 25;
                    else
                    if(selectedResId == 570360189)
                        transition = 23;
                    else
                    if(selectedResId == 570360201) {
                        messages[0] = GameCanvas.loadString(570360150);
                        nextState = 18;
                        transition = 30;
                    } else
                    {
                        transition = 101;
                        if(GameMap.messageId > 0)
                            GameMap.pendingMessageId = GameMap.messageId;
                    }
                    // Keys are cleared so the select that chose the entry does not reach gameplay.
                    GameCanvas.clearKeys();
                    break;

                case 36: // '$'
                    transition = 37;
                    break;

                case 41: // ')'
                    // Each level entry sets the level and its title; every branch then goes to 27,
                    // which runs the demo checks.
                    if(selectedResId == 570360214)
                        showLevelTitle(1);
                    else
                    if(selectedResId == 570360266)
                        showLevelTitle(2);
                    else
                    if(selectedResId == 570360168)
                        showLevelTitle(3);
                    else
                    if(selectedResId == 570360206)
                        showLevelTitle(4);
                    else
                    if(selectedResId == 570360239)
                        showLevelTitle(5);
                    else
                    if(selectedResId == 570360243)
                        showLevelTitle(6);
                    else
                    if(selectedResId == 0)
                        showLevelTitle(7);
                    else
                    if(selectedResId == 0)
                        showLevelTitle(8);
                    else
                    if(selectedResId == 0)
                        showLevelTitle(9);
                    else
                    if(selectedResId == 0)
                        showLevelTitle(10);
                    transition = 27;
                    break;
                }
                // Every screen handled above that chose a transition is pushed first, so it can be
                // popped back to.
                if(transition != 0)
                    pushState();
                // Screens that act on select without pushing: the language menu, state 20, the
                // prompt, the demo info and the upgrade screen.
                switch(screenState) {
                case 4: // '\004'
                    // The selected index into languageCodes picks the locale, and the code then
                    // continues the startup at 5.
                    GameCanvas.setLocale(GameCanvas.languageCodes[((int[])menuData[1])[3]]);
                    transition = 5;
                    break;

                case 20: // '\024'
                    transition = 18;
                    break;

                case 30: // '\036'
                    // Confirm (second entry) goes to nextState, and anything else goes to
                    // subState.
                    transition = selectedResId != 570360228 ? subState : nextState;
                    confirmed = selectedResId == 570360228;
                    // Confirming a quit to the main menu resets the map and sets exitFlag, which
                    // the next processState call handles.
                    if(selectedResId == 570360228 && nextState == 18) {
                        GameMap.reset();
                        GameCanvas.startSound(184549809, false);
                        GameCanvas.clearKeys();
                        GameMap.exitFlag = true;
                    } else
                    if(selectedResId == 570360228 && nextState == 27) {
                        GameMap.reset();
                        GameMap.savedCoins = GameMap.checkpointCoins;
                        GameMap.maxLives = GameMap.checkpointLives;
                        GameMap.handleEvent(100);
                        showLevelTitle(GameMap.level);
                    }
                    break;

                case 31: // '\037'
                    transition = 27;
                    break;

                case 32: // ' '
                    linkUrl = GameCanvas.demoUrl;
                    transition = 37;
                    break;
                }
            }
            switch(screenState) {
            // Automatic steps taken each frame, whatever the keys.
            case 2: // '\002'
                screenState = 3;
                break;

            case 3: // '\003'
                // The index, resources and settings must be loaded before the screen size and the
                // menu font are set.
                GameCanvas.loadIndex();
                loadResources();
                GameCanvas.loadSettings(false);
                GameCanvas.setScreenSize(GameCanvas.currentScreen.getWidth(), GameCanvas.currentScreen.getHeight());
                GameCanvas.loadSoundSettings();
                GameCanvas.setMenuMode(0);
                GameCanvas.menuFont = textRenderer;
                // languageIndex -1 means no language has been chosen yet, so the language menu (4)
                // is shown first.
                if(GameCanvas.languageIndex == -1)
                    transition = 4;
                else
                    transition = 5;
                byte savedRecord[];
                // Record 1 layout: [0] progress, [1] and [2] acorn mask high and low bytes, [3]
                // lives, used as both max and checkpoint lives, and [4] coins. Without a record
                // the defaults match resetGame.
                if((savedRecord = GameCanvas.readRecord(1, 1)) != null) {
                    GameMap.progress = savedRecord[0];
                    // Example: bytes 0 and 63 give mask 63. The & 0xff reads the low byte
                    // unsigned, so values above 127 are kept.
                    GameCanvas.goldenAcornMask = savedRecord[1] << 8 | savedRecord[2] & 0xff;
                    GameMap.maxLives = savedRecord[3];
                    GameMap.checkpointLives = savedRecord[3];
                    GameMap.savedCoins = savedRecord[4];
                } else
                {
                    GameMap.progress = 0;
                    GameCanvas.goldenAcornMask = 0;
                    GameMap.savedCoins = 0;
                    GameMap.maxLives = 6;
                    GameMap.checkpointLives = 6;
                }
                break;

            case 5: // '\005'
                transition = 6;
                break;

            case 7: // '\007'
            case 8: // '\b'
                // A yes turns music on and sound effects off, while a no turns music off and
                // leaves sfxOn as it was.
                GameCanvas.musicOn = confirmed;
                if(confirmed)
                    GameCanvas.sfxOn = false;
                transition = 9;
                break;

            case 17: // '\021'
                transition = 18;
                break;

            case 9: // '\t'
                // Each step is capped at 200 ms, so a long frame cannot skip most of the 1500 ms
                // slide.
                introCounter += Math.min(dt, 200);
                if(softHasInput) {
                    transition = 12;
                    break;
                }
                if(introCounter > 1500) {
                    transition = 10;
                    break;
                }
                // breathCycle runs from -250 to 249 over every 500 ms. Because 62500 is 250
                // squared, drawY equals bounceHeight at each cycle edge and 0 at mid-cycle; for
                // example introCounter 125 gives -125 and bounceHeight / 4.
                int breathCycle = introCounter % 500 - 250;
                drawY = bounceHeight * (breathCycle * breathCycle) / 62500;
                // Moves from screenWidth toward screenWidth - slideDistance. With the 240/100
                // example, introCounter 750 gives 70 + 85 = 155 and 1500 gives 70.
                drawX = (GameCanvas.screenWidth - slideDistance) + (slideDistance * (1500 - introCounter)) / 1500;
                currentSprite = frameSprites[0];
                break;

            case 10: // '\n'
                if(softHasInput) {
                    transition = 12;
                    break;
                }
                // Each time timer 1 fires, the next intro frame is shown; after the last one the
                // logo is held (11).
                if(GameCanvas.tickCountdown(1, dt))
                    introCounter++;
                if(introCounter < frameSprites.length)
                    currentSprite = frameSprites[introCounter];
                else
                    transition = 11;
                break;

            case 11: // '\013'
                if(softHasInput || GameCanvas.tickCountdown(1, dt))
                    transition = 12;
                break;

            case 12: // '\f'
                // A null loader thread means loading is done, and the bar is forced to 100.
                if(GameCanvas.threads[0] == null) {
                    GameCanvas.progressValue = 100;
                    transition = 13;
                } else
                {
                    // The +1 keeps the divisor above zero. Example: 15 frames plus 0 batch items
                    // gives 1500 / 31 = 48 percent.
                    GameCanvas.progressValue = ((loadedCount + GameCanvas.batchLoadedCount) * 100) / (totalCount + 1);
                }
                break;

            case 13: // '\r'
                // After the stripe animation or a skip key, the logo is released and the banner
                // (44) follows.
                if(softHasInput || GameCanvas.tickCountdown(1, dt))
                {
                    baseSprite = null;
                    transition = 44;
                } else
                {
                    introCounter += dt;
                }
                break;

            case 14: // '\016'
                // In the frame sequence, each press of this key asks processState for the next
                // frame.
                if(GameCanvas.isKeyPressed(0x100000))
                    transition = 14;
                break;

            case 27: // '\033'
                // While the map is not ready, event 100 is sent every frame. Once it is ready the
                // title is shown once, and select then starts play with code 100.
                if(!GameMap.startPending)
                    GameMap.handleEvent(100);
                else
                if(!statusShown) {
                    statusShown = true;
                    showLevelTitle(GameMap.level);
                } else
                if(selectPressed) {
                    GameCanvas.stopSound();
                    transition = 100;
                }
                retryPending = false;
                break;

            case 37: // '%'
                // The link is handed over just before the screen closes through 39.
                GameCanvas.exitUrl = linkUrl;
                transition = 39;
                break;

            case 44: // ','
                // After 2500 ms or a key press, both intro sprites are released and the frame
                // sequence starts.
                if(softHasInput || GameCanvas.tickCountdown(0, dt)) {
                    baseSprite = null;
                    bannerSprite = null;
                    transition = 14;
                    GameCanvas.startSound(184549809, false);
                }
                break;

            case 45: // '-'
                // Any key pops back to the screen that opened the wipe.
                if(softHasInput)
                    transition = 1;
                break;
            }
        }
        // The transitioning flag is raised only for the duration of the processState call.
        if(transition != 0) {
            GameCanvas.transitioning = true;
            processState(transition);
            GameCanvas.transitioning = false;
        }
        // Ticks the active menu with dt through role 3 of dispatchMenu.
        if(menuData != null)
        {
            GameCanvas.dispatchMenu(0, 3, new Object[] {
                new int[] {
                    dt
                }
            }, menuData);
        }
        try {
            // Exceptions from the menu update are printed and do not stop the frame.
            GameCanvas.updateMenu(dt);
            return;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prepares the level loading screen: it sets the level and resets the page, notice and status
     * flag so that state 27 first shows the load bar with statusText.
     */
    private static void showLevelStart(int levelIdx) {
        GameMap.level = levelIdx;
        GameCanvas.pageIndex = 0;
        GameCanvas.showNotice("");
        statusShown = false;
        statusText = GameCanvas.loadString(570360230);
        GameCanvas.setMenuBounds(GameCanvas.marginX, GameCanvas.marginY, GameCanvas.screenWidth - (GameCanvas.marginX << 1), GameCanvas.screenHeight - (GameCanvas.marginY << 1), 5);
    }

    /**
     * Sets the level and its title text for the level-start screen. Levels outside 1 to 10 keep
     * the previous titleText.
     */
    public static void showLevelTitle(int levelIdx) {
        GameMap.level = levelIdx;
        GameCanvas.pageIndex = 0;
        GameCanvas.showNotice("");
        if(levelIdx == 1)
            titleText = GameCanvas.loadString(570360214);
        else
        if(levelIdx == 2)
            titleText = GameCanvas.loadString(570360266);
        else
        if(levelIdx == 3)
            titleText = GameCanvas.loadString(570360168);
        else
        if(levelIdx == 4)
            titleText = GameCanvas.loadString(570360206);
        else
        if(levelIdx == 5)
            titleText = GameCanvas.loadString(570360239);
        else
        if(levelIdx == 6)
            titleText = GameCanvas.loadString(570360243);
        else
        if(levelIdx == 7)
            titleText = GameCanvas.loadString(0);
        else
        if(levelIdx == 8)
            titleText = GameCanvas.loadString(0);
        else
        if(levelIdx == 9)
            titleText = GameCanvas.loadString(0);
        else
        if(levelIdx == 10)
            titleText = GameCanvas.loadString(0);
        // The hint blinks under the title in render state 27.
        hintText = GameCanvas.loadString(570360209);
        GameCanvas.setMenuBounds(GameCanvas.marginX, GameCanvas.marginY, GameCanvas.screenWidth - (GameCanvas.marginX << 1), GameCanvas.screenHeight - (GameCanvas.marginY << 1), 5);
    }

    /**
     * Draws the screen named by screenState and then the menu on top; gameplay states are drawn
     * entirely by GameMap before the menu step.
     */
    public static void render(Graphics screen) {
        if(screenState >= 100)
            GameMap.render(screen);
        else
        switch(screenState) {
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
            GameCanvas.dirty = true;
            // The intro frames are drawn only when a sprite is set. The dirty flag keeps them
            // redrawn every frame.
            if(currentSprite != null) {
                GameCanvas.fillScreen(screen, 0);
                currentSprite.draw(screen, drawX, drawY);
            }
            break;

        case 12: // '\f'
            GameCanvas.dirty = true;
            GameCanvas.fillScreen(screen, 0);
            baseSprite.draw(screen, centerX, centerY);
            break;

        case 13: // '\r'
            GameCanvas.dirty = true;
            GameCanvas.fillScreen(screen, 0);
            baseSprite.draw(screen, centerX, centerY);
            // The stripe thickness grows with time. Example: a logo 120 high at introCounter 500
            // gives 60000 << 2 = 240000, then /1000/10/3 = 8, plus 1 = 9 rows.
            int sliceLen = ((baseSprite.getHeight() * introCounter) << 2) / 1000 / 10 / 3 + 1;
            for(int stripe = 0; stripe < 10; stripe++) {
                int stripeW = baseSprite.getWidth();
                // Ten stripes start at every tenth of the logo height, so together they cover it
                // as sliceLen grows.
                int stripeY = drawY + baseSprite.getHeight() * stripe / 10;
                for(int row = 0; row < sliceLen; row++)
                    screen.drawLine(drawX, stripeY + row, drawX + stripeW, stripeY + row);

            }
            break;

        case 44: // ','
            GameCanvas.fillScreen(screen, 0xffffff);
            // The banner is centred on a white screen using anchor 3.
            bannerSprite.drawAnchored(screen, GameCanvas.halfWidth, GameCanvas.halfHeight, 3, 0);
            break;

        case 18: // '\022'
        case 25: // '\031'
        case 26: // '\032'
        case 41: // ')'
        case 42: // '*'
            GameCanvas.fillScreen(screen, 16777215);
            break;

        case 45: // '-'
            GameCanvas.fillScreen(screen, 13099502);
            textRenderer.drawText(screen, introText, GameCanvas.halfWidth, GameCanvas.halfHeight, 3);
            break;

        case 46: // '.'
            GameCanvas.fillScreen(screen, 16777215);
            if(GameCanvas.menuCursor != null)
                GameCanvas.menuCursor.draw(screen, GameCanvas.menuCursor.getWidth() / 4, GameCanvas.menuCursor.getWidth() / 4, GameCanvas.menuCursor.getHeight(), GameCanvas.screenWidth - GameCanvas.menuCursor.getWidth() / 4, GameCanvas.screenHeight - GameCanvas.menuCursor.getHeight());
            break;

        case 29: // '\035'
            GameCanvas.fillScreen(screen, 13099502);
            break;

        case 27: // '\033'
            GameCanvas.fillScreen(screen, 13099502);
            if(GameMap.startPending) {
                textRenderer.drawText(screen, titleText, GameCanvas.halfWidth, GameCanvas.marginY >> 2, 17);
                // The hint is visible for the first 500 ms of every 1000 ms of blinkTick.
                if(GameCanvas.blinkTick % 1000 < 500)
                    defaultRenderer.drawText(screen, hintText, GameCanvas.halfWidth, (GameCanvas.screenHeight << 2) / 5, 17);
            } else
            {
                GameMap.drawPanel(screen, (GameCanvas.screenWidth - GameMap.panelWidth) / 2, (GameCanvas.screenHeight << 2) / 5);
                // The highlight is phase percent of the bar width; for example phase 50 with width
                // 79 gives 39 pixels.
                GameMap.drawHighlight(screen, (GameMap.phase * GameMap.loadBarWidth) / 100, GameMap.loadBarHeight, (GameCanvas.screenWidth - GameMap.loadBarWidth) / 2, (GameCanvas.screenHeight << 2) / 5);
                defaultRenderer.drawText(screen, statusText, GameCanvas.halfWidth, (GameCanvas.screenHeight << 2) / 5 + defaultRenderer.fontHeight() + 2, 17);
            }
            break;

        case 2: // '\002'
        case 3: // '\003'
        case 5: // '\005'
            GameCanvas.fillScreen(screen, 13099502);
            screen.setColor(0);
            // Placeholder shown while startup states 2, 3 and 5 run.
            screen.drawString("...", GameCanvas.halfWidth, GameCanvas.halfHeight, 17);
            break;
        }
        // An active menu draws itself through role 2 of dispatchMenu, and otherwise the canvas's
        // own menu is drawn.
        if(menuData != null)
            GameCanvas.dispatchMenu(0, 2, new Object[] {
                screen
            }, menuData);
        else
            GameCanvas.drawMenu(screen);
    }

    /**
     * Pushes the current screen together with its menu cursor. Example: state 18 with entry 3 is
     * stored as 18 | 3 << 16 = 196626, which case 1 of processState unpacks.
     */
    public static void pushState() {
        try {
            // low 16 bits: state, high 16 bits: selected menu entry
            stateStack[stackTop++] = screenState | ((int[])menuData[1])[3] << 16;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Flips the music setting, stopping playback when music was on and starting the intro sound
     * when it was off.
     */
    private static void toggleMute(boolean playFeedback) {
        boolean musicWasOn = GameCanvas.musicOn;
        GameCanvas.musicOn = !musicWasOn;
        if(musicWasOn) {
            GameCanvas.stopSound();
        } else
        {
            GameCanvas.startSound(184549812, false);
        }
    }

    /**
     * Loads the shared resources once at startup: the first batch, the logo and banner sprites,
     * the load-bar sizes, prefetched sounds, soft-key labels and the fonts.
     */
    private static void loadResources() {
        GameCanvas.loadBytesBatch(GameCanvas.loadIntArray(622068040));
        baseSprite = new GameCanvas(GameCanvas.loadBytes(33554846));
        bannerSprite = new GameCanvas(GameCanvas.loadBytes(33554878));
        // The logo's cached bytes are evicted once the sprite has been built from them.
        GameCanvas.evictCache(33554846);
        GameMap.panelWidth = 80;
        GameMap.panelHeight = 8;
        GameMap.loadBarWidth = 79;
        GameMap.loadBarHeight = 7;
        GameCanvas.prefetchSound(184549812);
        GameCanvas.prefetchSound(0);
        GameCanvas.prefetchSound(0);
        GameCanvas.prefetchSound(0);
        GameCanvas.prefetchSound(184549768);
        GameCanvas.prefetchSound(184549759);
        GameCanvas.prefetchSound(184549788);
        GameCanvas.prefetchSound(184549747);
        GameCanvas.prefetchSound(0);
        GameCanvas.prefetchSound(0);
        GameCanvas.prefetchSound(0);
        GameCanvas.prefetchSound(0);
        GameCanvas.prefetchSound(0);
        GameCanvas.musicOn = false;
        // Soft-key labels are kept as char arrays for drawing.
        GameCanvas.softKeyCenterChars = GameCanvas.loadString(570360251).toCharArray();
        GameCanvas.softKeyRightChars = GameCanvas.loadString(570360235).toCharArray();
        GameCanvas.softKeyLeftChars = GameCanvas.loadString(570360263).toCharArray();
        GameCanvas.loadString(570360171).toCharArray();
        GameCanvas.softKeyBackChars = GameCanvas.loadString(570360176).toCharArray();
        // One renderer serves as both the menu font and the default font.
        textRenderer = defaultRenderer = new TextRenderer(144117116566503884L);
        GameCanvas.menuFont = textRenderer;
        GameCanvas.font = defaultRenderer;
        // The resource cache is cleared after every sprite and string above has been built.
        GameCanvas.resourceCache.clear();
    }

    /**
     * Loads the next batch and the frame sprites, counting each built frame in loadedCount so that
     * state 12 can show the percentage.
     */
    public static void loadFrames() {
        GameCanvas.sleepMillis(20L);
        int batchSpecs[] = GameCanvas.loadIntArray(622068041);
        int frameResIds[] = GameCanvas.loadIntArray(622068037);
        // Fixed total used as the progress denominator, together with batchLoadedCount.
        totalCount = 30;
        loadedCount = 0;
        GameCanvas.loadBytesBatch(batchSpecs);
        // batchLoading is set only while the frames are being built.
        GameCanvas.batchLoading = true;
        frameSprites = new GameCanvas[frameResIds.length];
        for(int fi = 0; fi < frameResIds.length; fi++) {
            frameSprites[fi] = new GameCanvas(GameCanvas.loadBytes(frameResIds[fi]));
            loadedCount++;
        }

        GameCanvas.batchLoading = false;
        GameCanvas.statusLabel = GameCanvas.loadString(570360223);
    }

    /**
     * Supplies menu text. Role 0 builds one label per entry; role 1 returns the label pair found
     * at args[5]; any other role returns null.
     */
    public static Object[] resolveLabels(int menuId, int role, Object args[]) {
        if(role == 0) {
            // args[1][2] is the label spec from the menu source: -1 uses languageNames by
            // position, and -5 adds on/off state to the first two entries.
            int nameSpec = ((int[])args[1])[2];
            int entryIds[] = (int[])args[0];
            String resolved[] = new String[entryIds.length];
            for(int entry = 0; entry < resolved.length; entry++) {
                String customLabel = null;
                // A label built from the spec wins. Entries it leaves null fall back to the id.
                if(nameSpec == -1)
                    customLabel = GameCanvas.languageNames[entry];
                else
                if(nameSpec == -5)
                    if(entry == 0)
                        customLabel = (new StringBuffer()).append(GameCanvas.loadString(570360204)).append(" ").append(GameCanvas.musicOn ? GameCanvas.loadString(570360225) : GameCanvas.loadString(570360245)).toString();
                    else
                    if(entry == 1)
                        customLabel = (new StringBuffer()).append(GameCanvas.loadString(0)).append(" ").append(GameCanvas.sfxOn ? GameCanvas.loadString(570360225) : GameCanvas.loadString(570360245)).toString();
                if(customLabel == null) {
                    int resId = entryIds[entry];
                    // Ids of 0 or more are loaded strings, and a negative id -n reads messages[n];
                    // for example -3 gives messages[3].
                    customLabel = resId >= 0 ? GameCanvas.loadString(resId) : messages[-resId];
                }
                resolved[entry] = customLabel;
            }

            return resolved;
        }
        if(role == 1) {
            // A missing pair returns null. Each id in a pair follows the same sign rule as the
            // entries, so {-1, -2} gives the prompt's title and body.
            Object promptSpec = args[5];
            if(promptSpec == null)
                return null;
            int labelPair[] = (int[])promptSpec;
            int leftId = labelPair[0];
            int rightId = labelPair[1];
            String leftLabel = leftId >= 0 ? GameCanvas.loadString(leftId) : messages[-leftId];
            String rightLabel = rightId >= 0 ? GameCanvas.loadString(rightId) : messages[-rightId];
            return new String[] {
                leftLabel, rightLabel
            };
        } else
        {
            return null;
        }
    }

    /**
     * Sends x, y, width, height and flags as one int array to role 1 of dispatchMenu for the
     * current menuData, so it must be called after the menu is built.
     */
    private static Object[] buildDialog(int x, int y, int width, int height, int flags) {
        Object dialogArgs[] = new Object[1];
        dialogArgs[0] = new int[] {
            x, y, width, height, flags
        };
        return GameCanvas.dispatchMenu(0, 1, dialogArgs, menuData);
    }

    /**
     * Builds the sound options menu: the music entry is always enabled and the second entry only
     * while sound is disabled; spec -5 adds on/off text, and restoreIndex keeps the cursor.
     */
    private static void buildPrompt(int contextId, int restoreIndex) {
        boolean allowed[] = {
            true, !GameCanvas.soundEnabled, false
        };
        // The third flag is false, so the last entry is never enabled.
        int enabledMask = GameCanvas.boolsToMask(allowed);
        Object optionArgs[] = new Object[3];
        optionArgs[0] = new int[] {
            570360204, 0, 0
        };
        optionArgs[1] = new int[] {
            enabledMask, enabledMask, -5, restoreIndex
        };
        optionArgs[2] = null;
        menuData = GameCanvas.dispatchMenu(0, 0, optionArgs, null);
        buildDialog(0, GameCanvas.halfHeight, 0, 0, 416);
    }

    /**
     * Builds the level select menu with the levels unlocked so far, placing the cursor on
     * restoreIndex.
     */
    private static void showMenu(int restoreIndex) {
        // One more level than completed is unlocked, capped at six; for example progress 2 passes
        // 3 to bitMask.
        int unlocked = GameMap.progress + 1;
        if(unlocked > 6)
            unlocked = 6;
        int unlockedMask = GameCanvas.bitMask(unlocked);
        Object menuArgs[] = new Object[3];
        menuArgs[0] = new int[] {
            570360214, 570360266, 570360168, 570360206, 570360239, 570360243, 0, 0, 0, 0
        };
        menuArgs[1] = new int[] {
            unlockedMask, unlockedMask, -8, restoreIndex
        };
        menuArgs[2] = null;
        menuData = GameCanvas.dispatchMenu(0, 0, menuArgs, null);
        buildDialog(GameCanvas.halfWidth, GameCanvas.halfHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - 24, 48);
        // If the tall layout leaves only one row visible, the dialog is rebuilt with the compact
        // placement used by the sound options.
        if(GameCanvas.visibleRows <= 1)
            buildDialog(0, GameCanvas.halfHeight, 0, 0, 416);
    }
}
