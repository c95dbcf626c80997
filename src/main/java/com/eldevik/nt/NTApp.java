/*
 * Runs the menu screens, screen layout, in-game HUD and per-frame key polling of a level-based
 * game on a MIDP canvas, while the level logic lives in the static Level class. init reads the
 * sound flag from a record store, loads sounds, measures fonts and divides the screen between the
 * level view, a health bar, a HUD text line and an item row, publishing the view rectangle through
 * Level's static fields. begin must follow init, since it uses the loaded menu image, and it opens
 * the main menu. Selections and back presses reach onKey and onBack, which pick the next numbered
 * state and pass it to setState, where the canvas texts, mode and item rows are set. Level loading
 * is handed to a worker thread through requestUpdate and runWorker, which share updatePending and
 * stopRequested under this object's lock. During play render draws the HUD around the level and
 * queues run, which packs the keys into bitmasks for Level.instance.update, so input is polled
 * once per painted frame.
 */
package com.eldevik.nt;

import com.eldevik.app.NTMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Assets;
import unnamed.Entity;
import unnamed.Level;
import unnamed.LoadingCanvas;
import unnamed.Player;

/**
 * Serves as the canvas entity for both menus and play, and as the Runnable that render queues with
 * callSerially; the constructor stores each new object in the static instance field, so that field
 * holds the most recently built one.
 */
public class NTApp implements Entity, Runnable
{

    /**
     * When false, the menu image is neither loaded in init nor drawn, and the menu screens and HUD
     * fall back to plain fill colours.
     */
    public static boolean imagesEnabled = true;
    /**
     * They select the HUD font.
     */
    public static int fontFace = Font.FACE_PROPORTIONAL;
    public static int fontStyle = Font.STYLE_BOLD;
    public static int fontSize = Font.SIZE_SMALL;
    /**
     * Set when state 10, the final reward screen, is entered; cleared when a level is picked from
     * the level list in state 8.
     */
    public static boolean gameWon = false;
    /**
     * Copied from the canvas in init; screenHeight is taken from screenHeights[1], while render
     * uses screenHeights[0] for the height of the area below the bar.
     */
    public static short screenWidth;
    public static short screenHeight;
    public static NTApp instance;
    public LoadingCanvas canvas;
    /**
     * Current menu state, 0 to 12, kept in step with currentMenu by setState; onKey and onBack
     * both dispatch on it, and state 6 is active play.
     */
    public byte menuState;
    /**
     * Filled by loadScript and walked by nextToken; scriptPos is the read cursor, and tokenStart
     * and tokenLength mark the last token found.
     */
    public byte scriptBuffer[];
    public short scriptPos;
    public short tokenStart;
    public short tokenLength;

