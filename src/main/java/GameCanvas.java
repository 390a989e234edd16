/*
 * Runs a block-placement puzzle on a full-screen MIDP canvas. One thread loops in run(): it reads
 * the key bits that keyPressed and keyReleased collect, advances a byte state machine, repaints
 * through drawScreen and sleeps to fill about 40 ms per frame. Each level has one to four rounds,
 * each on a map loaded by resetBoard. Pieces are placed until no two free cells touch; then
 * updatePlay groups same-colour cells by flood fill and updateRoundEnd scores them. Placements and
 * items keep board.cells, cellTypes and boardHistory in step, and painting computes clearedCount
 * and the minute rollover that the logic reads.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>
 * GameCanvas 是游戏的核心画布类，实现了主游戏循环，处理了所有游戏状态的绘制和用户交互。
 * 主要功能包括：游戏画面渲染、用户输入处理、高分记录、游戏流程控制。
 * </p>
 *
 */
public final class GameCanvas extends Canvas implements Runnable {
    /** 主MIDlet，用于应用控制 */
    private Midlet midlet;

    /** 主游戏循环线程 */
    public Thread gameThread;
    /** 当前帧开始时间（毫秒） */
    private long frameStartTime;
    /** 上一帧所用时间（毫秒） */
    private long frameDuration;
    /** Logo图片数组 */
    private Image[] logoImages = new Image[1];
    /** 命令按钮图片数组 */
    private Image[] commandImages = new Image[4];
    /** 标题图片数组 */
    private Image[] titleImages = new Image[3];
    /** 主菜单按钮图片数组 */
    private Image[] mainMenuImages = new Image[10];
    /** 游戏背景图片 */
    private Image background = null;
    /** 游戏界面组件图片数组（分数、时间、按钮等） */
    private Image[] interfaceImages = new Image[28];
    /** 左下角动画帧图片数组 */
    private Image[] roundImages = new Image[8];
    /** 方块颜色图片数组 */
    private Image[] blockImages = new Image[6];
    /** 地图瓦片图片数组（网格绘制） */
    private Image[] mapImages = new Image[9];
    /** 设置、高分等页面的背景图片数组 */
    private Image[] aboutImages = new Image[3];
    /** 运行菜单图片数组（暂停菜单） */
    private Image[] runMenuImages = new Image[10];
    /** 当前游戏状态 */
    private byte state;
    /** 保存的状态（用于暂停恢复） */
    private static byte savedState;

    /** 屏幕宽度 */
    private int screenWidth;
    /** 屏幕高度 */
    private int screenHeight;
    /** 状态计时器 */
    private int stateTimer;
    /** 移动计时器（控制移动速度） */
    private int moveTick;
    /** 左下角动画帧计数 */
    private int animationFrame;
    /** 新方块生成周期计数 */
    private int spawnTick;
    /** 待放置方块的滑动偏移，到180时方块作废 */
    private int[] pieceSlides = new int[4];

    /** 扣分提示计时器 */
    private int penaltyTimer;
    /** 加分提示计时器 */
    private int scoreTimer;
    /** 结算动画中当前消除组的索引 */
    private int groupIndex;
    /** 结算动画中当前空格的索引 */
    private int enclosedIndex;
    /** 闪烁阶段（0-19） */
    private int blinkPhase;
    /** 缓冲图形对象 */
    private Graphics canvasGraphics;
    /** 双缓冲图片对象（用于不支持双缓冲的设备） */
    private Image offscreenImage;

    /** 方块所在的列 */
    private int pieceCol;
    /** 方块所在的行 */
    private int pieceRow;
    /** 游戏区域X起始坐标 */
    private int boardX;
    /** 游戏区域Y起始坐标 */
    private int boardY;
    /** 当前局地图的X起始坐标 */
    private int boardOriginX;
    /** 当前局地图的Y起始坐标 */
    private int boardOriginY;

    /** 每局地图尺寸数据表 [width, height] */
    private static final int[][] blockSizes = {{10, 7}, {12, 8}, {10, 7}, {10, 9}, {12, 9}, {8, 10}, {14, 8}, {10, 8}, {10, 10}, {12, 8}, {10, 8}, {10, 9}, {14, 9}, {14, 9}, {12, 10}, {12, 9}, {14, 9}, {12, 10}, {12, 9}, {12, 10}, {12, 9}, {12, 9}, {14, 10}, {14, 10}, {12, 10}, {12, 10}, {12, 10}};
    /** 方块位置偏移表（按 形状*4+旋转 索引） */
    private static final int[][] blockOffsets;
    static {
        // The table is indexed by shape * 4 + rotation, and each pair is a column and row offset.
        // When a piece is picked up, the offset is added to half the map size; when the wrap limit
        // for moving it is computed, it is added to the full map size. Example: shape 2 at
        // rotation 0 is four cells wide and uses {-3, 0}. On a 10-wide map it starts at column 5 -
        // 3 = 2 and can move right to 10 - 3 - 1 = 6, where it covers columns 6 to 9. Entries
        // created as new int[2] are {0, 0}.
        int[][] off = new int[40][];
        off[0] = new int[]{-1, 0};
        off[1] = new int[]{0, -1};
        off[2] = new int[2];
        off[3] = new int[2];
        off[4] = new int[]{-2, 0};
        off[5] = new int[]{0, -2};
        off[6] = new int[2];
        off[7] = new int[2];
        off[8] = new int[]{-3, 0};
        off[9] = new int[]{0, -3};
        off[10] = new int[2];
        off[11] = new int[2];
        off[12] = new int[]{-2, -1};
        off[13] = new int[]{-1, -2};
        off[14] = new int[]{-2, -1};
        off[15] = new int[]{-1, -2};
        off[16] = new int[]{-1, -1};
        off[17] = new int[2];
        off[18] = new int[2];
        off[19] = new int[2];
        off[20] = new int[]{-2, -1};
        off[21] = new int[]{-1, -2};
        off[22] = new int[]{-2, -1};
        off[23] = new int[]{-1, -2};
        off[24] = new int[]{-1, -1};
        off[25] = new int[]{-1, -1};
        off[26] = new int[]{-1, -1};
        off[27] = new int[]{-1, -1};
        off[28] = new int[]{-2, -1};
        off[29] = new int[]{-1, -2};
        off[30] = new int[2];
        off[31] = new int[2];
        off[32] = new int[]{-2, -1};
        off[33] = new int[]{-1, -2};
        off[34] = new int[]{-2, -1};
        off[35] = new int[]{-1, -2};
        off[36] = new int[]{-2, -1};
        off[37] = new int[]{-1, -2};
        off[38] = new int[2];
        off[39] = new int[2];
        blockOffsets = off;
    }
    /** 是否显示扣分提示 */
    private boolean showPenalty = false;
    /** 是否显示加分提示 */
    private boolean showScore = false;
    /** 是否从暂停进入帮助 */
    private boolean helpFromPause = false;
    /** 声音设置是否从暂停菜单打开 */
    private boolean soundMenuOpened = false;
    /** 道具目标列 */
    private int targetCol;
    /** 道具目标行 */
    private int targetRow;
    /** 高分列表 */
    private int[] highScores = new int[5];
    /** 当前消除组的格数 */
    private int clearedCount;
    /** 本关各局的地图数据 */
    private int[][][] boardHistory = new int[4][BoardGrid.columns][BoardGrid.rows];
    /** 当前关卡 */
    private int level = 1;
    /** 当前关卡分数 */
    private int score;
    /** 总分 */
    private int totalScore;
    /** 时间奖励 */
    private int bonusTime;
    /** 道具奖励 */
    private int bonusItems;
    /** 当前局数（从1开始） */
    private int round = 1;
    /** 关卡计时起点（秒） */
    private long startSeconds = 0;
    /** 暂停开始时间（秒） */
    private long pauseSeconds = 0;
    /** 分钟计数（每过一分钟减一） */
    private int remainingMinutes;
    /** 当前秒数 */
    private int elapsedSeconds;

    /** 新方块生成周期（帧） */
    private int spawnPeriod = 65;

    /** 下一个方块序列号 */
    private int nextPieceSeq = 0;
    /** 是否正在放置方块 */
    private boolean pieceHeld = false;
    /** 正在拖拽的方块索引 */
    private int activePieceIndex;
    /** 最终分钟数 */
    private int finalMinutes;
    /** 最终秒数 */
    private int finalSeconds;
    /** 是否在使用道具A */
    private boolean targetingA = false;
    /** 是否在使用道具B */
    private boolean targetingB = false;

    /** 每个关卡的过关分数 */
    private static final int[] levelPassScores = {250, 400, 600, 700, 850, 950, 1250, 1450, 1650, 1850};
    /** 每个关卡的时间限制（分钟） */
    private static final int[] levelTimeLimits = {3, 4, 5, 6, 7, 8, 10, 13, 14, 14};
    /** 每个关卡的局数 */
    private static final int[] levelRoundCounts = {1, 1, 2, 2, 3, 3, 3, 4, 4, 4};
    /** 每个关卡道具A的初始数量 */
    private static final int[] levelAvailA = {3, 3, 4, 4, 5, 5, 5, 6, 6, 6};
    /** 每个关卡道具B的初始数量 */
    private static final int[] levelAvailB = {3, 3, 4, 4, 5, 5, 5, 6, 6, 6};
    /** 剩余道具A数量 */
    private int remainingA;
    /** 剩余道具B数量 */
    private int remainingB;
    /** 网格单元格类型数组 */
    private int[][] cellTypes = new int[BoardGrid.columns][BoardGrid.rows];
    /** 网格单元格实体数组 */
    private Cell[][] cellGrid = new Cell[BoardGrid.columns][BoardGrid.rows];
    /** 洪水填充计数 */
    private int floodCount;
    /** 洪水填充方块类型 */
    private int floodKind;
    /** 洪水填充访问标记 */
    private int[][] floodVisited = new int[BoardGrid.columns][BoardGrid.rows];
    /** 四周被方块包围的空格列表 */
    private int[][] enclosedCells;
    /** 消除组编号（从10开始） */
    private int nextGroupId;
    /** 当前按键掩码 */
    private int keyBits;
    /** 音效选项选择索引 */
    private int optionIndex;
    /** 主菜单选择索引 */
    private int menuIndex;
    /** 帮助页面选择索引 */
    private int helpScroll;
    /** 暂停菜单选择索引 */
    private int pauseChoice;
    /** 持续的移动方向 */
    private int heldDirection = -1;
    /** 运行时资源加载器 */
    private ResourceLoader resources = new ResourceLoader();
    /** 游戏板实例 */
    private BoardGrid board = new BoardGrid();
    /** 游戏队列中的方块数组 */
    private Piece[] pieces = new Piece[4];
    /** 背景音乐播放器 */
    private SoundPlayer musicPlayer = new SoundPlayer(1);
    /** 音效播放器 */
    private SoundPlayer effectPlayer = new SoundPlayer(2);
    /** 是否播放背景音乐 */
    public boolean musicOn = true;
    /** 是否启用音效 */
    public boolean effectsOn = true;
    private boolean exitRequested;
    /** 当前是否在选择目标方块 */
    private boolean selectingTarget = false;
    /** 关于页面显示组件 */
    private ScrollableText aboutPage;

    /** 帮助页面显示组件 */
    private ScrollableText helpPage;
    /** 返回键显示位置（true=右侧，false=左侧） */
    private boolean backKeyRight = true;
    /** 游戏运行状态 */
    private boolean running = true;
    /** 默认字体对象 */
    private static Font smallFont;
    /** 字体高度 */
    private static int fontHeight;
    /** 更多游戏画面的背景图片 */
    private Image moreGamesImage;
    /** 退出菜单选择索引 */
    private int exitMenuChoice;
    /** 是否允许播放背景音乐（切到后台时关闭） */
    private boolean inForeground = true;

    /** 激活状态保存键名 */
    private static String prefKey;
    /** 激活状态值（0=未激活，1=已激活） */
    private int prefValue = 0;

    static {
        // Every text screen uses this one small system font. Its height is read once here and used
        // as the line spacing on the order screen and the more-games screen.
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = smallFont.getHeight();
        smallFont.charWidth('\u597d');
        // This is the key under which ActivationCanvas stores the activation flag. The constructor
        // reads it into prefValue, and keyPressed writes it when an order is confirmed on the
        // order screen.
        prefKey = "hasPayed";
    }

    /**
     * 构造函数：初始化游戏画布
     * 设置全屏模式，初始化所有资源和图像，初始化存档系统
     *
     * @param midlet 主MIDlet对象
     */
    public GameCanvas(Midlet midlet) {
        // Setup runs in a fixed order. The thread object is created but not started here, and the
        // activation flag is read. The screen profile then fixes the size used by every layout
        // calculation, and only after that are the off-screen buffer and the board position
        // derived from that size.
        this.midlet = midlet;

        setFullScreenMode(true);

        if (gameThread == null) {
            gameThread = new Thread(this);
        }
        prefValue = ActivationCanvas.loadInt(prefKey);
        // The profile chosen here supplies resources.width and resources.height. These values, not
        // the real canvas size, drive all drawing, and GfxUtil receives the same values for its
        // own layout.
        resources.selectProfile("nokia_240x320");
        this.screenWidth = resources.width;
        this.screenHeight = resources.height;
        GfxUtil.width = screenWidth;
        GfxUtil.height = screenHeight;

        // On a canvas without double buffering, drawing goes into this screen-sized image through
        // one Graphics object kept for the life of the canvas, and paint copies the image in one
        // call. With double buffering, canvasGraphics is instead replaced by the Graphics passed
        // to each paint.
        if (!isDoubleBuffered()) {
            offscreenImage = Image.createImage(screenWidth, screenHeight);
            canvasGraphics = offscreenImage.getGraphics();
            canvasGraphics.setFont(smallFont);
        }

        // Only the logo images are loaded here. Every other image and both sound tracks are loaded
        // later by state 2 on the game thread.
        ResourceLoader.loadImages("/logo/", logoImages);
        // The four piece slots live for the whole game. Spawning in updatePlay fills an empty
        // slot's fields, and Piece.reset empties a slot again, so the array is never replaced.
        for (int slot = 0; slot < pieces.length; slot++) {
            pieces[slot] = new Piece();
        }
        // This centres the whole BoardGrid area horizontally on the screen. Each round's smaller
        // map is later placed inside this area through boardOriginX and boardOriginY.
        boardX = (screenWidth - BoardGrid.columns * BoardGrid.tileSize) / 2;
        boardY = 0;

        // Seven ints are reserved because saveProgress writes the level, totalScore and the five
        // high scores in that order. loadProgress runs only when a record already exists, so a
        // first run keeps level 1, a total of 0 and all-zero high scores.
        RecordStorage.allocate(7);
        if (RecordStorage.exists()) {
            loadProgress();
        }

        // Starting in state 2 means the first frame of run() loads the remaining resources and
        // then moves straight to the main menu, state 4. Both sound flags start on.
        state = 2;
        musicOn = true;
        effectsOn = true;
    }

