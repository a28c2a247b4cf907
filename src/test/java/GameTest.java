/*
 * Runs the whole game without a window inside MicroEmulator and checks menus, saved games, high
 * scores, movement, combat, items and level changes through key presses and direct changes to the
 * game's static state. One setup for the class builds an emulator context with a no-window display
 * and an in-memory record store. Before each test the stores are emptied, each test starts a fresh
 * Game, and afterwards the canvas loop is stopped. Every change to game state goes through
 * onEventThread, which queues a Runnable with callSerially and blocks until it has run, so the
 * change lands between two frames, while waitFor polls a condition for up to 10 seconds. The
 * helpers play and continueAt walk the menus to a running level and clear its enemies, and add and
 * moveTo place sprites.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs Game and GameCanvas inside MicroEmulator without a window. The game loop runs on the
 * display's event thread as in the emulator; the tests queue their keys and changes on that same
 * thread, between two frames.
 */
public class GameTest{
    private static MemoryRecordStoreManager rms;
    //the emulator's default phone, whose select key sends a negative code
    private static Device phone;
    private Game game;
    /**
     * Set by start from the display's current screen once startApp has shown it.
     */
    private GameCanvas canvas;
    
    /**
     * Runs once for the class. The anonymous context hands the emulator its display, input method,
     * font manager and resources, and the resources come from the test class path. The emulator
     * runs on keys20.xml, while device.xml is only kept in phone, to be swapped in for a single
     * key press.
     */
    @BeforeClass
    public static void startEmulator() throws Exception{
        EmulatorContext ctx = new EmulatorContext(){
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent(){ return dc; }
            public InputMethod getDeviceInputMethod(){ return im; }
            public DeviceDisplay getDeviceDisplay(){ return dd; }
            public FontManager getDeviceFontManager(){ return fm; }
            public InputStream getResourceAsStream(String name){ return GameTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url){ return false; }
        };
        Common emulator = new Common(ctx);
        // The stores live in memory, so nothing a test saves is written to disk.
        emulator.setRecordStoreManager(rms = new MemoryRecordStoreManager());
        phone = DeviceImpl.create(ctx, GameTest.class.getClassLoader(), "org/microemu/device/default/device.xml", J2SEDevice.class);
        emulator.setDevice(DeviceImpl.create(ctx, GameTest.class.getClassLoader(), "org/microemu/device/default/keys20.xml", J2SEDevice.class));
    }
    
    @Before
    public void clearStores(){
        // Continue and the high-score table start from nothing, and tests that need a save write
        // one themselves.
        rms.deleteStores();
    }
    
