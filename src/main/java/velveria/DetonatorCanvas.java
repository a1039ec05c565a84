/*
 * Runs a full-screen isometric action-puzzle game on a single canvas. The loop in run() ticks
 * about every 150 ms, and each repaint lets paint() act on the current state, a byte saved and
 * restored through a 16-entry stack by pushState and popState. Key handlers fill keyAction (held)
 * and pressedKey (one-shot), which paint turns into lastKey and clears at the end of each tick.
 * Pressing 5 on the title screen makes loadAssets read the shared resources, and loadScene then
 * fills per-slot sprite arrays (slot 0 is the player) with one scene's tiles and sprites. During
 * play, handlePlayerMove and updateSprites move sprites, apply contacts and recompute ranks before
 * renderFrame draws tiles and depth-sorted sprites; settings and saves go to record stores.
 */
package velveria;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class DetonatorCanvas extends FullCanvas implements Runnable {

    private final int[] quadX;				//screen-wide shadow polygon
    private final int[] quadY;
    private final byte[] stageOrder;			//scene and key that end the trial version
    /**
     * Only the length of this array is read: loadAssets sizes hudImages by it and loads one image
     * /iN.png per entry.
     */
    private final String[] softKeyLabels;
    private final String[] pauseMenuItems;
    private final String[] optionItems;
    private final String[] dialogTexts;

    /**
     * Number of exit-tile markers recorded for the overview map. collectMarkers appends their
     * map-wide coordinates to markerX and markerY, which loadAssets sizes to four entries per
     * scene.
     */
    private byte markerCount;
    private byte[] markerX;
    private byte[] markerY;
    /**
     * Largest right and bottom edge over all scenes, in map-wide tiles, found while loadAssets
     * reads the scene table. They bound the overview map and clamp its scrolling.
     */
    private short mapMaxX;
    private short mapMaxY;
    private byte mapZoom;		//zoom level of the overview map (1..3)
    /**
     * Overview-map cell size in pixels, set by updateTileSize from mapZoom: 4 by 2 at zoom 1 and
     * 12 by 6 at zoom 3.
     */
    private byte tileHeight;
    private byte tileWidth;
    /**
     * Screen position of map point (0, 0) on the overview map. setOrigin derives it so that the
     * scroll point lands at the view centre (104, 84).
     */
    private int originX;
    private int originY;
    /**
     * Map-wide point the overview map centres on. Opening the map sets it to the current scene's
     * corner, and handleScroll moves it one tile per tick.
     */
    private int scrollX;
    private int scrollY;
    /**
     * HUD panels are triples: the image index into hudImages, the alignment (0 puts the image at
     * the right edge, any other value at the left), and the action that selects the panel, which
     * paint compares with lastKey.
     */
    private final byte[] menuPanel;
    private final byte[] okPanel;
    private final byte[] backPanel;
    private final byte[] zoomPanel;
    private final byte[] longJumpHeights;
    /**
     * How long short notices stay open, in ticks, passed to showDialog. At one tick per 150 ms, 8
     * ticks is about 1.2 s.
     */
    private byte noticeTicks;
    /**
     * Frame tables indexed [sprite type][frame set]. setSpriteFrameSet picks a set and stores its
     * index as the sprite's facing. Each entry is a sprite image index, negated for a horizontally
     * mirrored image, or -128 for a blank frame that is neither drawn nor touched.
     */
    private final byte[][][] spriteFrames;

    /**
     * Per-type tie breaker for sortByDepth when map position and rank are equal. Lower values are
     * drawn first, so type 0 (100) is drawn after most others on the same tile.
     */
    private final byte[] typeDrawOrder;
    private final byte[] shortJumpHeights;
    private final String[] mainMenuItems;
    /**
     * Set in state 10 once the camera heads back to the player. The next tick with the camera
     * settled pops the state and empties the replay queue.
     */
    private boolean pendingReset;
    /**
     * While this is true, paint draws only the progress screen. showLoadProgress sets it around a
     * single synchronous repaint.
     */
    private boolean loading;
    /**
     * The splash states draw their image once while this is set. Menus set it before handing back
     * to a state that needs a fresh draw.
     */
    private boolean redrawPending;
    private boolean running;			//running flag for game loop thread
    private boolean keysSwitched;
    /**
     * Set when a mapped key is released. keyAction stays set while a key is held, so game code
     * sees the action on every tick; paint clears it only at the end of the tick that follows a
     * release.
     */
    private boolean keyPending;
    private boolean hurt;
    /**
     * Whether the save record could be read at startup. When false, menu item 1 is greyed and
     * skipped, and saveGame adds new records instead of overwriting records 1 to 4.
     */
    private boolean recordExists;
    private boolean soundOn;
    private boolean textAnimating;

    /**
     * One flag read from the billing record store. While it is false, the exit named by stageOrder
     * opens the prompt form instead of leaving the scene.
     */
    private boolean[] billingFlags;

    private Image bloodImage;
    /**
     * Counts of blockers (types 27 and 28), pushable blocks (3 and 4) and bridges (14) in the
     * loaded scene. They bound the loops over blockerIds, pushableIds and bridgeIds.
     */
    byte blockerCount;
    byte pushableCount;
    byte bridgeCount;
    /**
     * Index of the loaded scene, used to index sceneX, sceneY and the scene sizes. loadScene sets
     * it, and saveGame and loadSavedGame store and restore it.
     */
    private byte selectedSprite;
    /**
     * Tile image id held in each of the 20 image cache slots for the current scene. loadTileImages
     * reads it to decide which image to load into each slot.
     */
    private short[] slotImageIds;
    /**
     * Number of sprite slots in use. Slot 0 is the player; the scene's sprites fill slots 1 to 15.
     */
    private byte spriteCount;
    /**
     * Tiles of the loaded scene, stored row-major with one byte per tile. They are read through
     * toUnsigned, so ids up to 255 fit. The array is sized once for the largest scene.
     */
    private byte[] mapTiles;
    private int mapRows;
    private short mapTileCount;		//total tile count
    private int mapCols;
    private DirectGraphics directGfx;
    /**
     * Sprites queued by toggleLinked for the replay in state 10, which plays them back from the
     * end of the queue.
     */
    private byte replayCount;
    private byte[] replayQueue;
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Title animation frames /ren0.png to /ren4.png. The last frame stays on screen once the
     * slide-in has finished.
     */
    private Image[] renImages;
    private byte replayTicks;			//decreased by one unit in each loop
    private Graphics graphics;
    /**
     * States saved under the current one. pushState writes at stackTop and popState reads back
     * from it, with room for 16 entries.
     */
    private byte[] stateStack;
    private Image[] uiImages;
    private Image cornerImage;
    /**
     * Persistent values indexed by sprite id (spriteIds and linkIds): 0 for untouched, 1 for
     * toggled or collected, 2 for a carried item. Entries 1 to 4 track the four items shown in the
     * HUD. saveGame writes all 447 of them.
     */
    private short[] flagValues;
    /**
     * Current screen state. paint handles 1 to 3 (splash screens), 4 (title), 5 (main menu), 6
     * (play), 9 (map), 10 (replay), 11 (game over), 13 (dialog), 14 (pause), 15 and 16 (ending)
     * and 18 (options). State 7 marks loading, and 19 waits for the prompt form.
     */
    private byte state;
    /**
     * Ticks counted by run. The splash states reset it to time each screen, and it drives blinking
     * and the title slide.
     */
    private int frameCounter;
    private int score;
    private int energy;
    private int keyAction;
    /**
     * Tile image id for each tile index. The id is mapped to a cache slot through tileSlot.
     */
    private short[] tileImageIds;
    private Image[] tileImages;
    /**
     * Two 256-entry ARGB 4444 palettes filled by readPalette. Sprites are decoded through
     * paletteB, in banks of 16 colours.
     */
    private short[] paletteA;
    private short tileCount;
    private String dialogText;
    /**
     * Recoloured copies of sprite images 46 to 57, stored at index image - 45. drawSprite uses
     * them instead of the normal pixels for types 30 and 31.
     */
    private short[][] altSprites;
    /**
     * Per-image placement values read from /o. drawSprite subtracts spriteDx from the top and adds
     * spriteDy, and builds the horizontal anchor from spriteBaseA and spriteBaseB.
     */
    private byte[] spriteDx;
    private byte[] spriteBaseA;
    private byte[] spriteBaseB;
    private byte[] spriteDy;
    private short[][] spritePixels;
    private short[] paletteB;
    private byte[] spriteHeights;
    private byte[] spriteWidths;
    private byte spriteTotal;

    private int lastKey;
    private Random random;
    /**
     * Dialog ticks left. -1 keeps the dialog open until OK or 5 is pressed, and 0 closes it on the
     * next tick.
     */
    private byte dialogTimer;
    private Image[] hudImages;
    /**
     * Size of each scene in tiles, and the position of its top-left tile in map-wide coordinates,
     * all read from resource /i.
     */
    private byte[] sceneHeights;
    private byte[] sceneWidths;
    private short[] sceneX;
    private short[] sceneY;
    /**
     * Scene and local tile where a new game starts, taken from the first three bytes of /i.
     */
    private byte startSceneId;
    private byte startX;
    private byte startY;
    private Image itemBackground;
    private int progress;

    /**
     * Last pressed action. paint copies it into lastKey once and then clears it, so menus react
     * once per press rather than once per tick.
     */
    public static int pressedKey;
    /**
     * Cache slot of each tile image id, or -1 when the current scene does not use that image.
     * resetArrays clears it before each scene load.
     */
    private short[] tileSlot;
    /**
     * One byte per scene, set to 1 once the scene is visited. drawMap outlines those scenes, and
     * saveGame stores the array as record 2.
     */
    private byte[] seenFlags;
    /**
     * Screen position of tile (0, 0) in the play area. Tile (x, y) sits 24 * (x - y) px across and
     * 12 * (x + y) px down from it.
     */
    private int cameraX;
    private int cameraY;
    private Image shadowImage;
    private byte menuCursor;
    /**
     * Pixels per tick that animateCamera moves the camera. paint sets it to 16 before each call.
     */
    private byte scrollSpeed;
    /**
     * Dialog box position and size. While the text scrolls, dialogY moves toward dialogTargetY by
     * dialogSpeed.
     */
    private int dialogX;
    private int dialogY;
    private byte dialogSpeed;
    private int dialogTargetY;
    private int dialogHeight;
    private int dialogWidth;
    private int cameraTargetX;
    private int cameraTargetY;
    /**
     * Seven preloaded players: /s0 to /s3 as MIDI and /s4 to /s6 as WAV. An entry stays null if
     * loading stopped before reaching it.
     */
    private static Player[] sounds;
    /**
     * Player top taken on frame 0 of a jump and reused on later frames as the base of the jump
     * arc.
     */
    private int baseY;

    private byte sceneCount;
    /**
     * Slot numbers of the scene's blockers, pushable blocks and bridges, filled by
     * loadSceneSprites in load order.
     */
    private byte[] blockerIds;
    private byte[] pushableIds;
    private byte[] bridgeIds;
    private byte[] stackRaise;
    /**
     * Per-slot sprite state. loadAssets allocates each of these arrays with 16 entries, one per
     * slot.
     */
    private boolean[] activeFlags;
    /**
     * Its meaning depends on type: the largest x of a patrol, a blocker's rise in levels, or the x
     * of the second respawn point.
     */
    private byte[] moveRange;
    /**
     * The largest y of a patrol, the y of the second respawn point, or for types 2 and 6 the
     * facing saved by toggleSprite.
     */
    private byte[] homeRow;
    private byte[] drawOrder;
    /**
     * Behaviour mode read by updateSprites on every tick. Modes 1, 2, 4 and 5 slide the sprite
     * while its frames play; 3 runs plate, switch and blocker logic; 4 and 5 drive pushed blocks;
     * 6 respawns; 1 also turns at random.
     */
    private byte[] aiMode;
    /**
     * Screen position of each sprite's tile, recomputed from the camera. Slot 0 is set to the
     * fixed player point at load.
     */
    private int[] screenXs;
    private int[] screenYs;
    /**
     * Smallest x and y of a patrol and the first respawn point. For types 2 and 6 they hold the
     * wait count and its refill value.
     */
    private byte[] moveMinX;
    private byte[] moveMinY;
    private boolean[] visibleFlags;
    /**
     * Id of the sprite this one follows. At load the sprite copies that id's flag, and
     * toggleLinked toggles it together with that sprite. -1 means no link.
     */
    private short[] linkIds;
    /**
     * Marks sprites placed by setSpritePosition since ranks were last settled. resetRanks reads
     * and clears it.
     */
    private boolean[] movedFlags;
    /**
     * Ticks a respawning sprite stays hidden before trying its spawn point again.
     */
    private byte[] cooldown;
    /**
     * Pixel height of type 5 sprites, set from their rank at load by updateRank.
     */
    private byte[] drawHeights;
    /**
     * Each slot's id, which is also the index of the slot's entry in flagValues.
     */
    private short[] spriteIds;
    private byte[] animFrameIndex;
    private byte[] facing;
    private byte[][] currentFrames;
    private byte[] tileXs;
    private byte[] tileYs;
    /**
     * Height level of each sprite as computed by updateRank, and the value from the previous
     * settle, which is used when blocks stack.
     */
    private byte[] lastRank;
    private byte[] rank;
    private byte[] spriteType;

    private byte[] blockerUnder;
    /**
     * Number of entries currently held in stateStack.
     */
    private byte stackTop;

    /**
     * Milliseconds spent in repaint, in the player update and in tile drawing. They are measured
     * here but not shown.
     */
    long renderTime;
    long updateTime;
    long mapTime;

    /**
     * Tile table from /t, where index 0 is the empty tile. A tileSolid of 0 blocks movement,
     * tileLevels is the tile's height level and tileHeights its image height in pixels.
     */
    private byte[] tileSolid;
    private short[] tileHeights;

    /**
     * Tile from the last lookup made by drawTile or handlePlayerMove. leaveScene reads it, so
     * handlePlayerMove must set it before calling leaveScene.
     */
    private short currentTile;
    private byte[] tileLevels;
    private byte[] tileFlags;
    private int tileScreenX;
    private int tileScreenY;
    /**
     * Height level at which a just-drawn sprite stands. drawTile's overdraw pass repaints only
     * tiles above it, and propagateTiles raises it one step at a time as it walks forward.
     */
    private byte drawDepth;
    private Image backgroundImage;
    private Image titleImage;
    /**
     * Four corners computed by setIsoQuad, read by drawQuad, drawMap and handleScroll.
     */
    private int[] quadPolyX;
    private int[] quadPolyY;

    public DetonatorCanvas() {
        // paint maps cursor positions 0 to 5 to actions by index, so the order of these entries
        // must stay in step with its switch.
        mainMenuItems = new String[]{"\u65b0\u7684\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
        pauseMenuItems = new String[]{"\u67e5\u770b\u5730\u56fe", "\u4fdd\u5b58\u8fdb\u5ea6", "\u6e38\u620f\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
        optionItems = new String[]{"\u6e38\u620f\u97f3\u6548\uff1a\u5f00", "\u6e38\u620f\u97f3\u6548\uff1a\u5173",
                "\u8f6c\u6362\u6309\u952e\u63a7\u5236"};
        softKeyLabels = new String[]{"\u786e\u5b9a", "\u53d6\u6d88", "\u8fd4\u56de", "\u83dc\u5355", "\u7f29\u653e"};
        // okPanel and menuPanel answer action 5 (left soft key) and sit at the left. backPanel
        // answers action 6 (right soft key) and sits at the right. zoomPanel shows image 4 and
        // also answers action 5.
        okPanel = new byte[]{0, 1, 5};
        backPanel = new byte[]{2, 0, 6};
        menuPanel = new byte[]{3, 1, 5};
        zoomPanel = new byte[]{4, 1, 5};
        stateStack = new byte[16];
        quadX = new int[]{0, 0, 176, 176};
        quadY = new int[]{0, 208, 208, 0};
        noticeTicks = 8;
        // Indexed by showDialog: 0 after saving, 1 when an item is missing, 2 and 9 help for each
        // key layout, 3 the about text, 4 in the ending state, 5 on the last item, 6 at a new
        // game, 7 and 8 after switching keys.
        dialogTexts = new String[]{"\u6e38\u620f\u5df2\u4fdd\u5b58", "\u6211\u9700\u8981\u4e9b\u5de5\u5177\u2026\u2026",
                "^\u5e2e\u52a9\uff1a\n~\u52a8\u4f5c\u89e3\u8c1c\u6e38\u620f\u3002\u907f\u5f00\u517d\u4eba\u7684\u548c\u5404\u7c7b\u673a\u5173\u7684\u5a01\u80c1\uff0c\u5229\u7528\u7bb1\u5b50\u548c\u51b0\u5757\u89e3\u5f00\u8c1c\u9898\u627e\u5230\u70bd\u708e\u957f\u5251\u3002\n^1\u952e\u548c\u5bfc\u822a\u4e0a\u952e\uff1a\n~\u5411\u5de6\u4e0a\u79fb\u52a8\n^3\u952e\u548c\u5bfc\u822a\u53f3\u952e\uff1a\n~\u5411\u53f3\u4e0a\u79fb\u52a8\n^7\u952e\u548c\u5bfc\u822a\u5de6\u952e\uff1a\n~\u5411\u5de6\u4e0b\u79fb\u52a8\n^9\u952e\u548c\u5bfc\u822a\u4e0b\u952e\uff1a\n~\u5411\u53f3\u4e0b\u79fb\u52a8\n^5\u952e\uff1a\n~\u6273\u52a8\u5f00\u5173 \u63a8\u52a8\u7bb1\u5b50\n^2\u952e\uff1a\n~\u8df3\u8dc3\u548c\u722c\u9ad8\u3002\n^#\u952e\uff1a\n~\u67e5\u770b\u5730\u56fe\n^*\u952e\uff1a\n~\u4fdd\u5b58\u6e38\u620f",
                "^\u5173\u4e8e\uff1a\n~Example Publisher \u4ee3\u7406\u53d1\u884c\n^\u53d1\u884c\u5546\u7f51\u7ad9\uff1a\n~publisher.example\n^\u5ba2\u670d\u7535\u8bdd\uff1a\n~555-0100\n^\u5ba2\u670d\u4fe1\u7bb1\uff1a\n~service@publisher.example\n^\u7248\u6743\u8bf4\u660e\uff1a@2005\n~Example Studio \u7248\u6743\u6240\u6709\n^\u6e38\u620f\u7f51\u7ad9\uff1a\n~www.games.example",
                "\u5f85\u7eed\u2026\u2026",
                "\u5973\u730e\u624b\u827e\u6cfd\u62c9\u65af\u7ec8\u4e8e\u593a\u56de\u4e86\u70bd\u708e\u957f\u5251\u3002\u5c3d\u7ba1\u8840\u7cbe\u7075\u4e0e\u5de8\u9b54\u548c\u517d\u4eba\u6709\u7740\u6df1\u4ec7\u5927\u6068\uff0c\u4e3a\u4e86\u6d88\u706d\u5929\u707e\u519b\u56e2\uff0c\u8fd8\u6709\u4e00\u5207\u53cd\u5bf9\u4ed6\u4eec\u7684\u79cd\u65cf\u3002\u8840\u7cbe\u7075\u8fd8\u662f\u4f9d\u9644\u4e86\u4e0e\u5de8\u9b54\u517d\u4eba\u6709\u76df\u7ea6\u7684\u5e0c\u5c14\u74e6\u5a1c\u4e1d\u3002\u901a\u8fc7\u4e0e\u5e0c\u5c14\u74e6\u5a1c\u4e1d\u7ed3\u76df\u800c\u5411\u90e8\u843d\u9760\u8fd1\uff0c\u51ed\u501f\u5176\u5bf9\u9ed1\u6697\u9b54\u6cd5\u7684\u7cbe\u901a\u4f7f\u5f97\u8840\u7cbe\u7075\u9010\u6e10\u8ba9\u517d\u4eba\u76f8\u4fe1\u4ed6\u4eec\u53ef\u4ee5\u5728\u5bf9\u6297\u6076\u9b54\u7684\u6218\u4e89\u4e2d\u53d1\u6325\u5f3a\u5927\u7684\u4f5c\u7528\u3002\u517d\u4eba\u6700\u7ec8\u8ba4\u53ef\u4e0e\u8840\u7cbe\u7075\u7684\u8054\u76df\u3002\u4e4b\u540e\u725b\u5934\u4eba\u4e0e\u5de8\u9b54\u4e5f\u63a5\u53d7\u4e86\u8fd9\u6837\u4e00\u79cd\u6a21\u5f0f\uff0c\u8840\u7cbe\u7075\u6b63\u5f0f\u6210\u4e3a\u90e8\u843d\u7684\u4e00\u5458\u3002 ",
                "\u4f20\u8bf4\u4e2d\u6709\u4e00\u628a\u5145\u6ee1\u9b54\u529b\u7684\u751f\u547d\u6362\u53d6\u81f3\u9ad8\u65e0\u4e0a\u7684\u795e\u5668\uff0c\u5b83\u7531\u4e00\u540d\u51fa\u8272\u7684\u9b54\u6cd5\u5e08\u4ee5\u8eab\u547d\u4e4b\u8eaf\u953b\u9020\u800c\u6210\u3002\u8fd9\u4e2a\u795e\u5668\u5c31\u662f\u63d0\u5e03\u7684\u70bd\u708e\u957f\u5251\u3002\u4e4b\u540e\u7684\u5f88\u957f\u65f6\u95f4\u91cc\uff0c\u9996\u9886\u51ef\u5c14\u8428\u65af\u90fd\u5728\u7528\u8fd9\u628a\u5251\u4fdd\u62a4\u7740\u8106\u5f31\u7684\u8840\u7cbe\u7075\u540c\u80de\u3002\u5728\u4f0a\u5229\u4e39\u8fdb\u653b\u51b0\u5c01\u738b\u5ea7\u800c\u88ab\u963f\u5c14\u8428\u65af\u51fb\u8d25\u7684\u90a3\u573a\u6218\u5f79\u4e2d\uff0c\u8840\u7cbe\u7075\u548c\u7eb3\u8fe6\u7684\u8054\u519b\u4ed3\u7687\u64a4\u9000\u56de\u4e86\u5916\u57df\uff0c\u800c\u8fd9\u67c4\u63d0\u5e03\u7684\u70bd\u708e\u957f\u5251\u5219\u88ab\u9057\u5931\u5728\u4e86\u827e\u6cfd\u62c9\u65af\u4e4b\u5916\u7684\u5f02\u4e16\u754c--\u5916\u57df\u3002\n\n\u7531\u4e8e\u4e0e\u751f\u4ff1\u6765\u7684\u5bf9\u9b54\u6cd5\u80fd\u91cf\u7684\u6e34\u671b\uff0c\u540c\u65f6\u4e5f\u4e3a\u4e86\u4e3a\u4e86\u5bf9\u6297\u6700\u5927\u7684\u654c\u4eba--\u517d\u4eba\uff0c\u8840\u7cbe\u7075\u738b\u5b50\u51ef\u5c14\u8428\u65af\u6311\u9009\u51fa\u81ea\u5df1\u6700\u5f97\u610f\u7684\u7cbe\u7075\u5973\u730e\u624b:\u827e\u6cfd\u62c9\u65af\u524d\u5f80\u5e03\u6ee1\u53ef\u6015\u673a\u5173\u7684\u626d\u66f2\u7a7a\u95f4\uff0c\u593a\u56de\u5931\u843d\u7684\u795e\u5251\u3002",
                "\n~\u8bbe\u5b9a\u4e3a\u6309\u952e\u63a7\u5236\u4e00\uff1a\n^1\u952e\u548c\u5bfc\u822a\u4e0a\u952e\uff1a~\u5411\u5de6\u4e0a\u79fb\u52a8\n^3\u952e\u548c\u5bfc\u822a\u53f3\u952e\uff1a~\u5411\u53f3\u4e0a\u79fb\u52a8\n^7\u952e\u548c\u5bfc\u822a\u5de6\u952e\uff1a~\u5411\u5de6\u4e0b\u79fb\u52a8\n^9\u952e\u548c\u5bfc\u822a\u4e0b\u952e\uff1a~\u5411\u53f3\u4e0b\u79fb\u52a8",
                "\n~\u8bbe\u5b9a\u4e3a\u6309\u952e\u63a7\u5236\u4e8c\uff1a\n^1\u952e\u548c\u5bfc\u822a\u4e0a\u952e\uff1a~\u5411\u53f3\u4e0a\u79fb\u52a8\n^3\u952e\u548c\u5bfc\u822a\u53f3\u952e\uff1a~\u5411\u53f3\u4e0b\u79fb\u52a8\n^7\u952e\u548c\u5bfc\u822a\u5de6\u952e\uff1a~\u5411\u5de6\u4e0a\u79fb\u52a8\n^9\u952e\u548c\u5bfc\u822a\u4e0b\u952e\uff1a~\u5411\u5de6\u4e0b\u79fb\u52a8",
                "^\u5e2e\u52a9\uff1a\n~\u52a8\u4f5c\u89e3\u8c1c\u6e38\u620f\u3002\u907f\u5f00\u517d\u4eba\u7684\u548c\u5404\u7c7b\u673a\u5173\u7684\u5a01\u80c1\uff0c\u5229\u7528\u7bb1\u5b50\u548c\u51b0\u5757\u89e3\u5f00\u8c1c\u9898\u627e\u5230\u70bd\u708e\u957f\u5251\u3002\n^1\u952e\u548c\u5bfc\u822a\u4e0a\u952e\uff1a\n~\u5411\u53f3\u4e0a\u79fb\u52a8\n^3\u952e\u548c\u5bfc\u822a\u53f3\u952e\uff1a\n~\u5411\u53f3\u4e0b\u79fb\u52a8\n^7\u952e\u548c\u5bfc\u822a\u5de6\u952e\uff1a\n~\u5411\u5de6\u4e0a\u79fb\u52a8\n^9\u952e\u548c\u5bfc\u822a\u4e0b\u952e\uff1a\n~\u5411\u5de6\u4e0b\u79fb\u52a8\n^5\u53f7\u952e\uff1a\n~\u6273\u52a8\u5f00\u5173\uff0c\u63a8\u52a8\u7bb1\u5b50\u3002\n^#\u53f7\u952e\uff1a\n~\u67e5\u770b\u5927\u5730\u56fe\n^*\u53f7\u952e\uff1a\n~\u4fdd\u5b58\u6e38\u620f"};
        // Scene 5 and action 4. Pressing action 4 on an exit in that scene without the billing
        // flag opens the prompt form.
        stageOrder = new byte[]{5, 4};
        random = new Random();
        // Jump heights per frame.
        shortJumpHeights = new byte[]{0, 6, 18, 18};
        // The long jump rises highest in its middle frames (22 px at frame 2). drawSprite indexes
        // both tables by animFrameIndex, so jump sets have at most four frames.
        longJumpHeights = new byte[]{0, 12, 22, 9};
        // One entry per sprite type, 0 to 31.
        typeDrawOrder = new byte[]{100, 98, 50, 60, 60, 70, 50, 60, 60, 50, 50, 50, 50, 50, 50, 60, 60, 60, 60, 60, 50, 50, 50, 50,
                98, 98, 50, 60, 60, 50, 98, 98};
        // For type 0 (the player) the sets are: 0 to 3 walking, 4 to 7 standing, 8 to 11 pushing,
        // 12 to 15 falling, 16 dying, 17 to 20 short jumps, 21 to 24 long jumps, and 25 and 26
        // placing an item.
        spriteFrames = new byte[][][]{{{1, 2, 1, 3}, {-1, -2, -1, -3}, {-4, -5, -4, -6}, {4, 5, 4, 6}, {1, 1}, {-1, -1}, {-4, -4},
                {4, 4}, {15, 16, 63, 16}, {-15, -16, -63, -16}, {-13, -14, -62, -14}, {13, 14, 62, 14}, {74, 74, 74},
                {74, 74, 74}, {74, 74, 74}, {74, 74, 74}, {73, 73, 73, 73, 73, 73}, {64, 65, 66, 64},
                {-64, -65, -66, -64}, {-67, -68, -69, -67}, {67, 68, 69, 67}, {64, 65, 66, 64}, {-64, -65, -66, -66},
                {-67, -68, -69, -69}, {67, 68, 69, 67}, {70, 71, 71, 72}, {-70, -71, -71, -72}},
                {{46, 47, 46, 48}, {-46, -47, -46, -48}, {-49, -50, -49, -51}, {49, 50, 49, 51}, {46}, {-46}, {-49},
                {49}, new byte[0], new byte[0], new byte[0], new byte[0], {74}},
                {{-128, 8, 9, 75, -128}, {-128, -128, -128, -128, 8, 9, 75, -128, -128, -128, -128},
                {-128, -128, -128, 8, 9, 75, -128, -128, -128}, {-128, -128, 8, 9, 75, -128, -128}, {26}, {26}, {26},
                {26}, {-128}},
                {{35, 35, 35, 35}, {35, 35, 35, 35}, {35, 35, 35, 35}, {35, 35, 35, 35}, {35}, {35}, {35}, {35},
                new byte[0], new byte[0], new byte[0], new byte[0], {74, 74}},
                {{7, 7, 7, 7}, {7, 7, 7, 7}, {7, 7, 7, 7}, {7, 7, 7, 7}, {7}, {7}, {7}, {7}, new byte[0], new byte[0],
                new byte[0], new byte[0], {74, 74}},
                {{26}, {-26}, {-26}, {26}, {26}, {-26}, {-26}, {26}, {-128}, {-128}},
                {{-128, 10, 11, 12, 25, -128}, {-128, -128, -128, -128, 10, 11, 12, 25, -128, -128, -128, -128},
                {-128, -128, -128, 10, 11, 12, 25, -128, -128, -128}, {-128, -128, 10, 11, 12, 25, -128, -128}, {12},
                {12}, {12}, {12}, {-128}},
                {new byte[0], new byte[0], new byte[0], new byte[0], {17}, {-128}, {-128}, {-17}},
                {new byte[0], new byte[0], new byte[0], new byte[0], {-19}, {-20}, {20}, {19}},
                {new byte[0], new byte[0], new byte[0], new byte[0], {21}, {22}},
                {{-128, 8, 9, 75, -128}, {-128, 8, 9, 75, -128}, {-128, 8, 9, 75, -128}, {-128, 8, 9, 75, -128}},
                {{-23, -24, -76, -24}, {23, 24, 76, 24}, {23, 24, 76, 24}, {-23, -24, -76, -24}}, {{11}}, {{23}},
                {{27}, {-128}}, {{-29, -30, -31}, {29, 30, 31}, {-128}, {-128}},
                {{32, 33, 34}, {32, 33, 34}, {-128}, {-128}}, {{36}, {39}, {-36}, {-39}}, {{37}, {40}, {-37}, {-40}},
                {{38}, {41}, {-38}, {-41}}, {{43}, {-43}}, {{44}, {-44}}, {{45}, {-45}}, {{42}},
                {{52, 53, 52, 54}, {-52, -53, -52, -54}, {-55, -56, -55, -57}, {55, 56, 55, 57}, {52}, {-52}, {-55},
                {55}, new byte[0], new byte[0], new byte[0], new byte[0], {74, 74}},
                {{1, 2, 1, 3}, {-1, -2, -1, -3}, {-4, -5, -4, -6}, {4, 5, 4, 6}, {1, 1}, {-1, -1}, {-4, -4}, {4, 4},
                new byte[0], new byte[0], new byte[0], new byte[0], {74, 74}}, {{58}},
                {{59}, {59, 60, 60, 61, 61, -128}, {-128}}, {{27}, {28}},
                {{-128, 10, 11, 12, 25, -128}, {-128, 10, 11, 12, 25, -128}, {-128, 10, 11, 12, 25, -128},
                {-128, 10, 11, 12, 25, -128}},
                {{46, 47, 46, 48}, {-46, -47, -46, -48}, {-49, -50, -49, -51}, {49, 50, 49, 51}, {46}, {-46}, {-49},
                {49}, new byte[0], new byte[0], new byte[0], new byte[0], {74}},
                {{52, 53, 52, 54}, {-52, -53, -52, -54}, {-55, -56, -55, -57}, {55, 56, 55, 57}, {52}, {-52}, {-55},
                {55}, new byte[0], new byte[0], new byte[0], new byte[0], {74, 74}}};
        mapZoom = 1;
        quadPolyX = new int[]{0, 0, 0, 0};
        quadPolyY = new int[]{0, 0, 0, 0};
        running = true;
        soundOn = true;
        // loadSettings also restores keysSwitched and soundOn. Its result tells whether a save
        // exists.
        recordExists = loadSettings();
        loadBilling();
        // Starts at the first splash screen, drawn once because redrawPending is set.
        state = 1;
        redrawPending = true;
        loadSounds();
        // Light 0 is the display backlight, turned to 100 percent.
        DeviceControl.setLights(0, 100);
    }

    static final InputStream openResource(String name) {
        // Class.getResourceAsStream with an absolute name reads from the application archive. It
        // returns null when the resource is absent.
        return new StringBuffer().append('a').getClass().getResourceAsStream(name);
    }

    private final void addScore(int points) {
        score += points;
    }

    /**
     * Energy stays within 0..16. A loss is ignored while hurt is set. The first loss sets it and
     * plays sound 4, and drawSprite clears it on a blink frame.
     */
    private final void adjustEnergy(int amount) {
        if (amount < 0) {
            if (hurt) {
                return;
            }
            hurt = true;
            playSound(4);
        }
        // Gains are clamped as well: +6 at energy 12 gives 16.
        energy += amount;
        if (energy <= 0) {
            energy = 0;
        } else if (energy >= 16) {
            energy = 16;
        }
    }

    /**
     * Bubble sort of sprite indices into back-to-front draw order. The keys are lower map position
     * (row * mapCols + column) first, then lower rank, then lower typeDrawOrder of the sprite's type.
     * Example with mapCols 10: a sprite at x 3, y 2 (23) is drawn after one at x 5, y 1 (15). Only
     * the first count entries are sorted.
     */
    private final void sortByDepth(byte[] order, byte count) {
        byte lastSwap;
        // After each pass, limit drops to the position of the last swap, so a list already in
        // order ends after one pass. A count of 0 or 1 skips the loop entirely.
        for (byte limit = (byte) (count - 1); limit > 0; limit = lastSwap) {
            lastSwap = 0;
            for (byte i = 0; i < limit; i++) {
                int diff = ((tileYs[order[i]] * mapCols) + tileXs[order[i]]) - ((tileYs[order[i + 1]] * mapCols) + tileXs[order[i + 1]]);
                boolean swap = false;
                if (diff > 0) {
                    swap = true;
                } else if (diff == 0) {
                    int rankDiff = rank[order[i]] - rank[order[i + 1]];
                    if (rankDiff > 0) {
                        swap = true;
                    } else if (rankDiff == 0 && typeDrawOrder[spriteType[order[i]]] > typeDrawOrder[spriteType[order[i + 1]]]) {
                        swap = true;
                    }
                }
                if (swap) {
                    byte held = order[i];
                    order[i] = order[i + 1];
                    order[i + 1] = held;
                    lastSwap = i;
                }
            }
        }
    }

    /**
     * Corners of the map-wide rectangle at (x, y) sized w by h on the overview map, starting at
     * (x, y). At zoom 1 (half sizes 2 and 1), tile (3, 1) maps to originX + 4, originY + 4.
     */
    private final void setIsoQuad(int x, int y, int w, int h) {
        // Corners run (x, y), (x + w, y), (x + w, y + h), (x, y + h). handleScroll tests them by
        // these indices.
        quadPolyX[0] = originX + ((tileWidth >> 1) * (x - y));
        quadPolyY[0] = originY + ((tileHeight >> 1) * (y + x));
        quadPolyX[1] = originX + ((tileWidth >> 1) * ((x + w) - y));
        quadPolyY[1] = originY + ((tileHeight >> 1) * (y + (x + w)));
        quadPolyX[2] = originX + ((tileWidth >> 1) * ((x + w) - (y + h)));
        quadPolyY[2] = originY + ((tileHeight >> 1) * ((y + h) + (x + w)));
        quadPolyX[3] = originX + ((tileWidth >> 1) * (x - (y + h)));
        quadPolyY[3] = originY + ((tileHeight >> 1) * ((y + h) + x));
    }

    /**
     * Puts map point (x, y) at screen (104, 84).
     */
    private final void setOrigin(int x, int y) {
        // Example at zoom 1 with scroll point (10, 4): originX = 104 - 2 * 6 = 92 and originY = 84
        // - 14 = 70, so point (10, 4) maps back to (104, 84).
        originX = 104 - ((tileWidth >> 1) * (x - y));
        originY = 84 - ((tileHeight >> 1) * (y + x));
    }

    private final void updateTileSize() {
        // Zoom 1 to 3 gives cells 4, 8 or 12 px wide and 2, 4 or 6 px high.
        tileWidth = (byte) (mapZoom << 2);
        tileHeight = (byte) (mapZoom << 1);
    }

    /**
     * Sets the camera so tile (tileX, tileY) lands at screen (screenX, screenY), with half-tile
     * steps of 24 by 12 px. scroll false snaps at once; true lets animateCamera scroll there.
     */
    private final void setCameraTarget(int screenX, int screenY, int tileX, int tileY, boolean scroll) {
        // Example: putting tile (5, 3) at (72, 120) gives targets 72 - 24 * 2 = 24 and 120 - 12 *
        // 8 = 24.
        cameraTargetX = screenX - 24 * (tileX - tileY);
        cameraTargetY = screenY - 12 * (tileX + tileY);
        if (!scroll) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
        }
    }

    private final void updateSpriteScreen(byte sprite) {
        // The inverse of setCameraTarget. Each step in x moves the sprite 24 px right and 12 px
        // down; each step in y moves it 24 px left and 12 px down.
        screenXs[sprite] = cameraX + 24 * (tileXs[sprite] - tileYs[sprite]);
        screenYs[sprite] = cameraY + 12 * (tileXs[sprite] + tileYs[sprite]);
    }

    private short toUnsigned(byte value) {
        // Byte -1 becomes 255, so tile bytes above 127 still index the tile table.
        if (value < 0) {
            return (short) (0x100 + value);
        } else {
            return value;
        }
    }

    /**
     * Switches the sprite to its alternate facing according to its type.
     * Types 2 and 6 remember their previous facing in homeRow; types 7 and 8 play a sound.
     * @param sprite The sprite index whose facing is being updated.
     */
    private final void toggleSprite(byte sprite) {
        // Starts from the current facing. Types without a case keep it, but setSpriteFrameSet
        // still restarts their animation at frame 0.
        byte newFacing = getFacing(sprite);
        switch(spriteType[sprite]) {
            default:
                break;

            // Pressure plate type 9 swaps facings 4 and 5.
            case 9:
                if(newFacing == 5) {
                    newFacing = 4;
                } else if(newFacing == 4) {
                    newFacing = 5;
                }
                break;

            // Switch type 8 swaps 4 with 5 and 6 with 7, and plays sound 5.
            case 8:
                if(newFacing == 5) {
                    newFacing = 4;
                } else if(newFacing == 4) {
                    newFacing = 5;
                } else if(newFacing == 6) {
                    newFacing = 7;
                } else if(newFacing == 7) {
                    newFacing = 6;
                }
                playSound(5);
                break;

            // Type 7 swaps the same pairs and plays sound 6. computeMoveCost treats it as blocking
            // at facings 4 and 7.
            case 7:
                if(newFacing == 4) {
                    newFacing = 5;
                } else if(newFacing == 5) {
                    newFacing = 4;
                } else if(newFacing == 6) {
                    newFacing = 7;
                } else if(newFacing == 7) {
                    newFacing = 6;
                }
                playSound(6);
                break;

            case 0:
            case 1:
            case 3:
            case 4:
            case 10:
            case 11:
            case 12:
            case 13:
            case 21:
            case 22:
            case 23:
            case 25:
            case 26:
                break;

            // Type 5 swaps 3 with 9 and 2 with 8.
            case 5:
                if(newFacing == 3) {
                    newFacing = 9;
                } else if(newFacing == 9) {
                    newFacing = 3;
                } else if(newFacing == 2) {
                    newFacing = 8;
                } else if(newFacing == 8) {
                    newFacing = 2;
                }
                break;

            // Example: facing 3 is saved in homeRow and set 8 is shown; the next toggle restores
            // 3.
            case 2:
            case 6:
                if(newFacing < 8) {
                    homeRow[sprite] = newFacing;
                    newFacing = 8;
                } else {
                    newFacing = homeRow[sprite];
                }
                break;

            // Blocker type 27 cycles 0, 1, 2, then back to 0. isRaisedBlocker treats every facing
            // except 2 as raised.
            case 27:
                if(newFacing == 0) {
                    newFacing = 1;
                } else if(newFacing == 1) {
                    newFacing = 2;
                } else if(newFacing == 2) {
                    newFacing = 0;
                }
                break;

            // Blocker type 28 swaps 0 and 1, and counts as raised only at 0.
            case 28:
                if(newFacing == 1) {
                    newFacing = 0;
                } else if(newFacing == 0) {
                    newFacing = 1;
                }
                break;

            // Item holders 17 to 19 swap 0 with 1 and 2 with 3. computeMoveCost treats them as
            // blocking at facings 0 and 2.
            case 19:
            case 18:
            case 17:
                if(newFacing == 0) {
                    newFacing = 1;
                } else if(newFacing == 1) {
                    newFacing = 0;
                } else if(newFacing == 3) {
                    newFacing = 2;
                } else if(newFacing == 2) {
                    newFacing = 3;
                }
                break;

            // Types 15 and 16 swap 0 with 2 and 1 with 3.
            case 15:
            case 16:
                if(newFacing == 0) {
                    newFacing = 2;
                } else if(newFacing == 2) {
                    newFacing = 0;
                } else if(newFacing == 1) {
                    newFacing = 3;
                } else if(newFacing == 3) {
                    newFacing = 1;
                }
                break;

            // Type 14, a bridge, swaps 0 and 1. checkPit lets a bridge at facing 0 cover a pit.
            case 14:
                if(newFacing == 0) {
                    newFacing = 1;
                } else if(newFacing == 1) {
                    newFacing = 0;
                }
                break;
        }
        setSpriteFrameSet(sprite, newFacing);
    }

    /* Leaves the scene through an exit tile when walking off its edge in the exit's direction. */
    private final boolean leaveScene(byte x, byte y, int action, byte dir) {
        // x and y are local tiles, and an exit fires only when both the action and the facing
        // point the same way. Example: in a scene at map-wide (10, 0), a player on local (3, 0)
        // standing on exit tile 170, facing 4 and pressing action 4 asks enterSceneAt for (13,
        // -1). If no scene contains that point, false is returned and the player stays put.
        int mapX = sceneX[selectedSprite] + x;
        int mapY = sceneY[selectedSprite] + y;
        // The step goes one tile past the edge in map-wide coordinates, relative to the current
        // scene's corner.
        if(action == 4 && (currentTile == 169 || currentTile == 170 || currentTile == 171 || currentTile == 172 || currentTile == 173 || currentTile == 174) && (dir == 0 || dir == 4)) {
            mapY--;
            return enterSceneAt(mapX, mapY);
        }
        if(action == 3 && (currentTile == 181 || currentTile == 182 || currentTile == 183 || currentTile == 184 || currentTile == 185 || currentTile == 186) && (dir == 3 || dir == 7)) {
            mapY++;
            return enterSceneAt(mapX, mapY);
        }
        if(action == 1 && (currentTile == 193 || currentTile == 194 || currentTile == 195 || currentTile == 196 || currentTile == 197 || currentTile == 198) && (dir == 1 || dir == 5)) {
            mapX--;
            return enterSceneAt(mapX, mapY);
        }
        if(action == 2 && (currentTile == 187 || currentTile == 188 || currentTile == 189 || currentTile == 190 || currentTile == 191 || currentTile == 192) && (dir == 2 || dir == 6)) {
            mapX++;
            return enterSceneAt(mapX, mapY);
        } else {
            return false;
        }
    }

    /**
     * Reads the billing record store. The result is kept in billingFlags, which handlePlayerMove
     * checks at the exit named by stageOrder.
     */
    public final boolean loadBilling() {
        // A new one-entry array is made on each call, so if the store is missing or unreadable the
        // flag stays false.
        billingFlags = new boolean[1];
        try {
            // With false as the second argument, a missing store throws instead of being created.
            RecordStore recordstore = RecordStore.openRecordStore("iso_wow_billing", false);
            byte abyte0[] = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            for(int i = 0; i < billingFlags.length; i++) {
                billingFlags[i] = datainputstream.readBoolean();
            }

            datainputstream.close();
            bytearrayinputstream.close();
            recordstore.closeRecordStore();
            return true;
        } catch(Exception exception) {
            return false;
        }
    }

    /**
     * Reads only the first two booleans of save record 1, which saveGame writes first. On failure
     * keysSwitched and soundOn keep their previous values and false is returned.
     */
    public final boolean loadSettings() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("iso_wow", false);
            byte record[] = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            keysSwitched = datainputstream.readBoolean();
            soundOn = datainputstream.readBoolean();
            datainputstream.close();
            bytearrayinputstream.close();
            recordstore.closeRecordStore();
            return true;
        } catch(Exception exception) {
            return false;
        }
    }

    private final void clearKeyAction() {
        keyAction = 0;
    }

    /**
     * Starts a new game: all persistent flags and visited scenes are cleared, and the map zoom,
     * the marker count and the hurt state are reset. The marker arrays keep their bytes, but
     * markerCount 0 hides them.
     */
    private final void resetGameState() {
        for(short i = 0; i < flagValues.length; i++) {
            flagValues[i] = 0;
        }

        for(int i = 0; i < seenFlags.length; i++) {
            seenFlags[i] = 0;
        }

        mapZoom = 1;
        markerCount = 0;
        hurt = false;
    }

    private final void clearImageCache() {
        // The old images are dropped and gc is requested before the new slots are allocated, so
        // the previous scene's images can be freed first.
        if(tileImages != null) {
            for(int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }

            tileImages = null;
            System.gc();
        }
        tileImages = new Image[20];
    }

    /**
     * Drops both positive and negated references to the blocker.
     */
    private final void forgetBlocker(byte blocker) {
        for(byte i = 0; i < blockerUnder.length; i++) {
            if(Math.abs(blockerUnder[i]) == blocker) {
                blockerUnder[i] = 0;
            }
        }

    }

    /**
     * all clears everything. Otherwise, for moved sprites, lastRank follows rank, and the
     * moved mark drops once rank differs from the value recorded before.
     */
    private final void resetRanks(boolean all) {
        if(all) {
            for(int i = 0; i < lastRank.length; i++) {
                lastRank[i] = 0;
                movedFlags[i] = false;
            }

            return;
        }
        // Example: a moved sprite with lastRank 2 and rank 3 loses its mark and gets lastRank 3;
        // with lastRank 2 and rank 2 it stays marked.
        for(byte sprite = 0; sprite < rank.length; sprite++) {
            if(movedFlags[sprite]) {
                if(lastRank[sprite] != rank[sprite]) {
                    movedFlags[sprite] = false;
                }
                lastRank[sprite] = rank[sprite];
            }
        }

    }

    /**
     * ticks to show, or -1 to wait for a key. wrap true wraps at 160 px; false keeps one line.
     */
    private final void showDialog(int text, int ticks, boolean wrap) {
        // The text must be set before layout. The dialog state is pushed last, so closing it
        // returns to the caller's state.
        dialogText = dialogTexts[text];
        dialogTimer = (byte) ticks;
        layoutDialog(wrap);
        pushState((byte) 13);
    }

    public final void drawHudPart(byte panel[]) {
        int x = 0;
        // Images are bottom-aligned on the 208 px screen, and the position is worked out from
        // image 0's size.
        int y = 208 - hudImages[0].getHeight();
        if(panel[1] == 0) {
            x = 176 - hudImages[0].getWidth();
        }
        graphics.drawImage(hudImages[panel[0]], x, y, 0);
    }

    /**
     * transform is a DirectGraphics one: 0x2000 flips horizontally, 0x4000 vertically. The
     * doubly flipped corner uses its own image, loaded on first use; if that fails the corner is
     * left out.
     */
    private final void drawCornerTile(int x, int y, int transform) {
        if(transform == 0x6000) {
            if(cornerImage == null) {
                try {
                    cornerImage = Image.createImage("/f3.png");
                } catch(IOException ioexception) {
                    return;
                }
            }
            directGfx.drawImage(cornerImage, x, y, 0, 0);
        } else {
            // The other corners reuse image 0 with the given flip.
            directGfx.drawImage(uiImages[0], x, y, 0, transform);
        }
    }

    /**
     * Outline only, drawn in the given ARGB colour.
     */
    private final void drawQuad(int argb) {
        directGfx.drawPolygon(quadPolyX, 0, quadPolyY, 0, 4, argb);
    }

    /**
     * The frame grows 8 px left and 6 px up around the box, with edges tiled every 8 px between 14
     * px corners. Example width 100: 116 wide, (116 - 28) / 8 + 1 = 12 pieces.
     */
    private final void drawFrameBorder(int x, int y, int width, int height) {
        x -= 8;
        y -= 6;
        width += 16;
        height += 12;
        int across = ((width - 28) >> 3) + 1;
        int down = ((height - 28) >> 3) + 1;
        int edgeX = x + 14;
        int edgeY = y + 14;
        // The top edge is drawn as is and the bottom edge flipped vertically; 6 px is the edge
        // thickness.
        for(int i = 0; i < across; i++) {
            drawHorizontalEdge(edgeX, y, 0);
            drawHorizontalEdge(edgeX, (y + height) - 6, 0x4000);
            edgeX += 8;
        }

        // The left edge is drawn as is and the right edge flipped horizontally.
        for(int j = 0; j < down; j++) {
            drawVerticalEdge(x, edgeY, 0);
            drawVerticalEdge((x + width) - 6, edgeY, 0x2000);
            edgeY += 8;
        }

        // Corners are drawn last so they cover the ends of the edges.
        drawCornerTile(x, y, 0);
        drawCornerTile((x + width) - 14, y, 0x2000);
        drawCornerTile(x, (y + height) - 14, 0x4000);
        drawCornerTile((x + width) - 14, (y + height) - 14, 0x6000);
    }

    private final void drawHorizontalEdge(int x, int y, int transform) {
        directGfx.drawImage(uiImages[2], x, y, 0, transform);
    }

    private final void drawVerticalEdge(int x, int y, int transform) {
        directGfx.drawImage(uiImages[1], x, y, 0, transform);
    }

    /**
     * Draws the top status bar: energy, item boxes and the carried items, over the shadow bars.
     */
    private final void drawHud() {
        drawBackground(false);
        graphics.drawImage(bloodImage, 3, 3, 0);
        int color = 0xff0500;
        // One 5 px square per energy point, starting at x 9. The colour rises by 0xc11 per square,
        // so the first is 0xff0500 and the second 0xff1111.
        for(int j = 0; j < energy; j++) {
            graphics.setColor(color);
            graphics.fillRect(9 + (j * 5), 7, 5, 5);
            color += 3089;
        }

        // Three item boxes at x 106, 130 and 154.
        for(int k = 0; k < 3; k++) {
            graphics.drawImage(itemBackground, 106 + (k * 24), 3, 0);
        }

        // A flag value of 2 means the item is carried. Items 1 to 3 appear in boxes 1 to 3, and
        // item 4 is drawn over the first box. Format 4444 is ARGB 4444 shorts.
        if(flagValues[1] == 2) {
            directGfx.drawPixels(spritePixels[43], true, 0, spriteWidths[43], 109, 5, spriteWidths[43], spriteHeights[43], 0, 4444);
        }
        if(flagValues[2] == 2) {
            directGfx.drawPixels(spritePixels[44], true, 0, spriteWidths[44], 133, 5, spriteWidths[44], spriteHeights[44], 0, 4444);
        }
        if(flagValues[3] == 2) {
            directGfx.drawPixels(spritePixels[45], true, 0, spriteWidths[45], 157, 5, spriteWidths[45], spriteHeights[45], 0, 4444);
        }
        if(flagValues[4] == 2) {
            directGfx.drawPixels(spritePixels[58], true, 0, spriteWidths[58], 109, 0, spriteWidths[58], spriteHeights[58], 0, 4444);
        }
    }

    /**
     * Draws the title background, the sliding figure, and once the figure stops, the title and the
     * blinking prompt.
     */
    private final void drawTitleScreen() {
        graphics.drawImage(backgroundImage, 0, 40, 0);
        // The figure slides in from the left as the offset falls by 2 * frameCounter squared. Once
        // the offset reaches 0, frames advance every two ticks from tick 12, e.g. frame 1 at tick
        // 14, and stop at the last frame.
        int offset = 128 + renImages[0].getWidth() - frameCounter * frameCounter * 2;

        byte frame = 0;
        if(offset < 0) {
            offset = 0;
            if((frame = (byte) ((frameCounter - 12) / 2)) >= renImages.length || frame < 0) {
                frame = (byte) (renImages.length - 1);
            }
        }
        graphics.drawImage(renImages[frame], -offset, 40, 0);
        drawBackground(false);
        // The title and the prompt text appear only once the last frame is reached.
        if(frame == renImages.length - 1) {
            graphics.drawImage(titleImage, 52, 154, 0);
            if(state == 4 && (frameCounter & 0x16) < 6) {
                graphics.setColor(0x888888);
                graphics.drawString("按5号键开始", 176 - font.stringWidth("按5号键开始") >> 1, 208 - font.getHeight(), 0);
            }
        }
    }

    /**
     * Draws the overview map over the current frame: the whole world as a dark translucent quad,
     * visited scenes outlined in green, the current scene blinking in red for two ticks out of
     * four, and exit markers in yellow.
     */
    private final void drawMap() {
        setIsoQuad(0, 0, mapMaxX, mapMaxY);
        directGfx.fillPolygon(quadPolyX, 0, quadPolyY, 0, 4, 0x6f000000);
        directGfx.setARGBColor(0x6f00ff00);
        for(int i = 0; i < seenFlags.length; i++) {
            if(seenFlags[i] == 1) {
                setIsoQuad(sceneX[i], sceneY[i], sceneWidths[i], sceneHeights[i]);
                drawQuad(0x6f00ff00);
            }
        }

        if((frameCounter & 3) < 2) {
            graphics.setColor(0xff0000);
            setIsoQuad(sceneX[selectedSprite], sceneY[selectedSprite], sceneWidths[selectedSprite], sceneHeights[selectedSprite]);
            drawQuad(0xffff0000);
        }
        graphics.setColor(0xffff00);
        for(int j = 0; j < markerCount; j++) {
            setIsoQuad(markerX[j], markerY[j], 1, 1);
            drawQuad(0x6fffff00);
        }

    }

    private final void showLoadProgress(int percent) {
        // Paints at once with the loading flag set, so the bar shows while the calling code keeps
        // loading on the same thread.
        loading = true;
        progress = percent;
        repaint();
        serviceRepaints();
        loading = false;
    }


