/*
 * Runs a small J2ME game's screen, keys and frame loop from one Canvas, with the byte field state
 * choosing what each part does: intro loading, menu, playing, level changes, outro cutscene, game
 * over and high-score entry. Each call to run repaints, queues itself again through the display's
 * callSerially and then does one step of work for the current state. keyPressed and keyReleased
 * change that same state along with the menu and player fields, and paint draws whichever state is
 * current. Several transition states wait for paint to set ready, so their message is on screen
 * before run does the slow loading. The camera, the player and the level number are static and are
 * shared with Level, Physics and Resources, and nothing moves until startGame sets running and
 * starts Game.thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run can be queued with callSerially. paint and run are both
 * synchronized on this canvas, so one frame's logic and its drawing never overlap.
 */
public class GameCanvas extends Canvas implements Runnable{
    private Game game;
    /**
     * Shared by every text routine: drawText spaces lines by this font's height, and the menu
     * cursor is placed using its stringWidth.
     */
    public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Top y of the message text inside the message box; the cutscene draws its text 58 px below
     * this.
     */
    private static int TEXT_TOP = 5;
    /**
     * paint and run do nothing until startGame sets this flag.
     */
    private static boolean running = false;
    
    /**
     * Used only by the cutscene, which loads it from /outro.png in advanceState; loadLevel drops
     * it.
     */
    private static Image background;
    //false until the exit of a boss level is unlocked
    public boolean exitUnlocked;
    /**
     * While true, run skips all play-frame logic, so the world stands still, and paint draws the
     * message box. It is cleared only when the player pages past the last page.
     */
    private boolean messageActive = false;
    /**
     * Set by key 0 while the player overlaps a visible object. run reads it to open an exit or to
     * show an object's message.
     */
    private boolean actionPressed = false;
    /**
     * Index of the page of message being shown. drawText returns the page it could draw, and paint
     * stores that back here, so paging past the end falls back to the last page.
     */
    public byte textPage = 0;
    /**
     * message holds the text for the message box, help, credits and the score column. subtitle
     * holds the rank column of the scores screen.
     */
    public String message = null, subtitle = null;
    
    public GameCanvas(Game game) {
        this.game = game;
        setFullScreenMode(true);
        screenWidth = getWidth();
        // The height is fixed at 204, the same height the camera window uses; the width comes from
        // the device.
        screenHeight = 204;
        
        // The single player object is created here and reused for every level and for continues.
        // It is static so that updateCamera and other static code can reach it.
        player = new Player((byte)1);
    }
    
    /**
     * running is set before the thread starts, so the first run already does work. introTick 0
     * makes that first intro frame load the intro image.
     */
    public void startGame(){
        running = true;
        state = STATE_INTRO;
        introTick = 0;
        Game.thread.start();
    }
    
    /**
     * The menu used before a game exists. The byte values double as string ids for the labels, as
     * the constants' comment says, so paint looks each label up by the value itself.
     */
    public final byte [] MAIN_MENU = new byte[]{MENU_CONTINUE, MENU_PLAY, MENU_HELP, MENU_CREDITS, MENU_HIGH_SCORES, MENU_SETTINGS, MENU_EXIT};
    /**
     * The menu used once play has begun; it differs from MAIN_MENU only by Resume at the top.
     */
    public byte [] FULL_MENU = new byte[]{MENU_RESUME, MENU_CONTINUE, MENU_PLAY, MENU_HELP, MENU_CREDITS, MENU_HIGH_SCORES, MENU_SETTINGS, MENU_EXIT};
    /**
     * Settings submenu. Back returns to MAIN_MENU or FULL_MENU depending on savedMenuFlag.
     */
    public byte [] TOGGLE_MENU = new byte[]{MENU_MUSIC, MENU_SOUND, MENU_BACK};
    public byte [] currentMenu;
    /**
     * menuFlag is 1 while FULL_MENU is current. Entering settings copies it to savedMenuFlag so
     * that Back can restore the right menu.
     */
    public byte menuFlag = 0, savedMenuFlag = 0;
    /**
     * keyPressed keeps cursorY equal to MENU_BASE_Y + menuIndex * ITEM_SPACING; for example, index
     * 2 gives 62 + 40 = 102. paint does not read this field, because it declares a local cursorY
     * of its own.
     */
    public short menuTopY = 40, cursorY = 62, MENU_BASE_Y = 62, ITEM_SPACING = 20;
    /**
     * Used by two animations. In play it steps 3, 2, 1, 0 to slide the exit arrow; in the menu it
     * toggles between 0 and 1 to make the cursor chevrons blink.
     */
    public byte blinkTick = 0;
    /**
     * Each of the five slots is an index into Resources.letters for the high-score name.
     * letterCursor is reset to 0 when name entry starts, but these indices keep their earlier
     * values.
     */
    public static byte [] letterIndices = new byte[]{1, 0, 0, 0, 0};
    public static byte letterCursor = 0;
    /**
     * Selected row in currentMenu; UP and DOWN wrap it around at both ends.
     */
    public byte menuIndex = 0;
    /**
     * These are compared against state everywhere in the file. They are instance fields, not
     * constants, and each holds a different value from 0 to 10.
     */
    public byte
            STATE_PLAYING = 0, //player can move around
            STATE_INTRO = 1,
            STATE_MENU = 2,
            STATE_LEVEL_START = 3,
            STATE_LOADING = 4,
            STATE_SCORES = 5,
            STATE_MESSAGE = 6,
            STATE_NAME_ENTRY = 7,
            STATE_CONTINUE = 8,
            STATE_GAMEOVER = 9,
            STATE_CUTSCENE = 10;
    public byte texttick=0;    //ticks left for the blinking text shown after a level starts
    /**
     * paint sets this after it draws a loading, level-start, continue or game-over frame. run acts
     * on those states only once it is true, so the text is on screen before the work starts.
     */
    public boolean ready = false;
    
    /**
     * introTick counts intro frames: tick 0 loads the image, tick 1 loads resources and tick 72
     * opens the menu. It stops counting at 72, so the byte never overflows.
     */
    public byte introTick = 0, nextState = 0, state = 0;
    
    /**
     * The current level number. Levels 14 and 15 are side levels reached after 4 and 8, and 13 is
     * BONUS_LEVEL.
     */
    public static byte level = 1;
    public boolean loaded = false;

	public static int screenWidth;
	public static int screenHeight;
	
    /**
     * Touching the exit on this level leads to game over instead of STATE_LEVEL_START.
     */
    public static byte BONUS_LEVEL = 13;

    /**
     * Set to 1 when a game ends, and back to 0 after loadLevel or a continue; this class only
     * writes it.
     */
    public static byte reset = 0;
    
    /**
     * Starts a new game. The level is always 1, the exit starts unlocked, the player is reset, the
     * camera is centred and progress is saved.
     */
    public void loadLevel(){
        // Releasing the cutscene image before System.gc lets its memory be reclaimed before the
        // level loads.
        if(background != null){
            background = null;
        }
        level = 1;
        exitUnlocked = true;
        Level.load(this, level);
        player.reset();
        reset = 0;
        System.gc();
        // The previous camera position is recorded before recentring, so prevCamera holds where
        // the view was.
        prevCameraX = cameraX; prevCameraY = cameraY;
        updateCamera(player.x, player.y);
        // A failed save is ignored so that the new game still starts.
        try{
            Resources.saveGame(player, level);
        }catch(Exception e){}
    }    
    
