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
import org.microemu.device.DeviceDisplay;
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
    private Game game;
    private GameCanvas canvas;
    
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
        emulator.setRecordStoreManager(rms = new MemoryRecordStoreManager());
        emulator.setDevice(DeviceImpl.create(ctx, GameTest.class.getClassLoader(), "org/microemu/device/default/keys20.xml", J2SEDevice.class));
    }
    
    @Before
    public void clearStores(){
        rms.deleteStores();
    }
    
    //stops the loop of this test's game, so that the next test's game runs alone
    @After
    public void stopGame() throws Exception{
        Field running = GameCanvas.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, false);
        // An exited MIDlet's display serves no more events.
        if(MIDletBridge.getMIDletContext(game) != null){
            onEventThread(() -> {});
            onEventThread(() -> {});
        }
        Resources.musicOn = Resources.soundOn = true;
    }
    
    private void start() throws Exception{
        MIDletBridge.setThreadMIDletContext(null);
        game = new Game();
        MIDletBridge.setCurrentMIDlet(game);
        game.startApp();
        waitFor(() -> (canvas = (GameCanvas)game.display.getCurrent()) != null);
    }
    
    //starts the game and cuts the intro short once its resources are loaded
    private void startToMenu() throws Exception{
        start();
        waitFor(() -> canvas.introTick > 1);
        onEventThread(() -> canvas.introTick = 72);
        waitFor(() -> canvas.state == canvas.STATE_MENU);
    }
    
    private void onEventThread(Runnable r) throws Exception{
        CountDownLatch done = new CountDownLatch(1);
        game.display.callSerially(() -> { r.run(); done.countDown(); });
        assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
    }
    
    private void waitFor(Callable<Boolean> condition) throws Exception{
        for(long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(5))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }
    
    private void keys(int... codes) throws Exception{
        for(int k : codes) onEventThread(() -> { canvas.keyPressed(k); canvas.keyReleased(k); });
    }
    
    @Test
    public void startShowsTheIntroThenTheMainMenu() throws Exception{
        start();
        assertEquals(canvas.STATE_INTRO, canvas.state);
        waitFor(() -> canvas.state == canvas.STATE_MENU);
        assertSame(canvas.MAIN_MENU, canvas.currentMenu);
        assertTrue(canvas.introTick >= 72);
    }
    
    @Test
    public void exitDestroysTheMidlet() throws Exception{
        startToMenu();
        keys(Canvas.KEY_NUM2, 20);
        assertNull(MIDletBridge.getMIDletContext(game));
    }
}