    /**
     * 主游戏循环
     * 每帧处理：
     * 1. 处理用户输入和游戏状态更新
     * 2. 触发Canvas重绘
     * 3. 帧率控制（每帧至少40毫秒）
     */
    public final void run() {
        // Each pass has three phases. First, when running is true, the key bits are read and
        // handled for the current state. Second, time-driven updates for the state run whether or
        // not input was handled. Last, music is started or stopped, the frame is painted and the
        // thread sleeps for the rest of a 40 ms budget.
        for (; ; ) {
            frameStartTime = System.currentTimeMillis();
            if (running) {
                // keyBits is a snapshot of KeyMask.pressedKeys taken once per frame, so every
                // handler below sees the same bits even if keyPressed changes the mask meanwhile.
                // Most states then set pressedKeys to zero so one press is handled once. State 11
                // clears only selected bits, so held direction keys keep acting.
                keyBits = KeyMask.pressedKeys;
                if (state == 3) {
                    // Bit 0x20 turns both music and effects on and starts the music loop at once.
                    // Bit 0x40 turns both off. Either way the next state is the main menu.
                    if ((keyBits & 0x20) != 0) {
                        if (musicOn)
                            SoundPlayer.playLoop(musicPlayer, 0, -1);
                        stateTimer = 0;
                        musicOn = true;
                        effectsOn = true;
                        state = 4;
                    }
                    if ((keyBits & 0x40) != 0) {
                        stateTimer = 0;
                        musicOn = false;
                        effectsOn = false;
                        state = 4;
                    }
                    KeyMask.pressedKeys = 0;
                } else if (state == 4) {
                    updateMainMenu();
                    KeyMask.pressedKeys = 0;
                } else if (state == 5) {
                    // Any of bits 0x20, 0x10 or 0x4000 confirms. startLevel must run before state
                    // 11, because it loads the first map and sets the clock, round, score and item
                    // counts that updatePlay reads in the same frame.
                    if ((keyBits & 0x20) != 0
                            || ((keyBits & 0x10) != 0 | (keyBits & 0x4000) != 0)) {
                        // 第5关起需要激活：先查询已有的订购记录，否则进入订购界面
                        if (level >= 5 && prefValue == 0) {
                            // OrderService's state and counter are reset before the query so that
                            // doInStateOrdering(0) starts from its first step. Only a
                            // STATE_COMPLETED result sets prefValue here, and it is not written to
                            // storage on this path; only keyPressed case 124 calls saveInt.
                            OrderService.state = 0;
                            OrderService.counter = 1;
                            if (OrderService.doInStateOrdering(0) == OrderService.STATE_COMPLETED) {
                                prefValue = 1;
                            }
                        }
                        // The test is repeated after the query, so an order already completed on
                        // the first check lets the level start in this same frame instead of
                        // showing the order screen.
                        if (level >= 5 && prefValue == 0) {
                            state = 124;
                        } else {
                            startLevel();
                            state = 11;
                        }
                    }
                    if ((keyBits & 0x40) != 0) {
                        stateTimer = 0;
                        optionIndex = 0;
                        state = 4;
                    }
                    KeyMask.pressedKeys = 0;
                } else if (state == 6) {
                    // optionIndex moves over the two rows with a count of 2, and confirm flips the
                    // flag of the selected row. The music flag is acted on at the end of every
                    // frame, so a change starts or stops the loop right away. Back returns to the
                    // pause menu when soundMenuOpened is set, otherwise to the main menu.
                    optionIndex = KeyMask.wrapCursor(keyBits, optionIndex, 2);

                    if ((keyBits & 0x20) != 0
                            || ((keyBits & 0x10) != 0 | (keyBits & 0x4000) != 0)) {
                        if (optionIndex == 0) {
                            if (musicOn) {
                                musicOn = false;
                            } else {
                                musicOn = true;
                            }
                        }
                        if (optionIndex == 1) {
                            if (effectsOn) {
                                effectsOn = false;
                            } else {
                                effectsOn = true;
                            }
                        }
                    }
                    if ((keyBits & 0x40) != 0) {
                        if (soundMenuOpened) {
                            state = 13;
                        } else {
                            state = 4;
                        }
                    }
                    KeyMask.pressedKeys = 0;
                } else if (state == 7) {
                    // Every frame's key bits are handed to the ScrollableText for scrolling. Back
                    // sets helpPage to null, so the page is built again from the resource the next
                    // time help is opened, and returns to whichever menu opened it.
                    helpPage.handleKey(keyBits);
                    helpScroll = KeyMask.wrapCursor(keyBits, helpScroll, 2);
                    if ((keyBits & 0x40) != 0) {
                        if (helpFromPause) {
                            state = 13;
                            helpPage = null;
                        } else {
                            state = 4;
                            helpPage = null;
                        }
                    }
                    KeyMask.pressedKeys = 0;
                } else if (state == 8) {
                    if ((keyBits & 0x40) != 0) {
                        state = 4;
                    }
                    KeyMask.pressedKeys = 0;
                } else if (state == 9) {
                    aboutPage.handleKey(keyBits);
                    if ((keyBits & 0x40) != 0) {
                        state = 4;
                        aboutPage = null;
                    }
                    KeyMask.pressedKeys = 0;
                } else if (state == 10) {
                    if ((keyBits & 0x40) != 0) {
                        state = 10;
                    }
                    KeyMask.pressedKeys = 0;
                } else if (state == 11) {
                    // A placement that is blocked breaks out of this whole block. Rotation,
                    // abandon and the pause test are then skipped for that frame, while the key
                    // releases after the block still run.
                    handleInput:
                    {
                        if (!pieceHeld) {
                            // 选择序号为1、2、3的待放置方块
                            if ((keyBits & 0x400) != 0 && !selectingTarget) {
                                // Picking a piece moves it from the queue onto the middle of the
                                // current map, in map-local coordinates: half the map width and
                                // height plus the shape's blockOffsets pair. Example: shape 0 at
                                // rotation 0, offset {-1, 0}, on a 10 x 7 map starts at column 10
                                // / 2 - 1 = 4 and row 7 / 2 + 0 = 3.
                                for (int slot = 0; slot < 4; slot++) {
                                    if (pieces[slot].available && !pieces[slot].dragging && pieces[slot].queueOrder == 1) {
                                        pieces[slot].dragging = true;
                                        pieceHeld = true;
                                        targetingA = false;
                                        targetingB = false;
                                        activePieceIndex = slot;
                                        pieceCol = blockSizes[levelOffset(level, round)][0] / 2
                                                + blockOffsets[pieces[activePieceIndex].shape * 4
                                                + pieces[activePieceIndex].rotation][0];
                                        pieceRow = blockSizes[levelOffset(level, round)][1] / 2
                                                + blockOffsets[pieces[activePieceIndex].shape * 4
                                                + pieces[activePieceIndex].rotation][1];
                                    }
                                }
                            }
                            // This selector is for the queued piece whose queueOrder is 2. Bit
                            // 0x800 is also read as an up move by readDirection, which is why this
                            // branch ends by releasing bit 0x800.
                            if ((keyBits & 0x800) != 0 && !selectingTarget) {
                                for (int slot = 0; slot < 4; slot++) {
                                    if (pieces[slot].available && !pieces[slot].dragging && pieces[slot].queueOrder == 2) {
                                        pieces[slot].dragging = true;
                                        pieceHeld = true;
                                        targetingA = false;
                                        targetingB = false;
                                        activePieceIndex = slot;
                                        pieceCol = blockSizes[levelOffset(level, round)][0] / 2
                                                + blockOffsets[pieces[activePieceIndex].shape * 4
                                                + pieces[activePieceIndex].rotation][0];
                                        pieceRow = blockSizes[levelOffset(level, round)][1] / 2
                                                + blockOffsets[pieces[activePieceIndex].shape * 4
                                                + pieces[activePieceIndex].rotation][1];
                                    }
                                }
                            }
                            // This selector is for the queued piece whose queueOrder is 3, and it
                            // is built the same way as the two above.
                            if ((keyBits & 0x1000) != 0 && !selectingTarget) {
                                for (int slot = 0; slot < 4; slot++) {
                                    if (pieces[slot].available && !pieces[slot].dragging && pieces[slot].queueOrder == 3) {
                                        pieces[slot].dragging = true;
                                        pieceHeld = true;
                                        targetingA = false;
                                        targetingB = false;
                                        activePieceIndex = slot;
                                        pieceCol = blockSizes[levelOffset(level, round)][0] / 2
                                                + blockOffsets[pieces[activePieceIndex].shape * 4
                                                + pieces[activePieceIndex].rotation][0];
                                        pieceRow = blockSizes[levelOffset(level, round)][1] / 2
                                                + blockOffsets[pieces[activePieceIndex].shape * 4
                                                + pieces[activePieceIndex].rotation][1];
                                    }
                                }
                            }
                            // 启用道具A，目标优先放在被方块包围的空格上
                            if ((keyBits & 0x200) != 0 && remainingA > 0 && !targetingB) {
                                selectingTarget = true;
                                int[][] targets;
                                // findEnclosedCells returns board coordinates. The pick is
                                // therefore shifted into map-local coordinates by removing the
                                // same offsets used when placing: (columns - width) / 2 across and
                                // rows - height - 1 down. When no cell is enclosed, the cursor
                                // starts at the map centre instead.
                                if ((targets = findEnclosedCells()).length == 0) {
                                    targetCol = blockSizes[levelOffset(level, round)][0] / 2;
                                    targetRow = blockSizes[levelOffset(level, round)][1] / 2;
                                } else {
                                    // One enclosed cell is chosen at random as the starting cursor
                                    // position. The player can still move the cursor anywhere on
                                    // the map before confirming.
                                    int pick = RandomUtil.nextRandom(0, targets.length - 1);
                                    targetCol = targets[pick][0] - (BoardGrid.columns - blockSizes[levelOffset(level, round)][0]) / 2;
                                    targetRow = targets[pick][1] - (BoardGrid.rows - blockSizes[levelOffset(level, round)][1] - 1);
                                }
                                targetingA = true;
                            }
                            // 启用道具B
                            if ((keyBits & 0x100) != 0 && remainingB > 0 && !targetingA) {
                                selectingTarget = true;
                                targetCol = blockSizes[levelOffset(level, round)][0] / 2;
                                targetRow = blockSizes[levelOffset(level, round)][1] / 2;
                                targetingB = true;
                            }
                            // While an item is being aimed, direction keys move targetCol and
                            // targetRow instead of a piece; see updatePlay. A confirm uses item A
                            // only on a free cell (1 or 2). That cell becomes 8 in the live board,
                            // in cellTypes and in this round's history, and one item A is spent.
                            if (targetingA) {
                                if (heldDirection == -1) {
                                    moveTick = 0;
                                    readDirection();
                                }
                                if ((keyBits & 0x10) != 0 || (keyBits & 0x4000) != 0) {
                                    selectingTarget = false;
                                    int col = targetCol + (BoardGrid.columns - blockSizes[levelOffset(level, round)][0]) / 2;
                                    int row = targetRow + (BoardGrid.rows - blockSizes[levelOffset(level, round)][1] - 1);
                                    if (board.cells[col][row] == 1 || board.cells[col][row] == 2) {
                                        board.cells[col][row] = 8;
                                        cellTypes[col][row] = 8;
                                        boardHistory[round - 1][col][row] = 8;
                                        targetingA = false;
                                        remainingA--;
                                    }
                                }
                                // Back cancels aiming without spending the item. The whole key
                                // mask is cleared so the same press is not read again on the next
                                // frame.
                                if ((keyBits & 0x40) != 0) {
                                    KeyMask.pressedKeys = 0;
                                    targetingA = false;
                                    selectingTarget = false;
                                }
                            }
                            // Item B accepts any cell whose value is 3 to 19. That covers a placed
                            // piece colour (3 to 7) or an item A block (8), but not the outside
                            // (0) or edge tiles (20 and up). The cell is turned back into a free
                            // cell.
                            if (targetingB) {
                                if (heldDirection == -1) {
                                    moveTick = 0;
                                    readDirection();
                                }
                                if ((keyBits & 0x10) != 0 || (keyBits & 0x4000) != 0) {
                                    selectingTarget = false;
                                    int col = targetCol + (BoardGrid.columns - blockSizes[levelOffset(level, round)][0]) / 2;
                                    int row = targetRow + (BoardGrid.rows - blockSizes[levelOffset(level, round)][1] - 1);
                                    if (board.cells[col][row] > 2 && board.cells[col][row] < 20) {
                                        // 按相邻格的底色恢复成棋盘格
                                        if (col - 1 >= 0) {
                                            if (board.cells[col - 1][row] == 1) {
                                                board.cells[col][row] = 2;
                                                cellTypes[col][row] = 2;
                                                boardHistory[round - 1][col][row] = 2;
                                            } else if (board.cells[col - 1][row] == 2) {
                                                board.cells[col][row] = 1;
                                                cellTypes[col][row] = 1;
                                                boardHistory[round - 1][col][row] = 1;
                                            }
                                        }
                                        if (row - 1 >= 0) {
                                            if (board.cells[col][row - 1] == 1) {
                                                board.cells[col][row] = 2;
                                                cellTypes[col][row] = 2;
                                                boardHistory[round - 1][col][row] = 2;
                                            } else if (board.cells[col][row - 1] == 2) {
                                                board.cells[col][row] = 1;
                                                cellTypes[col][row] = 1;
                                                boardHistory[round - 1][col][row] = 1;
                                            }
                                        }
                                        if (col + 1 < board.cells.length) {
                                            if (board.cells[col + 1][row] == 1) {
                                                board.cells[col][row] = 2;
                                                cellTypes[col][row] = 2;
                                                boardHistory[round - 1][col][row] = 2;
                                            } else if (board.cells[col + 1][row] == 2) {
                                                board.cells[col][row] = 1;
                                                cellTypes[col][row] = 1;
                                                boardHistory[round - 1][col][row] = 1;
                                            }
                                        }
                                        if (row + 1 < board.cells.length) {
                                            if (board.cells[col][row + 1] == 1) {
                                                board.cells[col][row] = 2;
                                                cellTypes[col][row] = 2;
                                                boardHistory[round - 1][col][row] = 2;
                                            } else if (board.cells[col][row + 1] == 2) {
                                                board.cells[col][row] = 1;
                                                cellTypes[col][row] = 1;
                                                boardHistory[round - 1][col][row] = 1;
                                            }
                                        }
                                        // If no neighbour was free, the cell still holds its old
                                        // value above 2, so it falls back to free colour 1.
                                        if (board.cells[col][row] > 2) {
                                            board.cells[col][row] = 1;
                                            cellTypes[col][row] = 1;
                                            boardHistory[round - 1][col][row] = 1;
                                        }
                                        // 格子已空出，不再算作已放的方块
                                        cellTypes[col][row] = -1;
                                        targetingB = false;
                                        remainingB--;
                                    }
                                }
                                if ((keyBits & 0x40) != 0) {
                                    targetingB = false;
                                    selectingTarget = false;
                                    KeyMask.pressedKeys = 0;
                                }
                            }
                            // The frame that picks the second queued piece releases bit 0x800
                            // here. Without this, the held-piece branch on the next frame would
                            // read the same bit as an up move.
                            KeyMask.releaseKey(2048);
                        } else {
                            // While a piece is held, a direction is latched only when none is
                            // pending. updatePlay applies it three frames later and clears
                            // heldDirection, so a held direction key moves the piece one cell
                            // every three frames, about 120 ms at 40 ms per frame.
                            if (heldDirection == -1) {
                                moveTick = 0;
                                readDirection();
                            }
                            // 放置方块：任何一格落在已占用格或地图外则不放置
                            if ((keyBits & 0x10) != 0 || (keyBits & 0x4000) != 0) {
                                // Each piece cell's board position is its map-local position plus
                                // the map's offset inside the grid: col = pieceCol + (columns -
                                // width) / 2 + px and row = pieceRow + (rows - height - 1) + py. A
                                // cell blocks when it is 0 (outside the map) or above 2. Every
                                // cell is checked before any is written, so a rejected placement
                                // changes nothing.
                                for (int px = 0; px < 4; px++) {
                                    for (int py = 0; py < 4; py++) {
                                        int col = pieceCol + (BoardGrid.columns - blockSizes[levelOffset(level, round)][0]) / 2 + px;
                                        int row = pieceRow + (BoardGrid.rows - blockSizes[levelOffset(level, round)][1] - 1) + py;
                                        if (pieces[activePieceIndex].cells[px][py] == 1 && board.cells[col][row] > 2
                                                || pieces[activePieceIndex].cells[px][py] == 1 && board.cells[col][row] == 0) {
                                            break handleInput;
                                        }
                                    }
                                }
                                // Each piece cell is stored as pieceKind + 3, so colour kinds 0 to
                                // 4 become values 3 to 7. The same value goes into the live board,
                                // into cellTypes (read by the round-end grouping) and into this
                                // round's history (shown by the level-end animation).
                                for (int px = 0; px < 4; px++) {
                                    for (int py = 0; py < 4; py++) {
                                        int col = pieceCol + (BoardGrid.columns - blockSizes[levelOffset(level, round)][0]) / 2 + px;
                                        int row = pieceRow + (BoardGrid.rows - blockSizes[levelOffset(level, round)][1] - 1) + py;
                                        if (pieces[activePieceIndex].cells[px][py] == 1) {
                                            board.cells[col][row] = pieceKind(pieces[activePieceIndex]) + 3;
                                            cellTypes[col][row] = pieceKind(pieces[activePieceIndex]) + 3;
                                            boardHistory[round - 1][col][row] = pieceKind(pieces[activePieceIndex]) + 3;
                                        }
                                    }
                                }
                                score += 10;
                                showScore = true;
                                // The slot is emptied so the spawner in updatePlay can refill it.
                                // Its pieceSlides value is left as it is and is set back to 0 when
                                // the slot is refilled.
                                pieces[activePieceIndex].dragging = false;
                                pieceHeld = false;
                                Piece.reset(pieces[activePieceIndex]);
                            }
                            // 旋转方块
                            if ((keyBits & 0x80) != 0) {
                                Piece piece;
                                if ((piece = pieces[activePieceIndex]).shape == 0) {
                                    // Example for shape 0: rotation 0 holds cells [0][0] and
                                    // [1][0], a horizontal pair. Moving to rotation 1 clears
                                    // [1][0] and sets [0][1], which gives a vertical pair in
                                    // column 0.
                                    if (piece.rotation == 0) {
                                        piece.cells[1][0] = 0;
                                        piece.cells[0][1] = 1;
                                        piece.rotation = 1;
                                    } else if (piece.rotation == 1) {
                                        piece.cells[1][0] = 1;
                                        piece.cells[0][1] = 0;
                                        piece.rotation = 0;
                                    }
                                }
                                if (piece.shape == 1) {
                                    if (piece.rotation == 0) {
                                        piece.cells[1][0] = 0;
                                        piece.cells[2][0] = 0;
                                        piece.cells[0][1] = 1;
                                        piece.cells[0][2] = 1;
                                        piece.rotation = 1;
                                    } else if (piece.rotation == 1) {
                                        piece.cells[1][0] = 1;
                                        piece.cells[2][0] = 1;
                                        piece.cells[0][1] = 0;
                                        piece.cells[0][2] = 0;
                                        piece.rotation = 0;
                                    }
                                }
                                if (piece.shape == 2) {
                                    if (piece.rotation == 0) {
                                        piece.cells[1][0] = 0;
                                        piece.cells[2][0] = 0;
                                        piece.cells[3][0] = 0;
                                        piece.cells[0][1] = 1;
                                        piece.cells[0][2] = 1;
                                        piece.cells[0][3] = 1;
                                        piece.rotation = 1;
                                    } else if (piece.rotation == 1) {
                                        piece.cells[1][0] = 1;
                                        piece.cells[2][0] = 1;
                                        piece.cells[3][0] = 1;
                                        piece.cells[0][1] = 0;
                                        piece.cells[0][2] = 0;
                                        piece.cells[0][3] = 0;
                                        piece.rotation = 0;
                                    }
                                }
                                // Example for shape 3: the spawn layout is [0][0], [1][0], [2][0]
                                // and [2][1]. After the first step the cells are [1][0], [1][1],
                                // [1][2] and [0][2], a column of three with one cell to the left
                                // at the bottom.
                                if (piece.shape == 3) {
                                    if (piece.rotation == 0) {
                                        piece.cells[0][0] = 0;
                                        piece.cells[2][0] = 0;
                                        piece.cells[2][1] = 0;
                                        piece.cells[1][1] = 1;
                                        piece.cells[1][2] = 1;
                                        piece.cells[0][2] = 1;
                                        piece.rotation = 1;
                                    } else if (piece.rotation == 1) {
                                        piece.cells[1][2] = 0;
                                        piece.cells[0][2] = 0;
                                        piece.cells[1][0] = 0;
                                        piece.cells[0][0] = 1;
                                        piece.cells[0][1] = 1;
                                        piece.cells[2][1] = 1;
                                        piece.rotation = 2;
                                    } else if (piece.rotation == 2) {
                                        piece.cells[1][1] = 0;
                                        piece.cells[2][1] = 0;
                                        piece.cells[0][2] = 1;
                                        piece.cells[1][0] = 1;
                                        piece.rotation = 3;
                                    } else if (piece.rotation == 3) {
                                        piece.cells[0][1] = 0;
                                        piece.cells[0][2] = 0;
                                        piece.cells[2][0] = 1;
                                        piece.cells[2][1] = 1;
                                        piece.rotation = 0;
                                    }
                                }
                                if (piece.shape == 5) {
                                    if (piece.rotation == 0) {
                                        piece.cells[2][0] = 0;
                                        piece.cells[0][1] = 0;
                                        piece.cells[1][1] = 1;
                                        piece.cells[1][2] = 1;
                                        piece.rotation = 1;
                                    } else if (piece.rotation == 1) {
                                        piece.cells[0][0] = 0;
                                        piece.cells[1][0] = 0;
                                        piece.cells[1][2] = 0;
                                        piece.cells[2][0] = 1;
                                        piece.cells[2][1] = 1;
                                        piece.cells[0][1] = 1;
                                        piece.rotation = 2;
                                    } else if (piece.rotation == 2) {
                                        piece.cells[2][0] = 0;
                                        piece.cells[2][1] = 0;
                                        piece.cells[1][1] = 0;
                                        piece.cells[0][0] = 1;
                                        piece.cells[0][2] = 1;
                                        piece.cells[1][2] = 1;
                                        piece.rotation = 3;
                                    } else if (piece.rotation == 3) {
                                        piece.cells[0][2] = 0;
                                        piece.cells[1][2] = 0;
                                        piece.cells[1][0] = 1;
                                        piece.cells[2][0] = 1;
                                        piece.rotation = 0;
                                    }
                                }
                                if (piece.shape == 6) {
                                    if (piece.rotation == 0) {
                                        piece.cells[0][1] = 0;
                                        piece.cells[1][1] = 1;
                                        piece.rotation = 1;
                                    } else if (piece.rotation == 1) {
                                        piece.cells[0][0] = 0;
                                        piece.cells[0][1] = 1;
                                        piece.rotation = 2;
                                    } else if (piece.rotation == 2) {
                                        piece.cells[1][0] = 0;
                                        piece.cells[0][0] = 1;
                                        piece.rotation = 3;
                                    } else if (piece.rotation == 3) {
                                        piece.cells[1][1] = 0;
                                        piece.cells[1][0] = 1;
                                        piece.rotation = 0;
                                    }
                                }
                                if (piece.shape == 7) {
                                    if (piece.rotation == 0) {
                                        piece.cells[1][0] = 0;
                                        piece.cells[2][0] = 0;
                                        piece.cells[0][0] = 1;
                                        piece.cells[1][2] = 1;
                                        piece.rotation = 1;
                                    } else if (piece.rotation == 1) {
                                        piece.cells[1][0] = 1;
                                        piece.cells[2][0] = 1;
                                        piece.cells[0][0] = 0;
                                        piece.cells[1][2] = 0;
                                        piece.rotation = 0;
                                    }
                                }
                                if (piece.shape == 8) {
                                    if (piece.rotation == 0) {
                                        piece.cells[1][0] = 0;
                                        piece.cells[2][1] = 0;
                                        piece.cells[0][0] = 1;
                                        piece.cells[0][2] = 1;
                                        piece.rotation = 1;
                                    } else if (piece.rotation == 1) {
                                        piece.cells[0][1] = 0;
                                        piece.cells[0][2] = 0;
                                        piece.cells[1][0] = 1;
                                        piece.cells[2][0] = 1;
                                        piece.rotation = 2;
                                    } else if (piece.rotation == 2) {
                                        piece.cells[0][0] = 0;
                                        piece.cells[2][0] = 0;
                                        piece.cells[0][1] = 1;
                                        piece.cells[1][2] = 1;
                                        piece.rotation = 3;
                                    } else if (piece.rotation == 3) {
                                        piece.cells[1][2] = 0;
                                        piece.cells[2][1] = 1;
                                        piece.rotation = 0;
                                    }
                                }
                                if (piece.shape == 9) {
                                    if (piece.rotation == 0) {
                                        piece.cells[0][0] = 0;
                                        piece.cells[2][1] = 0;
                                        piece.cells[0][1] = 1;
                                        piece.cells[0][2] = 1;
                                        piece.rotation = 1;
                                    } else if (piece.rotation == 1) {
                                        piece.cells[0][0] = 1;
                                        piece.cells[2][1] = 1;
                                        piece.cells[0][1] = 0;
                                        piece.cells[0][2] = 0;
                                        piece.rotation = 0;
                                    }
                                }
                            }
                            // 放弃当前方块，扣2分
                            if ((keyBits & 0x40) != 0) {
                                // Unlike a piece that times out in updatePlay, abandoning does not
                                // set showPenalty, so no -2 popup is drawn.
                                score -= 2;
                                pieces[activePieceIndex].dragging = false;
                                pieceHeld = false;
                                Piece.reset(pieces[activePieceIndex]);
                            }
                        }
                        // The pause key records the wall-clock second of the press. Leaving the
                        // pause menu adds the paused span to startSeconds, so time spent in the
                        // menu is not counted against the level clock.
                        if ((keyBits & 0x20) != 0) {
                            pauseChoice = 0;
                            pauseSeconds = System.currentTimeMillis() / 1000L;
                            state = 13;
                        }
                    }

                    // Only the rotate (0x80), pause (0x20) and item A (0x200) bits are released
                    // here. Direction, confirm and the other bits stay set while their keys are
                    // held.
                    KeyMask.releaseKey(128);
                    KeyMask.releaseKey(32);
                    KeyMask.releaseKey(512);
                } else if (state == 13) {
                    // pauseChoice runs over five entries. Entry 0 resumes play, 1 opens sound
                    // settings, 2 opens help, 3 goes to the level intro, and 4 opens the
                    // return-to-menu dialog. Only resuming, through entry 0 or through back,
                    // shifts startSeconds. The sound and help screens return to this menu, so the
                    // pause stays open while they are shown.
                    pauseChoice = KeyMask.wrapCursor(keyBits, pauseChoice, 5);
                    if ((keyBits & 0x20) != 0
                            || ((keyBits & 0x10) != 0 | (keyBits & 0x4000) != 0)) {
                        if (pauseChoice == 0) {
                            pauseChoice = 0;
                            startSeconds = startSeconds + System.currentTimeMillis() / 1000L - pauseSeconds;
                            state = 11;
                        }
                        if (pauseChoice == 1) {
                            soundMenuOpened = true;
                            optionIndex = 0;
                            state = 6;
                        }
                        if (pauseChoice == 2) {
                            helpFromPause = true;
                            helpScroll = 0;
                            helpPage = new ScrollableText("/help.txt", 0, 11, screenWidth, screenHeight - 30);
                            state = 7;
                        }
                        if (pauseChoice == 3) {
                            // The level intro's confirm calls startLevel, so choosing this entry
                            // restarts the level with a fresh clock, score and item counts.
                            state = 5;
                        }
                        if (pauseChoice == 4) {
                            optionIndex = 0;
                            // The return-to-menu dialog, state 21, is not handled in this loop;
                            // its keys are read in keyPressed.
                            state = 21;
                        }
                    }
                    if ((keyBits & 0x40) != 0) {
                        pauseChoice = 0;
                        startSeconds = startSeconds + System.currentTimeMillis() / 1000L - pauseSeconds;
                        state = 11;
                    }
                    KeyMask.pressedKeys = 0;
                } else if (state == 14) {
                    if ((keyBits & 0x20) != 0) {
                        stateTimer = 0;
                        optionIndex = 0;
                        state = 4;
                    }
                    KeyMask.pressedKeys = 0;
                } else if (state == 15) {
                    // Confirm decides the level. Reaching levelPassScores for this level advances
                    // it; otherwise state 18 reports too few points and then returns to the menu.
                    // Passing level 10 clamps level at 10 and plays the 150-frame ending, state
                    // 16.
                    if ((keyBits & 0x20) != 0) {
                        if (score >= levelPassScores[level - 1]) {
                            level++;
                            if (level > 10) {
                                stateTimer = 0;
                                level = 10;
                                state = 16;
                            } else {
                                // 本次游戏上一关记下的总分由新总分替换，否则替换最低分
                                int slot = 4;
                                for (int i = 0; i < highScores.length; i++) {
                                    if (highScores[i] == totalScore - score) {
                                        slot = i;
                                    }
                                }
                                if (totalScore > highScores[slot]) {
                                    highScores[slot] = totalScore;
                                }
                                RandomUtil.sortDescending(highScores);
                                // Progress is saved with the new level before the next level is
                                // set up, so a later launch resumes there through Continue.
                                // startLevel runs again when state 5 is confirmed.
                                saveProgress();
                                startLevel();
                                state = 5;
                            }
                        } else {
                            state = 18;
                        }
                    }
                    KeyMask.pressedKeys = 0;
                } else if (state == 18) {
                    if ((keyBits & 0x20) != 0) {
                        stateTimer = 0;
                        optionIndex = 0;
                        state = 4;
                    }
                    KeyMask.pressedKeys = 0;
                } else if (state == 16) {
                    // Confirm is ignored until the 150-frame ending has finished. That is the same
                    // frame at which drawScreen starts showing the command image.
                    if ((keyBits & 0x20) != 0 && stateTimer >= 150) {
                        stateTimer = 0;
                        optionIndex = 0;
                        state = 4;
                    }
                    KeyMask.pressedKeys = 0;
                } else if (state == 17 && (keyBits & 0x20) != 0
                        && stateTimer == levelRoundCounts[level - 1] * 40) {
                    stateTimer = 0;
                    state = 15;
                    KeyMask.pressedKeys = 0;
                }
            }
            // These updates run every frame whether or not input was handled. States 0 and 1 each
            // hold their screen for 40 frames, and the logo image is dropped when state 1 ends.
            if (state == 0) {
                stateTimer = stepWithin(stateTimer, 0, 40);
                if (stateTimer == 40) {
                    stateTimer = 0;
                    state = 1;
                }
            } else if (state == 1) {
                stateTimer = stepWithin(stateTimer, 0, 40);
                if (stateTimer == 40) {
                    stateTimer = 0;
                    logoImages[0] = null;
                    state = 2;
                }
            } else if (state == 2) {
                // All remaining images, a background chosen at random from four files, and both
                // sound tracks are loaded in one frame. The loop does nothing else until these
                // loads return.
                ResourceLoader.loadImages("/command/", commandImages);
                ResourceLoader.loadImages("/title/", titleImages);
                ResourceLoader.loadImages("/mainmenu/", mainMenuImages);
                ResourceLoader.loadImages("/interface/", interfaceImages);
                ResourceLoader.loadImages("/round/", roundImages);
                ResourceLoader.loadImages("/block/", blockImages);
                ResourceLoader.loadImages("/map/", mapImages);
                ResourceLoader.loadImages("/about/", aboutImages);
                ResourceLoader.loadImages("/runmenu/", runMenuImages);
                background = ResourceLoader.loadImage("/background/" + RandomUtil.nextRandom(0, 3));
                resources.loadSound(musicPlayer, "/sound/", 0);
                resources.loadSound(effectPlayer, "/sound/", 1);
                state = 4;
            } else if (state == 7 || state == 9) {
                // 帮助/关于页面由事件驱动滚动，不需要时间推进
            } else if (state == 11) {
                updatePlay();
            } else if (state == 12) {
                // updateRoundEnd reads clearedCount, which drawScreen recomputes while painting
                // state 12. It therefore uses the count painted in the previous frame, and the
                // scoring depends on painting happening every frame.
                updateRoundEnd();
            } else if (state == 16) {
                // 通关动画：150 帧
                stateTimer = stepWithin(stateTimer, 0, 150);
            } else if (state == 17) {
                // 关卡结束动画：逐段展示本关各局地图
                stateTimer = stepWithin(stateTimer, 0, levelRoundCounts[level - 1] * 40);
            }

            // Music is requested every frame while the canvas is in the foreground with music on,
            // and stopped otherwise. Exceptions from the player are swallowed, so the loop goes on
            // running without sound.
            if (inForeground && musicOn) {
                try {
                    SoundPlayer.playLoop(musicPlayer, 0, -1);
                } catch (Exception error) {
                }
            } else {
                try {
                    SoundPlayer.stopAll(musicPlayer);
                } catch (Exception error2) {
                }
            }
            // The frame time is taken before repaint and serviceRepaints, so painting is not
            // counted in the 40 ms budget. Example: 12 ms of logic gives a 28 ms sleep. A frame
            // whose logic took 40 ms or more gets no sleep at all.
            frameDuration = System.currentTimeMillis() - frameStartTime;
            repaint();
            serviceRepaints();
            if (frameDuration < 40L) {
                long pauseMs = 40L - frameDuration;
                try {
                    Thread.sleep(pauseMs);
                } catch (Exception error) {
                }
            }
        }
    }