    /**
     * Picks the level that follows the one just finished. For example, finishing 4 with
     * Player.collected == 9 goes to 14, and finishing 14 goes to 5; likewise 8 leads to 15 and
     * then to 9. Finishing 12 leaves level unchanged and switches to the cutscene.
     */
    private void advanceState(){
        switch(level){
            case 4: if(Player.collected == 9) level = 14; else level++; break;
            case 8: if(Player.collected == 9) level = 15; else level++; break;
            case 12: state = STATE_CUTSCENE; break;
            case 14: level = 5; break;
            case 15: level = 9; break;
            default: level++;
        }
        // Cutscene setup. It frees level resources, loads the outro image, and places the player
        // at (0, 47) with step 1 in state 0 with the camera at the origin. Any failure is
        // swallowed, so the cutscene still starts.
        if(state == STATE_CUTSCENE){
            Resources.release();
            try{
                Level.enemies = null; Level.items = null;
                System.gc();
                background = Image.createImage("/outro.png");
                player.startX = 0; player.x = 0;
                player.startY = 47; player.y = 47;
                player.visible = true;
                player.stepX = 1; player.stepY = 1;
                player.setState((byte)0);
                cameraY = 0; cameraX = 0;
                Player.startPlayerAnimation(player, (byte)0, false);
                Resources.playSound(SND_AMBIENT);
            }catch(Exception e){}
        }else{
            if(!Level.load(this, level)){    //no level left: the game ends
                // With no lives left, the lives check at the end of the next play frame in run
                // switches to game over. Level 1 is loaded so that the play lists still hold data
                // until then.
                Player.lives = 0; 
                reset = 1;
                level = 1;
                Level.load(this, level);
            }
            // Side levels 14 and 15 are never saved, so a continue resumes from the last main
            // level. Instead they blink the level text for 40 frames.
            if(level != 15 && level != 14){
                try{
                    Resources.saveGame(player, level);
                }catch(Exception e){}
            }else texttick = 40;
            // The collected count restarts at the first level of each group of four (1, 5, 9).
            // Collecting 9 across levels 1 to 4 therefore opens side level 14.
            if(level == 1 || level == 5 || level == 9) Player.collected = 0;
            // Levels that are multiples of 4 (4, 8, 12) start with the exit locked; run unlocks it
            // when an enemy of type 8 to 10 dies. For example, 8 % 4 == 0 locks the exit, while 9
            // leaves it open.
            if(level % 4 == 0) exitUnlocked = false;  
            else exitUnlocked = true;
            // Copying prevCamera after recentring makes the old and new camera equal, so the new
            // level shows no scroll from the previous one.
            updateCamera(player.x, player.y);
            prevCameraX = cameraX; prevCameraY = cameraY;
            // -1 means no direction held, so the player does not keep walking into the new level.
            Player.direction = -1;
            state = STATE_PLAYING;
            Resources.stopSound();
            Resources.playSound(SND_LEVEL);
        }
        System.gc();
    }
    
    /**
     * menuFlag becomes 1 only while the menu that contains Resume is current, so that Back from
     * settings returns to it. currentMenu itself is left as it was.
     */
    public void resetToMenu(boolean playMusic){
        // Clearing these flags means that Resume does not reopen a message or fire an exit with a
        // stale action.
        messageActive = false;
        actionPressed = false;
        if(playMusic)
            Resources.playSound(SND_AMBIENT);
        state = STATE_MENU;
        // The menu always opens on its first row, with the cursor matching that row.
        menuIndex = 0;
        cursorY = MENU_BASE_Y;
        if(currentMenu == FULL_MENU) menuFlag = 1;
    }

	//Keyboard Handler
    public static Player player;

