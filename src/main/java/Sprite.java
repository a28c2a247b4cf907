import javax.microedition.lcdui.Image;

/**
 * Anything drawn from a sprite sheet: the player, enemies, shots, items, level objects and
 * effects. x and y are world pixels at the bottom-left corner. The hit box keeps its offsets from
 * x and y, and updateHitBox moves it along after the sprite has moved.
 */
public class Sprite{
    public byte type;
    public Image image;
    public int x, y;
    public byte width, height, frameColumn = 0, frameRow = 0;
    public boolean visible = false, blinkOn = false, loop = false;
    public byte blinkTicks = 0;
    public byte health, damage;
    public short points, param, speed;
    public int hitX, hitY;
    public byte hitWidth, hitHeight;
    private int hitOffsetX, hitOffsetY;
    
    public Sprite(byte type, byte image, int x, int y, byte width, byte height, byte health, byte damage, short points, short param, short speed){
        this.type = type;
        this.image = Resources.images[image];
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.health = health;
        this.damage = damage;
        this.points = points;
        this.param = param;
        this.speed = speed;
        setHitBox(0, 0, width, height);
    }
    
    //offsetY raises the bottom edge of the box above y
    public void setHitBox(int offsetX, int offsetY, byte w, byte h){
        hitOffsetX = offsetX;
        hitOffsetY = offsetY;
        hitWidth = w;
        hitHeight = h;
        updateHitBox();
    }
    
    public void updateHitBox(){
        hitX = x + hitOffsetX;
        hitY = y - hitOffsetY;
    }
    
    /**
     * The frames of an animation are the columns of one row of the sheet.
     */
    public static void startAnimation(Sprite s, byte row, boolean loop){
        s.frameRow = row;
        s.frameColumn = 0;
        s.loop = loop;
    }
    
    //one frame on; at the row's end it wraps when looping, else stays on the last frame
    public static void animate(Sprite s){
        if(s.frameColumn < lastFrame(s)) s.frameColumn++;
        else if(s.loop) s.frameColumn = 0;
    }
    
    public static int lastFrame(Sprite s){
        return s.image.getWidth() / s.width - 1;
    }
}