    /**
     * Rows are picked by index throughout the class: 0 and 1 are the main and pause menus, 3 and 4
     * the sound labels chosen by 3 + soundSetting[0], 10 to 14 the control pages shown as 10 +
     * item, 16 to 18 per-level texts shown as 16 + selectedItem, 20 to 24 per-mode texts shown as
     * 19 + subState, 25 to 30 the end screens, 31 the accepted entry codes, 32 the short mode
     * labels drawn at subState - 1, and 33 to 35 the labels indexed by player.level; row 61 is a
     * one-entry scratch row overwritten before display.
     */
    public String texts[][] = {
        {
            "\u5f00\u59cb\u6e38\u620f", "\u63a7\u5236", "\u58f0\u97f3 \u5f00", "\u5173\u4e8e", "\u9000\u51fa", "\u8f93\u5165"
        }, {
            "\u6682\u505c", "", "\u7ee7\u7eed", "\u63a7\u5236", "\u58f0\u97f3\u5f00", "\u4e3b\u83dc\u5355"
        }, {
            "\u7ee7\u7eed", "\u9000\u51fa"
        }, {
            "\u58f0\u97f3\u5173"
        }, {
            "\u58f0\u97f3\u5f00"
        }, {
            "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u4e48?"
        }, {
            "\u627e\u5230\u5e76\u8f93\u5165\u6253\u5f00\u7279", "\u6b8a\u6e38\u620f\u6a21\u5f0f\u7684\u5bc6\u7801\uff01"
        }, {
            "\u8f7d\u5165\u4e2d..."
        }, {
            "\u793a\u4f8b\u5de5\u4f5c\u5ba4-\u56fd\u5bb6\u5b9d\u85cf", "\u7248\u672c: 1.0.0", "", "\u5ba2\u670d\u7535\u8bdd:", " 01234567",
            "\u5ba2\u670d\u90ae\u7bb1:", " help@studio.example", ""
        }, {
            "\u603b\u4f53\u63a7\u5236", "\u4f7f\u7528\u7f57\u76d8", "\u590f\u6d1b\u7279", "\u56fd\u5bb6\u6863\u6848", "\u5730\u4e0b\u5893\u7a74"
        }, {
            "\u6309\u65b9\u5411\u952e\u6216<2> <4> <6>", " <8> \u952e\u5411\u4e0a\u8df3\u3001\u5de6\u53f3",
            "\u79fb\u52a8\u3001\u5411\u4e0b\u4fef\u8eab\u3002  ",
            "\u6309\u4f4f\u5de6\u3001\u53f3\u952e\u53ef\u4ee5\u8dd1", "\u52a8\u3002                      ",
            "\u65b9\u5411\u952e\u4e0a\u6216<3>\u952e\u8fdc\u8df3", "\u3002                        ",
            "\u6309<2>\u952e\u6216\u4e0a\u65b9\u5411\u952e\u722c", "\u4e0a\u969c\u788d\u7269\u3002              ",
            "\u6309<7><9>\u952e\u6311\u9009\u7269\u54c1\u3002", "\u6309<5>\u952e\u4f7f\u7528\u4f60\u7684\u7269\u54c1",
            "\u6216\u4f7f\u7528\u94a5\u5319\u6253\u5f00\u95e8\u3002 ",
            "\u6309<2>\u6216\u4e0a\u65b9\u5411\u952e\u7a7f\u8fc7", "\u6253\u5f00\u7684\u95e8\u3002             ", "",
            "\u5de6\u8f6f\u952e\u6682\u505c\u6e38\u620f\u3002   ", ""
        }, {
            "\u5f53\u4f60\u7a7f\u8fc7\u4e00\u4e2a\u95e8\u4e4b\u540e",
            "\u4e00\u4e2a\u7f57\u76d8\u51fa\u73b0\u5728\u4f60\u7684",
            "\u5934\u4e0a,\u7f57\u76d8\u7684\u65b9\u5411\u6307",
            "\u5411\u4f60\u8981\u627e\u7684\u4e0b\u4e00\u4e2a\u95e8",
            "\u7684\u4f4d\u7f6e\u3002\u7f57\u76d8\u51fa\u73b0\u5728",
            "\u4f60\u7b2c\u4e00\u6b21\u79fb\u52a8\u7684\u65f6\u5019",
            "\u3002\u7f57\u76d8\u7528\u4e8e\u6307\u660e\u65b9\u5411",
            ",\u4f46\u662f\u8bb0\u4f4f\u4f60\u4ecd\u7136\u9700",
            "\u8981\u627e\u5230\u653e\u5728\u5176\u4ed6\u5730\u65b9",
            "\u7684\u7269\u54c1\u3002\u5982\u679c\u7f57\u76d8\u6307",
            "\u5411\u4e0a\u65b9\u8868\u660e\u4f60\u73b0\u5728\u8fdb",
            "\u5165\u7684\u95e8\u548c\u521a\u521a\u51fa\u6765\u7684", "\u95e8\u662f\u540c\u4e00\u4e2a\u95e8\u3002     ",
            "\u5982\u679c\u8fdb\u5165\u4e00\u4e2a\u95e8\u4e4b\u540e",
            "\u6ca1\u6709\u7bad\u5934\u8868\u660e\u4f60\u8981\u8fd4",
            "\u56de\u539f\u8def\u53bb\u62ff\u4f60\u6ca1\u6709\u62ff", "\u7684\u4e1c\u897f\u3002                "
        }, {
            "\u53cd\u590d\u6309<5>\u952e\u7528\u94c1\u68d2\u64ac\u5f00", "\u6728\u6876\u3002                      ",
            "\u7ad9\u5728\u7bb1\u5b50\u4e0a\u6309\u4e0a\u6216<2>\u952e",
            "\u6293\u4f4f\u4e0a\u9762\u7684\u7ef3\u7d22\u3002       "
        }, {
            "\u6309<1>\u952e\u6216\u786e\u5b9a\u952e\u4f7f\u7528", "\u9ebb\u9189\u67aa\u3002                ",
            "\u5982\u679c\u7ad9\u5728\u7bb1\u5b50\u4e0a,\u90a3\u5c31",
            "\u8e72\u4e0b\u5e76\u5411\u654c\u4eba\u5f00\u706b\u3002",
            "\u7ad9\u5728\u6392\u6c14\u7ba1\u4e0b\u9762,\u6309<2>",
            "\u952e\u6216\u65b9\u5411\u952e\u4e0a\u4ee5\u8fdb\u5165", "\u3002                           ",
            "\u5411\u51fa\u53e3\u722c\u884c,\u5e76\u6309<8>\u952e",
            "\u6216\u65b9\u5411\u952e\u4e0b\u4ece\u6392\u6c14\u7ba1", "\u4e2d\u51fa\u6765\u3002                  ",
            "\u53cd\u590d\u6309<5>\u952e\u7528\u94c1\u68cd\u6253", "\u5f00\u7535\u68af\u7684\u95e8\u3002           ",
            "\u6309<2>\u6216\u65b9\u5411\u952e\u4e0a\u8fdb\u5165", "\u7535\u68af\u3002                  ",
            "\u6309\u65b9\u5411\u952e\u4e0a\u6216<2>\u952e\u5173", "\u95ed\u706f\u3002                    "
        }, {
            "\u6309\u4e0a\u4e0b\u6216<2> <8>\u952e\u4e0a  ", "\u4e0b\u68af\u5b50\u3002                 ",
            "\u53cd\u590d\u7684\u6309<5>\u952e\u6253\u5f00\u67dc",
            "\u5b50,\u4e00\u4e9b\u67dc\u5b50\u91cc\u6709\u7269  ", "\u54c1\u3002                     ",
            "\u6309<2>\u952e\u6216\u65b9\u5411\u952e\u4e0a\u5411",
            "\u4e0a\u8df3\u8d77\u6293\u4f4f\u7ef3\u7d22\u3002    ",
            "\u95e8\u5fc5\u987b\u7528\u94a5\u5319\u6253\u5f00\u3002", "            ", ""
        }, {
            "\u590f\u6d1b\u7279", "\u56fd\u5bb6\u6863\u6848", "\u5730\u4e0b\u5893\u7a74"
        }, {
            "\u76ee\u6807", "\u627e\u5230\u4eba\u9020\u7269\u5e76\u5728", "\u5341\u4e94\u5206\u949f\u5185\u9003\u8dd1!"
        }, {
            "\u76ee\u6807", "\u627e\u5230\u72ec\u7acb\u5ba3\u8a00", "\u5e76\u9003\u51fa\u6863\u6848\u5ba4!"
        }, {
            "\u76ee\u6807", "\u6536\u9f50\u624b\u6447\u66f2\u67c4,", "\u8fdb\u5165\u5893\u5ba4!"
        }, {
            "\u9519\u8bef\u7684\u5bc6\u7801"
        }, {
            "\u65f6\u95f4\u6a21\u5f0f", "", "\u5e26\u7740\u72ec\u7acb\u5ba3\u8a00", "\u9003\u51fa\u6863\u6848\u5ba4\u3002"
        }, {
            "\u5165\u95e8\u6a21\u5f0f", "", "\u8fd9\u4e2a\u6a21\u5f0f\u4e2d\u6240\u6709", "\u7684\u95e8\u90fd\u662f\u6253\u5f00\u7684\u3002"
        }, {
            "\u65e0\u654c\u6a21\u5f0f", "", "\u5728\u8fd9\u4e2a\u6a21\u5f0f\u4e2d\u4f60", "\u6709\u65e0\u6570\u6761\u751f\u547d!"
        }, {
            "\u6781\u5ea6\u6a21\u5f0f", "",
            "\u5e26\u7740\u72ec\u7acb\u5ba3\u8a00", "\u9003\u51fa\u6863\u6848\u5ba4,", "\u4f60\u4ec5\u6709\u4e00\u6761\u751f\u547d\u3002"
        }, {
            "\u6700\u540e\u7684\u6a21\u5f0f", "",
            "\u5e26\u7740\u72ec\u7acb\u5ba3\u8a00", "\u9003\u51fa\u6863\u6848\u5ba4,", "\u4f60\u4ec5\u6709\u5341\u4e94\u5206\u949f", "\u548c\u4e00\u6761\u751f\u547d\u3002"
        }, {
            "\u5b9d\u85cf\u5728\u4f60\u4eec\u9644\u8fd1\u3002", "\u5c3d\u5feb!"
        }, {
            "\u5b9d\u85cf\u5728\u4f60\u4eec\u9644\u8fd1\u3002", "\u5c3d\u5feb!"
        }, {
            "\u5b9d\u85cf\u5728\u4f60\u4eec\u9644\u8fd1\u3002", "\u5c3d\u5feb!"
        }, {
            "\u5411\u7206\u70b8\u7684\u65b9\u5411\u9003\u8dd1\uff01"
        }, {
            "\u5ba3\u8a00\u540e\u9762\u7684\u5730\u56fe\u6307", "\u51fa\u4e86\u5893\u5ba4\u4e0b\u9762\u85cf\u6709",
            "\u5b9d\u85cf\u7684\u6559\u5802\u3002  "
        }, {
            "\u4f60\u627e\u5230\u4e86\u5386\u53f2\u4e0a", "\u6700\u73cd\u8d35\u7684\u5b9d\u85cf\u3002", "\u606d\u559c!", ""
        }, {
            "12161773", "09051774", "06151775", "01151776", "07041776"
        }, {
            "\u4f7f\u7528\u7684\u65f6\u95f4", "\u5165\u95e8", "\u65e0\u654c", "\u6781\u7aef", "\u6700\u7ec8"
        }, {
            "\u7b2c\u56db\u5c42\u7532\u677f", "\u7b2c\u4e09\u5c42\u7532\u677f", "\u7b2c\u4e8c\u5c42\u7532\u677f",
            "\u7b2c\u4e00\u5c42\u7532\u677f"
        }, {
            "\u50a8\u85cf\u5ba4", "\u5730\u4e0b\u5ba4", "3\u5c42", "2\u5c42", "1\u5c42", "\u5927\u5385"
        }, {
            "\u7b2c\u4e00\u5c42", "\u7b2c\u4e8c\u5c42", "\u7b2c\u4e09\u5c42", "\u7b2c\u56db\u5c42",
            "\u7b2c\u4e94\u5c42"
        }, {
            "\u706f\u5f00\u5173"
        }, {
            "\u706f\u5149\u5173"
        }, {
            "\u706f\u5149\u5f00"
        }, {
            "\u95e8\u88ab\u6253\u5f00\u4e86!"
        }, {
            "\u5173\u95ed!"
        }, {
            "\u627e\u5230\u94a5\u5319"
        }, {
            "\u627e\u5230\u94c1\u68cd!"
        }, {
            "\u627e\u5230\u7269\u54c1!"
        }, {
            "\u627e\u5230\u72ec\u7acb\u5ba3\u8a00!"
        }, {
            "\u627e\u5230\u624b\u6447\u66f2\u67c4!"
        }, {
            "\u4f60\u9700\u8981\u4f7f\u7528\u7269\u54c1\u9003\u8131.", "\u7ee7\u7eed\u5bfb\u627e!"
        }, {
            "\u4f60\u9700\u8981\u5ba3\u8a00\u4ee5\u9003\u8131.", "\u7ee7\u7eed\u5bfb\u627e!"
        }, {
            "\u4f60\u9700\u89813\u4e2a\u673a\u8f74\u4ee5\u9003\u8131.", "\u7ee7\u7eed\u5bfb\u627e!"
        }, {
            "\u9009\u62e9\u7269\u54c1\u5e76\u7528\u5b83\u4eec\u79bb\u5f00!"
        }, {
            "\u9009\u62e9\u65b9\u6848\u5e76\u8bbe\u6cd5\u79bb\u5f00!"
        }, {
            "\u4f7f\u7528\u624b\u6447\u66f2\u67c4\u79bb\u5f00!"
        }, {
            "\u5411\u4e0a\u8df3\u8fdb\u5165\u6392\u6c14\u7ba1"
        }, {
            "\u53d8\u6362\u706f\u5149", "\u6309\u65b9\u5411\u952e\u4e0a\u6fc0\u6d3b."
        }, {
            "\u53d1\u73b0\u9ebb\u9189\u67aa!", "\u6309<1>\u952e\u6216\u786e", "\u5b9a\u952e\u4f7f\u7528.   "
        }, {
            "\u6309\u65b9\u5411\u952e\u4e0a\u9690\u85cf\u5f71\u5b50!"
        }, {
            "\u63095\u952e\u4f7f\u7528\u94c1\u68cd\u6253\u5f00\u7535\u68af."
        }, {
            "\u8df3\u8d77\u5e76\u6293\u4f4f\u7ef3\u7d22\uff01"
        }, {
            "\u7528\u94c1\u68cd\u64ac\u5f00\u7bb1\u5b50"
        }, {
            "\u7ea2\u6876\u7206\u70b8\u4e86\uff01"
        }, {
            "\u9009\u62e9", "\u8fd4\u56de", "\u786e\u5b9a", "\u662f", "\u5426", "\u5f00\u59cb", "\u8f93\u5165",
            "\u6682\u505c", "\u751f\u547d:"
        }, {
            ""
        }
    };
    /**
     * One-byte record holding 1 for sound on and 0 for off; it is stored as record 1 of the
     * "settings" store and toggled with 1 - value.
     */
    public byte soundSetting[] = new byte[1];
    /**
     * Set true the first time play state 6 is entered and cleared only when returning to the main
     * menu or when the level stops, so it marks a running session rather than only the pause
     * screen; state 0 shows the pause menu while it is set.
     */
    public boolean paused;
    /**
     * Five characters in the form mm:ss; render overwrites only indexes 0, 1, 3 and 4, leaving the
     * colon in place.
     */
    private char timeChars[];
    private char textBuffer[];
    private byte timeWidth;
    private Font timeFont;
    private Font textFont;
    private Font hudFont;
    private byte fontBaseline;
    private byte lineCount;
    private byte hudFontHeight;
    /**
     * Game mode chosen by the entry code in onKey state 3; 0 is the normal mode, 1 to 5 follow a
     * match on texts[31], and it selects the per-mode texts, the HUD mode label and the mode
     * passed to Level.requestLoad.
     */
    private byte subState;
    /**
     * Level index chosen in state 8, used as texts[16 + selectedItem] and passed to
     * Level.requestLoad; init sets it to -1 before its first load request.
     */
    private byte selectedItem;
    private Image menuImage;
    /**
     * Written and read by requestUpdate and runWorker; runWorker clears it before running
     * Level.instance.run, so a request that arrives during that run triggers another pass.
     */
    private boolean updatePending;
    private boolean stopRequested;
    /**
     * Horizontal centres of the three item slots, each in the middle of one third of the screen
     * width.
     */
    private int itemX[];
    private int itemY;
    private int textX;
    private int textY;
    private int labelX;
    private int healthX;
    private int hudY;
    private int timeX;
    private int timeY;
    private int timeBoxX;
    private int timeBoxY;
    private int timeBoxWidth;
    private int timeBoxHeight;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    /**
     * True for the two layouts that place a HUD text line; false when the screen is too short and
     * only the view and the bar fit.
     */
    private boolean fullLayout;
    /**
     * Set by advance and cleared by state 0; while set, states 1 and 11 return to the end-of-level
     * text through advance instead of going to the main menu.
     */
    private boolean waitingForInput;
    /**
     * Set when the level stops during run; advance shows the final reward screen only while it is
     * set, and it is cleared after that single use.
     */
    private boolean resumeAvailable;

