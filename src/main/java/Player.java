/**
 * The player. The statics are what a game carries from level to level; GameCanvas sets direction
 * from the keys. stepX is the facing (1 right, -1 left) and stepY the vertical speed (down is
 * positive). States: 0 stand, 1 walk, 3 jump, 5 fall, 6 powered, 7 shooting pose, 8 dying,
 * 10 crouch.
 */
public class Player extends Sprite{
    public static byte lives = 3;
    public static int score = 0;
    //type-24 items of the current group of four levels
    public static byte collected = 0;
    public static byte direction = -1;
    public static short powerDuration = 200;
    
    public int startX, startY;
    public byte stepX = 1, stepY = 0, state = 0, powerLevel = 0;
    public short powerTimer = 0;
    public boolean firing = false;
    public Sprite shot;
    
    private static final byte WALK_SPEED = 3, JUMP_SPEED = -9, POWER_JUMP_SPEED = -12, FALL_SPEED = 8;
    
    public Player(byte image){
        super((byte)0, image, 0, 0, (byte)16, (byte)24, (byte)50, (byte)0, (short)0, (short)0, WALK_SPEED);
        shot = new Sprite((byte)17, (byte)10, 0, 0, (byte)8, (byte)4, (byte)1, (byte)1, (short)0, (short)0, (short)0);
        reset();
    }
    
    public void reset(){
        lives = 3;
        score = 0;
        collected = 0;
        powerLevel = 0;
        stepX = 1;
        visible = true;
        blinkTicks = 0;
        comeBack();
        setHitBox(3, 0, (byte)(width - 6), (byte)(height - 3));
    }
    
    //full health at the start of the level
    private void comeBack(){
        health = 50;
        x = startX;
        y = startY;
        stepY = 0;
        setState((byte)0);
    }
    
    public void setState(byte s){
        state = s;
        if(s == 6) powerTimer = powerDuration;
        if(s == 10) setHitBox(3, 0, (byte)(width - 6), (byte)(height >> 1));
        // The shooting pose and dying end on their last frame.
        startPlayerAnimation(this, (byte)0, s != 7 && s != 8);
    }
    
    public static void startPlayerAnimation(Player p, byte row, boolean loop){
        Sprite.startAnimation(p, row, loop);
    }
    
    //the shot leaves the front of the player in the facing direction
    public void shoot(){
        shot.x = stepX > 0 ? x + width : x - shot.width;
        shot.y = y - (height >> 1);
        shot.speed = (short)(stepX * 6);
        shot.damage = (byte)(1 + powerLevel);
        shot.visible = true;
        shot.updateHitBox();
    }
    
    public void update(){
        if(state == 8){
            Sprite.animate(this);
            // When the dying animation ends a life goes; with lives left the player comes back.
            if(frameColumn == Sprite.lastFrame(this)){
                lives--;
                if(lives > 0) comeBack();
            }
            updateHitBox();
            return;
        }
        byte dx = 0;
        if(direction == 0 || direction == 6) dx = 1;
        else if(direction == 1 || direction == 5) dx = -1;
        if(dx != 0 && state != 10){
            stepX = dx;
            for(byte i = 0; i < WALK_SPEED && !Level.solid(this, x + dx, y); i++) x += dx;
            if(state == 0) setState((byte)1);
        }
        boolean onGround = Level.solid(this, x, y + 1);
        if(onGround && state != 10){
            if(direction == 2 || direction == 5 || direction == 6){
                stepY = state == 6 ? POWER_JUMP_SPEED : JUMP_SPEED;
                if(state != 6) setState((byte)3);
            }else if(direction == 3 && state <= 1) setState((byte)10);
        }
        // Gravity, one pixel at a time so that no tile is skipped.
        if(stepY < FALL_SPEED) stepY++;
        byte dy = (byte)(stepY > 0 ? 1 : -1);
        for(byte i = 0; i < stepY * dy; i++){
            if(Level.solid(this, x, y + dy)){
                if(stepY > 0 && (state == 3 || state == 5)) setState((byte)0);
                stepY = 0;
                break;
            }
            y += dy;
        }
        if(stepY > 0 && (state <= 1 || state == 3)) setState((byte)5);
        if(firing){
            firing = false;
            if(state <= 1) setState((byte)7);
        }
        if(state == 6 && --powerTimer <= 0) setState((byte)0);
        Sprite.animate(this);
        if(state == 7 && frameColumn == Sprite.lastFrame(this)) setState((byte)0);
        updateHitBox();
    }
}