	/**
	 * Reset to 0 on every key release in play; this class never reads it.
	 */
	public static int fireHeld=0;
	/**
	 * Stores the raw key code before any translation into a game action.
	 */
	public static int lastKeyCode;
    /**
     * Dispatches by state. Negative device codes are translated with getGameAction, while
     * numeric-key codes are kept as they are. Each switch can mix both kinds because the
     * game-action values (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) never equal KEY_NUM0 to KEY_NUM9
     * (48 to 57) or the raw code 20.
     */
    public void keyPressed(int k){
		lastKeyCode = k;
        if(state == STATE_PLAYING){
            // Codes 21 and 22 pause play into FULL_MENU with music. k keeps its value, so the
            // switch below matches no case for them.
            if(k == 21 || k == 22){
                currentMenu = FULL_MENU;
                resetToMenu(true);
            }else if(k < 0) k = getGameAction(k);

			switch(k){
				case Canvas.UP:
				case Canvas.KEY_NUM2:
				Player.direction = DIR_UP; break;
				case Canvas.DOWN:
				case Canvas.KEY_NUM8:
				Player.direction = DIR_DOWN; break;
				case Canvas.LEFT:
				case Canvas.KEY_NUM4:
				Player.direction = DIR_LEFT; break;
				case Canvas.RIGHT:
				case Canvas.KEY_NUM6:
				Player.direction = DIR_RIGHT; break;
				case 20:
				case Canvas.FIRE:
				case Canvas.KEY_NUM5:
					// A shot is fired only when the previous player shot is gone, so at most one
					// is in flight. It also needs the player not to be in state 10 and no message
					// to be open.
					if(
					!player.shot.visible && player.state != 10 && !messageActive
					){
						player.firing = true;
						player.shoot();
						Resources.playSound(SND_PEW);
					}
				break;
				case Canvas.KEY_NUM0:
				// Sets actionPressed for each visible object the player overlaps; run uses it on
				// the next frame for exits and messages.
				for(short oi = 0; oi < Level.objects.size(); oi++){
					Sprite o = (Sprite)Level.objects.elementAt(oi);
					if(o.visible && collides(player, o)){
						actionPressed = true;
						Resources.playSound(SND_PEW);
					}
				}
				if(messageActive){
					byte previousPage = textPage;
					textPage++;
					byte result = textPage;
					//a null Graphics only probes whether the next page exists
					try{
						result = drawText(message, null, getWidth() >> 1, 3, (byte)5, textPage, Graphics.HCENTER);
					}catch(Exception e){}
					// The probe works through drawText's return value. If page textPage does not
					// exist, drawText returns the previous page before it draws, and the box
					// closes. If the page exists, drawing on the null Graphics throws, result
					// keeps the new page, and the box stays open on it.
					if(result == previousPage){
						messageActive = false;
						actionPressed = false;
						return;
					}
				}
				break;
				case Canvas.KEY_NUM1:
					// KEY_NUM1 and KEY_NUM3 give diagonal moves; they have no game-action
					// equivalent.
					Player.direction = DIAGONAL_UP_LEFT;
				break;
				case Canvas.KEY_NUM3:
					Player.direction = DIAGONAL_UP_RIGHT;
				break;
			}
        }else if(state == STATE_MENU){
			// Raw code 20 counts as FIRE in the menu, as it does in play.
			if(k == 20){
				k = Canvas.FIRE;
			}else if(k < 0)
				k = getGameAction(k);
			
			switch(k){
				case Canvas.UP:
				case Canvas.KEY_NUM2:
				// Moving up from row 0 wraps to the last row. In the seven-item MAIN_MENU that is
				// index 6, with cursorY = 62 + 6 * 20 = 182.
				cursorY -= ITEM_SPACING;
				menuIndex--;
				if(menuIndex < 0){
					cursorY = (short)(MENU_BASE_Y + (currentMenu.length - 1) * ITEM_SPACING);
					menuIndex = (byte)(currentMenu.length - 1);
				}
				break;
				case Canvas.DOWN:
				case Canvas.KEY_NUM8:
				cursorY += ITEM_SPACING;
				menuIndex++;
				// Moving down past the last row wraps to row 0. From index 6, cursorY goes 182 →
				// 202 → 202 - 7 * 20 = 62.
				if(menuIndex > currentMenu.length - 1){
					cursorY -= currentMenu.length * ITEM_SPACING;
					menuIndex = 0;
				}
				break;
				case Canvas.FIRE:
				case Canvas.KEY_NUM5:
				// Play switches to STATE_LOADING; once paint has shown the loading text, run calls
				// loadLevel. FULL_MENU is set here so that later pauses offer Resume.
				if(currentMenu[menuIndex] == MENU_PLAY){
					Resources.stopSound();
					Resources.playSound(SND_LEVEL);
					state = STATE_LOADING;
					currentMenu = FULL_MENU;
				}else if(currentMenu[menuIndex] == MENU_CONTINUE){
					Resources.stopSound();
					Resources.playSound(SND_LEVEL);
					// ready is cleared so that run waits for paint to draw the loading screen
					// before it reads the save.
					state = STATE_CONTINUE;
					ready = false;
					currentMenu = FULL_MENU;
				}else if(currentMenu[menuIndex] == MENU_RESUME){
					// Resume returns straight to play with the current level untouched and stops
					// the menu music.
					state = STATE_PLAYING;
					Resources.stopSound();
				}else if(currentMenu[menuIndex] == MENU_EXIT){
					Resources.stopSound();
					game.exit();
				}else if(currentMenu[menuIndex] == MENU_SETTINGS){
					// The current menu type is remembered for Back, and the cursor is moved back
					// by menuIndex rows so that it lands on row 0 of the settings menu.
					savedMenuFlag = menuFlag;
					currentMenu = TOGGLE_MENU;
					cursorY -= menuIndex * ITEM_SPACING;
					menuIndex = 0;
				}else if(currentMenu[menuIndex] == MENU_BACK){
					// savedMenuFlag chooses the menu to return to: 0 gives MAIN_MENU and 1 gives
					// FULL_MENU.
					if(savedMenuFlag == 0){
						currentMenu = MAIN_MENU;
						menuFlag = 0;
					}else{
						currentMenu = FULL_MENU;
						menuFlag = 1;
					}
					cursorY -= menuIndex * ITEM_SPACING;
					menuIndex = 0;
				}else if(currentMenu[menuIndex] == MENU_MUSIC){
						Resources.musicOn = !Resources.musicOn;
				}else if(currentMenu[menuIndex] == MENU_SOUND){
						Resources.soundOn = !Resources.soundOn;
						// Switching sound back on restarts the ambient track right away; switching
						// it off stops whatever is playing.
						if(!Resources.soundOn)
							Resources.stopSound();
						else
							Resources.playSound(SND_AMBIENT);
				}else if(currentMenu[menuIndex] == MENU_HELP){
					// Help and Credits both reuse STATE_MESSAGE and start at page 0.
					message = Resources.getString((short)25);
					state = STATE_MESSAGE;
					textPage = 0;
				}else if(currentMenu[menuIndex] == MENU_CREDITS){
					message = Resources.getString((short)24) + "\n" + Resources.getString((short)27) + "\n" + Resources.getString((short)26);
					state = STATE_MESSAGE;
					textPage = 0;
				}else if(currentMenu[menuIndex] == MENU_HIGH_SCORES){
					// Scores are shown as two columns: ranks in subtitle and values in message.
					message = Resources.getHighScores();
					subtitle = Resources.getHighScoreRanks();
					state = STATE_SCORES;
					textPage = 0;
				}
				break;
			}
        }else if(state == STATE_MESSAGE || state == STATE_SCORES){
			// Message and score screens share one handler. Here UP and DOWN turn pages, and FIRE
			// returns to the menu.
			if(k == 20){
				k = Canvas.FIRE;
			}else if(k < 0)
				k = getGameAction(k);
			
			switch(k){
				case Canvas.UP:
				case Canvas.KEY_NUM2:
				if(textPage > 0) textPage--;
				break;
				case Canvas.DOWN:
				case Canvas.KEY_NUM8:
				// There is no upper limit here. On the next paint, drawText finds no such page in
				// STATE_MESSAGE and textPage falls back to the last page.
				textPage++;
				break;
				case Canvas.FIRE:
				case Canvas.KEY_NUM5:
				textPage = 0;
				state = STATE_MENU;
				break;		
			}
			
        }else if(state == STATE_NAME_ENTRY){
			// Name entry: UP and DOWN cycle the letter in the current slot, and LEFT and RIGHT
			// move between the five slots. Both wrap around.
			if(k == 20){
				k = Canvas.FIRE;
			}else if(k < 0)
				k = getGameAction(k);

			switch(k){
				case Canvas.UP:
				case Canvas.KEY_NUM2:
				// Moving past the last entry of Resources.letters wraps to index 0; moving down
				// from 0 wraps to the last entry.
				letterIndices[letterCursor]++;
				if(letterIndices[letterCursor] > Resources.letters.length - 1)
					letterIndices[letterCursor] = 0;
				break;
				case Canvas.DOWN:
				case Canvas.KEY_NUM8:
				letterIndices[letterCursor]--;
				if(letterIndices[letterCursor] < 0)
					letterIndices[letterCursor] = (byte)(Resources.letters.length - 1);
				break;
				case Canvas.LEFT:
				case Canvas.KEY_NUM4:
				// The slot cursor wraps between 0 and letterIndices.length - 1, which is 4.
				letterCursor--;
				if(letterCursor < 0)
					letterCursor = (byte)(letterIndices.length - 1);
				break;
				case Canvas.RIGHT:
				case Canvas.KEY_NUM6:
				letterCursor++;
				if(letterCursor > letterIndices.length - 1)
					letterCursor = 0;
				break;
				case Canvas.FIRE:
				case Canvas.KEY_NUM5:
				// Builds a name that is always five characters long, with each '_' turned into a
				// space.
				String name = "";
				for(byte i = 0; i < letterIndices.length; i++)
					if(Resources.letters[letterIndices[i]] != '_')
						name = name + Resources.letters[letterIndices[i]];
					else
						name = name + " ";
				// A failed save is ignored and the score table is still shown. MAIN_MENU is set so
				// that the next menu has no Resume.
				try{
					Resources.saveHighScore(Player.score, name);
				}catch(Exception e){}
				message = Resources.getHighScores();
				subtitle = Resources.getHighScoreRanks();
				state = STATE_SCORES;
				currentMenu = MAIN_MENU;
				textPage = 0;
				break;
			}
		}else if(state == STATE_CUTSCENE){
			if(k == 20){
				k = Canvas.FIRE;
			}
			// This is a separate if, unlike the other branches. The value FIRE (8) set just above
			// is not negative, so it is not translated again.
			if(k < 0)
				k = getGameAction(k);
			// Keys 0, 5 and 8 and FIRE turn the outro text pages. Paging past the last page, or
			// pressing with no message open, goes to game over.
			if(k == Canvas.KEY_NUM0 || k == Canvas.KEY_NUM5 || k == Canvas.KEY_NUM8 || k == Canvas.FIRE){
				if(messageActive){
					byte previousPage = textPage;
					textPage++;
					byte result = textPage;
					try{
						result = drawText(message, null, getWidth() >> 1, 58 + TEXT_TOP, (byte)5, textPage, Graphics.HCENTER);
					}catch(Exception e){}
					// The same probe as in play. An unchanged page means the text has ended.
					if(result == previousPage){
						messageActive = false;
						actionPressed = false;
						state = STATE_GAMEOVER;
						return;
					}
				}else state = STATE_GAMEOVER;
			}
		}
	}    
    