    /**
     * Starts at -127 until the first setState call, after which it mirrors menuState as an int.
     */
    public static int currentMenu = -127;

    /**
     * Gives the defaults used before init; healthX is a fixed x position for the lives text, and
     * textX and labelX are small left margins.
     */
    public NTApp()
    {
        subState = 0;
        selectedItem = 1;
        updatePending = false;
        stopRequested = false;
        itemX = new int[3];
        textX = 2;
        textY = 1;
        labelX = 2;
        healthX = 136;
        waitingForInput = false;
        resumeAvailable = false;
        instance = this;
    }

    public void init(LoadingCanvas loadingcanvas)
        throws Throwable
    {
        canvas = loadingcanvas;
        screenWidth = loadingcanvas.screenWidth;
        screenHeight = loadingcanvas.screenHeights[1];
        // loadScript reads at most 8999 bytes into this buffer, leaving the last byte for its zero
        // terminator.
        scriptBuffer = new byte[9000];
        // On first run the store is empty, so a record holding 1 (sound on) is added and becomes
        // record 1; on later runs record 1 is read back, and onKey rewrites that same record.
        RecordStore recordstore = RecordStore.openRecordStore("settings", true);
        if (recordstore.getNumRecords() > 0) {
            recordstore.getRecord(1, soundSetting, 0);
        } else {
            soundSetting[0] = 1;
            recordstore.addRecord(soundSetting, 0, 1);
        }
        recordstore.closeRecordStore();
        recordstore = null;
        // A stored 0 starts the game muted; any other value leaves sound on.
        NTMIDlet.soundMuted = soundSetting[0] == 0;
        Assets.loadSounds();
        NTMIDlet.titleMusic = Assets.sounds[0];
        for (int i = 0; i < 61; i++) {
            nextToken();
        }
        scriptBuffer = null;
        textFont = loadingcanvas.mainFont;
        lineCount = loadingcanvas.mainFontHeight;
        // The monospace face gives every digit the same width, so the box measured from
        // "00:00" below fits any time that is shown.
        timeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Adding one to the baseline gives the time box height used below, baseline + 1 + 2, one
        // pixel of room under the digits.
        fontBaseline = (byte)(timeFont.getBaselinePosition() + 1);
        hudFont = Font.getFont(fontFace, fontStyle, fontSize);
        hudFontHeight = (byte)hudFont.getHeight();
        // Vertical space left once the view, HUD text and item row are placed
        int j = screenHeight - hudFontHeight - 115 - 2 - 19 - 2 - 1;
        barWidth = screenWidth;
        // j is the vertical slack for the full layout: screen height less the HUD font, a
        // 115-pixel view, a 19-pixel item row and small gaps. For example a 208-pixel screen with
        // a 15-pixel font gives j = 54; that takes the else branch, j becomes 36, the bar is 20
        // high, the view moves down to y 18, the bar starts at 133, the HUD text at 155 and the
        // item row centre at 180.
        if (j >= -2) {
            Level.hasItemRow = true;
            fullLayout = true;
            Level.viewY = 0;
            Level.viewHeight = 115;
            // A slack of -1 or -2 is absorbed one pixel at a time, first by shortening the view
            // and then by starting it one pixel above the screen top.
            if (j < 0) {
                Level.viewHeight--;
                j++;
            }
            if (j < 0) {
                Level.viewY--;
                j++;
            }
            // With under 20 pixels of slack the bar sits directly under the view and takes all of
            // it, so j = 0 gives a 2-pixel bar; with more, the bar is capped at 20 and the surplus
            // is split above the view and between view and bar.
            if (j < 20) {
                barHeight = 2 + j;
                barY = Level.viewY + Level.viewHeight;
            } else {
                j -= 18;
                barHeight = 20;
                Level.viewY += j / 2;
                barY = Level.viewY + Level.viewHeight + j / 2;
            }
            hudY = barY + barHeight + 2;
            itemY = hudY + hudFontHeight + 1 + 9;
            // Slot centres are (2l + 1)/6 of the width; on a 176-pixel screen that gives 29, 88
            // and 146.
            for (int l = 3; --l >= 0;) {
                itemX[l] = (2 * l + 1) * screenWidth / 6;
            }
        } else if (j + 19 >= -2) {
            // There is no room for the 19-pixel item row. hasItemRow is false, so render draws the
            // compact inventory icons at the top left instead.
            j += 19;
            // Here j is the slack without the item row. The bar fills down to the HUD text, and
            // the leftover is split with half taken off the bar and a quarter below the text; for
            // example a 140-pixel screen with a 13-pixel font gives j = 7, a bar from 115 to 124
            // and the text at 126.
            Level.hasItemRow = false;
            fullLayout = true;
            Level.viewY = 0;
            Level.viewHeight = 115;
            if (j < -1) {
                Level.viewHeight--;
                j++;
            }
            if (j < -1) {
                Level.viewY--;
                j++;
            }
            barY = (short)(Level.viewY + Level.viewHeight);
            barHeight = screenHeight - hudFontHeight - j / 2 - barY;
            hudY = screenHeight - hudFontHeight - j / 4;
        } else {
            // Too short for HUD text: the view keeps 115 lines when the screen is taller than 117,
            // otherwise it leaves two lines, and the bar fills whatever is left below it.
            Level.hasItemRow = false;
            fullLayout = false;
            Level.viewY = 0;
            if (117 < screenHeight) {
                Level.viewHeight = 115;
            } else {
                Level.viewHeight = (short)(screenHeight - 2);
            }
            barY = Level.viewHeight;
            barHeight = screenHeight - barY;

        }
        Level.viewX = 0;
        Level.viewWidth = screenWidth;
        // mapWidth and mapHeight are the right and bottom edges of the view, not its size; render
        // uses mapHeight as the top of the gap above the bar.
        Level.mapWidth = (short)(Level.viewX + Level.viewWidth);
        Level.mapHeight = (short)(Level.viewY + Level.viewHeight);
        // Places both canvas timer lines and their base so the timer text ends at the bottom edge
        // of the level view.
        loadingcanvas.timerY[1] = loadingcanvas.timerY[0] = loadingcanvas.timerBaseY = (short)(Level.mapHeight - loadingcanvas.timerFontHeight);
        timeChars = (new char[] {
            '0', '0', ':', '0', '0'
        });
        // Measuring "00:00" once is enough because timeFont is monospaced; the box then adds three
        // pixels on each side, and timeX sits three pixels in from timeBoxX.
        timeWidth = (byte)timeFont.charsWidth(timeChars, 0, 5);
        timeBoxWidth = timeWidth + 6;
        timeBoxY = textY + lineCount + 1;
        timeY = timeBoxY + 1;
        timeBoxHeight = fontBaseline + 2;
        textBuffer = new char[18];
        if (imagesEnabled) {
            menuImage = Image.createImage("/menu.png");
        }
        subState = 0;
        // selectedItem is -1 and subState 0 here, so the load request made by requestUpdate
        // carries those values.
        selectedItem = -1;
        requestUpdate();
    }

