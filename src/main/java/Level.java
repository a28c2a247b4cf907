import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The level being played. Each level is a plain text file, /l1.txt for level 1: a first line
 * "dark startX startY" (dark 1 or 0, the player's start in pixels), then one line of tiles per
 * 16-pixel row ('.' empty, '1' to '3' a solid tile, the column of that number in images[0]), then
 * one line per sprite: 'e' (enemy), 'i' (item) or 'o' (object) and the eleven values of the
 * Sprite constructor, separated by single spaces.
 */
public class Level{
    public static Vector enemies, items, objects, effects;
    public static int width, height;
    public static boolean dark;
    //highest health of the bosses (types 8-10) in the level, for their health bars
    public static byte maxEnemyHealth;
    private static byte[] tiles;
    private static int columns, rows;
    
    //an empty map the size of the view, until a level is loaded
    public static void prepare(){
        columns = 11;
        rows = 13;
        tiles = new byte[columns * rows];
        width = columns << 4;
        height = rows << 4;
        dark = false;
    }
    
    public static void init(){
        enemies = new Vector();
        items = new Vector();
        objects = new Vector();
        effects = new Vector();
        for(byte i = 0; i < Physics.shots.length; i++) Physics.shots[i] = null;
    }
    
    public static boolean load(GameCanvas canvas, byte level){
        String[] lines;
        try{
            lines = Resources.lines("/l" + level + ".txt");
            // release() drops the sprite sheets before the outro
            if(Resources.images[0] == null) Resources.init();
        }catch(Exception e){
            return false;
        }
        init();
        int[] head = numbers(lines[0], 3);
        dark = head[0] == 1;
        rows = 0;
        while(rows + 1 < lines.length && lines[rows + 1].charAt(0) < 'a') rows++;
        columns = lines[1].length();
        tiles = new byte[columns * rows];
        for(int r = 0; r < rows; r++)
            for(int c = 0; c < columns; c++){
                char t = lines[r + 1].charAt(c);
                if(t != '.') tiles[r * columns + c] = (byte)(t - '0');
            }
        width = columns << 4;
        height = rows << 4;
        maxEnemyHealth = 0;
        for(int i = rows + 1; i < lines.length; i++){
            int[] v = numbers(lines[i].substring(2), 11);
            Sprite s = new Sprite((byte)v[0], (byte)v[1], v[2], v[3], (byte)v[4], (byte)v[5], (byte)v[6], (byte)v[7], (short)v[8], (short)v[9], (short)v[10]);
            Sprite.startAnimation(s, (byte)0, true);
            if(lines[i].charAt(0) == 'e'){
                enemies.addElement(s);
                if(s.type >= 8 && s.type <= 10 && s.health > maxEnemyHealth) maxEnemyHealth = s.health;
            }else if(lines[i].charAt(0) == 'i') items.addElement(s);
            else objects.addElement(s);
        }
        Player player = GameCanvas.player;
        player.image = Resources.images[1];
        player.shot.image = Resources.images[10];
        player.shot.visible = false;
        player.startX = player.x = head[1];
        player.startY = player.y = head[2];
        player.stepY = 0;
        player.setState((byte)0);
        player.updateHitBox();
        return true;
    }
    
    private static int[] numbers(String line, int count){
        int[] values = new int[count];
        int from = 0;
        for(int n = 0; n < count; n++){
            int to = line.indexOf(' ', from);
            if(to == -1) to = line.length();
            values[n] = Integer.parseInt(line.substring(from, to));
            from = to + 1;
        }
        return values;
    }
    
    //outside the level counts as solid, so nothing leaves it
    private static boolean solidTile(int c, int r){
        return c < 0 || r < 0 || c >= columns || r >= rows || tiles[r * columns + c] != 0;
    }
    
    //true when the box of s, placed with its bottom-left corner at x, y, touches a solid tile
    public static boolean solid(Sprite s, int x, int y){
        for(int r = (y - s.height) >> 4; r <= (y - 1) >> 4; r++)
            for(int c = x >> 4; c <= (x + s.width - 1) >> 4; c++)
                if(solidTile(c, r)) return true;
        return false;
    }
    
    public static boolean solidAt(int x, int y){
        return solidTile(x >> 4, y >> 4);
    }
    
    /**
     * Tiles are drawn 6 pixels lower than their world position, as drawSprite draws sprites.
     */
    public static void draw(Graphics g){
        int cameraX = GameCanvas.cameraX, cameraY = GameCanvas.cameraY;
        g.setColor(dark ? 0x000000 : 0x8CC4E8);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for(int r = cameraY >> 4; r < rows && r <= (cameraY + GameCanvas.screenHeight) >> 4; r++)
            for(int c = cameraX >> 4; c < columns && c <= (cameraX + GameCanvas.screenWidth) >> 4; c++){
                byte t = tiles[r * columns + c];
                if(t != 0){
                    int tileX = (c << 4) - cameraX, tileY = (r << 4) + 6 - cameraY;
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.clipRect(tileX, tileY, 16, 16);
                    g.drawImage(Resources.images[0], tileX - ((t - 1) << 4), tileY, Graphics.TOP | Graphics.LEFT);
                }
            }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