    /**
     * In play, releasing any key stops movement, even if another key is still held. The player
     * returns to state 0 unless it is in state 3, 5, 6, 7 or 8.
     */
    public void keyReleased(int k){
        if(state == STATE_PLAYING){
			fireHeld = 0;
            Player.direction = -1;
            // In state 10, the hit box is set back to an inset of 3 px on the left and right and 3
            // px at the bottom of the sprite.
            if(player.state == 10)
                player.setHitBox(3, 0, (byte)(player.width - 6), (byte)(player.height - 3));
            if(player.state != 3 && player.state != 5 && player.state != 6 && player.state != 7 && player.state != 8)
                player.setState((byte)0);
        }
    }
    
    /**
     * The camera window is 176 x 204. updateCamera keeps cameraRight and cameraBottom equal to its
     * far edges, trimmed to the level size.
     */
    public static int cameraX = 0, cameraY = 0, cameraRight = cameraX + 176, cameraBottom = cameraY + 204;
    /**
     * The camera position from before the latest recentring.
     */
    public static int prevCameraX = 0, prevCameraY = 0;

    /**
     * Draws one frame of a sprite sheet. The sprite's x, y is its bottom-left corner, drawn 6 px
     * lower on screen. The clip is set to the frame's rectangle, and the whole sheet is drawn
     * shifted so that the chosen frame falls inside it. For example, a width of 15 with
     * frameColumn 2 shifts the sheet 30 px left.
     */
    private void drawSprite(Graphics g, Sprite sprite){
        if(sprite.visible){
			int prevClipWidth = g.getClipWidth();
			int prevClipHeight = g.getClipHeight();
                        int tempX = sprite.x - cameraX;
                        int tempY = sprite.y + 6 - cameraY;
                        int clippedX = tempX;
                        int clippedY = tempY - sprite.height;
                        int cWidth = sprite.width;
                        int cHeight = sprite.height;
                        // A frame that starts off the left or top edge has its clip trimmed to
                        // begin at 0. An x of -5 with width 15 gives a clip from 0 that is 10
                        // wide.
                        if(clippedX < 0){
                            cWidth += clippedX;
                            clippedX = 0;
                        }
                        if(clippedY < 0){
                            cHeight += clippedY;
                            clippedY = 0;
                        }
                        g.setClip(clippedX, clippedY, cWidth, cHeight);
					g.drawImage(sprite.image, tempX - sprite.frameColumn * sprite.width, tempY - sprite.frameRow * sprite.height, Graphics.BOTTOM | Graphics.LEFT);
			// The clip is restored from the origin with the previous clip's width and height.
			g.setClip(0, 0, prevClipWidth, prevClipHeight);
			//health bar above these sprite types
			if(sprite.type >= 8 && sprite.type <= 10){
				g.setColor(0x798B6B);
				g.fillRect(sprite.x - cameraX, sprite.y - sprite.height - cameraY - 6 + 2, sprite.width, 3);
				g.setColor(0x7BFF19);
				// The green bar's width is proportional to health. A 24 px sprite with health 5
				// and Level.maxEnemyHealth 10 gets 24 * 5 / 10 = 12 px.
				g.fillRect(sprite.x - cameraX, sprite.y - sprite.height - cameraY - 6 + 2, (sprite.width * sprite.health)/Level.maxEnemyHealth, 3);
			}
        }
    }

//true when the sprite lies inside the given rectangle
    public boolean inView(Sprite s, int x, int y, int right, int bottom){
        return s.x >= x && (s.x - s.width) <= right && s.y >= y && (s.y - s.height) <= bottom;
    }

//centers the camera on the player, clamped to the level bounds
    private static void updateCamera(int realPlayerX, int realPlayerY){
        // Centres the view horizontally, using 88, which is half of the 176 px width. For example,
        // player.x 300 and width 16 give cameraX = 220 and cameraRight = 396. If Level.width is
        // 350, the right edge is held at 350 and cameraX becomes 174.
        cameraX = player.x + (player.width >> 1) - 88;
        if(cameraX < 0){ cameraX = 0; cameraRight = cameraX + 176; }
        else{
            cameraRight = player.x + (player.width >> 1) + 88;
            if(cameraRight > Level.width){
                cameraRight = Level.width;
                cameraX = cameraRight - 176;
            }
        }
        // Vertical centring uses 102, which is half of 204. Near the top the camera stays at 0,
        // and near the bottom it stops at Level.height - 204.
        cameraY = player.y - 102;
        if(cameraY < 0){ cameraY = 0; cameraBottom = cameraY + 204; }
        else{
            cameraBottom = player.y + 102;
            if(cameraBottom > Level.height){
                cameraBottom = Level.height;
                cameraY = cameraBottom - 204;
            }
        }
    }

    /**
     * Values stored in Player.direction; -1, set elsewhere in this file, means that no direction
     * is held.
     */
    private static final byte
        DIR_RIGHT=0,
        DIR_LEFT=1,
        DIR_UP=2,
        DIR_DOWN=3,
        DIAGONAL_UP_LEFT=5,
		DIAGONAL_UP_RIGHT=6; 
    
    /**
     * Sound ids passed to Resources.playSound.
     */
    private static final byte 
                SND_PEW=13,
                SND_LEVEL=14,
                SND_AMBIENT=15;

