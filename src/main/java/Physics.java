import java.util.Random;

/**
 * One frame of everything in a level but the player, by sprite type: enemies 1-10 (8-10 are
 * bosses), enemy shots 11, the player's shot 17, items 12-16 and 24, objects 20-23 and the
 * effects 18 (pickup) and 19 (explosion).
 */
public class Physics{
    public static Sprite[] shots = new Sprite[5];
    private static Random random = new Random();
    //an enemy fires about once in this many frames
    private static final byte FIRE_CHANCE = 60;
    
    public static void update(Sprite s){
        if(s.type <= 10){
            // Enemies walk at their speed and turn at a wall or where the ground ends ahead.
            s.x += s.speed;
            if(Level.solid(s, s.x, s.y) || !Level.solidAt(s.speed > 0 ? s.x + s.width - 1 : s.x, s.y)){
                s.x -= s.speed;
                s.speed = (short)-s.speed;
            }
            if(random.nextInt(FIRE_CHANCE) == 0) fire(s);
        }else if(s.type == 11 || s.type == 17){
            s.x += s.speed;
            if(Level.solid(s, s.x, s.y)) s.visible = false;
        }
        Sprite.animate(s);
        // Effects loop from GameCanvas's start; the wrap back to the first frame ends them.
        if((s.type == 18 || s.type == 19) && s.frameColumn == 0) s.visible = false;
        s.updateHitBox();
    }
    
    //a shot toward the player into the first free slot
    private static void fire(Sprite s){
        for(byte i = 0; i < shots.length; i++){
            if(shots[i] == null || !shots[i].visible){
                byte direction = (byte)(GameCanvas.player.x < s.x ? -1 : 1);
                shots[i] = new Sprite((byte)11, (byte)7, direction > 0 ? s.x + s.width : s.x - 8, s.y - (s.height >> 1) + 4, (byte)8, (byte)8, (byte)1, s.damage, (short)0, (short)0, (short)(direction * 4));
                Sprite.startAnimation(shots[i], (byte)0, true);
                shots[i].visible = true;
                return;
            }
        }
    }
}
