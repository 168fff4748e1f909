/*
 * Runs one match of a top-down arcade football game, plus the league, cup and championship
 * bookkeeping around it. The static init methods pick a mode, fill both squads and set the
 * collection limits; the constructor then loads the images, builds eighteen player sprites and
 * starts the match. Each frame, update() advances physics, pickups, the camera and the clock, and
 * paint() draws the tile map, the depth-sorted sprites, the status bar image and the message while
 * feeding a replay ring buffer. After a match, the result methods move the static competition
 * state on to the next opponent. Most game phases are bits of the shared static stateFlags.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
  private GameCanvas2 host;
  /**
   * Mode set by the init methods: 0 league, 1 championship, 2 cup, 4 quick match, 6 training.
   * Other code here also tests for 5.
   */
  public static int gameMode;
  private TileImage[] bigFont;
  private TileImage[] diamonds;
  private String[] messageLines;
  private int layoutX;
  private int layoutY;
  /**
   * -1 draws nothing, and 2 shows messageLines as a cycling banner; any other value indexes the
   * diamonds images drawn at the top left.
   */
  private int messageType;
  public static boolean largeScreen;
  private TileImage statusBarImage;
  private TileImage[] smallFont;
  /**
   * Shared by all instances and created only while null, so the status image survives a new
   * GameScreen until resetGlobals clears it.
   */
  private static Image statsImg;
  private static Graphics statsGraphics;
  private int fontWidth;
  private int fontHeight;
  private TileImage[] tileImages;
  /**
   * 720 tile numbers in row-major order, index = col + row * 20, so index 189 is column 9, row 9.
   * setMapTile edits it during play for the flashing posts, bumpers, targets and multipliers.
   */
  private byte[] mapTiles;
  /**
   * Camera position in screen pixels; world posX/posY values are halved before drawing. The start
   * values centre the kickoff spot: (320 >> 1) - 66 = 94 and (576 >> 1) - 80 = 208, and
   * waitForKickoff waits for cameraY to come back to 208.
   */
  public int cameraX = 94;
  public int cameraY = 208;
  private static short[] teamStats1;
  private static short[] teamStats2;
  private static short[] teamStats3;
  private static short[] teamStats4;
  private static short[] teamStats5;
  private static short[] teamStats6;
  private static short[] teamStats7;
  private static short[] teamStats8;
  private static short[] teamStats9;
  private static short[] teamStats10;
  private static short[] teamStats11;
  private static short[] teamStats12;
  private static short[] teamStats13;
  private static short[] teamStats14;
  private static short[] teamStats15;
  /**
   * Indexed by team id 1 to 15; slot 0 stays null because team 0 always uses fillDefaultSquad.
   * simulateScore sums the first 24 values of a row, and fillTeamSquad reads up to index 31.
   */
  private static short[][] teamStats;
  // 9 ints per team: played, won, drawn, lost, goals for, goals against,
  // points, position, previous position
  public static int[] leagueTable;
  /**
   * Team ids in draw order. In the cup it holds pairs (0,1), (2,3) and so on, and it halves each
   * round; in the championship groupA and groupB each hold eight teams.
   */
  public static int[] groupA;
  public static int[] groupB;
  /**
   * Group orders built by sortRanking, best first; resultPlayoff reads the first, second, seventh
   * and last places.
   */
  public static int[] rankingA;
  public static int[] rankingB;
  /**
   * Seven rounds of four pairings, each pairing two one-based group slots, read at (round mod 7) *
   * 8 + pair * 2.
   */
  private static short[] pairingTable;
  public static int round;
  /**
   * 2 during the first championship stage and 1 after startSecondStage.
   */
  public static int stage;
  /**
   * Last simulated or played score per team id, on the match scale; simulateMatch divides it by 10
   * for the goal columns.
   */
  private static int[] matchScores;
  public TileImage[] homePlayerImages;
  public TileImage[] awayPlayerImages;
  public TileImage[] balls;
  public TileImage[] bigBalls;
  public TileImage[] icons;
  /**
   * Slots 0-8 are the home team and 9-17 the away team; swapSides and substitute rely on home slot
   * i pairing with away slot 9 + i.
   */
  public Sprite[] players;
  /**
   * The eighteen players plus both medics, re-sorted by depth in every paint.
   */
  public Sprite2[] objs;
  public Sprite2 ball;
  public static int homeTeam;
  public static int awayTeam;
  public static int previousAwayTeam;
  /**
   * Twelve rows of ten shorts: [0] squad id, [1] line, [2..9] the eight stats copied into a
   * player. Rows 0-8 are on the pitch, and rows 9-11 are the bench that substitute rotates.
   */
  public static short[][] homeSquad;
  public static short[][] awaySquad;
  public static short[][] presetSquads;
  private static final int[] ballLayout = {320, 576, 0, 128};
  /**
   * One row per player slot, passed unchanged to the Sprite constructor, so there must be exactly
   * as many rows as the 18 players.
   */
  private static final int[][] playerLayouts = {
    {320, 672, 0, 8, 320, 1104, 160, 480, 960, 1104, 0},
    {272, 636, 0, 8, 213, 992, 32, 320, 768, 1104, 1},
    {368, 636, 0, 8, 426, 992, 320, 608, 768, 1104, 1},
    {224, 622, 0, 8, 213, 768, 32, 213, 384, 768, 2},
    {416, 622, 0, 8, 426, 768, 426, 608, 384, 768, 2},
    {320, 640, 0, 8, 320, 800, 213, 426, 384, 768, 2},
    {176, 608, 0, 8, 106, 576, 32, 213, 48, 384, 4},
    {464, 608, 0, 8, 426, 576, 426, 608, 48, 384, 4},
    {320, 608, 0, 8, 320, 640, 213, 426, 48, 384, 3},
    {320, 480, 4, 0, 320, 48, 160, 480, 48, 192, 0},
    {272, 516, 4, 0, 426, 160, 320, 608, 48, 384, 1},
    {368, 516, 4, 0, 213, 160, 32, 320, 48, 384, 1},
    {416, 530, 4, 0, 426, 384, 426, 608, 384, 768, 2},
    {224, 530, 4, 0, 213, 384, 32, 213, 384, 768, 2},
    {320, 512, 4, 0, 320, 352, 213, 426, 384, 768, 2},
    {464, 544, 4, 0, 533, 576, 426, 608, 768, 1104, 4},
    {176, 544, 4, 0, 213, 576, 32, 213, 768, 1104, 4},
    {320, 544, 4, 0, 320, 512, 213, 426, 768, 1104, 3}
  };
  /**
   * Frames left before both post tiles are set back to their plain images.
   */
  public int postFlashTimer;
  /**
   * Bumper flash countdown: positive values animate the top bumper and negative values the bottom
   * one, and the magnitude counts frames down to zero.
   */
  private int centerFlash;
  private TileImage[] launcherImages;
  private int launcherFrame;
  /**
   * Index into launcherImages, or 999 while no launcher is drawn.
   */
  private int launcherImage;
  private static short[] launcherSequence;
  public int shotPower;
  private static short[] carryOffsets;
  public static short[] ballLobAnim;
  public static short[] ballKickAnim;
  public static short[] ballJumpAnim;
  public static short[] ballRollAnim;
  public static short[] ballTunnelAnim;
  public static short[] ballDropAnim;
  private static short[] tunnelPathA;
  private static short[] tunnelPathB;
  /**
   * 0 for the left tunnel and 1 for the right; 1 makes updateTunnel mirror the path.
   */
  private int tunnelSide;
  private short[] tunnelPath;
  private int tunnelStep;
  private int tunnelOriginX;
  private int tunnelOriginY;
  private Sprite sentOffPlayer;
  private TileImage[] medicImages;
  private Sprite2 followMedic;
  private Sprite2 leadMedic;
  /**
   * 0 approach, 1 pick up, 2 carry, 3 leave. Each phase handler advances it and calls the next
   * handler in the same frame.
   */
  private int medicPhase;
  private int sentOffIndex;
  /**
   * Single-frame animations ended by -1, one for each facing.
   */
  private static final short[] medicFrame6 = {6, -1};
  private static final short[] medicFrame7 = {7, -1};
  private static final short[] medicFrame1 = {1, -1};
  private static final short[] medicFrame2 = {2, -1};
  private static final short[] medicFrame3 = {3, -1};
  private static final short[] medicFrame5 = {5, -1};
  private static final short[] medicFrame0 = {0, -1};
  private static final short[] medicFrame4 = {4, -1};
  /**
   * Carry poses; medicsCarry decides which medic takes the low one and which the high one.
   */
  private static final short[] medicCarryLow = {0, 0, 8, -2};
  private static final short[] medicCarryHigh = {4, 4, 9, -2};
  /**
   * Indexed by facing 0..7, which runs clockwise from up, as directionMap shows.
   */
  private static final short[][] medicDirectionFrames = {medicFrame6, medicFrame7, medicFrame0, medicFrame1,
      medicFrame2, medicFrame3, medicFrame4, medicFrame5};
  private int followOffsetX;
  private int leadTargetX;
  private int followTargetY;
  private int leadTargetY;
  private TileImage[] tokenImages;
  private Sprite2 topLeftToken;
  private Sprite2 topRightToken;
  private Sprite2 bottomLeftToken;
  private Sprite2 bottomRightToken;
  private Sprite2 boostPickup;
  private Sprite2 topPowerUp;
  private Sprite2 bottomPowerUp;
  /**
   * Each frame is shown for two ticks before the -1 end marker.
   */
  private static final short[] tokenAnim = {12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 20, 20,
      21, 21, 22, 22, 23, 23, -1};
  /**
   * Money banked across matches. bankCollected adds to it, and the cup doubles the home bank after
   * rounds 1 and 2.
   */
  public static int homeBank;
  public static int awayBank;
  /**
   * Points gathered from tokens in the current match; startMatch resets it to minCollect.
   */
  private static int homeCollected;
  private static int awayCollected;
  public static int minCollect;
  public static int maxCollect;
  /**
   * The most a side may collect before tokens stop reappearing; bankCollected carries the unused
   * part into the next match.
   */
  public static int homeCollectLimit;
  public static int awayCollectLimit;
  /**
   * Frame of the boost on the pitch, which is also its stat slot plus 24; 0 while a player holds
   * it.
   */
  private int boostStat;
  private int boostsLeft;
  /**
   * Clock ticks left for the active power-up, counted down in updateTimer.
   */
  private int powerUpTimer;
  public int activePowerUp;
  public Sprite powerUpOwner;
  /**
   * Milliseconds left in the current second. Each update takes 40, so 25 updates make one clock
   * tick.
   */
  private int tickTime;
  /**
   * Seconds per period: 20 in a quick match and 90 otherwise.
   */
  private static int periodLength;
  private int timeLeft;
  public static int homeTerritory;
  public static int awayTerritory;
  public static int bonusMode;
  public static int awayDelay;
  public int savedKeyState;
  public int blockedDirections;
  public static int homeScore;
  public static int awayScore;
  /**
   * Distinct Integer objects compared by identity (==), so a goal is told apart by which object
   * topGoal or bottomGoal holds, not by its value.
   */
  private static final Integer homeSide = new Integer(1);
  private static final Integer awaySide = new Integer(2);
  /**
   * Which side is credited for a ball through the top or bottom goal; swapSides exchanges them at
   * each period end.
   */
  private Integer topGoal;
  private Integer bottomGoal;
  public static int homeBonusPoints;
  public static int awayBonusPoints;
  public static int homeTotal;
  public static int awayTotal;
  public static int homeFouls;
  public static int awayFouls;
  public static int homeSubstitutions;
  public static int awaySubstitutions;
  public static int homePossession;
  public static int awayPossession;
  public static int homeSaves;
  public static int awaySaves;
  public static int homeGoals;
  public static int awayGoals;
  /**
   * 0, 1 or 2. In addScore, 1 adds half the points again and 2 doubles them.
   */
  public int homeMultiplier;
  public int awayMultiplier;
  /**
   * Five-bit masks of lit target cells; 31 means all five are lit.
   */
  private int homeTargets;
  private int awayTargets;
  /**
   * Map index of the top cell of the side's target column: 240 is on the left edge and 399 on the
   * right. swapSides exchanges them.
   */
  private int homeTargetTile;
  private int awayTargetTile;
  /**
   * Game phase bits read through hasState: 0x80 halts play and enables messages, 0x20 runs the
   * kickoff launcher, 8 marks the medic sequence and 4 a ball in a tunnel. Bits 1, 2 and 16 are
   * set by the init methods and tested in update, updateSelection, checkGoal and startReplay.
   */
  public static int stateFlags;
  public int powerHitsLeft;
  public int period;
  /**
   * 0 or 4. startMatch swaps sides when players[0].side differs from it, and resultCup toggles it
   * each leg.
   */
  public static int kickoffSide;
  public static final int[] levelDelays = {16, 16, 15, 15, 14, 14, 13, 13, 12, 12, 11, 11, 10, 10, 9, 8};
  public static final int[] levelGroups = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2};
  public static final int[] levelRanges = {8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 11, 11, 11, 11, 12, 12};
  public static final int[] levelOffsets = {32, 24, 16, 8, 0, 8, 16, 24, 0, 0, 0, 0, 0, 0, 0, 0};
  public static short[] supportSlots;
  public static short[] wingerSlots;
  /**
   * Maps the up/down/left/right bits of directionBetween to a facing 0..7, clockwise from up. For
   * example, 9 (up and right) gives 1 and 10 (down and right) gives 3; empty or contradictory bits
   * such as 3 give -1.
   */
  private static final int[] directionMap = {-1, 0, 4, -1, 6, 7, 5, -1, 2, 1, 3, -1, -1, -1, -1, -1};
  public static Sprite homeSelected;
  public static Sprite awaySelected;
  public static Sprite lastTouch;
  public static Sprite ballCarrier;
  public static boolean playStopped;
  /**
   * Ring of 512 replay records, written during paint.
   */
  private int[] replayBuffer;
  /**
   * Five header ints followed by a copy of all 512 buffer records.
   */
  public int[] replayPacket;
  private int replayRead;
  private int replayWrite;
  /**
   * Buffer position of the camera record of the frame being replayed; replayEnd marks the next
   * camera record.
   */
  private int replayFrame;
  private int replayEnd;
  private boolean recording;
  /**
   * Counts down, so stepReplay advances only on every second call.
   */
  private int replayDelay;
  public static boolean replayReady;
  /**
   * Paints left before the banner moves to its next line.
   */
  private int messageTimer;
  private int messageIndex;
  /**
   * Frames during which the automatic switch to the player nearest the ball is held off after a
   * switch.
   */
  public int homeSwitchDelay;
  public int awaySwitchDelay;

  /**
   * The init method for the chosen mode must run first, since loadAssets copies stats from
   * homeSquad and awaySquad. Assets are loaded before startMatch because it uses the players,
   * tokens and status image.
   */
  public GameScreen(GameCanvas2 host) {
    this.host = host;
    GameCanvas2.loadResource("/res_0.bin");
    loadAssets();
    startMatch();
  }

  /**
   * Reads every image while the resource opened by the constructor is open, then builds the
   * sprites, pickups and replay storage. It ends with stateFlags 0x80 set, so the match starts
   * halted until the kickoff sequence.
   */
  private void loadAssets() {
    loadMapData("amap");
    balls = new TileImage("ball.png").split(8, 8);
    bigBalls = new TileImage("ballbig.png").split(16, 16);
    diamonds = new TileImage("diamond.png").splitByColumns(2);
    layoutX = diamonds[0].width;
    layoutY = diamonds[0].height;
    smallFont = new TileImage("font1.png").splitByColumns(10);
    if (largeScreen) {
      bigFont = new TileImage("font2.png").split(8, 8);
    }
    icons = new TileImage("icons.png").splitByColumns(12);
    launcherImages = new TileImage("launcher.png").split(16, 16);
    medicImages = new TileImage("medic.png").split(16, 16);
    // Both kits come from one sheet: the away set is built from the bytes first, then
    // recolourPalette edits the same array for the home set.
    byte[] playerData = GameCanvas2.readResource("player.png");
    awayPlayerImages = new TileImage(playerData).split(16, 16);
    homePlayerImages = new TileImage(recolourPalette(playerData)).split(16, 16);
    statusBarImage = new TileImage("status.png");
    tileImages = new TileImage("tiles.png").split(16, 16);
    tokenImages = new TileImage("tokens.png").split(8, 8);
    GameCanvas2.closeResource(true);
    players = new Sprite[18];
    for (int i = 0; i < players.length; i++) {
      short[] frames;
      // Slots 0 and 9 take the keeper tables, slots 10-17 other than 14 take the away table, and
      // slots 1-8 plus slot 14 take the home table.
      if (i == 0) {
        frames = Sprite.homeKeeperFrames;
      } else if (i == 9) {
        frames = Sprite.awayKeeperFrames;
      } else if (i >= 9 && i != 14) {
        frames = Sprite.awayFrames;
      } else {
        frames = Sprite.homeFrames;
      }
      short[] stats = new short[8];
      // Skips the id and line columns and copies the eight stats of the matching squad row.
      System.arraycopy(i < 9 ? homeSquad[i] : awaySquad[i - 9], 2, stats, 0, stats.length);
      players[i] = new Sprite(this, i < 9 ? homePlayerImages : awayPlayerImages, playerLayouts[i], frames, stats);
      players[i].reset();
      players[i].resetStats();
    }
    followMedic = new Sprite2(this, medicImages, null, medicCarryLow);
    leadMedic = new Sprite2(this, medicImages, null, medicCarryLow);
    followMedic.flags |= 0x80;
    leadMedic.flags |= 0x80;
    objs = new Sprite2[20];
    // The players fill objs 0-17 and the medics the last two places; sortObjects later reorders
    // the whole array.
    for (int i = 0; i < 18; i++) {
      objs[i] = players[i];
    }
    objs[objs.length - 2] = followMedic;
    objs[objs.length - 1] = leadMedic;
    ball = new Sprite2(this, balls, ballLayout, ballRollAnim);
    ball.reset();
    topLeftToken = new Sprite2(this, tokenImages, null, tokenAnim);
    topRightToken = new Sprite2(this, tokenImages, null, tokenAnim);
    bottomLeftToken = new Sprite2(this, tokenImages, null, tokenAnim);
    bottomRightToken = new Sprite2(this, tokenImages, null, tokenAnim);
    topPowerUp = new Sprite2(this, tokenImages, null, null);
    bottomPowerUp = new Sprite2(this, tokenImages, null, null);
    boostPickup = new Sprite2(this, tokenImages, null, null);
    if (statsImg == null) {
      statsImg = Image.createImage(statusBarImage.width, statusBarImage.height);
      statsGraphics = statsImg.getGraphics();
    }
    fontWidth = smallFont[0].width;
    fontHeight = smallFont[0].height;
    replayBuffer = new int[512];
    replayPacket = new int[517];
    powerHitsLeft = 0;
    postFlashTimer = 0;
    shotPower = 0;
    awayTargets = 0;
    homeTargets = 0;
    // Start cells of the left and right target columns; swapSides swaps them together with the
    // goals.
    homeTargetTile = 240;
    awayTargetTile = 399;
    topGoal = homeSide;
    bottomGoal = awaySide;
    stateFlags |= 0x80;
    activePowerUp = -1;
    // Sentinel checked by drawScene and updateAnimations.
    launcherImage = 999;
    centerFlash = 0;
  }

  /**
   * Sets up a solo session. The away squad is the same array object as the home squad, no
   * stateFlags bits are set, and the limits of 10000 leave token collection practically unbounded.
   * In this mode startMatch flags the nine away sprites with 0x80.
   */
  public static void initTraining() {
    gameMode = 6;
    maxCollect = 10000;
    awayCollectLimit = 10000;
    homeCollectLimit = 10000;
    stateFlags = 0;
    homeSquad = new short[12][];
    homeTeam = 0;
    fillDefaultSquad(homeSquad);
    awaySquad = homeSquad;
    kickoffSide = 0;
  }

  /**
   * A fixed match of team 15 against team 14, with both squads taken from teamStats; stateFlags 19
   * sets bits 16, 2 and 1.
   */
  public static void initQuickMatch() {
    gameMode = 4;
    maxCollect = 550;
    awayCollectLimit = 550;
    homeCollectLimit = 550;
    stateFlags = 19;
    homeSquad = new short[12][];
    awaySquad = new short[12][];
    homeTeam = 15;
    awayTeam = 14;
    fillTeamSquad(homeSquad, homeTeam);
    fillTeamSquad(awaySquad, awayTeam);
    kickoffSide = 0;
  }

  /**
   * The player's team 0 meets teams 1, 2, 3 and so on in order, one per round, starting at round
   * 1. leagueTable holds 16 teams of 9 ints.
   */
  public static void initLeague() {
    gameMode = 0;
    stateFlags = 2;
    maxCollect = 1100;
    awayCollectLimit = 1100;
    homeCollectLimit = 1100;
    awayBank = 1100;
    homeBank = 1100;
    leagueTable = new int[144];
    for (int i = leagueTable.length; i-- != 0;) {
      leagueTable[i] = 0;
    }
    round = 1;
    homeTeam = 0;
    awayTeam = 1;
    homeTotal = 0;
    homeSquad = new short[12][];
    awaySquad = new short[12][];
    fillDefaultSquad(homeSquad);
    fillTeamSquad(awaySquad, awayTeam);
    kickoffSide = 0;
  }

  /**
   * Builds a 16-slot knockout draw in groupA. Slots 0-7 take a random order of teams 8-15 and
   * slots 8-15 take teams 0-7, so team 0 is always paired with another team from 0-7.
   */
  public static void initCup() {
    gameMode = 2;
    stateFlags = 2;
    maxCollect = 2000;
    awayCollectLimit = 2000;
    homeCollectLimit = 2000;
    awayBank = 2000;
    homeBank = 2000;
    leagueTable = new int[144];
    for (int i = leagueTable.length; i-- != 0;) {
      leagueTable[i] = 0;
    }
    awayTotal = 0;
    homeTotal = 0;
    round = 0;
    groupA = new int[16];
    int[] upper = new int[8];
    int[] lower = new int[8];
    for (int i = 8; i-- != 0;) {
      upper[i] = i + 8;
      lower[i] = i;
    }
    // Draws without replacement: pass i picks one of the i + 1 teams still listed, and removeAt
    // closes the gap. Both lists start aligned and shrink together, so slot i + 8 always holds
    // slot i's team minus 8.
    for (int i = 8; i-- != 0;) {
      int index = GameCanvas2.randomInt(i + 1);
      groupA[i] = upper[index];
      groupA[i + 8] = lower[index];
      removeAt(upper, index);
      removeAt(lower, index);
    }
    homeSquad = new short[12][];
    awaySquad = new short[12][];
    fillDefaultSquad(homeSquad);
    findCupOpponent();
    kickoffSide = 0;
  }

  /**
   * Two groups of eight. drawGroups puts teams 8-15 in groupA and 0-7 in groupB, so the player
   * starts in groupB. easy sets stateFlags bit 1 and a minimum collection of 300.
   */
  public static void initChampionship(boolean easy) {
    gameMode = 1;
    stateFlags = 2;
    awayBank = 1100;
    homeBank = 1100;
    if (easy) {
      stateFlags |= 1;
      minCollect = 300;
      maxCollect = 650;
      awayCollectLimit = 650;
      homeCollectLimit = 650;
    } else {
      maxCollect = 550;
      awayCollectLimit = 550;
      homeCollectLimit = 550;
    }
    leagueTable = new int[144];
    for (int i = leagueTable.length; i-- != 0;) {
      leagueTable[i] = 0;
    }
    groupA = new int[8];
    groupB = new int[8];
    rankingA = new int[8];
    rankingB = new int[8];
    stage = 2;
    round = 0;
    homeSquad = new short[12][];
    awaySquad = new short[12][];
    matchScores = new int[16];
    fillDefaultSquad(homeSquad);
    drawGroups();
    copyRankings();
    findNextOpponent();
    kickoffSide = 0;
  }

  /**
   * Called between matches. In the championship it clears the score table and rebuilds both
   * rankings from leagueTable; in every mode it then refills the away squad for awayTeam.
   */
  public static void prepareNextMatch() {
    if (gameMode == 1) {
      matchScores = new int[16];
      rankingA = new int[8];
      rankingB = new int[8];
      sortRanking(rankingA, groupA);
      sortRanking(rankingB, groupB);
    }
    awaySquad = new short[12][];
    fillTeamSquad(awaySquad, awayTeam);
  }

  /**
   * Shifts the entries after index one place left; the last slot keeps its old value, which the
   * shrinking draw loops never read. Example: {3,5,7,9} at index 1 becomes {3,7,9,9}.
   */
  private static void removeAt(int[] list, int index) {
    System.arraycopy(list, index + 1, list, index, list.length - (index + 1));
  }

  /**
   * Insertion sort of eight teams by points plus goals for (entries 6 and 4), then by goal
   * difference; a full tie keeps the earlier team first. Afterwards each team's old position moves
   * to entry 8 and its new position goes to entry 7.
   */
  private static void sortRanking(int[] ranking, int[] teams) {
    for (int i = 0; i < 8; i++) {
      ranking[i] = -1;
    }
    for (int i = 0; i < 8; i++) {
      int base = teams[i] * 9;
      int score = leagueTable[base + 6] + leagueTable[base + 4];
      int difference = leagueTable[base + 4] - leagueTable[base + 5];
      for (int j = 0; j < 8; j++) {
        if (ranking[j] == -1) {
          ranking[j] = teams[i];
          break;
        }
        int other = ranking[j] * 9;
        int otherScore = leagueTable[other + 6] + leagueTable[other + 4];
        int otherDifference = leagueTable[other + 4] - leagueTable[other + 5];
        // Example: 30 points and 12 goals (42) beat 35 points and 5 goals (40), so the new team is
        // inserted above and the tail shifts down one place.
        if (score > otherScore || score == otherScore && difference > otherDifference) {
          System.arraycopy(ranking, j, ranking, j + 1, 8 - j - 1);
          ranking[j] = teams[i];
          break;
        }
      }
    }
    for (int i = 0; i < 8; i++) {
      int base = ranking[i] * 9;
      leagueTable[base + 8] = leagueTable[base + 7];
      leagueTable[base + 7] = i;
    }
  }

  /**
   * Returns 1 for a loss, 3 when round 15 is won and 0 otherwise. A draw refills the same opponent
   * for a replay. A win adds the margin to homeTotal, plus half the margin again when bonusMode is
   * 0, and moves on to the next team id.
   */
  public static int resultLeague() {
    if (homeScore < awayScore) {
      return 1;
    }
    if (homeScore == awayScore) {
      fillTeamSquad(awaySquad, awayTeam);
      return 0;
    }
    // Example: 50-30 adds 20, then (50 - 30) >> 1 = 10 more when bonusMode is 0, so homeTotal
    // grows by 30.
    homeTotal += homeScore - awayScore;
    if (bonusMode == 0) {
      homeTotal += homeScore - awayScore >> 1;
    }
    if (round == 15) {
      return 3;
    }
    round++;
    awayTeam++;
    fillTeamSquad(awaySquad, awayTeam);
    return 0;
  }

  /**
   * Two-leg ties decided on aggregate. Returns 0 to play again, 1 when the player is out, 2 after
   * advancing and 3 after winning round 3.
   */
  public static int resultCup() {
    // Flips between 0 and 4, so each leg kicks off from the other end.
    kickoffSide ^= 4;
    // A first leg (both totals still zero) or a level aggregate stores the scores and replays the
    // same opponent. Example: legs of 40-20 and 10-30 give 50-50, so a third game is played.
    if (homeTotal == 0 && awayTotal == 0 || homeScore + homeTotal == awayScore + awayTotal) {
      previousAwayTeam = awayTeam;
      homeTotal += homeScore;
      awayTotal += awayScore;
      fillTeamSquad(awaySquad, awayTeam);
      return 0;
    }
    if (homeTotal + homeScore < awayTotal + awayScore) {
      return 1;
    }
    // Rounds 0, 1 and 2 halve the draw. Pairs without team 0 advance at random, and the player's
    // pair takes Math.min, which is always 0.
    if (round < 3) {
      int[] winners = new int[groupA.length >> 1];
      for (int i = 0; i < groupA.length; i += 2) {
        int first = groupA[i];
        int second = groupA[i + 1];
        if (first != 0 && second != 0) {
          winners[i >> 1] = GameCanvas2.randomInt(2) == 0 ? first : second;
        } else {
          winners[i >> 1] = Math.min(first, second);
        }
      }
      groupA = winners;
      awayTotal = 0;
      homeTotal = 0;
      kickoffSide = 0;
      // After round 1 four teams remain; swapping slots 0 and 3 changes both pairs of the next
      // round.
      if (round == 1) {
        int old = groupA[0];
        groupA[0] = groupA[3];
        groupA[3] = old;
        homeBank <<= 1;
      } else if (round == 2) {
        homeBank <<= 1;
      }
      round++;
      findCupOpponent();
      return 2;
    }
    return 3;
  }

  /**
   * Rounds 0-13 are the group schedule, and round 15 is a playoff set up by resultPlayoff. Returns
   * 0 to continue, 1 for a lost playoff, 2 for promotion into the second stage, 4 for a drawn
   * playoff to replay and 5 when the group schedule is complete.
   */
  public static int resultChampionship() {
    // Winning the playoff exchanges the player with the groupA opponent, then startSecondStage
    // resets the table.
    if (round == 15) {
      if (homeScore == awayScore) {
        fillTeamSquad(awaySquad, awayTeam);
        return 4;
      }
      if (homeScore > awayScore) {
        swapBetweenGroups(awayTeam, homeTeam);
        startSecondStage();
        return 2;
      }
      return 1;
    }
    for (int i = 0; i < 4; i++) {
      // The schedule has seven pairings played twice: rounds 7-13 reuse rounds 0-6, and
      // kickoffSide is set to 4 for the second half of the schedule.
      int pairing = round >= 7 ? round - 7 : round;
      int first = pairingTable[(pairing << 3) + (i << 1)] - 1;
      int second = pairingTable[(pairing << 3) + (i << 1) + 1] - 1;
      // Records all four pairs of both groups; the pair that includes team 0 takes the real match
      // score instead of a simulated one.
      simulateMatch(groupA[first], groupA[second]);
      simulateMatch(groupB[first], groupB[second]);
    }
    sortRanking(rankingA, groupA);
    sortRanking(rankingB, groupB);
    round++;
    if (round == 7) {
      kickoffSide = 4;
    } else if (round == 14) {
      return 5;
    }
    return 0;
  }

  /**
   * In stage 1 the player wins the competition (3) only when first in rankingA, otherwise 1. In
   * stage 2 the last of groupA and the first of groupB exchange groups, then the seventh of A
   * meets the second of B. A player in that playoff gets a real match (4); other playoffs are
   * simulated.
   */
  public static int resultPlayoff() {
    if (stage == 1) {
      if (rankingA[0] == 0) {
        return 3;
      }
      return 1;
    }
    if (stage == 2) {
      int lastOfA = rankingA[7];
      int firstOfB = rankingB[0];
      swapBetweenGroups(lastOfA, firstOfB);
      int playoffA = rankingA[6];
      int playoffB = rankingB[1];
      // Round 15 makes resultChampionship treat the next result as this playoff.
      if (playoffA == 0 || playoffB == 0) {
        homeTeam = 0;
        awayTeam = Math.max(playoffA, playoffB);
        fillTeamSquad(awaySquad, awayTeam);
        round = 15;
        return 4;
      }
      simulateScore(playoffA, playoffB);
      // When the groupA side scores at least as much as the groupB side, the two teams change
      // groups.
      if (matchScores[playoffA] >= matchScores[playoffB]) {
        swapBetweenGroups(playoffA, playoffB);
      }
      if (firstOfB == 0) {
        startSecondStage();
        return 2;
      }
    }
    return 1;
  }

  /**
   * Moves to stage 1 with a cleared table and rankings copied from the current group order.
   */
  private static void startSecondStage() {
    stage = 1;
    round = 0;
    kickoffSide = 0;
    for (int i = leagueTable.length; i-- != 0;) {
      leagueTable[i] = 0;
    }
    copyRankings();
  }

  /**
   * Records one fixture in leagueTable. Team 0 takes homeScore and its opponent awayScore, while
   * other pairs use simulateScore. A win earns 10 points and a draw 5 each.
   */
  private static void simulateMatch(int first, int second) {
    if (first != 0 && second != 0) {
      simulateScore(first, second);
    } else {
      matchScores[first] = first == 0 ? homeScore : awayScore;
      matchScores[second] = second == 0 ? homeScore : awayScore;
    }
    int firstBase = 9 * first;
    int secondBase = 9 * second;
    leagueTable[firstBase + 0]++;
    leagueTable[secondBase + 0]++;
    if (matchScores[first] > matchScores[second]) {
      leagueTable[firstBase + 1]++;
      leagueTable[secondBase + 3]++;
      leagueTable[firstBase + 6] += 10;
    } else if (matchScores[second] > matchScores[first]) {
      leagueTable[secondBase + 1]++;
      leagueTable[firstBase + 3]++;
      leagueTable[secondBase + 6] += 10;
    } else {
      leagueTable[firstBase + 2]++;
      leagueTable[secondBase + 2]++;
      leagueTable[firstBase + 6] += 5;
      leagueTable[secondBase + 6] += 5;
    }
    // Goal columns are the match score divided by 10: a 47-30 result adds 4 and 3.
    leagueTable[firstBase + 4] += matchScores[first] / 10;
    leagueTable[secondBase + 4] += matchScores[second] / 10;
    leagueTable[firstBase + 5] += matchScores[second] / 10;
    leagueTable[secondBase + 5] += matchScores[first] / 10;
  }

  /**
   * The same shuffle as initCup, writing teams 8-15 into groupA and 0-7 into groupB. Because both
   * lists shrink together, groupB[i] always equals groupA[i] - 8.
   */
  private static void drawGroups() {
    int[] upper = new int[8];
    int[] lower = new int[8];
    for (int i = 8; i-- != 0;) {
      upper[i] = i + 8;
      lower[i] = i;
    }
    for (int i = 8; i-- != 0;) {
      int index = GameCanvas2.randomInt(i + 1);
      groupA[i] = upper[index];
      groupB[i] = lower[index];
      removeAt(upper, index);
      removeAt(lower, index);
    }
  }

  private static void copyRankings() {
    for (int i = 0; i < 8; i++) {
      rankingA[i] = groupA[i];
      rankingB[i] = groupB[i];
    }
  }

  /**
   * Replaces teamA with teamB in groupA and teamB with teamA in groupB, exchanging their groups
   * while keeping their slots.
   */
  private static void swapBetweenGroups(int teamA, int teamB) {
    for (int i = 0; i < 8; i++) {
      if (groupA[i] == teamA) {
        groupA[i] = teamB;
      }
      if (groupB[i] == teamB) {
        groupB[i] = teamA;
      }
    }
  }

  /**
   * Scans this round's four pairings for the slot holding team 0 in either group and loads the
   * opponent as the away team. previousAwayTeam keeps the old opponent for getGameStats.
   */
  public static void findNextOpponent() {
    previousAwayTeam = awayTeam;
    for (int i = 0; i < 4; i++) {
      int pairing = round >= 7 ? round - 7 : round;
      int first = pairingTable[(pairing << 3) + (i << 1)] - 1;
      int second = pairingTable[(pairing << 3) + (i << 1) + 1] - 1;
      int opponent = -1;
      if (groupA[first] == 0) {
        opponent = groupA[second];
      } else if (groupA[second] == 0) {
        opponent = groupA[first];
      } else if (groupB[first] == 0) {
        opponent = groupB[second];
      } else if (groupB[second] == 0) {
        opponent = groupB[first];
      }
      if (opponent != -1) {
        fillTeamSquad(awaySquad, opponent);
        homeTeam = 0;
        awayTeam = opponent;
        return;
      }
    }
  }

  /**
   * Finds the pair that contains team 0; Math.max gives the other team id. previousAwayTeam keeps
   * the old opponent.
   */
  private static void findCupOpponent() {
    previousAwayTeam = awayTeam;
    for (int i = 0; i < groupA.length; i += 2) {
      int first = groupA[i];
      int second = groupA[i + 1];
      if (first == 0 || second == 0) {
        awayTeam = Math.max(first, second);
        fillTeamSquad(awaySquad, awayTeam);
        return;
      }
    }
  }

  /**
   * Eight cells per team, in the given order: name, won, drawn, lost, goals for, goals against,
   * points plus goals, and a trend mark.
   */
  public static String[] getLeagueTableRows(int[] order) {
    String[] rows = new String[64];
    int size = 0;
    for (int i = 0; i < 8; i++) {
      int team = order[i];
      int base = team * 9;
      rows[size++] = Main.strings[41 + team];
      rows[size++] = formatTwoDigits(leagueTable[base + 1]);
      rows[size++] = formatTwoDigits(leagueTable[base + 2]);
      rows[size++] = formatTwoDigits(leagueTable[base + 3]);
      rows[size++] = formatThreeDigits(leagueTable[base + 4]);
      rows[size++] = formatThreeDigits(leagueTable[base + 5]);
      rows[size++] = formatThreeDigits(leagueTable[base + 4] + leagueTable[base + 6]);
      int position = leagueTable[base + 7];
      int previous = leagueTable[base + 8];
      // "+" marks a higher place than before and "-" a lower one; rounds 0 and 1, and unchanged
      // places, show "=".
      if (round >= 2 && position != previous) {
        if (position < previous) {
          rows[size++] = "+";
        } else if (position > previous) {
          rows[size++] = "-";
        }
      } else {
        rows[size++] = "=";
      }
    }
    return rows;
  }

  /**
   * Home is always team 0, so its table entries are read at offset 0 without a base.
   */
  public static String[] getHomeAwayStats() {
    String[] list = new String[16];
    int stat = 9 * awayTeam;
    list[0] = Main.strings[41 + homeTeam];
    list[1] = Main.strings[41 + awayTeam];
    list[2] = formatTwoDigits(leagueTable[7] + 1);
    list[3] = formatTwoDigits(leagueTable[stat + 7] + 1);
    list[4] = formatThreeDigits(leagueTable[4]);
    list[5] = formatThreeDigits(leagueTable[stat + 4]);
    list[6] = formatThreeDigits(leagueTable[5]);
    list[7] = formatThreeDigits(leagueTable[stat + 5]);
    list[8] = formatThreeDigits(GameCanvas2.getTeamRating(0, homeSquad));
    list[9] = formatThreeDigits(GameCanvas2.getTeamRating(0, awaySquad));
    list[10] = formatThreeDigits(GameCanvas2.getTeamRating(3, homeSquad));
    list[11] = formatThreeDigits(GameCanvas2.getTeamRating(3, awaySquad));
    list[12] = formatThreeDigits(GameCanvas2.getTeamRating(6, homeSquad));
    list[13] = formatThreeDigits(GameCanvas2.getTeamRating(6, awaySquad));
    list[14] = formatThreeDigits(GameCanvas2.getTeamRating(9, homeSquad));
    list[15] = formatThreeDigits(GameCanvas2.getTeamRating(9, awaySquad));
    return list;
  }

  public static String getCupDraw() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(Main.strings[113]);
    for (int i = 0; i < groupA.length; i += 2) {
      int first = groupA[i];
      int second = groupA[i + 1];
      buffer.append("\n\n");
      buffer.append(Main.strings[41 + first]);
      buffer.append("\n");
      buffer.append(Main.strings[85]);
      buffer.append("\n");
      buffer.append(Main.strings[41 + second]);
    }
    return buffer.toString();
  }

  /**
   * Uses previousAwayTeam, since finding the next opponent may already have changed awayTeam.
   */
  public static String[] getGameStats() {
    String[] list = new String[18];
    list[0] = Main.strings[41 + homeTeam];
    list[1] = Main.strings[41 + previousAwayTeam];
    list[2] = formatThreeDigits(awaySaves + homeGoals);
    list[3] = formatThreeDigits(homeSaves + awayGoals);
    list[4] = formatThreeDigits(homeGoals);
    list[5] = formatThreeDigits(awayGoals);
    list[6] = formatThreeDigits(homeSaves);
    list[7] = formatThreeDigits(awaySaves);
    list[8] = formatThreeDigits(homePossession);
    list[9] = formatThreeDigits(awayPossession);
    list[10] = formatThreeDigits(homeTerritory);
    list[11] = formatThreeDigits(awayTerritory);
    list[12] = formatThreeDigits(homeFouls);
    list[13] = formatThreeDigits(awayFouls);
    list[14] = formatThreeDigits(homeSubstitutions);
    list[15] = formatThreeDigits(awaySubstitutions);
    list[16] = formatThreeDigits(homeBonusPoints);
    list[17] = formatThreeDigits(awayBonusPoints);
    return list;
  }

  /**
   * Reports the round just played. round was already advanced, so one pairing is subtracted and -1
   * wraps to 6. Example: round 7 gives 0 - 1 = -1, which becomes pairing 6.
   */
  public static String getRoundResults() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(Main.format(103, new String[] {"1"}));
    buffer.append("\n\n");
    int pairing = (round >= 7 ? round - 7 : round) - 1;
    if (pairing < 0) {
      pairing = 6;
    }
    for (int i = 0; i < 4; i++) {
      int first = pairingTable[(pairing << 3) + (i << 1)] - 1;
      int second = pairingTable[(pairing << 3) + (i << 1) + 1] - 1;
      int teamA = groupA[first];
      int teamB = groupA[second];
      buffer.append(Main.strings[41 + teamA]);
      buffer.append(" - ");
      buffer.append(formatThreeDigits(matchScores[teamA]));
      buffer.append("\n");
      buffer.append(Main.strings[41 + teamB]);
      buffer.append(" - ");
      buffer.append(formatThreeDigits(matchScores[teamB]));
      buffer.append("\n\n");
    }
    buffer.append(Main.format(103, new String[] {"2"}));
    for (int i = 0; i < 4; i++) {
      buffer.append("\n\n");
      int first = pairingTable[(pairing << 3) + (i << 1)] - 1;
      int second = pairingTable[(pairing << 3) + (i << 1) + 1] - 1;
      int teamA = groupB[first];
      int teamB = groupB[second];
      buffer.append(Main.strings[41 + teamA]);
      buffer.append(" - ");
      buffer.append(formatThreeDigits(matchScores[teamA]));
      buffer.append("\n");
      buffer.append(Main.strings[41 + teamB]);
      buffer.append(" - ");
      buffer.append(formatThreeDigits(matchScores[teamB]));
    }
    return buffer.toString();
  }

  /**
   * Sums 24 stats per team and chooses between a favourite branch and an upset branch. Example:
   * 3800 against 3420 gives diff 10 and upper 3800 + 380 * 8 = 6840, so the favourite branch runs
   * when randomInt(10261) is at most 6840. That branch adds randomInt(20) to the weaker side's
   * score; the upset branch adds randomInt(5) to the favourite's.
   */
  private static void simulateScore(int first, int second) {
    int firstStrength = 0;
    int secondStrength = 0;
    for (int i = 0; i < 24; i++) {
      firstStrength += teamStats[first][i];
      secondStrength += teamStats[second][i];
    }
    if (firstStrength > secondStrength) {
      int diff = (firstStrength - secondStrength) / 38;
      int upper = firstStrength + (firstStrength - secondStrength << 3);
      if (GameCanvas2.randomInt(upper + secondStrength + 1) <= upper) {
        matchScores[second] = GameCanvas2.randomInt(secondStrength / 38 + 1) >> 1;
        matchScores[first] = matchScores[second] + GameCanvas2.randomInt(diff << 1);
      } else {
        matchScores[first] = GameCanvas2.randomInt(firstStrength / 38 + 1) >> 1;
        matchScores[second] = matchScores[first] + GameCanvas2.randomInt(Math.max(1, diff >> 1));
      }
    } else if (secondStrength > firstStrength) {
      int diff = (secondStrength - firstStrength) / 38;
      int upper = secondStrength + (secondStrength - firstStrength << 3);
      if (GameCanvas2.randomInt(firstStrength + upper + 1) <= upper) {
        matchScores[first] = GameCanvas2.randomInt(firstStrength / 38 + 1) >> 1;
        matchScores[second] = matchScores[first] + GameCanvas2.randomInt(diff << 1);
      } else {
        matchScores[second] = GameCanvas2.randomInt(secondStrength / 38 + 1) >> 1;
        matchScores[first] = matchScores[second] + GameCanvas2.randomInt(Math.max(1, diff >> 1));
      }
    } else {
      // Equal strengths give both teams the same random score.
      matchScores[first] = matchScores[second] = GameCanvas2.randomInt(75);
    }
    // Each score is made even whenever randomInt(3) is not 0.
    if (GameCanvas2.randomInt(3) != 0) {
      matchScores[first] &= ~1;
    }
    if (GameCanvas2.randomInt(3) != 0) {
      matchScores[second] &= ~1;
    }
  }

  /**
   * Resets every per-match counter, places the pickups and arms the first clock tick. Training
   * sets period 3 and flags all away players with 0x80. A quick match starts at period 1, so it
   * ends after a single period, because updateTimer and waitForKickoff treat period 2 as the end
   * of the match.
   */
  private void startMatch() {
    homeCollected = awayCollected = minCollect;
    if (gameMode == 6) {
      period = 3;
      for (int i = 9; i < 18; i++) {
        players[i].flags |= 0x80;
      }
    }
    if (gameMode == 4) {
      period = 1;
      periodLength = 20;
    } else {
      periodLength = 90;
    }
    awaySwitchDelay = 0;
    homeSwitchDelay = 0;
    // Team areas are fixed by slot, so a match that should kick off the other way swaps them
    // first.
    if (kickoffSide != players[0].side) {
      swapSides();
    }
    setMessage(2, Main.strings[10]);
    replayWrite = 0;
    replayRead = 0;
    respawnToken(topLeftToken);
    respawnToken(topRightToken);
    respawnToken(bottomLeftToken);
    respawnToken(bottomRightToken);
    // All four tokens share the last token's timer, so they appear together.
    int timer = bottomRightToken.timer;
    bottomLeftToken.timer = timer;
    topRightToken.timer = timer;
    topLeftToken.timer = timer;
    endPowerUp();
    respawnPowerUp(topPowerUp);
    respawnPowerUp(bottomPowerUp);
    respawnBoost(boostPickup);
    awayScore = 0;
    homeScore = 0;
    awayTerritory = 0;
    homeTerritory = 0;
    awayBonusPoints = 0;
    homeBonusPoints = 0;
    awayMultiplier = 0;
    homeMultiplier = 0;
    awayPossession = 0;
    homePossession = 0;
    awayFouls = 0;
    homeFouls = 0;
    awaySubstitutions = 0;
    homeSubstitutions = 0;
    awaySaves = 0;
    homeSaves = 0;
    awayGoals = 0;
    homeGoals = 0;
    resetHomeTargets();
    resetAwayTargets();
    timeLeft = periodLength;
    tickTime = 1000;
    replayReady = false;
    updateCenters();
    // 63 sets all six status bar bits, redrawing the whole bar.
    updateStatusBar(63);
  }

  /**
   * Sets each player's centre to the midpoint of its area, rounded down to an even value: 213 +
   * 426 = 639, 639 >> 1 = 319, and & 0xfffe gives 318.
   */
  private void updateCenters() {
    for (int i = 0; i < 18; i++) {
      Sprite player = players[i];
      player.centerX = player.minX + player.maxX >> 1 & 0xfffe;
      player.centerY = player.minY + player.maxY >> 1 & 0xfffe;
    }
  }

  private static void fillDefaultSquad(short[][] squad) {
    for (int i = 0; i < 12; i++) {
      squad[i] = new short[10];
      short[] entry = squad[i];
      entry[0] = (short) i;
      if (i < 3) {
        entry[1] = 1;
      } else if (i < 6) {
        entry[1] = 2;
      } else {
        entry[1] = 3;
      }
      for (int j = 2; j < entry.length; j++) {
        entry[j] = 100;
      }
    }
  }

  /**
   * Fills each row from an eight-value slice of teamStats: rows 0-2 use 0-7, rows 3-5 use 8-15,
   * rows 6-8 use 16-23, and bench rows 9-11 use 24-31. Ids and lines stay 0.
   */
  private static void fillTeamSquad(short[][] squad, int team) {
    for (int i = 0; i < 12; i++) {
      squad[i] = new short[10];
      short[] entry = squad[i];
      entry[0] = 0;
      entry[1] = 0;
      int offset;
      if (i < 3) {
        offset = 0;
      } else if (i < 6) {
        offset = 8;
      } else if (i < 9) {
        offset = 16;
      } else {
        offset = 24;
      }
      for (int j = 0; j < 8; j++) {
        entry[j + 2] = teamStats[team][j + offset];
      }
    }
  }

  /**
   * Clamps each side's token haul into [minCollect, maxCollect] and banks it. The next limit is
   * maxCollect plus whatever was left under the old limit. Example: with limit 550 and max 550,
   * collecting 400 banks 400 and leaves 150, so the next limit is 700.
   */
  public static void bankCollected() {
    int home = homeCollected;
    if (home < minCollect) {
      home = minCollect;
    } else if (home > maxCollect) {
      home = maxCollect;
    }
    homeBank += home;
    int homeRest = homeCollectLimit - home;
    homeCollectLimit = maxCollect + homeRest;
    int away = awayCollected;
    if (away < minCollect) {
      away = minCollect;
    } else if (away > maxCollect) {
      away = maxCollect;
    }
    awayBank += away;
    int awayRest = awayCollectLimit - away;
    awayCollectLimit = maxCollect + awayRest;
  }

  /**
   * Must run before paint each frame: it sets recording, which paint clears after drawing, so only
   * frames painted after an update enter the replay. In championship mode with bit 1 set, holding
   * key 32 or 4096 sets GameCanvas2.sleepFrames to 5 whenever it is negative.
   */
  public final void update() {
    if (gameMode == 1 && hasState(1) && (GameCanvas2.isHeld(32) || GameCanvas2.isHeld(4096))
        && GameCanvas2.sleepFrames < 0) {
      GameCanvas2.sleepFrames = 5;
    }
    if (GameCanvas2.cheatsOn && GameCanvas2.wasPressed(64)) {
      homeScore += 10;
      updateStatusBar(1);
    }
    updateGame();
    recording = true;
  }

  public final void paint(Graphics g) {
    paintMap(g, cameraX, cameraY);
    drawScene(g);
    g.setClip(0, 0, 132, 176);
    // Anchor 20 is Graphics.TOP | LEFT; the bar sits below the 160-pixel play area.
    g.drawImage(statsImg, 0, 160, 20);
    drawMessage(g);
    recording = false;
  }

  /**
   * Recognises messages by reference against Main.strings entries, so callers must pass those
   * exact objects. A null message clears the lines but keeps the type. A string that matches no
   * case leaves the old lines in place but still resets the timer and the line index.
   */
  private void setMessage(int type, String message) {
    this.messageType = type;
    if (message == null) {
      this.messageLines = null;
      return;
    }
    messageTimer = 10;
    messageIndex = 0;
    // With screenId 2, the string at index 1 is shown before the text.
    if (message == Main.strings[8]) {
      if (GameCanvas2.screenId == 2) {
        this.messageLines = new String[] {Main.strings[1], Main.strings[8]};
        return;
      }
      this.messageLines = new String[] {Main.strings[8]};
      return;
    }
    if (message == Main.strings[9]) {
      int index = Main.strings[9].indexOf("\n");
      String[] lines = new String[2];
      lines[0] = Main.strings[9].substring(0, index);
      lines[1] = Main.strings[9].substring(index + 1, Main.strings[9].length());
      // The two-line goal text holds the placeholder %U on one line; that line is replaced by the
      // scoring side's string, chosen by lastTouch's flag 8.
      if (lines[0].equals("%U")) {
        lines[0] = Main.strings[57 + (lastTouch.hasFlag(8) ? homeTeam : awayTeam)];
      } else {
        lines[1] = Main.strings[57 + (lastTouch.hasFlag(8) ? homeTeam : awayTeam)];
      }
      if (GameCanvas2.screenId == 2) {
        this.messageLines = new String[] {Main.strings[1], lines[0], lines[1]};
        return;
      }
      this.messageLines = new String[] {lines[0], lines[1]};
      return;
    }
    if (message == Main.strings[10]) {
      this.messageLines = new String[] {Main.strings[57 + homeTeam], Main.strings[10],
          gameMode != 6 ? Main.strings[57 + awayTeam] : ""};
      return;
    }
    if (message == Main.strings[7]) {
      this.messageLines = new String[] {Main.strings[169 + sentOffIndex], Main.strings[7]};
      return;
    }
    // Period-end and match-end texts add a score line built by Main.format, with both scores
    // padded to three digits.
    if (message == Main.strings[5] || message == Main.strings[2]) {
      this.messageLines = new String[3];
      this.messageLines[0] = message;
      this.messageLines[1] = Main.strings[3];
      this.messageLines[2] = Main.format(4, new String[] {formatThreeDigits(homeScore),
          formatThreeDigits(awayScore)});
    }
  }

  /**
   * Draws only while bit 0x80 halts play. A type 2 banner shows one line at a time, moves to the
   * next line every 10 paints and wraps back to the first.
   */
  private void drawMessage(Graphics g) {
    if (!hasState(128)) {
      return;
    }
    if (this.messageType != -1) {
      if (this.messageType == 2 && this.messageLines != null) {
        g.setColor(2184530);
        if (largeScreen) {
          g.fillRect(0, 0, 132, 8);
          drawTextBig(g, this.messageLines[messageIndex], 66, 0, 17);
        } else {
          g.fillRect(0, 0, 132, GameView.lineHeight);
          g.setFont(GameView.font);
          g.setColor(16759552);
          g.drawString(this.messageLines[messageIndex], 66, 0, 17);
        }
        if (--messageTimer == 0) {
          messageTimer = 10;
          if (++messageIndex >= this.messageLines.length) {
            messageIndex = 0;
          }
        }
      } else {
        diamonds[this.messageType].drawAt(g, 0, 0);
        if (this.messageType == 2 && this.messageLines != null) {
          paintMessageLines(g);
        }
      }
    }
  }

  private void paintMessageLines(Graphics g) {
    if (largeScreen) {
      // Centres the lines vertically in the diamond image: with 3 lines and layoutY 64, y starts
      // at ((64 - 36) >> 1) + 2 = 16.
      int y = (this.layoutY - this.messageLines.length * 12 >> 1) + 2;
      for (int i = 0; i < this.messageLines.length; i++) {
        drawTextBig(g, this.messageLines[i], this.layoutX >> 1, y, 17);
        y += 12;
      }
    } else {
      g.setClip(0, 0, 132, 176);
      int y = this.layoutY - this.messageLines.length * GameView.rowHeightPadded >> 1;
      for (int i = 0; i < this.messageLines.length; i++) {
        g.setFont(GameView.font);
        g.setColor(16759552);
        g.drawString(this.messageLines[i], this.layoutX >> 1, y, 17);
        y += GameView.rowHeightPadded;
      }
    }
  }

  // bigFont holds the letters A-Z first, then the digits 0-9
  private void drawTextBig(Graphics g, String text, int x, int y, int anchor) {
    char[] ch = text.toCharArray();
    // Anchor bits follow Graphics: 8 right, 1 horizontal centre, 0x20 bottom, 2 vertical centre,
    // and every glyph is 8 pixels wide. Example: "GOAL" centred at 66 starts at 66 - (32 >> 1) =
    // 50.
    if ((anchor & 8) != 0) {
      x -= ch.length * 8;
    } else if ((anchor & 1) != 0) {
      x -= ch.length * 8 >> 1;
    }
    if ((anchor & 0x20) != 0) {
      y -= 8;
    } else if ((anchor & 2) != 0) {
      y -= 4;
    }
    for (int i = 0; i < ch.length; i++) {
      char c = ch[i];
      // Digits sit after the 26 letters: '0' is 48, and 48 - 22 = 26. Lowercase letters use the
      // uppercase glyphs, and any other character leaves an 8-pixel gap.
      if (c >= '0' && c <= '9') {
        this.bigFont[c - 22].drawAt(g, x, y);
      } else if (c >= 'A' && c <= 'Z') {
        this.bigFont[c - 65].drawAt(g, x, y);
      } else if (c >= 'a' && c <= 'z') {
        this.bigFont[c - 97].drawAt(g, x, y);
      }
      x += 8;
    }
  }

  /**
   * Draws the pickups below everything, then the sorted objects and the ball in an order that
   * keeps the depth right, then the selection icons. Each image drawn here is also recorded for
   * the replay.
   */
  private void drawScene(Graphics g) {
    recordCamera();
    if (launcherImage != 999) {
      // The launcher sits at screen-scale point (152, 280), shifted by the camera.
      int x = 152 - cameraX;
      int y = 280 - cameraY;
      launcherImages[launcherImage].drawAt(g, x, y);
      recordSprite(launcherImages, x, y, launcherImage);
    }
    topPowerUp.draw(g, cameraX, cameraY);
    bottomPowerUp.draw(g, cameraX, cameraY);
    boostPickup.draw(g, cameraX, cameraY);
    topLeftToken.draw(g, cameraX, cameraY);
    topRightToken.draw(g, cameraX, cameraY);
    bottomLeftToken.draw(g, cameraX, cameraY);
    bottomRightToken.draw(g, cameraX, cameraY);
    sortObjects();
    // With flag 2 on the carrier, the ball is drawn over the players only for facings 3-5 (the
    // downward ones) and under them otherwise; without flag 2 it is always drawn on top.
    if (!playStopped && ballCarrier != null) {
      if (ballCarrier.hasFlag(2)) {
        if (ballCarrier.facing >= 3 && ballCarrier.facing <= 5) {
          drawObjects(g);
          drawBall(g);
        } else {
          drawBall(g);
          drawObjects(g);
        }
      } else {
        drawObjects(g);
        drawBall(g);
      }
    } else if (ball.currentFrame <= 2) {
      if (ball.isMoving()) {
        drawObjects(g);
        drawBall(g);
      } else {
        drawBall(g);
        drawObjects(g);
      }
    } else {
      drawObjects(g);
      drawBall(g);
    }
    // Shown during play while key bit 4 is held. Home icons come from index 6 on and away icons
    // from 0. Icon 5 marks a selected player without the ball; otherwise the carrier's role picks
    // the icon.
    if (!hasState(128) && (GameCanvas2.keyState & 4) != 0) {
      int homeX = (homeSelected.posX >> 1) - cameraX - (icons[0].width >> 1);
      int homeY = (homeSelected.posY >> 1) + homeSelected.offsetY - 8 - icons[0].height - cameraY - 2;
      int homeIcon = homeSelected != ballCarrier ? 5 : homeSelected.role;
      icons[homeIcon + 6].drawAt(g, homeX, homeY);
      recordSprite(icons, homeX, homeY, homeIcon + 6);
      if (gameMode != 6) {
        int awayX = (awaySelected.posX >> 1) - cameraX - (icons[0].width >> 1);
        int awayY = (awaySelected.posY >> 1) + awaySelected.offsetY - 8 - icons[0].height - cameraY - 2;
        int awayIcon = awaySelected != ballCarrier ? 5 : awaySelected.role;
        icons[awayIcon].drawAt(g, awayX, awayY);
        recordSprite(icons, awayX, awayY, awayIcon);
      }
    }
  }

  /**
   * Flag 8 draws the frame 11 places further on for this call only, leaving currentFrame unchanged
   * afterwards.
   */
  private void drawBall(Graphics g) {
    if (ball.hasFlag(8)) {
      ball.currentFrame += 11;
      ball.draw(g, cameraX, cameraY);
      ball.currentFrame -= 11;
      return;
    }
    ball.draw(g, cameraX, cameraY);
  }

  private void drawObjects(Graphics g) {
    for (int i = 0; i < 20; i++) {
      objs[i].draw(g, cameraX, cameraY);
    }
  }

  /**
   * Bubble sort by posY until a pass makes no swap, so lower objects draw later and overlap higher
   * ones. Objects with flag 16 sort as if 16 units higher. Only a strict > swaps, so equal objects
   * keep their order.
   */
  private void sortObjects() {
    boolean change;
    do {
      change = false;
      for (int i = 0; i < 19; i++) {
        Sprite2 first = objs[i];
        Sprite2 second = objs[i + 1];
        int firstY = first.posY;
        if (first.hasFlag(16)) {
          firstY -= 16;
        }
        int secondY = second.posY;
        if (second.hasFlag(16)) {
          secondY -= 16;
        }
        if (firstY > secondY) {
          objs[i] = second;
          objs[i + 1] = first;
          change = true;
        } else {
          objs[i] = first;
          objs[i + 1] = second;
        }
      }
    } while (change);
  }

  /**
   * Runs in a fixed order each frame. Kickoff handling runs while play is halted. Ball physics,
   * targets, bumpers, posts, ball distances and selection run only while the ball lacks flag 0x80.
   * Medics, player distances, animations, the goal check and clamping always run, followed by the
   * carried ball, the camera and the clock.
   */
  private void updateGame() {
    if (hasState(128)) {
      waitForKickoff();
      updateKickoff();
    }
    if (!ball.hasFlag(128)) {
      ball.decelerate();
      checkTunnels();
      updateTunnel();
      wrapBall();
      updateTargets();
      checkCenterBumper();
      updatePosts();
      updateDistances();
      updateSelection();
    }
    updateMedics();
    computeInteractions();
    updateAnimations();
    checkGoal();
    clampObjects();
    Sprite2 tracked;
    // While play runs, the ball copies the carrier's position and speed. It is then shifted by the
    // carrier's frame offset from carryOffsets (the pair at index frame * 2) minus 8, and by 4
    // more in each axis while the ball shows frame 0.
    if (ballCarrier != null && !playStopped) {
      if (!hasState(128)) {
        ball.posX = ballCarrier.posX;
        ball.posY = ballCarrier.posY;
        ball.velocityX = ballCarrier.velocityX;
        ball.velocityY = ballCarrier.velocityY;
        int i = ballCarrier.currentFrame << 1;
        int correctX = ballCarrier.offsetX + carryOffsets[i] - 8;
        int correctY = ballCarrier.offsetY + carryOffsets[i + 1] - 8;
        if (ball.currentFrame == 0) {
          correctX -= 4;
          correctY -= 4;
        }
        ball.posX += correctX;
        ball.posY += correctY;
      }
      tracked = ballCarrier;
    } else {
      tracked = ball;
    }
    updateCamera(tracked);
    updateTimer();
  }

  /**
   * One clock tick per 25 updates. Each tick checks completed target rows, counts down time and
   * territory while play runs, expires the power-up and redraws the time. At zero the sides swap
   * and play halts; reaching period 2 shows the match-end text, and any other period shows the
   * period-end text.
   */
  private void updateTimer() {
    tickTime -= 40;
    if (tickTime > 0) {
      return;
    }
    tickTime = 1000;
    checkTargetsComplete();
    if (!hasState(128)) {
      timeLeft--;
      updateTerritory();
    }
    if (activePowerUp != -1 && --powerUpTimer == 0) {
      endPowerUp();
    }
    updateStatusBar(16);
    if (!hasState(128) && timeLeft == 0) {
      if (timeLeft == 0) {
        swapSides();
        period++;
        timeLeft = periodLength;
        stateFlags |= 0x80;
        if (period == 2) {
          // Saved so that waitForKickoff can tell a new key change apart from keys still held when
          // the match ended.
          savedKeyState = GameCanvas2.keyState;
          GameCanvas2.clearKeys();
          setMessage(2, Main.strings[5]);
          return;
        }
        setMessage(2, Main.strings[2]);
      }
    }
  }

  /**
   * Exchanges the area, anchor, home position and side of each home/away pair, so both teams turn
   * to play toward the other end. Target cells and goal sides swap with them, both target rows are
   * cleared, and the ball is frozen at the centre spot (320, 576).
   */
  private void swapSides() {
    for (int i = 9; i-- != 0;) {
      Sprite home = players[i];
      Sprite away = players[9 + i];
      int value = home.minX;
      home.minX = away.minX;
      away.minX = value;
      value = home.maxX;
      home.maxX = away.maxX;
      away.maxX = value;
      value = home.minY;
      home.minY = away.minY;
      away.minY = value;
      value = home.maxY;
      home.maxY = away.maxY;
      away.maxY = value;
      value = home.anchorX;
      home.anchorX = away.anchorX;
      away.anchorX = value;
      value = home.anchorY;
      home.anchorY = away.anchorY;
      away.anchorY = value;
      value = home.homeX;
      home.homeX = away.homeX;
      away.homeX = value;
      value = home.homeY;
      home.homeY = away.homeY;
      away.homeY = value;
      value = home.side;
      home.side = away.side;
      away.side = value;
    }
    updateCenters();
    int tile = this.homeTargetTile;
    this.homeTargetTile = awayTargetTile;
    awayTargetTile = tile;
    Integer goal = this.topGoal;
    this.topGoal = bottomGoal;
    bottomGoal = goal;
    resetHomeTargets();
    resetAwayTargets();
    ball.flags |= 0x80;
    ball.posX = 320;
    ball.posY = 576;
  }

  /**
   * Adds one second to the side whose half holds the ball: with players[0].side 0, the top half
   * (posY up to 576) counts for home. One second of possession goes to the carrier's team.
   */
  private void updateTerritory() {
    if (ball.posY > 576) {
      if (players[0].side == 0) {
        awayTerritory++;
      } else {
        homeTerritory++;
      }
    } else if (players[0].side == 0) {
      homeTerritory++;
    } else {
      awayTerritory++;
    }
    if (ballCarrier != null) {
      if (ballCarrier.hasFlag(8)) {
        homePossession++;
        return;
      }
      awayPossession++;
    }
  }

  /**
   * Runs while play is halted. It waits for the camera to settle at y 208 and for every player
   * without flag 0x80 to reach its home spot facing its side. Then it starts the launcher
   * sequence, with the ball held at the centre.
   */
  private void waitForKickoff() {
    if (hasState(32)) {
      return;
    }
    // A carrier with flag 1 is still in a restart animation, so kickoff waits. Otherwise the
    // kickoff message is set once, unless medic bit 8 is set, and any active power-up ends.
    if (ballCarrier != null) {
      if (ballCarrier.hasFlag(1)) {
        return;
      }
      if (messageLines == null) {
        if (!hasState(8)) {
          setMessage(2, Main.strings[10]);
        }
        endPowerUp();
      }
    }
    playStopped = true;
    if (cameraY == 208) {
      this.ball.flags |= 0x80;
      // After the final period, a key state that differs from the saved one by more than 20
      // switches to screenId 3. On that screen any key calls host.finishMatch(false).
      if (period == 2) {
        if (GameCanvas2.screenId == 3) {
          if (GameCanvas2.anyKeyPressed()) {
            host.finishMatch(false);
            return;
          }
        } else if (Math.abs(GameCanvas2.keyState - savedKeyState) > 20 && !hasState(8)) {
          GameCanvas2.clearKeys();
          GameCanvas2.screenId = 3;
        }
      }
      for (int i = 0; i < 18; i++) {
        Sprite player = players[i];
        if (!player.hasFlag(128)
            && (player.posX != player.homeX || player.posY != player.homeY || player.facing != player.side)) {
          return;
        }
      }
      // Launcher frame 0 starts here; updateAnimations steps it on, and updateKickoff releases the
      // ball at frame 19.
      launcherFrame = 0;
      launcherImage = launcherSequence[launcherFrame];
      playStopped = false;
      ballCarrier = null;
      stateFlags |= 0x20;
      this.ball.flags |= 0x80;
      this.ball.posX = 320;
      this.ball.posY = 576;
      this.ball.velocityY = 0;
      this.ball.velocityX = 0;
      stateFlags &= ~4;
      GameCanvas2.clearKeyAction();
    }
  }

  /**
   * Drives the kickoff launcher. At frame 19 the ball loses flag 0x80 and plays ballDropAnim. As
   * ball.tick advances, the ball uses the big images from tick 11 and the small ones again at tick
   * 21. At that point play resumes, the launcher is hidden and the keys are cleared. After the
   * last period, play stays halted.
   */
  private void updateKickoff() {
    if (!hasState(32)) {
      return;
    }
    if (launcherFrame < 19) {
      return;
    }
    if (launcherFrame == 19) {
      ball.flags &= ~0x80;
      ball.animation = ballDropAnim;
      ball.tick = 0;
    }
    if (ball.tick < 11) {
      return;
    }
    if (ball.tick == 11) {
      ball.frameImages = bigBalls;
      return;
    }
    if (ball.tick == 21) {
      ball.frameImages = balls;
      if (period != 2) {
        stateFlags &= ~0x80;
      }
      stateFlags &= ~0x20;
      GameCanvas2.clearKeys();
      launcherImage = 999;
    }
  }

  /**
   * A carried or tunnelling ball is not clamped, since its position is set elsewhere; ball frames
   * above 2 get the smaller margin.
   */
  private void clampObjects() {
    if (ballCarrier == null && !hasState(4)) {
      if (ball.currentFrame > 2) {
        ball.clampToBounds(24);
      } else {
        ball.clampToBounds(32);
      }
    }
    for (int i = 0; i < 18; i++) {
      players[i].clampToBounds(48);
    }
    followMedic.clampToBounds(48);
    leadMedic.clampToBounds(48);
  }

  /**
   * Fills a symmetric table of home/away distances: home i stores away j at j - 9, and away j
   * stores home i at i. Players with flag 64 are skipped and keep their old values.
   */
  private void computeInteractions() {
    if (hasState(128)) {
      return;
    }
    for (int i = 0; i < 9; i++) {
      Sprite home = players[i];
      if (!home.hasFlag(64)) {
        int awayIndex = 0;
        for (int j = 9; j < 18; j++, awayIndex++) {
          Sprite away = players[j];
          if (!away.hasFlag(64)) {
            short distance = (short) home.distanceTo(away.posX, away.posY);
            home.distances[awayIndex] = distance;
            away.distances[i] = distance;
          }
        }
      }
    }
  }

  /**
   * Distances are measured to the carrier when there is one, since the ball then moves with the
   * carrier.
   */
  private void updateDistances() {
    if (hasState(128)) {
      return;
    }
    int x;
    int y;
    if (ballCarrier != null) {
      x = ballCarrier.posX;
      y = ballCarrier.posY;
    } else {
      x = ball.posX;
      y = ball.posY;
    }
    for (int i = 0; i < 18; i++) {
      players[i].ballDistance = players[i].distanceTo(x, y);
      players[i].updateVisibility(cameraX, cameraY);
    }
  }

  /**
   * Each team's control moves to its player nearest the ball, but never away from a carrier it
   * already controls, and not while its switch delay runs. A switch starts a 10-frame delay unless
   * the team's stateFlags bit (1 for home, 2 for away) is set or the new player last touched the
   * ball.
   */
  private void updateSelection() {
    if (homeSwitchDelay > 0) {
      homeSwitchDelay--;
    }
    if (awaySwitchDelay > 0) {
      awaySwitchDelay--;
    }
    if (hasState(128)) {
      return;
    }
    Sprite oldHome = homeSelected;
    Sprite oldAway = awaySelected;
    if (homeSwitchDelay == 0 && (ballCarrier == null || ballCarrier != homeSelected)) {
      homeSelected = nearestPlayer(0);
    }
    if (awaySwitchDelay == 0 && (ballCarrier == null || ballCarrier != awaySelected)) {
      awaySelected = nearestPlayer(9);
    }
    if (homeSelected != oldHome) {
      if (!hasState(1) && homeSelected != lastTouch) {
        homeSwitchDelay = 10;
      }
      GameCanvas2.clearKeyAction();
      updateStatusBar(4);
    }
    if (awaySelected != oldAway) {
      if (!hasState(2) && awaySelected != lastTouch) {
        awaySwitchDelay = 10;
      }
      updateStatusBar(8);
    }
  }

  private Sprite nearestPlayer(int start) {
    int end = start + 9;
    int min = Integer.MAX_VALUE;
    Sprite nearest = null;
    for (int i = start; i < end; i++) {
      // Uses <=, so among equal distances the highest slot wins.
      if (players[i].ballDistance <= min) {
        min = players[i].ballDistance;
        nearest = players[i];
      }
    }
    return nearest;
  }

  private void updateAnimations() {
    for (int i = 0; i < 9; i++) {
      players[i].updateState();
      players[9 + i].updateState();
    }
    // The launcher advances one frame per update and then holds the last entry of
    // launcherSequence.
    if (launcherImage != 999) {
      if (launcherFrame < launcherSequence.length - 1) {
        launcherFrame++;
      }
      launcherImage = launcherSequence[launcherFrame];
    }
    // Bumper tiles form a 2 by 2 block at map cells 189-210 for the top bumper and 509-530 for the
    // bottom. Counts of 3 and 2 draw tiles 124-127, and the last count draws 120-123.
    if (centerFlash != 0) {
      int tile = Math.abs(centerFlash) == 1 ? 120 : 124;
      if (centerFlash > 0) {
        setMapTile(189, tile++);
        setMapTile(190, tile++);
        setMapTile(209, tile++);
        setMapTile(210, tile);
        centerFlash--;
      } else {
        setMapTile(509, tile++);
        setMapTile(510, tile++);
        setMapTile(529, tile++);
        setMapTile(530, tile);
        centerFlash++;
      }
    }
    updateScoreToken(topLeftToken);
    updateScoreToken(topRightToken);
    updateScoreToken(bottomLeftToken);
    updateScoreToken(bottomRightToken);
    updatePowerUp(topPowerUp);
    updatePowerUp(bottomPowerUp);
    updateBoost(boostPickup);
    ball.update();
    followMedic.update();
    leadMedic.update();
  }

  /**
   * Halves the world coordinates and tests them against the 132 by 160 view, edges included.
   */
  public final boolean isOnScreen(int posX, int posY) {
    int x = posX >> 1;
    int dy = (posY >> 1) - cameraY;
    if (dy >= 0 && dy <= 160) {
      int dx = x - cameraX;
      if (dx >= 0 && dx <= 132) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Only the low four direction bits are used.
   */
  public static int directionIndex(int bits) {
    return directionMap[bits & 0xf];
  }

  // bits: 1 up, 2 down, 4 left, 8 right
  public static int directionBetween(int posX1, int posY1, int posX2, int posY2) {
    // A diagonal needs the minor axis to exceed half of the major one. Example: w 10 and h 6 give
    // halfW 5 and halfH 3, so down (2) and right (8) combine to 10; w 10 and h 3 give right alone.
    int bits = 0;
    int w = posX2 - posX1;
    int h = posY2 - posY1;
    int halfW = Math.abs(w) >> 1;
    int halfH = Math.abs(h) >> 1;
    if (h > halfW) {
      bits = 2;
    } else if (h < -halfW) {
      bits = 1;
    }
    if (w > halfH) {
      bits |= 8;
    } else if (w < -halfH) {
      bits |= 4;
    }
    return bits;
  }

  /**
   * Treats an int as two 16-bit halves: 0x00030007 contains 3 and 7.
   */
  public static boolean containsPacked(int packed, int value) {
    if (value != (packed & 0xffff)) {
      if (value == (packed >> 16 & 0xffff)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Example: 0x00030007 becomes 0x00070003.
   */
  public static int swapPackedHalves(int packed) {
    return (packed & 0xffff) << 16 | packed >> 16 & 0xffff;
  }

  /**
   * Side passages at y 355-385 and 767-797 wrap a free ball across the pitch: below x 32 it
   * reappears at 608, and above 608 it reappears at 32. Its speed is renewed from the last
   * toucher's stats[3], and a straight vertical facing (0 or 4) also gets a fresh velocity.
   */
  private void wrapBall() {
    if (ballCarrier == null && ball.currentFrame <= 2) {
      if (ball.posY >= 355 && ball.posY <= 385 || ball.posY >= 767 && ball.posY <= 797) {
        if (ball.posX < 32) {
          ball.posX = 608;
        } else {
          if (ball.posX <= 608) {
            return;
          }
          ball.posX = 32;
        }
        setBallSpeed(lastTouch.stats[3]);
        if ((ball.facing & 3) == 0) {
          ball.velocityX = Sprite2.velocityTable[128 + (ball.facing << 1)];
          ball.velocityY = Sprite2.velocityTable[128 + (ball.facing << 1) + 1];
        }
      }
    }
  }

  /**
   * Example: speed 100 gives timer 50 and shotPower 25 + 12 + 6 = 43, about seven sixteenths of
   * the speed.
   */
  public final void setBallSpeed(int speed) {
    ball.timer = speed >> 1;
    shotPower = (speed >> 2) + (speed >> 3) + (speed >> 4);
  }

  /**
   * Resets both post tiles when the flash timer runs out. It checks the ball against the posts
   * only while the ball is free or its carrier is in mode 1, and only in ball frames 0-2.
   */
  private void updatePosts() {
    if (postFlashTimer != 0 && --postFlashTimer == 0) {
      setPostTile(540, false);
      setPostTile(179, false);
    }
    if (ballCarrier != null && ballCarrier.mode != 1) {
      return;
    }
    if (ball.currentFrame <= 2) {
      checkPost(540);
      checkPost(179);
    }
  }

  /**
   * Post 540 stands at (20, 880) and post 179 at (620, 272). Inside a 15-unit box the post
   * flashes. Unless the ball sits exactly on the centre, it also bounces away from the post, moves
   * to x 32 or 608 and gets flag 8.
   */
  private void checkPost(int tile) {
    int x;
    int y;
    if (tile == 540) {
      x = 20;
      y = 880;
    } else {
      x = 620;
      y = 272;
    }
    if (isOutsideRect(x, y, ball.posX, ball.posY, 15)) {
      return;
    }
    setPostTile(tile, true);
    int dir = directionBetween(x, y, ball.posX, ball.posY);
    if (dir != 0) {
      ball.posX = ball.posX <= 320 ? 32 : 608;
      ball.flags |= 8;
      ball.facing = directionIndex(dir);
      ball.velocityX = Sprite2.velocityTable[128 + (ball.facing << 1)];
      ball.velocityY = Sprite2.velocityTable[128 + (ball.facing << 1) + 1];
      ball.tick = 0;
      setBallSpeed(lastTouch.stats[3]);
    }
  }

  /**
   * Also restarts the 2-frame flash timer, including when the plain tile is restored.
   */
  private void setPostTile(int tile, boolean on) {
    if (tile == 540) {
      setMapTile(tile, on ? 70 : 68);
    } else {
      setMapTile(tile, on ? 71 : 69);
    }
    postFlashTimer = 2;
  }

  /**
   * Handles a free ball in frames 0-2 near the left wall (x below 64, y 576-640) or the right wall
   * (x above 576, y 512-576). When it is deep enough and facing straight up or down it enters a
   * tunnel; otherwise it bounces off the mouth.
   */
  private void checkTunnels() {
    if (ballCarrier == null && !hasState(4) && ball.currentFrame <= 2 && ball.posX >= 24 && ball.posX <= 616) {
      if (ball.posX < 64) {
        if (ball.posY > 640 || ball.posY < 576) {
          return;
        }
        // Facing 0 takes tunnelPathA and facing 4 takes tunnelPathB, and the right tunnel swaps
        // them. Bit 4 then hands the ball to updateTunnel.
        if (ball.posX >= 48 && (ball.facing == 0 || ball.facing == 4)) {
          stateFlags |= 4;
          tunnelPath = ball.facing == 0 ? tunnelPathA : tunnelPathB;
          ball.animation = ballTunnelAnim;
          ball.tick = 0;
          tunnelStep = 0;
          tunnelOriginX = 0;
          tunnelOriginY = 576;
          tunnelSide = 0;
          return;
        }
        // The previous position is estimated as two velocity steps back; whichever edge it crossed
        // decides whether the x or the y speed is reversed.
        int prevX = ball.posX - (ball.velocityX << 1);
        int prevY = ball.posY - (ball.velocityY << 1);
        if (prevX >= 64) {
          ball.velocityX = -ball.velocityX;
          ball.facing = Sprite2.mirrorDirection[ball.facing];
        }
        if (prevY < 576 || prevY > 640) {
          ball.velocityY = -ball.velocityY;
          ball.facing = Sprite2.oppositeDirection[ball.facing];
        }
      } else if (ball.posX > 576) {
        if (ball.posY > 576 || ball.posY < 512) {
          return;
        }
        if (ball.posX <= 592 && (ball.facing == 0 || ball.facing == 4)) {
          stateFlags |= 4;
          tunnelPath = ball.facing == 0 ? tunnelPathB : tunnelPathA;
          ball.animation = ballTunnelAnim;
          ball.tick = 0;
          tunnelStep = 0;
          tunnelOriginX = 640;
          tunnelOriginY = 512;
          tunnelSide = 1;
          return;
        }
        int prevX = ball.posX - (ball.velocityX << 1);
        int prevY = ball.posY - (ball.velocityY << 1);
        if (prevX <= 576) {
          ball.velocityX = -ball.velocityX;
          ball.facing = Sprite2.mirrorDirection[ball.facing];
        }
        if (prevY < 512 || prevY > 576) {
          ball.velocityY = -ball.velocityY;
          ball.facing = Sprite2.oppositeDirection[ball.facing];
        }
      }
    }
  }

  /**
   * Moves the tunnelled ball along (dx, dy) offsets from the tunnel origin, two shorts per step. A
   * (0, 0) pair ends the path, and the ball rolls out vertically at speed 8 with its old sign.
   */
  private void updateTunnel() {
    if (!hasState(4)) {
      return;
    }
    int dx = tunnelPath[tunnelStep];
    int dy = tunnelPath[tunnelStep + 1];
    if (dx == 0 && dy == 0) {
      setBallSpeed(lastTouch.stats[3]);
      stateFlags &= ~4;
      ball.animation = ballRollAnim;
      ball.tick = 0;
      ball.velocityY = ball.velocityY < 0 ? -8 : 8;
      return;
    }
    tunnelStep += 2;
    // The right tunnel mirrors the path: dx 10 and dy 5 from origin (640, 512) give (630, 571).
    if (tunnelSide == 1) {
      dx = -dx;
      dy = 64 - dy;
    }
    ball.posX = dx + tunnelOriginX;
    ball.posY = dy + tunnelOriginY;
    // Step 44 is reached after the 22nd point, so the multiplier changes once per pass.
    if (tunnelStep == 44) {
      adjustMultiplier();
    }
  }

  /**
   * The side that last touched the ball first lowers the other side's multiplier; only when that
   * is already 0 does its own multiplier rise, up to 2.
   */
  private void adjustMultiplier() {
    if (lastTouch.hasFlag(8)) {
      if (awayMultiplier != 0) {
        awayMultiplier--;
        setMultiplierTiles(2, awayMultiplier);
        return;
      }
      if (homeMultiplier < 2) {
        homeMultiplier++;
        setMultiplierTiles(1, homeMultiplier);
      }
    } else {
      if (homeMultiplier != 0) {
        homeMultiplier--;
        setMultiplierTiles(1, homeMultiplier);
        return;
      }
      if (awayMultiplier < 2) {
        awayMultiplier++;
        setMultiplierTiles(2, awayMultiplier);
      }
    }
  }

  /**
   * Side 1 writes map cells 360 and 359, and side 2 writes cells 380 and 339, with one tile pair
   * for each level 0, 1 or 2.
   */
  private void setMultiplierTiles(int side, int level) {
    if (side == 1) {
      if (level == 0) {
        setMapTile(360, 60);
        setMapTile(359, 67);
        return;
      }
      if (level == 1) {
        setMapTile(360, 80);
        setMapTile(359, 76);
        return;
      }
      setMapTile(360, 81);
      setMapTile(359, 77);
      return;
    }
    if (level == 0) {
      setMapTile(380, 62);
      setMapTile(339, 65);
      return;
    }
    if (level == 1) {
      setMapTile(380, 82);
      setMapTile(339, 78);
      return;
    }
    setMapTile(380, 83);
    setMapTile(339, 79);
  }

  /**
   * Checked once per clock tick. Home is handled first, so if both sides complete a row at once,
   * the away side is paid one tick later.
   */
  private void checkTargetsComplete() {
    if (homeTargets == 31) {
      resetHomeTargets();
      addScore(homeSide, 10);
      return;
    }
    if (awayTargets == 31) {
      resetAwayTargets();
      addScore(awaySide, 10);
    }
  }

  /**
   * Resets five cells in one map column (index + i * 20), using the tile set of the column's
   * current edge.
   */
  private void resetHomeTargets() {
    for (int i = 0; i < 5; i++) {
      setMapTile(homeTargetTile + i * 20, homeTargetTile == 240 ? 72 : 85);
    }
    homeTargets = 0;
  }

  private void resetAwayTargets() {
    for (int i = 0; i < 5; i++) {
      setMapTile(awayTargetTile + i * 20, awayTargetTile == 240 ? 74 : 87);
    }
    awayTargets = 0;
  }

  /**
   * A ball hitting the left column (x up to 32, y 384-543) or the right column (x from 608, y
   * 608-767) picks a 32-unit slot: y 450 on the left gives (450 - 384) >> 5 = 2. A side lighting
   * its own column scores 2, while hitting the other side's lit cell unlights it and costs that
   * side 2.
   */
  private void updateTargets() {
    if (ballCarrier != null && ballCarrier.mode != 1) {
      return;
    }
    int slot;
    int tile;
    if (ball.posX <= 32) {
      if (ball.posY < 384 || ball.posY >= 544) {
        return;
      }
      slot = ball.posY - 384 >> 5;
      tile = 240;
    } else {
      if (ball.posX < 608) {
        return;
      }
      if (ball.posY < 608 || ball.posY >= 768) {
        return;
      }
      slot = ball.posY - 608 >> 5;
      tile = 399;
    }
    if (lastTouch.hasFlag(8)) {
      if (tile == homeTargetTile) {
        if ((homeTargets & 1 << slot) == 0) {
          homeTargets |= 1 << slot;
          setMapTile(tile + slot * 20, ball.posX < 320 ? 73 : 84);
          addScore(homeSide, 2);
        }
      } else if ((awayTargets & 1 << slot) != 0) {
        awayTargets &= ~(1 << slot);
        setMapTile(tile + slot * 20, ball.posX < 320 ? 74 : 87);
        // This deduction bypasses addScore, so no multiplier or bonus applies.
        awayScore -= 2;
        updateStatusBar(2);
      }
    } else if (tile == awayTargetTile) {
      if ((awayTargets & 1 << slot) == 0) {
        awayTargets |= 1 << slot;
        setMapTile(tile + slot * 20, ball.posX < 320 ? 75 : 86);
        addScore(awaySide, 2);
      }
    } else if ((homeTargets & 1 << slot) != 0) {
      homeTargets &= ~(1 << slot);
      setMapTile(tile + slot * 20, ball.posX < 320 ? 72 : 85);
      homeScore -= 2;
      updateStatusBar(1);
    }
  }

  /**
   * Adds the points, plus 4 bonus points unless the ball has flag 0x80, and adds more for each
   * multiplier step. At multiplier 1, 10 points give 15 with bonus 8; at multiplier 2 they give 20
   * with bonus 12. Sides are matched by identity.
   */
  private void addScore(Integer side, int points) {
    int bonus = ball.hasFlag(128) ? 0 : 4;
    if (side == homeSide) {
      homeScore += points;
      homeBonusPoints += bonus;
      if (homeMultiplier == 1) {
        homeScore += points >> 1;
        homeBonusPoints += bonus;
      } else if (homeMultiplier == 2) {
        homeScore += points;
        homeBonusPoints += bonus;
      }
      updateStatusBar(1);
      return;
    }
    if (side == awaySide) {
      awayScore += points;
      awayBonusPoints += bonus;
      if (awayMultiplier == 1) {
        awayScore += points >> 1;
        awayBonusPoints += bonus;
      } else if (awayMultiplier == 2) {
        awayScore += points;
        awayBonusPoints += bonus;
      }
      updateStatusBar(2);
    }
  }

  /**
   * A free ball in frames 0-2 between x 272 and 368 scores when moving up past y 32 or down past y
   * 1120. The goal's Integer names the side credited. An own goal is credited to the other side
   * and switches lastTouch to the opposing selected player.
   */
  private void checkGoal() {
    if (ballCarrier == null && !hasState(128) && this.ball.currentFrame <= 2 && this.ball.posX >= 272
        && this.ball.posX <= 368) {
      Integer goal;
      if (this.ball.posY < 32 && this.ball.velocityY < 0) {
        goal = this.topGoal;
      } else {
        if (this.ball.posY <= 1120 || this.ball.velocityY <= 0) {
          return;
        }
        goal = bottomGoal;
      }
      if (isGoalBlocked(goal)) {
        return;
      }
      // Offers the replay screen unless bit 16 is set, or bit 1 is set while key 32 or 4096 is
      // held.
      if (!hasState(16) && (!hasState(1) || !GameCanvas2.isHeld(32) && !GameCanvas2.isHeld(4096))) {
        GameCanvas2.screenId = 2;
        // the replay offer answers the keys pressed from now on, not those pressed in play
        GameCanvas2.clearKeyAction();
      }
      if (lastTouch.hasFlag(8)) {
        if (homeSide != goal) {
          lastTouch = awaySelected;
          setMessage(2, Main.strings[8]);
          awayGoals++;
        } else {
          setMessage(2, Main.strings[9]);
          homeGoals++;
        }
      } else {
        if (awaySide != goal) {
          lastTouch = homeSelected;
          setMessage(2, Main.strings[8]);
          homeGoals++;
        } else {
          setMessage(2, Main.strings[9]);
          awayGoals++;
        }
      }
      this.ball.flags |= 0x80;
      addScore(goal, 10);
      this.ball.posX = 320;
      this.ball.posY = 576;
      this.ball.velocityY = 0;
      this.ball.velocityX = 0;
      // Without the replay offer the restart is arranged at once; otherwise startReplay arranges
      // it later.
      if (GameCanvas2.screenId != 2) {
        setupRestart(lastTouch);
        stateFlags |= 0x80;
      }
    }
  }

  /**
   * The kicker's team (flag 8 selects slots 0-8) goes into restart animations with flag 1,
   * skipping players with flag 16 or 0x80. The kicker faces away from its own side and takes the
   * ball if nobody holds it. If the kicker was skipped and nobody holds the ball, it still becomes
   * the carrier.
   */
  private void setupRestart(Sprite kicker) {
    int start = kicker.hasFlag(8) ? 0 : 9;
    int end = start + 9;
    for (int i = start; i < end; i++) {
      Sprite player = players[i];
      if (!player.hasFlag(16) && !player.hasFlag(128)) {
        player.flags |= 1;
        player.tick = 0;
        if (player != kicker) {
          // Keeps only bit 4 of the facing, turning each player straight up (0) or down (4).
          player.facing &= 4;
          player.setAnimation(Sprite.restartAnims, 0);
          player.mode = 0;
        } else {
          player.facing = player.side ^ 4;
          player.setAnimation(Sprite.restartKickAnims, 80);
          player.mode = 0;
          if (ballCarrier == null) {
            ballCarrier = player;
          }
        }
      }
    }
    if (ballCarrier == null) {
      ballCarrier = kicker;
    }
  }

  /**
   * Two bumpers stand at (320, 320) and (320, 832). A free ball within 16 units flashes the bumper
   * and, unless it sits dead centre, bounces away with fresh speed and gives 2 points to the last
   * toucher.
   */
  private void checkCenterBumper() {
    if (ballCarrier == null && ball.currentFrame <= 2) {
      if (Math.abs(ball.posX - 320) > 16) {
        return;
      }
      int y;
      if (Math.abs(ball.posY - 320) < 16) {
        y = 320;
      } else {
        if (Math.abs(ball.posY - 832) >= 16) {
          return;
        }
        y = 832;
      }
      if (ball.distanceTo(320, y) > 16) {
        return;
      }
      centerFlash = y == 320 ? 3 : -3;
      int dir = directionBetween(320, y, ball.posX, ball.posY);
      if (dir != 0) {
        ball.facing = directionIndex(dir);
        ball.velocityX = Sprite2.velocityTable[128 + (ball.facing << 1)];
        ball.velocityY = Sprite2.velocityTable[128 + (ball.facing << 1) + 1];
        ball.tick = 0;
        setBallSpeed(lastTouch.stats[3]);
        addScore(lastTouch.hasFlag(8) ? homeSide : awaySide, 2);
      }
    }
  }

  /**
   * A box test on both axes, so it covers a square with sides 2 * dist + 1 long.
   */
  public static boolean isOutsideRect(int centerX, int centerY, int posX, int posY, int dist) {
    if (Math.abs(centerX - posX) > dist) {
      return true;
    }
    if (Math.abs(centerY - posY) > dist) {
      return true;
    }
    return false;
  }

  /**
   * The token gets flag 0x80 and reappears after 32 to 63 frames.
   */
  private void respawnToken(Sprite2 token) {
    placeToken(token);
    token.flags |= 0x80;
    token.timer = (GameCanvas2.random.nextInt() & 0x1f) + 32;
  }

  /**
   * Positions lie on a 32-unit grid: x runs 80-304, plus 256 on the right (336-560), and y runs
   * 80-560, plus 512 at the bottom (592-1072).
   */
  private void placeToken(Sprite2 token) {
    int x = (GameCanvas2.random.nextInt() & 0xe0) + 64 + 16;
    if (token == topRightToken || token == bottomRightToken) {
      x += 256;
    }
    token.posX = x;
    int y = (GameCanvas2.random.nextInt() & 0x1e0) + 64 + 16;
    if (token == bottomLeftToken || token == bottomRightToken) {
      y += 512;
    }
    token.posY = y;
  }

  /**
   * A waiting token counts down and appears only while both sides are under their collection
   * limits; the home limit is ignored in mode 5. The home player is tested first, so when both
   * players are within 16 units the home side takes it. Cup tokens are worth 200 and others 100.
   */
  private void updateScoreToken(Sprite2 token) {
    if (!hasState(128)) {
      if (token.hasFlag(128)) {
        if (--token.timer != 0) {
          return;
        }
        if (homeCollected >= homeCollectLimit && gameMode != 5) {
          return;
        }
        if (awayCollected >= awayCollectLimit) {
          return;
        }
        token.flags &= ~0x80;
      }
      if (homeSelected.distanceToObject(token) <= 16) {
        if (gameMode == 2) {
          homeCollected += 200;
        } else {
          homeCollected += 100;
        }
        respawnToken(token);
      } else if (awaySelected.distanceToObject(token) <= 16) {
        if (gameMode == 2) {
          awayCollected += 200;
        } else {
          awayCollected += 100;
        }
        respawnToken(token);
      }
    }
    token.update();
  }

  /**
   * Waits 128 to 255 frames, since bit 7 is forced on. The type is 0 to 11: (value >> 8) % 11 can
   * be negative, and -1 + 1 gives 0 even after Math.abs. Outside mode 5, a type 1 is rerolled.
   */
  private void respawnPowerUp(Sprite2 box) {
    int value = GameCanvas2.random.nextInt();
    placePowerUp(box);
    box.flags |= 0x80;
    box.timer = (value | 0x80) & 0xff;
    int type = Math.abs((value >> 8) % 11 + 1);
    if (type == 1 && gameMode != 5) {
      type = (type + GameCanvas2.randomInt(10)) % 11 + 1;
    }
    box.currentFrame = type;
  }

  private void placePowerUp(Sprite2 box) {
    box.posX = (GameCanvas2.random.nextInt() & 0x1e0) + 64 + 16;
    box.posY = (GameCanvas2.random.nextInt() & 0x1e0) + 64 + 16 + (box == topPowerUp ? 0 : 512);
  }

  private void updatePowerUp(Sprite2 box) {
    if (hasState(128)) {
      return;
    }
    if (box.timer > 0) {
      box.timer--;
    }
    // Once the wait ends, the box appears and stays available until a selected player reaches it.
    if (box.timer == 0) {
      box.flags &= ~0x80;
      Sprite target = null;
      if (homeSelected.distanceToObject(box) <= 16) {
        target = homeSelected;
      } else if (awaySelected.distanceToObject(box) <= 16) {
        target = awaySelected;
      }
      if (target != null) {
        // Frames 2-5 change the stats of the target's opponents, the target's own team or both.
        // Frames 6 and 7 hand over the ball, 10 restores the target's stats and 11 knocks down
        // opponents. Frames 6, 7, 10 and 11 act at once without becoming the active power-up.
        switch (box.currentFrame) {
          case 0:
            startPowerUp(target, 0);
            break;
          case 1:
            startPowerUp(target, 1);
            break;
          case 2:
            startPowerUp(target, 2);
            setTeamEffect(target.hasFlag(8) ? 9 : 0, 100);
            break;
          case 3:
            startPowerUp(target, 3);
            setTeamEffect(target.hasFlag(8) ? 0 : 9, 250);
            break;
          case 4:
            startPowerUp(target, 4);
            setTeamEffect(0, 250);
            setTeamEffect(9, 250);
            break;
          case 5:
            startPowerUp(target, 5);
            applyTeamSpecial(target.hasFlag(8) ? 9 : 0);
            break;
          case 6:
            // Makes the target the carrier and ends any tunnel run.
            ballCarrier = target;
            ball.animation = ballRollAnim;
            ball.tick = 0;
            stateFlags &= ~4;
            break;
          case 7:
            giveBallToTeammate(target);
            break;
          case 8:
            startPowerUp(target, 8);
            break;
          case 9:
            startPowerUp(target, 9);
            break;
          case 10:
            target.resetStats();
            updateStatusBar(target.hasFlag(8) ? 4 : 8);
            break;
          case 11:
            tackleAll(target);
            break;
          default:
            break;
        }
        // Only a collected box respawns; an uncollected one stays where it is.
        respawnPowerUp(box);
      }
    }
  }

  /**
   * Undoes the team effects started for power-ups 2-5, using the owner's team to find which nine
   * players were affected. It then redraws the whole status bar, which removes the icon.
   */
  private void endPowerUp() {
    if (activePowerUp == -1) {
      return;
    }
    Sprite owner;
    if (powerUpOwner.hasFlag(8)) {
      owner = homeSelected;
    } else {
      owner = awaySelected;
    }
    switch (activePowerUp) {
      case 2:
        endTeamEffect(owner.hasFlag(8) ? 9 : 0);
        break;
      case 3:
        endTeamEffect(owner.hasFlag(8) ? 0 : 9);
        break;
      case 4:
        endTeamEffect(0);
        endTeamEffect(9);
        break;
      case 5:
        endTeamSpecial(owner.hasFlag(8) ? 9 : 0);
        break;
      default:
        break;
    }
    activePowerUp = -1;
    updateStatusBar(63);
  }

  /**
   * Ends any current power-up first, so effects never stack; the new one lasts six clock ticks.
   */
  private void startPowerUp(Sprite owner, int powerUp) {
    endPowerUp();
    powerUpTimer = 6;
    this.activePowerUp = powerUp;
    this.powerUpOwner = owner;
    updateStatusBar(32);
  }

  /**
   * Slot 8 or 17 receives the ball unless that player has flag 16.
   */
  private void giveBallToTeammate(Sprite player) {
    Sprite teammate = player.hasFlag(8) ? players[8] : players[17];
    if (!teammate.hasFlag(16)) {
      ballCarrier = teammate;
      ball.animation = ballRollAnim;
      ball.tick = 0;
      stateFlags &= ~4;
    }
  }

  /**
   * Every opponent that has neither flag 64 nor flag 16 and is not protected gets attacked. It
   * receives flags 1 and 16 and a knockdown animation (offset 48 when standing still), and loses
   * the ball if it had it.
   */
  private void tackleAll(Sprite player) {
    int start = player.hasFlag(8) ? 9 : 0;
    for (int i = start; i < start + 9; i++) {
      Sprite opponent = players[i];
      if (!opponent.hasFlag(64) && !opponent.isProtected() && !opponent.hasFlag(16)) {
        player.attackEnemy(opponent);
        opponent.tick = 0;
        opponent.flags |= 0x11;
        opponent.mode = 0;
        opponent.setAnimation(Sprite.knockdownAnims, 64 - (opponent.isMoving() ? 0 : 16));
        if (ballCarrier == opponent) {
          ballCarrier = null;
        }
      }
    }
  }

  /**
   * Power-up 8 shuts the bottom goal when its owner's side is 0 and the top goal otherwise,
   * compared by identity.
   */
  private boolean isGoalBlocked(Integer goal) {
    if (activePowerUp == 8) {
      if (powerUpOwner.side == 0) {
        if (goal == bottomGoal) {
          return true;
        }
        return false;
      }
      if (goal == topGoal) {
        return true;
      }
      return false;
    }
    return false;
  }

  private void setTeamEffect(int start, int value) {
    for (int i = start; i < start + 9; i++) {
      players[i].setEffectStats(value);
    }
  }

  private void endTeamEffect(int start) {
    for (int i = start; i < start + 9; i++) {
      players[i].endEffect();
    }
  }

  private void applyTeamSpecial(int start) {
    for (int i = start; i < start + 9; i++) {
      players[i].applySpecial();
    }
  }

  private void endTeamSpecial(int start) {
    for (int i = start; i < start + 9; i++) {
      players[i].endSpecial();
    }
  }

  /**
   * Returns the first pickup, in fixed priority order (power-ups, then the boost, then the
   * tokens), that targetIfVisible accepts for this player.
   */
  public final Sprite2 targetVisiblePickup(Sprite player) {
    if (topPowerUp.targetIfVisible(player)) {
      return topPowerUp;
    }
    if (bottomPowerUp.targetIfVisible(player)) {
      return bottomPowerUp;
    }
    if (boostPickup.targetIfVisible(player)) {
      return boostPickup;
    }
    if (topLeftToken.targetIfVisible(player)) {
      return topLeftToken;
    }
    if (topRightToken.targetIfVisible(player)) {
      return topRightToken;
    }
    if (bottomLeftToken.targetIfVisible(player)) {
      return bottomLeftToken;
    }
    if (bottomRightToken.targetIfVisible(player)) {
      return bottomRightToken;
    }
    return null;
  }

  /**
   * Picks one of eight stat boosts (frames 24-31, stat slot = frame - 24). It appears after 0 to
   * 255 frames and can be picked up twice before a new one spawns.
   */
  private void respawnBoost(Sprite2 pickup) {
    int value = GameCanvas2.random.nextInt();
    placeBoost(pickup);
    pickup.flags |= 0x80;
    pickup.timer = value & 0xff;
    boostStat = 24 + (value >> 8 & 7);
    pickup.currentFrame = boostStat;
    boostsLeft = 2;
  }

  /**
   * Anywhere on a 32-unit grid: x 80-560, y 80-1072.
   */
  private static void placeBoost(Sprite2 pickup) {
    pickup.posX = (GameCanvas2.random.nextInt() & 0x1e0) + 64 + 16;
    pickup.posY = (GameCanvas2.random.nextInt() & 0x3e0) + 64 + 16;
  }

  private void updateBoost(Sprite2 pickup) {
    if (boostStat != 0 && !hasState(128)) {
      if (pickup.timer > 0) {
        pickup.timer--;
      }
      if (pickup.timer == 0) {
        pickup.flags &= ~0x80;
        if (homeSelected.distanceToObject(pickup) <= 16) {
          applyBoost(homeSelected, pickup);
          return;
        }
        if (awaySelected.distanceToObject(pickup) <= 16) {
          applyBoost(awaySelected, pickup);
        }
      }
    }
  }

  /**
   * Sets the chosen stat to 250 and remembers the value to restore. A nonzero statBackups entry
   * means a team effect already holds the real value there. In that case the current effect value
   * and the backup are both saved, and the backup is set to 250 as well, so ending the effect
   * keeps the boost.
   */
  private void applyBoost(Sprite player, Sprite2 pickup) {
    pickup.flags |= 0x80;
    boostStat = 0;
    player.boostIndex = pickup.currentFrame;
    int stat = player.boostIndex - 24;
    if (player.statBackups[stat] == 0) {
      player.boostSaved = player.stats[stat];
    } else {
      player.boostEffectValue = player.stats[stat];
      player.boostSaved = player.statBackups[stat];
      player.statBackups[stat] = 250;
    }
    player.stats[stat] = 250;
    boostsLeft--;
  }

  /**
   * The pickup drops on the holder's 32-unit cell: posX 347 gives (347 & 0xfe0) + 16 = 336. The
   * stat is restored the same way applyBoost saved it, and after the second use a new boost spawns
   * elsewhere.
   */
  public final void dropBoost(Sprite player) {
    if (player.boostIndex == 0) {
      return;
    }
    boostPickup.flags &= ~0x80;
    boostPickup.posX = (player.posX & 0xfe0) + 16;
    boostPickup.posY = (player.posY & 0xfe0) + 16;
    boostStat = player.boostIndex;
    int stat = player.boostIndex - 24;
    if (player.statBackups[stat] == 0) {
      player.stats[stat] = (short) player.boostSaved;
    } else {
      player.stats[stat] = (short) player.boostEffectValue;
      player.statBackups[stat] = (short) player.boostSaved;
    }
    player.boostIndex = 0;
    player.boostSaved = 0;
    if (boostsLeft == 0) {
      respawnBoost(boostPickup);
    }
  }

  /**
   * Stops play for a sent-off player and starts the stretcher sequence. The player becomes
   * selected and is clamped into the pitch, the ball freezes at the player's spot, and the medics
   * enter from the wall on the far side. The other side scores 10. Ignored while the previous
   * sent-off player still has flag 1.
   */
  public final void sendOff(Sprite player) {
    if (sentOffPlayer != null && sentOffPlayer.hasFlag(1)) {
      return;
    }
    if (player.hasFlag(8)) {
      homeSelected = player;
    } else {
      awaySelected = player;
    }
    player.animation = Sprite.sentOffAnim;
    player.tick = 0;
    // Clears bits 0 and 16 of posX.
    player.posX &= ~0x10001;
    if (player.posX > 592) {
      player.posX = 592;
    } else if (player.posX < 48) {
      player.posX = 48;
    }
    if (player.posY < 48) {
      player.posY = 48;
    } else if (player.posY > 1104) {
      player.posY = 1104;
    }
    sentOffPlayer = player;
    playStopped = true;
    int start = sentOffPlayer.hasFlag(8) ? 0 : 9;
    for (int i = start; i < start + 9; i++) {
      if (sentOffPlayer == players[i]) {
        sentOffIndex = i - start;
        break;
      }
    }
    this.ball.flags |= 0x80;
    int x = player.posX;
    this.ball.posX = x;
    followOffsetX = x;
    leadTargetX = x;
    int y = player.posY;
    this.ball.posY = y;
    followTargetY = y;
    leadTargetY = y;
    medicPhase = 0;
    leadMedic.posY = followMedic.posY = player.posY;
    // A player right of centre is fetched from the left wall: the lead medic stops 32 units left
    // of the player and the follower 26 units right of it. A player on the other half gets the
    // mirror image.
    if (player.posX > 320) {
      leadMedic.posX = 48;
      followMedic.posX = 80;
      followOffsetX = 26;
      leadTargetX -= 32;
    } else {
      leadMedic.posX = 592;
      followMedic.posX = 560;
      followOffsetX = -26;
      leadTargetX += 32;
    }
    // The follower first lines up 32 units nearer the centre line, then joins the player's row in
    // medicsCarry.
    if (player.posY > 576) {
      followTargetY -= 32;
    } else {
      followTargetY += 32;
    }
    // 0x88 halts play (0x80) and marks the medic sequence (8).
    stateFlags |= 0x88;
    followMedic.flags &= ~0x80;
    leadMedic.flags &= ~0x80;
    addScore(player.hasFlag(8) ? awaySide : homeSide, 10);
    setMessage(1, null);
  }

  private void updateMedics() {
    if (followMedic.hasFlag(128)) {
      return;
    }
    switch (medicPhase) {
      case 0:
        medicsApproach();
        return;
      case 1:
        medicsPickUp();
        return;
      case 2:
        medicsCarry();
        return;
      case 3:
        medicsLeave();
        break;
      default:
        break;
    }
  }

  /**
   * Walks the lead medic to its target, turning the follower toward its spot or stopping it once
   * it is there. On arrival the lead's target moves to the player's row, 4 units further out, and
   * phase 1 starts in the same frame.
   */
  private void medicsApproach() {
    int dir = leadMedic.directionTo(leadTargetX, leadTargetY);
    if (dir != 0) {
      leadMedic.facing = directionIndex(dir);
      leadMedic.setAnimation(medicDirectionFrames, 32);
      leadMedic.tick = 0;
      int followDir = directionIndex(followMedic.directionTo(followOffsetX + sentOffPlayer.posX, followTargetY));
      if (followDir == -1) {
        followMedic.velocityY = 0;
        followMedic.velocityX = 0;
        return;
      }
      followMedic.facing = followDir;
      followMedic.setAnimation(medicDirectionFrames, 32);
      followMedic.tick = 0;
      return;
    }
    leadTargetY = sentOffPlayer.posY;
    if (sentOffPlayer.posX > 320) {
      followOffsetX = 26;
      leadTargetX += 4;
    } else {
      followOffsetX = -26;
      leadTargetX -= 4;
    }
    medicPhase++;
    medicsPickUp();
  }

  /**
   * On arrival, shows the carry message naming the player by sentOffIndex, and sets the lead medic
   * and the player moving at 2 units per step back toward the wall the medics came from.
   */
  private void medicsPickUp() {
    int dir = leadMedic.directionTo(leadTargetX, leadTargetY);
    if (dir != 0) {
      leadMedic.facing = directionIndex(dir);
      leadMedic.setAnimation(medicDirectionFrames, 32);
      int followDir = directionIndex(followMedic.directionTo(followOffsetX + sentOffPlayer.posX, followTargetY));
      if (followDir == -1) {
        followMedic.velocityY = 0;
        followMedic.velocityX = 0;
        return;
      }
      followMedic.facing = followDir;
      followMedic.setAnimation(medicDirectionFrames, 32);
      return;
    }
    setMessage(2, Main.strings[7]);
    leadMedic.velocityY = 0;
    followTargetY = leadTargetY;
    if (sentOffPlayer.posX > 320) {
      leadMedic.velocityX = sentOffPlayer.velocityX = -2;
      leadMedic.animation = medicFrame0;
      leadTargetX = 48;
    } else {
      leadMedic.velocityX = sentOffPlayer.velocityX = 2;
      leadMedic.animation = medicFrame4;
      leadTargetX = 592;
    }
    medicPhase++;
    medicsCarry();
  }

  /**
   * Waits for the follower to reach the player's row, then switches all three to carry animations.
   * The lead's walking frame decides which medic takes the low pose and which the high one.
   */
  private void medicsCarry() {
    int dir = followMedic.directionTo(followOffsetX + sentOffPlayer.posX, followTargetY);
    if (followTargetY != followMedic.posY) {
      followMedic.facing = Math.max(0, directionIndex(dir));
      followMedic.setAnimation(medicDirectionFrames, 32);
      return;
    }
    sentOffPlayer.animation = Sprite.carriedAnim;
    if (leadMedic.animation == medicFrame0) {
      leadMedic.animation = medicCarryLow;
      followMedic.animation = medicCarryHigh;
    } else {
      leadMedic.animation = medicCarryHigh;
      followMedic.animation = medicCarryLow;
    }
    medicPhase++;
    medicsLeave();
  }

  /**
   * The follower copies the lead's speed so the pair stays together. Once the follower leaves the
   * camera's 164-pixel window, the substitute enters from that same wall, walks to (320, 576), and
   * play resumes.
   */
  private void medicsLeave() {
    followMedic.velocityX = leadMedic.velocityX;
    followMedic.velocityY = leadMedic.velocityY;
    // Half of posX + 16 converts the follower to screen pixels for the comparison with the camera.
    int x = followMedic.posX + 16 >> 1;
    if (x >= cameraX && x - 164 <= cameraX) {
      return;
    }
    stateFlags &= ~8;
    // Must run before sentOffPlayer is cleared, since substitute reads its stats and slot.
    Sprite substitute = substitute();
    setMessage(2, Main.strings[10]);
    substitute.resetStats();
    if (substitute.hasFlag(8)) {
      homeSubstitutions++;
    } else {
      awaySubstitutions++;
    }
    substitute.timer = 25;
    substitute.targetX = 320;
    substitute.targetY = 576;
    substitute.flags &= ~1;
    // Starts 32 units below the centre line for side 0 and 32 above it otherwise.
    substitute.posX = sentOffPlayer.posX > 320 ? 592 : 48;
    substitute.posY = 576 + (sentOffPlayer.side == 0 ? 32 : -32);
    substitute.moveToTarget();
    updateStatusBar(substitute.hasFlag(8) ? 2 : 1);
    sentOffPlayer = null;
    playStopped = false;
    followMedic.flags |= 0x80;
    leadMedic.flags |= 0x80;
    ball.posX = 320;
    ball.posY = 576;
  }

  /**
   * Rounds the sent-off player's stats down to tens (87 becomes 80) and rotates the squad. Bench
   * row 9 takes the field slot, row 10 moves to 9, row 11 to 10, and the sent-off row goes last
   * with its rounded stats. The same Sprite is reused for the incoming player, with the new row's
   * stats as its baseStats.
   */
  private Sprite substitute() {
    int base = sentOffPlayer.hasFlag(8) ? 0 : 9;
    for (int i = 0; i < sentOffPlayer.stats.length; i++) {
      sentOffPlayer.stats[i] = (short) (sentOffPlayer.stats[i] / 10 * 10);
    }
    short[][] squad = sentOffPlayer.hasFlag(8) ? homeSquad : awaySquad;
    int length = squad[0].length;
    short[] saved = new short[length];
    System.arraycopy(squad[sentOffIndex], 0, saved, 0, length);
    System.arraycopy(squad[9], 0, squad[sentOffIndex], 0, length);
    System.arraycopy(squad[10], 0, squad[9], 0, length);
    System.arraycopy(squad[11], 0, squad[10], 0, length);
    System.arraycopy(saved, 0, squad[11], 0, length);
    System.arraycopy(sentOffPlayer.stats, 0, squad[11], 2, sentOffPlayer.stats.length);
    System.arraycopy(squad[sentOffIndex], 2, players[sentOffIndex + base].baseStats, 0,
        sentOffPlayer.stats.length);
    if (squad[sentOffIndex][0] < 12) {
      if (sentOffIndex < 3) {
        squad[sentOffIndex][1] = 1;
      } else if (sentOffIndex < 6) {
        squad[sentOffIndex][1] = 2;
      } else {
        squad[sentOffIndex][1] = 3;
      }
    }
    return players[sentOffIndex + base];
  }

  /**
   * Eases the camera toward the focus, keeping it centred in the 132 by 160 view. Each frame it
   * moves an eighth of the gap plus 1, at most 16 pixels, without overshooting. The limits are 320
   * - 132 = 188 and 576 - 160 = 416, the map size in pixels minus the view.
   */
  private void updateCamera(Sprite2 focus) {
    int targetX = (focus.posX >> 1) - 66;
    int x = this.cameraX;
    int step = cameraStep(targetX, x);
    if (period == 2 || step >= 1) {
      if (targetX < x) {
        x -= step;
        if (targetX > x) {
          x = targetX;
        }
        if (x < 0) {
          x = 0;
        }
      } else if (targetX > x) {
        x += step;
        if (targetX < x) {
          x = targetX;
        }
        if (x > 188) {
          x = 188;
        }
      }
    }
    this.cameraX = x;
    int targetY = (focus.posY >> 1) - 80;
    int y = cameraY;
    int stepY = cameraStep(targetY, y);
    if (targetY < y) {
      y -= stepY;
      if (targetY > y) {
        y = targetY;
      }
      if (y < 0) {
        y = 0;
      }
    } else if (targetY > y) {
      y += stepY;
      if (targetY < y) {
        y = targetY;
      }
      if (y > 416) {
        y = 416;
      }
    }
    cameraY = y;
  }

  /**
   * Example: a 40-pixel gap gives (40 >> 3) + 1 = 6; gaps of 120 or more move the full 16.
   */
  private static int cameraStep(int nextValue, int currentValue) {
    return Math.min((Math.abs(nextValue - currentValue) >> 3) + 1, 16);
  }

  // the map is 20 tiles wide and 36 tiles high
  private void loadMapData(String mapName) {
    ByteArrayInputStream bais = new ByteArrayInputStream(GameCanvas2.readResource(mapName));
    DataInputStream dis = new DataInputStream(bais);
    try {
      // Two header ints are skipped. The tiles follow column by column and are transposed into
      // row-major order. An exception leaves mapTiles partly filled, or unset if it occurs before
      // allocation.
      dis.readInt();
      dis.readInt();
      this.mapTiles = new byte[720];
      for (int col = 0; col < 20; col++) {
        for (int row = 0; row < 36; row++) {
          this.mapTiles[col + row * 20] = dis.readByte();
        }
      }
      dis.close();
    } catch (Exception ex) {
    }
  }

  private void paintMap(Graphics g, int x, int y) {
    g.setColor(6588569);
    g.fillRect(0, 0, 132, 160);
    // Example: x 94 gives first column 5, drawn at -14, then one column every 16 pixels while
    // under 132, so columns 5-14 are drawn.
    int firstCol = x / 16;
    int firstRow = y / 16;
    int startX = -(x % 16);
    int startY = -(y % 16);
    int row = firstRow;
    for (int drawY = startY; drawY < 160; drawY += 16) {
      int col = firstCol;
      for (int drawX = startX; drawX < 132; drawX += 16) {
        // tile 90 is left empty
        int tile = this.mapTiles[col + row * 20] & 0xff;
        if (tile != 90) {
          this.tileImages[tile].drawAt(g, drawX, drawY);
        }
        col++;
      }
      row++;
    }
  }

  private void setMapTile(int index, int tile) {
    this.mapTiles[index] = (byte) tile;
  }

  /**
   * True when any bit of the mask is set.
   */
  public static boolean hasState(int mask) {
    if ((stateFlags & mask) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Redraws parts of the off-screen status image by bit. 63 repaints the background first, 4 and 8
   * the energy bars, 32 the power-up icon beside its owner, 1 and 2 the scores and 16 the clock.
   * An energy bar is energy / 8 pixels wide inside a 16-pixel box.
   */
  private void updateStatusBar(int parts) {
    statsGraphics.setClip(0, 0, statusBarImage.width, statusBarImage.height);
    if (parts == 63) {
      statusBarImage.drawWhole(statsGraphics, 0, 0);
    }
    if ((parts & 4) != 0) {
      int energy = homeSelected != null ? homeSelected.energy >> 2 : 0;
      int width = energy >> 1;
      statsGraphics.setColor(0);
      statsGraphics.fillRect(36, 9, 16, 3);
      statsGraphics.setColor(2258892);
      statsGraphics.fillRect(36, 9, width, 3);
    }
    if ((parts & 8) != 0) {
      int energy = awaySelected != null ? awaySelected.energy >> 2 : 0;
      int width = energy >> 1;
      statsGraphics.setColor(0);
      statsGraphics.fillRect(80, 9, 16, 3);
      statsGraphics.setColor(13391155);
      statsGraphics.fillRect(80, 9, width, 3);
    }
    if ((parts & 0x20) != 0 && activePowerUp != -1) {
      if (powerUpOwner.hasFlag(8)) {
        tokenImages[activePowerUp].drawAt(statsGraphics, 27, 4);
      } else {
        tokenImages[activePowerUp].drawAt(statsGraphics, 98, 4);
      }
    }
    if ((parts & 1) != 0) {
      statsGraphics.setClip(0, 0, statusBarImage.width, statusBarImage.height);
      statsGraphics.setColor(0);
      statsGraphics.fillRect(7, 4, (fontWidth + 2) * 3, fontHeight);
      drawDigits(statsGraphics, formatThreeDigits(homeScore), 7, 4, 20);
    }
    if ((parts & 2) != 0) {
      statsGraphics.setClip(0, 0, statusBarImage.width, statusBarImage.height);
      statsGraphics.setColor(0);
      statsGraphics.fillRect(109, 4, (fontWidth + 2) * 3, fontHeight);
      drawDigits(statsGraphics, formatThreeDigits(awayScore), 109, 4, 20);
    }
    if ((parts & 0x10) != 0) {
      statsGraphics.setClip(0, 0, statusBarImage.width, statusBarImage.height);
      statsGraphics.setColor(0);
      statsGraphics.fillRect(61, 3, (fontWidth + 2) * 2 - 2, fontHeight);
      drawDigits(statsGraphics, formatTwoDigits(timeLeft), 61, 3, 20);
    }
  }

  /**
   * Pads values under 10 with one zero: 7 gives 07 and 100 gives 100.
   */
  private static String formatTwoDigits(int n) {
    StringBuffer buffer = new StringBuffer(2);
    if (n < 10) {
      buffer.append('0');
    }
    buffer.append(n);
    return buffer.toString();
  }

  /**
   * Example: 7 gives 007 and 42 gives 042. Any value under 10, negatives included, gets two zeros,
   * so -2 gives 00-2.
   */
  public static String formatThreeDigits(int n) {
    StringBuffer buffer = new StringBuffer(3);
    if (n < 10) {
      buffer.append('0');
      buffer.append('0');
    } else if (n < 100) {
      buffer.append('0');
    }
    buffer.append(n);
    return buffer.toString();
  }

  /**
   * Example: 42 gives 00042; values of 10000 and more are not padded.
   */
  public static String formatFiveDigits(int n) {
    StringBuffer buffer = new StringBuffer(5);
    if (n < 10000) {
      buffer.append('0');
    }
    if (n < 1000) {
      buffer.append('0');
    }
    if (n < 100) {
      buffer.append('0');
    }
    if (n < 10) {
      buffer.append('0');
    }
    buffer.append(n);
    return buffer.toString();
  }

  /**
   * Only anchor bit 8 is honoured. Each glyph cell is fontWidth + 2 wide, and characters other
   * than 0-9 leave an empty cell.
   */
  private void drawDigits(Graphics g, String s, int x, int y, int anchor) {
    char[] ch = s.toCharArray();
    if ((anchor & 8) != 0) {
      x -= ch.length * (fontWidth + 2);
    }
    for (int i = 0; i < ch.length; i++) {
      char c = ch[i];
      if (c > '/' && c < ':') {
        smallFont[c - 48].drawAt(g, x, y);
      }
      x += fontWidth + 2;
    }
  }

  /**
   * Arranges the restart and switches to the replay screen. When the home side scored outside
   * training and bit 1 is clear, it also packs the goal details with a copy of the ring buffer
   * into replayPacket and sets replayReady. stepReplay then positions the first frame.
   */
  public final void startReplay() {
    setupRestart(lastTouch);
    stateFlags |= 0x80;
    GameCanvas2.screenId = 1;
    replayDelay = 0;
    if (lastTouch.hasFlag(8) && gameMode != 6 && !hasState(1)) {
      short squadId = -1;
      short squadLine = -1;
      for (int i = 0; i < 9; i++) {
        if (lastTouch == players[i]) {
          squadId = homeSquad[i][0];
          squadLine = homeSquad[i][1];
          break;
        }
      }
      replayPacket[0] = 10485892;
      // Bits 8 and up hold the seconds played: period 1 with 30 left of 90 gives 60 + 90 = 150.
      // Shift binds looser than +, so the whole sum is shifted.
      replayPacket[1] = 2 | periodLength - timeLeft + periodLength * period << 8;
      // From the low byte up: squad id, line, home team and away team.
      replayPacket[2] = squadId | squadLine << 8 | homeTeam << 16 | awayTeam << 24;
      replayPacket[3] = 512;
      replayPacket[4] = replayRead | replayWrite << 16;
      System.arraycopy(replayBuffer, 0, replayPacket, 5, 512);
      replayReady = true;
    }
    GameCanvas2.clearKeys();
    stepReplay(false);
  }

  /**
   * Writes one camera record per painted frame, before that frame's sprite records.
   */
  private void recordCamera() {
    if (!hasState(128) && recording) {
      pushRecord((cameraX << 16) + cameraY | 0x80000000);
    }
  }

  // ring buffer of 512 records; a set top bit marks a camera record
  private void pushRecord(int value) {
    replayBuffer[replayWrite++] = value;
    if (replayWrite == 512) {
      replayWrite = 0;
    }
    // When the writer catches up with the reader, the oldest record is dropped, so at most 511
    // records can be read.
    if (replayRead == replayWrite && ++replayRead == 512) {
      replayRead = 0;
    }
  }

  // sprite record: y in bits 0-8, frame in 9-15, x in 16-24, image set in 25-30
  public final void recordSprite(TileImage[] images, int x, int y, int index) {
    if (!hasState(128) && recording) {
      int set = -1;
      if (images == homePlayerImages) {
        set = 0;
      } else if (images == awayPlayerImages) {
        set = 1;
      } else if (images == balls) {
        set = 2;
      } else if (images == bigBalls) {
        set = 3;
      } else if (images == tokenImages) {
        set = 4;
      } else if (images == launcherImages) {
        set = 5;
      } else if (images == icons) {
        set = 6;
      }
      // The 32 offset keeps sprites up to 32 pixels off the top or left edge inside the 9-bit
      // fields: x -5 is stored as 27. An image from no known set stores set 63, which the replay
      // does not draw.
      x += 32;
      y += 32;
      pushRecord((y & 0x1ff) + ((index & 0x7f) << 9) + ((x & 0x1ff) << 16) + ((set & 0x3f) << 25));
    }
  }

  /**
   * Moves one recorded frame forward on every second call. It finds the next camera record and
   * notes its position, skips the sprite records behind it up to the following camera record, then
   * steps back one so that replayEnd bounds the frame. When the buffer runs out, or finish is
   * true, it returns to screenId 0 and clears the message.
   */
  public final void stepReplay(boolean finish) {
    if (--replayDelay > 0 && !finish) {
      return;
    }
    replayDelay = 2;
    int next = replayRead + 1;
    if (next == 512) {
      next = 0;
    }
    if (next != replayWrite && !finish) {
      int record;
      do {
        record = readRecord();
        replayFrame = replayRead - 1;
        if (replayFrame < 0) {
          replayFrame = 511;
        }
      } while ((record & 0x80000000) == 0 && replayRead != replayWrite);
      if ((record & 0x80000000) != 0) {
        while ((readRecord() & 0x80000000) == 0 && replayRead != replayWrite) {
        }
      }
      if (--replayRead < 0) {
        replayRead = 511;
      }
      replayEnd = replayRead;
      return;
    }
    GameCanvas2.screenId = 0;
    setMessage(0, null);
  }

  private int readRecord() {
    int readPos = this.replayRead;
    if (++this.replayRead == 512) {
      this.replayRead = 0;
    }
    return replayBuffer[readPos];
  }

  public final void paintReplay(Graphics g) {
    int camera = replayBuffer[replayFrame];
    // Masking with 0x7fff drops the camera marker bit from x.
    cameraY = camera & 0xffff;
    cameraX = camera >> 16 & 0x7fff;
    paintMap(g, cameraX, cameraY);
    drawReplayRange(g, replayFrame + 1, replayEnd);
    g.setClip(0, 0, 132, 176);
    g.drawImage(statsImg, 0, 160, 20);
    drawMessage(g);
  }

  /**
   * Draws the records from the one after the camera record up to endPos, wrapping at 512.
   */
  private void drawReplayRange(Graphics g, int headPos, int endPos) {
    if (headPos == 512) {
      headPos = 0;
    }
    while (headPos != endPos) {
      int record = replayBuffer[headPos];
      int y = (record & 0x1ff) - 32;
      int index = record >> 9 & 0x7f;
      int x = (record >> 16 & 0x1ff) - 32;
      int set = record >> 25 & 0x3f;
      TileImage[] images = null;
      if (set == 0) {
        images = homePlayerImages;
      } else if (set == 1) {
        images = awayPlayerImages;
      } else if (set == 2) {
        images = balls;
      } else if (set == 3) {
        images = bigBalls;
      } else if (set == 4) {
        images = tokenImages;
      } else if (set == 5) {
        images = launcherImages;
      } else if (set == 6) {
        images = icons;
      }
      if (images != null) {
        images[index].drawAt(g, x, y);
      }
      if (++headPos == 512) {
        headPos = 0;
      }
    }
  }

  // recolours palette entry 13 of the PNG and rewrites the PLTE chunk CRC
  private static byte[] recolourPalette(byte[] data) {
    // Falls back to offset 37 when no PLTE is found. The chunk length is stored in the four bytes
    // before the type.
    int chunk = 37;
    for (int i = 0; i < data.length - 4; i++) {
      if (data[i] == 'P' && data[i + 1] == 'L' && data[i + 2] == 'T' && data[i + 3] == 'E') {
        chunk = i;
        break;
      }
    }
    chunk -= 4;
    int length = (data[chunk] & 0xff) << 24 | (data[chunk + 1] & 0xff) << 16 | (data[chunk + 2] & 0xff) << 8
        | data[chunk + 3] & 0xff;
    chunk += 4;
    // A PNG chunk CRC covers the chunk type and its data, so the type bytes are fed in first.
    int crc = -1;
    for (int i = 0; i < 4; i++) {
      crc = crc32Step(data[chunk + i], crc);
    }
    chunk += 4;
    int paletteStart = chunk;
    // Entry 13 starts 13 * 3 = 39 bytes into the palette data.
    int entry = chunk + 39;
    data[entry] = 34;
    data[entry + 1] = 119;
    data[entry + 2] = -52;
    // A palette length is a multiple of 3, so the data is read in triples.
    for (int i = chunk; i < chunk + length; i += 3) {
      crc = crc32Step(data[i], crc);
      crc = crc32Step(data[i + 1], crc);
      crc = crc32Step(data[i + 2], crc);
    }
    crc = ~crc;
    int paletteEnd = paletteStart + length;
    data[paletteEnd] = (byte) (crc >> 24);
    data[paletteEnd + 1] = (byte) (crc >> 16);
    data[paletteEnd + 2] = (byte) (crc >> 8);
    data[paletteEnd + 3] = (byte) crc;
    return data;
  }

  /**
   * One byte of the reflected CRC-32 with polynomial 0xEDB88320, as PNG uses; callers start at -1
   * and invert the result at the end.
   */
  private static int crc32Step(byte b, int crc) {
    int n = crc ^ b & 0xff;
    for (int i = 0; i < 8; i++) {
      if ((n & 1) != 0) {
        n = n >>> 1 ^ 0xedb88320;
      } else {
        n >>>= 1;
      }
    }
    return n;
  }

  /**
   * Clears the sprite references and the shared status image, so the next GameScreen builds them
   * anew.
   */
  public static void resetGlobals() {
    GameCanvas2.sleepFrames = 0;
    homeSelected = null;
    awaySelected = null;
    ballCarrier = null;
    lastTouch = null;
    statsImg = null;
    statsGraphics = null;
  }

  /**
   * The tables must be read in the file's exact order, and one table is read and dropped just to
   * keep the position. readShortTable returns null on its own errors, so a failed table is stored
   * as null and reading goes on; any other exception ends loading silently.
   */
  public static void loadData() {
    try {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameCanvas2.readResource("adata")));
      teamStats1 = readShortTable(dis);
      teamStats2 = readShortTable(dis);
      teamStats3 = readShortTable(dis);
      teamStats4 = readShortTable(dis);
      teamStats5 = readShortTable(dis);
      teamStats6 = readShortTable(dis);
      teamStats7 = readShortTable(dis);
      teamStats8 = readShortTable(dis);
      teamStats9 = readShortTable(dis);
      teamStats10 = readShortTable(dis);
      teamStats11 = readShortTable(dis);
      teamStats12 = readShortTable(dis);
      teamStats13 = readShortTable(dis);
      teamStats14 = readShortTable(dis);
      teamStats15 = readShortTable(dis);
      // Team 0 gets no entry because its squad comes from fillDefaultSquad.
      teamStats = new short[][] {null, teamStats1, teamStats2, teamStats3, teamStats4, teamStats5, teamStats6,
          teamStats7, teamStats8, teamStats9, teamStats10, teamStats11, teamStats12, teamStats13, teamStats14,
          teamStats15};
      pairingTable = readShortTable(dis);
      // One 180-value table, split into 18 rows of 10.
      short[] squads = readShortTable(dis);
      presetSquads = new short[18][10];
      for (int i = 0; i < 18; i++) {
        System.arraycopy(squads, i * 10, presetSquads[i], 0, 10);
      }
      launcherSequence = readShortTable(dis);
      carryOffsets = readShortTable(dis);
      ballLobAnim = readShortTable(dis);
      ballKickAnim = readShortTable(dis);
      ballJumpAnim = readShortTable(dis);
      ballRollAnim = readShortTable(dis);
      ballTunnelAnim = readShortTable(dis);
      ballDropAnim = readShortTable(dis);
      tunnelPathA = readShortTable(dis);
      tunnelPathB = readShortTable(dis);
      supportSlots = readShortTable(dis);
      wingerSlots = readShortTable(dis);
      Sprite2.velocityTable = readShortTable(dis);
      Sprite.frameOffsets = readShortTable(dis);
      Sprite.homeFrames = readShortTable(dis);
      Sprite.frameTable3 = readShortTable(dis);
      Sprite.frameTable4 = readShortTable(dis);
      Sprite.frameTable5 = readShortTable(dis);
      Sprite.awayFrames = readShortTable(dis);
      Sprite.frameTable7 = readShortTable(dis);
      Sprite.frameTable8 = readShortTable(dis);
      Sprite.frameTable9 = readShortTable(dis);
      Sprite.frameTable10 = readShortTable(dis);
      Sprite.frameTable11 = readShortTable(dis);
      Sprite.frameTable12 = readShortTable(dis);
      Sprite.frameTable13 = readShortTable(dis);
      Sprite.frameTable14 = readShortTable(dis);
      Sprite.frameTable15 = readShortTable(dis);
      Sprite.frameTable16 = readShortTable(dis);
      Sprite.frameTable17 = readShortTable(dis);
      Sprite.frameTable18 = readShortTable(dis);
      Sprite.frameTable19 = readShortTable(dis);
      Sprite.frameTable20 = readShortTable(dis);
      Sprite.frameTable21 = readShortTable(dis);
      Sprite.frameTable22 = readShortTable(dis);
      Sprite.frameTable23 = readShortTable(dis);
      Sprite.frameTable24 = readShortTable(dis);
      Sprite.frameTable25 = readShortTable(dis);
      Sprite.frameTable26 = readShortTable(dis);
      Sprite.frameTable27 = readShortTable(dis);
      Sprite.frameTable28 = readShortTable(dis);
      Sprite.frameTable29 = readShortTable(dis);
      Sprite.frameTable30 = readShortTable(dis);
      Sprite.frameTable31 = readShortTable(dis);
      Sprite.frameTable32 = readShortTable(dis);
      Sprite.frameTable33 = readShortTable(dis);
      Sprite.frameTable34 = readShortTable(dis);
      Sprite.frameTable35 = readShortTable(dis);
      Sprite.frameTable36 = readShortTable(dis);
      Sprite.frameTable37 = readShortTable(dis);
      Sprite.frameTable38 = readShortTable(dis);
      Sprite.frameTable39 = readShortTable(dis);
      Sprite.frameTable40 = readShortTable(dis);
      Sprite.frameTable41 = readShortTable(dis);
      Sprite.frameTable42 = readShortTable(dis);
      Sprite.frameTable43 = readShortTable(dis);
      Sprite.frameTable44 = readShortTable(dis);
      Sprite.frameTable45 = readShortTable(dis);
      Sprite.frameTable46 = readShortTable(dis);
      Sprite.frameTable47 = readShortTable(dis);
      Sprite.frameTable48 = readShortTable(dis);
      Sprite.frameTable49 = readShortTable(dis);
      Sprite.frameTable50 = readShortTable(dis);
      Sprite.frameTable51 = readShortTable(dis);
      Sprite.frameTable52 = readShortTable(dis);
      Sprite.frameTable53 = readShortTable(dis);
      Sprite.frameTable54 = readShortTable(dis);
      Sprite.frameTable55 = readShortTable(dis);
      Sprite.frameTable56 = readShortTable(dis);
      Sprite.frameTable57 = readShortTable(dis);
      Sprite.frameTable58 = readShortTable(dis);
      readShortTable(dis);
      Sprite.sentOffAnim = readShortTable(dis);
      Sprite.carriedAnim = readShortTable(dis);
      Sprite.frameTable62 = readShortTable(dis);
      Sprite.frameTable63 = readShortTable(dis);
      Sprite.frameTable64 = readShortTable(dis);
      Sprite.frameTable65 = readShortTable(dis);
      Sprite.frameTable66 = readShortTable(dis);
      Sprite.frameTable67 = readShortTable(dis);
      Sprite.frameTable68 = readShortTable(dis);
      Sprite.frameTable69 = readShortTable(dis);
      Sprite.homeKeeperFrames = readShortTable(dis);
      Sprite.frameTable71 = readShortTable(dis);
      Sprite.frameTable72 = readShortTable(dis);
      Sprite.awayKeeperFrames = readShortTable(dis);
      Sprite.frameTable74 = readShortTable(dis);
      Sprite.frameTable75 = readShortTable(dis);
      Sprite.frameTable76 = readShortTable(dis);
      Sprite.frameTable77 = readShortTable(dis);
      Sprite.initAnimationSets();
      dis.close();
    } catch (Exception ex) {
    }
  }

  // each table: length byte, format byte (0 unsigned byte, 5 signed byte, 10 short), then the values
  private static short[] readShortTable(DataInputStream dis) {
    // A table holds at most 255 values. Any other format code reads no bytes and leaves the values
    // at zero. Returns null if the stream fails.
    try {
      int length = dis.readUnsignedByte();
      int format = dis.readUnsignedByte();
      short[] data = new short[length];
      for (int i = 0; i < length; i++) {
        if (format == 0) {
          data[i] = (short) (dis.readByte() & 0xff);
        } else if (format == 5) {
          data[i] = dis.readByte();
        } else if (format == 10) {
          data[i] = dis.readShort();
        }
      }
      return data;
    } catch (Exception ex) {
      return null;
    }
  }
}