    /**
     * Must run after init, since it installs the menu image loaded there as the canvas background;
     * it also sets the colours that all menu screens use.
     */
    public void begin()
        throws Throwable
    {
        if (imagesEnabled) {
            canvas.backgroundImage = menuImage;
        } else {
            canvas.backgroundImage = null;
        }
        // Setting the same colour again in states 1 and 4 restores the menu look after state 10
        // switches to a black background.
        canvas.backgroundColor = 0xc5ba95;
        canvas.tileBackground = false;
        canvas.focusColor = 0xff0000;
        canvas.normalColor = 0;
        canvas.timerColor = 0xffff00;
        canvas.inputBoxColor = 0xffffff;
        canvas.inputTextColor = 0;
        canvas.infoColor = 0;
        // Applies the menu colours and opens the main menu, state 0.
        setState(0, 0);
    }

    /**
     * Ends the worker loop in runWorker(). It sets the flag under the lock and notifies so that
     * a waiting worker wakes up.
     */
    public void stopWorker()
    {
        // stopRequested is read inside the same lock in runWorker, and notifyAll ends a wait
        // there, so the worker sees the flag on its next pass.
        synchronized (this) {
            stopRequested = true;
            notifyAll();
        }
    }

    public void onDrag(int i, int j)
    {
    }