    //stops the loop of this test's game, so that the next test's game runs alone
    @After
    public void stopGame() throws Exception{
        // running is static, so the reflective set passes null as the target. Clearing it ends the
        // loop that keeps queueing frames on this game's display.
        Field running = GameCanvas.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, false);
        // An exited MIDlet's display serves no more events.
        if(MIDletBridge.getMIDletContext(game) != null){
            // Two round trips through the event queue let any frame already queued run first and
            // see running false, before the next test starts its own game.
            onEventThread(() -> {});
            onEventThread(() -> {});
        }
        // The settings test switches these statics off, so they are put back for the tests that
        // follow.
        Resources.musicOn = Resources.soundOn = true;
    }
    
    private void start() throws Exception{
        // Drops the MIDlet context this thread kept from an earlier test, before a new Game is
        // made and set as the current MIDlet.
        MIDletBridge.setThreadMIDletContext(null);
        game = new Game();
        MIDletBridge.setCurrentMIDlet(game);
        game.startApp();
        // The cast fails if anything but a GameCanvas is current, and the assignment keeps the
        // canvas for the tests.
        waitFor(() -> (canvas = (GameCanvas)game.display.getCurrent()) != null);
    }
    
    //starts the game and cuts the intro short once its resources are loaded
    private void startToMenu() throws Exception{
        start();
        // introTick above 1 is taken as the sign that the intro has started. Setting it to 72
        // skips the rest, and 72 is also the lowest value the intro test expects once the menu
        // shows.
        waitFor(() -> canvas.introTick > 1);
        onEventThread(() -> canvas.introTick = 72);
        waitFor(() -> canvas.state == canvas.STATE_MENU);
    }
    
    private void onEventThread(Runnable r) throws Exception{
        CountDownLatch done = new CountDownLatch(1);
        // The latch counts down only after r has run on the event thread, so the caller sees its
        // effects. If r throws, the countdown is skipped and the test fails as stuck after 10
        // seconds.
        game.display.callSerially(() -> { r.run(); done.countDown(); });
        assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
    }
    
    private void waitFor(Callable<Boolean> condition) throws Exception{
        // The deadline is checked after each false result, with a 5 ms sleep between polls, so a
        // condition that never holds fails with "timed out" after about 10 seconds.
        for(long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(5))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }
    
    private void keys(int... codes) throws Exception{
        // Press and release share one event-thread task, so no frame ever sees the key held. This
        // suits menu choices and single shots, while hold keeps a key down across frames.
        for(int k : codes) onEventThread(() -> { canvas.keyPressed(k); canvas.keyReleased(k); });
    }
    
    //the arrow keys of the emulator's phone
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 20;
    
    /**
     * The key stays down across as many frames as until needs, which is how the tests walk and
     * jump.
     */
    private void hold(int key, Callable<Boolean> until) throws Exception{
        onEventThread(() -> canvas.keyPressed(key));
        waitFor(until);
        onEventThread(() -> canvas.keyReleased(key));
    }
    
    //Play from the main menu, with the level's enemies taken out unless a test puts its own in
    private Player play() throws Exception{
        startToMenu();
        // The main menu has seven entries starting at index 0. Down then Fire picks the second
        // entry, which starts a new game.
        keys(DOWN, FIRE);
        waitFor(() -> canvas.state == canvas.STATE_PLAYING);
        // The Vector is emptied on the event thread, so it never changes in the middle of a frame.
        onEventThread(() -> Level.enemies.removeAllElements());
        return GameCanvas.player;
    }
    
    //Continue from the main menu after a game was saved at the given level
    private Player continueAt(int level, int collected) throws Exception{
        startToMenu();
        Player player = GameCanvas.player;
        // collected is set before the save because saveGame writes Player.collected next to the
        // level, lives, score, health and power level. The checked exception is rethrown unchecked
        // because a Runnable cannot throw it.
        onEventThread(() -> {
            Player.collected = (byte)collected;
            try{
                Resources.saveGame(player, (byte)level);
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        });
        // The cursor starts on the first main-menu entry, and Fire there continues from the saved
        // level.
        keys(FIRE);
        waitFor(() -> canvas.state == canvas.STATE_PLAYING);
        assertEquals(level, GameCanvas.level);
        onEventThread(() -> Level.enemies.removeAllElements());
        return player;
    }
    
    private void moveTo(Sprite s, int x, int y) throws Exception{
        // updateHitBox must follow, or hitX and hitY would stay at the old place, since the hit
        // box is kept in world coordinates derived from its offsets.
        onEventThread(() -> {
            s.x = x;
            s.y = y;
            s.updateHitBox();
        });
    }
    
    private Sprite add(java.util.Vector list, int type, int image, int x, int y, int size, int health, int damage, int points, int param, int speed) throws Exception{
        // One size serves as both width and height. The constructor takes its image from
        // Resources.images, so the sprite sheets must already be loaded, as they are while a level
        // plays, or the sprite gets no image.
        Sprite s = new Sprite((byte)type, (byte)image, x, y, (byte)size, (byte)size, (byte)health, (byte)damage, (short)points, (short)param, (short)speed);
        s.visible = true;
        onEventThread(() -> list.addElement(s));
        return s;
    }
    
    private boolean messageOpen() throws Exception{
        // messageActive is private, so it is read by reflection, and the read happens off the
        // event thread.
        Field open = GameCanvas.class.getDeclaredField("messageActive");
        open.setAccessible(true);
        return open.getBoolean(canvas);
    }
    
    @Test
    public void startShowsTheIntroThenTheMainMenu() throws Exception{
        start();
        // Right after startApp the canvas is still in the intro.
        assertEquals(canvas.STATE_INTRO, canvas.state);
        // Being hidden during the intro does not cut it short.
        onEventThread(() -> canvas.hideNotify());
        waitFor(() -> canvas.state == canvas.STATE_MENU);
        assertSame(canvas.MAIN_MENU, canvas.currentMenu);
        assertTrue(canvas.introTick >= 72);
        // Id 0 is the first line of /strings.txt, so this checks that the texts were read.
        assertEquals("Play", Resources.getString((short)0));
    }
    
    @Test
    public void exitDestroysTheMidlet() throws Exception{
        startToMenu();
        // Up wraps from the first entry to the last, and Fire there destroys the MIDlet. The
        // emulator then keeps no context for it, so the @After step skips its event-thread round
        // trips.
        keys(UP, FIRE);
        assertNull(MIDletBridge.getMIDletContext(game));
    }
    
    @Test
    public void theInGameMenuResumesAndOpensWhenTheCanvasIsHidden() throws Exception{
        play();
        // Key code 21 opens the in-game menu, and Fire on its first entry resumes play.
        keys(21);
        assertEquals(canvas.STATE_MENU, canvas.state);
        assertSame(canvas.FULL_MENU, canvas.currentMenu);
        keys(FIRE);
        assertEquals(canvas.STATE_PLAYING, canvas.state);
        // Hiding the canvas during play opens the menu, so the game does not run on unseen.
        onEventThread(() -> canvas.hideNotify());
        assertEquals(canvas.STATE_MENU, canvas.state);
    }
    
    @Test
    public void theMenuWrapsAroundAtBothEnds() throws Exception{
        startToMenu();
        keys(UP);
        // The cursor sits 62 pixels down at entry 0 and moves 20 pixels per entry, so entry 6, the
        // last of seven, is at 62 + 120 = 182.
        assertEquals(6, canvas.menuIndex);
        assertEquals(62 + 6 * 20, canvas.cursorY);
        keys(DOWN);
        assertEquals(0, canvas.menuIndex);
        assertEquals(62, canvas.cursorY);
    }
    
    @Test
    public void helpPagesItsTextAndFireReturnsToTheMenu() throws Exception{
        startToMenu();
        keys(DOWN, DOWN, FIRE);
        assertEquals(canvas.STATE_MESSAGE, canvas.state);
        // Help is the third entry and shows text 25, one page at a time.
        assertEquals(Resources.getString((short)25), canvas.message);
        keys(DOWN);
        assertEquals(1, canvas.textPage);
        // Paging past the end stays on the last page.
        keys(DOWN, DOWN, DOWN, DOWN);
        // Four more Downs from page 1 leave the text on page 2, its last page.
        waitFor(() -> canvas.textPage == 2);
        keys(UP);
        assertEquals(1, canvas.textPage);
        keys(FIRE);
        assertEquals(canvas.STATE_MENU, canvas.state);
    }
    
    @Test
    public void creditsShowTheirThreeTexts() throws Exception{
        startToMenu();
        keys(DOWN, DOWN, DOWN, FIRE);
        assertEquals(canvas.STATE_MESSAGE, canvas.state);
        // The three credit texts are joined by line breaks into one message.
        assertEquals("A platform game\nfor MIDP 2.0 phones\nCode:\nthe developers\nArt and sound: placeholders", canvas.message);
    }
    
    @Test
    public void settingsFlipMusicAndSoundAndBackReturnsToTheMenuItCameFrom() throws Exception{
        startToMenu();
        // Two Ups from the first entry reach the sixth, which opens the toggle menu. Its first
        // entry flips music and its second flips sound, and a second Fire turns sound back on.
        keys(UP, UP, FIRE);
        assertSame(canvas.TOGGLE_MENU, canvas.currentMenu);
        keys(FIRE);
        assertFalse(Resources.musicOn);
        keys(DOWN, FIRE);
        assertFalse(Resources.soundOn);
        keys(FIRE);
        assertTrue(Resources.soundOn);
        // The third toggle entry, Back, returns to the main menu because the settings were opened
        // from there.
        keys(DOWN, FIRE);
        assertSame(canvas.MAIN_MENU, canvas.currentMenu);
        // From the in-game menu, Back leads to the menu with Resume.
        keys(DOWN, FIRE);
        waitFor(() -> canvas.state == canvas.STATE_PLAYING);
        // During play, key 22 opens the in-game menu. Up, Up, Fire opens the settings from it, and
        // Up, Fire wraps to Back, which returns to the in-game menu.
        keys(22, UP, UP, FIRE, UP, FIRE);
        assertSame(canvas.FULL_MENU, canvas.currentMenu);
    }
    
    @Test
    public void highScoresShowTheTable() throws Exception{
        startToMenu();
        Resources.saveHighScore(40, "BOB  ");
        // The names are padded to five characters, and getHighScores adds one space before the
        // score, so "ANN  " with 70 gives "ANN   70". The higher score comes first even though it
        // was saved second.
        Resources.saveHighScore(70, "ANN  ");
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(canvas.STATE_SCORES, canvas.state);
        assertEquals("ANN   70\nBOB   40", canvas.message);
        assertEquals("1.\n2.", canvas.subtitle);
    }
    
    @Test
    public void continueResumesTheSavedLevelWithItsScoreAndLives() throws Exception{
        startToMenu();
        // Score and lives are saved at level 3 and then reset to new-game values, so the asserts
        // show that Continue read them back from the store.
        Player.score = 120;
        Player.lives = 2;
        Resources.saveGame(GameCanvas.player, (byte)3);
        Player.score = 0;
        Player.lives = 3;
        keys(FIRE);
        waitFor(() -> canvas.state == canvas.STATE_PLAYING);
        assertEquals(3, GameCanvas.level);
        assertEquals(120, Player.score);
        assertEquals(2, Player.lives);
    }
    
    @Test
    public void aRankingScoreAsksForANameThatStaysInTheTableAfterARestart() throws Exception{
        play();
        onEventThread(() -> {
            // Set on the event thread, lives 0 ends the game at the next frame. A score of 300
            // ranks in the empty table, so name entry opens.
            Player.score = 300;
            Player.lives = 0;
        });
        waitFor(() -> canvas.state == canvas.STATE_NAME_ENTRY);
        // The first letter goes from A to B, the second from _ to A.
        keys(UP, RIGHT, UP, FIRE);
        assertEquals(canvas.STATE_SCORES, canvas.state);
        // The five-character name ends in spaces after BA, and one more space comes before the
        // score.
        assertEquals("BA    300", canvas.message);
        // A new Game reads the table back from the scores store, which survives the restart
        // because clearStores runs only before each test.
        stopGame();
        startToMenu();
        assertEquals("BA    300", Resources.getHighScores());
    }
    
    @Test
    public void aScoreThatDoesNotRankGoesStraightToTheTable() throws Exception{
        play();
        // Ten entries of 1000 fill the table, so highScoreRank(5) finds no place and returns -1,
        // and name entry is skipped.
        for(int i = 0; i < 10; i++) Resources.saveHighScore(1000, "ANN  ");
        onEventThread(() -> {
            Player.score = 5;
            Player.lives = 0;
        });
        waitFor(() -> canvas.state == canvas.STATE_SCORES);
        // Ten rank lines mean the table still holds ten entries and 5 was not added.
        assertEquals(10, canvas.subtitle.split("\n").length);
        assertFalse(canvas.message.contains(" 5"));
    }
    
    @Test
    public void shootingAnEnemyKillsItWithAnExplosionAndItsDrop() throws Exception{
        Player player = play();
        // Health 2 takes two hits from the damage-1 shot, and points 10 become the score. With
        // param -14, the test expects a type-14 item among the drops.
        Sprite enemy = add(Level.enemies, 1, 2, 60, 192, 16, 2, 5, 10, -14, 0);
        // The player starts at x 16 facing right (stepX 1), so the shot moves 6 pixels a frame
        // toward the enemy at x 60.
        keys(Canvas.KEY_NUM5);
        assertTrue(player.shot.visible);
        waitFor(() -> enemy.blinkTicks > 0);
        // Shot damage is 1 + powerLevel, which is 1 at power level 0, so health goes from 2 to 1.
        assertEquals(1, enemy.health);
        waitFor(() -> !player.shot.visible);
        // The second shot comes from a phone's select key, which maps to FIRE.
        Device keys20 = DeviceFactory.getDevice();
        // The device is swapped for this one key only and restored in finally, so later tests
        // never run on the other phone's key map.
        DeviceFactory.setDevice(phone);
        try{
            keys(-5);
        }finally{
            DeviceFactory.setDevice(keys20);
        }
        waitFor(() -> Level.enemies.isEmpty());
        assertEquals(10, Player.score);
        // Type 19 is the explosion. Physics hides it when its animation wraps back to frame 0, and
        // the test then expects the effects list to empty.
        assertEquals(19, ((Sprite)Level.effects.elementAt(0)).type);
        assertEquals(14, ((Sprite)Level.items.lastElement()).type);
        waitFor(() -> Level.effects.isEmpty());
    }
    
    @Test
    public void anEnemysTouchOrShotCostsHealthAndStartsTheBlink() throws Exception{
        Player player = play();
        // The enemy box at x 20 to 35 overlaps the player's hit box at 19 to 29, and damage 5
        // takes health from 50 to 45.
        Sprite enemy = add(Level.enemies, 1, 2, 20, 192, 16, 2, 5, 10, 0, 0);
        waitFor(() -> player.health == 45);
        assertTrue(player.blinkTicks > 0);
        onEventThread(() -> Level.enemies.removeElement(enemy));
        waitFor(() -> player.blinkTicks == 0);
        // An enemy shot with damage 7 moves left at 4 pixels a frame from x 60, so one hit takes
        // health from 45 to 38.
        Sprite shot = new Sprite((byte)11, (byte)7, 60, 180, (byte)8, (byte)8, (byte)1, (byte)7, (short)0, (short)0, (short)-4);
        shot.visible = true;
        onEventThread(() -> Physics.shots[0] = shot);
        waitFor(() -> player.health == 38);
        assertFalse(shot.visible);
        assertTrue(player.blinkTicks > 0);
    }
    
    @Test
    public void enemiesTurnAtWallsAndLedgesAndShotsStopAtWalls() throws Exception{
        Player player = play();
        // Level 1 has a wall one tile high at x 144 to 159.
        Sprite walker = add(Level.enemies, 1, 2, 100, 192, 16, 2, 0, 0, 0, 2);
        // With its bottom at 176 the enemy stands on the one-tile wall, column 9. At x 145 its
        // leading corner, x 160, is over the empty column 10, so it steps back to 144 and turns.
        // At 143 the ground check finds column 8 empty, so it returns to 144 and turns again.
        Sprite onTheWall = add(Level.enemies, 1, 2, 144, 176, 16, 2, 0, 0, 0, 1);
        waitFor(() -> walker.speed < 0);
        // Walking right at speed 2, the enemy steps back and turns as soon as its box would reach
        // column 9, which starts at x 144.
        assertTrue(walker.x + 16 <= 144);
        waitFor(() -> onTheWall.speed < 0);
        waitFor(() -> onTheWall.speed > 0);
        assertEquals(144, onTheWall.x);
        moveTo(player, 100, 192);
        keys(Canvas.KEY_NUM5);
        waitFor(() -> !player.shot.visible);
        // The player's shot is hidden once its box enters the wall, so it ends short of 144.
        assertTrue(player.shot.x < 144);
    }
    
    @Test
    public void thePlayerWalksStopsAtAWallJumpsAndLands() throws Exception{
        Player player = play();
        hold(RIGHT, () -> player.x > 60);
        // The wall at x 144 stops the player.
        hold(RIGHT, () -> player.x == 144 - 16);
        Thread.sleep(200);
        // The player is 16 wide, so the wall's left edge at 144 stops it at 128. Each pixel step
        // into column 9 is refused by Level.solid, so it stays there.
        assertEquals(128, player.x);
        hold(LEFT, () -> player.x < 100);
        // Up sets stepY to -9, and gravity adds 1 in the same frame, so the player rises 8 + 7 +
        // ... + 1 = 36 pixels to a peak at y 156.
        hold(UP, () -> player.y < 170);
        // Landing from state 3 or 5 sets state 0 on the ground top at y 192.
        waitFor(() -> player.y == 192 && player.state == 0);
    }
    
    @Test
    public void crouchingLowersTheHitBoxAndBlocksShooting() throws Exception{
        Player player = play();
        onEventThread(() -> canvas.keyPressed(DOWN));
        // Down on the ground while standing or walking crouches, and setState(10) sets the hit
        // height to half of 24, which is 12.
        waitFor(() -> player.state == 10);
        assertEquals(12, player.hitHeight);
        keys(Canvas.KEY_NUM5);
        // keys presses and releases 5 in one task, and while crouched no shot appears.
        assertFalse(player.shot.visible);
        onEventThread(() -> canvas.keyReleased(DOWN));
        assertEquals(0, player.state);
        // The test expects release to stand the player up at once with the normal box of 24 - 3 =
        // 21 from reset.
        assertEquals(21, player.hitHeight);
    }
    
    @Test
    public void itemsGiveALifePowerHealthAPowerUpScoreAndAGem() throws Exception{
        Player player = play();
        // All six item types are placed on the player at x 20 in one task. Health is lowered to 40
        // first so that a health gain shows. The asserts expect lives 3 to 4, power level 1,
        // health 50, score 1, one gem and the powered state 6.
        onEventThread(() -> {
            player.health = 40;
            Level.items.removeAllElements();
            for(int type : new int[]{12, 13, 14, 15, 16, 24}){
                Sprite item = new Sprite((byte)type, (byte)9, 20, 192, (byte)15, (byte)15, (byte)0, (byte)0, (short)0, (short)0, (short)0);
                Level.items.addElement(item);
            }
        });
        waitFor(() -> Level.items.isEmpty());
        assertEquals(4, Player.lives);
        assertEquals(1, player.powerLevel);
        assertEquals(50, player.health);
        assertEquals(1, Player.score);
        assertEquals(1, Player.collected);
        assertEquals(6, player.state);
        // The power-up runs out by itself; meanwhile the player jumps higher.
        onEventThread(() -> player.powerTimer = 30);
        hold(UP, () -> player.y < 192 - 40);
        // Once powerTimer counts down to 0, update calls setState(0).
        waitFor(() -> player.state == 0);
    }
    
    @Test
    public void losingAllHealthCostsALifeAndTheLastLifeEndsTheGame() throws Exception{
        Player player = play();
        moveTo(player, 60, 192);
        // Health 5 against damage 10 leaves nothing, so the player enters state 8.
        onEventThread(() -> player.health = 5);
        Sprite enemy = add(Level.enemies, 1, 2, 60, 192, 16, 2, 10, 0, 0, 0);
        waitFor(() -> player.state == 8);
        // The enemy is removed before the player comes back, so it cannot hit again. At the last
        // frame of dying, lives go from 3 to 2 and comeBack restores the start position and 50
        // health.
        onEventThread(() -> Level.enemies.removeElement(enemy));
        waitFor(() -> Player.lives == 2 && player.state == 0);
        assertEquals(player.startX, player.x);
        assertEquals(50, player.health);
        onEventThread(() -> {
            // With one life left, the next death leaves none and ends the game.
            Player.lives = 1;
            player.health = 5;
            Level.enemies.addElement(enemy);
        });
        waitFor(() -> canvas.state == canvas.STATE_GAMEOVER);
    }
    
    @Test
    public void playLoadsLevelOneAndTheCameraFollowsThePlayer() throws Exception{
        Player player = play();
        assertEquals(1, GameCanvas.level);
        assertEquals(16, player.x);
        // Level 1 is 24 columns of 16 pixels, so 384 wide.
        assertEquals(384, Level.width);
        assertEquals(0, GameCanvas.cameraX);
        // Level 13 has no file, so lines fails and load returns false before init. The running
        // level is untouched even though this call is made off the event thread.
        onEventThread(() -> Level.load(canvas, (byte)1));
        assertFalse(Level.load(canvas, (byte)13));
        moveTo(player, 200, 192);
        // The camera centres the player: x 200 plus half its width, 8, minus 88 gives 120.
        waitFor(() -> GameCanvas.cameraX == 200 + 8 - 88);
    }
    
    @Test
    public void zeroOnASignOpensItsTextAndZeroClosesIt() throws Exception{
        Player player = play();
        // Level 1's sign stands at x 40. The first 0 opens text 28 and the second closes it.
        moveTo(player, 40, 192);
        keys(Canvas.KEY_NUM0);
        waitFor(() -> messageOpen());
        assertEquals(Resources.getString((short)28), canvas.message);
        keys(Canvas.KEY_NUM0);
        assertFalse(messageOpen());
    }
    
    @Test
    public void zeroOnAnExitLoadsAndSavesTheNextLevel() throws Exception{
        Player player = play();
        // Level 1's exit is at x 352, and finishing the level adds 25 points.
        moveTo(player, 352, 192);
        keys(Canvas.KEY_NUM0);
        waitFor(() -> GameCanvas.level == 2 && canvas.state == canvas.STATE_PLAYING);
        assertEquals(25, Player.score);
        // loadGame returns the saved level, 2, and also writes the saved values back into the
        // player.
        assertEquals(2, Resources.loadGame(player));
    }
    
    @Test
    public void aBossLevelExitOpensWhenTheBossFalls() throws Exception{
        // Level 4 is a boss level, and its exit stays shut while the type-8 boss lives.
        Player player = continueAt(4, 0);
        assertFalse(canvas.exitUnlocked);
        Sprite boss = add(Level.enemies, 8, 4, 250, 192, 32, 1, 0, 100, 0, 0);
        moveTo(player, 352, 192);
        // After 200 ms at the exit the level has not changed, which shows the exit is locked.
        Thread.sleep(200);
        assertEquals(4, GameCanvas.level);
        moveTo(player, 200, 192);
        // Health 1 means one shot fired from x 200 toward the boss at 250 kills it.
        keys(Canvas.KEY_NUM5);
        waitFor(() -> canvas.exitUnlocked);
        moveTo(player, 352, 192);
        waitFor(() -> GameCanvas.level == 5 && canvas.state == canvas.STATE_PLAYING);
    }
    
    @Test
    public void nineGemsLeadFromLevelFourToTheBonusLevelAndOnToFive() throws Exception{
        // Nine gems at level 4's exit lead to bonus level 14 instead of 5.
        Player player = continueAt(4, 9);
        onEventThread(() -> canvas.exitUnlocked = true);
        moveTo(player, 352, 192);
        waitFor(() -> GameCanvas.level == 14 && canvas.state == canvas.STATE_PLAYING);
        // texttick above 0 is taken as the bonus level's text showing.
        assertTrue(canvas.texttick > 0);
        moveTo(player, 352, 192);
        // Leaving the bonus level with 0 at its exit goes to level 5 and resets the gem count,
        // which counts per group of four levels.
        keys(Canvas.KEY_NUM0);
        waitFor(() -> GameCanvas.level == 5 && canvas.state == canvas.STATE_PLAYING);
        assertEquals(0, Player.collected);
    }
    
    @Test
    public void theOutroWalksShowsItsTextThenGameOverAndANewGameStillPlays() throws Exception{
        // Level 12's exit starts the outro, which walks the player to x 32 and shows text 42.
        Player player = continueAt(12, 0);
        onEventThread(() -> canvas.exitUnlocked = true);
        moveTo(player, 352, 192);
        waitFor(() -> canvas.state == canvas.STATE_CUTSCENE);
        waitFor(() -> messageOpen());
        assertEquals(32, player.x);
        assertEquals(Resources.getString((short)42), canvas.message);
        // Two presses of 0 move through the outro text to name entry, and the next keys finish the
        // name and start a new game at level 1.
        keys(Canvas.KEY_NUM0, Canvas.KEY_NUM0);
        waitFor(() -> canvas.state == canvas.STATE_NAME_ENTRY);
        keys(FIRE, FIRE, DOWN, FIRE);
        waitFor(() -> canvas.state == canvas.STATE_PLAYING);
        assertEquals(1, GameCanvas.level);
        // release drops the sprite sheets before the outro, and Level.load loads them again when
        // images[0] is null, so a new game has them back.
        assertNotNull(Resources.images[0]);
    }
}
