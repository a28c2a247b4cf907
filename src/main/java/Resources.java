import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Texts, images, sounds, settings, the saved game and the high-score table. The texts are the
 * lines of /strings.txt, the line number a text's id, with a written \n for a line break. The
 * sprite sheets are /i0.png to /i12.png, the sounds /s13.wav to /s15.wav. The saved game and the
 * table live in the record stores "save" and "scores".
 */
public class Resources{
    public static Image backdrop, healthImage, messageImage;
    //sprite sheets, indexed by the image argument of new Sprite(...)
    public static Image[] images = new Image[13];
    public static boolean musicOn = true, soundOn = true;
    public static char[] letters = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static String[] strings;
    private static javax.microedition.media.Player music;
    private static final byte MAX_SCORES = 10;
    private static String[] scoreNames = new String[MAX_SCORES];
    private static int[] scores = new int[MAX_SCORES];
    private static byte scoreCount = 0;
    
    //what release() keeps: the texts, the HUD images and the high-score table
    public static void prepare() throws Exception{
        strings = lines("/strings.txt");
        for(short i = 0; i < strings.length; i++){
            for(int n = strings[i].indexOf("\\n"); n != -1; n = strings[i].indexOf("\\n"))
                strings[i] = strings[i].substring(0, n) + "\n" + strings[i].substring(n + 2);
        }
        healthImage = Image.createImage("/health.png");
        messageImage = Image.createImage("/message.png");
        byte[] data = readRecord("scores");
        scoreCount = 0;
        if(data != null){
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            scoreCount = in.readByte();
            for(byte i = 0; i < scoreCount; i++){
                scoreNames[i] = in.readUTF();
                scores[i] = in.readInt();
            }
        }
    }
    
    //the sprite sheets, which release() drops
    public static void init() throws Exception{
        for(byte i = 0; i < images.length; i++) images[i] = Image.createImage("/i" + i + ".png");
    }
    
    public static void release(){
        for(byte i = 0; i < images.length; i++) images[i] = null;
    }
    
    public static String[] lines(String name) throws Exception{
        InputStream in = Resources.class.getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for(int b = in.read(); b != -1; b = in.read()) bytes.write(b);
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        for(int from = 0; from < text.length(); ){
            int to = text.indexOf('\n', from);
            if(to == -1) to = text.length();
            lines.addElement(text.substring(from, to));
            from = to + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    public static String getString(short id){
        return strings[id];
    }
    
    /**
     * 13 is the sound of shots, pickups and hits; 14 (level start) and 15 (ambient, looping) are
     * music. A sound the device cannot play is skipped.
     */
    public static void playSound(byte id){
        if(!soundOn || (id != 13 && !musicOn)) return;
        try{
            javax.microedition.media.Player p = Manager.createPlayer(Resources.class.getResourceAsStream("/s" + id + ".wav"), "audio/x-wav");
            if(id != 13){
                stopSound();
                music = p;
                if(id == 15) p.setLoopCount(-1);
            }
            p.start();
        }catch(Exception e){}
    }
    
    public static void stopSound(){
        if(music != null){
            try{
                music.close();
            }catch(Exception e){}
            music = null;
        }
    }
    
    private static byte[] readRecord(String store) throws Exception{
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try{
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        }finally{
            rs.closeRecordStore();
        }
    }
    
    private static void writeRecord(String store, ByteArrayOutputStream bytes) throws Exception{
        byte[] data = bytes.toByteArray();
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try{
            if(rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
        }finally{
            rs.closeRecordStore();
        }
    }
    
    public static void saveGame(Player p, byte level) throws Exception{
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(level);
        out.writeByte(Player.lives);
        out.writeInt(Player.score);
        out.writeByte(Player.collected);
        out.writeByte(p.health);
        out.writeByte(p.powerLevel);
        writeRecord("save", bytes);
    }
    
    //the saved level, or -1 when nothing is saved
    public static byte loadGame(Player p) throws Exception{
        byte[] data = readRecord("save");
        if(data == null) return -1;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        byte level = in.readByte();
        Player.lives = in.readByte();
        Player.score = in.readInt();
        Player.collected = in.readByte();
        p.health = in.readByte();
        p.powerLevel = in.readByte();
        return level;
    }
    
    //the place the score would take in the table, or -1 when it does not rank
    public static byte highScoreRank(int score){
        for(byte i = 0; i < MAX_SCORES; i++)
            if(i == scoreCount || score > scores[i]) return i;
        return -1;
    }
    
    public static void saveHighScore(int score, String name) throws Exception{
        byte rank = highScoreRank(score);
        if(rank == -1) return;
        if(scoreCount < MAX_SCORES) scoreCount++;
        for(byte i = (byte)(scoreCount - 1); i > rank; i--){
            scoreNames[i] = scoreNames[i - 1];
            scores[i] = scores[i - 1];
        }
        scoreNames[rank] = name;
        scores[rank] = score;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(scoreCount);
        for(byte i = 0; i < scoreCount; i++){
            out.writeUTF(scoreNames[i]);
            out.writeInt(scores[i]);
        }
        writeRecord("scores", bytes);
    }
    
    //one "NAME SCORE" line per entry, best first
    public static String getHighScores(){
        String table = "";
        for(byte i = 0; i < scoreCount; i++)
            table += (i > 0 ? "\n" : "") + scoreNames[i] + " " + scores[i];
        return table;
    }
    
    public static String getHighScoreRanks(){
        String ranks = "";
        for(byte i = 0; i < scoreCount; i++)
            ranks += (i > 0 ? "\n" : "") + (i + 1) + ".";
        return ranks;
    }
}