    /**
     * 当应用最小化时调用
     * 暂停游戏并保存游戏状态
     */
    public final void hideNotify() {
        // Going to the background switches to state 19, the pause screen, and keeps the previous
        // state for keyPressed to restore. The state != 19 test stops a second call from
        // overwriting savedState with 19. Clearing inForeground makes the next frame stop the
        // music.
        if (running) {
            if (state != 19) {
                savedState = state;
                state = 19;
                // 暂停菜单等界面已停下计时，保留其暂停时刻
                if (savedState == 11 || savedState == 12) {
                    pauseSeconds = System.currentTimeMillis() / 1000;
                }
            }
            inForeground = false;
        }
    }

    /**
     * 当应用恢复前台时调用（当前留空，恢复由按键处理）
     */
    public final void showNotify() {
    }

    /**
     * 循环递增工具方法
     * 当值小于最大值时递增1，否则重置为0
     *
     * @param value 当前值
     * @param max   最大值
     * @return 递增后的值
     */
    private static int cycleIndex(int value, int max) {
        // Counts 0, 1, and so on up to max, then returns to 0, so one cycle is max + 1 calls long.
        // Example: with max 39 the corner animation repeats every 40 frames, and with spawnPeriod
        // 65 a piece spawns every 66 frames.
        if (value < max) {
            value++;
        } else {
            value = 0;
        }
        return value;
    }