    public void onPointer(int i, int j)
    {
    }

    /**
     * Returns the number of bytes read, or 0 when the resource does not exist, and always leaves
     * scriptPos at 0.
     */
    public int loadScript(String s)
        throws IOException
    {
        int i = 0;
        scriptPos = 0;
        InputStream inputstream = getClass().getResourceAsStream(s);
        if (inputstream == null) {
            return 0;
        }
        int read;
        // Reads until the stream ends or the buffer is full; once i reaches 8999 the requested
        // length is 0, read returns 0 and the loop stops.
        while ((read = inputstream.read(scriptBuffer, i, 8999 - i)) > 0) {
            i += read;
        }
        inputstream.close();
        inputstream = null;
        // The zero byte is the end marker that nextToken stops at.
        scriptBuffer[i] = 0;
        return i;
    }

    // Skips leading blanks and marks the text up to the next '~' or the end of the buffer
    public void nextToken()
    {
        // Only a leading space starts the skip, but once it starts every byte up to 32 except 0 is
        // skipped. For example "  ab \n~cd" gives tokenStart 2 and scriptPos 7 after the '~'.
        while (scriptBuffer[scriptPos] == 32) {
            while (scriptBuffer[scriptPos] <= 32 && scriptBuffer[scriptPos] != 0) {
                scriptPos++;
            }
        }
        tokenStart = scriptPos;
        do {
            // 126 is '~', the token separator, and 0 is the terminator written by loadScript.
            if (scriptBuffer[scriptPos] == 126 || scriptBuffer[scriptPos] == 0) {
                break;
            }
            scriptPos++;
        } while (true);
        int i;
        // Steps past the separator, then trims trailing bytes up to 32 from the length; in the
        // example above i goes from 6 back to 4, so tokenLength is 2.
        for (i = scriptPos++; i > tokenStart && scriptBuffer[i - 1] <= 32; i--) ;
        tokenLength = (short)(i - tokenStart);
    }

    public void onBack()
    {

        // Each state's back action; states 2, 3, 4, 6, 8 and 9 go to state 0, and from play, state
        // 6, that opens the pause menu because paused is still set.
        switch (menuState) {
            case 0:
                canvas.exit();
                break;

            case 1:
                // The exit-confirm menu treats back like choosing its first item.
                onKey(0);
                break;

            case 2:
            case 3:
            case 4:
            case 6:
            case 8:
            case 9:
                setState(0, 0);
                break;

            case 5:
                // In modes 0, 2 and 3 the level can still be picked, so back returns to the level
                // list with the current level; the other modes fix the level, so back resets the
                // mode and returns to the main menu.
                switch (subState) {
                    case 0:
                    case 2:
                    case 3:
                        setState(8, selectedItem);
                        return;
                }
                subState = 0;
                setState(0, 0);
                break;

            case 7:
                setState(2, 0);
                break;

            case 10:
                // Clearing the flag first makes advance skip state 10 and show the end text at row
                // 28 + loadRequest.
                resumeAvailable = false;
                advance();
                break;

            case 11:
                if (waitingForInput) {
                    advance();
                } else {
                    setState(0, 0);
                }
                break;

            case 12:
                // Backing out of the loading screen returns to the level text in state 5.
                setState(5, 0);
                break;
        }
    }