/////////////////////////////DRAW STATES/////////////////////////
    public final void drawSplash() {
        fillScreen(0xffffff);
        try {
            // The image is named after the state (/1.png to /3.png) and centred on white. If it is
            // missing, the white screen stays.
            Image image = Image.createImage("/" + state + ".png");
            graphics.drawImage(image, 176 - image.getWidth() >> 1, 208 - image.getHeight() >> 1, 0);
        } catch(IOException ioexception) {
            return;
        }
    }

    /**
     * Rows are 20 px with the spare height spread evenly, so at least two items are needed.
     * Example height 128 with 6 items: (128 - 120) / 5 = 1, a 21 px pitch. The width comes from the
     * first item.
     */
    public final void drawMenu(int x, int y, int width, int height, String items[], boolean background) {
        // All items start at the left edge of the first item's centred column.
        int textWidth = font.stringWidth(items[0]);
        int left = x + (width - textWidth) >> 1;
        int gap = (height - (20 * items.length)) / (items.length - 1);
        if(background) {
            graphics.setColor(0);
            graphics.fillRect(left - 8, y, textWidth + 16, height);
        }
        for(int i = 0; i < items.length; i++) {
            graphics.setColor(i == menuCursor ? 0xffcd30 : 0x17ab3);
            // On the main menu, "load game" is greyed out when no save exists.
            if(!recordExists && state == 5 && i == 1) {
                graphics.setColor(0x888888); //gray
            }
            graphics.drawString(items[i], left, y + (i * (gap + 20)), 0);
        }

        drawFrameBorder(left, y, textWidth, height);
    }

    /**
     * Draws the open dialog box, its text and its frame.
     */
    final void drawDialog() {
        if(dialogText != null) {
            graphics.setColor(0);
            graphics.fillRect(dialogX - 3, dialogY - 3, dialogWidth + 8, dialogHeight + 6);
            // Text is clipped to the play area, so the parts of a scrolled dialog that fall under
            // the bars are cut off.
            graphics.setClip(0, 40, 176, 128);
            drawWrappedText(graphics, dialogX, dialogY, dialogText, dialogWidth, 17, false);
            drawFrameBorder(dialogX, dialogY, dialogWidth, dialogHeight + 2);
            graphics.setClip(0, 0, 176, 208);
        }
    }

    /**
     * Blacks out both bars; the replay state uses it instead of the HUD.
     */
    private final void clearBorders() {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 40);
        graphics.fillRect(0, 168, 176, 40);
    }

    private final void drawAllTiles() {
        // Draws row by row in map order. This goes back to front, because screen y grows with row
        // + col.
        for(byte row = 0; row < mapRows; row++) {
            for(byte col = 0; col < mapCols; col++) {
                drawTile(row, col, false);
            }

        }

    }

    /**
     * bars true paints plain black bars. false draws the shadow image flipped vertically at the
     * top and upright at the bottom.
     */
    final void drawBackground(boolean bars) {
        graphics.setClip(0, 0, 176, 208);
        if(bars) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 40);
            graphics.fillRect(0, 168, 176, 40);
        } else {
            directGfx.drawImage(shadowImage, 0, 0, 0, 0x4000);
            graphics.drawImage(shadowImage, 0, 168, 0);
        }
    }

    /**
     * Draws one sprite: first its base sprite when getBaseSprite gives one, then the current
     * frame. Each draw is followed by a tile overdraw clipped to the sprite's rectangle. A
     * negative frame value draws sprite abs(value) flipped horizontally; -128 is a blank frame and
     * nothing is drawn.
     */
    private final void drawSprite(byte sprite) {
        byte frame;
        if((frame = getFrames(sprite)[animFrameIndex[sprite]]) == -128) {
            return;
        }
        byte type;
        // While the player is hurt and still has energy, it is hidden on a blink frame. That frame
        // clears hurt, ending the spell during which adjustEnergy ignores further damage.
        if((type = spriteType[sprite]) == 0 && energy != 0 && hurt && (frameCounter & 3) < 2) {
            hurt = false;
            return;
        }
        short tile = tileAt(tileYs[sprite], tileXs[sprite]);
        // Negative frame values mean a mirrored image.
        int flip = frame > 0 ? 0 : 0x2000;
        int image = Math.abs(frame);
        short pixels[][] = spritePixels;
        int pixelIndex = image;
        // Types 30 and 31 take the recoloured copy, except in set 12.
        if((type == 30 || type == 31) && getFacing(sprite) != 12) {
            pixels = altSprites;
            pixelIndex = image - 45;
        }
        // Mirrored images are anchored from the other side. With baseA 30, baseB 5 and width 16,
        // the x offset is 5 upright and 30 - 5 - 16 = 9 mirrored.
        int anchorX = flip == 0 ? spriteBaseB[image] : spriteBaseA[image] - spriteBaseB[image] - spriteWidths[image];
        int x = screenXs[sprite] + anchorX;
        short height;
        if(isPortalA(tile)) {
            drawDepth = 0;
            height = 33;
        } else if(isPortalB(tile)) {
            drawDepth = 1;
            height = 42;
        } else if(isPortalC(tile)) {
            drawDepth = 2;
            height = 51;
        } else if(isPortalD(tile)) {
            drawDepth = 3;
            height = 60;
        } else if(isPortalE(tile)) {
            drawDepth = 4;
            height = 69;
        } else if(isPortalF(tile)) {
            drawDepth = 5;
            height = 78;
        } else {
            // For movers, the +1 that updateRank adds is taken off, so the depth matches the tile
            // they stand on.
            drawDepth = isMover(sprite) ? (byte) (rank[sprite] - 1) : rank[sprite];
            height = type == 5 ? drawHeights[sprite] : tileHeights[tile];
        }
        byte depth = drawDepth;
        int footY = (screenYs[sprite] - height) + 12;
        byte base;
        if((base = getBaseSprite(type)) != -1) {
            int baseTop;
            if(type == 5) {
                baseTop = (((footY + height) - tileHeights[tile]) - stackRaise[sprite]) - spriteDx[base] + spriteDy[base];
            } else {
                byte raise;
                // During long-jump frames 1..2, the player's stacking raise is kept only while an
                // active pushable block still shares its tile. The loop zeroes it on reaching the
                // last block without a match; with no blocks the raise stays.
                if((raise = stackRaise[sprite]) != 0 && spriteType[sprite] == 0 && isPlayerInLongJump()) {
                    for(byte i = 0; i < pushableCount && (!isActive(pushableIds[i]) || !samePosition(tileXs[0], tileYs[0], tileXs[pushableIds[i]], tileYs[pushableIds[i]])); i++) {
                        if(i == pushableCount - 1) {
                            raise = 0;
                        }
                    }

                }
                baseTop = (footY - raise) - spriteDx[base] + spriteDy[base];
            }
            // Drawn only when it overlaps the 176 by 128 play area. The clip then limits the tile
            // overdraw to the base image's rectangle.
            if(x + spriteWidths[base] > 0 && x < 176 && baseTop + spriteHeights[base] > 0 && baseTop < 128) {
                directGfx.drawPixels(spritePixels[base], true, 0, spriteWidths[base], x, baseTop, spriteWidths[base], spriteHeights[base], flip, 4444);
                graphics.setClip(x, baseTop, spriteWidths[base], spriteHeights[base]);
                refreshTile(tileXs[sprite], tileYs[sprite]);
                graphics.setClip(0, 0, 176, 128);
            }
        }
        int top = (footY - spriteDx[image]) + spriteDy[image] - stackRaise[sprite];
        if(type == 0) {
            byte dir;
            // Jump facings 17..24 replace the computed height with an arc. baseY is taken on frame
            // 0 and then lifted per frame by shortJumpHeights (short jumps 17..20) or
            // longJumpHeights (long jumps 21..24), e.g. 0, 12, 22, 9 px for a long jump.
            if((dir = getFacing(sprite)) >= 17 && dir <= 24) {
                if(animFrameIndex[sprite] == 0) {
                    baseY = top;
                }
                if(dir >= 21) {
                    top = baseY - longJumpHeights[animFrameIndex[sprite]];
                } else {
                    top = baseY - shortJumpHeights[animFrameIndex[sprite]];
                }
            }
        } else if(isBlockerType(sprite)) {
            // Blocker types rise 9 px per level of their own moveRange.
            top -= moveRange[sprite] * 9;
        }
        if(x + spriteWidths[image] > 0 && x < 176 && top + spriteHeights[image] > 0 && top < 128) {
            directGfx.drawPixels(pixels[pixelIndex], true, 0, spriteWidths[image], x, top, spriteWidths[image], spriteHeights[image], flip, 4444);
            drawDepth = depth;
            graphics.setClip(x, top, spriteWidths[image], spriteHeights[image]);
            refreshTile(tileXs[sprite], tileYs[sprite]);
            graphics.setClip(0, 0, 176, 128);
        }
    }

    private final void drawSprites() {
        // drawOrder keeps last frame's order, so the bubble sort usually has little to swap.
        sortByDepth(drawOrder, spriteCount);
        for(byte i = 0; i < spriteCount; i++) {
            // Hidden sprites still take part in sorting but are not drawn.
            if(isVisible(drawOrder[i])) {
                drawSprite(drawOrder[i]);
            }
        }

    }

    /**
     * Inline markup: '\n' breaks a line, '^' switches to highlight, '$' to blue and '~' back to
     * normal. Characters above 255 and spaces take 17 px, and lines wrap past width. Returns lines
     * times lineHeight, e.g. 3 lines at 17 give 51. Characters outside y 23..151 are not drawn.
     */
    final int drawWrappedText(Graphics g, int x, int y, String text, int width, int lineHeight, boolean measureOnly) {
        g.setColor(0x17ab3);
        int line = 0;
        int lineWidth = 0;
        for(short n = 0; n < text.length(); n++) {
            char c;
            if((c = text.charAt(n)) == '\n') {
                lineWidth = 0;
                line++;
            } else if(c == '^') {
                g.setColor(0xffcd30);
            } else if(c == '$') {
                g.setColor(255);
            } else if(c == '~') {
                g.setColor(0x17ab3);
            } else {
                // Characters above 255, and spaces, take a fixed 17 px cell; other characters use
                // the font's width.
                int charWidth = c > 255 ? 17 : font.charWidth(c);
                if(c == ' ') {
                    charWidth = 17;
                }
                int charX;
                // A character that would overflow starts the next line. One wider than width still
                // goes alone on its own line.
                if(lineWidth + charWidth > width) {
                    lineWidth = charWidth;
                    charX = x;
                    line++;
                } else {
                    charX = x + lineWidth;
                    lineWidth += charWidth;
                }
                int charY = y + (line * lineHeight);
                if(!measureOnly && charY + 17 <= 168 && charY >= 23) {
                    g.drawChar(c, charX, charY, 0);
                }
            }
        }

        // The +1 counts the line in progress, so empty text still measures as one line.
        return (line + 1) * lineHeight;
    }

    /**
     * Draws map tile (row, col). Tile (r, c) lands at x = 24 * (c - r) + cameraX
     * and y = 12 * (r + c) + cameraY, minus the tile's pixel height. With overdraw set this is an
     * overdraw pass for a sprite just drawn. Only tiles whose level is above drawDepth are
     * redrawn, together with their right and lower neighbours, so nearer scenery covers the
     * sprite.
     */
    private final void drawTile(byte row, byte col, boolean overdraw) {
        currentTile = tileAt(row, col);
        // 0 is an empty cell and -1 is off the map; neither draws anything.
        if(currentTile <= 0) {
            return;
        }
        if(overdraw && tileLevels[currentTile] <= drawDepth) {
            return;
        }
        tileScreenX = (24 * (col - row)) + cameraX;
        // Tiles are 48 px wide. Those entirely outside the play area are skipped.
        if(tileScreenX + 48 <= 0 || tileScreenX >= 176) {
            return;
        }
        tileScreenY = (12 * (row + col)) + cameraY;
        tileScreenY -= tileHeights[currentTile];
        if(tileScreenY + tileHeights[currentTile] <= 0 || tileScreenY >= 128) {
            return;
        }
        graphics.drawImage(tileImages[tileSlot[tileImageIds[currentTile]]], tileScreenX, tileScreenY, 0);
        if(overdraw) {
            // The neighbours drawn here have overdraw false, so they are drawn whatever their
            // level.
            if(tileAt(row, (byte) (col + 1)) > 0) {
                drawTile(row, (byte) (col + 1), false);
            }
            if(tileAt((byte) (row + 1), col) > 0) {
                drawTile((byte) (row + 1), col, false);
            }
        }
    }

    /**
     * Starts the overdraw pass after a sprite image; drawSprite sets the clip and drawDepth before
     * calling it.
     */
    private final void refreshTile(byte x, byte y) {
        propagateTiles(x, y);
    }

    private final void propagateTiles(byte x, byte y) {
        // Overdraws the right, lower and diagonal neighbours, then steps one tile diagonally
        // forward with drawDepth one higher, until depth 5 or the map edge. Example: a sprite at
        // depth 1 on (2, 2) checks (3, 2), (2, 3) and (3, 3) for a level above 1, then the tiles
        // around (3, 3) for a level above 2.
        drawTile(y, (byte) (x + 1), true);
        drawTile((byte) (y + 1), x, true);
        drawTile((byte) (y + 1), (byte) (x + 1), true);
        if(drawDepth < 5 && tileAt((byte) (y + 1), (byte) (x + 1)) != -1) {
            drawDepth++;
            propagateTiles((byte) (x + 1), (byte) (y + 1));
        }
    }

    private final void drawArrowUp() {
        // Tip at the bottom, shown while the dialog text continues below.
        directGfx.fillTriangle(78, 200, 88, 206, 98, 200, 0x8fcc6600);
        directGfx.drawTriangle(78, 200, 88, 206, 98, 200, 0xff996600);
    }

    private final void drawArrowDown() {
        // Tip at the top, shown while the dialog text continues above.
        directGfx.fillTriangle(78, 198, 88, 192, 98, 198, 0x8fcc6600);
        directGfx.drawTriangle(78, 198, 88, 192, 98, 198, 0xff996600);
    }

    private final void drawShadow() {
        // Dims the whole screen with black at alpha 0x60; used under the pause menu and the
        // game-over text.
        directGfx.fillPolygon(quadX, 0, quadY, 0, 4, 0x60000000);
    }

    public final void fillScreen(int color) {
        int previous = graphics.getColor();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(previous);
    }

    /**
     * translatePlayArea shifts drawing 40 px down so the 176x128 play area sits between the bars,
     * and undoes it before the HUD.
     */
    private final void renderFrame() {
        // Clears the screen, draws the play area, then draws the bars.
        fillScreen(0);
        translatePlayArea(176, 208, 176, 128, false);
        long start = System.currentTimeMillis();
        graphics.setClip(0, 0, 176, 128);
        drawAllTiles();
        // Measures tile drawing only.
        mapTime = System.currentTimeMillis() - start;
        drawSprites();
        translatePlayArea(176, 208, 176, 128, true);
        // The replay state blanks the bars instead of drawing the HUD.
        if(state == 10) {
            clearBorders();
        } else {
            drawHud();
        }
    }

    private final boolean isActive(int sprite) {
        return activeFlags[sprite];
    }

    private final boolean isVisible(int sprite) {
        return visibleFlags[sprite];
    }

    private final short getFlagValue(byte sprite) {
        return flagValues[spriteIds[sprite]];
    }

    private final byte getFacing(byte sprite) {
        return facing[sprite];
    }

    private final byte[] getFrames(byte sprite) {
        return currentFrames[sprite];
    }

    private final short getFlag(short id) {
        return flagValues[id];
    }

    final void layoutDialog(boolean wrap) {
        // Wrapped text is 160 px wide. One-line text gets 17 px per character, the same cell
        // drawWrappedText gives wide characters, so it never wraps.
        if(wrap) {
            dialogWidth = 160;
        } else {
            dialogWidth = dialogText.length() * 17;
        }
        dialogX = (176 - dialogWidth) >> 1;
        dialogHeight = drawWrappedText(graphics, 0, 0, dialogText, dialogWidth, 17, true);
        // Centred vertically. A box too tall to start at y 40 or below is placed at y 46 instead,
        // and state 13 lets it scroll. Example: three lines give 51 px and y = (208 - 51) / 2 =
        // 78.
        dialogY = (208 - dialogHeight) >> 1;
        if(dialogY < 40) {
            dialogY = 46;
        }
        dialogTargetY = dialogY;
        textAnimating = true;
        dialogSpeed = 0;
    }

    private final byte getAiMode(byte sprite) {
        return aiMode[sprite];
    }

    private final byte getBaseSprite(byte type) {
        // Image drawn under the sprite first: image 0 for the player and the other types listed
        // here, image 82 for type 5, and none (-1) for every other type.
        switch(type) {
            default:
                return -1;

            case 1:
            case 0:
            case 30:
            case 31:
                return 0;

            case 5:
                return 82;

            case 24:
                return 0;
        }
    }

    /**
     * True when the linked id of sprite equals the id of other.
     */
    private final boolean isLinked(byte sprite, byte other) {
        return linkIds[sprite] == spriteIds[other];
    }

    private final short tileAt(byte row, byte col) {
        // -1 for any position outside the scene.
        if(row < 0 || row >= mapRows || col < 0 || col >= mapCols) {
            return -1;
        } else {
            return toUnsigned(mapTiles[(row * mapCols) + col]);
        }
    }

    private final byte getClimbBonus(byte sprite) {
        switch(spriteType[sprite]) {
            case 5:
                return 1;
        }
        return 0;
    }

    protected final void hideNotify() {
        // Drops a held key when the canvas is hidden, so movement does not carry on afterwards.
        keyAction = 0;
    }

    /**
     * Loads every resource shared by all scenes and allocates the per-slot arrays. Resource name
     * arithmetic elsewhere depends on sceneCount, which is read here.
     */
    public final void loadAssets() {
        uiImages = new Image[3];
        hudImages = new Image[softKeyLabels.length];
        replayQueue = new byte[16];
        flagValues = new short[447];
        paletteA = new short[256];
        paletteB = new short[256];
        tileImages = new Image[20];
        slotImageIds = new short[20];
        // Every per-sprite array has 16 entries, matching the slot limit in loadSceneSprites.
        spriteIds = new short[16];
        linkIds = new short[16];
        drawHeights = new byte[16];
        cooldown = new byte[16];
        tileXs = new byte[16];
        tileYs = new byte[16];
        currentFrames = new byte[16][];
        animFrameIndex = new byte[16];
        facing = new byte[16];
        activeFlags = new boolean[16];
        visibleFlags = new boolean[16];
        spriteType = new byte[16];
        screenXs = new int[16];
        screenYs = new int[16];
        drawOrder = new byte[16];
        aiMode = new byte[16];
        moveMinX = new byte[16];
        moveMinY = new byte[16];
        moveRange = new byte[16];
        homeRow = new byte[16];
        rank = new byte[16];
        lastRank = new byte[16];
        blockerUnder = new byte[16];
        movedFlags = new boolean[16];
        stackRaise = new byte[16];

        // The player is always drawn at (72, 120), the point setCameraTarget scrolls its tile
        // to.
        screenXs[0] = 72;
        screenYs[0] = 120;
        blockerIds = new byte[16];
        bridgeIds = new byte[16];
        pushableIds = new byte[16];

        showLoadProgress(2);
        try {
            int maxTiles = 0;
            InputStream inputstream = openResource("/i");
            // The first bytes of /i are the start scene, the start x and the start y; the scene
            // table follows.
            startSceneId = (byte) inputstream.read();
            startX = (byte) inputstream.read();
            startY = (byte) inputstream.read();

            // Resource names derive from the number of scenes: /0 onward are scene maps,
            // /(sceneCount + i) is the sprite list of scene i, and /(2 * sceneCount - 1 + id) is
            // tile image id.
            sceneCount = (byte) inputstream.read();
            sceneWidths = new byte[sceneCount];
            sceneHeights = new byte[sceneCount];
            sceneX = new short[sceneCount];
            sceneY = new short[sceneCount];
            seenFlags = new byte[sceneCount];
            markerX = new byte[sceneCount << 2];
            markerY = new byte[sceneCount << 2];

            //scene description
            for(int i = 0; i < sceneCount; i++) {
                sceneWidths[i] = (byte) inputstream.read();
                sceneHeights[i] = (byte) inputstream.read();
                sceneX[i] = readShort(inputstream);
                sceneY[i] = readShort(inputstream);
                // mapTiles is sized for the largest scene and reused by every later load.
                int tiles = sceneWidths[i] * sceneHeights[i];
                if(maxTiles < tiles) {
                    maxTiles = tiles;
                }
                if(sceneX[i] + sceneWidths[i] > mapMaxX) {
                    mapMaxX = (short) (sceneX[i] + sceneWidths[i]);
                }
                if(sceneY[i] + sceneHeights[i] > mapMaxY) {
                    mapMaxY = (short) (sceneY[i] + sceneHeights[i]);
                }
            }

            mapTiles = new byte[maxTiles];
            inputstream.close();
            showLoadProgress(4);
            inputstream = openResource("/m");
            readPalette(inputstream, paletteA);
            inputstream.close();
            inputstream = openResource("/n");
            readPalette(inputstream, paletteB);
            inputstream.close();
            showLoadProgress(6);
            inputstream = openResource("/t");
            loadTiles(inputstream);
            inputstream.close();
            inputstream = openResource("/o");
            loadSpritePixels(inputstream);
            inputstream.close();
            // Frame pieces /f0.png to /f2.png: the corner, the vertical edge and the horizontal
            // edge.
            for(int j = 0; j < uiImages.length; j++) {
                uiImages[j] = Image.createImage("/f" + j + ".png");
            }

            showLoadProgress(98);
            showLoadProgress(99);
            for(int k = 0; k < hudImages.length; k++) {
                hudImages[k] = Image.createImage("/i" + k + ".png");
            }

            showLoadProgress(100);
            bloodImage = Image.createImage("/blood.png");
            itemBackground = Image.createImage("/bg_item.png");
            System.gc();
        } catch(IOException ioexception) {
            return;
        }
    }

    private final void loadTiles(InputStream inputstream)
        throws IOException {
        // A single byte, so there are at most 255 tile kinds; index 0 stays the empty tile.
        tileCount = (short) inputstream.read();

        tileSlot = new short[tileCount + 1];
        tileImageIds = new short[tileCount + 1];
        tileLevels = new byte[tileCount + 1];
        tileFlags = new byte[tileCount + 1];
        tileHeights = new short[tileCount + 1];
        tileSolid = new byte[tileCount + 1];
        tileSolid[0] = 0;
        // Seven bytes per tile: solid, level, an ignored byte, flags, height, another ignored
        // byte, and the image id.
        for(int j = 1; j < tileCount + 1; j++) {
            tileSolid[j] = (byte) inputstream.read();
            tileLevels[j] = (byte) inputstream.read();
            inputstream.read();
            tileFlags[j] = (byte) inputstream.read();
            tileHeights[j] = (short) inputstream.read();
            inputstream.read();
            tileImageIds[j] = (short) inputstream.read();
            showLoadProgress(7 + (j / 3));
        }

    }

    private final void loadSpritePixels(InputStream inputstream)
        throws IOException {
        // Each image has width, height, baseA, dx, baseB, dy and a palette bank, followed by its
        // pixel data at two pixels per byte.
        spriteTotal = (byte) inputstream.read();

        spriteWidths = new byte[spriteTotal];
        spriteHeights = new byte[spriteTotal];
        spriteBaseA = new byte[spriteTotal];
        spriteDx = new byte[spriteTotal];
        spriteBaseB = new byte[spriteTotal];
        spriteDy = new byte[spriteTotal];

        spritePixels = new short[spriteTotal][];
        altSprites = new short[13][];

        for(int j = 0; j < spriteTotal; j++) {
            int altIndex = -1;
            spriteWidths[j] = (byte) inputstream.read();
            spriteHeights[j] = (byte) inputstream.read();
            spriteBaseA[j] = (byte) inputstream.read();
            spriteDx[j] = (byte) inputstream.read();
            spriteBaseB[j] = (byte) inputstream.read();
            spriteDy[j] = (byte) inputstream.read();
            byte bank = (byte) inputstream.read();
            spritePixels[j] = new short[spriteWidths[j] * spriteHeights[j]];
            // Images 46 to 57 also fill altSprites entries 1 to 12.
            if(j >= 46 && j <= 57) {
                altSprites[j - 45] = new short[spriteWidths[j] * spriteHeights[j]];
                altIndex = j - 45;
            }
            // The bank byte times 16 selects a 16-colour block of paletteB.
            decodeSprite(inputstream, spriteWidths[j], spriteHeights[j], bank * 16, spritePixels[j], 0, false,
                         altIndex);
            showLoadProgress(70 + (j / 3));
        }

    }

    private final void loadSounds() {
        sounds = new Player[7];
        int i = 0;
        try {
            // Stops at the first failure and leaves the remaining entries null; playSound checks
            // for null.
            for(; i < 7; i++) {
                if(i >= 4)
                    sounds[i] = Manager.createPlayer(getClass().getResourceAsStream("/s" + i), "audio/x-wav");
                else
                    sounds[i] = Manager.createPlayer(getClass().getResourceAsStream("/s" + i), "audio/midi");
                sounds[i].prefetch();
            }

        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    private final void loadTitleImages() {
        try {
            // Loaded when the splash screens end and state 4 begins.
            titleImage = Image.createImage("/title.png");
            backgroundImage = Image.createImage("/bg.png");
            shadowImage = Image.createImage("/md.png");
            renImages = new Image[5];
            for(int i = 0; i < renImages.length; i++) {
                renImages[i] = Image.createImage("/ren" + i + ".png");
            }

        } catch(IOException ioexception) {
            System.out.println("ddd");
            ioexception.printStackTrace();
            return;
        }
    }

    private final boolean isBlockerType(byte sprite) {
        return spriteType[sprite] == 27 || spriteType[sprite] == 28;
    }

    private final boolean isRaisedBlocker(byte sprite) {
        byte type;
        if((type = spriteType[sprite]) == 27)
            return getFacing(sprite) != 2;
        return type == 28 && getFacing(sprite) == 0;
    }

    private final boolean isPushable(byte sprite) {
        byte type;
        return (type = spriteType[sprite]) == 3 || type == 4;
    }

    private final boolean isMover(byte sprite) {
        byte type;
        return (type = spriteType[sprite]) == 1 || type == 0 || type == 4 || type == 3 || type == 24 || type == 25 || type == 30 || type == 31;
    }

    private final boolean isPlayerInLongJump() {
        byte dir = getFacing((byte) 0);
        byte frame = animFrameIndex[0];
        // Frames 1 and 2 of a long jump are the airborne ones, where the rise table gives 12 and
        // 22 px.
        if(dir >= 21 && dir <= 24 && frame >= 1 && frame < 3)
            return true;
        return false;
    }

    private final boolean isPlayerIdle() {
        byte dir;
        // Standing facings 4 to 7. Saving and opening the pause menu both require one.
        return (dir = getFacing((byte) 0)) == 5 || dir == 6 || dir == 7 || dir == 4;
    }

    /**
     * Exit tiles come in six groups, each holding one tile from every exit range in leaveScene.
     * Groups A..F fix the draw level at 0..5.
     */
    private final boolean isPortalA(int tile) {
        return tile == 193 || tile == 187 || tile == 181 || tile == 169;
    }

    private final boolean isPortalB(int tile) {
        return tile == 194 || tile == 188 || tile == 182 || tile == 170;
    }

    private final boolean isPortalC(int tile) {
        return tile == 195 || tile == 189 || tile == 183 || tile == 171;
    }

    private final boolean isPortalD(int tile) {
        return tile == 196 || tile == 190 || tile == 184 || tile == 172;
    }

    private final boolean isPortalE(int tile) {
        return tile == 197 || tile == 191 || tile == 185 || tile == 173;
    }
    private final boolean isPortalF(int tile){
        return tile == 198 || tile == 192 || tile == 186 || tile == 174 ;
    }

    /**
     * Tiles 13..18 take a moving sprite, unless it rests on a raised blocker or a bridge (type 14)
     * facing 0 covers the tile. The first time, it starts falling set 12..15 (chosen from the
     * player's direction) and returns true. Once that set is showing, the sprite is deactivated.
     */
    private final boolean checkPit(byte sprite, byte x, byte y) {
        boolean falls = false;
        if(isMover(sprite) && isPitTile(x, y)) {
            if(getFacing(sprite) >= 12 && getFacing(sprite) <= 15) {
                setActive(sprite, false);
                return true;
            }
            falls = true;
            // A sprite resting on a raised blocker stays up.
            if(blockerUnder[sprite] > 0) {
                return false;
            }
            for(byte i = 0; i < bridgeCount; i++) {
                if(samePosition(x, y, tileXs[bridgeIds[i]], tileYs[bridgeIds[i]]) && getFacing(bridgeIds[i]) == 0) {
                    falls = false;
                    break;
                }
            }

            if(falls) {
                // The player's fall set follows the direction it was moving: y-1 moves give 15,
                // x-1 moves 12, x+1 moves 13 and y+1 moves 14.
                if(sprite == 0) {
                    switch(getFacing(sprite)) {
                        default:
                            break;

                        case 0:
                        case 4:
                        case 8:
                        case 17:
                        case 21:
                            setSpriteFrameSet(sprite, (byte) 15);
                            break;

                        case 1:
                        case 5:
                        case 9:
                        case 18:
                        case 22:
                            setSpriteFrameSet(sprite, (byte) 12);
                            break;

                        case 2:
                        case 6:
                        case 10:
                        case 19:
                        case 23:
                            setSpriteFrameSet(sprite, (byte) 13);
                            break;

                        case 3:
                        case 7:
                        case 11:
                        case 20:
                        case 24:
                            setSpriteFrameSet(sprite, (byte) 14);
                            break;
                    }
                } else {
                    setSpriteFrameSet(sprite, (byte) 12);
                }
            }
        }
        return falls;
    }

    /**
     * Recomputes the rank (height level used for drawing, contact and collisions) of the sprite
     * as if it stood at (x, y). The sum is tile height, +1 for moving sprites, +2
     * per active pushable block beneath, and a raised blocker's moveRange when it is high enough.
     * atLoad true also stores the result as lastRank. Example: a mover on a height-2 tile above one
     * block gets 2 + 1 + 2 = 5 and a draw raise of 18 px.
     */
    private final void updateRank(byte sprite, byte x, byte y, boolean atLoad) {
        byte blockRaise = 0;
        byte blockerRaise = 0;
        // Rank does not change while airborne in a long jump, or for type 5 after load.
        if(spriteType[sprite] == 0 && isPlayerInLongJump()) {
            return;
        }
        if(!atLoad && spriteType[sprite] == 5) {
            return;
        }
        if(isMover(sprite)) {
            for(int i = 0; i < pushableCount; i++) {
                if(isActive(pushableIds[i]) && samePosition(x, y, tileXs[pushableIds[i]], tileYs[pushableIds[i]]) && sprite != pushableIds[i] && blockerUnder[pushableIds[i]] >= 0) {
                    // A block counts as standing on another only if its last rank is at least as
                    // high. The lower of two stacked blocks is therefore not raised by the upper
                    // one.
                    if(!isPushable(sprite)) {
                        blockRaise += 2;
                    } else if(lastRank[sprite] >= lastRank[pushableIds[i]]) {
                        blockRaise += 2;
                    }
                }
            }

            // blockerUnder holds the blocker id when the sprite rests on a raised blocker, the
            // negated id when the sprite is below the blocker's top, and 0 otherwise.
            blockerUnder[sprite] = 0;
            for(int j = 0; j < blockerCount; j++) {
                if(isRaisedBlocker(blockerIds[j]) && samePosition(x, y, tileXs[blockerIds[j]], tileYs[blockerIds[j]])) {
                    if(lastRank[sprite] + 1 >= tileLevels[tileAt(y, x)] + moveRange[blockerIds[j]]) {
                        blockerRaise = moveRange[blockerIds[j]];
                        blockerUnder[sprite] = blockerIds[j];
                        break;
                    }
                    blockerUnder[sprite] = (byte) -blockerIds[j];
                    break;
                }
            }

        }
        rank[sprite] = (byte) (tileLevels[tileAt(y, x)] + (isMover(sprite) ? 1 : 0) + blockRaise + blockerRaise);
        if(isBlockerType(sprite)) {
            rank[sprite] += moveRange[sprite];
        }
        if(atLoad) {
            lastRank[sprite] = rank[sprite];
            // For type 5, drawHeights holds the height in pixels, 33 + 9 per level. This
            // matches the exit-tile heights in drawSprite.
            if(spriteType[sprite] == 5) {
                if(rank[sprite] == 0) {
                    drawHeights[sprite] = 33;
                } else if(rank[sprite] == 2) {
                    drawHeights[sprite] = 51;
                } else if(rank[sprite] == 4) {
                    drawHeights[sprite] = 69;
                } else if(rank[sprite] == 5) {
                    drawHeights[sprite] = 78;
                }
            }
        }
        // 9 px per level, so one block (2 levels) raises the sprite 18 px.
        stackRaise[sprite] = (byte) (blockRaise * 9 + blockerRaise * 9);
    }

    /**
     * Turns a standing facing 4 to 7 into a jump set. If the next tile costs 0 or 1, the player
     * makes a short jump onto it. If the next tile is lower, the player makes a long jump when the
     * tile after it costs less than 1, and a short jump down otherwise. A cost of 2 or more keeps
     * the facing, so there is no jump.
     */
    private final byte chooseJump(byte dir) {
        byte x = tileXs[0];
        byte y = tileYs[0];
        byte farX = x;
        byte farY = y;
        byte shortJump = dir;
        byte longJump = dir;
        switch(dir) {
            default:
                break;

            case 4:
                y--;
                farY -= 2;
                shortJump = 17;
                longJump = 21;
                break;

            case 5:
                x--;
                farX -= 2;
                shortJump = 18;
                longJump = 22;
                break;

            case 6:
                x++;
                farX += 2;
                shortJump = 19;
                longJump = 23;
                break;

            case 7:
                y++;
                farY += 2;
                shortJump = 20;
                longJump = 24;
                break;
        }
        byte cost;
        if((cost = computeMoveCost((byte) 0, x, y, true)) < 2) {
            if(cost >= 0) {
                dir = shortJump;
            } else {
                if(computeMoveCost((byte) 0, farX, farY, true) >= 1) {
                    dir = shortJump;
                } else {
                    dir = longJump;
                }
            }
        }
        return dir;
    }

    /**
     * Turns key codes into actions. 1..4 are directions, 5 and 6 the soft keys (-6, -7), 7 the 5
     * key or select (-5), 8 '*', 9 '#' and 10 '2'; the other negative codes are navigation keys.
     * With the keys switched, during play (state 6) directions 1, 4, 3 and 2 become 4, 2, 1 and 3.
     */
    private final int mapKeyToAction(int keyCode) {
        // Example: with keys switched during play, key 1 gives action 4 instead of 1.
        switch(keyCode) {
            default:
                return 0;

            case -7:
                return 6;

            case -6:
                return 5;

            case -5:
            case KEY_NUM5:
                return 7;

            case -4:
            case KEY_NUM3:
                if(keysSwitched && state == 6) {
                    return 2;
                }
                return 4;

            case -3:
            case KEY_NUM7:
                if(keysSwitched && state == 6) {
                    return 1;
                }
                return 3;

            case -2:
            case KEY_NUM9:
                if(keysSwitched && state == 6) {
                    return 3;
                }
                return 2;

            case -1:
            case KEY_NUM1:
                if(keysSwitched && state == 6) {
                    return 4;
                }
                return 1;

            case KEY_POUND:
                return 9;

            case KEY_STAR:
                return 8;

            case KEY_NUM2:
                return 10;
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        // keyAction stays set while the key is held; pressedKey is a one-shot copy for menus.
        keyAction = mapKeyToAction(keyCode);
        pressedKey = keyAction;
    }

    protected final synchronized void keyReleased(int keyCode) {
        // Only mapped keys count. paint clears keyAction after the next tick.
        if(mapKeyToAction(keyCode) != 0) {
            keyPending = true;
        }
    }

    private final boolean loadSavedGame() {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("iso_wow", false);
            // Same layout that saveGame writes: the two settings, then scene, tile x, tile y,
            // facing, energy, score, marker count, zoom, and every flag.
            byte record[] = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            keysSwitched = datainputstream.readBoolean();
            soundOn = datainputstream.readBoolean();
            selectedSprite = datainputstream.readByte();
            tileXs[0] = datainputstream.readByte();
            tileYs[0] = datainputstream.readByte();
            facing[0] = datainputstream.readByte();
            energy = datainputstream.readInt();
            score = datainputstream.readInt();
            markerCount = datainputstream.readByte();
            mapZoom = datainputstream.readByte();
            for(int i = 0; i < flagValues.length; i++) {
                flagValues[i] = datainputstream.readShort();
            }

            datainputstream.close();
            bytearrayinputstream.close();
            // getRecord copies records 2 to 4 into the existing seenFlags, markerX and markerY
            // arrays.
            recordstore.getRecord(2, seenFlags, 0);
            recordstore.getRecord(3, markerX, 0);
            recordstore.getRecord(4, markerY, 0);
            recordstore.closeRecordStore();
            return true;
        } catch(Exception exception) {
            // Fields read before a failure keep their new values.
            exception.printStackTrace();
        }
        try {
            if(recordstore != null) {
                recordstore.closeRecordStore();
            }
        } catch(Exception exception1) {
            return false;
        }
        return false;
    }

    /**
     * Unpacks 4-bit pixels, two per byte, low nibble first, so width is consumed in pairs. Nibble
     * 0 is transparent (0), and n maps to palette[n + bank]. loadSpritePixels passes usePaletteA
     * false. alt is the alternate-copy index or -1 for none; copies 1..6 use bank 0xf0 and the
     * rest 0xa0.
     */
    private final void decodeSprite(InputStream inputstream, int width, int height, int bank, short pixels[], int offset, boolean usePaletteA, int alt)
        throws IOException {
        short palette[] = usePaletteA ? paletteA : paletteB;
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col += 2) {
                int pair;
                // Example: byte 0x31 sets col to palette[1 + bank] and col + 1 to palette[3 +
                // bank].
                if(((pair = inputstream.read() & 0xff) & 0xf) > 0) {
                    pixels[offset + (row * width) + col] = palette[(pair & 0xf) + bank];
                    if(alt != -1) {
                        if(alt < 7) {
                            altSprites[alt][offset + (row * width) + col] = palette[(pair & 0xf) + 0xf0];
                        } else {
                            altSprites[alt][offset + (row * width) + col] = palette[(pair & 0xf) + 0xa0];
                        }
                    }
                } else {
                    pixels[offset + (row * width) + col] = 0;
                    if(alt != -1) {
                        altSprites[alt][offset + (row * width) + col] = 0;
                    }
                }
                if((pair >> 4 & 0xf) > 0) {
                    pixels[(offset + (row * width) + col) + 1] = palette[(pair >> 4 & 0xf) + bank];
                    if(alt != -1) {
                        if(alt < 7) {
                            altSprites[alt][(offset + (row * width) + col) + 1] = palette[(pair >> 4 & 0xf) + 0xf0];
                        } else {
                            altSprites[alt][(offset + (row * width) + col) + 1] = palette[(pair >> 4 & 0xf) + 0xa0];
                        }
                    }
                } else {
                    pixels[(offset + (row * width) + col) + 1] = 0;
                    if(alt != -1) {
                        altSprites[alt][(offset + (row * width) + col) + 1] = 0;
                    }
                }
            }

        }

    }

    private final void loadTileImages(InputStream inputstream, short slots)
        throws IOException {
        // Walks image ids 1 to tileCount and loads each one that has a slot into that slot.
        for(int i = 1; i < tileCount + 1; i++) {
            for(int j = 0; j < slots; j++) {
                if(slotImageIds[j] == i) {
                    tileImages[j] = Image.createImage("/" + ((sceneCount * 2) - 1 + i));
                    break;
                }
            }
            showLoadProgress(3 + (i >> 1));
        }
    }

    public final void readPalette(InputStream inputstream, short palette[])
        throws IOException {
        for(int i = 0; i < 256; i++) {
            // Two bytes, low byte first, with the top nibble forced to 0xf for full alpha. Bytes
            // 0x34 and 0x12 give 0xf234.
            palette[i] = (short) ((inputstream.read() & 0xff) | (inputstream.read() << 8 & 0xff00) | 0xf000);
        }

    }

    /**
     * Loads the sprite list of the scene into slots 1 onward, after the player. Each record holds
     * id (short), type, x, y, aiMode, moveMinX, moveMinY, moveRange, homeRow, frame set and linked id
     * (short). On failure the sprites read so far remain.
     */
    private final void loadSceneSprites(int scene) {
        spriteCount = 1;
        pushableCount = 0;
        bridgeCount = 0;
        blockerCount = 0;
        try {
            InputStream inputstream = openResource("/" + (sceneCount + scene));
            System.out.println(sceneCount + "debg " + scene);
            byte listed;
            // At most 16 records are read, and loading also stops once all 16 slots are full.
            byte count = (byte) ((listed = (byte) inputstream.read()) >= 16 ? 16 : listed);
            for(int j = 0; j < count && spriteCount < 16; j++) {
                spriteIds[spriteCount] = readShort(inputstream);
                spriteType[spriteCount] = (byte) inputstream.read();
                if(spriteType[spriteCount] == 1) {
                    // Types 1 and 24 turn into 30 and 31 at random, more often in later scenes.
                    // (0..31) - 4 <= scene holds scene + 5 times in 32, e.g. 5/32 in scene 0 and always
                    // from scene 27.
                    if(((random.nextInt() & 0x1f) - 4) <= scene) {
                        spriteType[spriteCount] = 30;
                    }
                } else if(spriteType[spriteCount] == 24 && ((random.nextInt() & 0x1f) - 4) <= scene) {
                    spriteType[spriteCount] = 31;
                }
                // Placing the sprite sets movedFlags. Its screen position follows from the camera
                // that loadScene has already placed.
                setSpritePosition(spriteCount, (byte) inputstream.read(), (byte) inputstream.read());
                updateSpriteScreen(spriteCount);
                aiMode[spriteCount] = (byte) inputstream.read();
                moveMinX[spriteCount] = (byte) inputstream.read();
                moveMinY[spriteCount] = (byte) inputstream.read();
                moveRange[spriteCount] = (byte) inputstream.read();
                homeRow[spriteCount] = (byte) inputstream.read();
                setSpriteFrameSet(spriteCount, (byte) inputstream.read());
                linkIds[spriteCount] = readShort(inputstream);
                setActive(spriteCount, true);
                drawOrder[spriteCount] = spriteCount;
                switch(spriteType[spriteCount]) {
                    default:
                        break;

                    case 27:
                    case 28:
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        // Switch-like types copy the flag of the sprite they link to, then show
                        // their toggled facing when the flag is 1. This is how saved puzzle state
                        // is restored.
                        if(linkIds[spriteCount] != -1) {
                            setFlagValue(spriteCount, getFlag(linkIds[spriteCount]));
                        }
                        if(getFlagValue(spriteCount) == 1) {
                            toggleSprite(spriteCount);
                        }
                        if(spriteType[spriteCount] == 14) {
                            bridgeIds[bridgeCount] = spriteCount;
                            bridgeCount++;
                            break;
                        }
                        if(spriteType[spriteCount] == 2 || spriteType[spriteCount] == 6) {
                            // Example: a wait of 3 with a 4-frame set becomes 12 ticks.
                            moveMinX[spriteCount] *= getFrames(spriteCount).length;
                            moveMinY[spriteCount] *= getFrames(spriteCount).length;
                            break;
                        }
                        if(isBlockerType(spriteCount)) {
                            blockerIds[blockerCount] = spriteCount;
                            blockerCount++;
                        }
                        break;

                    case 25:
                    case 24:
                    case 23:
                    case 22:
                    case 21:
                    case 20:
                    case 13:
                    case 12:
                    case 1:
                    case 30:
                    case 31:
                        // already collected: the slot is reused for the next sprite
                        if(getFlagValue(spriteCount) != 0) {
                            continue;
                        }
                        break;

                    case 3:
                    case 4:
                        pushableIds[pushableCount] = spriteCount;
                        pushableCount++;
                        // A block whose flag holds a pressure plate id starts on that plate's
                        // tile.
                        if(getFlagValue(spriteCount) != 0) {
                            for(byte other = 1; other < spriteCount; other++) {
                                if(getFlagValue(spriteCount) == spriteIds[other]) {
                                    setSpritePosition(spriteCount, tileXs[other], tileYs[other]);
                                    break;
                                }
                            }

                        }
                        break;
                }
                spriteCount++;
            }

            inputstream.close();
        } catch(Exception exception1) {
            return;
        }
    }

    /**
     * Moves the overview map's scroll point by the held direction key.
     */
    private final void handleScroll() {
        setOrigin(scrollX, scrollY);
        setIsoQuad(0, 0, mapMaxX, mapMaxY);
        // Each direction moves the scroll point one tile, clamped to 0..mapMaxX or 0..mapMaxY. A
        // move is refused when one of the two named world corners lies exactly on the given screen
        // point, since inRect with zero size is a point test.
        switch(keyAction) {
            default:
                return;

            case 1:
                if(!inRect(quadPolyX[2], quadPolyY[2], 104, 0, 0, 0) && !inRect(quadPolyX[1], quadPolyY[1], 104, 0, 0, 0)) {
                    scrollX++;
                    if(scrollX > mapMaxX) {
                        scrollX = mapMaxX;
                        break;
                    }
                }
                break;

            case 2:
                if(!inRect(quadPolyX[0], quadPolyY[0], 104, 84, 0, 0) && !inRect(quadPolyX[3], quadPolyY[3], 104, 84, 0, 0)) {
                    scrollX--;
                    if(scrollX < 0) {
                        scrollX = 0;
                        break;
                    }
                }
                break;

            case 3:
                if(!inRect(quadPolyX[0], quadPolyY[0], 104, 84, 0, 0) && !inRect(quadPolyX[1], quadPolyY[1], 104, 84, 0, 0)) {
                    scrollY--;
                    if(scrollY < 0) {
                        scrollY = 0;
                        break;
                    }
                }
                break;

            case 4:
                if(!inRect(quadPolyX[3], quadPolyY[3], 104, 84, 0, 0) && !inRect(quadPolyX[2], quadPolyY[2], 104, 84, 0, 0)) {
                    scrollY++;
                    if(scrollY > mapMaxY) {
                        scrollY = mapMaxY;
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Moves the camera by dx * 6 and dy * 3 px, so four calls make one 24 by 12 tile step. The
     * target follows the camera, so animateCamera stays idle.
     */
    private final void moveCamera(byte dx, byte dy) {
        cameraX += dx * 6;
        cameraTargetX = cameraX;
        cameraY += dy * 3;
        cameraTargetY = cameraY;
    }

    private final void setWalkingFacing(byte sprite, byte dir) {
        switch(dir) {
            default:
                break;

            case 4:
                dir = 0;
                break;

            case 5:
                dir = 1;
                break;

            case 6:
                dir = 2;
                break;

            case 7:
                dir = 3;
                break;
        }
        setSpriteFrameSet(sprite, dir);
    }

    private final void animateCamera() {
        // Moves scrollSpeed px per axis and stops on the target. For a target 40 px away: 16, 32,
        // then 40.
        if(cameraX < cameraTargetX) {
            cameraX += scrollSpeed;
            if(cameraX > cameraTargetX) {
                cameraX = cameraTargetX;
            }
        } else if(cameraX > cameraTargetX) {
            cameraX -= scrollSpeed;
            if(cameraX < cameraTargetX) {
                cameraX = cameraTargetX;
            }
        }
        if(cameraY < cameraTargetY) {
            cameraY += scrollSpeed;
            if(cameraY > cameraTargetY) {
                cameraY = cameraTargetY;
            }
        } else if(cameraY > cameraTargetY) {
            cameraY -= scrollSpeed;
            if(cameraY < cameraTargetY) {
                cameraY = cameraTargetY;
            }
        }
        // Every sprite's screen position follows the camera.
        for(byte sprite = 0; sprite < spriteCount; sprite++) {
            updateSpriteScreen(sprite);
        }

    }

    private final void stopSounds() {
        try {
            for(int i = 0; i < sounds.length; i++) {
                // A player that failed to load stays null.
                if(sounds[i] != null && sounds[i].getState() == Player.STARTED) {
                    sounds[i].stop();
                }
            }

        } catch(MediaException mediaexception) {
            return;
        }
    }

    private final boolean isPitTile(byte x, byte y) {
        short tile;
        // Tiles 13 to 18 are pit tiles.
        if((tile = tileAt(y, x)) != 13 && tile != 14 && tile != 15 && tile != 16 && tile != 17 && tile != 18) {
            return false;
        } else {
            return true;
        }
    }

    private final boolean inRect(int px, int py, int x, int y, int width, int height) {
        // Edges are inclusive, so a zero size makes this a point test.
        return px >= x && py >= y && px <= x + width && py <= y + height;
    }

    /**
     * One tick of the game, called from run through repaint. It dispatches on state and then
     * consumes the tick's input at the end.
     */
    protected final synchronized void paint(Graphics g) {
        // Drawing objects are taken from this call's Graphics.
        g.setFont(font);
        graphics = g;
        directGfx = DirectUtils.getDirectGraphics(graphics);
        // lastKey is this tick's one-shot action.
        if(pressedKey != 0) {
            lastKey = pressedKey;
        }
        // Loading screen: the bar grows 1 px per percent, and its green grows with progress (100
        // gives 15 << 10).
        if(loading) {
            System.out.println("proc: " + progress);
            if(progress > 100) {
                progress = 100;
            }
            fillScreen(0);
            graphics.setColor(0xb00000);
            graphics.drawRoundRect(36, 200, 104, 6, 4, 4);
            String s = "读取中…";
            graphics.drawString(s, 176 - font.stringWidth(s) >> 1, 95, 0);
            graphics.setColor(progress / 10 + 5 << 10);
            graphics.fillRect(38, 202, progress, 3);
            String s1 = progress + "%";
            graphics.drawString(s1, 176 - font.stringWidth(s1) >> 1, 180 + 3, 0);
            lastKey = 0;
            pressedKey = 0;
            if(keyPending) {
                keyAction = 0;
                keyPending = false;
            }
            return;
        }
        switch(state) {
            default:
                break;

            // Each splash screen is drawn once, and after 8 ticks the next one starts. The step to
            // state 4 loads the title images.
            case 1:
            case 2:
            case 3:
                if(redrawPending) {
                    drawSplash();
                    redrawPending = false;
                } else if(frameCounter == 8 && state < 4) {
                    redrawPending = true;
                    frameCounter = 0;
                    state++;
                    if(state == 4) {
                        loadTitleImages();
                    }
                }
                break;

            case 4:
                // 5 or select loads everything with state 7 on top, then opens the main menu over
                // the title, which the menu keeps drawing.
                if(lastKey == 7) {
                    System.gc();
                    pushState((byte) 7);
                    loadAssets();
                    popState();
                    pushState((byte) 5);
                    break;
                }
                drawTitleScreen();
                // Title music plays on the first tick.
                if(frameCounter == 1) {
                    playSound(0);
                }
                break;

            case 5:
                drawTitleScreen();
                drawMenu(0, 40, 176, 128, mainMenuItems, true);
                drawHudPart(okPanel);
                // okPanel[2] (action 5) is the left soft key; 7 is the 5 key or select.
                if(lastKey != okPanel[2] && lastKey != 7) {
                    // Up and down wrap over 0 to 5, and item 1 is skipped when no save exists.
                    // Example: without a save, down from 0 goes to 1 and on to 2.
                    if(lastKey == 1) {
                        menuCursor--;
                        if(!recordExists && menuCursor == 1) {
                            menuCursor--;
                            break;
                        }
                        if(menuCursor < 0) {
                            menuCursor = 5;
                        }
                        break;
                    }
                    if(lastKey == 2) {
                        menuCursor++;
                        if(!recordExists && menuCursor == 1) {
                            menuCursor++;
                            break;
                        }
                        if(menuCursor == 6) {
                            menuCursor = 0;
                        }
                    }
                    break;
                }
                switch(menuCursor) {
                    default:
                        break;

                    // New game: reset the state, stand the player, load the start scene under
                    // state 7, fill energy, then start play with the intro dialog on top.
                    case 0:
                        pushState((byte) 7);
                        resetGameState();
                        setSpriteFrameSet((byte) 0, (byte) 5);
                        System.out.println("starting setStage()");
                        loadScene(startSceneId, startX, startY);
                        System.out.println("setStage() ok!");
                        setActive(0, true);
                        adjustEnergy(16);
                        popState();
                        pushState((byte) 6);
                        showDialog(6, -1, true);
                        break;

                    // Load game: restore the save, then load the saved scene at the saved tile and
                    // facing.
                    case 1:
                        if(recordExists) {
                            loadSavedGame();
                            pushState((byte) 7);
                            setSpriteFrameSet((byte) 0, facing[0]);
                            loadScene(selectedSprite, tileXs[0], tileYs[0]);
                            setActive(0, true);
                            popState();
                            pushState((byte) 6);
                        }
                        break;

                    case 2:
                        // The options cursor starts on the current sound choice.
                        if(soundOn) {
                            menuCursor = 0;
                        } else {
                            menuCursor = 1;
                        }
                        pushState((byte) 18);
                        break;

                    case 3:
                        showDialog(keysSwitched ? 9 : 2, -1, true);
                        break;

                    case 4:
                        showDialog(3, -1, true);
                        break;

                    // Ends run's loop, which then exits the application.
                    case 5:
                        running = false;
                        break;
                }
                break;

            case 6:
                // # opens the map at the current scene.
                if(lastKey == 9) {
                    scrollX = sceneX[selectedSprite];
                    scrollY = sceneY[selectedSprite];
                    pushState((byte) 9);
                    break;
                }
                // * saves only while the player is standing; otherwise the tick continues as
                // usual.
                if(lastKey == 8) {
                    if(isPlayerIdle()) {
                        saveGame();
                        showDialog(0, noticeTicks, false);
                        break;
                    }
                } else if(lastKey == menuPanel[2] && isPlayerIdle()) {
                    redrawPending = true;
                    pushState((byte) 14);
                    break;
                }
                // Game logic runs only once the camera has settled; until then the camera catches
                // up 16 px per tick.
                if(cameraX == cameraTargetX && cameraY == cameraTargetY) {
                    long start = System.currentTimeMillis();
                    handlePlayerMove();
                    updateTime = System.currentTimeMillis() - start;
                    updateSprites();
                } else {
                    scrollSpeed = 16;
                    animateCamera();
                }
                renderFrame();
                drawHudPart(menuPanel);
                break;

            case 9:
                // The map is drawn over the current game frame. State 9 runs no game logic.
                renderFrame();
                drawHudPart(zoomPanel);
                drawHudPart(backPanel);
                updateTileSize();
                setOrigin(scrollX, scrollY);
                drawMap();
                if(lastKey != 9 && lastKey != backPanel[2]) {
                    // The zoom soft key cycles the zoom through 1, 2 and 3.
                    if(lastKey == zoomPanel[2]) {
                        mapZoom++;
                        if(mapZoom > 3) {
                            mapZoom = 1;
                        }
                        break;
                    }
                    // Held direction keys keep scrolling on every tick.
                    if(keyAction >= 1 && keyAction <= 4) {
                        handleScroll();
                    }
                    break;
                }
                // # or back closes the map.
                redrawPending = true;
                popState();
                break;

            case 10:
                // Replays toggles queued by toggleLinked, last queued first, five ticks each. At 5n-2
                // the camera moves to queued sprite n; at 5n-4 it toggles and n drops. At 0 the
                // camera returns to the player, and once it arrives the state pops. Example n = 2:
                // centre at 8, toggle at 6, centre at 3, toggle at 1, back at 0. Ticks while the
                // camera moves don't count.
                if(cameraX == cameraTargetX && cameraY == cameraTargetY) {
                    if(pendingReset) {
                        pendingReset = false;
                        replayCount = 0;
                        popState();
                        break;
                    }
                    updateSprites();
                    replayTicks--;
                    if(replayTicks == replayCount * 5 - 2) {
                        centerCameraOn(replayQueue[replayCount - 1]);
                    } else if(replayTicks == replayCount * 5 - 4) {
                        toggleSprite(replayQueue[replayCount - 1]);
                        toggleFlagValue(replayQueue[replayCount - 1]);
                        replayCount--;
                    } else if(replayTicks == 0) {
                        centerCameraOn((byte) 0);
                        pendingReset = true;
                    }
                } else {
                    scrollSpeed = 16;
                    animateCamera();
                }
                renderFrame();
                break;

            case 11:
                {
                    // The game keeps running so the death set can play out. The text starts 5 px
                    // lower per frame still to come and rises as the frames advance.
                    handlePlayerMove();
                    updateSprites();
                    renderFrame();
                    drawShadow();
                    graphics.setColor(0xffcd30);
                    byte frame = animFrameIndex[0];
                    byte lastFrame = (byte) (getFrames((byte) 0).length - 1);
                    graphics.drawString("游戏 结束", 176 - font.stringWidth("游戏 结束") >> 1, (208 - font.getHeight() >> 1) + ((lastFrame - frame) * 5), 0);
                    drawHudPart(backPanel);
                    // Back unwinds the stack to the main menu.
                    if(lastKey == backPanel[2]) {
                        waitForState(5);
                    }
                    break;
                }

            case 13:
                // OK or 5 closes the dialog at once.
                if(lastKey == okPanel[2] || lastKey == 7) {
                    dialogTimer = 0;
                }
                if(dialogTimer > 0) {
                    dialogTimer--;
                } else {
                    // A timed dialog closes when its count reaches 0.
                    if(dialogTimer == 0) {
                        System.gc();
                        popState();
                        break;
                    }
                    if(dialogTimer == -1) {
                        if(!textAnimating) {
                            // Scrolling is possible only when no move is under way. Up works while
                            // the box top is above y 46, down while its bottom is below 162. Steps
                            // are 17 px, or 6 px at either end. Example: top 46 and height 200:
                            // down moves to 40, a second down to 23.
                            if(lastKey == 1) {
                                if(dialogY < 46) {
                                    if(dialogY + dialogHeight == 162) {
                                        dialogTargetY = dialogY + 6;
                                    } else if(dialogY == 40) {
                                        dialogTargetY = dialogY + 6;
                                    } else {
                                        dialogTargetY = dialogY + 17;
                                    }
                                    dialogSpeed = 23;
                                    textAnimating = true;
                                }
                            } else if(lastKey == 2 && dialogY + dialogHeight > 162) {
                                if(dialogY == 46) {
                                    dialogTargetY = dialogY - 6;
                                } else if(dialogY + dialogHeight == 168) {
                                    dialogTargetY = dialogY - 6;
                                } else {
                                    dialogTargetY = dialogY - 17;
                                }
                                dialogSpeed = -23;
                                textAnimating = true;
                            }
                        }
                        if(textAnimating) {
                            // A speed of 23 exceeds every step, so each scroll lands on its target
                            // in one tick.
                            dialogY += dialogSpeed;
                            if(dialogSpeed >= 0 && dialogY >= dialogTargetY) {
                                dialogY = dialogTargetY;
                            } else if(dialogSpeed <= 0 && dialogY <= dialogTargetY) {
                                dialogY = dialogTargetY;
                            }
                        }
                    }
                }
                // The dialog is drawn only while it moves or has just opened.
                if(textAnimating) {
                    drawDialog();
                    drawBackground(false);
                    drawHudPart(okPanel);
                    if(dialogY < 46) {
                        drawArrowDown();
                    }
                    if(dialogY + dialogHeight > 162) {
                        drawArrowUp();
                    }
                    if(dialogY == dialogTargetY) {
                        textAnimating = false;
                    }
                }
                break;

            case 14:
                // Pause menu, drawn over the dimmed game frame.
                renderFrame();
                drawShadow();
                drawHudPart(okPanel);
                drawHudPart(backPanel);
                drawMenu(0, 40, 176, 128, pauseMenuItems, true);
                // OK runs the selected item, back resumes play, and up and down wrap over 0 to 5.
                if(lastKey == okPanel[2]) {
                    switch(menuCursor) {
                        default:
                            break;

                        case 0:
                            scrollX = sceneX[selectedSprite];
                            scrollY = sceneY[selectedSprite];
                            pushState((byte) 9);
                            break;

                        case 1:
                            saveGame();
                            redrawPending = true;
                            showDialog(0, noticeTicks, false);
                            break;

                        case 2:
                            if(soundOn) {
                                menuCursor = 0;
                            } else {
                                menuCursor = 1;
                            }
                            pushState((byte) 18);
                            break;

                        case 3:
                            redrawPending = true;
                            showDialog(keysSwitched ? 9 : 2, -1, true);
                            break;

                        case 4:
                            redrawPending = true;
                            showDialog(3, -1, true);
                            break;

                        // Exit unwinds the stack to the main menu.
                        case 5:
                            waitForState(5);
                            break;
                    }
                } else if(lastKey == backPanel[2]) {
                    popState();
                } else if(lastKey == 1) {
                    if(--menuCursor < 0) {
                        menuCursor = 5;
                    }
                } else if(lastKey == 2 && ++menuCursor == 6) {
                    menuCursor = 0;
                }
                break;

            // Ending: state 16 goes under the end dialog, so closing the dialog leads on to the
            // main menu.
            case 15:
                pushState((byte) 16);
                renderFrame();
                playSound(3);
                showDialog(4, -1, false);
                break;

            case 16:
                waitForState(5);
                break;

            case 18:
                drawMenu(0, 68, 176, 72, optionItems, true);
                drawHudPart(okPanel);
                drawHudPart(backPanel);
                // OK on item 0 or 1 sets the sound; OK on item 2 switches the key layout and shows
                // it. Back just closes the menu.
                if(lastKey == okPanel[2] || lastKey == backPanel[2]) {
                    if(lastKey == okPanel[2]) {
                        if(menuCursor == 0) {
                            soundOn = true;
                            popState();
                        } else if(menuCursor == 1) {
                            soundOn = false;
                            stopSounds();
                            popState();
                        } else if(menuCursor == 2) {
                            // keysSwitched rotates the direction keys in play and shows the matching
                            // layout text (8 or 7).
                            keysSwitched = !keysSwitched;
                            int textIndex = keysSwitched ? 8 : 7;
                            popState();
                            showDialog(textIndex, -1, true);
                        }
                    } else {
                        popState();
                    }
                    // The cursor returns to the options entry of the menu below.
                    if(state == 5) {
                        menuCursor = 2;
                    } else if(state == 14) {
                        redrawPending = true;
                        menuCursor = 2;
                    }
                } else if(lastKey == 1) {
                    if(--menuCursor < 0) {
                        menuCursor = 2;
                    }
                } else if(lastKey == 2 && ++menuCursor > 2) {
                    menuCursor = 0;
                }
                break;
        }
        // This tick's input is spent. A released key's held action is cleared here.
        lastKey = 0;
        pressedKey = 0;
        if(keyPending) {
            keyAction = 0;
            keyPending = false;
        }
    }

    public final void playSound(int index) {
        // Plays only while sound is on and the player loaded.
        if(soundOn && sounds[index] != null) {
            try {
                sounds[index].start();
            } catch(MediaException mediaexception) {
                mediaexception.printStackTrace();
            }
        }
    }

    /**
     * type is the touching sprite's type. Pickups hide the sprite and set its persistent flag so
     * it isn't loaded again. 20..22 carry items 1..3 (flag 2), and 26 carries the last item, which
     * starts the ending.
     */
    private final void touchSprite(byte sprite, byte type) {
        switch(type) {
            default:
                break;

            // Enemies and hazards cost one point; types 30 and 31 cost two.
            case 1:
            case 5:
            case 6:
            case 25:
            case 29:
                adjustEnergy(-1);
                break;

            case 2:
            case 10:
                // No damage while the player is in a long jump or shares its tile with a block.
                if(isPlayerInLongJump()) {
                    break;
                }
                int onBlock = 0;
                for(int j = 0; j < pushableCount; j++) {
                    if(samePosition(tileXs[0], tileYs[0], tileXs[pushableIds[j]], tileYs[pushableIds[j]])) {
                        onBlock = 1;
                        break;
                    }
                }

                if(onBlock == 0) {
                    adjustEnergy(-1);
                }
                break;

            case 11:
            case 24:
                if(!isPlayerInLongJump()) {
                    adjustEnergy(-1);
                }
                break;

            case 12:
                adjustEnergy(3);
                setActive(sprite, false);
                setFlagValue(sprite, 1);
                playSound(2);
                break;

            // Collectibles hide themselves and keep a flag, so they do not return on the next
            // load.
            case 13:
                addScore(20);
                setActive(sprite, false);
                setFlagValue(sprite, 1);
                playSound(2);
                break;

            // Carried items set both their own flag and their HUD slot to 2. The HUD draws the
            // slot, and an item holder consumes the item.
            case 20:
            case 21:
            case 22:
                setActive(sprite, false);
                setFlagValue(sprite, 2);
                if(type == 20) {
                    flagValues[1] = 2;
                } else if(type == 21) {
                    flagValues[2] = 2;
                } else if(type == 22) {
                    flagValues[3] = 2;
                }
                playSound(2);
                break;

            case 23:
                adjustEnergy(6);
                setActive(sprite, false);
                setFlagValue(sprite, 1);
                playSound(2);
                break;

            // The last item also starts the ending, with state 15 under the dialog.
            case 26:
                setActive(sprite, false);
                setFlagValue(sprite, 2);
                flagValues[4] = 2;
                pushState((byte) 15);
                showDialog(5, -1, true);
                playSound(2);
                break;

            case 30:
                adjustEnergy(-2);
                break;

            case 31:
                if(!isPlayerInLongJump()) {
                    adjustEnergy(-2);
                }
                break;
        }
    }

    public final void popState() {
        // Must pair with an earlier pushState.
        state = stateStack[--stackTop];
    }

    /**
     * target must already be somewhere on the stack.
     */
    private final void waitForState(int target) {
        while(state != target) {
            popState();
        }
    }

    /**
     * Push from idle facing 4..7. A block in front must be at exactly the player's level, and the
     * tile beyond must have cost 0 or less. Then every block there at or above the player's level
     * takes that block's aiMode and faces the push direction, and push facing 8..11 is returned.
     * Otherwise the facing comes back unchanged.
     */
    private final byte choosePush(byte dir) {
        byte x = tileXs[0];
        byte y = tileYs[0];
        byte farX = x;
        byte farY = y;
        byte push = dir;
        switch(dir) {
            default:
                break;

            case 4:
                y--;
                farY -= 2;
                push = 8;
                break;

            case 5:
                x--;
                farX -= 2;
                push = 9;
                break;

            case 6:
                x++;
                farX += 2;
                push = 10;
                break;

            case 7:
                y++;
                farY += 2;
                push = 11;
                break;
        }
        // -1 means no push: either no block stands level with the player, or a block in front
        // cannot move.
        byte mode = -1;
        for(int i = 0; i < pushableCount; i++) {
            // Example: player at rank 3 on a height-2 tile, and a block at rank 3 ahead on height
            // 2. The ranks are equal, so the block's mode is taken; a block stacked above it (rank
            // 5) moves along.
            if(rank[0] <= rank[pushableIds[i]] && samePosition(x, y, tileXs[pushableIds[i]], tileYs[pushableIds[i]])) {
                if(computeMoveCost(pushableIds[i], farX, farY, false) > 0) {
                    mode = -1;
                    break;
                }
                if(rank[0] == rank[pushableIds[i]]) {
                    mode = aiMode[pushableIds[i]];
                }
            }
        }

        if(mode != -1) {
            for(int j = 0; j < pushableCount; j++) {
                if(rank[0] <= rank[pushableIds[j]] && samePosition(x, y, tileXs[pushableIds[j]], tileYs[pushableIds[j]])) {
                    aiMode[pushableIds[j]] = mode;
                    setWalkingFacing(pushableIds[j], dir);
                }
            }

        } else {
            push = dir;
        }
        return push;
    }

    public final void pushState(byte next) {
        stateStack[stackTop] = state;
        state = next;
        stackTop++;
    }

    /**
     * Toggles the sprite and every sprite linked to its id. With replay, the linked ones are
     * queued for the animated replay in state 10 instead. Returns true when that replay starts.
     */
    private final boolean toggleLinked(byte sprite, boolean replay) {
        // The triggering sprite toggles at once.
        toggleSprite(sprite);
        toggleFlagValue(sprite);
        for(byte other = 1; other < spriteCount; other++) {
            if(isLinked(other, sprite)) {
                if(replay) {
                    replayQueue[replayCount] = other;
                    replayCount++;
                } else {
                    toggleSprite(other);
                    toggleFlagValue(other);
                }
            }
        }

        if(replay && replayCount > 0) {
            // Five ticks per queued sprite, e.g. two sprites give 10.
            replayTicks = (byte) (5 * replayCount);
            pushState((byte) 10);
            return true;
        } else {
            return false;
        }
    }

    static final short readShort(InputStream inputstream)
        throws IOException {
        // Big-endian: bytes 0x01 and 0x02 give 258.
        return (short) (inputstream.read() << 8 & 0xff00 | inputstream.read() & 255);
    }

    private final void collectMarkers() {
        // Scans the loaded map for exit tiles and stores their map-wide positions. It runs once
        // per scene, on the first visit.
        for(int i = 0; i < mapTileCount; i++) {
            short tile = toUnsigned(mapTiles[i]);
            if(isPortalA(tile) || isPortalB(tile) || isPortalC(tile) || isPortalD(tile) || isPortalE(tile) || isPortalF(tile)) {
                markerY[markerCount] = (byte) (sceneY[selectedSprite] + i / mapCols);
                markerX[markerCount] = (byte) (sceneX[selectedSprite] + i % mapCols);
                markerCount++;
            }
        }

    }

    /**
     * For respawning sprites, (moveMinX, moveMinY) and (moveRange, homeRow) serve as two spawn
     * points: directions 2 and 3 use the first, 0 and 1 the second. The sprite first stays hidden
     * for slot * 4 ticks (slot 3 gives 12), and again if the spawn tile is blocked.
     */
    private final void respawn(byte sprite, byte dir) {
        if(cooldown[sprite] != 0) {
            setVisible(sprite, false);
            cooldown[sprite]--;
            return;
        }
        cooldown[sprite] = (byte) (sprite << 2);
        if(dir != 2 && dir != 3) {
            if(dir == 1 || dir == 0) {
                setSpritePosition(sprite, moveRange[sprite], homeRow[sprite]);
            }
        } else {
            setSpritePosition(sprite, moveMinX[sprite], moveMinY[sprite]);
        }
        if(computeMoveCost(sprite, tileXs[sprite], tileYs[sprite], false) > 0) {
            setVisible(sprite, false);
            return;
        }
        updateSpriteScreen(sprite);
    }

    private final void resetArrays() {
        // Marks every image id unassigned before loadScene hands out slots.
        for(int i = 0; i < tileSlot.length; i++) {
            tileSlot[i] = -1;
        }

        for(int j = 0; j < cooldown.length; j++) {
            cooldown[j] = 0;
        }

    }

    /**
     * Game loop thread. It ticks until the main menu's exit clears running.
     */
    public final void run() {
        while(running) {
            // One tick: count it, repaint synchronously, then yield until 150 ms have passed since
            // the tick began.
            frameCounter++;
            long start = System.currentTimeMillis();
            repaint();
            renderTime = System.currentTimeMillis() - start;
            serviceRepaints();
            while(System.currentTimeMillis() - start < 150L) {
                Thread.yield();
            }
        }
        DetonatorAPP.exitApp();
    }

    /**
     * Writes settings, position, stats and all flags to record 1, and visited scenes and markers
     * to records 2 to 4.
     */
    private final void saveGame() {
        RecordStore recordstore = null;
        try {
            // A new store numbers records 1 to 4 in the order they are added, matching the ids
            // used by setRecord later.
            if(recordExists) {
                recordstore = RecordStore.openRecordStore("iso_wow", false);
            } else {
                recordstore = RecordStore.openRecordStore("iso_wow", true);
            }
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // This layout is read back by loadSettings and loadSavedGame.
            dataoutputstream.writeBoolean(keysSwitched);
            dataoutputstream.writeBoolean(soundOn);
            dataoutputstream.writeByte(selectedSprite);
            dataoutputstream.writeByte(tileXs[0]);
            dataoutputstream.writeByte(tileYs[0]);
            dataoutputstream.writeByte(getFacing((byte) 0));
            dataoutputstream.writeInt(energy);
            dataoutputstream.writeInt(score);
            dataoutputstream.writeByte(markerCount);
            dataoutputstream.writeByte(mapZoom);
            for(int i = 0; i < flagValues.length; i++) {
                dataoutputstream.writeShort(flagValues[i]);
            }

            if(!recordExists) {
                recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            } else {
                recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            }
            dataoutputstream.close();
            bytearrayoutputstream.close();
            if(!recordExists) {
                recordstore.addRecord(seenFlags, 0, seenFlags.length);
                recordstore.addRecord(markerX, 0, markerX.length);
                recordstore.addRecord(markerY, 0, markerY.length);
            } else {
                recordstore.setRecord(2, seenFlags, 0, seenFlags.length);
                recordstore.setRecord(3, markerX, 0, markerX.length);
                recordstore.setRecord(4, markerY, 0, markerY.length);
            }
            recordstore.closeRecordStore();
            recordstore = null;
            // After the first save the records exist, so later saves overwrite them.
            recordExists = true;
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        try {
            if(recordstore != null) {
                recordstore.closeRecordStore();
            }
        } catch(Exception exception1) {
            return;
        }
    }

    /**
     * Finds the scene containing map-wide tile (x, y), lowest index first, and loads it with the
     * player at the matching local tile.
     */
    private final boolean enterSceneAt(int x, int y) {
        for(byte scene = 0; scene < sceneX.length; scene++) {
            short left = sceneX[scene];
            short top = sceneY[scene];
            if(x >= left && x < left + sceneWidths[scene] && y >= top && y < top + sceneHeights[scene]) {
                // Example: point (13, 4) in a scene at (10, 0) of size 6 by 5 gives local tile (3,
                // 4).
                int localX = x - sceneX[scene];
                int localY = y - sceneY[scene];
                // State 7 marks the load as in progress.
                pushState((byte) 7);
                loadScene(scene, (byte) localX, (byte) localY);
                popState();
                return true;
            }
        }

        return false;
    }

    /**
     * Also makes it visible (visibleFlags), which drawing and contact check.
     */
    private final void setActive(int sprite, boolean active) {
        activeFlags[sprite] = active;
        setVisible(sprite, active);
    }

    private final void setVisible(int sprite, boolean visible) {
        // Hides a sprite without deactivating it. respawn uses this so the sprite keeps updating
        // while hidden.
        visibleFlags[sprite] = visible;
    }

    private final void centerCameraOn(byte sprite) {
        // Used by the replay. The target tile goes where the player is normally drawn, and the
        // player's screen position follows.
        setCameraTarget(72, 120, tileXs[sprite], tileYs[sprite], true);
        updateSpriteScreen((byte) 0);
    }

    private final void toggleFlagValue(byte sprite) {
        // Any nonzero value, 2 included, goes to 0.
        if(getFlagValue(sprite) == 0) {
            setFlagValue(sprite, 1);
        } else {
            setFlagValue(sprite, 0);
        }
    }

    private final void setFlagValue(byte sprite, int value) {
        flagValues[spriteIds[sprite]] = (short) value;
    }

    /**
     * facing records the set index; set must exist in that type's frame table.
     */
    private final void setSpriteFrameSet(byte sprite, byte set) {
        currentFrames[sprite] = spriteFrames[spriteType[sprite]][set];
        animFrameIndex[sprite] = 0;
        facing[sprite] = set;
    }

    private final void setSpritePosition(byte sprite, byte x, byte y) {
        // Also marks the sprite as moved, for resetRanks.
        tileXs[sprite] = x;
        tileYs[sprite] = y;
        movedFlags[sprite] = true;
    }

    /**
     * Loads the scene with the player at local tile (x, y). Order matters. Map
     * bytes are scanned into image slots before the cache is rebuilt, and exits are collected on
     * the first visit. The player and camera are placed before the scene's sprites load, and ranks
     * are built last, once all positions are known.
     */
    private final void loadScene(byte scene, byte x, byte y) {
        System.gc();
        showLoadProgress(1);
        clearKeyAction();
        selectedSprite = scene;
        // The scene size fixes the grid that tileAt checks against.
        mapCols = sceneWidths[scene];
        mapRows = sceneHeights[scene];
        mapTileCount = (short) (mapCols * mapRows);
        try {
            short slots = 0;
            resetArrays();
            showLoadProgress(2);
            InputStream inputstream = openResource("/" + scene);
            int extra = 0;
            for(int j = 0; j < mapTileCount; j++) {
                mapTiles[j] = (byte) inputstream.read();
                short tile;
                // The first new image id gets slot 0, the next slot 1, and so on. Past 20 distinct
                // images the count stays at 19, so later ids share slot 19 and are counted in
                // extra.
                if((tile = toUnsigned(mapTiles[j])) != 0 && tileSlot[tileImageIds[tile]] == -1) {
                    if(slots == 20) {
                        extra++;
                        slots = 19;
                    }
                    tileSlot[tileImageIds[tile]] = slots;
                    slotImageIds[slots] = tileImageIds[tile];
                    slots++;
                }
            }

            showLoadProgress(3);
            if(extra != 0) {
                System.out.println("ERROR loading map" + scene + ", only" + 20 + " TILES permitted in a single Scene,you exceed:" + extra + " plus");
            }
            inputstream.close();
            inputstream = openResource("/t");
            clearImageCache();
            loadTileImages(inputstream, slots);
            inputstream.close();
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        showLoadProgress(97);
        System.out.println("load current scene's tile info ok!!");
        // Exit markers are added only on the first visit, so they are not recorded twice.
        if(seenFlags[scene] == 0) {
            collectMarkers();
            seenFlags[scene] = 1;
        }
        showLoadProgress(98);
        // The player is placed first and the camera snapped to it, then the scene's sprites are
        // loaded.
        setSpritePosition((byte) 0, x, y);
        drawOrder[0] = 0;
        setCameraTarget(72, 120, tileXs[0], tileYs[0], false);
        updateSpriteScreen((byte) 0);
        showLoadProgress(99);
        System.out.println("starting loadSprites()");
        loadSceneSprites(scene);
        showLoadProgress(100);
        System.out.println("load sprites ok.");
        // Ranks start fresh. updateRank with atLoad also sets lastRank and the type 5 heights.
        resetRanks(true);
        for(byte sprite = 0; sprite < spriteCount; sprite++) {
            updateRank(sprite, tileXs[sprite], tileYs[sprite], true);
        }

    }

    protected final void showNotify() {
        // State 19 was pushed before the prompt form opened; coming back removes it.
        if(state == 19) {
            popState();
        }
        keyAction = 0;
    }

    /**
     * Returns the opposite walking direction; with step it also moves the sprite one tile that
     * way.
     */
    private final byte reverseFacing(byte sprite, boolean step) {
        byte reverse;
        switch(reverse = getFacing(sprite)) {
            default:
                break;

            case 0:
            case 4:
                reverse = 3;
                if(step) {
                    tileYs[sprite]++;
                }
                break;

            case 1:
            case 5:
                reverse = 2;
                if(step) {
                    tileXs[sprite]++;
                }
                break;

            case 2:
            case 6:
                reverse = 1;
                if(step) {
                    tileXs[sprite]--;
                }
                break;

            case 3:
            case 7:
                reverse = 0;
                if(step) {
                    tileYs[sprite]--;
                }
                break;
        }
        return reverse;
    }

    private final byte toIdleFacing(byte dir) {
        // Walking sets 0 to 3 map to standing sets 4 to 7; other values pass through unchanged.
        switch(dir) {
            default:
                return dir;

            case 0:
                return 4;

            case 1:
                return 5;

            case 2:
                return 6;

            case 3:
                return 7;
        }
    }

    /**
     * Returns how many height levels the tile at (x, y) lies above the mover's own
     * level. 0 or less can be walked onto, 1 can only be jumped onto, and 127 means impassable.
     * Impassable covers off the map, a tile whose solid byte is 0, a type 7 sprite facing 4 or 7,
     * and a type 17..19 sprite facing 0 or 2. Movers of types 10 and 29 skip the block and sprite
     * checks. jumping is true only when planning a jump.
     */
    private final byte computeMoveCost(byte sprite, byte x, byte y, boolean jumping) {
        short tile;
        if((tile = tileAt(y, x)) == -1) {
            return 127;
        }
        byte blockLevels = 0;
        byte level = tileLevels[tile];
        byte own = rank[sprite];
        // Sprites other than the player lose the +1 that updateRank gives movers, so they
        // compare tile heights directly. The player keeps it: a player on a height-2 tile (rank 3)
        // gets 0 for a height-3 tile and 1 for height 4.
        if(isMover(sprite) && sprite != 0) {
            own--;
        }
        if(spriteType[sprite] != 10 && spriteType[sprite] != 29) {
            for(byte i = 0; i < pushableCount; i++) {
                if(isActive(pushableIds[i]) && samePosition(x, y, tileXs[pushableIds[i]], tileYs[pushableIds[i]])) {
                    // diff is the mover's level minus the block's tile level. A block held below a
                    // raised blocker (negative blockerUnder) adds two levels unless the mover is 4
                    // or more above it. Any other block adds two unless the mover is 4 or more
                    // below it.
                    int diff = own - (rank[pushableIds[i]] - 1);
                    if(blockerUnder[pushableIds[i]] < 0) {
                        if(diff < 4) {
                            blockLevels += 2;
                        }
                    } else if(diff > -4) {
                        blockLevels += 2;
                    }
                }
            }

            for(byte other = 0; other < spriteCount; other++) {
                if(samePosition(x, y, tileXs[other], tileYs[other])) {
                    if(isRaisedBlocker(other)) {
                        if(!jumping) {
                            int rise;
                            // A raised blocker (types 27/28) adds its moveRange to the tile. When
                            // walking, a rise of 2 or 3 blocks outright, and 1 or less
                            // lets the raised top be stood on. At 4 or more the plain tile height
                            // is used.
                            if((rise = level + moveRange[other] - (sprite != 0 ? own : own - 1)) > 1 && rise < 4) {
                                return 127;
                            }
                            if(rise <= 1) {
                                level += moveRange[other];
                            }
                        } else if(moveRange[other] - blockLevels - (sprite != 0 ? own : own - 1) <= 4) {
                            level += moveRange[other];
                        }
                    } else if(spriteType[other] == 7) {
                        byte otherFacing;
                        if((otherFacing = getFacing(other)) == 7 || otherFacing == 4) {
                            return 127;
                        }
                    } else {
                        byte otherFacing;
                        if((spriteType[other] == 17 || spriteType[other] == 18 || spriteType[other] == 19) && ((otherFacing = getFacing(other)) == 0 || otherFacing == 2)) {
                            return 127;
                        }
                    }
                }
            }
        }

        // Exit tiles are always open to the player.
        if(sprite == 0 && (isPortalA(tile) || isPortalB(tile) || isPortalC(tile) || isPortalD(tile) || isPortalE(tile) || isPortalF(tile))) {
            return 0;
        }
        if(tileSolid[tile] == 0)
            return 127;
        // Example: player at rank 3 on height 2, next tile at level 2 holding one block: 2 + 2 - 3
        // = 1, so the tile can only be jumped onto.
        return (byte) ((level + blockLevels) - own);
    }

    private final boolean samePosition(byte x1, byte y1, byte x2, byte y2) {
        return x1 == x2 && y1 == y2;
    }

    private final void translatePlayArea(int width, int height, int areaWidth, int areaHeight, boolean undo) {
        // Example: a 176 by 208 screen with a 176 by 128 area shifts drawing by (0, 40).
        if(width != areaWidth || height != areaHeight)
            if(undo)
                graphics.translate(-(width - areaWidth) >> 1, -(height - areaHeight) >> 1);
            else
                graphics.translate(width - areaWidth >> 1, height - areaHeight >> 1);
    }

    /**
     * Advances the player's current set by one frame. When the set ends, it handles death, pits,
     * exits and the key action to choose the next set.
     */
    private final void handlePlayerMove() {
        byte dir;
        byte next = dir = getFacing((byte) 0);
        int dx = 0;
        int dy = 0;
        byte toX = tileXs[0];
        byte toY = tileYs[0];
        // next becomes the idle facing (4..7) to fall back to, and toX/toY the tile the move
        // ends on. Facing 0 moves y-1, 1 x-1, 2 x+1, 3 y+1. Short jumps 17..20 move the same way;
        // long jumps 21..24 cover two tiles.
        switch(dir) {
            default:
                break;

            case 0:
            case 17:
                dx = -1;
                dy = 1;
                next = 4;
                toY--;
                break;

            case 1:
            case 18:
                dx = 1;
                dy = 1;
                next = 5;
                toX--;
                break;

            case 2:
            case 19:
                dx = -1;
                dy = -1;
                next = 6;
                toX++;
                break;

            case 3:
            case 20:
                dx = 1;
                dy = -1;
                next = 7;
                toY++;
                break;

            case 8:
            case 25:
                next = 4;
                break;

            case 9:
            case 26:
                next = 5;
                break;

            case 10:
                next = 6;
                break;

            case 11:
                next = 7;
                break;

            case 21:
                dx = -2;
                dy = 2;
                next = 4;
                toY--;
                break;

            case 22:
                dx = 2;
                dy = 2;
                next = 5;
                toX--;
                break;

            case 23:
                dx = -2;
                dy = -2;
                next = 6;
                toX++;
                break;

            case 24:
                dx = 2;
                dy = -2;
                next = 7;
                toY++;
                break;
        }
        // Each tick advances the set and scrolls the camera one step; the player stays drawn at
        // its fixed point.
        animFrameIndex[0]++;
        moveCamera((byte) dx, (byte) dy);
        if(animFrameIndex[0] < getFrames((byte) 0).length) {
            // A long jump moves one tile at frame 1 and another at frame 3.
            if(dir >= 21 && dir <= 24) {
                if(animFrameIndex[0] == 1 || animFrameIndex[0] == 3) {
                    setSpritePosition((byte) 0, toX, toY);
                }
                return;
            }
            // A walk or short jump moves at the middle frame, frame 2 of 4.
            if(animFrameIndex[0] == getFrames((byte) 0).length >> 1) {
                setSpritePosition((byte) 0, toX, toY);
            }
            return;
        }
        // Empty energy starts dying once: set 16, the game-over state and sound 1. Later ticks
        // hold the last frame.
        if(energy == 0) {
            if(dir != 16) {
                setSpriteFrameSet((byte) 0, (byte) 16);
                pushState((byte) 11);
                playSound(1);
                return;
            }
            animFrameIndex[0] = (byte) (getFrames((byte) 0).length - 1);
            return;
        }
        // A hazard tile taken by checkPit empties energy, and the death set starts next tick.
        if(checkPit((byte) 0, tileXs[0], tileYs[0])) {
            energy = 0;
            return;
        }
        // The finished set returns to standing. With no key this tick, the player stays.
        setSpriteFrameSet((byte) 0, next);
        if(keyAction == 0)
            return;
        byte x = tileXs[0];
        byte y = tileYs[0];
        currentTile = tileAt(y, x);
        byte idle = getFacing((byte) 0);
        if(isPortalA(currentTile) || isPortalB(currentTile) || isPortalC(currentTile) || isPortalD(currentTile) || isPortalE(currentTile) || isPortalF(currentTile)) {
            boolean flag = false;
            // Trial gate: in scene stageOrder[0], action stageOrder[1] on an exit without the
            // billing flag pushes state 19 and opens the prompt form. Exit tile 181 gets the first
            // message, other exits the second. showNotify pops state 19 on return.
            if(selectedSprite == stageOrder[0] && keyAction == stageOrder[1] && !billingFlags[0]) {
                flag = true;
            }
            if(flag) {
                pushState((byte) 19);
                if(currentTile == 181) {
                    PromptForm.open(null,
                            "亲爱的朋友，您玩的游戏是体验版，如果您对这款游戏有兴趣，请登陆百宝箱下载完全版本，谢谢您的支持。返回游戏后请按跳跃键继续。", Display.getDisplay(DetonatorAPP.instance), this).showPrompt();
                    return;
                }
                PromptForm.open(null,
                        "体验结束，如果您对这款游戏感兴趣，请登陆百宝箱下载完全版本，谢谢您的支持。", Display.getDisplay(DetonatorAPP.instance), this).showPrompt();
                return;
            }
            if(leaveScene(x, y, keyAction, idle)) {
                return;
            }
        }
        // A direction key first turns the player. Pressed again while facing that way, it starts a
        // walk if the tile costs 0 or less. Example: standing at facing 5, action 1 starts walking
        // set 1 towards x - 1.
        switch(keyAction) {
            case 1:
                if(next == 5) {
                    if(computeMoveCost((byte) 0, (byte) (x - 1), y, false) <= 0) {
                        next = 1;
                    }
                } else {
                    next = 5;
                }
                break;

            case 2:
                if(next == 6) {
                    if(computeMoveCost((byte) 0, (byte) (x + 1), y, false) <= 0) {
                        next = 2;
                    }
                } else {
                    next = 6;
                }
                break;

            case 3:
                if(next == 7) {
                    if(computeMoveCost((byte) 0, x, (byte) (y + 1), false) <= 0) {
                        next = 3;
                    }
                } else {
                    next = 7;
                }
                break;

            case 4:
                if(next == 4) {
                    if(computeMoveCost((byte) 0, x, (byte) (y - 1), false) <= 0) {
                        next = 0;
                    }
                } else {
                    next = 4;
                }
                break;

            // Action 7 (the 5 key) first tries to push a block. If choosePush leaves the
            // facing unchanged, it works a type 8 switch under the player or an item holder in
            // front.
            case 7:
                if((next = choosePush(idle)) == idle) {
                    byte frontX = tileXs[0];
                    byte frontY = tileYs[0];
                    byte placeFacing = idle;
                    switch(idle) {
                        default:
                            break;

                        // For facings 6 and 7 the front tile is left on the player's own tile, so
                        // only the switch check applies.
                        case 4:
                            frontY--;
                            placeFacing = 25;
                            break;

                        case 5:
                            frontX--;
                            placeFacing = 26;
                            break;
                    }
                    for(byte other = 0; other < spriteCount; other++) {
                        if(samePosition(tileXs[0], tileYs[0], tileXs[other], tileYs[other])) {
                            switch(spriteType[other]) {
                                case 8:
                                    toggleLinked(other, true);
                                    break;

                                default:
                                    break;
                            }
                        } else if(samePosition(frontX, frontY, tileXs[other], tileYs[other])) {
                            switch(spriteType[other]) {
                                default:
                                    break;

                                case 17:
                                case 18:
                                case 19:
                                    // A value of 2 in the holder's linked flag means its item is
                                    // carried. The flag becomes 1, the HUD slot clears, the holder
                                    // and its links replay, and the player shows the placing set.
                                    // A value of 0 means the item was never found.
                                    if(flagValues[linkIds[other]] == 2) {
                                        flagValues[linkIds[other]] = 1;
                                        if(spriteType[other] == 17) {
                                            flagValues[1] = 1;
                                        } else if(spriteType[other] == 18) {
                                            flagValues[2] = 1;
                                        } else if(spriteType[other] == 19) {
                                            flagValues[3] = 1;
                                        }
                                        toggleLinked(other, true);
                                        next = placeFacing;
                                        break;
                                    }
                                    if(flagValues[linkIds[other]] == 0) {
                                        showDialog(1, noticeTicks, false);
                                    }
                                    break;
                            }
                        }
                    }
                }
                break;

            case 10:
                // Action 10 is the 2 key.
                next = chooseJump(idle);
                break;

            default:
                break;
        }
        setSpriteFrameSet((byte) 0, next);
    }

    /**
     * Runs one tick for every active non-player sprite: contact with the player, the slide offset,
     * frame advance, and then mode logic once a set ends. Ranks are settled afterwards.
     */
    private final void updateSprites() {
        for(byte sprite = 1; sprite < spriteCount; sprite++) {
            if(isActive(sprite)) {
                byte type = spriteType[sprite];
                byte frameCount = (byte) getFrames(sprite).length;
                byte mode = getAiMode(sprite);
                byte dir = getFacing(sprite);
                byte nextX = tileXs[sprite];
                byte nextY = tileYs[sprite];
                // The screen position is reset from the tile, then offset below by the slide.
                updateSpriteScreen(sprite);
                if(samePosition(nextX, nextY, tileXs[0], tileYs[0]) && isVisible(sprite) && getFrames(sprite)[animFrameIndex[sprite]] != -128) {
                    int diff;
                    // Non-movers lack the +1 that movers get, so 1 is added before comparing. Type
                    // 5 also hits when one level above, one level below while the player's facing
                    // is 17 or less, or two above during a long jump.
                    if((diff = (isMover(sprite) ? rank[sprite] : rank[sprite] + 1) - rank[0]) == 0) {
                        touchSprite(sprite, type);
                    } else if(type == 5) {
                        if(diff == 1) {
                            touchSprite(sprite, type);
                        } else if(diff == -1 && getFacing((byte) 0) <= 17) {
                            touchSprite(sprite, type);
                        } else if(diff == 2 && getFacing((byte) 0) >= 21 && getFacing((byte) 0) <= 24) {
                            touchSprite(sprite, type);
                        }
                    }
                }
                int step;
                // Slide offset in steps of 6 by 3 px. For 4 frames, frames 0 to 3 give 1, 2, -1
                // and 0, because the tile changes at frame 2 and the offset then counts from the
                // new tile.
                if((step = animFrameIndex[sprite] + 1) > frameCount >> 1) {
                    step -= frameCount;
                }
                if(mode == 1 || mode == 2 || mode == 4 || mode == 5) {
                    switch(dir) {
                        case 0:
                            screenXs[sprite] += step * 6;
                            screenYs[sprite] -= step * 3;
                            nextY--;
                            break;

                        case 1:
                            screenXs[sprite] -= step * 6;
                            screenYs[sprite] -= step * 3;
                            nextX--;
                            break;

                        case 2:
                            screenXs[sprite] += step * 6;
                            screenYs[sprite] += step * 3;
                            nextX++;
                            break;

                        case 3:
                            screenXs[sprite] -= step * 6;
                            screenYs[sprite] += step * 3;
                            nextY++;
                            break;

                        default:
                            break;
                    }
                }
                if(animFrameIndex[sprite] < frameCount - 1) {
                    // Types 2 and 6 wait moveMinX ticks (scaled by frame count at load) before
                    // playing their frames. The wait is refilled from moveMinY each time the set
                    // ends.
                    if(type != 2 && type != 6 || moveMinX[sprite] == 0) {
                        animFrameIndex[sprite]++;
                        if(animFrameIndex[sprite] == frameCount >> 1) {
                            setSpritePosition(sprite, nextX, nextY);
                        }
                    } else {
                        moveMinX[sprite]--;
                    }
                } else if(checkPit(sprite, tileXs[sprite], tileYs[sprite])) {
                    setFlagValue(sprite, 1);
                } else if(mode == 3) {
                    setSpriteFrameSet(sprite, dir);
                    if(type != 2 && type != 6) {
                        if(type == 9) {
                            // Pressure plate: pressed while any moving sprite stands on it, except
                            // the player in mid long jump. A block on it stores the plate's id in
                            // its own flag so loadSceneSprites can put it back there; blocks that
                            // left get 0. Pressed while facing 4 toggles the plate and its linked
                            // sprites; unpressed while facing 5 toggles back.
                            int pressed = 0;
                            for(byte other = 0; other < spriteCount; other++) {
                                if(isMover(other) && samePosition(tileXs[other], tileYs[other], nextX, nextY)) {
                                    if(spriteType[other] != 0 || !isPlayerInLongJump()) {
                                        pressed = 1;
                                        if(isPushable(other)) {
                                            setFlagValue(other, spriteIds[sprite]);
                                        }
                                        if(getFacing(sprite) == 4) {
                                            toggleLinked(sprite, false);
                                        }
                                    }
                                } else if(isPushable(other) && getFlagValue(other) == spriteIds[sprite]) {
                                    setFlagValue(other, 0);
                                }
                            }
                            if(pressed == 0 && dir == 5) {
                                toggleLinked(sprite, false);
                            }
                            continue;
                        }
                        if(type == 27) {
                            // Facing 1 jumps to its last frame. It then toggles on and drops its
                            // blocker references if the player is off it, or on it while standing
                            // or pushing.
                            if(dir == 1) {
                                animFrameIndex[sprite] = (byte) (getFrames(sprite).length - 1);
                                if(!samePosition(nextX, nextY, tileXs[0], tileYs[0])) {
                                    toggleSprite(sprite);
                                    forgetBlocker(sprite);
                                } else {
                                    byte playerFacing;
                                    if((playerFacing = getFacing((byte) 0)) < 8 && playerFacing > 3 || playerFacing > 7 && playerFacing < 12) {
                                        toggleSprite(sprite);
                                        forgetBlocker(sprite);
                                    }
                                }
                            } else if(dir == 0) {
                                // Facing 0 toggles when a mover stands on it exactly one rank
                                // above it, unless the player is in a long jump.
                                for(byte other = 0; other < spriteCount; other++) {
                                    if(isMover(other) && samePosition(tileXs[other], tileYs[other], nextX, nextY) && rank[sprite] == rank[other] - 1 && !isPlayerInLongJump()) {
                                        toggleSprite(sprite);
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // Types 2 and 6 reload their wait.
                        moveMinX[sprite] = moveMinY[sprite];
                    }
                } else if(mode == 4) {
                    // A pushed block that has finished sliding stands again; type 3 switches to
                    // mode 5.
                    setSpriteFrameSet(sprite, toIdleFacing(dir));
                    if(spriteType[sprite] == 3) {
                        aiMode[sprite] = 5;
                    }
                } else {
                    // Patrol: x stays within moveMinX..moveRange and y within moveMinY..homeRow.
                    // At an edge the sprite reverses when the range is a single line; otherwise it
                    // sidesteps along the other axis.
                    byte targetX = tileXs[sprite];
                    byte targetY = tileYs[sprite];
                    int roll;
                    // Mode 1 rolls 0 to 15. Below 8 the sprite takes that set, and the standing
                    // sets 4 to 7 then skip the move for this tick.
                    if((roll = random.nextInt() & 0xf) < 8 && mode == 1) {
                        setSpriteFrameSet(sprite, (byte) roll);
                    }
                    byte currentDir;
                    int newDir;
                    switch(currentDir = getFacing(sprite)) {
                        case 0:
                            if(--targetY < moveMinY[sprite]) {
                                targetY++;
                                if(moveMinX[sprite] == moveRange[sprite]) {
                                    newDir = 3;
                                    break;
                                }
                                if(targetX == moveMinX[sprite]) {
                                    newDir = 2;
                                    targetX++;
                                    break;
                                }
                                newDir = 1;
                                targetX--;
                                break;
                            }
                            newDir = 0;
                            break;

                        case 1:
                            if(--targetX < moveMinX[sprite]) {
                                targetX++;
                                if(moveMinY[sprite] == homeRow[sprite]) {
                                    newDir = 2;
                                    break;
                                }
                                if(targetY == moveMinY[sprite]) {
                                    newDir = 3;
                                    targetY++;
                                    break;
                                }
                                newDir = 0;
                                targetY--;
                                break;
                            }
                            newDir = 1;
                            break;

                        case 2:
                            if(++targetX > moveRange[sprite]) {
                                targetX--;
                                if(moveMinY[sprite] == homeRow[sprite]) {
                                    newDir = 1;
                                    break;
                                }
                                if(targetY == moveMinY[sprite]) {
                                    newDir = 3;
                                    targetY++;
                                    break;
                                }
                                newDir = 0;
                                targetY--;
                                break;
                            }
                            newDir = 2;
                            break;

                        case 3:
                            if(++targetY > homeRow[sprite]) {
                                targetY--;
                                if(moveMinX[sprite] == moveRange[sprite]) {
                                    newDir = 0;
                                    break;
                                }
                                if(targetX == moveMinX[sprite]) {
                                    newDir = 2;
                                    targetX++;
                                    break;
                                }
                                newDir = 1;
                                targetX--;
                                break;
                            }
                            newDir = 3;
                            break;

                        default:
                            continue;
                    }
                    // getClimbBonus lets type 5 climb one level.
                    if(computeMoveCost(sprite, targetX, targetY, false) <= getClimbBonus(sprite)) {
                        // Most types take the walking set and move at its middle frame. Types 5,
                        // 10 and 29 are placed on the target tile here.
                        setSpriteFrameSet(sprite, (byte) newDir);
                        if(type == 5) {
                            // Type 5 shows only when its own tile is passable. Hidden ones become
                            // visible, and those on a blocked tile go back through respawn.
                            byte cost = computeMoveCost(sprite, tileXs[sprite], tileYs[sprite], false);
                            if(!isVisible(sprite) && cost <= getClimbBonus(sprite)) {
                                setVisible(sprite, true);
                            } else if(cost > getClimbBonus(sprite)) {
                                respawn(sprite, (byte) newDir);
                            } else {
                                setSpritePosition(sprite, targetX, targetY);
                                updateSpriteScreen(sprite);
                            }
                        } else if(type == 10 || type == 29) {
                            setSpritePosition(sprite, targetX, targetY);
                            updateSpriteScreen(sprite);
                        }
                    } else if(mode == 1) {
                        // Blocked in mode 1: the sprite stands facing a random way, 4 to 7.
                        setSpriteFrameSet(sprite, (byte) ((roll & 3) + 4));
                    } else if(mode != 2 && mode != 7) {
                        // Blocked in mode 5: the block stops, and type 4 blocks on its tile switch
                        // to mode 4.
                        if(mode == 5) {
                            setSpriteFrameSet(sprite, toIdleFacing(currentDir));
                            for(byte k = 0; k < pushableCount; k++) {
                                if(samePosition(tileXs[sprite], tileYs[sprite], tileXs[pushableIds[k]], tileYs[pushableIds[k]]) && spriteType[pushableIds[k]] == 4) {
                                    aiMode[pushableIds[k]] = 4;
                                }
                            }
                            continue;
                        }
                        // Blocked in mode 6: the sprite respawns.
                        if(mode == 6) {
                            respawn(sprite, (byte) newDir);
                        }
                    } else {
                        // Blocked in modes 2 and 7: the sprite turns back.
                        setSpriteFrameSet(sprite, reverseFacing(sprite, false));
                    }
                }
            }
        }
        // After all moves, ranks are settled and then recomputed for every slot, the player
        // included.
        resetRanks(false);
        for(byte sprite = 0; sprite < spriteCount; sprite++) {
            updateRank(sprite, tileXs[sprite], tileYs[sprite], false);
        }
    }
}