    /**
     * 限幅递增工具方法
     * 当值在范围内时递增，否则保持不变
     *
     * @param value 当前值
     * @param min   最小值
     * @param max   最大值
     * @return 处理后的值
     */
    private static int stepWithin(int value, int min, int max) {
        // Increments only while value lies in [min, max), so it stops at max and leaves any value
        // outside the window untouched. The round-end animation relies on this to advance
        // stateTimer through one 15-frame window at a time.
        if (value < max && value >= min) {
            value++;
        }
        return value;
    }

    /**
     * 主绘制函数（支持不支持双缓冲的设备）
     * 根据当前游戏状态分发到drawScreen()进行实际渲染
     *
     * @param graphics 输出图形对象
     */
    public final void paint(Graphics graphics) {
        // Both branches draw through canvasGraphics. Without double buffering it already points at
        // offscreenImage, and the finished image is copied at the top left. With double buffering
        // it is pointed at this call's Graphics, and the small font is set again on each call.
        if (!isDoubleBuffered()) {
            drawScreen();
            graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        } else {
            canvasGraphics = graphics;
            graphics.setFont(smallFont);
            drawScreen();
        }
    }

    /**
     * 游戏主渲染逻辑
     * <p>
     * 根据当前state的不同，渲染不同的界面：
     * - 0-1: 闪屏动画（logo显示）
     * - 2: 读取资源提示
     * - 3: 声音开关提示
     * - 4: 主菜单界面
     * - 5: 关卡信息（关卡号与过关分数）
     * - 6: 声音设置
     * - 7: 帮助页面
     * - 8: 高分排行榜
     * - 9: 关于页面
     * - 10: 空白页面
     * - 11: 游戏进行中
     * - 12: 消除结算动画
     * - 13: 游戏菜单（暂停菜单）
     * - 14: 超时结束页面
     * - 15: 关卡结算页面
     * - 16: 通关动画
     * - 17: 本关各局地图展示
     * - 18: 分数不足页面
     * - 19/24: 暂停界面
     * - 20: 退出确认对话框
     * - 21: 返回主菜单对话框
     * - 22/23: 更多游戏画面
     * - 124: 订购状态
     * </p>
     */
    private void drawScreen() {

        // Besides drawing, the branches for states 11 and 12 compute values the game logic reads:
        // the level clock rollover and clearedCount. Moving or skipping these draws changes
        // gameplay, not just the picture.
        GfxUtil.clearScreen(canvasGraphics);
        if (state == 0) {
            GfxUtil.clearScreen(canvasGraphics);

            canvasGraphics.drawImage(logoImages[0], screenWidth >> 1, screenHeight / 2 - logoImages[0].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        } else if (state == 1) {
            GfxUtil.clearScreen(canvasGraphics);
            canvasGraphics.drawImage(logoImages[0], screenWidth >> 1, screenHeight / 2 - logoImages[0].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        } else if (state == 2) {
            GfxUtil.clearScreen(canvasGraphics);
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.drawString("读取中 ... ", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            return;
        } else if (state == 3) {
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.drawString("是否开启声音", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            GfxUtil.drawBottomImages(commandImages[0], commandImages[2], canvasGraphics);
            return;
        } else if (state == 4) {

            canvasGraphics.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            // mainMenuImages 0 to 7 are the eight menu items, indexed by menuIndex. Images 8 and 9
            // are drawn at fixed positions 50 px in from each side of the same row.
            canvasGraphics.drawImage(mainMenuImages[menuIndex], screenWidth / 2, screenHeight - 35, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawImage(mainMenuImages[8], 50, screenHeight - 35, Graphics.TOP | Graphics.LEFT);
            canvasGraphics.drawImage(mainMenuImages[9], screenWidth - 50, screenHeight - 35, Graphics.TOP | Graphics.RIGHT);
            GfxUtil.drawBottomImages(commandImages[0], null, canvasGraphics);
        } else if (state == 5) {
            drawBackground();
            canvasGraphics.drawImage(titleImages[2], screenWidth / 2, 60, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawImage(interfaceImages[0], (screenWidth / 2 + titleImages[2].getWidth() / 2) - interfaceImages[0].getWidth(), 20, Graphics.TOP | Graphics.LEFT);
            canvasGraphics.drawImage(interfaceImages[5], screenWidth / 2, 90, Graphics.TOP | Graphics.HCENTER);
            // The level number starts 7 px left of centre, half of the 14 px digit width, unless
            // the level is 10.
            GfxUtil.drawNumber(interfaceImages[4], 14, level == 10 ? screenWidth / 2 : (screenWidth / 2 - 7), 100, level, canvasGraphics);
            canvasGraphics.drawImage(interfaceImages[9], screenWidth / 2, 150, Graphics.TOP | Graphics.HCENTER);
            GfxUtil.drawNumber(interfaceImages[4], 14, screenWidth / 2 + 7, 200, levelPassScores[level - 1], canvasGraphics);
            GfxUtil.drawBottomImages(commandImages[0], commandImages[1], canvasGraphics);
        } else if (state == 124) {
            level = 5;
            // The order screen stacks OrderService's message lines fontHeight + 4 px apart. The
            // soft-key labels depend on OrderService.state and match keyPressed case 124: a
            // confirm label in states 1 and 3, exit in state 1, and back in state 4.
            String[] lines = OrderService.messages();
            canvasGraphics.setColor(0xffffff);
            for (int i = 0; i < lines.length; i++) {
                canvasGraphics.drawString(lines[i], screenWidth / 2, 10 + i * (fontHeight + 4), Graphics.TOP | Graphics.HCENTER);
            }
            if (OrderService.state == 1 || OrderService.state == 3) {
                canvasGraphics.drawString("确认", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (OrderService.state == 1) {
                canvasGraphics.drawString("退出", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (OrderService.state == 4) {
                canvasGraphics.drawString("返回", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else if (state == 6) {
            // The about background image is repeated every 4 px across the screen width. The same
            // strip backs states 8, 10 and 16.
            for (int column = 0; column < screenWidth / 4; column++) {
                canvasGraphics.drawImage(aboutImages[0], column << 2, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (musicOn) {
                canvasGraphics.drawString("声音:开", screenWidth / 2, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
            } else {
                canvasGraphics.drawString("声音:关", screenWidth / 2, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
            }
            if (effectsOn) {
                canvasGraphics.drawString("音效:开", screenWidth / 2, screenHeight / 2 + 10, Graphics.TOP | Graphics.HCENTER);
            } else {
                canvasGraphics.drawString("音效:关", screenWidth / 2, screenHeight / 2 + 10, Graphics.TOP | Graphics.HCENTER);
            }
            if (optionIndex == 0) {
                canvasGraphics.drawString("<", screenWidth / 2 - 50, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
                canvasGraphics.drawString(">", screenWidth / 2 + 50, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
            }
            if (optionIndex == 1) {
                canvasGraphics.drawString("<", screenWidth / 2 - 50, screenHeight / 2 + 10, Graphics.TOP | Graphics.HCENTER);
                canvasGraphics.drawString(">", screenWidth / 2 + 50, screenHeight / 2 + 10, Graphics.TOP | Graphics.HCENTER);
            }
            GfxUtil.drawBottomImages(commandImages[0], commandImages[1], canvasGraphics);
        } else if (state == 7) {
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
            helpPage.paint(canvasGraphics);
            if (backKeyRight) {
                canvasGraphics.drawString("返回", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                canvasGraphics.drawString("返回", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else if (state == 10) {
            for (int column = 0; column < screenWidth / 4; column++) {
                canvasGraphics.drawImage(aboutImages[0], column << 2, 0, Graphics.TOP | Graphics.LEFT);
            }
            GfxUtil.drawBottomImages(null, commandImages[1], canvasGraphics);
        } else if (state == 9) {
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
            aboutPage.paint(canvasGraphics);
            if (backKeyRight) {
                canvasGraphics.drawString("返回", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                canvasGraphics.drawString("返回", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else if (state == 8) {
            for (int column = 0; column < screenWidth / 4; column++) {
                canvasGraphics.drawImage(aboutImages[0], column << 2, 0, Graphics.TOP | Graphics.LEFT);
            }
            // Each of the five rows is 40 px below the previous one and shows the rank in large
            // digits, frame 12 of the small digit strip, and the score.
            for (int index = 0; index < highScores.length; index++) {
                int rankNum = index + 1;
                GfxUtil.drawNumber(interfaceImages[4], 14, 65, 50 + index * 40, rankNum, canvasGraphics);
                GfxUtil.drawClippedImage(interfaceImages[6], 7, 7, 80, 54 + index * 40, 12, canvasGraphics);
                GfxUtil.drawNumber(interfaceImages[6], 7, 160, 55 + index * 40, highScores[index], canvasGraphics);
            }

            GfxUtil.drawBottomImages(null, commandImages[1], canvasGraphics);
        } else if (state == 11) {
            drawBackground();
            drawCornerAnimation();
            canvasGraphics.drawImage(interfaceImages[1], 5, 10, Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawNumber(interfaceImages[6], 7, 65, 16, score, canvasGraphics);

            canvasGraphics.drawImage(interfaceImages[2], screenWidth / 3 + 5, 10, Graphics.TOP | Graphics.LEFT);
            // The round counter shows the smaller of round and the level's round count, then a
            // separator frame, then the round count.
            GfxUtil.drawNumber(interfaceImages[6], 7, screenWidth / 3 + 45, 16, round > levelRoundCounts[level - 1] ? levelRoundCounts[level - 1] : round, canvasGraphics);
            GfxUtil.drawClippedImage(interfaceImages[6], 7, 7, screenWidth / 3 + 45 + 7, 16, 13, canvasGraphics);
            GfxUtil.drawNumber(interfaceImages[6], 7, screenWidth / 3 + 45 + 14, 16, levelRoundCounts[level - 1], canvasGraphics);

            // The level clock is computed here, during painting. elapsedSeconds counts seconds
            // since startSeconds. When it equals 60, startSeconds moves forward one minute and
            // remainingMinutes drops by one. updatePlay compares remainingMinutes with the level
            // limit to detect the timeout.
            elapsedSeconds = (int) (System.currentTimeMillis() / 1000 - startSeconds);
            if (elapsedSeconds == 60) {
                startSeconds = startSeconds + 60;
                remainingMinutes -= 1;
            }

            canvasGraphics.drawImage(interfaceImages[3], screenWidth / 3 << 1, 10, Graphics.TOP | Graphics.LEFT);
            // The display shows remainingMinutes + limit - 1 minutes and 60 - elapsedSeconds
            // seconds. Example: level 1 (limit 3), 75 s after the start. One rollover has left
            // remainingMinutes at -1 and elapsedSeconds at 15, so the display reads 1 and 45,
            // which is 105 s left.
            GfxUtil.drawNumber(interfaceImages[6], 7, screenWidth - 40, 16, remainingMinutes + levelTimeLimits[level - 1] - 1, canvasGraphics);
            GfxUtil.drawClippedImage(interfaceImages[6], 7, 7, screenWidth - 30, 16, 10, canvasGraphics);
            GfxUtil.drawNumber(interfaceImages[6], 7, screenWidth - 15, 16, 60 - elapsedSeconds, canvasGraphics);
            // While an item is being aimed, its icon alternates between two images every 10 frames
            // using blinkPhase, which runs 0 to 19. The idle icon for item A is drawn 1 px lower
            // than its blinking frames, and item B's idle icon 1 px higher.
            if (targetingA) {
                if (blinkPhase >= 0 && blinkPhase < 10) {
                    canvasGraphics.drawImage(interfaceImages[10], screenWidth - 32 - 50, 35, Graphics.TOP | Graphics.LEFT);
                }
                if (blinkPhase >= 10 && blinkPhase < 20) {
                    canvasGraphics.drawImage(interfaceImages[12], screenWidth - 32 - 50, 35, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                canvasGraphics.drawImage(interfaceImages[10], screenWidth - 32 - 50, 36, Graphics.TOP | Graphics.LEFT);
            }
            if (targetingB) {
                if (blinkPhase >= 0 && blinkPhase < 10) {
                    canvasGraphics.drawImage(interfaceImages[11], screenWidth - 34, 36, Graphics.TOP | Graphics.LEFT);
                }
                if (blinkPhase >= 10 && blinkPhase < 20) {
                    canvasGraphics.drawImage(interfaceImages[13], screenWidth - 34, 36, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                canvasGraphics.drawImage(interfaceImages[11], screenWidth - 34, 35, Graphics.TOP | Graphics.LEFT);

            }

            // Two small frames from interfaceImages[27] label the item counters, and the remaining
            // counts for items A and B are drawn beside them.
            GfxUtil.drawClippedImage(interfaceImages[27], 7, 7, screenWidth - 42 - 50, 45, 0, canvasGraphics);
            GfxUtil.drawClippedImage(interfaceImages[27], 7, 7, screenWidth - 42, 45, 1, canvasGraphics);
            GfxUtil.drawNumber(interfaceImages[6], 7, screenWidth - 13 - 50, 53, remainingA, canvasGraphics);
            GfxUtil.drawNumber(interfaceImages[6], 7, screenWidth - 13, 53, remainingB, canvasGraphics);

            // This image is anchored at its bottom right 10 px beyond the right edge and 9 px
            // beyond the bottom edge, so part of it lies off-screen.
            canvasGraphics.drawImage(interfaceImages[7], screenWidth + 10, screenHeight + 9, Graphics.BOTTOM | Graphics.RIGHT);

            GfxUtil.drawTiles(board.cells, mapImages, boardX, boardY, canvasGraphics);

            // Queued pieces are drawn along the bottom, shifted right by their pieceSlides value
            // of 0 to 180 px, and the one-row shapes 0 to 2 are drawn 16 px lower. A held piece is
            // drawn at its map-local cell times tileSize from boardOriginX and boardOriginY.
            for (int slot = 0; slot < 4; slot++) {
                if (!pieces[slot].dragging) {
                    if (pieces[slot].shape == 0 || pieces[slot].shape == 1 || pieces[slot].shape == 2) {
                        drawPiece(pieces[slot], 10 + pieceSlides[slot], screenHeight - 20 + 16);
                    } else {
                        drawPiece(pieces[slot], 10 + pieceSlides[slot], screenHeight - 20);
                    }
                } else {
                    drawPiece(pieces[slot], boardOriginX + pieceCol * BoardGrid.tileSize, boardOriginY + pieceRow * BoardGrid.tileSize);
                }
            }

            // The -2 popup moves down 1 px per frame for 10 frames, driven by penaltyTimer in
            // updatePlay.
            if (showPenalty && penaltyTimer >= 0 && penaltyTimer < 10) {
                GfxUtil.drawClippedImage(interfaceImages[26], 7, 7, 210, screenHeight - 50 + penaltyTimer, 12, canvasGraphics);
                GfxUtil.drawNumber(interfaceImages[26], 7, 220, screenHeight - 50 + penaltyTimer, 2, canvasGraphics);
            }
            // The +10 popup is anchored to pieceCol and pieceRow. Those values keep the position
            // of the piece just placed until another piece is picked up.
            if (showScore && scoreTimer >= 0 && scoreTimer < 10) {
                GfxUtil.drawClippedImage(interfaceImages[6], 7, 7, boardOriginX + pieceCol * BoardGrid.tileSize + 10, boardOriginY + pieceRow * BoardGrid.tileSize - 32, 11, canvasGraphics);
                GfxUtil.drawNumber(interfaceImages[6], 7, boardOriginX + pieceCol * BoardGrid.tileSize + 25, boardOriginY + pieceRow * BoardGrid.tileSize - 32, 10, canvasGraphics);
            }
            // The target marker is drawn 32 px above the target cell, the same lift drawPiece
            // applies to piece cells, and blinks with the same 10-frame phases as the item icons.
            if (targetingA) {
                if (blinkPhase >= 0 && blinkPhase < 10) {
                    canvasGraphics.drawImage(interfaceImages[16], boardOriginX + targetCol * BoardGrid.tileSize, boardOriginY + targetRow * BoardGrid.tileSize - 32, Graphics.TOP | Graphics.LEFT);
                }
                if (blinkPhase >= 10 && blinkPhase < 20) {
                    canvasGraphics.drawImage(interfaceImages[17], boardOriginX + targetCol * BoardGrid.tileSize, boardOriginY + targetRow * BoardGrid.tileSize - 32, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (targetingB) {
                if (blinkPhase >= 0 && blinkPhase < 10) {
                    canvasGraphics.drawImage(interfaceImages[16], boardOriginX + targetCol * BoardGrid.tileSize, boardOriginY + targetRow * BoardGrid.tileSize - 32, Graphics.TOP | Graphics.LEFT);
                }
                if (blinkPhase >= 10 && blinkPhase < 20) {
                    canvasGraphics.drawImage(interfaceImages[17], boardOriginX + targetCol * BoardGrid.tileSize, boardOriginY + targetRow * BoardGrid.tileSize - 32, Graphics.TOP | Graphics.LEFT);
                }
            }


            GfxUtil.drawBottomImages(commandImages[0], null, canvasGraphics);

        } else if (state == 13) {
            drawBackground();
            canvasGraphics.drawImage(titleImages[2], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            for (int i = 0; i < 5; i++) {
                if (pauseChoice != i) {
                    canvasGraphics.drawImage(runMenuImages[i], screenWidth / 2, 75 + i * 30, Graphics.TOP | Graphics.HCENTER);
                }
            }
            if (pauseChoice == 0)
                canvasGraphics.drawImage(runMenuImages[5], screenWidth / 2, 75 + pauseChoice * 30, Graphics.TOP | Graphics.HCENTER);
            if (pauseChoice == 1)
                canvasGraphics.drawImage(runMenuImages[6], screenWidth / 2, 75 + pauseChoice * 30, Graphics.TOP | Graphics.HCENTER);
            if (pauseChoice == 2)
                canvasGraphics.drawImage(runMenuImages[7], screenWidth / 2, 75 + pauseChoice * 30, Graphics.TOP | Graphics.HCENTER);
            if (pauseChoice == 3)
                canvasGraphics.drawImage(runMenuImages[8], screenWidth / 2, 75 + pauseChoice * 30, Graphics.TOP | Graphics.HCENTER);
            if (pauseChoice == 4)
                canvasGraphics.drawImage(runMenuImages[9], screenWidth / 2, 75 + pauseChoice * 30, Graphics.TOP | Graphics.HCENTER);
            GfxUtil.drawBottomImages(commandImages[0], commandImages[1], canvasGraphics);
        } else if (state == 12) {
            // clearedCount is reset on every paint and counted again only on frames inside the
            // current group's 15-frame window, by counting cells labelled groupIndex + 10. When
            // that window closes, updateRoundEnd adds clearedCount * 5 to the score.
            clearedCount = 0;
            int cx = 0;
            int cy = 0;
            int baseY = (nextGroupId - 10) * 15;
            drawBackground();
            drawCornerAnimation();
            canvasGraphics.drawImage(interfaceImages[1], 5, 10, Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawNumber(interfaceImages[6], 7, 65, 16, score, canvasGraphics);
            canvasGraphics.drawImage(interfaceImages[2], screenWidth / 3 + 5, 10, Graphics.TOP | Graphics.LEFT);
            // round was already advanced when the round ended, so round - 1 is the round being
            // scored.
            GfxUtil.drawNumber(interfaceImages[6], 7, screenWidth / 3 + 45, 16, round - 1, canvasGraphics);
            GfxUtil.drawClippedImage(interfaceImages[6], 7, 7, screenWidth / 3 + 45 + 7, 16, 13, canvasGraphics);
            GfxUtil.drawNumber(interfaceImages[6], 7, screenWidth / 3 + 45 + 14, 16, levelRoundCounts[level - 1], canvasGraphics);
            // 绘制时钟图标和定格的剩余时间
            canvasGraphics.drawImage(interfaceImages[3], screenWidth / 3 << 1, 10, Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawNumber(interfaceImages[6], 7, screenWidth - 40, 16, finalMinutes, canvasGraphics);
            GfxUtil.drawClippedImage(interfaceImages[6], 7, 7, screenWidth - 30, 16, 10, canvasGraphics);
            GfxUtil.drawNumber(interfaceImages[6], 7, screenWidth - 15, 16, finalSeconds, canvasGraphics);

            canvasGraphics.drawImage(interfaceImages[10], screenWidth - 32 - 50, 36, Graphics.TOP | Graphics.LEFT);
            canvasGraphics.drawImage(interfaceImages[11], screenWidth - 34, 35, Graphics.TOP | Graphics.LEFT);


            GfxUtil.drawClippedImage(interfaceImages[27], 7, 7, screenWidth - 42 - 50, 45, 0, canvasGraphics);
            GfxUtil.drawClippedImage(interfaceImages[27], 7, 7, screenWidth - 42, 45, 1, canvasGraphics);
            GfxUtil.drawNumber(interfaceImages[6], 7, screenWidth - 13 - 50, 53, remainingA, canvasGraphics);
            GfxUtil.drawNumber(interfaceImages[6], 7, screenWidth - 13, 53, remainingB, canvasGraphics);

            canvasGraphics.drawImage(interfaceImages[7], screenWidth + 10, screenHeight + 9, Graphics.BOTTOM | Graphics.RIGHT);

            GfxUtil.drawTiles(board.cells, mapImages, boardX, boardY, canvasGraphics);
            if (stateTimer >= groupIndex * 15 && stateTimer < groupIndex * 15 + 15) {
                for (int column = 0; column < BoardGrid.columns; column++) {
                    for (int rowY = 0; rowY < BoardGrid.rows; rowY++) {
                        if (cellTypes[column][rowY] == groupIndex + 10) {
                            clearedCount++;
                            cx = column;
                            cy = rowY;
                            canvasGraphics.drawImage(mapImages[8], boardX + column * BoardGrid.tileSize, boardY + rowY * BoardGrid.tileSize, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                // The points label is placed from the last matching cell found in column-major
                // order. It is shifted up and left by one tile for every seven cells in the group;
                // for example, 10 cells shift it by one tile.
                cx = cx - clearedCount / 7;
                cy = cy - clearedCount / 7;
                GfxUtil.drawClippedImage(interfaceImages[6], 7, 7, boardX + cx * BoardGrid.tileSize - 25, boardY + cy * BoardGrid.tileSize, 11, canvasGraphics);
                GfxUtil.drawNumber(interfaceImages[6], 7, boardX + cx * BoardGrid.tileSize, boardY + cy * BoardGrid.tileSize, clearedCount * 5, canvasGraphics);
            }
            // After all group windows (baseY = groups * 15 frames), each enclosed cell gets its
            // own 15-frame window with a marker and a 15-point label. Its board coordinates are
            // turned into map-local ones using the previous round's map size, because round has
            // already moved on.
            if (enclosedIndex < enclosedCells.length && stateTimer >= baseY + enclosedIndex * 15 && stateTimer < (baseY + enclosedIndex * 15 + 15)) {
                cx = enclosedCells[enclosedIndex][0] - (BoardGrid.columns - blockSizes[levelOffset(level, round - 1)][0]) / 2;
                cy = enclosedCells[enclosedIndex][1] - (BoardGrid.rows - blockSizes[levelOffset(level, round - 1)][1] - 1);
                canvasGraphics.drawImage(interfaceImages[15], boardOriginX + cx * BoardGrid.tileSize, boardOriginY + cy * BoardGrid.tileSize - 32, Graphics.TOP | Graphics.LEFT);
                GfxUtil.drawClippedImage(interfaceImages[26], 7, 7, boardOriginX + cx * BoardGrid.tileSize + 15, boardOriginY + cy * BoardGrid.tileSize - 32 + 5, 12, canvasGraphics);
                GfxUtil.drawNumber(interfaceImages[26], 7, boardOriginX + cx * BoardGrid.tileSize + 30, boardOriginY + cy * BoardGrid.tileSize - 32 + 5, 15, canvasGraphics);
            }
        } else if (state == 15) {
            drawBackground();
            canvasGraphics.drawImage(titleImages[2], screenWidth / 2, 60, Graphics.TOP | Graphics.HCENTER);


            // The four rows show the time bonus, the item bonus, the level score (which already
            // includes both bonuses) and totalScore.
            canvasGraphics.drawImage(interfaceImages[18], screenWidth / 2 - 70, 85, Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawNumber(interfaceImages[4], 14, screenWidth / 2 + 60, 90, bonusTime, canvasGraphics);
            canvasGraphics.drawImage(interfaceImages[19], screenWidth / 2 - 70, 125, Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawNumber(interfaceImages[4], 14, screenWidth / 2 + 60, 130, bonusItems, canvasGraphics);
            canvasGraphics.drawImage(interfaceImages[20], screenWidth / 2 - 70, 165, Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawNumber(interfaceImages[4], 14, screenWidth / 2 + 60, 170, score, canvasGraphics);
            canvasGraphics.drawImage(interfaceImages[21], screenWidth / 2 - 70, 205, Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawNumber(interfaceImages[4], 14, screenWidth / 2 + 60, 210, totalScore, canvasGraphics);

            GfxUtil.drawBottomImages(commandImages[0], null, canvasGraphics);
        } else if (state == 14) {

            drawLevelFailed(0);
            return;
        } else if (state == 18) {

            drawLevelFailed(1);
            return;
        } else if (state == 16) {
            // 通关动画：背景 + 图片上移
            for (int column = 0; column < screenWidth / 4; column++) {
                canvasGraphics.drawImage(aboutImages[0], column << 2, 0, Graphics.TOP | Graphics.LEFT);
            }
            // Both images rise 2 px per frame. At frame 150 the first stands at 320 - 300 = 20 and
            // the second at 540 - 300 = 240, where they stop.
            canvasGraphics.drawImage(interfaceImages[8], screenWidth / 2, 320 - (stateTimer << 1), Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawImage(interfaceImages[25], screenWidth / 2, 540 - (stateTimer << 1), Graphics.TOP | Graphics.HCENTER);
            if (stateTimer >= 150) {
                GfxUtil.drawBottomImages(commandImages[0], null, canvasGraphics);
            }
        } else if (state == 17) {
            // 关卡结束动画：本关各局地图依次向下滚动展示
            drawBackground();

            // Each stored round map starts 15 tiles above the top and scrolls down 4 px per frame.
            // Each later map starts higher by the heights of the earlier rounds' maps, taken from
            // blockSizes, and one more pixel, so the maps arrive one after another.
            if (levelRoundCounts[level - 1] == 1) {
                int boardOffsetY = (15 * BoardGrid.tileSize);
                GfxUtil.drawTiles(boardHistory[0], mapImages, boardX, -boardOffsetY + (stateTimer << 2), canvasGraphics);
            }
            if (levelRoundCounts[level - 1] == 2) {
                int boardOffsetY = (15 * BoardGrid.tileSize);
                GfxUtil.drawTiles(boardHistory[0], mapImages, boardX, -boardOffsetY + (stateTimer << 2), canvasGraphics);
                // The second map's start is lifted by the height of round 1's map. Example: level
                // 3 round 1 is blockSizes[2] = {10, 7}, so the second map starts 15 + 7 = 22 tiles
                // up.
                boardOffsetY = ((15 + blockSizes[levelOffset(level, 1)][1]) * BoardGrid.tileSize);
                GfxUtil.drawTiles(boardHistory[1], mapImages, boardX, -boardOffsetY + (stateTimer << 2) - 1, canvasGraphics);
            }
            if (levelRoundCounts[level - 1] == 3) {
                int boardOffsetY = (15 * BoardGrid.tileSize);
                GfxUtil.drawTiles(boardHistory[0], mapImages, boardX, -boardOffsetY + (stateTimer << 2), canvasGraphics);
                boardOffsetY = ((15 + blockSizes[levelOffset(level, 1)][1]) * BoardGrid.tileSize);
                GfxUtil.drawTiles(boardHistory[1], mapImages, boardX, -boardOffsetY + (stateTimer << 2) - 1, canvasGraphics);
                boardOffsetY = ((15 + blockSizes[levelOffset(level, 1)][1] + blockSizes[levelOffset(level, 2)][1]) * BoardGrid.tileSize);
                GfxUtil.drawTiles(boardHistory[2], mapImages, boardX, -boardOffsetY + (stateTimer << 2) - 2, canvasGraphics);
            }
            if (levelRoundCounts[level - 1] == 4) {
                int boardOffsetY = (15 * BoardGrid.tileSize);
                GfxUtil.drawTiles(boardHistory[0], mapImages, boardX, -boardOffsetY + (stateTimer << 2), canvasGraphics);
                boardOffsetY = ((15 + blockSizes[levelOffset(level, 1)][1]) * BoardGrid.tileSize);
                GfxUtil.drawTiles(boardHistory[1], mapImages, boardX, -boardOffsetY + (stateTimer << 2) - 1, canvasGraphics);
                boardOffsetY = ((15 + blockSizes[levelOffset(level, 1)][1] + blockSizes[levelOffset(level, 2)][1]) * BoardGrid.tileSize);
                GfxUtil.drawTiles(boardHistory[2], mapImages, boardX, -boardOffsetY + (stateTimer << 2) - 2, canvasGraphics);
                boardOffsetY = ((15 + blockSizes[levelOffset(level, 1)][1] + blockSizes[levelOffset(level, 2)][1] + blockSizes[levelOffset(level, 3)][1]) * BoardGrid.tileSize);
                GfxUtil.drawTiles(boardHistory[3], mapImages, boardX, -boardOffsetY + (stateTimer << 2) - 3, canvasGraphics);
            }

            // The command image appears only on the final frame of the scroll, the one frame at
            // which run() accepts the confirm key for state 17.
            if (stateTimer == levelRoundCounts[level - 1] * 40)
                GfxUtil.drawBottomImages(commandImages[0], null, canvasGraphics);
        } else if (state == 19) {
            drawPaused();
            return;
        } else if (state == 20) {
            // Both dialogs are drawn as plain text on black. Their keys are read in keyPressed,
            // cases 20 and 21, not in run().
            canvasGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.drawString("是否退出游戏？", screenWidth >> 1, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawString("是", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            canvasGraphics.drawString("否", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (state == 21) {
            canvasGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.drawString("返回主菜单？", screenWidth >> 1, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawString("是", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            canvasGraphics.drawString("否", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (state == 22) {
            drawMoreGames();
            return;

        } else if (state == 23) {
            drawMoreGames();
        } else if (state == 24) {
            drawPaused();
        }

    }

    /**
     * 绘制游戏背景
     * 绘制随机选择的背景图片
     */
    private void drawBackground() {
        canvasGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制左下角动画
     * 根据animationFrame（0-39）每5帧切换一张图片
     */
    private void drawCornerAnimation() {
        // Eight images, each shown for 5 frames, cover animationFrame 0 to 39. A value outside
        // that range draws nothing.
        if (animationFrame >= 0 && animationFrame < 5) {
            canvasGraphics.drawImage(roundImages[0], 15, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (animationFrame >= 5 && animationFrame < 10) {
            canvasGraphics.drawImage(roundImages[1], 15, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (animationFrame >= 10 && animationFrame < 15) {
            canvasGraphics.drawImage(roundImages[2], 15, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (animationFrame >= 15 && animationFrame < 20) {
            canvasGraphics.drawImage(roundImages[3], 15, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (animationFrame >= 20 && animationFrame < 25) {
            canvasGraphics.drawImage(roundImages[4], 15, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (animationFrame >= 25 && animationFrame < 30) {
            canvasGraphics.drawImage(roundImages[5], 15, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (animationFrame >= 30 && animationFrame < 35) {
            canvasGraphics.drawImage(roundImages[6], 15, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (animationFrame >= 35 && animationFrame < 40) {
            canvasGraphics.drawImage(roundImages[7], 15, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * 绘制游戏方块
     * 绘制每个格子的颜色图片及方块外轮廓线，待放置的方块还显示其序号
     *
     * @param piece 要绘制的方块实体
     * @param x     绘制的X坐标
     * @param y     绘制的Y坐标
     */
    private void drawPiece(Piece piece, int x, int y) {
        // Filled cells of the 4 x 4 grid are drawn 16 px apart and 32 px above y. Each gets a line
        // on every side whose neighbour is empty or outside the grid, so lines trace only the
        // outline. Example: a horizontal pair at [0][0] and [1][0] gets top and bottom lines on
        // both cells and outer side lines, but no line between them.
        int cx = 0;
        int cy = 0;
        for (int px = 0; px < 4; px++) {
            for (int py = 0; py < 4; py++) {
                if (piece.cells[px][py] == 1) {
                    cx = x + px * 16;
                    cy = y + py * 16 - 32;
                    canvasGraphics.drawImage(blockImages[pieceKind(piece)], cx, cy, Graphics.TOP | Graphics.LEFT);
                    if ((py - 1 >= 0 && piece.cells[px][py - 1] == 0) || py - 1 == -1) {
                        canvasGraphics.drawLine(cx, cy, cx + 16, cy);
                    }
                    if ((py + 1 < 4 && piece.cells[px][py + 1] == 0) || py + 1 == 4) {
                        canvasGraphics.drawLine(cx, cy + 16, cx + 16, cy + 16);
                    }
                    if ((px - 1 >= 0 && piece.cells[px - 1][py] == 0) || px - 1 == -1) {
                        canvasGraphics.drawLine(cx, cy, cx, cy + 16);
                    }
                    if ((px + 1 < 4 && piece.cells[px + 1][py] == 0) || px + 1 == 4) {
                        canvasGraphics.drawLine(cx + 16, cy, cx + 16, cy + 16);
                    }
                }
            }
        }
        // The queue number is drawn only for queued pieces, 20 px right of x and 44 px above y,
        // and is the number the 0x400, 0x800 and 0x1000 selectors match.
        if (piece.available && !piece.dragging) {
            GfxUtil.drawNumber(interfaceImages[6], 7, 20 + x, y + 20 - 64, piece.queueOrder, canvasGraphics);
        }
    }

    /**
     * 绘制关卡失败画面（0=超时，1=分数不足）
     * 绘制标题和提示文字
     */
    private void drawLevelFailed(int reason) {
        // reason 0 selects the timeout image and reason 1 the too-few-points image. The title and
        // the closing prompt are the same for both.
        drawBackground();
        canvasGraphics.drawImage(titleImages[2], screenWidth / 2, 60, Graphics.TOP | Graphics.HCENTER);
        if (reason == 0) {
            canvasGraphics.drawImage(interfaceImages[23], screenWidth / 2, 90, Graphics.TOP | Graphics.HCENTER);
        }
        if (reason == 1) {
            canvasGraphics.drawImage(interfaceImages[22], screenWidth / 2, 90, Graphics.TOP | Graphics.HCENTER);
        }
        canvasGraphics.drawImage(interfaceImages[24], screenWidth / 2, 150, Graphics.TOP | Graphics.HCENTER);
        GfxUtil.drawBottomImages(commandImages[0], null, canvasGraphics);
    }

    /**
     * 游戏进行中每帧的逻辑更新：
     * <p>
     * 1. 每3帧执行一次方向移动（方块或道具目标，越界时回绕）
     * 2. 推进动画计时与提示计时
     * 3. 周期性生成新方块，超时未放置的方块作废并扣分
     * 4. 棋盘上没有相邻空格时结束本局，统计同色连片并进入结算动画
     * 5. 时间用完时进入超时状态
     */
    private void updatePlay() {
        // moveTick counts up to 3 and stays there. Every third frame the latched direction, or
        // none, is applied, and both moveTick and heldDirection are reset, so run() latches the
        // next key.
        int moveDelay = 3;

        if (moveTick < moveDelay) {
            moveTick = moveTick + 1;
        }

        if (moveTick == moveDelay) {
            moveTick = 0;
            int dir = heldDirection;

            // Directions are 3 up, 1 down, 2 left and 0 right. A held piece wraps between 0 and
            // map size plus its blockOffsets value minus 1, so the whole shape stays on the map.
            // An item cursor wraps between 0 and map size - 1. Example: a vertical pair (shape 0,
            // rotation 1, offset {0, -1}) moving up from row 0 on a 7-high map wraps to row 5.
            if (dir == 3) {
                if (!targetingA && !targetingB) {
                    if (pieceRow <= 0) {
                        pieceRow = blockSizes[levelOffset(level, round)][1]
                                + blockOffsets[pieces[activePieceIndex].shape * 4
                                + pieces[activePieceIndex].rotation][1] - 1;
                    } else {
                        pieceRow--;
                    }
                } else {
                    if (targetRow <= 0) {
                        targetRow = blockSizes[levelOffset(level, round)][1] - 1;
                    } else {
                        targetRow--;
                    }
                }
            }

            if (dir == 1) {
                if (!targetingA && !targetingB) {
                    if (pieceRow >= blockSizes[levelOffset(level, round)][1]
                            + blockOffsets[pieces[activePieceIndex].shape * 4
                            + pieces[activePieceIndex].rotation][1] - 1) {
                        pieceRow = 0;
                    } else {
                        pieceRow++;
                    }
                } else {
                    if (targetRow >= blockSizes[levelOffset(level, round)][1] - 1) {
                        targetRow = 0;
                    } else {
                        targetRow++;
                    }
                }
            }

            if (dir == 2) {
                if (!targetingA && !targetingB) {
                    if (pieceCol <= 0) {
                        pieceCol = blockSizes[levelOffset(level, round)][0]
                                + blockOffsets[pieces[activePieceIndex].shape * 4
                                + pieces[activePieceIndex].rotation][0] - 1;
                    } else {
                        pieceCol--;
                    }
                } else {
                    if (targetCol <= 0) {
                        targetCol = blockSizes[levelOffset(level, round)][0] - 1;
                    } else {
                        targetCol--;
                    }
                }
            }

            if (dir == 0) {
                if (!targetingA && !targetingB) {
                    if (pieceCol >= blockSizes[levelOffset(level, round)][0]
                            + blockOffsets[pieces[activePieceIndex].shape * 4
                            + pieces[activePieceIndex].rotation][0] - 1) {
                        pieceCol = 0;
                    } else {
                        pieceCol++;
                    }
                } else {
                    if (targetCol >= blockSizes[levelOffset(level, round)][0] - 1) {
                        targetCol = 0;
                    } else {
                        targetCol++;
                    }
                }
            }

            heldDirection = -1;
        }
        // These three counters drive the corner animation (40 frames), the spawn cycle
        // (spawnPeriod + 1 frames) and the item blink (20 frames).
        animationFrame = cycleIndex(animationFrame, 39);

        spawnTick = cycleIndex(spawnTick, spawnPeriod);

        blinkPhase = cycleIndex(blinkPhase, 19);
        // Each popup lasts 10 frames. stepWithin stops its timer at 10, and the test below then
        // hides the popup and rewinds the timer to 0.
        if (showPenalty) {
            penaltyTimer = stepWithin(penaltyTimer, 0, 10);
        }

        if (penaltyTimer == 10) {
            penaltyTimer = 0;
            showPenalty = false;
        }

        if (showScore) {
            scoreTimer = stepWithin(scoreTimer, 0, 10);
        }
        if (scoreTimer == 10) {
            scoreTimer = 0;
            showScore = false;
        }

        // Only queued or held slots slide. A queued slot reaching 180 is discarded below with a
        // 2-point penalty. A held slot is not discarded at 180, and its next cycleIndex call wraps
        // it back to 0.
        for (int slot = 0; slot < pieceSlides.length; slot++) {
            if (pieces[slot].available) {
                pieceSlides[slot] = cycleIndex(pieceSlides[slot], 180);
            }
        }

        // A new shape from 0 to 9 goes to the first slot that is neither queued nor held; when all
        // four are busy the shape is dropped. Only cells set to 1 are written, so the slot's grid
        // must already be clear. Colour codes pair the shapes: 0 and 1 use 5, 2 and 3 use 3, 4 and
        // 5 use 0, 6 and 7 use 7, and 8 and 9 use 6.
        if (spawnTick == 0) {
            int shape = RandomUtil.nextRandom(0, 9);
            for (int slot = 0; slot < 4; slot++) {
                if (!pieces[slot].available && !pieces[slot].dragging) {
                    Piece piece = pieces[slot];
                    piece.shape = shape;
                    piece.available = true;
                    piece.rotation = 0;
                    if (shape == 0) {
                        piece.cells[0][0] = 1;
                        piece.cells[1][0] = 1;
                        piece.colorCode = 5;
                    }
                    if (shape == 1) {
                        piece.cells[0][0] = 1;
                        piece.cells[1][0] = 1;
                        piece.cells[2][0] = 1;
                        piece.colorCode = 5;
                    }
                    if (shape == 2) {
                        piece.cells[0][0] = 1;
                        piece.cells[1][0] = 1;
                        piece.cells[2][0] = 1;
                        piece.cells[3][0] = 1;
                        piece.colorCode = 3;
                    }
                    if (shape == 3) {
                        piece.cells[0][0] = 1;
                        piece.cells[1][0] = 1;
                        piece.cells[2][0] = 1;
                        piece.cells[2][1] = 1;
                        piece.colorCode = 3;
                    }
                    if (shape == 4) {
                        piece.cells[0][0] = 1;
                        piece.cells[1][0] = 1;
                        piece.cells[0][1] = 1;
                        piece.cells[1][1] = 1;
                        piece.colorCode = 0;
                    }
                    if (shape == 5) {
                        piece.cells[0][0] = 1;
                        piece.cells[1][0] = 1;
                        piece.cells[2][0] = 1;
                        piece.cells[0][1] = 1;
                        piece.colorCode = 0;
                    }
                    if (shape == 6) {
                        piece.cells[0][0] = 1;
                        piece.cells[1][0] = 1;
                        piece.cells[0][1] = 1;
                        piece.colorCode = 7;
                    }
                    if (shape == 7) {
                        piece.cells[0][1] = 1;
                        piece.cells[1][1] = 1;
                        piece.cells[1][0] = 1;
                        piece.cells[2][0] = 1;
                        piece.colorCode = 7;
                    }
                    if (shape == 8) {
                        piece.cells[0][1] = 1;
                        piece.cells[1][0] = 1;
                        piece.cells[1][1] = 1;
                        piece.cells[2][1] = 1;
                        piece.colorCode = 6;
                    }
                    if (shape == 9) {
                        piece.cells[0][0] = 1;
                        piece.cells[1][1] = 1;
                        piece.cells[1][0] = 1;
                        piece.cells[2][1] = 1;
                        piece.colorCode = 6;
                    }
                    // queueOrder runs 1, 2, 3, 1 and so on, because nextPieceSeq returns to 0
                    // after reaching 3. resetBoard restarts the sequence at 1 for each round.
                    pieces[slot].queueOrder = ++nextPieceSeq;

                    if (nextPieceSeq == 3) {
                        nextPieceSeq = 0;
                    }

                    pieceSlides[slot] = 0;
                    break;
                }
            }
        }

        for (int slot = 0; slot < 4; slot++) {
            if (pieceSlides[slot] == 180 && !pieces[slot].dragging) {
                score -= 2;
                pieceSlides[slot] = 0;
                showPenalty = true;
                Piece.reset(pieces[slot]);
            }
        }

        // The round ends when no free cell (1 or 2) has a free neighbour, since then not even a
        // two-cell piece fits. The break inside leaves only the row loop; the test after it leaves
        // the column loop.
        boolean noFreePair = true;
        for (int column = 0; column < BoardGrid.columns; column++) {
            for (int rowY = 0; rowY < BoardGrid.rows; rowY++) {
                if (board.cells[column][rowY] == 1
                        || board.cells[column][rowY] == 2) {
                    if (column - 1 >= 0 && (board.cells[column - 1][rowY] == 1 || board.cells[column - 1][rowY] == 2)) {
                        noFreePair = false;
                        break;
                    }
                    if (rowY - 1 >= 0 && (board.cells[column][rowY - 1] == 1 || board.cells[column][rowY - 1] == 2)) {
                        noFreePair = false;
                        break;
                    }
                    if (column + 1 < board.cells.length && (board.cells[column + 1][rowY] == 1 || board.cells[column + 1][rowY] == 2)) {
                        noFreePair = false;
                        break;
                    }
                    if (rowY + 1 < board.cells.length && (board.cells[column][rowY + 1] == 1 || board.cells[column][rowY + 1] == 2)) {
                        noFreePair = false;
                        break;
                    }
                }
            }
            if (!noFreePair) {
                break;
            }
        }

        if (noFreePair) {
            // round is advanced before scoring. From here until the next resetBoard, the finished
            // round is round - 1, and its history index is round - 2.
            round++;

            for (int column = 0; column < BoardGrid.columns; column++) {

                for (int rowY = 0; rowY < BoardGrid.rows; rowY++) {
                    // A Cell is built for every placed piece cell; item A blocks (8) and cells
                    // that never held a piece (-1) are skipped. The kind maps each stored value
                    // back to the piece colour code: 3 to 5, 4 to 3, 5 to 0, 6 to 7 and 7 to 6,
                    // the reverse of pieceKind + 3.
                    if (cellTypes[column][rowY] != -1
                            && cellTypes[column][rowY] != 8) {
                        cellGrid[column][rowY] = new Cell(column, rowY,
                                cellTypes[column][rowY] == 3 ? 5 : (cellTypes[column][rowY] == 4 ? 3 : (cellTypes[column][rowY] == 5 ? 0 : (cellTypes[column][rowY] == 6 ? 7 : (cellTypes[column][rowY] == 7 ? 6 : 0)))));
                    }
                }
            }

            // Flood fill starts from every Cell, but a Cell already reached returns at once with
            // floodCount 0, so each same-colour group is measured once. floodCount counts the
            // cells joined beyond the start, so n cells give n - 1. Colour 5 needs 3 and other
            // colours 4. Example: four joined cells of colour 5 give 3 and qualify; four of colour
            // 3 do not.
            for (int column = 0; column < BoardGrid.columns; column++) {
                for (int rowY = 0; rowY < BoardGrid.rows; rowY++) {
                    if (cellGrid[column][rowY] != null) {
                        floodCount = 0;
                        RandomUtil.fill(floodVisited, -1);
                        floodFill(cellGrid[column][rowY]);

                        int kind = floodKind;
                        int minCount = (kind == 5 ? 3 : 4);

                        if (floodCount >= minCount) {
                            // The cells of a qualifying group are relabelled in cellTypes with the
                            // next group id, starting at 10. After the scan, nextGroupId - 10 is
                            // the number of groups, which sets the length of the scoring
                            // animation.
                            nextGroupId++;
                            for (int x = 0; x < BoardGrid.columns; x++) {
                                for (int y = 0; y < BoardGrid.rows; y++) {
                                    if (floodVisited[x][y] == 1) {
                                        cellTypes[x][y] = (nextGroupId - 1);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Enclosed free cells are collected once, before the board changes. updateRoundEnd
            // then deducts 15 points for each.
            enclosedCells = findEnclosedCells();
            // The remaining time is frozen only after the level's last round. It feeds the
            // round-end time display and the time bonus.
            if (round > levelRoundCounts[level - 1]) {
                finalMinutes = (remainingMinutes + levelTimeLimits[level - 1] - 1);
                finalSeconds = (60 - elapsedSeconds);

            }
            state = 12;
        }

        // The timeout comes when the displayed minutes would fall below zero, after the level's
        // limit in unpaused minutes. Example: level 1 (limit 3) times out when remainingMinutes
        // reaches -3, 180 s after the start. The check runs after the round-end check, so it
        // overrides state 12 set in the same frame.
        if (remainingMinutes + levelTimeLimits[level - 1] - 1 < 0) {
            state = 14;
        }
    }

    /**
     * 消除结算动画的逻辑更新：
     * <p>
     * 1. 继续计时
     * 2. 每组同色连片依次加分（每格5分），每个被包围的空格依次扣15分
     * 3. 动画结束后，若本关还有下一局则保存并加载下一局，否则计算奖励并进入关卡结束动画
     */
    private void updateRoundEnd() {

        // The clock keeps running during the scoring animation, with the same minute rollover as
        // in drawScreen.
        elapsedSeconds = (int) (System.currentTimeMillis() / 1000 - startSeconds);
        if (elapsedSeconds == 60) {
            startSeconds = startSeconds + 60;
            remainingMinutes -= 1;
        }

        int baseY = (nextGroupId - 10) * 15;

        animationFrame = cycleIndex(animationFrame, 39);
        // stateTimer moves only inside the current group's window, [groupIndex * 15, groupIndex *
        // 15 + 15). When a window closes, the group's clearedCount * 5 is added and groupIndex
        // advances unless it is the last group. Example: with three groups, baseY = 45 and the
        // groups score at frames 15, 30 and 45.
        stateTimer = stepWithin(stateTimer, groupIndex * 15, groupIndex * 15 + 15);
        if (stateTimer == groupIndex * 15 + 15) {
            score = score + clearedCount * 5;
            if (groupIndex < nextGroupId - 10 - 1) {
                groupIndex++;
            }
        }
        // Once the group windows are past (stateTimer >= baseY), each enclosed cell gets a
        // 15-frame window starting at baseY + enclosedIndex * 15, and it costs 15 points when that
        // window closes.
        if (stateTimer >= baseY) {
            stateTimer = stepWithin(stateTimer, baseY + enclosedIndex * 15, baseY + enclosedIndex * 15 + 15);
            if (stateTimer == baseY + enclosedIndex * 15 + 15) {
                score = score - 15;
                if (enclosedIndex < enclosedCells.length - 1) {
                    enclosedIndex++;
                }
            }
        }

        // After the last enclosed window, the finished round's history is cut down to placed
        // pieces and blocks. Free cells become 0, and markEdges draws edges around what remains;
        // this is what the level-end animation shows.
        if (stateTimer >= baseY + enclosedCells.length * 15) {
            for (int column = 0; column < BoardGrid.columns; column++) {
                for (int rowY = 0; rowY < BoardGrid.rows; rowY++) {
                    if (boardHistory[round - 2][column][rowY] == 1
                            || boardHistory[round - 2][column][rowY] == 2) {
                        boardHistory[round - 2][column][rowY] = 0;
                    }
                }
            }
            markEdges(boardHistory[round - 2]);
            // If rounds remain, progress is saved and the next map is loaded with a new random
            // background. The clock is not reset, so the level's time limit covers all of its
            // rounds.
            if (round <= levelRoundCounts[level - 1]) {
                saveProgress();
                resetBoard();
                background = ResourceLoader.loadImage("/background/" + RandomUtil.nextRandom(0, 3));
                state = 11;
            } else {
                stateTimer = 0;

                // The time bonus is 2 points per second left and the item bonus 10 per unused
                // item. Example: 1 min 30 s and 3 items left give 2 * (30 + 60) = 180 and 30. Both
                // are added to the level score before it joins totalScore.
                bonusTime = 2 * (finalSeconds + finalMinutes * 60);
                bonusItems = (remainingA + remainingB) * 10;
                score = score + bonusTime + bonusItems;
                totalScore = score + totalScore;
                state = 17;
            }
        }
    }

    /**
     * 获取方块的颜色种类（pieceKind）
     * 根据方块的 color 代码返回颜色分类，用于选择对应颜色的图片
     *
     * @param piece 方块实体
     * @return 方块的颜色分类 (0-4)
     */
    private static int pieceKind(Piece piece) {
        // Maps colour codes 5, 3, 0, 7 and 6 to kinds 0 to 4. The kind indexes blockImages, and a
        // placed cell stores kind + 3. Any other code gives kind 0.
        int kind = 0;
        int colorCode = piece.colorCode;
        if (colorCode == 5) {
            kind = 0;
        }
        if (colorCode == 3) {
            kind = 1;
        }
        if (colorCode == 0) {
            kind = 2;
        }
        if (colorCode == 7) {
            kind = 3;
        }
        if (colorCode == 6) {
            kind = 4;
        }
        return kind;
    }

    /**
     * 加载当前局的地图并重置本局的状态
     * <p>
     * 1. 重置计时器、索引和提示状态
     * 2. 从mapdata文件夹加载地图数据，并保存到本关的地图记录
     * 3. 标记地图边缘，计算地图起始坐标
     * 4. 清空待放置方块
     */
    private void resetBoard() {

        // Clears all per-round state, so a round starts with no held piece, no popups, no aiming
        // and group ids starting again at 10. With spawnTick at 0, the first piece appears only
        // after a full spawn cycle.
        selectingTarget = false;
        enclosedIndex = 0;
        stateTimer = 0;
        groupIndex = 0;
        nextGroupId = 10;
        nextPieceSeq = 0;
        spawnTick = 0;
        penaltyTimer = 0;
        scoreTimer = 0;
        pieceHeld = false;
        showPenalty = false;
        showScore = false;
        targetingA = false;
        targetingB = false;

        // The map file is named by level and round; for example, the second round of level 3 reads
        // /mapdata/3_2.txt. This round's boardHistory entry is filled before markEdges runs, so it
        // keeps the raw map until the round ends.
        board.cells = resources.loadGrid("/mapdata/" + level + "_" + round + ".txt");
        RandomUtil.clearArray(cellGrid);
        RandomUtil.fill(cellTypes, -1);
        RandomUtil.fill(floodVisited, -1);
        RandomUtil.copy2D(boardHistory[round - 1], board.cells);

        markEdges(board.cells);

        // These give the pixel position of map-local cell (0, 0). The map is centred across the
        // grid by (columns - width) / 2 tiles, and boardOriginY lies (rows - height + 1) tiles
        // down. Pieces and markers drawn from it are lifted 32 px.
        boardOriginX = boardX + (BoardGrid.columns - blockSizes[levelOffset(level, round)][0]) / 2 * BoardGrid.tileSize;

        boardOriginY = boardY + (BoardGrid.rows - blockSizes[levelOffset(level, round)][1] + 1) * BoardGrid.tileSize;
        // Every slot is emptied, so pieces left in the queue do not carry over into the next
        // round.
        for (int slot = 0; slot < pieceSlides.length; slot++) {
            pieceSlides[slot] = 0;
            Piece.reset(pieces[slot]);
        }
    }

    /**
     * 开始当前关卡
     * <p>
     * 记录开始时间，从第一局开始，清零分数与分钟计数，
     * 按关卡设置道具数量，清空本关地图记录并加载第一局地图
     */
    private void startLevel() {
        // Starts the level clock, resets round, score and the minute count, refills the items from
        // levelAvailA and levelAvailB, clears all four round histories to -1 and loads round 1.
        // totalScore is left alone; it grows only when a level's last round ends.
        startSeconds = System.currentTimeMillis() / 1000;
        round = 1;
        score = 0;
        remainingMinutes = 0;
        remainingA = levelAvailA[level - 1];
        remainingB = levelAvailB[level - 1];
        RandomUtil.fill(boardHistory, -1);

        resetBoard();
    }

    /**
     * 标记地图边缘
     * 把与地图格相邻的空位设为对应的边缘瓦片编号（20-34）
     *
     * @param gameData 地图数据
     */
    private static void markEdges(int[][] gameData) {
        // Only 0 cells change. A neighbour counts when its value is 1 to 19: map cells, pieces and
        // blocks. New edge tiles are 20 or more, so they never count as neighbours, and the result
        // does not depend on scan order. A 0 cell with no such neighbour stays 0.
        for (int column = 0; column < BoardGrid.columns; column++) {

            for (int rowY = 0; rowY < BoardGrid.rows; rowY++) {
                if (gameData[column][rowY] == 0) {
                    boolean up = false;
                    boolean down = false;
                    boolean left = false;
                    boolean right = false;
                    if (column - 1 >= 0 && gameData[column - 1][rowY] > 0 && gameData[column - 1][rowY] < 20) {
                        left = true;
                    }
                    if (rowY - 1 >= 0 && gameData[column][rowY - 1] > 0 && gameData[column][rowY - 1] < 20) {
                        up = true;
                    }
                    if (column + 1 < gameData.length && gameData[column + 1][rowY] > 0 && gameData[column + 1][rowY] < 20) {
                        right = true;
                    }
                    if (rowY + 1 < gameData.length && gameData[column][rowY + 1] > 0 && gameData[column][rowY + 1] < 20) {
                        down = true;
                    }
                    // One side gives 20 up, 21 down, 22 left or 23 right. Two sides give 24 to 29.
                    // Three sides give 30 to 33, set by the missing side: 30 no up, 31 no down, 32
                    // no left, 33 no right. All four give 34.
                    if (up && !down && !left && !right) {
                        gameData[column][rowY] = 20;
                    }
                    if (!up && down && !left && !right) {
                        gameData[column][rowY] = 21;
                    }
                    if (!up && !down && left && !right) {
                        gameData[column][rowY] = 22;
                    }
                    if (!up && !down && !left && right) {
                        gameData[column][rowY] = 23;
                    }
                    if (up && !down && left && !right) {
                        gameData[column][rowY] = 24;
                    }
                    if (up && !down && !left && right) {
                        gameData[column][rowY] = 25;
                    }
                    if (!up && down && left && !right) {
                        gameData[column][rowY] = 26;
                    }
                    if (!up && down && !left && right) {
                        gameData[column][rowY] = 27;
                    }
                    if (up && down && !left && !right) {
                        gameData[column][rowY] = 28;
                    }
                    if (!up && !down && left && right) {
                        gameData[column][rowY] = 29;
                    }
                    if (!up && down && left && right) {
                        gameData[column][rowY] = 30;
                    }
                    if (up && !down && left && right) {
                        gameData[column][rowY] = 31;
                    }
                    if (up && down && !left && right) {
                        gameData[column][rowY] = 32;
                    }
                    if (up && down && left && !right) {
                        gameData[column][rowY] = 33;
                    }
                    if (up && down && left && right) {
                        gameData[column][rowY] = 34;
                    }

                }
            }
        }
    }

    /**
     * 查找四周都被已放置方块包围的空格
     *
     * @return 空格列表，每项用[x, y]坐标表示
     */
    private int[][] findEnclosedCells() {
        // A free cell counts when all four neighbours are above 2, so placed pieces, item blocks
        // and edge tiles all close it in. The scratch list is sized for every grid cell, and
        // results come in column-major order in board coordinates.
        int[][] list = new int[(BoardGrid.columns * BoardGrid.rows)][2];
        int count = 0;


        for (int column = 0; column < BoardGrid.columns; column++) {

            for (int rowY = 0; rowY < BoardGrid.rows; rowY++) {
                if (board.cells[column][rowY] == 1
                        || board.cells[column][rowY] == 2) {
                    boolean up = false;
                    boolean down = false;
                    boolean left = false;
                    boolean right = false;
                    if (column - 1 >= 0 && board.cells[column - 1][rowY] > 2) {
                        left = true;
                    }
                    if (rowY - 1 >= 0 && board.cells[column][rowY - 1] > 2) {
                        up = true;
                    }
                    if (column + 1 < board.cells.length && board.cells[column + 1][rowY] > 2) {
                        right = true;
                    }
                    if (rowY + 1 < board.cells.length && board.cells[column][rowY + 1] > 2) {
                        down = true;
                    }
                    if (up && down
                            && left && right) {
                        count++;
                        list[count - 1][0] = column;
                        list[count - 1][1] = rowY;
                    }
                }
            }
        }

        // The result is trimmed to exactly count rows. An empty result has length 0, which item A
        // uses to fall back to the map centre and the round-end animation treats as no deductions.
        int[][] targetArray = new int[count][2];
        for (int col = 0; col < count; col++) {
            targetArray[col][0] = list[col][0];
            targetArray[col][1] = list[col][1];
        }
        return targetArray;
    }

    /**
     * 洪水填充算法
     * 递归地找出所有相连的同色方块
     *
     * @param startCell 起点的方块
     */
    private void floodFill(Cell startCell) {
        // Depth-first search over the four neighbours, in the order up, down, left, right. A
        // neighbour joins when it holds an unvisited Cell of the same kind and its cellTypes is
        // neither -1 nor 8. The visited flag on each Cell stops repeat visits within and across
        // calls. The caller resets floodVisited before each start, and recursion depth can reach
        // the group's size.
        if (startCell.visited) {
            return;
        }
        int cellX = startCell.x;
        int cellY = startCell.y;
        floodKind = startCell.kind;
        startCell.visited = true;
        floodVisited[cellX][cellY] = 1;

        if ((cellY - 1 >= 0) && (cellTypes[cellX][cellY - 1] != -1) && (cellTypes[cellX][cellY - 1] != 8) && cellGrid[cellX][cellY - 1] != null && (floodKind == cellGrid[cellX][cellY - 1].kind) && !cellGrid[cellX][cellY - 1].visited) {
            floodCount++;
            floodVisited[cellGrid[cellX][cellY - 1].x][cellGrid[cellX][cellY - 1].y] = 1;
            floodFill(cellGrid[cellX][cellY - 1]);
        }
        if ((cellY + 1 < BoardGrid.rows) && (cellTypes[cellX][cellY + 1] != -1) && (cellTypes[cellX][cellY + 1] != 8) && cellGrid[cellX][cellY + 1] != null && (floodKind == cellGrid[cellX][cellY + 1].kind) && !cellGrid[cellX][cellY + 1].visited) {
            floodCount++;
            floodVisited[cellGrid[cellX][cellY + 1].x][cellGrid[cellX][cellY + 1].y] = 1;
            floodFill(cellGrid[cellX][cellY + 1]);
        }
        if ((cellX - 1 >= 0) && (cellTypes[cellX - 1][cellY] != -1) && (cellTypes[cellX - 1][cellY] != 8) && cellGrid[cellX - 1][cellY] != null && (floodKind == cellGrid[cellX - 1][cellY].kind) && !cellGrid[cellX - 1][cellY].visited) {
            floodCount++;
            floodVisited[cellGrid[cellX - 1][cellY].x][cellGrid[cellX - 1][cellY].y] = 1;
            floodFill(cellGrid[cellX - 1][cellY]);
        }
        if ((cellX + 1 < BoardGrid.columns) && (cellTypes[cellX + 1][cellY] != -1) && (cellTypes[cellX + 1][cellY] != 8) && cellGrid[cellX + 1][cellY] != null && (floodKind == cellGrid[cellX + 1][cellY].kind) && !cellGrid[cellX + 1][cellY].visited) {
            floodCount++;
            floodVisited[cellGrid[cellX + 1][cellY].x][cellGrid[cellX + 1][cellY].y] = 1;
            floodFill(cellGrid[cellX + 1][cellY]);
        }
    }

    /**
     * 保存进度到本地存储
     * <p>
     * 保存的数据结构：
     * [0] = 当前级别 (level)
     * [1] = 总分 (totalScore)
     * [2-6] = 高分列表
     */
    private void saveProgress() {
        // Pushes seven ints in the order loadProgress reads them back. Changing the layout means
        // changing both methods and the allocate(7) count in the constructor.
        RecordStorage.push(level);
        RecordStorage.push(totalScore);
        RecordStorage.pushAll(highScores);
        RecordStorage.save();
    }

    /**
     * 从本地存储加载进度
     * 恢复当前级别、总分和高分列表
     */
    private void loadProgress() {
        // Index 0 is the level, 1 is totalScore and 2 to 6 are the high scores, kept in descending
        // order by state 15.
        int[] data = RecordStorage.load();
        int index = 0;
        level = data[index++];
        totalScore = data[index++];
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = data[i + 2];
        }
    }

    /**
     * 计算关卡偏移量
     * 根据级别和局数计算在地图尺寸表中的位置
     *
     * @param levelNumber 当前级别号 (1-10)
     * @param roundNumber  当前局数 (1+)
     * @return 偏移量，用于查询地图尺寸
     */
    private static int levelOffset(int levelNumber, int roundNumber) {
        // Sums the round counts of all earlier levels, then adds round - 1. Example: level 3 round
        // 2 gives 1 + 1 + 1 = 3, so its map size is blockSizes[3] = {10, 9}. The counts total 27,
        // the length of blockSizes, so level 10 round 4 is the last valid pair.
        int offset = 0;
        for (int index = 0; index < levelNumber - 1; index++) {
            offset += levelRoundCounts[index];
        }
        offset = offset + roundNumber - 1;
        return offset;
    }

    /**
     * 主菜单逻辑
     * 1. 左右键循环切换菜单项（共8项）
     * 2. 确认键执行选中的菜单项
     */
    private void updateMainMenu() {

        // Bits 0x4 or 0x2000 move menuIndex down, and 0x8 or 0x8000 move it up, wrapping within 0
        // to 7. Confirm is any of 0x20, 0x10 or 0x4000.
        int keys = keyBits;
        int selection = menuIndex;
        if ((keys & 0x4) != 0 || (keys & 0x2000) != 0) {
            if (selection <= 0) {
                selection = 7;
            } else {
                selection--;
            }
        }
        if ((keys & 0x8) != 0 || (keys & 0x8000) != 0) {
            if (selection >= 7) {
                selection = 0;
            } else {
                selection++;
            }
        }

        menuIndex = selection;

        if ((keyBits & 0x20) != 0
                || (keyBits & 0x10) != 0
                || (keyBits & 0x4000) != 0) {
            // 新游戏
            if (menuIndex == 0) {
                // New game goes back to level 1 with a total of 0. It deletes the old record and
                // writes a fresh one at once, so Continue works afterwards; the in-memory high
                // scores are written again too.
                level = 1;
                totalScore = 0;
                RecordStorage.delete();
                saveProgress();
                state = 5;
            }
            // 继续
            if (menuIndex == 1) {
                // Without a saved record Continue does nothing but move the cursor back to item 0.
                if (RecordStorage.exists()) {
                    state = 5;
                } else {
                    menuIndex = 0;
                }
            }
            // 更多游戏
            if (menuIndex == 2) {
                try {
                    // The more-games address is opened through the platform, and the application
                    // is then destroyed whether or not the request succeeded.
                    midlet.platformRequest(buildMoreGamesUrl());
                } catch (ConnectionNotFoundException exception) {
                    exception.printStackTrace();
                }
                midlet.notifyDestroyed();
            }
            // 声音
            if (menuIndex == 3) {
                soundMenuOpened = false;
                optionIndex = 0;
                state = 6;
            }
            // 游戏帮助
            if (menuIndex == 4) {
                helpFromPause = false;
                helpScroll = 0;
                helpPage = new ScrollableText("/help.txt", 0, 11, screenWidth, screenHeight - 30);
                state = 7;
            }
            // 高分记录
            if (menuIndex == 5) {
                helpScroll = 0;
                state = 8;
            }
            // 关于
            if (menuIndex == 6) {
                helpScroll = 0;
                aboutPage = new ScrollableText("/about.txt", 0, 11, screenWidth, screenHeight - 50);
                state = 9;
            }
            // 退出
            if (menuIndex == 7) {
                helpScroll = 0;
                state = 20;
            }
        }
    }

    /**
     * 读取方向键，记录待执行的移动方向
     * 3=上，1=下，2=左，0=右
     */
    private void readDirection() {

        // The bits are checked in the order up, down, left, right, so when several are set the
        // last match wins; right beats all others.
        if ((keyBits & 1) != 0 || (keyBits & 0x800) != 0) {
            heldDirection = 3;
        }
        if ((keyBits & 2) != 0 || (keyBits & 0x20000) != 0) {
            heldDirection = 1;
        }
        if ((keyBits & 4) != 0 || (keyBits & 0x2000) != 0) {
            heldDirection = 2;
        }
        if ((keyBits & 8) != 0 || (keyBits & 0x8000) != 0) {
            heldDirection = 0;
        }
    }

    /**
     * 按键按下事件处理
     * 记录按键标记（由主循环处理），并直接处理暂停、对话框和订购状态下的按键
     *
     * @param keyCode 按下的键代码
     */
    public final void keyPressed(int keyCode) {
        // Runs on the UI thread. It ORs the key's bit into KeyMask.pressedKeys for run() to read
        // on the next frame. Only the pause, dialog, more-games and order states act on the raw
        // key code here.
        KeyMask.pressedKeys |= KeyMask.toKeyBit(keyCode);

        switch (state) {
            // Any key resumes the state saved by hideNotify. For play and scoring, the time spent
            // hidden is added to startSeconds. The mask is cleared so the resuming key does
            // nothing else.
            case 19:
            case 24:
                KeyMask.pressedKeys = 0;
                running = true;
                inForeground = true;
                state = savedState;

                if (savedState == 11 || savedState == 12) {
                    startSeconds += System.currentTimeMillis() / 1000 - pauseSeconds;
                }
                KeyMask.pressedKeys = 0;
                return;
            case 20:
                KeyMask.pressedKeys = 0;

                // In the exit dialog, key code -7 returns to the main menu. Key code -6 opens the
                // more-games screen with exitMenuChoice 2, where a further key ends the
                // application.
                switch (keyCode) {
                    case -7:
                        state = 4;
                        break;
                    case -6:
                        state = 22;
                        exitMenuChoice = 2;
                        return;
                    default:
                        break;
                }
                return;
            case 21:
                KeyMask.pressedKeys = 0;

                // In the return-to-menu dialog, codes -22 and -7 go back to the pause menu, but
                // only while running is true. Codes -21, -20, -6, -5 and 53 go to the main menu
                // without saving the level in progress.
                switch (keyCode) {
                    case -22:
                    case -7:
                        if (running) {
                            state = 13;
                        }
                        KeyMask.pressedKeys = 0;
                        return;
                    case -21:
                    case -20:
                    case -6:
                    case -5:
                    case 53:
                        state = 4;
                        KeyMask.pressedKeys = 0;
                        return;
                    default:
                        return;
                }
            case 22:
                KeyMask.pressedKeys = 0;
                // With exitMenuChoice 2, codes -22 and -7 end the application directly. Codes -21,
                // -6 and -5 first open the more-games address and then end it. Choice 1 sends -22
                // and -7 back to the main menu instead.
                switch (keyCode) {
                    case -22:
                    case -7:
                        switch (exitMenuChoice) {
                            case 1:
                                state = 4;
                                exitMenuChoice = 0;
                                KeyMask.pressedKeys = 0;
                                return;
                            case 2:
                                midlet.notifyDestroyed();
                                KeyMask.pressedKeys = 0;
                                return;
                            default:
                                return;
                        }
                    case -21:
                    case -6:
                    case -5:
                        switch (exitMenuChoice) {
                            case 1:
                            case 2:
                                try {
                                    midlet.platformRequest(buildMoreGamesUrl());
                                } catch (ConnectionNotFoundException exception) {
                                    exception.printStackTrace();
                                }
                                midlet.notifyDestroyed();
                                exitMenuChoice = 0;
                                KeyMask.pressedKeys = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            case 124:
                KeyMask.pressedKeys = 0;
                // The order screen follows OrderService.state. In state 1 a confirm with counter 1
                // starts the order and moves to state 2, where keys are ignored. State 3 waits for
                // confirm. In state 4, -7 calls doInStateOrdering(-7) and returns to state 1.
                switch (OrderService.state) {
                    case 1:
                        if ((keyCode == -6 || keyCode == 53) && OrderService.counter == 1) {
                            OrderService.doInStateOrdering(16);
                            OrderService.state = 2;
                        }
                        if (keyCode == -7) {
                            exitMenuChoice = 2;
                            state = 22;
                            return;
                        }
                        return;
                    case 2:
                        return;
                    case 3:
                        if (keyCode != -6 && keyCode != 53) {
                            return;
                        }
                        // The activation flag is stored through ActivationCanvas, so later
                        // launches read prefValue 1. The display is handed to midlet.menu, and the
                        // level intro (state 5) is set up for when the canvas is shown again.
                        prefValue = 1;
                        ActivationCanvas.saveInt(prefKey, prefValue);
                        Display.getDisplay(midlet).setCurrent(midlet.menu);
                        exitRequested = false;
                        state = 5;
                        return;
                    case 4:
                        if (keyCode == -7) {
                            OrderService.doInStateOrdering(keyCode);
                            OrderService.state = 1;
                            break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            default:
                return;
        }
    }

    /**
     * 按键释放事件处理
     * 移除按键标记，表示按键已完全释放
     *
     * @param keyCode 释放的键代码
     */
    public final void keyReleased(int keyCode) {
        // Clears the released key's bit. Together with keyPressed, pressedKeys then holds the keys
        // currently down, apart from bits that run() clears on its own.
        KeyMask.pressedKeys &= ~KeyMask.toKeyBit(keyCode);
    }

    /**
     * 绘制暂停界面
     * 显示"游戏暂停"文字提示用户游戏被暂停了
     */
    private void drawPaused() {
        // Draws the pause text on black. Any key in state 19 or 24 resumes play through
        // keyPressed.
        canvasGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        canvasGraphics.setColor(0x000000);
        // 绘制全屏黑色背景
        canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
        canvasGraphics.setColor(0xffffff);
        // 绘制已暂停文字
        canvasGraphics.drawString("游戏暂停", screenWidth >> 1, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
        // 绘制按任意键恢复的提示
        canvasGraphics.drawString("按任意键恢复", screenWidth >> 1, screenHeight / 2 + 10, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * 绘制更多游戏画面
     * 显示推广文字和确定/退出软键
     */
    private void drawMoreGames() {
        // The image is loaded once and kept. If loading fails, it stays null and the load is tried
        // again on the next paint. An anchor of 0 is treated by MIDP as top left.
        if (moreGamesImage == null) {
            try {
                moreGamesImage = Image.createImage("/back.png");
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        canvasGraphics.setColor(0x000000);
        // 绘制全屏黑色背景
        canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
        // 设置默认画笔为白色
        canvasGraphics.setColor(0x00ffffff);
        // 设置小号字体
        canvasGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        canvasGraphics.drawImage(moreGamesImage, 0, 0, 0);
        // 绘制推广文字
        canvasGraphics.drawString("更多精彩游戏", screenWidth >> 1, (screenHeight >> 1) - fontHeight - 2, Graphics.TOP | Graphics.HCENTER);
        canvasGraphics.drawString("尽在游戏频道", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        canvasGraphics.drawString("wap.games.example", screenWidth >> 1, (screenHeight >> 1) + fontHeight + 2, Graphics.TOP | Graphics.HCENTER);
        // 绘制软键提示
        canvasGraphics.drawString("确定", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
        canvasGraphics.drawString("退出", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 构建更多游戏页面的URL，附加资源 /u 中保存的后缀
     *
     * @return 构建好的URL
     */
    private String buildMoreGamesUrl() {
        // The base address is fixed. When the resource /u exists, one string is read from it with
        // DataInputStream.readUTF and appended. A missing resource or a read error leaves the base
        // address unchanged, and the stream is closed in the finally block either way.
        String baseUrl = "http://portal.games.example/gamecms/go/jpgd";
        DataInputStream dataInputStream = null;
        try {
            InputStream inputStream;
            if ((inputStream = getClass().getResourceAsStream("/u")) != null) {
                dataInputStream = new DataInputStream(inputStream);
                String s = dataInputStream.readUTF();
                baseUrl = baseUrl + s;
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return baseUrl;
    }
}