    /**
     * Switches to the given menu state. Only states 0 to 12 are valid, and text is used only by
     * states 4 and 7 as a text index. Every transition repaints and requests garbage collection.
     */
    public void setState(int state, int text)
    {
        currentMenu = state;
        menuState = (byte)state;
        // Every state starts with progress -1; only state 12 sets it to another value below.
        canvas.progress = -1;
        switch (menuState) {
            case 0:
                waitingForInput = false;
                // While a session runs, the pause menu uses row 1 with its sound label at item 4;
                // otherwise the main menu uses row 0 with the sound label at item 2.
                canvas.setTexts("\u786E\u5B9A", 8, null, 0);
                canvas.setMode(1);
                if (paused) {
                    canvas.setItems(texts[1], 4);
                    canvas.items[4] = texts[3 + soundSetting[0]][0];
                    canvas.itemOffset = 2;
                } else {
                    canvas.setItems(texts[0], 4);
                    System.out.println("66666666666");
                    canvas.items[2] = texts[3 + soundSetting[0]][0];
                    // Modes 0, 2 and 3 are kept for the next game started from the main menu; any
                    // other mode is reset to 0.
                    switch (subState) {
                        case 0:
                        case 2:
                        case 3:
                            break;
                        default:
                            subState = 0;
                            break;
                    }
                }
                break;
            case 1:
                if (imagesEnabled) {
                    canvas.backgroundImage = menuImage;
                } else {
                    canvas.backgroundImage = null;
                }
                canvas.backgroundColor = 0xc5ba95;
                canvas.infoColor = 0;
                canvas.setTexts("\u786E\u5B9A", 8, null, 0);
                canvas.setMode(1);
                canvas.setItems(texts[2], 4);
                canvas.itemOffset = 0;
                break;
            case 2:
                canvas.setTexts("\u786E\u5B9A", 8, "\u8FD4\u56DE", -1);
                canvas.setMode(1);
                canvas.setItems(texts[9], 4);
                canvas.repaint();
                break;
            case 3:
                canvas.inputLength = 0;
                canvas.setTexts("\u786E\u5B9A", 8, "\u8FD4\u56DE", -1);
                canvas.setMode(4);
                canvas.setItems(texts[6], 5);
                break;
            case 4:
                if (imagesEnabled) {
                    canvas.backgroundImage = menuImage;
                } else {
                    canvas.backgroundImage = null;
                }
                canvas.infoColor = 0;
                canvas.backgroundColor = 0xc5ba95;
                // Every branch sets the same back text and mode 2; the text argument only picks
                // the row to show, such as 8 for the about text, 19 for a wrong code and 25 to 30
                // for the end screens.
                switch (text) {
                    case 19:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                        canvas.setTexts(null, 0, "\u8FD4\u56DE", -1);
                        canvas.setMode(2);
                        break;

                    default:
                        canvas.setTexts(null, 0, "\u8FD4\u56DE", -1);
                        canvas.setMode(2);
                        break;
                }

                canvas.setItems(texts[text], 5);
                break;
            case 5:
                // Loading starts on the worker while this text is on screen, so the loading screen
                // in state 12 may already find Level.loaded set.
                requestUpdate();
                canvas.setTexts("\u786E\u5B9A", 8, "\u8FD4\u56DE", -1);
                canvas.setMode(2);
                // Modes 0, 2 and 3 show the text for the chosen level, rows 16 to 18; the fixed
                // modes 1, 4 and 5 show their mode text, rows 20, 23 and 24.
                switch (subState) {
                    case 0:
                    case 2:
                    case 3:
                        canvas.setItems(texts[16 + selectedItem], 5);
                        break;
                    default:
                        canvas.setItems(texts[19 + subState], 5);
                }
                break;
            case 6:
                canvas.setTexts("\u6682\u505C", -1, "", 0);
                canvas.setMode(3);
                canvas.setItems(null, 0);
                // Only the first entry into play does setup; resuming from the pause menu finds
                // paused already true and goes straight back to the level.
                if (!paused) {
                    paused = true;
                    if (subState != 0) {
                        // Right-aligns the mode label two pixels from the screen edge and places
                        // the time box from the label position and the screen width.
                        textX = (short)((screenWidth - 2) - textFont.stringWidth(texts[32][subState - 1]));
                        timeBoxX = ((screenWidth + textX) - timeBoxWidth) - 2 >> 1;
                        timeX = timeBoxX + 3;
                    }
                    // Copies the label for the current level into the scratch row, shows it while
                    // Level.awaitLoad blocks until loading is done, and reports any failure
                    // through canvas.handleError.
                    texts[61][0] = texts[33 + Level.loadRequest][Level.player.level];
                    canvas.setItems(texts[61], 7);
                    System.out.println("aaaaaa");
                    try {
                        Level.awaitLoad();
                    } catch (Throwable throwable) {
                        canvas.handleError(throwable);
                    }
                }
                break;
            case 7:
                canvas.setTexts(null, 0, "\u8FD4\u56DE", -1);
                canvas.setMode(2);
                canvas.setItems(texts[10 + text], 5);
                break;
            case 8:
                canvas.setTexts("\u786E\u5B9A", 8, "\u8FD4\u56DE", -1);
                canvas.setMode(1);
                canvas.setItems(texts[15], 4);
                break;
            case 9:
                canvas.setTexts("\u786E\u5B9A", 8, "\u8FD4\u56DE", -1);
                canvas.setMode(2);
                canvas.setItems(texts[19 + subState], 5);
                break;
            case 10:
                try {
                    // Any failure loading the images is only printed; the screen is still built
                    // with image 29 as the background.
                    Assets.loadImages(-1);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                canvas.backgroundImage = Assets.images[29];
                canvas.backgroundColor = 0;
                canvas.infoColor = 0xffffff;
                canvas.setTexts(null, 0, "\u8FD4\u56DE", -1);
                canvas.setMode(0);
                gameWon = true;
                canvas.setItems(null, 0);

                break;
            case 11:
                canvas.setTexts("\u786E\u5B9A", 8, "\u8FD4\u56DE", -1);
                canvas.setMode(2);
                canvas.setItems(texts[5], 5);
                break;
            case 12:
                // When loading has finished, play starts at once; otherwise the loading text
                // shows, with progress 0 while Level.loading is set and 100 when it is not.
                if (Level.loaded) {
                    setState(6, 0);
                } else {
                    canvas.setTexts(null, 0, "\u8FD4\u56DE", -1);
                    canvas.setMode(2);
                    canvas.setItems(texts[7], 5);
                    System.out.println("TEXT_LOADING");
                    System.out.println("9999999999999");
                    System.out.println(texts[7]);
                    canvas.progress = 0;
                    if (!Level.loading) {
                        canvas.progress = 100;
                    }
                }
                break;

            default:
                throw new IllegalArgumentException();
        }
        canvas.repaint();
        System.gc();
    }

    /**
     * Handles selection of the item in the current menu state. States without a case here ignore the
     * key.
     */
    public void onKey(int item)
    {
        // Item indexes are positions in the current canvas item list; any index without a case is
        // ignored.
        switch (menuState) {
            case 0:
                if (paused) {
                    // In the pause menu 0 resumes play, 1 opens the controls list, 2 toggles
                    // sound, and 3 ends the session and opens the main menu.
                    switch (item) {
                        default:
                            break;
                        case 0:
                            setState(6, 0);
                            break;
                        case 1:
                            setState(2, 0);
                            break;
                        case 2:
                            // 1 - value flips between 0 and 1, and the label row becomes 3 for off
                            // or 4 for on; sound 5 plays only when turning sound on.
                            soundSetting[0] = (byte)(1 - soundSetting[0]);
                            canvas.items[4] = texts[3 + soundSetting[0]][0];
                            if (soundSetting[0] == 1) {
                                Assets.sounds[5].play(1);
                            }
                            // The new setting is written to record 1 of the existing store, and
                            // any failure there is ignored, so the change then holds only until
                            // the application ends.
                            try {
                                RecordStore recordstore = RecordStore.openRecordStore("settings", false);
                                recordstore.setRecord(1, soundSetting, 0, 1);
                                recordstore.closeRecordStore();
                            } catch (Exception exception) {
                            }
                            canvas.repaint();
                            break;
                        case 3:
                            paused = false;
                            setState(0, 0);
                            break;
                    }
                    break;
                }
                // From the main menu, 0 opens the level list, 1 the controls list, 3 the about
                // text, 4 the exit confirm and 5 the code entry.
                switch (item) {
                    default:
                        break;
                    case 0:
                        setState(8, 0);
                        break;
                    case 1:
                        setState(2, 0);
                        break;
                    case 2:
                        soundSetting[0] = (byte)(1 - soundSetting[0]);
                        canvas.items[2] = texts[3 + soundSetting[0]][0];
                        if (soundSetting[0] == 1) {
                            Assets.sounds[5].play(1);
                        }
                        try {
                            RecordStore recordstore = RecordStore.openRecordStore("settings", false);
                            recordstore.setRecord(1, soundSetting, 0, 1);
                            recordstore.closeRecordStore();
                        } catch (Exception exception) {
                        }
                        canvas.repaint();
                        break;
                    case 3:
                        setState(4, 8);
                        break;
                    case 4:
                        setState(11, 0);
                        break;
                    case 5:
                        setState(3, 0);
                        break;
                }
                break;
            case 1:
                // In the exit-confirm menu, any item other than 0 goes to state 11, whose confirm
                // exits the application.
                if (item != 0) {
                    setState(11, 0);
                    break;
                }
                if (waitingForInput) {
                    advance();
                } else {
                    setState(0, 0);
                }
                break;
            case 2:
                // The chosen item picks a control page, shown as row 10 + item.
                setState(7, item);
                break;
            case 3:
                // Compare the entered code against the known codes
                subState = (byte)texts[31].length;
                // Searches texts[31] from the last entry down; on a match it breaks with subState
                // at that index, and with no match the loop ends at -1.
                while (--subState >= 0) {
                    String s = texts[31][subState];
                    System.out.println("******************************************");
                    System.out.println(s);
                    if (canvas.inputLength != s.length()) {
                        continue;
                    }
                    int j = canvas.inputLength;
                    while (--j >= 0 && canvas.inputChars[j] == s.charAt(j)) ;
                    // j below 0 means every character matched.
                    if (j < 0) {
                        break;
                    }
                }
                // The increment turns no match into 0, which shows the wrong-code text, and a
                // match at index k into mode k + 1. For example a match on texts[31][2] gives mode
                // 3, which shows its description in state 9 and then the level list, while modes
                // 1, 4 and 5 fix level 1 and go straight to state 5.
                subState++;
                switch (subState) {
                    case 0:
                        setState(4, 19);
                        break;
                    case 2:
                    case 3:
                        setState(9, 0);
                        break;
                    default:
                        selectedItem = 1;
                        setState(5, 0);

                        break;
                }

                canvas.repaint();
                break;
            case 5:
                // Confirming the level text moves on to the loading screen, state 12.
                setState(12, 0);
                break;
            case 8:
                // item is the chosen level, used by state 5 as texts[16 + selectedItem].
                gameWon = false;
                selectedItem = (byte)item;
                setState(5, 0);
                break;
            case 9:
                setState(8, 0);
                break;
            case 11:
                canvas.exit();
                break;
            case 12:
                // A load failure recorded by the worker is reported here instead of starting play.
                if (Level.loadError != null) {
                    canvas.handleError(Level.loadError);
                } else {
                    setState(6, 0);
                }
                break;
        }
    }

    /**
     * Queues a load for the selected level and mode, then wakes the worker loop in runWorker().
     */
    public void requestUpdate()
    {
        // Holding the lock ties the request to the flag update, so runWorker cannot miss it
        // between its check of updatePending and its wait.
        synchronized (this) {
            Level.requestLoad(selectedItem, subState);
            updatePending = true;
            notifyAll();
        }
    }

    /**
     * Worker loop at the lowest thread priority. Pending level work runs outside the lock. The
     * thread waits only when nothing is pending, and stopRequested is checked only after pending
     * work has run.
     */
    public void runWorker()
    {
        // Level.instance.run is the load work requested through Level.requestLoad; the low
        // priority keeps it behind the display thread.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        do {
            // updatePending is read here without the lock; the check is repeated inside the lock
            // before waiting, so a request set in between is not slept through.
            if (updatePending) {
                updatePending = false;
                Level.instance.run();
                continue;
            }
            synchronized (this) {
                // Once stop is requested the loop ends without running a later update.
                if (stopRequested) {
                    break;
                }
                try {
                    if (!updatePending) {
                        wait();
                    }
                } catch (InterruptedException e) {
                }
            }
        } while (true);
    }

