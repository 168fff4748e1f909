/*
 * Runs the game's screens on one loop thread: every 40 ms run() steps the screen that screenId
 * names, drawing into an off-screen image that paint() copies to the display. Menu entries set up
 * a mode through GameScreen's statics. The competition modes then queue pages, such as a cup draw,
 * a preview, stats and tables, around each match. finishMatch, also reached by the pause menu's
 * quit, picks the next pages or the menu. Key events set bits that the loop reads once each
 * through wasPressed, and the options and the competition under way are kept in record store save0
 * between runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends GameView {
  public static Main midlet;
  public static final Random random = new Random();
  /**
   * Keys held now, as action bits; set by keyPressed and cleared by keyReleased and clearKeys.
   */
  public static int keyState;
  public static int awayKeyState;
  /**
   * Presses latched since last read; keyPressed and wasPressed touch it only under the class lock.
   */
  private static int keyPresses;
  public static int screenId;
  /**
   * While above 0, each loop pass steps a frame without showing it or waiting; once it runs out
   * the loop sets it to -1.
   */
  public static int sleepFrames;
  public boolean running = true;
  /**
   * Read at the start of a pass: it opens the pause menu only when a match screen (below 4) is
   * showing, and is dropped otherwise.
   */
  public static boolean pauseRequested;
  public static boolean paused;
  public static boolean musicResumePending;
  /**
   * -1 after startMatch, so the next showMenu starts track 0 again.
   */
  public static int loopingTrack = -1;
  public static boolean soundOn = true;
  public static boolean vibrationOn = true;
  public static boolean leftHanded;
  public static boolean autoKeeper;
  public static boolean cheatsOn;
  /**
   * True while the mode played is a saved competition; saveRecord writes record 2 only then.
   */
  private static boolean inCompetition;
  /**
   * Names and bytes of the pack last loaded share an index; both are null once closeResource runs.
   */
  private static String[] packNames;
  private static byte[][] packData;
  // screens beside GameScreen's 0 play, 1 replay, 2 replay offer and 3 after full time
  private static final int MENU = 4;
  private static final int PAUSE = 5;
  private static final int PAGES = 6;
  private static final int OPTIONS = 7;
  /**
   * Text indexes of the main menu; 17, the continue entry, is left out by showMenu when no
   * competition is saved.
   */
  private static final int[] menuEntries = {17, 11, 12, 13, 14, 15, 16, 18, 19};
  private static final int[] pauseEntries = {20, 21};
  private static final int[] optionEntries = {22, 23, 24, 25, 86};
  /**
   * Eight labels, so addPairs needs 18 strings from getGameStats.
   */
  private static final int[] statsLabels = {36, 37, 38, 39, 40, 73, 74, 75};
  /**
   * Bits added to the actions 256, 512, 1024 and 2048 by keyBits.
   */
  private static final int[] diagonals = {5, 9, 6, 10};
  /**
   * Seven labels, so addPairs needs 16 strings from getHomeAwayStats.
   */
  private static final int[] previewLabels = {76, 77, 78, 79, 80, 81, 82};
  private GameScreen game;
  private Image frame;
  private int[] entries;
  private int selected;
  /**
   * Screen the pause menu returns to.
   */
  private int resumeScreen;
  /**
   * Page texts queued for the page screen; pageCount is the next free slot. A championship finish
   * with result 5 queues stats, round results, two tables, the playoff notice, the outcome and a
   * preview: seven of the eight slots.
   */
  private String[] pages = new String[8];
  private int pageCount;
  private int pageIndex;
  /**
   * Whether leaving the last page starts a match or returns to the menu.
   */
  private boolean matchNext;
  private String[] lines;
  /**
   * First line drawn; up and down move it on the page screen.
   */
  private int topLine;

  /**
   * The pack at /res_0.bin is open only around GameScreen.loadData, and it is collected straight
   * after. The options are read before the menu draws its on and off words. showMenu sets screenId
   * before the loop thread starts, so the loop's first pass steps the menu.
   */
  public GameCanvas2(Main midlet) {
    GameCanvas2.midlet = midlet;
    Main.loadStrings("/strings.bin");
    loadResource("/res_0.bin");
    GameScreen.loadData();
    closeResource(true);
    loadRecord(0);
    // Both sizes must exceed the base layout: 176 by 208 counts as large, while 132 by 176 or 240
    // by 176 does not.
    GameScreen.largeScreen = getWidth() > 132 && getHeight() > 176;
    initialize();
    Display.getDisplay(midlet).setCurrent(this);
    showMenu();
    new Thread(this).start();
  }

  public void run() {
    // Built on the loop thread; paint skips the copy until it exists.
    frame = Image.createImage(getWidth(), getHeight());
    Graphics g = frame.getGraphics();
    while (running) {
      long start = System.currentTimeMillis();
      if (!paused) {
        // Retried each frame until GameView reports the music resumed.
        if (musicResumePending && GameView.resumeMusicIfDue()) {
          musicResumePending = false;
        }
        if (pauseRequested) {
          pauseRequested = false;
          // The flag is cleared first, so a request made while a menu or page shows is dropped.
          if (screenId < MENU) {
            openPause();
          }
        }
        step(g);
      }
      // the frames that run without waiting are not shown either
      if (sleepFrames > 0) {
        sleepFrames--;
        continue;
      }
      // Stays at -1 afterwards, so later passes show every frame.
      sleepFrames = -1;
      if (!paused) {
        // While paused, nothing is stepped and the display keeps the last frame drawn.
        flushGraphics();
      }
      // Paces frames to 40 ms: a step taking 15 ms sleeps 25, while one taking over 40 ms does not
      // sleep at all.
      long wait = 40 - (System.currentTimeMillis() - start);
      if (wait > 0) {
        try {
          Thread.sleep(wait);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  private void step(Graphics g) {
    switch (screenId) {
      case 0:
      case 3:
        // 192 is both soft-key bits, 64 and 128, so either soft key pauses play.
        if (wasPressed(192)) {
          openPause();
          return;
        }
        game.update();
        // game can be null after update, as finishMatch clears it; nothing is painted this frame
        // then.
        if (game != null) {
          game.paint(g);
        }
        return;
      case 1:
        game.stepReplay(false);
        game.paintReplay(g);
        return;
      case 2:
        // wasPressed(32) consumes fire first, so anyKeyPressed sees only the other keys, which
        // start the replay and also call stepReplay(true).
        if (wasPressed(32)) {
          game.startReplay();
        } else if (anyKeyPressed()) {
          game.startReplay();
          game.stepReplay(true);
        }
        game.paint(g);
        // The box is drawn only while the offer is still showing after this frame's keys.
        if (screenId == 2) {
          drawBox(g, new String[] {Main.strings[1], Main.strings[28]});
        }
        return;
      case PAUSE:
        int pauseChoice = chooseEntry();
        // 0, the second soft key, resumes as well.
        if (pauseChoice == 20 || pauseChoice == 0) {
          // Clearing the keys keeps the selecting press from reaching play.
          clearKeys();
          screenId = resumeScreen;
        } else if (pauseChoice == 21) {
          finishMatch(true);
          return;
        }
        drawMenu(g, 6);
        return;
      case OPTIONS:
        int option = chooseEntry();
        if (option == 22) {
          soundOn = !soundOn;
          if (soundOn) {
            GameView.playTrack(0, true);
          } else {
            GameView.stopMusic();
          }
        } else if (option == 23) {
          vibrationOn = !vibrationOn;
        } else if (option == 24) {
          leftHanded = !leftHanded;
        } else if (option == 25) {
          autoKeeper = !autoKeeper;
        } else if (option == 86 || option == 0) {
          saveRecord(0);
          showMenu();
          return;
        }
        drawMenu(g, 18);
        return;
      case PAGES:
        // Scrolling stops at the first and last line, so topLine stays within 0 to lines.length -
        // 1.
        if (wasPressed(1) && topLine > 0) {
          topLine--;
        }
        if (wasPressed(2) && topLine < lines.length - 1) {
          topLine++;
        }
        if (wasPressed(32 | 64)) {
          // Past the last page, matchNext decides between a match and the menu.
          if (++pageIndex < pageCount) {
            showPage(pages[pageIndex]);
          } else if (matchNext) {
            startMatch();
            return;
          } else {
            showMenu();
          }
        }
        drawPage(g);
        return;
      default:
        // choose may leave the menu, and on 19 it ends the app, so the menu is drawn only if it is
        // still showing.
        choose(chooseEntry());
        if (screenId == MENU) {
          drawMenu(g, 0);
        }
        return;
    }
  }

  private void choose(int entry) {
    // Record 2 restores GameScreen's state before the next match is prepared, and
    // beforeMatch(true) gives a cup its draw page.
    if (entry == 17) {
      readCompetition(0);
      GameScreen.prepareNextMatch();
      inCompetition = true;
      beforeMatch(true);
      return;
    }
    if (entry == 11) {
      GameScreen.initTraining();
    } else if (entry == 12) {
      GameScreen.initQuickMatch();
    } else if (entry == 13) {
      GameScreen.initLeague();
    } else if (entry == 14) {
      GameScreen.initCup();
    } else if (entry == 15 || entry == 16) {
      GameScreen.initChampionship(entry == 16);
    } else if (entry == 18) {
      openMenu(OPTIONS, optionEntries);
      return;
    } else if (entry == 19) {
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
      return;
    } else {
      return;
    }
    // Modes 0 to 2 have results; saving them before the first match is what makes the continue
    // entry appear.
    inCompetition = GameScreen.gameMode < 3;
    if (inCompetition) {
      saveRecord(0);
      beforeMatch(true);
      return;
    }
    startMatch();
  }

  // the entry chosen with 5 or the first soft key, 0 for the second soft key, -1 for none
  private int chooseEntry() {
    // The second soft key returns at once, leaving any other presses latched.
    if (wasPressed(128)) {
      return 0;
    }
    if (wasPressed(1)) {
      // Adding entries.length first keeps the index non-negative: with nine entries, up from 0
      // gives (0 + 8) % 9 = 8.
      selected = (selected + entries.length - 1) % entries.length;
    }
    if (wasPressed(2)) {
      selected = (selected + 1) % entries.length;
    }
    if (wasPressed(32 | 64)) {
      return entries[selected];
    }
    return -1;
  }

  private void openMenu(int screen, int[] list) {
    // Clearing keys stops the press that opened the menu from also moving or picking in it.
    clearKeys();
    entries = list;
    selected = 0;
    screenId = screen;
  }

  private void showMenu() {
    game = null;
    pageCount = 0;
    int[] list = menuEntries;
    // With record 2 empty or absent, the first entry, 17, is dropped, leaving eight entries, 11 to
    // 19.
    if (!hasRecord(0, 2)) {
      list = new int[menuEntries.length - 1];
      System.arraycopy(menuEntries, 1, list, 0, list.length);
    }
    openMenu(MENU, list);
    // Skipped when loopingTrack is already 0.
    if (loopingTrack != 0) {
      GameView.playTrack(0, true);
    }
  }

  private void openPause() {
    resumeScreen = screenId;
    openMenu(PAUSE, pauseEntries);
  }

  private void startMatch() {
    GameView.stopMusic();
    loopingTrack = -1;
    GameScreen.resetGlobals();
    // Kept so that finishMatch can tell whether the opponent changed.
    GameScreen.previousAwayTeam = GameScreen.awayTeam;
    screenId = 0;
    pageCount = 0;
    game = new GameScreen(this);
    clearKeys();
  }

  public void finishMatch(boolean quit) {
    // Clearing game makes step skip its paint for the rest of the frame.
    game = null;
    int mode = GameScreen.gameMode;
    if (quit || mode > 2) {
      // Quitting a competition reloads its saved state, so the match quit counts for nothing.
      if (quit && inCompetition) {
        readCompetition(0);
      }
      showMenu();
      return;
    }
    GameScreen.bankCollected();
    addPairs(GameScreen.getGameStats(), statsLabels);
    int result;
    if (mode == 0) {
      result = GameScreen.resultLeague();
    } else if (mode == 2) {
      result = GameScreen.resultCup();
    } else {
      result = GameScreen.resultChampionship();
      // Results 0 and 5 add the round's results and both group tables. 5 also adds the notice of
      // string 35 and takes the playoff's result instead.
      if (result == 0 || result == 5) {
        pages[pageCount++] = GameScreen.getRoundResults();
        addTable(GameScreen.rankingA, "1");
        addTable(GameScreen.rankingB, "2");
      }
      if (result == 5) {
        pages[pageCount++] = Main.strings[35];
        result = GameScreen.resultPlayoff();
      }
    }
    // Only a championship looks for its next opponent, after result 0 or 2.
    if (mode == 1 && (result == 0 || result == 2)) {
      GameScreen.findNextOpponent();
    }
    // Result 0 against a new opponent shows string 29; otherwise string 30 plus the result shows.
    // For example, result 2 gives 32, and result 0 against the same opponent gives 30.
    int outcome = result == 0 && GameScreen.awayTeam != GameScreen.previousAwayTeam ? 29 : 30 + result;
    pages[pageCount++] = Main.strings[outcome] + "\n\n" + Main.format(4, new String[] {
        GameScreen.formatThreeDigits(GameScreen.homeScore), GameScreen.formatThreeDigits(GameScreen.awayScore)});
    // Results 1 and 3 end the competition: record 2 is emptied so the continue entry hides, and
    // the pages lead back to the menu.
    if (result == 1 || result == 3) {
      inCompetition = false;
      try {
        storeRecord(0, 2, new byte[0]);
      } catch (Exception e) {
      }
      showPages(false);
      return;
    }
    saveRecord(0);
    // Only result 2 counts as a new round, which for a cup adds the draw.
    beforeMatch(result == 2);
  }

  // the cup draw before each round, the preview before each championship match
  private void beforeMatch(boolean newRound) {
    if (GameScreen.gameMode == 2 && newRound) {
      pages[pageCount++] = GameScreen.getCupDraw();
    } else if (GameScreen.gameMode == 1) {
      addPairs(GameScreen.getHomeAwayStats(), previewLabels);
    }
    showPages(true);
  }

  private void addPairs(String[] list, int[] labels) {
    StringBuffer buffer = new StringBuffer();
    // First name, string 10 and second name take three lines, then each label gets a blank line,
    // itself and its two values three spaces apart; list needs 2 + 2 × labels.length strings.
    buffer.append(list[0]).append('\n').append(Main.strings[10]).append('\n').append(list[1]).append('\n');
    for (int i = 0; i < labels.length; i++) {
      buffer.append('\n').append(Main.strings[labels[i]]).append('\n');
      buffer.append(list[2 + 2 * i]).append("   ").append(list[3 + 2 * i]);
    }
    pages[pageCount++] = buffer.toString();
  }

  private void addTable(int[] ranking, String group) {
    String[] rows = GameScreen.getLeagueTableRows(ranking);
    StringBuffer buffer = new StringBuffer(Main.format(103, new String[] {group}));
    buffer.append('\n').append(Main.strings[83]);
    // each team: its name and trend, then won, drawn, lost, then goals for, against and points
    for (int i = 0; i < rows.length; i += 8) {
      buffer.append("\n\n").append(rows[i]).append(' ').append(rows[i + 7]);
      // j of 1 and 4 starts a new line, so fields 1 to 3 share one line and 4 to 6 the next; rows
      // must hold eight strings per team.
      for (int j = 1; j < 7; j++) {
        buffer.append(j % 3 == 1 ? '\n' : ' ').append(rows[i + j]);
      }
    }
    pages[pageCount++] = buffer.toString();
  }

  private void showPages(boolean match) {
    matchNext = match;
    pageIndex = 0;
    // With no pages queued the match starts at once, whatever match says.
    if (pageCount == 0) {
      startMatch();
      return;
    }
    showPage(pages[0]);
  }

  private void showPage(String text) {
    int count = 1;
    // Lines count as newlines plus one: "a\n\nb" gives three, "a", "" and "b", and a trailing
    // newline gives an empty last line.
    for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1)) {
      count++;
    }
    lines = new String[count];
    int start = 0;
    for (int i = 0; i < count; i++) {
      int end = text.indexOf('\n', start);
      if (end == -1) {
        end = text.length();
      }
      lines[i] = text.substring(start, end);
      start = end + 1;
    }
    topLine = 0;
    // Keys are cleared so the press that ended the last screen does not turn this page.
    clearKeys();
    screenId = PAGES;
  }

  private void clearScreen(Graphics g) {
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setFont(GameView.font);
    g.setColor(16759552);
  }

  private void drawPage(Graphics g) {
    clearScreen(g);
    int y = 2;
    // Coordinates follow a fixed 132 by 176 layout: lines are centred on x 66 with anchor 17
    // (HCENTER | TOP), and drawing stops once y reaches 176.
    for (int i = topLine; i < lines.length && y < 176; i++) {
      g.drawString(lines[i], 66, y, 17);
      y += GameView.rowHeightPadded;
    }
  }

  private void drawMenu(Graphics g, int title) {
    clearScreen(g);
    g.drawString(Main.strings[title], 66, 8, 17);
    // The shift applies after the subtraction, which centres the list in 176 pixels: nine rows of
    // 16 would start at (176 - 144) >> 1 = 16.
    int y = 176 - entries.length * GameView.rowHeightPadded >> 1;
    for (int i = 0; i < entries.length; i++) {
      String text = Main.strings[entries[i]];
      // Only the first four option entries get an on or off word, in the order of optionEntries;
      // the fifth, 86, is plain.
      if (screenId == OPTIONS && i < 4) {
        boolean on = i == 0 ? soundOn : i == 1 ? vibrationOn : i == 2 ? leftHanded : autoKeeper;
        text = text + " " + Main.strings[on ? 26 : 27];
      }
      if (i == selected) {
        g.setColor(2184530);
        g.fillRect(0, y, 132, GameView.lineHeight);
      }
      g.setColor(i == selected ? 16777215 : 16759552);
      g.drawString(text, 66, y, 17);
      y += GameView.rowHeightPadded;
    }
  }

  private static void drawBox(Graphics g, String[] text) {
    int height = text.length * GameView.rowHeightPadded + 4;
    // Centred on y 80 with 2 pixels above the first line: two rows of 16 give a box 36 high
    // starting at y 62.
    int y = 80 - (height >> 1);
    g.setClip(0, 0, 132, 176);
    g.setColor(2184530);
    g.fillRect(8, y, 116, height);
    g.setFont(GameView.font);
    g.setColor(16759552);
    for (int i = 0; i < text.length; i++) {
      g.drawString(text[i], 66, y + 2 + i * GameView.rowHeightPadded, 17);
    }
  }

  // flushGraphics repaints through paint(), which GameView leaves empty: show the last frame drawn
  public void paint(Graphics g) {
    if (frame != null) {
      // Anchor 20 is TOP | LEFT.
      g.drawImage(frame, 0, 0, 20);
    }
  }

  protected void keyPressed(int keyCode) {
    int action = keyBits(keyToAction(keyCode));
    keyState |= action;
    // wasPressed is static synchronized and so locks this same class object; a press can't be lost
    // between its read and its clear on the loop thread.
    synchronized (GameCanvas2.class) {
      keyPresses |= action;
    }
  }

  protected void keyReleased(int keyCode) {
    // Clears the same bits the press set, including a diagonal's two direction bits and fire's
    // 4096; latched presses stay until read.
    keyState &= ~keyBits(keyToAction(keyCode));
  }

  // 1, 3, 7 and 9 move diagonally: their bits carry the two directions too; fire held by the player
  // carries 4096, which the computer leaves alone when it plays the home side and writes bit 32
  private static int keyBits(int action) {
    for (int i = 0; i < 4; i++) {
      // For example, 1024 becomes 1030: the key itself, down (2) and bit 4.
      if (action == 256 << i) {
        return action | diagonals[i];
      }
    }
    return action == 32 ? 32 | 4096 : action;
  }

  public static boolean isHeld(int keys) {
    return (keyState & keys) != 0;
  }

  // true once for each press of one of the keys since it was last asked or cleared
  public static synchronized boolean wasPressed(int keys) {
    // Any of several bits counts, and all of them are cleared, so wasPressed(32 | 64) consumes
    // both.
    boolean pressed = (keyPresses & keys) != 0;
    keyPresses &= ~keys;
    return pressed;
  }

  public static boolean anyKeyPressed() {
    // -1 has every bit set, so this reports and consumes every latched press.
    return wasPressed(-1);
  }

  public static void clearKeys() {
    keyState = 0;
    keyPresses = 0;
  }

  public static void clearKeyAction() {
    // Unlike clearKeys, this leaves held keys in keyState.
    keyPresses = 0;
  }

  public static int randomInt(int n) {
    return random.nextInt(n);
  }

  // the rating of a squad's line: the mean of the eight stats of the three rows from start
  public static int getTeamRating(int start, short[][] squad) {
    // Columns 2 to 9 of three rows give 24 values, and the integer division truncates: a sum of
    // 1199 rates 49.
    int sum = 0;
    for (int i = start; i < start + 3; i++) {
      for (int j = 2; j < 10; j++) {
        sum += squad[i][j];
      }
    }
    return sum / 24;
  }

  // the pack: an int count, then for each entry its UTF name, an int length and the bytes
  public static void loadResource(String path) {
    try {
      InputStream is = midlet.getClass().getResourceAsStream(path);
      DataInputStream dis = new DataInputStream(is);
      int count = dis.readInt();
      // Each load replaces the previous pack.
      packNames = new String[count];
      packData = new byte[count][];
      for (int i = 0; i < count; i++) {
        packNames[i] = dis.readUTF();
        packData[i] = new byte[dis.readInt()];
        dis.readFully(packData[i]);
      }
      dis.close();
    } catch (Exception e) {
    }
  }

  public static byte[] readResource(String name) {
    // Linear search by exact name; null when the pack is closed or the name is absent.
    for (int i = 0; packNames != null && i < packNames.length; i++) {
      if (packNames[i].equals(name)) {
        return packData[i];
      }
    }
    return null;
  }

  public static void closeResource(boolean collect) {
    // Drops the pack's bytes so they can be collected; collect asks for a collection at once.
    packNames = null;
    packData = null;
    if (collect) {
      System.gc();
    }
  }

  // record 1 of store "save<slot>" holds the options, record 2 the competition under way (empty when none)
  public static void saveRecord(int slot) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The four options go in the order loadRecord reads them.
      out.writeBoolean(soundOn);
      out.writeBoolean(vibrationOn);
      out.writeBoolean(leftHanded);
      out.writeBoolean(autoKeeper);
      storeRecord(slot, 1, bytes.toByteArray());
      bytes.reset();
      // Outside a competition, record 2 keeps what it held; finishMatch empties it itself.
      if (!inCompetition) {
        return;
      }
      // Sixteen values, in the order readCompetition assigns values[0] to values[15].
      int[] values = {GameScreen.gameMode, GameScreen.stateFlags, GameScreen.round, GameScreen.stage,
          GameScreen.homeTeam, GameScreen.awayTeam, GameScreen.previousAwayTeam, GameScreen.homeBank,
          GameScreen.awayBank, GameScreen.homeTotal, GameScreen.awayTotal, GameScreen.minCollect,
          GameScreen.maxCollect, GameScreen.homeCollectLimit, GameScreen.awayCollectLimit, GameScreen.kickoffSide};
      writeInts(out, values);
      writeInts(out, GameScreen.groupA);
      writeInts(out, GameScreen.groupB);
      writeInts(out, GameScreen.leagueTable);
      // Home and away squads are interleaved cell by cell over 12 rows of 10, 240 shorts in all.
      for (int i = 0; i < 12; i++) {
        for (int j = 0; j < 10; j++) {
          out.writeShort(GameScreen.homeSquad[i][j]);
          out.writeShort(GameScreen.awaySquad[i][j]);
        }
      }
      storeRecord(slot, 2, bytes.toByteArray());
    } catch (Exception e) {
    }
  }

  private static void loadRecord(int slot) {
    try {
      // A new store has no record 1, so the stream is empty and the first read throws, keeping the
      // defaults.
      DataInputStream in = openRecord(slot, 1);
      soundOn = in.readBoolean();
      vibrationOn = in.readBoolean();
      leftHanded = in.readBoolean();
      autoKeeper = in.readBoolean();
    } catch (Exception e) {
    }
  }

  private static void readCompetition(int slot) {
    try {
      DataInputStream in = openRecord(slot, 2);
      // Reads must mirror saveRecord's order exactly; the first failure ends reading, with fields
      // set so far kept.
      int[] values = readInts(in);
      GameScreen.gameMode = values[0];
      GameScreen.stateFlags = values[1];
      GameScreen.round = values[2];
      GameScreen.stage = values[3];
      GameScreen.homeTeam = values[4];
      GameScreen.awayTeam = values[5];
      GameScreen.previousAwayTeam = values[6];
      GameScreen.homeBank = values[7];
      GameScreen.awayBank = values[8];
      GameScreen.homeTotal = values[9];
      GameScreen.awayTotal = values[10];
      GameScreen.minCollect = values[11];
      GameScreen.maxCollect = values[12];
      GameScreen.homeCollectLimit = values[13];
      GameScreen.awayCollectLimit = values[14];
      GameScreen.kickoffSide = values[15];
      GameScreen.groupA = readInts(in);
      GameScreen.groupB = readInts(in);
      GameScreen.leagueTable = readInts(in);
      // New arrays, so the restored squads share no storage with the ones in use before.
      GameScreen.homeSquad = new short[12][10];
      GameScreen.awaySquad = new short[12][10];
      for (int i = 0; i < 12; i++) {
        for (int j = 0; j < 10; j++) {
          GameScreen.homeSquad[i][j] = in.readShort();
          GameScreen.awaySquad[i][j] = in.readShort();
        }
      }
    } catch (Exception e) {
    }
  }

  private static void writeInts(DataOutputStream out, int[] values) throws Exception {
    // A length of -1 marks null: {3, 4} is written as 2, 3, 4, and null as -1 alone.
    out.writeInt(values == null ? -1 : values.length);
    for (int i = 0; values != null && i < values.length; i++) {
      out.writeInt(values[i]);
    }
  }

  private static int[] readInts(DataInputStream in) throws Exception {
    int length = in.readInt();
    // Any negative length gives back null.
    if (length < 0) {
      return null;
    }
    int[] values = new int[length];
    for (int i = 0; i < length; i++) {
      values[i] = in.readInt();
    }
    return values;
  }

  private static void storeRecord(int slot, int id, byte[] data) throws Exception {
    RecordStore store = RecordStore.openRecordStore("save" + slot, true);
    try {
      // Record IDs start at 1 and are handed out in order, so empty records are added until id
      // exists: in a new store, id 2 adds records 1 and 2 before setting 2.
      while (store.getNextRecordID() <= id) {
        store.addRecord(null, 0, 0);
      }
      store.setRecord(id, data, 0, data.length);
    } finally {
      // Closed even when the write fails.
      store.closeRecordStore();
    }
  }

  private static DataInputStream openRecord(int slot, int id) throws Exception {
    RecordStore store = RecordStore.openRecordStore("save" + slot, true);
    // A missing record, or one without data, for which getRecord returns null, reads as an empty
    // stream.
    byte[] data = store.getNextRecordID() > id ? store.getRecord(id) : null;
    store.closeRecordStore();
    return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
  }

  private static boolean hasRecord(int slot, int id) {
    try {
      // Only a record with bytes counts, so the empty array finishMatch stores reads as absent.
      return openRecord(slot, id).available() > 0;
    } catch (Exception e) {
      return false;
    }
  }
}