    /**
     * Draws the current state. Some branches also change state: blinkTick and texttick advance,
     * textPage is stored back after paging, and ready is set for the transition states.
     */
    public synchronized void paint(Graphics g){
        g.setFont(font);
        
        if(running){            
            if(state == STATE_PLAYING){
                // Drawing order in play: level, items, objects and exit arrows, enemies, HUD,
                // player, enemy shots, player shot, effects, message box and level text. Because
                // the HUD comes before the player, the player is drawn over it.
                g.setClip(0, 0, screenWidth, screenHeight);
                Level.draw(g);
                g.setColor(0);
                for(short i = 0; i < Level.items.size(); i++){
                    drawSprite(g, (Sprite)Level.items.elementAt(i));
                }                
                for(short j = 0; j < Level.objects.size(); j++){
                    Sprite temp = (Sprite)Level.objects.elementAt(j);
                    // Objects of types 21 to 23 appear only once the exit is unlocked; all other
                    // objects are always drawn.
                    if(temp.type < 21 || temp.type > 23 || exitUnlocked){
                        drawSprite(g, temp);
                    }
                    //blinking arrow at the level exit
                    if(temp.param == EXIT_PARAM && (temp.type < 21 || temp.type > 23)){
                        g.setClip(cameraX, cameraY, screenWidth, screenHeight);
                        // The arrow slides right by blinkTick pixels, 0 to 3, as blinkTick counts
                        // down each frame.
                        int arrowX = temp.x - cameraX + 1 + blinkTick;
                        int arrowY = temp.y + 6 - cameraY - 1;
                        
                        int clippedX = arrowX;
                        int clippedY = arrowY;
                        int cWidth = 15;
                        int cHeight = 15;
                        if(clippedX < 0){
                            cWidth += clippedX;
                            clippedX = 0;
                        }
                        if(clippedY < 0){
                            cHeight += clippedY;
                            clippedY = 0;
                        }
                        // arrowY is a bottom edge, so the 15 x 15 clip is placed above it.
                        g.setClip(clippedX, clippedY - cHeight, cWidth, cHeight);
                        // images[12] is drawn 45 px left of the arrow position, so the clip shows
                        // the 15 px wide part of the image that starts 45 px in.
                        g.drawImage(Resources.images[12], arrowX - 45, arrowY, Graphics.BOTTOM | Graphics.LEFT);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                // blinkTick cycles 3, 2, 1, 0, 3, and so on, once per painted frame.
                if(blinkTick == 0) blinkTick = 3;
                else blinkTick--;
                for(short r = 0; r < Level.enemies.size(); r++){
                    drawSprite(g, (Sprite)Level.enemies.elementAt(r));
                }
                drawHud(g);
                drawSprite(g, player);
                for(short i = 0; i < Physics.shots.length; i++){
                    if(Physics.shots[i] != null && Physics.shots[i].visible) drawSprite(g, Physics.shots[i]);
                }
                drawSprite(g, player.shot);
    
                for(short n = 0; n < Level.effects.size(); n++){
                    Sprite temp = (Sprite)Level.effects.elementAt(n);
                    drawSprite(g, temp);
                }
                if(messageActive) drawMessage(g);
                // The text is drawn only on even values of texttick. Starting at 40, it blinks
                // every frame and is visible for 20 of them.
                if(texttick > 0){
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xA0E2);
                    if(texttick % 2 == 0)
                        g.drawString(Resources.getString((short)7), getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
                    texttick--;
                }
            }else if(state == STATE_INTRO){
                g.drawImage(Resources.backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
            }else if(state == STATE_MENU){
                g.drawImage(Resources.backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);  
                short y = 0, optionWidth = 0;
                //draws the selected entry with its neighbours
                for(byte i = (byte)(menuIndex - 1); i <= (byte)(menuIndex + 1); i++){
                    // The loop draws the row before the selected one, the selected row and the row
                    // after it, wrapping at both ends. With menuIndex 0 in a seven-item menu it
                    // draws items 6, 0 and 1, so the selected row is always the middle one.
                    byte temp = i;
                    if(i < 0) temp = (byte)(currentMenu.length - 1);
                    else if(i > currentMenu.length - 1) temp = 0;
                    String itemString = Resources.getString(currentMenu[temp]);
                    // The Music and Sound rows get one of two suffix strings appended, depending
                    // on their flag.
                    if(currentMenu[temp] == MENU_MUSIC){
                        if(Resources.musicOn)
                            itemString = Resources.getString(currentMenu[temp]) + Resources.getString((short)17);
                        else
                            itemString = Resources.getString(currentMenu[temp]) + Resources.getString((short)18);
                    }else if(currentMenu[temp] == MENU_SOUND){
                        if(Resources.soundOn)
                            itemString = Resources.getString(currentMenu[temp]) + Resources.getString((short)17);
                        else
                            itemString = Resources.getString(currentMenu[temp]) + Resources.getString((short)18);
                    }
                    // Only the selected row gets a black shadow 1 px down and right. Its width
                    // positions the cursor.
                    if(temp == menuIndex){
                        optionWidth = (short)font.stringWidth(itemString);
                            g.setColor(0x000000);
                        g.drawString(itemString, (screenWidth >> 1) + 1, MENU_BASE_Y + y + 1, Graphics.TOP | Graphics.HCENTER);
                    }
                    g.setColor(0x828282);
                    g.drawString(itemString, screenWidth >> 1, MENU_BASE_Y + y, Graphics.TOP | Graphics.HCENTER);
                    
                    y += ITEM_SPACING;
                }
                // The chevrons sit around the middle row. With screenWidth 176 and a 50 px label,
                // '>' is at 88 - 25 - 8 = 55 and '<' at 55 + 50 + 12 = 117, each moved 1 px inward
                // when blinkTick is 1.
                short cursorX = (short)((screenWidth >> 1) - (optionWidth >> 1) - 8);
                short cursorY = (short)(MENU_BASE_Y + ITEM_SPACING);
                g.setColor(0x000000);
                g.drawChar('>', cursorX + blinkTick, cursorY, Graphics.TOP | Graphics.LEFT);
                g.drawChar('<', cursorX + optionWidth + 12 - blinkTick, cursorY, Graphics.TOP | Graphics.LEFT);
                if(blinkTick == 0) blinkTick = 1; else blinkTick = 0;                
            }else if(state == STATE_LOADING || state == STATE_LEVEL_START || state == STATE_CONTINUE || state == STATE_GAMEOVER){
                // The level-start text is drawn over whatever the screen already holds, with no
                // backdrop.
                if(state == STATE_LEVEL_START){
                    g.setColor(0x000000);
                    g.drawString(Resources.getString((short)20), (getWidth() >> 1) + 1, (getHeight() >> 1) - 10 + 1, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(0xA0E2);
                    g.drawString(Resources.getString((short)20), getWidth() >> 1, (getHeight() >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
                }else if(state != STATE_GAMEOVER){
                    g.drawImage(Resources.backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0x000000);
                    g.drawString(Resources.getString((short)13), (getWidth() >> 1) + 1, (getHeight() >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
                    if(state == STATE_LEVEL_START) g.setColor(0xA0E2);
                    else g.setColor(0xA2A2A2);
                    g.drawString(Resources.getString((short)13), getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
                }else{
                    g.setColor(0x000000);
                    g.drawString(Resources.getString((short)19), (getWidth() >> 1) + 1, (getHeight() >> 1) -30 + 1, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(0xA0E2);
                    g.drawString(Resources.getString((short)19), getWidth() >> 1, (getHeight() >> 1) - 30, Graphics.TOP | Graphics.HCENTER);
                }
                ready = true;
            }else if(state == STATE_MESSAGE){
		g.drawImage(Resources.backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                // The shadow pass ignores the returned page. The second pass stores it, which
                // moves textPage back to the last page if it has gone too far.
                drawText(message, g, (getWidth() >> 1) + 1, 64, (byte)5, textPage, Graphics.HCENTER);
                g.setColor(0x848484);
                textPage = drawText(message, g, getWidth() >> 1, 63, (byte)5, textPage, Graphics.HCENTER);
            }else if(state == STATE_SCORES){
				g.drawImage(Resources.backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setColor(0);
				g.drawString(Resources.getString((short)3), (getWidth() >> 1) + 1, 61, Graphics.TOP | Graphics.HCENTER);
				drawText(subtitle, g, 21, 83, (byte)10, (byte)0, Graphics.LEFT);
				drawText(message, g, 61, 83, (byte)10, (byte)0, Graphics.LEFT);
				g.setColor(0xA2A2A2);
				g.drawString(Resources.getString((short)3), getWidth() >> 1, 60, Graphics.TOP | Graphics.HCENTER);
				drawText(subtitle, g, 20, 82, (byte)10, (byte)0, Graphics.LEFT);
				drawText(message, g, 60, 82, (byte)10, (byte)0, Graphics.LEFT);
            }else if(state == STATE_NAME_ENTRY){
				g.drawImage(Resources.backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setColor(0);
				g.drawString(Resources.getString((short)3), (getWidth() >> 1) + 1, 61, Graphics.TOP | Graphics.HCENTER);
				g.drawString(Resources.getString((short)10), (getWidth() >> 1) + 1, 83, Graphics.TOP | Graphics.HCENTER);
				g.drawString(String.valueOf(Player.score), (getWidth() >> 1) + 1, 105, Graphics.TOP | Graphics.HCENTER);
				g.drawString(Resources.getString((short)9), (getWidth() >> 1) + 1, 127, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xA2A2A2);
				g.drawString(Resources.getString((short)3), getWidth() >> 1, 60, Graphics.TOP | Graphics.HCENTER);
				g.drawString(Resources.getString((short)10), getWidth() >> 1, 82, Graphics.TOP | Graphics.HCENTER);
				g.drawString(String.valueOf(Player.score), getWidth() >> 1, 104, Graphics.TOP | Graphics.HCENTER);
				g.drawString(Resources.getString((short)9), getWidth() >> 1, 126, Graphics.TOP | Graphics.HCENTER);
				
				// The five letters start 15 px left of centre and are 9 px apart. The slot under
				// the cursor is drawn in white.
				short x = (short)((getWidth() >> 1) - 15);
				for(byte i = 0; i < letterIndices.length; i++){
					g.setColor(0);
					g.drawChar(Resources.letters[letterIndices[i]], x + 1, 149, Graphics.TOP | Graphics.HCENTER);
					if(i == letterCursor) g.setColor(0xFFFFFF);
					else g.setColor(0x848484);
					g.drawChar(Resources.letters[letterIndices[i]], x, 148, Graphics.TOP | Graphics.HCENTER);
					x += 9;
				}
			}else if(state == STATE_CUTSCENE){
				// The screen is filled black before the outro image, so the area the image does
				// not cover stays black.
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawSprite(g, player);
				if(messageActive){
					g.setColor(0xA0E2);
					g.setFont(font);
					textPage = drawText(message, g, getWidth() >> 1, 58 + TEXT_TOP, (byte)5, textPage, Graphics.HCENTER);
				}
			}
        }
    }
    //draws hp stuff at top of screen
	private void drawHud(Graphics g){
		g.setClip(4, 2, 12, 13);
		g.drawImage(Resources.healthImage, 4, -11, Graphics.TOP | Graphics.LEFT);
		// Full health of 50 gives 13 * 25 / 25 = 13 px. Health 20 gives 13 * 10 / 25 = 5 px, drawn
		// at y 10 to 15. Health 1 gives 0 px.
		short healthProportion = (short)(13 * (player.health >> 1)/25);
		g.setClip(4, 15 - healthProportion, 12, healthProportion);
		g.drawImage(Resources.healthImage, 4, 2, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		
		// Text is white on dark levels and black otherwise, so it stays readable on both.
		if(Level.dark){
			g.setColor(0xFFFFFF);
		}else{
			g.setColor(0x000000);
		}

		// Spare lives are shown, which is lives minus one, and only when at least one remains.
		if(Player.lives - 1 > 0) g.drawString(Player.lives - 1 + "", 22, 2, Graphics.TOP | Graphics.LEFT);
                
		// Both counters take a 15 x 15 icon from images[9] at a different offset, one before the
		// score and one before the collected count.
		g.setClip(47, 1, 15, 15);
		g.drawImage(Resources.images[9], -13, 1, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawString(Player.score + "", 65, 2, Graphics.TOP | Graphics.LEFT);
                
		g.setClip(127, 1, 15, 15);
		g.drawImage(Resources.images[9], 52, 1, Graphics.TOP | Graphics.LEFT);	
		g.setClip(0, 0, screenWidth, screenHeight);
                
		g.drawString(Player.collected + "/9", 144, 2, Graphics.TOP | Graphics.LEFT);
		if(player.state == 6) {
			g.setColor(0xA0E2);
			// The power bar is up to 25 px tall and grows upward from y 47. Half of powerDuration
			// left gives 12 px, from y 35 to 47.
			short tBar = (short)((player.powerTimer * 25)/Player.powerDuration);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(screenWidth - 6, 47 - tBar, 4, tBar);
		}
	}

    /**
     * Draws the message box over the top of the play view. It is a black band five lines tall plus
     * 10 px, with messageImage centred at its lower edge and the current page of text on top.
     */
    private void drawMessage(Graphics g){
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
		g.setFont(font);
        // For example, a font height of 12 gives a band of 12 * 5 + 10 = 70 px.
        int msgHeight = (font.getHeight() * 5) + 10;
        g.fillRect(0, 0, 176, msgHeight);
        g.drawImage(Resources.messageImage, (screenWidth >> 1) - (Resources.messageImage.getWidth() >> 1), msgHeight - 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xA0E2);
        textPage = drawText(message, g, getWidth() >> 1, TEXT_TOP, (byte)5, textPage, Graphics.HCENTER);
    }

//draws page textPage of numLines lines; returns textPage - 1 when that page does not exist
    private byte drawText(String text, Graphics g, int x, int y, byte numLines, byte textPage, int flag){
        int lineY = y;
        short start = 0;
        
		// Pages hold numLines lines each, so page p starts after numLines * p newlines. With 5
		// lines per page, page 2 skips 10 newlines. If too few exist, the method returns textPage
		// - 1 and draws nothing.
		byte linesToSkip = (byte)(numLines*textPage);
        for(byte s = 0; s < linesToSkip; s++){
            short temp = (short)message.indexOf("\n", start);
            if(temp == -1) return (byte)(textPage - 1);
            else start = (short)(temp + 1);
        }        
        // Draws up to numLines lines, each ending at the next "\n" or at the end of text. It stops
        // early once start passes the text's end.
        for(int q = 0; q < numLines; q++){
            short nextNewLine = (short)text.indexOf("\n", start + 1);
            if(nextNewLine == -1) nextNewLine = (short)text.length();
            g.drawString(text.substring(start, nextNewLine), x, lineY, Graphics.TOP | flag);
            lineY += font.getHeight();
            start = (short)(nextNewLine + 1);
            if(start >= text.length()) break;
        }        
        // Returning the page it was given tells callers that this page exists.
        return textPage;
    }
    
    /**
     * Rectangle overlap test on hit boxes, where hitX is the left edge and hitY the bottom edge,
     * extending right by hitWidth and up by hitHeight. The comparisons are strict, so boxes that
     * only touch along an edge do not collide.
     */
    public boolean collides(Sprite a, Sprite b){
        return b.hitX+b.hitWidth >  a.hitX                      &&
                b.hitY >  a.hitY-a.hitHeight &&
                b.hitX < a.hitX+a.hitWidth&&
                b.hitY-b.hitHeight < a.hitY;
    }
	
    /**
     * Called when the canvas is hidden. Sound stops and the menu opens without restarting music;
     * the intro goes on, as it opens the main menu itself.
     */
    public void hideNotify(){
        Resources.stopSound();
        // The menu opens without music, because sound was just stopped.
        if(state != STATE_INTRO) resetToMenu(false);
    }

    //param value of the level exit
    private static final byte EXIT_PARAM = 127, HIT_BLINK_TICKS = 10;
    //menu entries, also the string ids of their labels
    private static final byte MENU_PLAY = 0, MENU_RESUME = 1, MENU_CONTINUE = 2, MENU_HIGH_SCORES = 3, MENU_CREDITS = 4, MENU_HELP = 5, MENU_EXIT = 6, MENU_MUSIC = 14, MENU_SOUND = 16, MENU_BACK = 22, MENU_SETTINGS = 23;
    
    /**
     * One frame per call. It repaints, queues the next call with callSerially, and only then does
     * this state's work. Because the next call is already queued, an exception caught by the outer
     * try does not stop the loop.
     */
    public synchronized void run(){
        try{
        if(running){
            repaint();
			//schedule the next frame
			game.display.callSerially(this);
			// Play and the intro sleep too, so the game runs at about 20 frames a second.
			if(state == STATE_PLAYING || state == STATE_INTRO) Thread.sleep(50);
			
			// A play frame runs in this order: blink, player move, player shot, camera, in-view
			// enemies, enemy shots, items, objects and effects. Then come object contacts, item
			// pickups, enemy contacts, shot hits and the lives check.
			if(state == STATE_PLAYING){
                        	// All of this is skipped while a message is open, which freezes the
                        	// level.
                        	if(!messageActive){
                            // After a hit the player blinks for 20 frames, switching visibility
                            // each frame, and always ends visible. Enemy contact and enemy shots
                            // do no damage while blinkTicks is above 0.
                            if(player.blinkTicks > 0){
                                player.blinkTicks--;
                                if(player.blinkOn)
                                    player.visible = false;
                                else
                                    player.visible = true;
                                player.blinkOn = !player.blinkOn;
                                if(player.blinkTicks == 0)
                                    player.visible = true;
                            }
                            player.update();
                            if(player.shot.visible){
                                Physics.update(player.shot);
                            }
                            prevCameraX = cameraX; prevCameraY = cameraY;
                            updateCamera(player.x, player.y);

                            for(short p = 0; p < Level.enemies.size(); p++){
                                Sprite temp = (Sprite)Level.enemies.elementAt(p);
                                // Only sprites within 60 px of the camera window are updated and
                                // made visible; the rest are hidden and do not move.
                                if(inView(temp, cameraX - 60, cameraY - 60, cameraRight + 60, cameraBottom + 60)){
                                    temp.visible = true;                            
                                    Physics.update(temp);
                                }else temp.visible = false;
                            }
                            for(byte i = 0; i < Physics.shots.length; i++){
                                if(Physics.shots[i] != null && Physics.shots[i].visible)
                                    Physics.update(Physics.shots[i]);
                            }
                            for(short j = 0; j < Level.items.size(); j++){
                                Sprite temp = (Sprite)Level.items.elementAt(j);
                                if(inView(temp, cameraX - 60, cameraY - 60, cameraRight + 60, cameraBottom + 60)){
                                    temp.visible = true;                            
                                    Physics.update(temp);
                                }else temp.visible = false;
                            }
                            for(short k = 0; k < Level.objects.size(); k++){
                                Sprite temp = (Sprite)Level.objects.elementAt(k);
                                if(inView(temp, cameraX - 60, cameraY - 60, cameraRight + 60, cameraBottom + 60)){
                                    temp.visible = true;                            
                                    Physics.update(temp);
                                }else temp.visible = false;
                            }
                            // Effects are removed from the list once Physics.update has made them
                            // invisible.
                            for(short m = 0; m < Level.effects.size(); m++){
                                Sprite tempExp = (Sprite)Level.effects.elementAt(m);
                                Physics.update(tempExp);
                                if(!tempExp.visible)
                                    Level.effects.removeElementAt(m);
                            }
                            for(short i = 0; i < Level.objects.size(); i++){
                                Sprite temp = (Sprite)Level.objects.elementAt(i);
                                if(temp.visible){
                                    if(collides(player, temp)){
                                        // blinkTicks acts as a latch for objects. The exit sets it
                                        // to -1 so that it fires only once, and it is cleared to 0
                                        // whenever the player stops overlapping the object.
                                        if(temp.blinkTicks == 0){
                                            if(temp.param == EXIT_PARAM){
                                                // The exit opens once it is unlocked and either the
                                                // action key was pressed or the level is 4, 8 or 12,
                                                // where touching is enough. It adds 25 points and
                                                // goes to level start, or to game over on
                                                // BONUS_LEVEL.
                                                if(exitUnlocked && (actionPressed || level == 4 || level == 8 || level == 12)){
                                                    if(level == 4 || level == 8 || level == 12){
                                                        Resources.playSound(SND_PEW);
                                                    }
                                                    temp.blinkTicks = -1;
                                                    Player.score += 25;
                                                    if(level == BONUS_LEVEL) state = STATE_GAMEOVER;
                                                    else state = STATE_LEVEL_START;
                                                    actionPressed = false;
                                                }
                                            }else{
                                                // Any other object shows the string whose id is its
                                                // param. The box opens only if the action key was
                                                // pressed while touching it.
                                                textPage = 0;
                                                message = Resources.getString(temp.param);
                                                if(actionPressed)
                                                    messageActive = true;
                                            }
                                        }
                                    }else
                                        temp.blinkTicks = 0;
                                }
                            }
                            for(short t = 0; t < Level.items.size(); t++){
                                Sprite temp = (Sprite)Level.items.elementAt(t);
                                if(temp.visible && collides(player, temp)){
                                    // Pickups: 12 adds a life; 13 raises powerLevel up to 2; 14
                                    // heals 15 up to a cap of 50, so 42 becomes 50; 15 sets player
                                    // state 6; 16 adds 1 point; and 24 counts a collectible.
                                    switch(temp.type){
                                        case 12:
                                            Player.lives++;
                                            Resources.playSound(SND_PEW);
                                            break;
                                        case 13: if(player.powerLevel < 2) player.powerLevel++; Resources.playSound(SND_PEW); break;
                                        case 14: 
                                            player.health += 15; 
                                            if(player.health > 50) player.health = 50; 
                                            Resources.playSound(SND_PEW);
                                            break;
                                        case 15: 
                                            player.setState((byte)6); 
                                            Resources.playSound(SND_PEW);
                                            break;
                                        case 16: Player.score++; Resources.playSound(SND_PEW); break;
                                        case 24: Player.collected++; Resources.playSound(SND_PEW); break;
                                    }
                                    // A picked-up item is replaced by a short effect sprite at its
                                    // position. The exception is a type 15 item on level 6, which
                                    // stays in the list.
                                    if(level != 6 || temp.type != 15){
                                        Level.items.removeElementAt(t);
                                        Sprite exp = new Sprite((byte)18, (byte)12, temp.x, temp.y, (byte)15, (byte)15, (byte)100, (byte)0, (short)0, (short)0, (short)0);
                                        Sprite.startAnimation(exp, (byte)0, true);
                                        exp.visible = true;
                                        Level.effects.addElement(exp);
                                    }
                                }
                            }
                            for(short z = 0; z < Level.enemies.size(); z++){
                                Sprite temp = (Sprite)Level.enemies.elementAt(z);
                                if(temp.visible){
                                    // Hit enemies blink the same way as the player, ending visible
                                    // once blinkTicks reaches 0.
                                    if(temp.blinkTicks > 0){
                                        temp.blinkTicks--;
                                        if(temp.blinkOn)
                                            temp.visible = false;
                                        else
                                            temp.visible = true;
                                        temp.blinkOn = !temp.blinkOn;
                                        if(temp.blinkTicks == 0)
                                            temp.visible = true;
                                    }
                                    // Contact damage applies only when the player is not blinking
                                    // and not in state 8. Any damage that leaves health above 0
                                    // starts 20 frames of blinking.
                                    if(player.blinkTicks == 0 && collides(player, temp) && player.state != 8){
                                        player.health -= temp.damage;
                                        if(player.health <= 0){
                                            player.setState((byte)8);
                                            Resources.playSound(SND_PEW);
                                        }
                                        else{
                                            player.blinkTicks = 20;
                                            Resources.playSound(SND_PEW);
                                        }
                                    }
                                    // The player's shot disappears on its first hit. Damage is
                                    // subtracted from the enemy's health, which can go below 0.
                                    if(player.shot.visible && collides(player.shot, temp) ){
                                        temp.health -= player.shot.damage;
                                        player.shot.visible = false;
                                        if(temp.health <= 0){
                                            Player.score += temp.points;
                                            // Killing an enemy of type 8 to 10 unlocks the level
                                            // exit, which is what opens levels 4, 8 and 12.
                                            if(temp.type >= 8 && temp.type <= 10){
                                                exitUnlocked = true;
                                                Resources.playSound(SND_PEW);
                                            }else
                                                Resources.playSound(SND_PEW);
                                            //check if enemy leaves the item after death
                                            if((Math.abs(temp.param) >= 12 && Math.abs(temp.param) <= 16) || Math.abs(temp.param) == 24){
                                                // An enemy whose param has an absolute value from 12
                                                // to 16, or of 24, drops an item of that type where
                                                // it died; a param of -13 drops type 13, for
                                                // example.
                                                Sprite gift = new Sprite((byte)Math.abs(temp.param), (byte)9, temp.x, temp.y, (byte)15, (byte)15, (byte)0, (byte)0, (short)0, (short)0, (short)0);
                                                Sprite.startAnimation(gift, (byte)0, true);
                                                gift.visible = true;
                                                Level.items.addElement(gift);
                                            }
                                            // Removing an element shifts the later enemies down
                                            // one place.
                                            Level.enemies.removeElementAt(z);
                                            Sprite exp = new Sprite((byte)19, (byte)11, temp.x, temp.y, (byte)24, (byte)24, (byte)100, (byte)0, (short)0, (short)0, (short)0);
                                            Sprite.startAnimation(exp, (byte)0, true);
                                            exp.visible = true;
                                            Level.effects.addElement(exp);
                                        }else{
                                            // A hit enemy blinks for HIT_BLINK_TICKS frames.
                                            temp.blinkTicks = HIT_BLINK_TICKS;
                                            Resources.playSound(SND_PEW);
                                        }
                                    }
                                }
                            }
                            // Enemy shots follow the same rules as contact. The shot that hits
                            // disappears, and health at or below 0 puts the player in state 8.
                            for(short s = 0; s < Physics.shots.length; s++){
                                if(Physics.shots[s] != null && Physics.shots[s].visible && player.state != 8 && player.blinkTicks == 0 && collides(player, Physics.shots[s])){
                                    player.health -= Physics.shots[s].damage;
                                    if(player.health <= 0){
                                        player.setState((byte)8);
                                        Resources.playSound(SND_PEW);
                                    }
                                    else{
                                        player.blinkTicks = 20;
                                    }
                                    Physics.shots[s].visible = false;
                                }
                            }
                        }
                        // This check runs even while a message is open, so losing the last life
                        // always ends the game.
                        if(Player.lives <= 0)
                            state = STATE_GAMEOVER;
            }else if(state == STATE_CUTSCENE){
                            // The cutscene runs at about 5 frames a second. The player walks 4 px
                            // per frame until it is 32 px from its start, which takes 8 frames,
                            // then stops and opens the outro text.
                            try{
                                Thread.sleep(200);
                            }catch(Exception e){}
                            if(player.x - player.startX < 32){
                                player.x += 4;
                                Sprite.animate(player);
                            }else if(!actionPressed && !messageActive){
                                player.setState((byte)0);
                                Sprite.animate(player);
                                messageActive = true;
                                textPage = 0;
                                message = Resources.getString((short)42);
                            }
            }else if(state == STATE_INTRO){
                // Tick 0 shows the intro backdrop at once. Loading happens on tick 1, so the
                // backdrop is painted first, and load failures are ignored.
                if(introTick == 0){
					Resources.backdrop = Image.createImage("/intro.png");
				}else if(introTick == 1){
					try{
						Resources.prepare();
                    	Resources.init();
                    	Resources.playSound(SND_AMBIENT);
                    	Level.prepare();
						Level.init();
					}catch(Exception e){
					}
                }else if(introTick == 72){
					// After 72 ticks, with 50 ms sleeps plus loading time, the intro hands over to
					// the main menu.
					Resources.backdrop = Image.createImage("/menu.png");
					currentMenu = MAIN_MENU;
					menuFlag = 0;
					state = STATE_MENU;
				}
				introTick++;
            }else if(state == STATE_MENU){
				// Paces the menu's redraws, so the cursor blinks at a steady rate.
				try{
					Thread.sleep(50);
				}catch(Exception e){}
            }else if(state == STATE_LOADING){
				// Waits for paint to show the loading text, then starts a fresh game at level 1.
				if(ready){
					ready = false;
					try{
						Thread.sleep(100);
                                        }catch(Exception e){}
					loadLevel();
                    state = STATE_PLAYING;
                }
            }else if(state == STATE_LEVEL_START){
                if(ready){
                    ready = false;
                    // advanceState may switch to the cutscene instead of play. The save after the
                    // 500 ms pause runs in both cases, and a failed save is ignored.
                    advanceState();
                    try{
                        Thread.sleep(500);
                        Resources.saveGame(player, level);
                    }catch(Exception e){}
                }
            }else if(state == STATE_CONTINUE){
                if(ready){
                    try{
                        Thread.sleep(100);
                        // loadGame returns the saved level, or -1 when there is none, which
                        // becomes level 1. Any failure falls back to loadLevel, which starts a new
                        // game.
                        level = Resources.loadGame(player);
                        if(level == -1) level = 1;
                        Level.load(this, level);
                        // The exit lock follows the same multiple-of-4 rule as advanceState.
                        if(level % 4 == 0) exitUnlocked = false;
                        else exitUnlocked = true;
                        System.gc();
                    }catch(Exception e){loadLevel();}
					reset = 0; System.gc();
					// The camera is centred on the loaded player, and prevCamera is set to match.
					updateCamera(player.x, player.y);
                    prevCameraX = cameraX; prevCameraY = cameraY;
                    state = STATE_PLAYING;
                }
            }else if(state == STATE_GAMEOVER){
                // Waits 1.5 s on the game-over text. A score that ranks in the table goes to name
                // entry; otherwise the table is shown.
                if(ready){
                    ready = false;
                    try{
                        Thread.sleep(1500);
                    }catch(Exception e){}
                    if(Resources.highScoreRank(Player.score) != -1){
                        state = STATE_NAME_ENTRY;
                        letterCursor = 0;
                    }else{
                        message = Resources.getHighScores();
                        subtitle = Resources.getHighScoreRanks();
                        state = STATE_SCORES;
                        textPage = 0;
                    }
                    // The game is reset to the start: no Resume in the menu, level 1, and ambient
                    // music playing again.
                    currentMenu = MAIN_MENU;
                    menuFlag = 0;
                    level = 1;
                    reset = 1;
                    Resources.playSound(SND_AMBIENT);
                }
            }
        }
        }catch(Exception e){
	}
    }

}
