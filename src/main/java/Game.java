import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It owns the display and the thread that runs the first frame of
 * GameCanvas; later frames are queued through display.callSerially.
 */
public class Game extends MIDlet{
    public Display display;
    public static Thread thread;
    private GameCanvas canvas;
    
    public void startApp(){
        display = Display.getDisplay(this);
        // After pauseApp the canvas and its loop already exist; it is only shown again.
        if(canvas == null){
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
            thread = new Thread(canvas);
            canvas.startGame();
        }else display.setCurrent(canvas);
    }
    
    public void pauseApp(){
    }
    
    public void destroyApp(boolean unconditional){
    }
    
    public void exit(){
        destroyApp(true);
        notifyDestroyed();
    }
}