    public void render(Graphics g)
    {
        // Fills the margins around the level view with tiles from image 30, drawing a new row
        // every 5 pixels and a new tile every 120 pixels.
        byte rowStep = 5;
        Level.instance.render(g);
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        int clipX = g.getClipX();
        int clipWidth = g.getClipWidth();
        int clipRight = clipX + clipWidth;
        int offsetX = Level.cameraX;
        int tileWidth = 120;
        // For a non-negative cameraX this gives -(cameraX mod 120), for example 250 gives -10, so
        // the first tile covers the left edge.
        offsetX = -(offsetX % tileWidth);
        Image image = Assets.images[30];
        // First band: from the screen top down to the top of the view, which is empty when viewY
        // is 0.
        g.clipRect(0, 0, screenWidth, Level.viewY);
        for (int y = 0; y < Level.viewY; y += rowStep) {
            for (int x = offsetX; x < clipRight; x += tileWidth) {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }

        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Second band: between the bottom of the view and the top of the health bar.
        g.clipRect(0, Level.mapHeight, screenWidth, barY - Level.mapHeight);
        for (int y = Level.mapHeight; y < barY; y += rowStep) {
            for (int x = offsetX; x < clipRight; x += tileWidth) {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }

        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // The area below the bar is drawn with the menu image or a plain colour, clipped so the
        // bar itself is left alone.
        g.clipRect(0, barY + barHeight, screenWidth, canvas.screenHeights[0] - barY - barHeight);
        if (imagesEnabled) {
            g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0xdad3ba);
            g.fillRect(0, 0, screenWidth, canvas.screenHeights[0]);

        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // A mode other than 0 shows its short label from row 32 at subState - 1.
        if (Level.loadMode != 0) {
            g.setFont(textFont);
            g.setColor(0xffff00);
            g.drawString(texts[32][subState - 1], textX, textY, Graphics.TOP | Graphics.LEFT);
        }
        // A countdown of 32767 hides the timer.
        if (Level.countdown != 32767) {
            // countdown runs at nine ticks a second and is shown as mm:ss
            timeChars[0] = (char)(48 + Level.countdown / 5400);
            // At nine ticks a second, 5400 ticks is ten minutes, 540 one minute, 90 ten seconds
            // and 9 one second; for example 8100 ticks shows 15:00.
            timeChars[1] = (char)(48 + (Level.countdown % 5400) / 540);
            timeChars[3] = (char)(48 + (Level.countdown % 540) / 90);
            timeChars[4] = (char)(48 + (Level.countdown % 90) / 9);
            g.setColor(0xc5ba95);
            g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
            g.setFont(timeFont);
            g.setColor(0);
            g.drawChars(timeChars, 0, 5, timeX, timeY, Graphics.TOP | Graphics.LEFT);
        }
        Player player = Level.player;
        // 300 health fills the whole bar; for example 150 health on a 176-pixel bar gives 88
        // pixels of green and 88 of red.
        int healthWidth = (player.health * barWidth) / 300;
        g.setColor(0xff00);
        g.fillRect(barX, barY, healthWidth, barHeight);
        g.setColor(0xff0000);
        g.fillRect(barX + healthWidth, barY, barWidth - healthWidth, barHeight);
        g.setColor(0);
        g.setFont(hudFont);
        // Lives are drawn at the fixed x healthX on the same line as the level label, both at
        // hudY.
        g.drawString((new StringBuffer()).append("\u751F\u547D:").append(player.lives).toString(), healthX, hudY, Graphics.TOP | Graphics.LEFT);
        g.drawString(texts[33 + Level.loadRequest][player.level], labelX, hudY, Graphics.TOP | Graphics.LEFT);
        // hasItemRow is true only in the full layout with an item row. Each of the first three
        // inventory bits has its own slot, and a held item uses its alternate icon.
        if (Level.hasItemRow) {
            // Icons are centred on their slot; the chosen item uses a second icon, and bits 4 and
            // 8 both draw at the third slot because slot stays at 2 after the second increment.
            int slot = 0;
            if ((player.inventory & 1) != 0) {
                int icon;
                if (player.chosenItem == 1) {
                    icon = 8;
                } else {
                    icon = 1;
                }
                g.drawImage(Assets.images[icon], itemX[slot] - Assets.images[icon].getWidth() / 2, itemY - Assets.images[icon].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
            slot++;
            if ((player.inventory & 2) != 0) {
                int icon;
                if (player.chosenItem == 2) {
                    icon = 7;
                } else {
                    icon = 6;
                }
                g.drawImage(Assets.images[icon], itemX[slot] - Assets.images[icon].getWidth() / 2, itemY - Assets.images[icon].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
            slot++;
            if ((player.inventory & 4) != 0) {
                int icon;
                if (player.chosenItem == 4) {
                    icon = 9;
                } else {
                    icon = 2;
                }
                g.drawImage(Assets.images[icon], itemX[slot] - Assets.images[icon].getWidth() / 2, itemY - Assets.images[icon].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
            if ((player.inventory & 8) != 0) {
                int icon;
                if (player.chosenItem == 8) {
                    icon = 10;
                } else {
                    icon = 4;
                }
                g.drawImage(Assets.images[icon], itemX[slot] - Assets.images[icon].getWidth() / 2, itemY - Assets.images[icon].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
            // Bits 4 and 5 of inventory form a value from 0 to 3; 2 and 3 also draw a marker at
            // the top left, and any non-zero value draws its slot icon with its left edge on the
            // slot centre.
            int stage = (player.inventory & 0x30) >> 4;
            if (stage != 0) {
                if (stage == 2) {
                    g.drawImage(Assets.images[12], 2, 2, Graphics.TOP | Graphics.LEFT);
                } else if (stage == 3) {
                    g.drawImage(Assets.images[13], 2, 2, Graphics.TOP | Graphics.LEFT);
                }
                if (player.chosenItem == 48) {
                    stage = 11;
                } else {
                    stage = 5;
                }
                g.drawImage(Assets.images[stage], itemX[slot], itemY - Assets.images[stage].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // In the compact layout only bits 2 and 4 are shown, at the top left; when bit 2 is
            // drawn, the bit-4 icon moves 20 pixels to the right.
            int offset = 0;
            if ((player.inventory & 2) != 0) {
                g.drawImage(Assets.images[0], 3, 8, Graphics.TOP | Graphics.LEFT);
                offset = 20;
            }
            if ((player.inventory & 4) != 0) {
                g.drawImage(Assets.images[2], offset + 3, 3, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Queues run on the display thread after this paint, which keeps input polling and level
        // updates going one step per painted frame.
        canvas.display.callSerially(this);
        // Leaves the clip narrowed to the level view rectangle for any drawing that follows on g.
        g.clipRect(Level.viewX,
                Level.viewY,
                Level.viewWidth,
                Level.viewHeight);
    }

    public void run()
    {
        try {
            // j collects the keys held, i only those newly pressed
            int i = 0;
            // Bits are 1 left, 2 right, 4 down, 8 and 16 up, 32 for key -5, 64 for fire or key -2,
            // 128 for key -6 and 256 for key -7.
            int j = 0;
            if (canvas.isKeyPressed(Canvas.LEFT)) {
                i = j = 1;
            } else if (canvas.isActionPressed(Canvas.LEFT)) {
                j = 1;
            }
            // Pressing LEFT and RIGHT together cancels both bits 1 and 2. If neither is newly
            // pressed but both are held, j is also cleared.
            if (canvas.isKeyPressed(Canvas.RIGHT)) {
                // A fresh RIGHT press wins over a held LEFT: with LEFT only held, i is 0 and both
                // masks become 2; only a fresh LEFT press combined with RIGHT clears both.
                if (i == 0) {
                    i = j = 2;
                } else {
                    j = i = 0;
                }
            } else if (canvas.isActionPressed(Canvas.RIGHT)) {
                if (j == 0) {
                    i = 0;
                    j = 2;
                } else {
                    j = i = 0;
                }
            }
            // UP sets bits 8 and 16 together. The keys that set these bits one at a time are
            // checked only when UP is not down.
            if (canvas.isKeyPressed(Canvas.UP)) {
                i |= 0x18;
                j |= 0x18;
            } else {
                if (canvas.isKeyPressed(-3)) {
                    i |= 8;
                    j |= 8;
                }
                if (canvas.isKeyPressed(-4)) {
                    i |= 0x10;
                    j |= 0x10;
                }
                if (canvas.isActionPressed(Canvas.UP)) {
                    j |= 0x18;
                } else {
                    if (canvas.isActionPressed(-3)) {
                        j |= 8;
                    }
                    if (canvas.isActionPressed(-4)) {
                        j |= 0x10;
                    }
                }
            }
            // DOWN cancels bits 8 and 16 (-25 is ~0x18) if one of them was just pressed.
            // Otherwise it sets bit 4 in place of them.
            if (canvas.isKeyPressed(Canvas.DOWN)) {
                // A fresh DOWN together with a fresh up bit clears both the up bits and DOWN; a
                // fresh DOWN without one replaces any held up bits with bit 4.
                if ((i & 0x18) != 0) {
                    j &= -25;
                    i &= -25;
                } else {
                    j = j & -25 | 4;
                    i |= 4;
                }
            } else if (canvas.isActionPressed(Canvas.DOWN) && (i & 0x18) == 0) {
                if ((j & 0x18) != 0) {
                    j &= -25;
                } else {
                    j |= 4;
                }
            }
            if (canvas.isKeyPressed(-5)) {
                j |= 0x20;
                i |= 0x20;
            } else if (canvas.isActionPressed(-5)) {
                j |= 0x20;
            }
            if (canvas.isKeyPressed(-6)) {
                j |= 0x80;
                i |= 0x80;
            } else if (canvas.isActionPressed(-6)) {
                j |= 0x80;
            }
            if (canvas.isKeyPressed(-7)) {
                j |= 0x100;
                i |= 0x100;
            } else if (canvas.isActionPressed(-7)) {
                j |= 0x100;
            }
            if (canvas.isKeyPressed(-2) || canvas.isKeyPressed(Canvas.FIRE)) {
                j |= 0x40;
                i |= 0x40;
            }
            if (canvas.isActionPressed(-2) || canvas.isActionPressed(Canvas.FIRE)) {
                j |= 0x40;
            }
            // update receives the held mask first and the newly pressed mask second.
            Level.instance.update(j, i);
            canvas.repaint();
            // When the level stops, the session ends and the mode resets; resumeAvailable lets
            // advance choose the reward screen if the run qualifies.
            if (Level.stopped) {
                paused = false;
                subState = 0;
                resumeAvailable = true;
                advance();
            }
            // Pressed flags are cleared after each frame, so a press counts as new in only one
            // frame.
            canvas.clearPressedActions();
        } catch (Throwable throwable) {
            canvas.handleError(throwable);
        }
    }

    /**
     * Picks the screen after a level ends: the reward screen, state 10, needs load request 2, time
     * left, lives left and resumeAvailable. Otherwise it shows row 25 + loadRequest when time or
     * lives ran out and row 28 + loadRequest when they did not; for example loadRequest 1 with no
     * lives gives row 26. Backing out of state 10 calls this again with resumeAvailable cleared,
     * giving row 30.
     */
    public void advance()
    {
        waitingForInput = true;
        if (Level.loadRequest == 2 && Level.countdown > 0 && Level.player.lives > 0 && resumeAvailable) {
            setState(10, 0);
        } else {
            resumeAvailable = false;
            setState(4, ((Level.countdown <= 0 || Level.player.lives <= 0) ? 25 : 28) + Level.loadRequest);
        }
    }
}
