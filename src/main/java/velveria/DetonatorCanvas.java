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
    private final String[] softKeyLabels;
    private final String[] pauseMenuItems;
    private final String[] optionItems;
    private final String[] dialogTexts;

    private byte markerCount;
    private byte[] markerX;
    private byte[] markerY;
    private short mapMaxX;
    private short mapMaxY;
    private byte mapZoom;		//zoom level of the overview map (1..3)
    private byte tileHeight;
    private byte tileWidth;
    private int originX;
    private int originY;
    private int scrollX;
    private int scrollY;
    private final byte[] menuPanel;
    private final byte[] okPanel;
    private final byte[] backPanel;
    private final byte[] zoomPanel;
    private final byte[] longJumpHeights;
    private byte noticeTicks;
    private final byte[][][] spriteFrames;

    private final byte[] typeDrawOrder;
    private final byte[] shortJumpHeights;
    private final String[] mainMenuItems;
    private boolean pendingReset;
    private boolean loading;
    private boolean redrawPending;
    private boolean running;			//running flag for game loop thread
    private boolean hardMode;
    private boolean keyPending;
    private boolean hurt;
    private boolean recordExists;
    private boolean soundOn;
    private boolean textAnimating;

    private boolean[] billingFlags;

    private Image bloodImage;
    byte blockerCount;
    byte pushableCount;
    byte bridgeCount;
    private byte currentScene;
    private short[] slotImageIds;
    private byte spriteCount;
    private byte[] mapTiles;
    private int mapRows;
    private short mapTileCount;		//total tile count
    private int mapCols;
    private DirectGraphics directGfx;
    private byte replayCount;
    private byte[] replayQueue;
    private final Font font = Font.getFont(64, 0, 8);
    private Image[] renImages;
    private byte replayTicks;			//decreased by one unit in each loop
    private Graphics graphics;
    private byte[] stateStack;
    private Image[] uiImages;
    private Image cornerImage;
    private short[] flagValues;
    private byte state;
    private int frameCounter;
    private int score;
    private int energy;
    private int keyAction;
    private short[] tileImageIds;
    private Image[] tileImages;
    private short[] paletteA;
    private short tileCount;
    private String dialogText;
    private short[][] altSprites;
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
    private byte dialogTimer;
    private Image[] hudImages;
    private byte[] sceneHeights;
    private byte[] sceneWidths;
    private short[] sceneX;
    private short[] sceneY;
    private byte startSceneId;
    private byte startX;
    private byte startY;
    private Image itemBackground;
    private int progress;

    public static int pressedKey;
    private short[] tileSlot;
    private byte[] seenFlags;
    private int cameraX;
    private int cameraY;
    private Image shadowImage;
    private byte menuCursor;
    private byte scrollSpeed;
    private int dialogX;
    private int dialogY;
    private byte dialogSpeed;
    private int dialogTargetY;
    private int dialogHeight;
    private int dialogWidth;
    private int cameraTargetX;
    private int cameraTargetY;
    private static Player[] sounds;
    private int baseY;

    private byte sceneCount;
    private byte[] blockerIds;
    private byte[] pushableIds;
    private byte[] bridgeIds;
    private byte[] stackRaise;
    private boolean[] activeFlags;
    private byte[] moveRange;
    private byte[] homeRow;
    private byte[] drawOrder;
    private byte[] aiMode;
    private int[] screenXs;
    private int[] screenYs;
    private byte[] moveMinX;
    private byte[] moveMinY;
    private boolean[] visibleFlags;
    private short[] linkIds;
    private boolean[] movedFlags;
    private byte[] cooldown;
    private byte[] drawHeights;
    private short[] spriteIds;
    private byte[] animFrameIndex;
    private byte[] facing;
    private byte[][] currentFrames;
    private byte[] tileXs;
    private byte[] tileYs;
    private byte[] lastRank;
    private byte[] rank;
    private byte[] spriteType;

    private byte[] blockerUnder;
    private byte stackTop;

    long renderTime;
    long updateTime;
    long mapTime;

    private byte[] tileSolid;
    private short[] tileHeights;

    private short currentTile;
    private byte[] tileLevels;
    private byte[] tileFlags;
    private int tileScreenX;
    private int tileScreenY;
    private byte drawDepth;
    private Image backgroundImage;
    private Image titleImage;
    private int[] quadPolyX;
    private int[] quadPolyY;

    public DetonatorCanvas() {
        mainMenuItems = new String[]{"\u65b0\u7684\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
        pauseMenuItems = new String[]{"\u67e5\u770b\u5730\u56fe", "\u4fdd\u5b58\u8fdb\u5ea6", "\u6e38\u620f\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
        optionItems = new String[]{"\u6e38\u620f\u97f3\u6548\uff1a\u5f00", "\u6e38\u620f\u97f3\u6548\uff1a\u5173",
                "\u8f6c\u6362\u6309\u952e\u63a7\u5236"};
        softKeyLabels = new String[]{"\u786e\u5b9a", "\u53d6\u6d88", "\u8fd4\u56de", "\u83dc\u5355", "\u7f29\u653e"};
        // Soft-key panels {hud image, side, key action}.
        okPanel = new byte[]{0, 1, 5};
        backPanel = new byte[]{2, 0, 6};
        menuPanel = new byte[]{3, 1, 5};
        zoomPanel = new byte[]{4, 1, 5};
        stateStack = new byte[16];
        // Full-screen polygon for drawShadow.
        quadX = new int[]{0, 0, 176, 176};
        quadY = new int[]{0, 208, 208, 0};
        noticeTicks = 8;
        dialogTexts = new String[]{"\u6e38\u620f\u5df2\u4fdd\u5b58", "\u6211\u9700\u8981\u4e9b\u5de5\u5177\u2026\u2026",
                "^\u5e2e\u52a9\uff1a\n~\u52a8\u4f5c\u89e3\u8c1c\u6e38\u620f\u3002\u907f\u5f00\u517d\u4eba\u7684\u548c\u5404\u7c7b\u673a\u5173\u7684\u5a01\u80c1\uff0c\u5229\u7528\u7bb1\u5b50\u548c\u51b0\u5757\u89e3\u5f00\u8c1c\u9898\u627e\u5230\u70bd\u708e\u957f\u5251\u3002\n^1\u952e\u548c\u5bfc\u822a\u4e0a\u952e\uff1a\n~\u5411\u5de6\u4e0a\u79fb\u52a8\n^3\u952e\u548c\u5bfc\u822a\u53f3\u952e\uff1a\n~\u5411\u53f3\u4e0a\u79fb\u52a8\n^7\u952e\u548c\u5bfc\u822a\u5de6\u952e\uff1a\n~\u5411\u5de6\u4e0b\u79fb\u52a8\n^9\u952e\u548c\u5bfc\u822a\u4e0b\u952e\uff1a\n~\u5411\u53f3\u4e0b\u79fb\u52a8\n^5\u952e\uff1a\n~\u6273\u52a8\u5f00\u5173 \u63a8\u52a8\u7bb1\u5b50\n^2\u952e\uff1a\n~\u8df3\u8dc3\u548c\u722c\u9ad8\u3002\n^#\u952e\uff1a\n~\u67e5\u770b\u5730\u56fe\n^*\u952e\uff1a\n~\u4fdd\u5b58\u6e38\u620f",
                "^\u5173\u4e8e\uff1a\n~Example Publisher \u4ee3\u7406\u53d1\u884c\n^\u53d1\u884c\u5546\u7f51\u7ad9\uff1a\n~publisher.example\n^\u5ba2\u670d\u7535\u8bdd\uff1a\n~555-0100\n^\u5ba2\u670d\u4fe1\u7bb1\uff1a\n~service@publisher.example\n^\u7248\u6743\u8bf4\u660e\uff1a@2005\n~Example Studio \u7248\u6743\u6240\u6709\n^\u6e38\u620f\u7f51\u7ad9\uff1a\n~www.games.example",
                "\u5f85\u7eed\u2026\u2026",
                "\u5973\u730e\u624b\u827e\u6cfd\u62c9\u65af\u7ec8\u4e8e\u593a\u56de\u4e86\u70bd\u708e\u957f\u5251\u3002\u5c3d\u7ba1\u8840\u7cbe\u7075\u4e0e\u5de8\u9b54\u548c\u517d\u4eba\u6709\u7740\u6df1\u4ec7\u5927\u6068\uff0c\u4e3a\u4e86\u6d88\u706d\u5929\u707e\u519b\u56e2\uff0c\u8fd8\u6709\u4e00\u5207\u53cd\u5bf9\u4ed6\u4eec\u7684\u79cd\u65cf\u3002\u8840\u7cbe\u7075\u8fd8\u662f\u4f9d\u9644\u4e86\u4e0e\u5de8\u9b54\u517d\u4eba\u6709\u76df\u7ea6\u7684\u5e0c\u5c14\u74e6\u5a1c\u4e1d\u3002\u901a\u8fc7\u4e0e\u5e0c\u5c14\u74e6\u5a1c\u4e1d\u7ed3\u76df\u800c\u5411\u90e8\u843d\u9760\u8fd1\uff0c\u51ed\u501f\u5176\u5bf9\u9ed1\u6697\u9b54\u6cd5\u7684\u7cbe\u901a\u4f7f\u5f97\u8840\u7cbe\u7075\u9010\u6e10\u8ba9\u517d\u4eba\u76f8\u4fe1\u4ed6\u4eec\u53ef\u4ee5\u5728\u5bf9\u6297\u6076\u9b54\u7684\u6218\u4e89\u4e2d\u53d1\u6325\u5f3a\u5927\u7684\u4f5c\u7528\u3002\u517d\u4eba\u6700\u7ec8\u8ba4\u53ef\u4e0e\u8840\u7cbe\u7075\u7684\u8054\u76df\u3002\u4e4b\u540e\u725b\u5934\u4eba\u4e0e\u5de8\u9b54\u4e5f\u63a5\u53d7\u4e86\u8fd9\u6837\u4e00\u79cd\u6a21\u5f0f\uff0c\u8840\u7cbe\u7075\u6b63\u5f0f\u6210\u4e3a\u90e8\u843d\u7684\u4e00\u5458\u3002 ",
                "\u4f20\u8bf4\u4e2d\u6709\u4e00\u628a\u5145\u6ee1\u9b54\u529b\u7684\u751f\u547d\u6362\u53d6\u81f3\u9ad8\u65e0\u4e0a\u7684\u795e\u5668\uff0c\u5b83\u7531\u4e00\u540d\u51fa\u8272\u7684\u9b54\u6cd5\u5e08\u4ee5\u8eab\u547d\u4e4b\u8eaf\u953b\u9020\u800c\u6210\u3002\u8fd9\u4e2a\u795e\u5668\u5c31\u662f\u63d0\u5e03\u7684\u70bd\u708e\u957f\u5251\u3002\u4e4b\u540e\u7684\u5f88\u957f\u65f6\u95f4\u91cc\uff0c\u9996\u9886\u51ef\u5c14\u8428\u65af\u90fd\u5728\u7528\u8fd9\u628a\u5251\u4fdd\u62a4\u7740\u8106\u5f31\u7684\u8840\u7cbe\u7075\u540c\u80de\u3002\u5728\u4f0a\u5229\u4e39\u8fdb\u653b\u51b0\u5c01\u738b\u5ea7\u800c\u88ab\u963f\u5c14\u8428\u65af\u51fb\u8d25\u7684\u90a3\u573a\u6218\u5f79\u4e2d\uff0c\u8840\u7cbe\u7075\u548c\u7eb3\u8fe6\u7684\u8054\u519b\u4ed3\u7687\u64a4\u9000\u56de\u4e86\u5916\u57df\uff0c\u800c\u8fd9\u67c4\u63d0\u5e03\u7684\u70bd\u708e\u957f\u5251\u5219\u88ab\u9057\u5931\u5728\u4e86\u827e\u6cfd\u62c9\u65af\u4e4b\u5916\u7684\u5f02\u4e16\u754c--\u5916\u57df\u3002\n\n\u7531\u4e8e\u4e0e\u751f\u4ff1\u6765\u7684\u5bf9\u9b54\u6cd5\u80fd\u91cf\u7684\u6e34\u671b\uff0c\u540c\u65f6\u4e5f\u4e3a\u4e86\u4e3a\u4e86\u5bf9\u6297\u6700\u5927\u7684\u654c\u4eba--\u517d\u4eba\uff0c\u8840\u7cbe\u7075\u738b\u5b50\u51ef\u5c14\u8428\u65af\u6311\u9009\u51fa\u81ea\u5df1\u6700\u5f97\u610f\u7684\u7cbe\u7075\u5973\u730e\u624b:\u827e\u6cfd\u62c9\u65af\u524d\u5f80\u5e03\u6ee1\u53ef\u6015\u673a\u5173\u7684\u626d\u66f2\u7a7a\u95f4\uff0c\u593a\u56de\u5931\u843d\u7684\u795e\u5251\u3002",
                "\n~\u8bbe\u5b9a\u4e3a\u6309\u952e\u63a7\u5236\u4e00\uff1a\n^1\u952e\u548c\u5bfc\u822a\u4e0a\u952e\uff1a~\u5411\u5de6\u4e0a\u79fb\u52a8\n^3\u952e\u548c\u5bfc\u822a\u53f3\u952e\uff1a~\u5411\u53f3\u4e0a\u79fb\u52a8\n^7\u952e\u548c\u5bfc\u822a\u5de6\u952e\uff1a~\u5411\u5de6\u4e0b\u79fb\u52a8\n^9\u952e\u548c\u5bfc\u822a\u4e0b\u952e\uff1a~\u5411\u53f3\u4e0b\u79fb\u52a8",
                "\n~\u8bbe\u5b9a\u4e3a\u6309\u952e\u63a7\u5236\u4e8c\uff1a\n^1\u952e\u548c\u5bfc\u822a\u4e0a\u952e\uff1a~\u5411\u53f3\u4e0a\u79fb\u52a8\n^3\u952e\u548c\u5bfc\u822a\u53f3\u952e\uff1a~\u5411\u53f3\u4e0b\u79fb\u52a8\n^7\u952e\u548c\u5bfc\u822a\u5de6\u952e\uff1a~\u5411\u5de6\u4e0a\u79fb\u52a8\n^9\u952e\u548c\u5bfc\u822a\u4e0b\u952e\uff1a~\u5411\u5de6\u4e0b\u79fb\u52a8",
                "^\u5e2e\u52a9\uff1a\n~\u52a8\u4f5c\u89e3\u8c1c\u6e38\u620f\u3002\u907f\u5f00\u517d\u4eba\u7684\u548c\u5404\u7c7b\u673a\u5173\u7684\u5a01\u80c1\uff0c\u5229\u7528\u7bb1\u5b50\u548c\u51b0\u5757\u89e3\u5f00\u8c1c\u9898\u627e\u5230\u70bd\u708e\u957f\u5251\u3002\n^1\u952e\u548c\u5bfc\u822a\u4e0a\u952e\uff1a\n~\u5411\u53f3\u4e0a\u79fb\u52a8\n^3\u952e\u548c\u5bfc\u822a\u53f3\u952e\uff1a\n~\u5411\u53f3\u4e0b\u79fb\u52a8\n^7\u952e\u548c\u5bfc\u822a\u5de6\u952e\uff1a\n~\u5411\u5de6\u4e0a\u79fb\u52a8\n^9\u952e\u548c\u5bfc\u822a\u4e0b\u952e\uff1a\n~\u5411\u5de6\u4e0b\u79fb\u52a8\n^5\u53f7\u952e\uff1a\n~\u6273\u52a8\u5f00\u5173\uff0c\u63a8\u52a8\u7bb1\u5b50\u3002\n^#\u53f7\u952e\uff1a\n~\u67e5\u770b\u5927\u5730\u56fe\n^*\u53f7\u952e\uff1a\n~\u4fdd\u5b58\u6e38\u620f"};
        stageOrder = new byte[]{5, 4};
        random = new Random();
        // Jump heights per frame.
        shortJumpHeights = new byte[]{0, 6, 18, 18};
        longJumpHeights = new byte[]{0, 12, 22, 9};
        // Draw-order tie-break per sprite type, one entry for each type 0..31.
        typeDrawOrder = new byte[]{100, 98, 50, 60, 60, 70, 50, 60, 60, 50, 50, 50, 50, 50, 50, 60, 60, 60, 60, 60, 50, 50, 50, 50,
                98, 98, 50, 60, 60, 50, 98, 98};
        // spriteFrames[type][frame set][frame]; a negative frame is drawn flipped and -128 is
        // blank.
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
        // recordExists comes from the settings record so the menu can grey out loading.
        recordExists = loadSettings();
        loadBilling();
        state = 1;
        redrawPending = true;
        loadSounds();
        // Keeps the backlight on.
        DeviceControl.setLights(0, 100);
    }

    /**
     * A leading '/' resolves from the archive root, so the class used for the lookup doesn't
     * matter.
     */
    static final InputStream openResource(String s) {
        return new StringBuffer().append('a').getClass().getResourceAsStream(s);
    }

    private final void addScore(int i) {
        score += i;
    }

    /**
     * Energy stays within 0..16. A loss is ignored while hurt is set. The first loss sets it and
     * plays sound 4, and drawSprite clears it on a blink frame.
     */
    private final void adjustEnergy(int i) {
        if (i < 0) {
            if (hurt) {
                return;
            }
            hurt = true;
            playSound(4);
        }
        energy += i;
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
     * the first byte0 entries are sorted.
     */
    private final void sortByDepth(byte[] ai, byte byte0) {
        byte byte1;
        // Each pass ends at the last swap, since everything after it is already ordered. A pass
        // with no swap past index 0 ends the sort.
        for (byte limit = (byte) (byte0 - 1); limit > 0; limit = byte1) {
            byte1 = 0;
            for (byte byte2 = 0; byte2 < limit; byte2++) {
                int i = ((tileYs[ai[byte2]] * mapCols) + tileXs[ai[byte2]]) - ((tileYs[ai[byte2 + 1]] * mapCols) + tileXs[ai[byte2 + 1]]);
                boolean flag = false;
                if (i > 0) {
                    flag = true;
                } else if (i == 0) {
                    int j = rank[ai[byte2]] - rank[ai[byte2 + 1]];
                    if (j > 0) {
                        flag = true;
                    } else if (j == 0 && typeDrawOrder[spriteType[ai[byte2]]] > typeDrawOrder[spriteType[ai[byte2 + 1]]]) {
                        flag = true;
                    }
                }
                if (flag) {
                    byte byte3 = ai[byte2];
                    ai[byte2] = ai[byte2 + 1];
                    ai[byte2 + 1] = byte3;
                    byte1 = byte2;
                }
            }
        }
    }

    /**
     * Corners of the map-wide rectangle at (i, j) sized k by l on the overview map, starting at
     * (i, j). At zoom 1 (half sizes 2 and 1), tile (3, 1) maps to originX + 4, originY + 4.
     */
    private final void setIsoQuad(int i, int j, int k, int l) {
        quadPolyX[0] = originX + ((tileWidth >> 1) * (i - j));
        quadPolyY[0] = originY + ((tileHeight >> 1) * (j + i));
        quadPolyX[1] = originX + ((tileWidth >> 1) * ((i + k) - j));
        quadPolyY[1] = originY + ((tileHeight >> 1) * (j + (i + k)));
        quadPolyX[2] = originX + ((tileWidth >> 1) * ((i + k) - (j + l)));
        quadPolyY[2] = originY + ((tileHeight >> 1) * ((j + l) + (i + k)));
        quadPolyX[3] = originX + ((tileWidth >> 1) * (i - (j + l)));
        quadPolyY[3] = originY + ((tileHeight >> 1) * ((j + l) + i));
    }

    /**
     * Puts map point (i, j) at screen (104, 84).
     */
    private final void setOrigin(int i, int j) {
        originX = 0x68 - ((tileWidth >> 1) * (i - j));
        originY = 0x54 - ((tileHeight >> 1) * (j + i));
    }

    /**
     * Zoom 1..3 gives 4x2, 8x4 or 12x6 px tiles.
     */
    private final void updateTileSize() {
        tileWidth = (byte) (mapZoom << 2);
        tileHeight = (byte) (mapZoom << 1);
    }

    /**
     * Sets the camera so tile (k, l) lands at screen (i, j), with half-tile steps of 24 by 12 px.
     * flag false snaps at once; true lets animateCamera scroll there.
     */
    private final void setCameraTarget(int i, int j, int k, int l, boolean flag) {
        cameraTargetX = i - 24 * (k - l);
        cameraTargetY = j - 12 * (k + l);
        if (!flag) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
        }
    }

    /**
     * Example: tile x 2, y 1 gives cameraX + 24, cameraY + 36.
     */
    private final void updateSpriteScreen(byte byte0) {
        screenXs[byte0] = cameraX + 24 * (tileXs[byte0] - tileYs[byte0]);
        screenYs[byte0] = cameraY + 12 * (tileXs[byte0] + tileYs[byte0]);
    }

    /**
     * Map cells hold tile numbers 0..255 in signed bytes: -87 gives 169.
     */
    private short toUnsigned(byte byte0) {
        if (byte0 < 0) {
            return (short) (0x100 + byte0);
        } else {
            return byte0;
        }
    }

    /**
     * Switches the sprite to its alternate facing according to its type.
     * Types 2 and 6 remember their previous facing in homeRow; types 7 and 8 play a sound.
     * @param byte0 The sprite index whose facing is being updated.
     */
    private final void toggleSprite(byte byte0) {
        byte byte1 = getFacing(byte0);
        switch(spriteType[byte0]) {
            default:
                break;

            case 9:
                if(byte1 == 5) {
                    byte1 = 4;
                } else if(byte1 == 4) {
                    byte1 = 5;
                }
                break;

            case 8:
                if(byte1 == 5) {
                    byte1 = 4;
                } else if(byte1 == 4) {
                    byte1 = 5;
                } else if(byte1 == 6) {
                    byte1 = 7;
                } else if(byte1 == 7) {
                    byte1 = 6;
                }
                playSound(5);
                break;

            case 7:
                if(byte1 == 4) {
                    byte1 = 5;
                } else if(byte1 == 5) {
                    byte1 = 4;
                } else if(byte1 == 6) {
                    byte1 = 7;
                } else if(byte1 == 7) {
                    byte1 = 6;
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

            case 5:
                if(byte1 == 3) {
                    byte1 = 9;
                } else if(byte1 == 9) {
                    byte1 = 3;
                } else if(byte1 == 2) {
                    byte1 = 8;
                } else if(byte1 == 8) {
                    byte1 = 2;
                }
                break;

            case 2:
            case 6:
                if(byte1 < 8) {
                    homeRow[byte0] = byte1;
                    byte1 = 8;
                } else {
                    byte1 = homeRow[byte0];
                }
                break;

            case 27:
                if(byte1 == 0) {
                    byte1 = 1;
                } else if(byte1 == 1) {
                    byte1 = 2;
                } else if(byte1 == 2) {
                    byte1 = 0;
                }
                break;

            case 28:
                if(byte1 == 1) {
                    byte1 = 0;
                } else if(byte1 == 0) {
                    byte1 = 1;
                }
                break;

            case 19:
            case 18:
            case 17:
                if(byte1 == 0) {
                    byte1 = 1;
                } else if(byte1 == 1) {
                    byte1 = 0;
                } else if(byte1 == 3) {
                    byte1 = 2;
                } else if(byte1 == 2) {
                    byte1 = 3;
                }
                break;

            case 15:
            case 16:
                if(byte1 == 0) {
                    byte1 = 2;
                } else if(byte1 == 2) {
                    byte1 = 0;
                } else if(byte1 == 1) {
                    byte1 = 3;
                } else if(byte1 == 3) {
                    byte1 = 1;
                }
                break;

            case 14:
                if(byte1 == 0) {
                    byte1 = 1;
                } else if(byte1 == 1) {
                    byte1 = 0;
                }
                break;
        }
        setSpriteFrameSet(byte0, byte1);
    }

    /* Leaves the scene through an exit tile when walking off its edge in the exit's direction. */
    private final boolean leaveScene(byte byte0, byte byte1, int i, byte byte2) {
        int j = sceneX[currentScene] + byte0;
        int k = sceneY[currentScene] + byte1;
        // i is the action and byte2 the facing. The step goes one tile past the edge in map-wide
        // coordinates, relative to the current scene's corner.
        if(i == 4 && (currentTile == 169 || currentTile == 170 || currentTile == 171 || currentTile == 172 || currentTile == 173 || currentTile == 174) && (byte2 == 0 || byte2 == 4)) {
            k--;
            return enterSceneAt(j, k);
        }
        if(i == 3 && (currentTile == 181 || currentTile == 182 || currentTile == 183 || currentTile == 184 || currentTile == 185 || currentTile == 186) && (byte2 == 3 || byte2 == 7)) {
            k++;
            return enterSceneAt(j, k);
        }
        if(i == 1 && (currentTile == 193 || currentTile == 194 || currentTile == 195 || currentTile == 196 || currentTile == 197 || currentTile == 198) && (byte2 == 1 || byte2 == 5)) {
            j--;
            return enterSceneAt(j, k);
        }
        if(i == 2 && (currentTile == 187 || currentTile == 188 || currentTile == 189 || currentTile == 190 || currentTile == 191 || currentTile == 192) && (byte2 == 2 || byte2 == 6)) {
            j++;
            return enterSceneAt(j, k);
        } else {
            return false;
        }
    }

    /**
     * With no store, false is returned and the flags stay false.
     */
    public final boolean loadBilling() {
        billingFlags = new boolean[1];
        try {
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
     * The result becomes recordExists, which greys out the load entry.
     */
    public final boolean loadSettings() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("iso_wow", false);
            byte abyte0[] = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            hardMode = datainputstream.readBoolean();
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

    private final void resetGameState() {
        for(short word0 = 0; word0 < flagValues.length; word0++) {
            flagValues[word0] = 0;
        }

        for(int i = 0; i < seenFlags.length; i++) {
            seenFlags[i] = 0;
        }

        mapZoom = 1;
        markerCount = 0;
        hurt = false;
    }

    /**
     * Old tile images are released before gc so the new scene's images fit.
     */
    private final void clearImageCache() {
        if(tileImages != null) {
            for(int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }

            tileImages = null;
            System.gc();
        }
        tileImages = new Image[0x14];
    }

    /**
     * Drops both positive and negated references to blocker byte0.
     */
    private final void forgetBlocker(byte byte0) {
        for(byte byte1 = 0; byte1 < blockerUnder.length; byte1++) {
            if(Math.abs(blockerUnder[byte1]) == byte0) {
                blockerUnder[byte1] = 0;
            }
        }

    }

    /**
     * flag true clears everything. Otherwise, for moved sprites, lastRank follows rank, and the
     * moved mark drops once rank differs from the value recorded before.
     */
    private final void resetRanks(boolean flag) {
        if(flag) {
            for(int i = 0; i < lastRank.length; i++) {
                lastRank[i] = 0;
                movedFlags[i] = false;
            }

            return;
        }
        for(byte byte0 = 0; byte0 < rank.length; byte0++) {
            if(movedFlags[byte0]) {
                if(lastRank[byte0] != rank[byte0]) {
                    movedFlags[byte0] = false;
                }
                lastRank[byte0] = rank[byte0];
            }
        }

    }

    /**
     * j is the timer: ticks to show, or -1 to wait for a key. flag true wraps at 160 px; false
     * keeps one line.
     */
    private final void showDialog(int i, int j, boolean flag) {
        dialogText = dialogTexts[i];
        dialogTimer = (byte) j;
        layoutDialog(flag);
        pushState((byte) 13);
    }

    /**
     * Panel {image, side, key}: side 0 puts the image in the bottom-right corner, anything else
     * bottom-left. The key is the action paint checks for that panel.
     */
    public final void drawHudPart(byte abyte0[]) {
        int i = 0;
        int j = 208 - hudImages[0].getHeight();
        if(abyte0[1] == 0) {
            i = 176 - hudImages[0].getWidth();
        }
        graphics.drawImage(hudImages[abyte0[0]], i, j, 0);
    }

    /**
     * k is a DirectGraphics transform: 0x2000 flips horizontally, 0x4000 vertically. The doubly
     * flipped corner uses its own image, loaded on first use; if that fails the corner is left
     * out.
     */
    private final void drawCornerTile(int i, int j, int k) {
        if(k == 24576) {
            if(cornerImage == null) {
                try {
                    cornerImage = Image.createImage("/f3.png");
                } catch(IOException ioexception) {
                    return;
                }
            }
            directGfx.drawImage(cornerImage, i, j, 0, 0);
        } else {
            directGfx.drawImage(uiImages[0], i, j, 0, k);
        }
    }

    private final void drawQuad(int i) {
        directGfx.drawPolygon(quadPolyX, 0, quadPolyY, 0, 4, i);
    }

    /**
     * The frame grows 8 px left and 6 px up around the box, with edges tiled every 8 px between 14
     * px corners. Example k 100: 116 wide, (116 - 28) / 8 + 1 = 12 pieces.
     */
    private final void drawFrameBorder(int i, int j, int k, int l) {
        i -= 8;
        j -= 6;
        k += 16;
        l += 12;
        int i1 = ((k - 28) >> 3) + 1;
        int j1 = ((l - 28) >> 3) + 1;
        int k1 = i + 14;
        int l1 = j + 14;
        for(int i2 = 0; i2 < i1; i2++) {
            drawHorizontalEdge(k1, j, 0);
            drawHorizontalEdge(k1, (j + l) - 6, 0x4000);
            k1 += 8;
        }

        for(int j2 = 0; j2 < j1; j2++) {
            drawVerticalEdge(i, l1, 0);
            drawVerticalEdge((i + k) - 6, l1, 0x2000);
            l1 += 8;
        }

        drawCornerTile(i, j, 0);
        drawCornerTile((i + k) - 14, j, 0x2000);
        drawCornerTile(i, (j + l) - 14, 0x4000);
        drawCornerTile((i + k) - 14, (j + l) - 14, 0x6000);
    }

    private final void drawHorizontalEdge(int i, int j, int k) {
        directGfx.drawImage(uiImages[2], i, j, 0, k);
    }

    private final void drawVerticalEdge(int i, int j, int k) {
        directGfx.drawImage(uiImages[1], i, j, 0, k);
    }

    /**
     * Energy squares are 5 px each, the colour shifting by 3089 (0x000C11) per square. Items whose
     * flag is 2 (carried) show in the slots at x 109, 133 and 157.
     */
    private final void drawHud() {
        drawBackground(false);
        graphics.drawImage(bloodImage, 3, 3, 0);
        int i = 0xff0500;
        for(int j = 0; j < energy; j++) {
            graphics.setColor(i);
            graphics.fillRect(9 + (j * 5), 7, 5, 5);
            i += 3089;
        }

        for(int k = 0; k < 3; k++) {
            graphics.drawImage(itemBackground, 0x6a + (k * 24), 3, 0);
        }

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
     * Slide-in: the offset 128 + width - 2 * frameCounter² reaches 0, then frames advance every 2
     * ticks from tick 12 and the last one holds.
     */
    private final void drawTitleScreen() {
        graphics.drawImage(backgroundImage, 0, 40, 0);
        int i = 128 + renImages[0].getWidth() - frameCounter * frameCounter * 2;

        byte byte0 = 0;
        if(i < 0) {
            i = 0;
            if((byte0 = (byte) ((frameCounter - 12) / 2)) >= renImages.length || byte0 < 0) {
                byte0 = (byte) (renImages.length - 1);
            }
        }
        graphics.drawImage(renImages[byte0], -i, 40, 0);
        drawBackground(false);
        if(byte0 == renImages.length - 1) {
            graphics.drawImage(titleImage, 52, 154, 0);
            if(state == 4 && (frameCounter & 0x16) < 6) {
                graphics.setColor(0x888888);
                graphics.drawString("按5号键开始", 176 - font.stringWidth("按5号键开始") >> 1, 208 - font.getHeight(), 0);
            }
        }
    }

    /**
     * Visited scenes are green, the current one blinks red (2 of every 4 ticks) and exits are
     * yellow.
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
            setIsoQuad(sceneX[currentScene], sceneY[currentScene], sceneWidths[currentScene], sceneHeights[currentScene]);
            drawQuad(0xffff0000);
        }
        graphics.setColor(0xffff00);
        for(int j = 0; j < markerCount; j++) {
            setIsoQuad(markerX[j], markerY[j], 1, 1);
            drawQuad(0x6fffff00);
        }

    }

    /**
     * Draws the progress screen synchronously; loading is set only for that repaint.
     */
    private final void showLoadProgress(int i) {
        loading = true;
        progress = i;
        repaint();
        serviceRepaints();
        loading = false;
    }


/////////////////////////////DRAW STATES/////////////////////////
    public final void drawSplash() {
        fillScreen(0xffffff);
        try {
            Image image = Image.createImage(new StringBuffer().append("/").append(state).append(".png").toString());
            graphics.drawImage(image, 176 - image.getWidth() >> 1, 208 - image.getHeight() >> 1, 0);
        } catch(IOException ioexception) {
            return;
        }
    }

    /**
     * Rows are 20 px with the spare height spread evenly, so at least two items are needed.
     * Example l 128 with 6 items: (128 - 120) / 5 = 1, a 21 px pitch. The width comes from the
     * first item.
     */
    public final void drawMenu(int i, int j, int k, int l, String as[], boolean flag) {
        int i1 = 0;
        int j1 = font.stringWidth(as[0]);
        int k1 = i + (k - j1) >> 1;
        int l1 = (l - (0x14 * as.length)) / (as.length - 1);
        if(flag) {
            graphics.setColor(0);
            graphics.fillRect(k1 - 8, j, j1 + 16, l);
        }
        for(int i2 = 0; i2 < as.length; i2++) {
            graphics.setColor(i2 == menuCursor ? 0xffcd30 : 0x17ab3);
            if(!recordExists && state == 5 && i2 == 1) {
                graphics.setColor(0x888888); //gray
            }
            graphics.drawString(as[i2], k1, j + (i2 * (l1 + 0x14)), 0);
        }

        drawFrameBorder(k1, j, j1, l);
    }

    final void drawDialog() {
        if(dialogText != null) {
            graphics.setColor(0);
            graphics.fillRect(dialogX - 3, dialogY - 3, dialogWidth + 0x08, dialogHeight + 0x06);
            // Clipped to the 40..168 play area so scrolled text stays off the bars.
            graphics.setClip(0, 40, 176, 128);
            drawWrappedText(graphics, dialogX, dialogY, dialogText, dialogWidth, 0x11, false);
            drawFrameBorder(dialogX, dialogY, dialogWidth, dialogHeight + 2);
            graphics.setClip(0, 0, 176, 208);
        }
    }

    private final void clearBorders() {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 40);
        graphics.fillRect(0, 168, 176, 40);
    }

    private final void drawAllTiles() {
        for(byte byte0 = 0; byte0 < mapRows; byte0++) {
            for(byte byte1 = 0; byte1 < mapCols; byte1++) {
                drawTile(byte0, byte1, false);
            }

        }

    }

    final void drawBackground(boolean flag) {
        graphics.setClip(0, 0, 176, 208);
        if(flag) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 40);
            graphics.fillRect(0, 168, 176, 40);
            return;
        } else {
            // The shadow image is flipped vertically on top and drawn as is at the bottom.
            directGfx.drawImage(shadowImage, 0, 0, 0, 0x4000);
            graphics.drawImage(shadowImage, 0, 168, 0);
            return;
        }
    }

    /**
     * Draws one sprite: first its base sprite when getBaseSprite gives one, then the current
     * frame. Each draw is followed by a tile overdraw clipped to the sprite's rectangle. A
     * negative frame value draws sprite abs(value) flipped horizontally; -128 is a blank frame and
     * nothing is drawn.
     */
    private final void drawSprite(byte byte0) {
        byte byte1;
        if((byte1 = getFrames(byte0)[animFrameIndex[byte0]]) == -128) {
            return;
        }
        byte byte2;
        // While the player is hurt and still has energy, it is hidden on a blink frame. That frame
        // clears hurt, ending the spell during which adjustEnergy ignores further damage.
        if((byte2 = spriteType[byte0]) == 0 && energy != 0 && hurt && (frameCounter & 3) < 2) {
            hurt = false;
            return;
        }
        short word0 = tileAt(tileYs[byte0], tileXs[byte0]);
        int i = byte1 > 0 ? 0 : 8192;
        int j = Math.abs(byte1);
        short aword0[][] = spritePixels;
        int k = j;
        // Types 30 and 31 use the alternate-colour copies, which exist only for sprites 46..57
        // (altSprites 1..12). Facing 12 keeps the normal colours.
        if((byte2 == 30 || byte2 == 31) && getFacing(byte0) != 12) {
            aword0 = altSprites;
            k = j - 45;
        }
        // A flipped sprite mirrors its anchor: spriteBaseA - spriteBaseB - width instead of
        // spriteBaseB.
        int l = i == 0 ? spriteBaseB[j] : spriteBaseA[j] - spriteBaseB[j] - spriteWidths[j];
        int i1 = screenXs[byte0] + l;
        short word1;
        // Sprites on exit tiles draw at fixed levels 0..5 with a height of 33 + 9 per level, since
        // each exit group stands for one level.
        if(isPortalA(word0)) {
            drawDepth = 0;
            word1 = 33;
        } else if(isPortalB(word0)) {
            drawDepth = 1;
            word1 = 42;
        } else if(isPortalC(word0)) {
            drawDepth = 2;
            word1 = 51;
        } else if(isPortalD(word0)) {
            drawDepth = 3;
            word1 = 60;
        } else if(isPortalE(word0)) {
            drawDepth = 4;
            word1 = 69;
        } else if(isPortalF(word0)) {
            drawDepth = 5;
            word1 = 78;
        } else {
            // Movers' ranks carry +1, taken off here so drawDepth is the tile level.
            drawDepth = isMover(byte0) ? (byte) (rank[byte0] - 1) : rank[byte0];
            word1 = byte2 == 5 ? (short) drawHeights[byte0] : tileHeights[word0];
        }
        byte byte3 = drawDepth;
        int j1 = (screenYs[byte0] - word1) + 12;
        byte byte4;
        if((byte4 = getBaseSprite(byte2)) != -1) {
            int l1;
            if(byte2 == 5) {
                l1 = (((j1 + word1) - tileHeights[word0]) - stackRaise[byte0]) - spriteDx[byte4] + spriteDy[byte4];
            } else {
                byte byte5;
                // During long-jump frames 1..2, the player's stacking raise is kept only while an
                // active pushable block still shares its tile. The loop zeroes it on reaching the
                // last block without a match; with no blocks the raise stays.
                if((byte5 = stackRaise[byte0]) != 0 && spriteType[byte0] == 0 && isPlayerInLongJump()) {
                    for(byte byte6 = 0; byte6 < pushableCount && (!isActive(pushableIds[byte6]) || !samePosition(tileXs[0], tileYs[0], tileXs[pushableIds[byte6]], tileYs[pushableIds[byte6]])); byte6++) {
                        if(byte6 == pushableCount - 1) {
                            byte5 = 0;
                        }
                    }

                }
                l1 = (j1 - byte5) - spriteDx[byte4] + spriteDy[byte4];
            }
            // Cull against the 176x128 play area before drawing.
            if(i1 + spriteWidths[byte4] > 0 && i1 < 176 && l1 + spriteHeights[byte4] > 0 && l1 < 128) {
                directGfx.drawPixels(spritePixels[byte4], true, 0, spriteWidths[byte4], i1, l1, spriteWidths[byte4], spriteHeights[byte4], i, 4444);
                graphics.setClip(i1, l1, spriteWidths[byte4], spriteHeights[byte4]);
                refreshTile(tileXs[byte0], tileYs[byte0]);
                graphics.setClip(0, 0, 0xb0, 128);
            }
        }
        int i2 = (j1 - spriteDx[j]) + spriteDy[j] - stackRaise[byte0];
        if(byte2 == 0) {
            byte byte7;
            // Jump facings 17..24 replace the computed height with an arc. baseY is taken on frame
            // 0 and then lifted per frame by shortJumpHeights (short jumps 17..20) or
            // longJumpHeights (long jumps 21..24), e.g. 0, 12, 22, 9 px for a long jump.
            if((byte7 = getFacing(byte0)) >= 17 && byte7 <= 24) {
                if(animFrameIndex[byte0] == 0) {
                    baseY = i2;
                }
                if(byte7 >= 21) {
                    i2 = baseY - longJumpHeights[animFrameIndex[byte0]];
                } else {
                    i2 = baseY - shortJumpHeights[animFrameIndex[byte0]];
                }
            }
        } else if(isBlockerType(byte0)) {
            // Blocker types rise 9 px per level of their own moveRange.
            i2 -= moveRange[byte0] * 9;
        }
        if(i1 + spriteWidths[j] > 0 && i1 < 176 && i2 + spriteHeights[j] > 0 && i2 < 128) {
            directGfx.drawPixels(aword0[k], true, 0, spriteWidths[j], i1, i2, spriteWidths[j], spriteHeights[j], i, 4444);
            // propagateTiles raised drawDepth during the base draw, so it is restored before the
            // second overdraw.
            drawDepth = byte3;
            graphics.setClip(i1, i2, spriteWidths[j] + 0, spriteHeights[j] + 0);
            refreshTile(tileXs[byte0], tileYs[byte0]);
            graphics.setClip(0, 0, 0xb0, 128);
            return;
        }
    }

    private final void drawSprites() {
        sortByDepth(drawOrder, spriteCount);
        for(byte byte0 = 0; byte0 < spriteCount; byte0++) {
            if(isVisible(drawOrder[byte0])) {
                drawSprite(drawOrder[byte0]);
            }
        }

    }

    /**
     * Inline markup: '\n' breaks a line, '^' switches to highlight, '$' to blue and '~' back to
     * normal. Characters above 255 and spaces take 17 px, and lines wrap past width k. With flag
     * it only measures. Returns lines times l, e.g. 3 lines at 17 give 51. Characters outside y
     * 23..151 are not drawn.
     */
    final int drawWrappedText(Graphics g, int i, int j, String s, int k, int l, boolean flag) {
        g.getFont();
        g.setColor(0x17ab3);
        int i1 = 0;
        int j1 = 0;
        for(short word0 = 0; word0 < s.length(); word0++) {
            char c;
            if((c = s.charAt(word0)) == '\n') {
                j1 = 0;
                i1++;
            } else if(c == '^') {
                g.setColor(0xffcd30);
            } else if(c == '$') {
                g.setColor(255);
            } else if(c == '~') {
                g.setColor(0x17ab3);
            } else {
                int l1 = c > 255 ? 0x11 : font.charWidth(c);
                if(c == ' ') {
                    l1 = 0x11;
                }
                int i2;
                if(j1 + l1 > k) {
                    j1 = l1;
                    i2 = i;
                    i1++;
                } else {
                    i2 = i + j1;
                    j1 += l1;
                }
                int j2 = j + (i1 * l);
                if(!flag && j2 + 0x11 <= 168 && j2 >= 23) {
                    g.drawChar(c, i2, j2, 0);
                }
            }
        }

        return (i1 + 1) * l;
    }

    /**
     * Draws map tile (row byte0, column byte1). Tile (r, c) lands at x = 24 * (c - r) + cameraX
     * and y = 12 * (r + c) + cameraY, minus the tile's pixel height. With flag set this is an
     * overdraw pass for a sprite just drawn. Only tiles whose level is above drawDepth are
     * redrawn, together with their right and lower neighbours, so nearer scenery covers the
     * sprite.
     */
    private final void drawTile(byte byte0, byte byte1, boolean flag) {
        currentTile = tileAt(byte0, byte1);
        // 0 is an empty cell and -1 is off the map.
        if(currentTile <= 0) {
            return;
        }
        if(flag && tileLevels[currentTile] <= drawDepth) {
            return;
        }
        tileScreenX = (24 * (byte1 - byte0)) + cameraX;
        if(tileScreenX + 48 <= 0 || tileScreenX >= 176) {
            return;
        }
        tileScreenY = (12 * (byte0 + byte1)) + cameraY;
        tileScreenY -= tileHeights[currentTile];
        if(tileScreenY + tileHeights[currentTile] <= 0 || tileScreenY >= 128) {
            return;
        }
        // tileSlot maps the tile's image id to the cache slot assigned in loadScene.
        graphics.drawImage(tileImages[tileSlot[tileImageIds[currentTile]]], tileScreenX, tileScreenY, 0);
        if(flag) {
            short word0;
            if((word0 = tileAt(byte0, (byte) (byte1 + 1))) > 0) {
                drawTile(byte0, (byte) (byte1 + 1), false);
            }
            if((word0 = tileAt((byte) (byte0 + 1), byte1)) > 0) {
                drawTile((byte) (byte0 + 1), byte1, false);
            }
        }
    }

    private final void refreshTile(byte byte0, byte byte1) {
        propagateTiles(byte0, byte1);
    }

    /**
     * Arguments are (x, y), while drawTile takes (row, column). Redraws the three cells in front
     * of the sprite (x+1, y+1 and both) above drawDepth. It then steps one cell further diagonally
     * with drawDepth one higher, stopping at level 5 or the map edge, so taller scenery further in
     * front still covers the sprite. drawDepth is left raised; drawSprite restores it between its
     * two draws.
     */
    private final void propagateTiles(byte byte0, byte byte1) {
        drawTile(byte1, (byte) (byte0 + 1), true);
        drawTile((byte) (byte1 + 1), byte0, true);
        drawTile((byte) (byte1 + 1), (byte) (byte0 + 1), true);
        if(drawDepth < 5 && tileAt((byte) (byte1 + 1), (byte) (byte0 + 1)) != -1) {
            drawDepth++;
            propagateTiles((byte) (byte0 + 1), (byte) (byte1 + 1));
            return;
        } else {
            return;
        }
    }

    private final void drawArrowUp() {
        directGfx.fillTriangle(78, 200, 88, 206, 98, 200, 0x8fcc6600);
        directGfx.drawTriangle(78, 200, 88, 206, 98, 200, 0xff996600);
    }

    private final void drawArrowDown() {
        directGfx.fillTriangle(78, 198, 88, 192, 98, 198, 0x8fcc6600);
        directGfx.drawTriangle(78, 198, 88, 192, 98, 198, 0xff996600);
    }

    private final void drawShadow() {
        directGfx.fillPolygon(quadX, 0, quadY, 0, 4, 0x60000000);
    }

    public final void fillScreen(int i) {
        int j = graphics.getColor();
        graphics.setColor(i);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(j);
    }

    /**
     * translatePlayArea shifts drawing 40 px down so the 176x128 play area sits between the bars,
     * and undoes it before the HUD.
     */
    private final void renderFrame() {
        fillScreen(0);
        translatePlayArea(176, 208, 176, 128, false);
        long l = System.currentTimeMillis();
        graphics.setClip(0, 0, 176, 128);
        drawAllTiles();
        mapTime = System.currentTimeMillis() - l;
        drawSprites();
        System.currentTimeMillis();
        translatePlayArea(176, 208, 176, 128, true);
        if(state == 10) {
            clearBorders();
            return;
        } else {
            drawHud();
            return;
        }
    }

    private final boolean isActive(int i) {
        return activeFlags[i];
    }

    private final boolean isVisible(int i) {
        return visibleFlags[i];
    }

    private final short getFlagValue(byte byte0) {
        return flagValues[spriteIds[byte0]];
    }

    private final byte getFacing(byte byte0) {
        return facing[byte0];
    }

    private final byte[] getFrames(byte byte0) {
        return currentFrames[byte0];
    }

    private final short getFlag(short word0) {
        return flagValues[word0];
    }

    /**
     * Single-line text is 17 px per character wide. A box taller than the play area starts at 46,
     * so the top of the text shows first and the rest scrolls.
     */
    final void layoutDialog(boolean flag) {
        if(flag) {
            dialogWidth = 160;
        } else {
            dialogWidth = dialogText.length() * 0x11;
        }
        dialogX = (176 - dialogWidth) >> 1;
        dialogHeight = drawWrappedText(graphics, 0, 0, dialogText, dialogWidth, 0x11, true);
        dialogY = (208 - dialogHeight) >> 1;
        if(dialogY < 40) {
            dialogY = 46;
        }
        dialogTargetY = dialogY;
        textAnimating = true;
        dialogSpeed = 0;
    }

    private final byte getAiMode(byte byte0) {
        return aiMode[byte0];
    }

    /**
     * The base sprite drawn under a sprite of this type, or -1 for none.
     */
    private final byte getBaseSprite(byte byte0) {
        switch(byte0) {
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
     * True when byte0's linked id equals byte1's id.
     */
    private final boolean isLinked(byte byte0, byte byte1) {
        return linkIds[byte0] == spriteIds[byte1];
    }

    /**
     * Arguments are (row, column); -1 means off the map.
     */
    private final short tileAt(byte byte0, byte byte1) {
        if(byte0 < 0 || byte0 >= mapRows || byte1 < 0 || byte1 >= mapCols) {
            return -1;
        } else {
            return toUnsigned(mapTiles[(byte0 * mapCols) + byte1]);
        }
    }

    private final byte getClimbBonus(byte byte0) {
        switch(spriteType[byte0]) {
            case 5:
                return 1;
        }
        return 0;
    }

    /**
     * A key held while hidden would otherwise stay active.
     */
    protected final void hideNotify() {
        keyAction = 0;
    }

    /**
     * Builds the fixed-size tables (16 sprite slots with slot 0 the player, 447 persistent flags,
     * 20 tile image slots) and reads the world. /i is the scene layout, /m and /n the two
     * palettes, /t tile data, /o sprite pixels. An IOException stops loading at that point.
     */
    public final void loadAssets() {
        uiImages = new Image[3];
        hudImages = new Image[softKeyLabels.length];
        replayQueue = new byte[16];
        flagValues = new short[0x1bf];
        paletteA = new short[256];
        paletteB = new short[256];
        tileImages = new Image[ 0x14];
        slotImageIds = new short[ 0x14];
        spriteIds = new short[ 0x10];
        linkIds = new short[ 0x10];
        drawHeights = new byte[ 0x10];
        cooldown = new byte[ 0x10];
        tileXs = new byte[16];
        tileYs = new byte[16];
        currentFrames = new byte[16][];
        animFrameIndex = new byte[16];
        facing = new byte[16];
        activeFlags = new boolean[16];
        visibleFlags = new boolean[16];
        spriteType = new byte[ 0x10];
        screenXs = new int[ 0x10];
        screenYs = new int[ 0x10];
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
            InputStream inputstream;
            inputstream = openResource("/i");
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
            // Room for four exit markers per scene.
            markerX = new byte[sceneCount << 2];
            markerY = new byte[sceneCount << 2];

            //scene description
            for(int i = 0; i < sceneCount; i++) {
                // Per scene: width and height in tiles, then the map-wide x and y of its corner as
                // big-endian shorts. mapMaxX/mapMaxY and the largest tile count are gathered here;
                // mapTiles is sized to the largest scene and reused.
                sceneWidths[i] = (byte) inputstream.read();
                sceneHeights[i] = (byte) inputstream.read();
                sceneX[i] = readShort(inputstream);
                sceneY[i] = readShort(inputstream);
                int i1 = sceneWidths[i] * sceneHeights[i];
                if(maxTiles < i1) {
                    maxTiles = i1;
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
            for(int j = 0; j < uiImages.length; j++) {
                uiImages[j] = Image.createImage(new StringBuffer().append("/f").append(j).append(".png").toString());
            }

            showLoadProgress(98);
            showLoadProgress(99);
            for(int k = 0; k < hudImages.length; k++) {
                hudImages[k] = Image.createImage(new StringBuffer().append("/i").append(k).append(".png").toString());
            }

            showLoadProgress(100);
            bloodImage = Image.createImage("/blood.png");
            itemBackground = Image.createImage("/bg_item.png");
            System.gc();
        } catch(IOException ioexception) {
            return;
        }
    }

    /**
     * Reads tileCount records of 7 bytes: solid, height level, skipped, flags, pixel height,
     * skipped, image id. Index 0 is kept for the empty cell, so arrays have tileCount + 1 entries.
     */
    private final void loadTiles(InputStream inputstream)
        throws IOException {
        tileCount = (short) inputstream.read();

        tileSlot = new short[tileCount + 1];
        tileImageIds = new short[tileCount + 1];
        tileLevels = new byte[tileCount + 1];
        tileFlags = new byte[tileCount + 1];
        tileHeights = new short[tileCount + 1];
        tileSolid = new byte[tileCount + 1];
        tileSolid[0] = 0;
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

    /**
     * Reads spriteTotal sprites. Each has width, height, two anchor values, two offsets and a
     * palette bank (times 16 into the 256-entry palette), then 4-bit pixels. Sprites 46..57 also
     * get a second copy in altSprites 1..12.
     */
    private final void loadSpritePixels(InputStream inputstream)
        throws IOException {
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
            int i = -1;
            spriteWidths[j] = (byte) inputstream.read();
            spriteHeights[j] = (byte) inputstream.read();
            spriteBaseA[j] = (byte) inputstream.read();
            spriteDx[j] = (byte) inputstream.read();
            spriteBaseB[j] = (byte) inputstream.read();
            spriteDy[j] = (byte) inputstream.read();
            byte byte0 = (byte) inputstream.read();
            spritePixels[j] = new short[spriteWidths[j] * spriteHeights[j]];

            spritePixels[j] = new short[spriteWidths[j] * spriteHeights[j]];
            if(j >= 46 && j <= 57) {
                altSprites[j - 45] = new short[spriteWidths[j] * spriteHeights[j]];
                i = j - 45;
            }
            decodeSprite(inputstream, spriteWidths[j], spriteHeights[j], byte0 * 16, spritePixels[j], 0, false,
                         i);
            showLoadProgress(70 + (j / 3));
        }

    }

    /**
     * s0..s3 are MIDI and s4..s6 WAV, all prefetched. Index 0 plays on the title, 1 at game over,
     * 2 on pickups, 3 at the ending, 4 on damage, and 5 and 6 when types 8 and 7 toggle. A failure
     * leaves the later players null.
     */
    private final void loadSounds() {
        sounds = new Player[7];
        int i = 0;
        try {
            for(; i < 7; i++) {
                if(i >= 4)
                    sounds[i] = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/s").append(i).toString()), "audio/x-wav");
                else
                    sounds[i] = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/s").append(i).toString()), "audio/midi");
                sounds[i].prefetch();
            }

        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    private final void loadTitleImages() {
        try {
            titleImage = Image.createImage("/title.png");
            backgroundImage = Image.createImage("/bg.png");
            shadowImage = Image.createImage("/md.png");
            renImages = new Image[5];
            for(int i = 0; i < renImages.length; i++) {
                renImages[i] = Image.createImage(new StringBuffer().append("/ren").append(i).append(".png").toString());
            }

        } catch(IOException ioexception) {
            System.out.println("ddd");
            ioexception.printStackTrace();
            return;
        }
    }

    private final boolean isBlockerType(byte byte0) {
        return spriteType[byte0] == 27 || spriteType[byte0] == 28;
    }

    /**
     * Raised state: type 27 unless facing 2, type 28 when facing 0.
     */
    private final boolean isRaisedBlocker(byte byte0) {
        byte byte1;
        if((byte1 = spriteType[byte0]) == 27)
            return getFacing(byte0) != 2;
        return byte1 == 28 && getFacing(byte0) == 0;
    }

    private final boolean isPushable(byte byte0) {
        byte byte1;
        return (byte1 = spriteType[byte0]) == 3 || byte1 == 4;
    }

    private final boolean isMovable(byte byte0) {
        byte byte1;
        return (byte1 = spriteType[byte0]) == 30 || byte1 == 0 || byte1 == 1 || byte1 == 4 || byte1 == 3 || byte1 == 24 || byte1 == 31 || byte1 == 25;
    }

    /**
     * Moving types; their rank carries +1 over their tile height.
     */
    private final boolean isMover(byte byte0) {
        byte byte1;
        return (byte1 = spriteType[byte0]) == 1 || byte1 == 0 || byte1 == 4 || byte1 == 3 || byte1 == 24 || byte1 == 25 || byte1 == 30 || byte1 == 31;
    }

    /**
     * True during frames 1 and 2 of a long jump (facings 21..24), while the player is airborne.
     * Damage and stacking are skipped then.
     */
    private final boolean isPlayerInLongJump() {
        byte byte0 = getFacing((byte) 0);
        byte byte1 = animFrameIndex[0];
        if(byte0 >= 21 && byte0 <= 24 && byte1 >= 1 && byte1 < 3)
            return true;
        return false;
    }

    /**
     * True only while the player is idle (facings 4..7).
     */
    private final boolean isPlayerIdle() {
        byte byte0;
        return (byte0 = getFacing((byte) 0)) == 5 || byte0 == 6 || byte0 == 7 || byte0 == 4;
    }

    /**
     * Exit tiles come in six groups, each holding one tile from every exit range in leaveScene.
     * Groups A..F fix the draw level at 0..5.
     */
    private final boolean isPortalA(int i) {
        return i == 193 || i == 187 || i == 181 || i == 169;
    }

    private final boolean isPortalB(int i) {
        return i == 194 || i == 188 || i == 182 || i == 170;
    }

    private final boolean isPortalC(int i) {
        return i == 195 || i == 189 || i == 183 || i == 171;
    }

    private final boolean isPortalD(int i) {
        return i == 196 || i == 190 || i == 184 || i == 172;
    }

    private final boolean isPortalE(int i) {
        return i == 197 || i == 191 || i == 185 || i == 173;
    }
    private final boolean isPortalF(int i){
        return i == 198 || i == 192 || i == 186 || i == 174 ;
    }

    /**
     * Tiles 13..18 take a moving sprite, unless it rests on a raised blocker or a bridge (type 14)
     * facing 0 covers the tile. The first time, it starts falling set 12..15 (chosen from the
     * player's direction) and returns true. Once that set is showing, the sprite is deactivated.
     */
    private final boolean checkPit(byte byte0, byte byte1, byte byte2) {
        boolean flag = false;
        if(isMovable(byte0) && isPitTile(byte1, byte2)) {
            if(getFacing(byte0) >= 12 && getFacing(byte0) <= 15) {
                setActive(byte0, false);
                return true;
            }
            flag = true;
            if(blockerUnder[byte0] > 0) {
                return false;
            }
            for(byte byte3 = 0; byte3 < bridgeCount; byte3++) {
                byte byte4;
                if(samePosition(byte1, byte2, tileXs[bridgeIds[byte3]], tileYs[bridgeIds[byte3]]) && (byte4 = getFacing(bridgeIds[byte3])) == 0) {
                    flag = false;
                    break;
                }
            }

            if(flag) {
                if(byte0 == 0) {
                    switch(getFacing(byte0)) {
                        default:
                            break;

                        case 0:
                        case 4:
                        case 8:
                        case 17:
                        case 21:
                            setSpriteFrameSet(byte0, (byte) 15);
                            break;

                        case 1:
                        case 5:
                        case 9:
                        case 18:
                        case 22:
                            setSpriteFrameSet(byte0, (byte) 12);
                            break;

                        case 2:
                        case 6:
                        case 10:
                        case 19:
                        case 23:
                            setSpriteFrameSet(byte0, (byte) 13);
                            break;

                        case 3:
                        case 7:
                        case 11:
                        case 20:
                        case 24:
                            setSpriteFrameSet(byte0, (byte) 14);
                            break;
                    }
                } else {
                    setSpriteFrameSet(byte0, (byte) 12);
                }
            }
        }
        return flag;
    }

    /**
     * Recomputes the rank (height level used for drawing, contact and collisions) of sprite byte0
     * as if it stood at (x = byte1, y = byte2). The sum is tile height, +1 for moving sprites, +2
     * per active pushable block beneath, and a raised blocker's moveRange when it is high enough.
     * flag true also stores the result as lastRank. Example: a mover on a height-2 tile above one
     * block gets 2 + 1 + 2 = 5 and a draw raise of 18 px.
     */
    private final void updateRank(byte byte0, byte byte1, byte byte2, boolean flag) {
        byte byte3 = 0;
        byte byte4 = 0;
        // The player keeps its rank during frames 1..2 of a long jump, so it is neither lifted nor
        // dropped in mid air.
        if(spriteType[byte0] == 0 && isPlayerInLongJump()) {
            return;
        }
        // Type 5 sprites only get a rank at scene load; per-tick updates leave it alone.
        if(!flag && spriteType[byte0] == 5) {
            return;
        }
        if(isMover(byte0)) {
            for(int i = 0; i < pushableCount; i++) {
                if(isActive(pushableIds[i]) && samePosition(byte1, byte2, tileXs[pushableIds[i]], tileYs[pushableIds[i]]) && byte0 != pushableIds[i] && blockerUnder[pushableIds[i]] >= 0) {
                    // A block counts as standing on another only if its last rank is at least as
                    // high. The lower of two stacked blocks is therefore not raised by the upper
                    // one.
                    if(!isPushable(byte0)) {
                        byte3 += 2;
                    } else if(lastRank[byte0] >= lastRank[pushableIds[i]]) {
                        byte3 += 2;
                    }
                }
            }

            // blockerUnder holds the blocker id when the sprite rests on a raised blocker, the
            // negated id when the sprite is below the blocker's top, and 0 otherwise.
            blockerUnder[byte0] = 0;
            for(int j = 0; j < blockerCount; j++) {
                if(isRaisedBlocker(blockerIds[j]) && samePosition(byte1, byte2, tileXs[blockerIds[j]], tileYs[blockerIds[j]])) {
                    // Reaching the top needs lastRank + 1 to be at least the tile height plus the
                    // blocker's raise.
                    if(lastRank[byte0] + 1 >= tileLevels[tileAt(byte2, byte1)] + moveRange[blockerIds[j]]) {
                        byte4 = moveRange[blockerIds[j]];
                        blockerUnder[byte0] = blockerIds[j];
                        break;
                    }
                    blockerUnder[byte0] = (byte) -blockerIds[j];
                    break;
                }
            }

        }
        rank[byte0] = (byte) (tileLevels[tileAt(byte2, byte1)] + (isMover(byte0) ? 1 : 0) + byte3 + byte4);
        if(isBlockerType(byte0)) {
            rank[byte0] += moveRange[byte0];
        }
        if(flag) {
            lastRank[byte0] = rank[byte0];
            // For type 5, drawHeights holds the height in pixels, 33 + 9 per level. This
            // matches the exit-tile heights in drawSprite.
            if(spriteType[byte0] == 5) {
                if(rank[byte0] == 0) {
                    drawHeights[byte0] = 33;
                } else if(rank[byte0] == 2) {
                    drawHeights[byte0] = 51;
                } else if(rank[byte0] == 4) {
                    drawHeights[byte0] = 69;
                } else if(rank[byte0] == 5) {
                    drawHeights[byte0] = 78;
                }
            }
        }
        // 9 pixels of vertical raise per stacked level.
        stackRaise[byte0] = (byte) (byte3 * 9 + byte4 * 9);
    }

    /**
     * Picks the jump from an idle facing 4..7. A target 0 or 1 level up gives a short jump
     * (17..20). A lower target gives a short jump if the tile two ahead is higher, else a long
     * jump (21..24) across both. A target 2 or more levels up returns the facing unchanged.
     * Example facing 4: cost 1 at y-1 gives 17; cost -1 there and 0 at y-2 gives 21.
     */
    private final byte chooseJump(byte byte0) {
        byte byte1 = tileXs[0];
        byte byte2 = tileYs[0];
        byte byte3 = byte1;
        byte byte4 = byte2;
        byte byte5 = byte0;
        byte byte6 = byte0;
        switch(byte0) {
            default:
                break;

            case 4:
                byte2--;
                byte4 -= 2;
                byte5 = 17;
                byte6 = 21;
                break;

            case 5:
                byte1--;
                byte3 -= 2;
                byte5 = 18;
                byte6 = 22;
                break;

            case 6:
                byte1++;
                byte3 += 2;
                byte5 = 19;
                byte6 = 23;
                break;

            case 7:
                byte2++;
                byte4 += 2;
                byte5 = 20;
                byte6 = 24;
                break;
        }
        byte byte7;
        if((byte7 = computeMoveCost((byte) 0, byte1, byte2, true)) < 2) {
            if(byte7 >= 0) {
                byte0 = byte5;
            } else {
                byte byte8;
                if((byte8 = computeMoveCost((byte) 0, byte3, byte4, true)) >= 1) {
                    byte0 = byte5;
                } else {
                    byte0 = byte6;
                }
            }
        }
        return byte0;
    }

    /**
     * Turns key codes into actions. 1..4 are directions, 5 and 6 the soft keys (-6, -7), 7 the 5
     * key or select (-5), 8 '*', 9 '#' and 10 '2'; the other negative codes are navigation keys.
     * In hard mode during play (state 6), directions 1, 4, 3 and 2 become 4, 2, 1 and 3.
     */
    private final int mapKeyToAction(int i) {
        switch(i) {
            default:
                return 0;

            case -7:
                return 6;

            case -6:
                return 5;

            case -5:
            case 53: // '5'
                return 7;

            case -4:
            case 51: // '3'
                if(hardMode && state == 6) {
                    return 2;
                }
                return 4;

            case -3:
            case 55: // '7'
                if(hardMode && state == 6) {
                    return 1;
                }
                return 3;

            case -2:
            case 57: // '9'
                if(hardMode && state == 6) {
                    return 3;
                }
                return 2;

            case -1:
            case 49: // '1'
                if(hardMode && state == 6) {
                    return 4;
                }
                return 1;

            case 35: // '#'
                return 9;

            case 42: // '*'
                return 8;

            case 50: // '2'
                return 10;
        }
    }

    protected final synchronized void keyPressed(int i) {
        keyAction = mapKeyToAction(i);
        pressedKey = keyAction;
    }

    /**
     * Only marks the release; paint clears keyAction at the end of the frame.
     */
    protected final synchronized void keyReleased(int i) {
        int j;
        if((j = mapKeyToAction(i)) != 0) {
            keyPending = true;
        }
    }

    /**
     * Reads in exactly the order saveGame writes. Records 2..4 fill the existing seenFlags and
     * marker arrays. On failure it closes the store and returns false; fields read before the
     * failure keep their new values.
     */
    private final boolean loadSavedGame() {
        RecordStore recordstore;
        recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("iso_wow", false);
            byte abyte0[] = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            hardMode = datainputstream.readBoolean();
            soundOn = datainputstream.readBoolean();
            currentScene = datainputstream.readByte();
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
            recordstore.getRecord(2, seenFlags, 0);
            recordstore.getRecord(3, markerX, 0);
            recordstore.getRecord(4, markerY, 0);
            recordstore.closeRecordStore();
            return true;
        } catch(Exception exception) {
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
     * 0 is transparent (0), and n maps to palette[n + k]. flag picks paletteA; loadSpritePixels passes
     * false. i1 is the alternate-copy index or -1 for none; copies 1..6 use bank 0xf0 and the rest
     * 0xa0.
     */
    private final void decodeSprite(InputStream inputstream, int i, int j, int k, short aword0[], int l, boolean flag, int i1)
        throws IOException {
        short aword1[] = flag ? paletteA : paletteB;
        for(int j1 = 0; j1 < j; j1++) {
            for(int k1 = 0; k1 < i; k1 += 2) {
                int l1;
                if(((l1 = inputstream.read() & 0xff) & 0xf) > 0) {
                    aword0[l + (j1 * i) + k1] = aword1[(l1 & 0xf) + k];
                    if(i1 != -1) {
                        if(i1 < 7) {
                            altSprites[i1][l + (j1 * i) + k1] = aword1[(l1 & 0xf) + 0xf0];
                        } else {
                            altSprites[i1][l + (j1 * i) + k1] = aword1[(l1 & 0xf) + 0xa0];
                        }
                    }
                } else {
                    aword0[l + (j1 * i) + k1] = 0;
                    if(i1 != -1) {
                        altSprites[i1][l + (j1 * i) + k1] = 0;
                    }
                }
                if((l1 >> 4 & 0xf) > 0) {
                    aword0[(l + (j1 * i) + k1) + 1] = aword1[(l1 >> 4 & 0xf) + k];
                    if(i1 != -1) {
                        if(i1 < 7) {
                            altSprites[i1][(l + (j1 * i) + k1) + 1] = aword1[(l1 >> 4 & 0xf) + 0xf0];
                        } else {
                            altSprites[i1][(l + (j1 * i) + k1) + 1] = aword1[(l1 >> 4 & 0xf) + 0xa0];
                        }
                    }
                } else {
                    aword0[(l + (j1 * i) + k1) + 1] = 0;
                    if(i1 != -1) {
                        altSprites[i1][(l + (j1 * i) + k1) + 1] = 0;
                    }
                }
            }

        }

    }

    private final void loadTileImages(InputStream inputstream, short word0)
        throws IOException {
        for(int i = 1; i < tileCount + 1; i++) {
            for(int j = 0; j < word0; j++) {
                if(slotImageIds[j] == i) {
                    tileImages[j] = Image.createImage(new StringBuffer().append("/").append(((sceneCount * 2) - 1) + i).toString());
                    break;
                }
            }
            showLoadProgress(3 + (i >> 1));
        }
    }

    /**
     * 256 little-endian entries, forced opaque in the 4444 ARGB format DirectGraphics draws with:
     * bytes 0x34, 0x02 give 0xF234.
     */
    public final void readPalette(InputStream inputstream, short aword0[])
        throws IOException {
        for(int i = 0; i < 256; i++) {
            aword0[i] = (short) ((inputstream.read() & 0xff) | (inputstream.read() << 8 & 0xff00) | 0xf000);
        }

    }

    /**
     * Loads the sprite list of scene i into slots 1 onward, after the player. Each record holds id
     * (short), type, x, y, aiMode, moveMinX, moveMinY, moveRange, homeRow, frame set and linked id
     * (short). On failure the sprites read so far remain.
     */
    private final void loadSceneSprites(int i) {
        spriteCount = 1;
        pushableCount = 0;
        bridgeCount = 0;
        blockerCount = 0;
        try {
            InputStream inputstream = openResource(new StringBuffer().append("/").append(sceneCount + i).toString());
            System.out.println(new StringBuffer().append(sceneCount).append("debg ").append(i).toString());
            byte byte0;
            byte byte1 = (byte) ((byte0 = (byte) inputstream.read()) >= 16 ? 16 : byte0);
            for(int j = 0; j < byte1 && spriteCount < 16; j++) {
                spriteIds[spriteCount] = readShort(inputstream);
                spriteType[spriteCount] = (byte) inputstream.read();
                if(spriteType[spriteCount] == 1) {
                    // Types 1 and 24 turn into 30 and 31 at random, more often in later scenes.
                    // (0..31) - 4 <= i holds i + 5 times in 32, e.g. 5/32 in scene 0 and always
                    // from scene 27.
                    if(((random.nextInt() & 0x1f) - 4) <= i) {
                        spriteType[spriteCount] = 30;
                    }
                } else if(spriteType[spriteCount] == 24 && ((random.nextInt() & 0x1f) - 4) <= i) {
                    spriteType[spriteCount] = 31;
                }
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
                        // Toggle-like types copy their linked persistent flag and start toggled
                        // when it is 1, so earlier state returns on re-entry.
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
                            // The wait counters become frame-based; updateSprites counts them
                            // down.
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
                            for(byte byte2 = 1; byte2 < spriteCount; byte2++) {
                                if(getFlagValue(spriteCount) == spriteIds[byte2]) {
                                    setSpritePosition(spriteCount, tileXs[byte2], tileYs[byte2]);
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
     * Scrolls the overview map while a direction is held. inRect with zero size tests that a map
     * corner sits exactly on an anchor point, which stops that direction. scrollX and scrollY stay
     * within 0..mapMax.
     */
    private final void handleScroll() {
        setOrigin(scrollX, scrollY);
        setIsoQuad(0, 0, mapMaxX, mapMaxY);
        switch(keyAction) {
            default:
                return;

            case 1:
                if(!inRect(quadPolyX[2], quadPolyY[2], 0x68, 0, 0, 0) && !inRect(quadPolyX[1], quadPolyY[1], 0x68, 0, 0, 0)) {
                    scrollX++;
                    if(scrollX > mapMaxX) {
                        scrollX = mapMaxX;
                        break;
                    }
                }
                break;

            case 2:
                if(!inRect(quadPolyX[0], quadPolyY[0], 0x68, 0x54, 0, 0) && !inRect(quadPolyX[3], quadPolyY[3], 0x68, 0x54, 0, 0)) {
                    scrollX--;
                    if(scrollX < 0) {
                        scrollX = 0;
                        break;
                    }
                }
                break;

            case 3:
                if(!inRect(quadPolyX[0], quadPolyY[0], 0x68, 0x54, 0, 0) && !inRect(quadPolyX[1], quadPolyY[1], 0x68, 0x54, 0, 0)) {
                    scrollY--;
                    if(scrollY < 0) {
                        scrollY = 0;
                        break;
                    }
                }
                break;

            case 4:
                if(!inRect(quadPolyX[3], quadPolyY[3], 0x68, 0x54, 0, 0) && !inRect(quadPolyX[2], quadPolyY[2], 0x68, 0x54, 0, 0)) {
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
     * 6 by 3 px per unit, so four frames of one unit cover a 24 by 12 px tile step. The target
     * follows so animateCamera doesn't pull the camera back.
     */
    private final void moveCamera(byte byte0, byte byte1) {
        cameraX += byte0 * 6;
        cameraTargetX = cameraX;
        cameraY += byte1 * 3;
        cameraTargetY = cameraY;
    }

    /**
     * Maps idle facings 4..7 to walking 0..3.
     */
    private final void setWalkingFacing(byte byte0, byte byte1) {
        switch(byte1) {
            default:
                break;

            case 4:
                byte1 = 0;
                break;

            case 5:
                byte1 = 1;
                break;

            case 6:
                byte1 = 2;
                break;

            case 7:
                byte1 = 3;
                break;
        }
        setSpriteFrameSet(byte0, byte1);
    }

    /**
     * Moves at most scrollSpeed px per axis per tick without overshooting, then refreshes every
     * sprite's screen position.
     */
    private final void animateCamera() {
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
        for(byte byte0 = 0; byte0 < spriteCount; byte0++) {
            updateSpriteScreen(byte0);
        }

    }

    private final void stopSounds() {
        try {
            for(int i = 0; i < sounds.length; i++) {
                // 400 is Player.STARTED; a player that failed to load stays null.
                if(sounds[i] != null && sounds[i].getState() == 400) {
                    sounds[i].stop();
                }
            }

        } catch(MediaException mediaexception) {
            return;
        }
    }

    /**
     * Arguments are (x, y).
     */
    private final boolean isPitTile(byte byte0, byte byte1) {
        short word0;
        if((word0 = tileAt(byte1, byte0)) != 13 && word0 != 14 && word0 != 15 && word0 != 16 && word0 != 17 && word0 != 18) {
            return false;
        } else {
            return true;
        }
    }

    private final boolean inRect(int i, int j, int k, int l, int i1, int j1) {
        return i >= k && j >= l && i <= k + i1 && j <= l + j1;
    }

    /**
     * Runs one frame of the state machine; run() drives it through repaint and serviceRepaints at
     * least 150 ms apart. lastKey latches the last pressed action for this frame only, while
     * keyAction stays set as long as the key is held.
     */
    protected final synchronized void paint(Graphics g) {
        g.setFont(font);
        graphics = g;
        directGfx = DirectUtils.getDirectGraphics(graphics);
        if(pressedKey != 0) {
            lastKey = pressedKey;
        }
        // showLoadProgress repaints with loading set. Only the progress bar is drawn, and keys
        // pressed meanwhile are dropped.
        if(loading) {
            System.out.println(new StringBuffer().append("proc: ").append(progress).toString());
            if(progress > 100) {
                progress = 100;
            }
            fillScreen(0);
            graphics.setColor(0xb00000);
            graphics.drawRoundRect(36, 200, 104, 6, 4, 4);
            String s = "读取中…";
            graphics.drawString(s, 0xb0 - font.stringWidth(s) >> 1, 95, 0);
            // Green rises with progress: 5 << 10 at 0% up to 15 << 10 at 100%.
            graphics.setColor(progress / 10 + 5 << 10);
            graphics.fillRect(38, 202, progress, 3);
            String s1 = new StringBuffer().append("").append(progress).append("%").toString();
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

            // Splash screens 1..3 each last 8 ticks; the title images load on the way into state
            // 4.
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
                // Assets load inside paint, with state 7 on the stack for the duration.
                if(lastKey == 7) {
                    System.gc();
                    pushState((byte) 7);
                    loadAssets();
                    popState();
                    pushState((byte) 5);
                    break;
                }
                drawTitleScreen();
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
                    if(lastKey == 1) {
                        menuCursor--;
                        // Without a save, the load entry (1) is skipped in both directions.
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

                    case 0:
                        pushState((byte) 7);
                        resetGameState();
                        // Facing 5 is set first because loadScene's rank pass and the first draw
                        // read the player's facing and frames.
                        setSpriteFrameSet((byte) 0, (byte) 5);
                        System.out.println("starting setStage()");
                        loadScene(startSceneId, startX, startY);
                        System.out.println("setStage() ok!");
                        setActive(0, true);
                        adjustEnergy(16);
                        popState();
                        pushState((byte) 6);
                        // The intro text is pushed on top of play, so play starts when it closes.
                        showDialog(6, -1, true);
                        break;

                    case 1:
                        if(recordExists) {
                            // loadSavedGame restores currentScene, and the
                            // scene is rebuilt from it.
                            loadSavedGame();
                            pushState((byte) 7);
                            setSpriteFrameSet((byte) 0, facing[0]);
                            loadScene(currentScene, tileXs[0], tileYs[0]);
                            setActive(0, true);
                            popState();
                            pushState((byte) 6);
                        }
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
                        showDialog(hardMode ? 9 : 2, -1, true);
                        break;

                    case 4:
                        showDialog(3, -1, true);
                        break;

                    case 5:
                        running = false;
                        break;
                }
                break;

            case 6:
                // '#' opens the overview map centred on the current scene.
                if(lastKey == 9) {
                    scrollX = sceneX[currentScene];
                    scrollY = sceneY[currentScene];
                    pushState((byte) 9);
                    break;
                }
                // Saving and the pause menu need the player idle (facings 4..7).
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
                // Input and sprites advance only once the camera has settled; until then it
                // scrolls 16 px per tick.
                if(cameraX == cameraTargetX && cameraY == cameraTargetY) {
                    long l = System.currentTimeMillis();
                    handlePlayerMove();
                    updateTime = System.currentTimeMillis() - l;
                    updateSprites();
                    System.currentTimeMillis();
                } else {
                    scrollSpeed = 16;
                    animateCamera();
                }
                renderFrame();
                drawHudPart(menuPanel);
                break;

            // Overview map. The left soft key cycles zoom 1..3, '#' or the right soft key closes
            // it, and held direction keys scroll.
            case 9:
                renderFrame();
                drawHudPart(zoomPanel);
                drawHudPart(backPanel);
                updateTileSize();
                setOrigin(scrollX, scrollY);
                drawMap();
                if(lastKey != 9 && lastKey != backPanel[2]) {
                    if(lastKey == zoomPanel[2]) {
                        mapZoom++;
                        if(mapZoom > 3) {
                            mapZoom = 1;
                        }
                        break;
                    }
                    if(keyAction >= 1 && keyAction <= 4) {
                        handleScroll();
                    }
                    break;
                }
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
                    handlePlayerMove();
                    updateSprites();
                    renderFrame();
                    drawShadow();
                    graphics.setColor(0xffcd30);
                    byte byte0 = animFrameIndex[0];
                    byte byte1 = (byte) (getFrames((byte) 0).length - 1);
                    // The text rises 5 px for each remaining death frame.
                    graphics.drawString("游戏 结束", 176 - font.stringWidth("游戏 结束") >> 1, (208 - font.getHeight() >> 1) + ((byte1 - byte0) * 5), 0);
                    drawHudPart(backPanel);
                    if(lastKey == backPanel[2]) {
                        waitForState(5);
                    }
                    break;
                }

            case 13:
                if(lastKey == okPanel[2] || lastKey == 7) {
                    dialogTimer = 0;
                }
                // dialogTimer > 0 counts ticks down, 0 closes the dialog, and -1 waits for a key.
                // The left soft key or 5 forces 0.
                if(dialogTimer > 0) {
                    dialogTimer--;
                } else {
                    if(dialogTimer == 0) {
                        System.gc();
                        popState();
                        break;
                    }
                    if(dialogTimer == -1) {
                        // Keys 1 and 2 scroll long text by one 17 px line, or 6 px on the first
                        // and last step, so it stops flush at 46 on top or 162 below. dialogSpeed
                        // 23 overshoots and is clamped to the target.
                        if(!textAnimating) {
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
                            dialogY += dialogSpeed;
                            if(dialogSpeed >= 0 && dialogY >= dialogTargetY) {
                                dialogY = dialogTargetY;
                            } else if(dialogSpeed <= 0 && dialogY <= dialogTargetY) {
                                dialogY = dialogTargetY;
                            }
                        }
                    }
                }
                // The dialog is redrawn only while it moves; otherwise the previous picture stays.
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
                renderFrame();
                drawShadow();
                drawHudPart(okPanel);
                drawHudPart(backPanel);
                drawMenu(0, 40, 176, 128, pauseMenuItems, true);
                if(lastKey == okPanel[2]) {
                    switch(menuCursor) {
                        default:
                            break;

                        case 0:
                            scrollX = sceneX[currentScene];
                            scrollY = sceneY[currentScene];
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
                            showDialog(hardMode ? 9 : 2, -1, true);
                            break;

                        case 4:
                            redrawPending = true;
                            showDialog(3, -1, true);
                            break;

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

            case 15:
                // After the ending text (5) closes, this pushes 16 and shows text 4. When that
                // closes, state 16 unwinds to the main menu.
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
                            // hardMode rotates the direction keys in play and shows the matching
                            // layout text (8 or 7).
                            hardMode = !hardMode;
                            int textIndex = hardMode ? 8 : 7;
                            popState();
                            showDialog(textIndex, -1, true);
                        }
                    } else {
                        popState();
                    }
                    // Back in the main menu (5) or pause menu (14), the cursor returns to the
                    // options entry.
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
        // Keys are consumed once per frame. A release clears keyAction only after this frame has
        // used it, so even a short tap acts.
        lastKey = 0;
        pressedKey = 0;
        if(keyPending) {
            keyAction = 0;
            keyPending = false;
        }
    }

    public final void playSound(int i) {
        if(soundOn && sounds[i] != null) {
            try {
                sounds[i].start();
            } catch(MediaException mediaexception) {
                mediaexception.printStackTrace();
            }
        }
    }

    /**
     * byte1 is the touching sprite's type. Pickups hide the sprite and set its persistent flag so
     * it isn't loaded again. 20..22 carry items 1..3 (flag 2), and 26 carries the last item, which
     * starts the ending.
     */
    private final void touchSprite(byte byte0, byte byte1) {
        switch(byte1) {
            default:
                break;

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
                int i = 0;
                for(int j = 0; j < pushableCount; j++) {
                    if(samePosition(tileXs[0], tileYs[0], tileXs[pushableIds[j]], tileYs[pushableIds[j]])) {
                        i = 1;
                        break;
                    }
                }

                if(i == 0) {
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
                setActive(byte0, false);
                setFlagValue(byte0, 1);
                playSound(2);
                break;

            case 13:
                addScore(20);
                setActive(byte0, false);
                setFlagValue(byte0, 1);
                playSound(2);
                break;

            case 20:
            case 21:
            case 22:
                setActive(byte0, false);
                setFlagValue(byte0, 2);
                if(byte1 == 20) {
                    flagValues[1] = 2;
                } else if(byte1 == 21) {
                    flagValues[2] = 2;
                } else if(byte1 == 22) {
                    flagValues[3] = 2;
                }
                playSound(2);
                break;

            case 23:
                adjustEnergy(6);
                setActive(byte0, false);
                setFlagValue(byte0, 1);
                playSound(2);
                break;

            case 26:
                setActive(byte0, false);
                setFlagValue(byte0, 2);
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
        state = stateStack[--stackTop];
    }

    /**
     * i must already be somewhere on the stack.
     */
    private final void waitForState(int i) {
        while(state != i) {
            popState();
        }
    }

    /**
     * Push from idle facing 4..7. A block in front must be at exactly the player's level, and the
     * tile beyond must have cost 0 or less. Then every block there at or above the player's level
     * takes that block's aiMode and faces the push direction, and push facing 8..11 is returned.
     * Otherwise the facing comes back unchanged.
     */
    private final byte choosePush(byte byte0) {
        byte byte1 = tileXs[0];
        byte byte2 = tileYs[0];
        byte byte3 = byte1;
        byte byte4 = byte2;
        byte byte5 = byte0;
        switch(byte0) {
            default:
                break;

            case 4:
                byte2--;
                byte4 -= 2;
                byte5 = 8;
                break;

            case 5:
                byte1--;
                byte3 -= 2;
                byte5 = 9;
                break;

            case 6:
                byte1++;
                byte3 += 2;
                byte5 = 10;
                break;

            case 7:
                byte2++;
                byte4 += 2;
                byte5 = 11;
                break;
        }
        byte byte6 = -1;
        for(int i = 0; i < pushableCount; i++) {
            if(rank[0] <= rank[pushableIds[i]] && samePosition(byte1, byte2, tileXs[pushableIds[i]], tileYs[pushableIds[i]])) {
                if(computeMoveCost(pushableIds[i], byte3, byte4, false) > 0) {
                    byte6 = -1;
                    break;
                }
                if(rank[0] == rank[pushableIds[i]]) {
                    byte6 = aiMode[pushableIds[i]];
                }
            }
        }

        if(byte6 != -1) {
            for(int j = 0; j < pushableCount; j++) {
                if(rank[0] <= rank[pushableIds[j]] && samePosition(byte1, byte2, tileXs[pushableIds[j]], tileYs[pushableIds[j]])) {
                    aiMode[pushableIds[j]] = byte6;
                    setWalkingFacing(pushableIds[j], byte0);
                }
            }

        } else {
            byte5 = byte0;
        }
        return byte5;
    }

    /**
     * The stack holds 16 entries; every push needs a matching pop.
     */
    public final void pushState(byte byte0) {
        stateStack[stackTop] = state;
        state = byte0;
        stackTop++;
    }

    /**
     * Toggles sprite byte0 and every sprite linked to its id. With flag, the linked ones are
     * queued for the animated replay in state 10 instead. Returns true when that replay starts.
     */
    private final boolean toggleLinked(byte byte0, boolean flag) {
        toggleSprite(byte0);
        toggleFlagValue(byte0);
        for(byte byte1 = 1; byte1 < spriteCount; byte1++) {
            if(isLinked(byte1, byte0)) {
                if(flag) {
                    replayQueue[replayCount] = byte1;
                    replayCount++;
                } else {
                    toggleSprite(byte1);
                    toggleFlagValue(byte1);
                }
            }
        }

        if(flag && replayCount > 0) {
            replayTicks = (byte) (5 * replayCount);
            pushState((byte) 10);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Big-endian: bytes 0x01, 0x2C give 300.
     */
    static final short readShort(InputStream inputstream)
        throws IOException {
        return (short) ((short) inputstream.read() << 8 & 0xff00 | (short) inputstream.read() & 255);
    }

    /**
     * Stores the map-wide positions of the current scene's exit tiles for the overview map.
     */
    private final void collectMarkers() {
        for(int i = 0; i < mapTileCount; i++) {
            short tile = toUnsigned(mapTiles[i]);
            if(isPortalA(tile) || isPortalB(tile) || isPortalC(tile) || isPortalD(tile) || isPortalE(tile) || isPortalF(tile)) {
                markerY[markerCount] = (byte) (sceneY[currentScene] + i / mapCols);
                markerX[markerCount] = (byte) (sceneX[currentScene] + i % mapCols);
                markerCount++;
            }
        }

    }

    /**
     * For respawning sprites, (moveMinX, moveMinY) and (moveRange, homeRow) serve as two spawn
     * points: directions 2 and 3 use the first, 0 and 1 the second. The sprite first stays hidden
     * for slot * 4 ticks (slot 3 gives 12), and again if the spawn tile is blocked.
     */
    private final void respawn(byte byte0, byte byte1) {
        if(cooldown[byte0] != 0) {
            setVisible(byte0, false);
            cooldown[byte0]--;
            return;
        }
        cooldown[byte0] = (byte) (byte0 << 2);
        if(byte1 != 2 && byte1 != 3) {
            if(byte1 == 1 || byte1 == 0) {
                setSpritePosition(byte0, moveRange[byte0], homeRow[byte0]);
            }
        } else {
            setSpritePosition(byte0, moveMinX[byte0], moveMinY[byte0]);
        }
        if(computeMoveCost(byte0, tileXs[byte0], tileYs[byte0], false) > 0) {
            setVisible(byte0, false);
            return;
        }
        updateSpriteScreen(byte0);
    }

    private final void resetArrays() {
        for(int i = 0; i < tileSlot.length; i++) {
            tileSlot[i] = -1;
        }

        for(int j = 0; j < cooldown.length; j++) {
            cooldown[j] = 0;
        }

    }

    /**
     * Frames start at least 150 ms apart; the loop yields until then. exitApp follows once running
     * is cleared.
     */
    public final void run() {
        while(running) {
            frameCounter++;
            long l = System.currentTimeMillis();
            repaint();
            renderTime = System.currentTimeMillis() - l;
            serviceRepaints();
            System.currentTimeMillis();
            System.currentTimeMillis();

            for(; System.currentTimeMillis() - l < 150L; Thread.yield());
        }
        DetonatorAPP.exitApp();
    }

    /**
     * Record 1 holds the settings, then player state and all flag values; loadSettings reads just
     * its first two booleans. A new store gets ids 1..4 from the adds in this order. recordExists
     * turns true only after everything is written.
     */
    private final void saveGame() {
        RecordStore recordstore = null;
        try {
            if(recordExists) {
                recordstore = RecordStore.openRecordStore("iso_wow", false);
            } else {
                recordstore = RecordStore.openRecordStore("iso_wow", true);
            }
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeBoolean(hardMode);
            dataoutputstream.writeBoolean(soundOn);
            dataoutputstream.writeByte(currentScene);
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
     * Finds the scene containing map-wide tile (i, j), lowest index first, and loads it with the
     * player at the matching local tile.
     */
    private final boolean enterSceneAt(int i, int j) {
        for(byte byte0 = 0; byte0 < sceneX.length; byte0++) {
            short word0 = sceneX[byte0];
            short word1 = sceneY[byte0];
            if(i >= word0 && i < word0 + sceneWidths[byte0] && j >= word1 && j < word1 + sceneHeights[byte0]) {
                int k = i - sceneX[byte0];
                int l = j - sceneY[byte0];
                pushState((byte) 7);
                loadScene(byte0, (byte) k, (byte) l);
                popState();
                return true;
            }
        }

        return false;
    }

    /**
     * Also makes it visible (visibleFlags), which drawing and contact check.
     */
    private final void setActive(int i, boolean flag) {
        activeFlags[i] = flag;
        setVisible(i, flag);
    }

    private final void setVisible(int i, boolean flag) {
        visibleFlags[i] = flag;
    }

    private final void centerCameraOn(byte byte0) {
        setCameraTarget(72, 120, tileXs[byte0], tileYs[byte0], true);
        updateSpriteScreen((byte) 0);
    }

    private final void toggleFlagValue(byte byte0) {
        if(getFlagValue(byte0) == 0) {
            setFlagValue(byte0, 1);
        } else {
            setFlagValue(byte0, 0);
        }
    }

    private final void setFlagValue(byte byte0, int i) {
        flagValues[spriteIds[byte0]] = (short) i;
    }

    /**
     * facing records the set index; byte1 must exist in that type's frame table.
     */
    private final void setSpriteFrameSet(byte byte0, byte byte1) {
        currentFrames[byte0] = spriteFrames[spriteType[byte0]][byte1];
        animFrameIndex[byte0] = 0;
        facing[byte0] = byte1;
    }

    /**
     * Marks the sprite moved for resetRanks.
     */
    private final void setSpritePosition(byte byte0, byte byte1, byte byte2) {
        tileXs[byte0] = byte1;
        tileYs[byte0] = byte2;
        movedFlags[byte0] = true;
    }

    /**
     * Loads scene byte0 with the player at local tile (x = byte1, y = byte2). Order matters. Map
     * bytes are scanned into image slots before the cache is rebuilt, and exits are collected on
     * the first visit. The player and camera are placed before the scene's sprites load, and ranks
     * are built last, once all positions are known.
     */
    private final void loadScene(byte byte0, byte byte1, byte byte2) {
        System.gc();
        showLoadProgress(1);
        clearKeyAction();
        currentScene = byte0;
        mapCols = sceneWidths[byte0];
        mapRows = sceneHeights[byte0];
        mapTileCount = (short) (mapCols * mapRows);
        try {
            short word0 = 0;
            resetArrays();
            showLoadProgress(2);
            InputStream inputstream = openResource(new StringBuffer().append("/").append(byte0).toString());
            int i = 0;
            // Each new image id gets the next of 20 cache slots. Beyond 20, slot 19 is reused and
            // the number of extra ids goes to the log.
            for(int j = 0; j < mapTileCount; j++) {
                mapTiles[j] = (byte) inputstream.read();
                short word1;
                if((word1 = toUnsigned(mapTiles[j])) != 0 && tileSlot[tileImageIds[word1]] == -1) {
                    if(word0 == 20) {
                        i++;
                        word0 = 19;
                    }
                    tileSlot[tileImageIds[word1]] = word0;
                    slotImageIds[word0] = tileImageIds[word1];
                    word0++;
                }
            }

            showLoadProgress(3);
            if(i != 0) {
                System.out.println(new StringBuffer().append("ERROR loading map").append(byte0).append(", only").append(20).append(" TILES permitted in a single Scene,you exceed:").append(i).append(" plus").toString());
            }
            inputstream.close();
            inputstream = openResource("/t");
            clearImageCache();
            loadTileImages(inputstream, word0);
            inputstream.close();
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        showLoadProgress(97);
        System.out.println("load current scene's tile info ok!!");
        // Exit markers for the overview map are collected once per scene; seenFlags also marks the
        // scene visited.
        if(seenFlags[byte0] == 0) {
            collectMarkers();
            seenFlags[byte0] = 1;
        }
        showLoadProgress(98);
        setSpritePosition((byte) 0, byte1, byte2);
        drawOrder[0] = 0;
        // false snaps the camera without scrolling.
        setCameraTarget(72, 120, tileXs[0], tileYs[0], false);
        updateSpriteScreen((byte) 0);
        showLoadProgress(99);
        System.out.println("starting loadSprites()");
        loadSceneSprites(byte0);
        showLoadProgress(100);
        System.out.println("load sprites ok.");
        // Ranks start from scratch; flag true also stores lastRank and type 5 draw heights.
        resetRanks(true);
        for(byte byte3 = 0; byte3 < spriteCount; byte3++) {
            updateRank(byte3, tileXs[byte3], tileYs[byte3], true);
        }

    }

    /**
     * State 19 was pushed before the prompt form; returning to the canvas pops it.
     */
    protected final void showNotify() {
        if(state == 19) {
            popState();
        }
        keyAction = 0;
    }

    /**
     * Returns the opposite walking direction; with flag it also moves the sprite one tile that
     * way.
     */
    private final byte reverseFacing(byte byte0, boolean flag) {
        byte byte1;
        switch(byte1 = getFacing(byte0)) {
            default:
                break;

            case 0:
            case 4:
                byte1 = 3;
                if(flag) {
                    tileYs[byte0]++;
                }
                break;

            case 1:
            case 5:
                byte1 = 2;
                if(flag) {
                    tileXs[byte0]++;
                }
                break;

            case 2:
            case 6:
                byte1 = 1;
                if(flag) {
                    tileXs[byte0]--;
                }
                break;

            case 3:
            case 7:
                byte1 = 0;
                if(flag) {
                    tileYs[byte0]--;
                }
                break;
        }
        return byte1;
    }

    /**
     * Maps walking 0..3 to idle 4..7; other facings pass through.
     */
    private final byte toIdleFacing(byte byte0) {
        switch(byte0) {
            default:
                return byte0;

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
     * Returns how many height levels the tile at (x = byte1, y = byte2) lies above the mover's own
     * level. 0 or less can be walked onto, 1 can only be jumped onto, and 127 means impassable.
     * Impassable covers off the map, a tile whose solid byte is 0, a type 7 sprite facing 4 or 7,
     * and a type 17..19 sprite facing 0 or 2. Movers of types 10 and 29 skip the block and sprite
     * checks. flag is true only when planning a jump.
     */
    private final byte computeMoveCost(byte byte0, byte byte1, byte byte2, boolean flag) {
        short word0;
        if((word0 = tileAt(byte2, byte1)) == -1) {
            return 127;
        }
        byte byte3 = 0;
        byte byte4 = tileLevels[word0];
        byte byte5 = rank[byte0];
        // Sprites other than the player lose the +1 that updateRank gives movers, so they
        // compare tile heights directly. The player keeps it: a player on a height-2 tile (rank 3)
        // gets 0 for a height-3 tile and 1 for height 4.
        if(isMover(byte0) && byte0 != 0) {
            byte5--;
        }
        if(spriteType[byte0] != 10 && spriteType[byte0] != 29) {
            for(byte byte6 = 0; byte6 < pushableCount; byte6++) {
                if(isActive(pushableIds[byte6]) && samePosition(byte1, byte2, tileXs[pushableIds[byte6]], tileYs[pushableIds[byte6]])) {
                    // j is the mover's level minus the block's tile level. A block held below a
                    // raised blocker (negative blockerUnder) adds two levels unless the mover is 4
                    // or more above it. Any other block adds two unless the mover is 4 or more
                    // below it.
                    int j = byte5 - (rank[pushableIds[byte6]] - 1);
                    if(blockerUnder[pushableIds[byte6]] < 0) {
                        if(j < 4) {
                            byte3 += 2;
                        }
                    } else if(j > -4) {
                        byte3 += 2;
                    }
                }
            }

            for(byte byte7 = 0; byte7 < spriteCount; byte7++) {
                if(samePosition(byte1, byte2, tileXs[byte7], tileYs[byte7])) {
                    if(isRaisedBlocker(byte7)) {
                        if(!flag) {
                            int k;
                            // A raised blocker (types 27/28) adds its moveRange to the tile. When
                            // walking, a resulting step k of 2 or 3 blocks outright, and 1 or less
                            // lets the raised top be stood on. At 4 or more the plain tile height
                            // is used.
                            if((k = byte4 + moveRange[byte7] - (byte0 != 0 ? byte5 : byte5 - 1)) > 1 && k < 4) {
                                return 127;
                            }
                            if(k <= 1) {
                                byte4 += moveRange[byte7];
                            }
                        } else if(moveRange[byte7] - byte3 - (byte0 != 0 ? byte5 : byte5 - 1) <= 4) {
                            byte4 += moveRange[byte7];
                        }
                    } else if(spriteType[byte7] == 7) {
                        byte otherFacing;
                        if((otherFacing = getFacing(byte7)) == 7 || otherFacing == 4) {
                            return 127;
                        }
                    } else {
                        byte otherFacing;
                        if((spriteType[byte7] == 17 || spriteType[byte7] == 18 || spriteType[byte7] == 19) && ((otherFacing = getFacing(byte7)) == 0 || otherFacing == 2)) {
                            return 127;
                        }
                    }
                }
            }
        }

        // Exit tiles never block the player, so it can always reach a scene edge.
        if(byte0 == 0 && (isPortalA(word0) || isPortalB(word0) || isPortalC(word0) || isPortalD(word0) || isPortalE(word0) || isPortalF(word0))) {
            return 0;
        }
        if(tileSolid[word0] == 0)
            return 127;
        return (byte) ((byte4 + byte3) - byte5);
    }

    private final boolean samePosition(byte byte0, byte byte1, byte byte2, byte byte3) {
        return byte0 == byte2 && byte1 == byte3;
    }

    /**
     * Offsets by half the size difference: (176, 208) against (176, 128) gives (0, 40).
     */
    private final void translatePlayArea(int i, int j, int k, int l, boolean flag) {
        if(i != k || j != l)
            if(flag)
                graphics.translate(-(i - k) >> 1, -(j - l) >> 1);
            else
                graphics.translate(i - k >> 1, j - l >> 1);
    }

    /**
     * One tick of the player. Walking facings 0..3 and jumps 17..24 scroll the camera each frame
     * while the player stays at the screen anchor. The tile changes halfway through a walk, or on
     * frames 1 and 3 of a two-tile jump. When the set ends it checks death, hazards and the held
     * key, then picks the next facing.
     */
    private final void handlePlayerMove() {
        byte byte0;
        byte byte1 = byte0 = getFacing((byte) 0);
        int i = 0;
        int j = 0;
        byte byte2 = tileXs[0];
        byte byte3 = tileYs[0];
        // byte1 becomes the idle facing (4..7) to fall back to, and byte2/byte3 the tile the move
        // ends on. Facing 0 moves y-1, 1 x-1, 2 x+1, 3 y+1. Short jumps 17..20 move the same way;
        // long jumps 21..24 cover two tiles.
        switch(byte0) {
            default:
                break;

            case 0:
            case 17:
                i = -1;
                j = 1;
                byte1 = 4;
                byte3--;
                break;

            case 1:
            case 18:
                i = 1;
                j = 1;
                byte1 = 5;
                byte2--;
                break;

            case 2:
            case 19:
                i = -1;
                j = -1;
                byte1 = 6;
                byte2++;
                break;

            case 3:
            case 20:
                i = 1;
                j = -1;
                byte1 = 7;
                byte3++;
                break;

            case 8:
            case 25:
                byte1 = 4;
                break;

            case 9:
            case 26:
                byte1 = 5;
                break;

            case 10:
                byte1 = 6;
                break;

            case 11:
                byte1 = 7;
                break;

            case 21:
                i = -2;
                j = 2;
                byte1 = 4;
                byte3--;
                break;

            case 22:
                i = 2;
                j = 2;
                byte1 = 5;
                byte2--;
                break;

            case 23:
                i = -2;
                j = -2;
                byte1 = 6;
                byte2++;
                break;

            case 24:
                i = 2;
                j = -2;
                byte1 = 7;
                byte3++;
                break;
        }
        animFrameIndex[0]++;
        moveCamera((byte) i, (byte) j);
        if(animFrameIndex[0] < getFrames((byte) 0).length) {
            if(byte0 >= 21 && byte0 <= 24) {
                if(animFrameIndex[0] == 1 || animFrameIndex[0] == 3) {
                    setSpritePosition((byte) 0, byte2, byte3);
                }
                return;
            }
            if(animFrameIndex[0] == getFrames((byte) 0).length >> 1) {
                setSpritePosition((byte) 0, byte2, byte3);
            }
            return;
        }
        // With no energy the death set (16) plays once and the game-over state takes over; after
        // that its last frame is held.
        if(energy == 0) {
            if(byte0 != 16) {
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
        setSpriteFrameSet((byte) 0, byte1);
        if(keyAction == 0)
            return;
        byte byte4 = tileXs[0];
        byte byte5 = tileYs[0];
        currentTile = tileAt(byte5, byte4);
        byte byte6 = getFacing((byte) 0);
        // Standing on an exit tile and pressing toward its edge loads the neighbouring scene
        // instead of moving.
        if(isPortalA(currentTile) || isPortalB(currentTile) || isPortalC(currentTile) || isPortalD(currentTile) || isPortalE(currentTile) || isPortalF(currentTile)) {
            boolean flag = false;
            if(currentScene == stageOrder[0] && keyAction == stageOrder[1] && !billingFlags[0]) {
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
            if(leaveScene(byte4, byte5, keyAction, byte6)) {
                return;
            }
        }
        // The first press toward a direction only turns the player (idle facings 4..7). A press
        // while already facing it walks (0..3) if computeMoveCost allows. Action 1 is x-1, 2 is
        // x+1, 3 is y+1, 4 is y-1.
        switch(keyAction) {
            case 1:
                if(byte1 == 5) {
                    if(computeMoveCost((byte) 0, (byte) (byte4 - 1), byte5, false) <= 0) {
                        byte1 = 1;
                    }
                } else {
                    byte1 = 5;
                }
                break;

            case 2:
                if(byte1 == 6) {
                    if(computeMoveCost((byte) 0, (byte) (byte4 + 1), byte5, false) <= 0) {
                        byte1 = 2;
                    }
                } else {
                    byte1 = 6;
                }
                break;

            case 3:
                if(byte1 == 7) {
                    if(computeMoveCost((byte) 0, byte4, (byte) (byte5 + 1), false) <= 0) {
                        byte1 = 3;
                    }
                } else {
                    byte1 = 7;
                }
                break;

            case 4:
                if(byte1 == 4) {
                    if(computeMoveCost((byte) 0, byte4, (byte) (byte5 - 1), false) <= 0) {
                        byte1 = 0;
                    }
                } else {
                    byte1 = 4;
                }
                break;

            // Action 7 (the 5 key) first tries to push a block. If choosePush leaves the
            // facing unchanged, it works a type 8 switch under the player or an item holder in
            // front.
            case 7:
                if((byte1 = choosePush(byte6)) == byte6) {
                    byte frontX = tileXs[0];
                    byte frontY = tileYs[0];
                    byte byte11 = byte6;
                    switch(byte6) {
                        default:
                            break;

                        case 4:
                            frontY--;
                            byte11 = 25;
                            break;

                        case 5:
                            frontX--;
                            byte11 = 26;
                            break;
                    }
                    for(byte byte12 = 0; byte12 < spriteCount; byte12++) {
                        if(samePosition(tileXs[0], tileYs[0], tileXs[byte12], tileYs[byte12])) {
                            switch(spriteType[byte12]) {
                                case 8:
                                    toggleLinked(byte12, true);
                                    break;

                                default:
                                    break;
                            }
                        } else if(samePosition(frontX, frontY, tileXs[byte12], tileYs[byte12])) {
                            switch(spriteType[byte12]) {
                                default:
                                    break;

                                // An item holder (types 17..19) whose linked flag is 2 takes the
                                // item. The flag and item slot 1..3 become 1, the linked sprites
                                // toggle in animated order, and the player plays facing 25 or 26
                                // when facing 4 or 5. With the flag at 0, text 1 is shown instead.
                                case 17:
                                case 18:
                                case 19:
                                    if(flagValues[linkIds[byte12]] == 2) {
                                        flagValues[linkIds[byte12]] = 1;
                                        if(spriteType[byte12] == 17) {
                                            flagValues[1] = 1;
                                        } else if(spriteType[byte12] == 18) {
                                            flagValues[2] = 1;
                                        } else if(spriteType[byte12] == 19) {
                                            flagValues[3] = 1;
                                        }
                                        toggleLinked(byte12, true);
                                        byte1 = byte11;
                                        break;
                                    }
                                    if(flagValues[linkIds[byte12]] == 0) {
                                        showDialog(1, noticeTicks, false);
                                    }
                                    break;
                            }
                        }
                    }
                }
                break;

            // Action 10 (the 2 key) jumps.
            case 10:
                byte1 = chooseJump(byte6);
                break;

            default:
                break;
        }
        setSpriteFrameSet((byte) 0, byte1);
    }

    /**
     * Advances every non-player sprite by one tick: contact with the player, sliding between
     * tiles, and per-aiMode behaviour when a frame set ends. Slot 0, the player, is handled by
     * handlePlayerMove.
     */
    private final void updateSprites() {
        for(byte byte0 = 1; byte0 < spriteCount; byte0++) {
            if(isActive(byte0)) {
                byte type = spriteType[byte0];
                byte frameCount = (byte) getFrames(byte0).length;
                byte mode = getAiMode(byte0);
                byte dir = getFacing(byte0);
                byte nextX = tileXs[byte0];
                byte nextY = tileYs[byte0];
                updateSpriteScreen(byte0);
                if(samePosition(nextX, nextY, tileXs[0], tileYs[0]) && isVisible(byte0) && getFrames(byte0)[animFrameIndex[byte0]] != -128) {
                    int diff;
                    // Contact fires when the sprite and the player stand at the same level.
                    // Non-moving sprites lack the +1 movers carry, so it is added before
                    // comparing. Type 5 also touches a player one level below it, or one level
                    // above it when the player's facing is 17 or less, or two above it during a
                    // long jump.
                    if((diff = (isMover(byte0) ? (int) rank[byte0] : rank[byte0] + 1) - rank[0]) == 0) {
                        touchSprite(byte0, type);
                    } else if(type == 5) {
                        if(diff == 1) {
                            touchSprite(byte0, type);
                        } else if(diff == -1 && getFacing((byte) 0) <= 17) {
                            touchSprite(byte0, type);
                        } else if(diff == 2 && getFacing((byte) 0) >= 21 && getFacing((byte) 0) <= 24) {
                            touchSprite(byte0, type);
                        }
                    }
                }
                int step;
                // step is a pixel offset from the tile the sprite is drawn at. The first half of
                // the frames slide toward the next tile, then the tile changes and the offset
                // turns negative. Example with 4 frames: frame 0 gives 1, 1 gives 2, 2 gives -1, 3
                // gives 0, and the tile switches when frame 2 is reached.
                if((step = animFrameIndex[byte0] + 1) > frameCount >> 1) {
                    step -= frameCount;
                }
                // Modes 1, 2, 4 and 5 walk; directions 0..3 head for y-1, x-1, x+1 and y+1, at 6
                // by 3 px per step unit.
                if(mode == 1 || mode == 2 || mode == 4 || mode == 5) {
                    switch(dir) {
                        case 0:
                            screenXs[byte0] += step * 6;
                            screenYs[byte0] -= step * 3;
                            nextY--;
                            break;

                        case 1:
                            screenXs[byte0] -= step * 6;
                            screenYs[byte0] -= step * 3;
                            nextX--;
                            break;

                        case 2:
                            screenXs[byte0] += step * 6;
                            screenYs[byte0] += step * 3;
                            nextX++;
                            break;

                        case 3:
                            screenXs[byte0] -= step * 6;
                            screenYs[byte0] += step * 3;
                            nextY++;
                            break;

                        default:
                            break;
                    }
                }
                if(animFrameIndex[byte0] < frameCount - 1) {
                    // Types 2 and 6 wait moveMinX ticks (scaled by frame count at load) before
                    // playing their frames. The wait is refilled from moveMinY each time the set
                    // ends.
                    if(type != 2 && type != 6 || moveMinX[byte0] == 0) {
                        animFrameIndex[byte0]++;
                        if(animFrameIndex[byte0] == frameCount >> 1) {
                            setSpritePosition(byte0, nextX, nextY);
                        }
                    } else {
                        moveMinX[byte0]--;
                    }
                } else if(checkPit(byte0, tileXs[byte0], tileYs[byte0])) {
                    setFlagValue(byte0, 1);
                } else if(mode == 3) {
                    setSpriteFrameSet(byte0, dir);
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
                                            setFlagValue(other, spriteIds[byte0]);
                                        }
                                        if(getFacing(byte0) == 4) {
                                            toggleLinked(byte0, false);
                                        }
                                    }
                                } else if(isPushable(other) && getFlagValue(other) == spriteIds[byte0]) {
                                    setFlagValue(other, 0);
                                }
                            }
                            if(pressed == 0 && dir == 5) {
                                toggleLinked(byte0, false);
                            }
                            continue;
                        }
                        if(type == 27) {
                            // Direction 1 holds its last frame and toggles once the player has
                            // left the tile, or stands on it idle or pushing (facings 4..11). Its
                            // blocker references are then cleared.
                            if(dir == 1) {
                                animFrameIndex[byte0] = (byte) (getFrames(byte0).length - 1);
                                if(!samePosition(nextX, nextY, tileXs[0], tileYs[0])) {
                                    toggleSprite(byte0);
                                    forgetBlocker(byte0);
                                } else {
                                    byte playerFacing;
                                    if((playerFacing = getFacing((byte) 0)) < 8 && playerFacing > 3 || playerFacing > 7 && playerFacing < 12) {
                                        toggleSprite(byte0);
                                        forgetBlocker(byte0);
                                    }
                                }
                            } else if(dir == 0) {
                                // Direction 0 toggles when a moving sprite stands one level above
                                // it, unless the player is in mid long jump.
                                for(byte other = 0; other < spriteCount; other++) {
                                    if(isMover(other) && samePosition(tileXs[other], tileYs[other], nextX, nextY) && rank[byte0] == rank[other] - 1 && !isPlayerInLongJump()) {
                                        toggleSprite(byte0);
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        moveMinX[byte0] = moveMinY[byte0];
                    }
                } else if(mode == 4) {
                    // Mode 4 finishes one move and idles; a type 3 then goes on in mode 5.
                    setSpriteFrameSet(byte0, toIdleFacing(dir));
                    if(spriteType[byte0] == 3) {
                        aiMode[byte0] = 5;
                    }
                } else {
                    // Patrol: x stays within moveMinX..moveRange and y within moveMinY..homeRow.
                    // At an edge the sprite reverses when the range is a single line; otherwise it
                    // sidesteps along the other axis.
                    byte targetX = tileXs[byte0];
                    byte targetY = tileYs[byte0];
                    int roll;
                    // Mode 1 takes a random walking direction half the time (roll 0..7 out of
                    // 0..15).
                    if((roll = random.nextInt() & 0xf) < 8 && mode == 1) {
                        setSpriteFrameSet(byte0, (byte) roll);
                    }
                    byte currentDir;
                    int newDir;
                    switch(currentDir = getFacing(byte0)) {
                        case 0:
                            if(--targetY < moveMinY[byte0]) {
                                targetY++;
                                if(moveMinX[byte0] == moveRange[byte0]) {
                                    newDir = 3;
                                    break;
                                }
                                if(targetX == moveMinX[byte0]) {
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
                            if(--targetX < moveMinX[byte0]) {
                                targetX++;
                                if(moveMinY[byte0] == homeRow[byte0]) {
                                    newDir = 2;
                                    break;
                                }
                                if(targetY == moveMinY[byte0]) {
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
                            if(++targetX > moveRange[byte0]) {
                                targetX--;
                                if(moveMinY[byte0] == homeRow[byte0]) {
                                    newDir = 1;
                                    break;
                                }
                                if(targetY == moveMinY[byte0]) {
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
                            if(++targetY > homeRow[byte0]) {
                                targetY--;
                                if(moveMinX[byte0] == moveRange[byte0]) {
                                    newDir = 0;
                                    break;
                                }
                                if(targetX == moveMinX[byte0]) {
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
                    if(computeMoveCost(byte0, targetX, targetY, false) <= getClimbBonus(byte0)) {
                        setSpriteFrameSet(byte0, (byte) newDir);
                        if(type == 5) {
                            // Type 5 shows only when its own tile is passable. Hidden ones become
                            // visible, and those on a blocked tile go back through respawn.
                            byte cost = computeMoveCost(byte0, tileXs[byte0], tileYs[byte0], false);
                            if(!isVisible(byte0) && cost <= getClimbBonus(byte0)) {
                                setVisible(byte0, true);
                            } else if(cost > getClimbBonus(byte0)) {
                                respawn(byte0, (byte) newDir);
                            } else {
                                setSpritePosition(byte0, targetX, targetY);
                                updateSpriteScreen(byte0);
                            }
                        } else if(type == 10 || type == 29) {
                            setSpritePosition(byte0, targetX, targetY);
                            updateSpriteScreen(byte0);
                        }
                    } else if(mode == 1) {
                        setSpriteFrameSet(byte0, (byte) ((roll & 3) + 4));
                    } else if(mode != 2 && mode != 7) {
                        if(mode == 5) {
                            setSpriteFrameSet(byte0, toIdleFacing(currentDir));
                            for(byte k = 0; k < pushableCount; k++) {
                                if(samePosition(tileXs[byte0], tileYs[byte0], tileXs[pushableIds[k]], tileYs[pushableIds[k]]) && spriteType[pushableIds[k]] == 4) {
                                    aiMode[pushableIds[k]] = 4;
                                }
                            }
                            continue;
                        }
                        if(mode == 6) {
                            respawn(byte0, (byte) newDir);
                        }
                    } else {
                        setSpriteFrameSet(byte0, reverseFacing(byte0, false));
                    }
                }
            }
        }
        // Ranks are recomputed after all moves, so contact and stacking on the next tick see the
        // new positions.
        resetRanks(false);
        for(byte byte1 = 0; byte1 < spriteCount; byte1++) {
            updateRank(byte1, tileXs[byte1], tileYs[byte1], false);
        }
    }
}
