/*
 * Keeps one best result (score, time and whether a result exists) in the record store under
 * "ArmyMenHighScore" as two ints and a boolean, and shows it as text in a scrolling Menu. The
 * constructor loads the record, and submit replaces it only when the new score plus time bonus
 * beats the stored total. Every change rewrites the record and rebuilds the menu text through
 * buildLabel. tick, called each frame, scrolls the menu and reports the confirm key press, and
 * draw paints the background, the menu and the bobbing scroll arrows.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class HighScore {
    private int bestScore, bestTime;
    private boolean hasRecord;
    private Menu menu;
    private boolean wasPressed;
    private int elapsed;

    public HighScore() {
        menu = new Menu();
        menu.init(GameEngine.getSaveData(), false, false);
        menu.setX(17);
        menu.setY(20);
        menu.setWidth(140);
        menu.setHeight(166);
        menu.setSpacing(3);
        // The record is opened once to test that it exists and again to read it; a failed read
        // leaves the zero defaults.
        if (hasSavedScore()) {
            try {
                DataInputStream in = Device.loadRecord("ArmyMenHighScore");
                bestScore = in.readInt();
                bestTime = in.readInt();
                hasRecord = in.readBoolean();
                in.close();
            } catch (Exception e) {
            }
        }
        refreshLabel();
    }

    private static boolean hasSavedScore() {
        DataInputStream in = Device.loadRecord("ArmyMenHighScore");
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
            return true;
        } else {
            return false;
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(bestScore);
            out.writeInt(bestTime);
            out.writeBoolean(hasRecord);

            Device.saveRecord("ArmyMenHighScore", buffer);
            out.close();
            buffer.close();
        } catch (Exception e) {
        }
    }

    public final void reset() {
        bestScore = 0;
        bestTime = 0;
        hasRecord = false;
        refreshLabel();
        save();
    }

    public final void submit(int score, int time) {
        int oldTotal = totalScore(bestScore, bestTime, hasRecord);
        int newTotal = totalScore(score, time, true);
        if (newTotal>oldTotal) {
            bestScore = score;
            bestTime = time;
            hasRecord = true;
            refreshLabel();
        }
        // Saves even when the result is not better, and a tie keeps the stored result because the
        // comparison is strict.
        save();
    }

    private static int bonusFor(int time, boolean hasRecord) {
        if (!hasRecord) {
            return 0;
        }
        // Takes two points off per full 1000 of time, floored at 0: a time of 95500 gives 95 and a
        // bonus of 12000-190 = 11810, and from 6000000 on the bonus is 0.
        int bonus = 12000 - (time/1000)*2;
        if (bonus<0) {
            bonus = 0;
        }
        return bonus;
    }

    private static int totalScore(int score, int time, boolean hasRecord) {
        return score+bonusFor(time, hasRecord);
    }

    public static char[] buildLabel(int labelId, int score, int time, boolean hasRecord) {
        BitmapFont font = GameEngine.getSaveData();
        String scoreStr = "" + new String(font.getLine(labelId))+score+
                new String(font.getLine(30))+
                Draw.formatTime(time)+
                new String(font.getLine(35))+
                bonusFor(time, hasRecord)+
                new String(font.getLine(31))+
                totalScore(score, time, hasRecord);
        return scoreStr.toCharArray();
    }

    private void refreshLabel() {
        // The bonus is computed from the stored time.
        char[] label = buildLabel(29, bestScore, bestTime, hasRecord);
        menu.setText(label);
    }

    public final boolean tick(int elapsed) {
        final boolean pressed = Device.isKeyHeld(128);
        boolean upPressed = Device.isKeyHeld(1);
        boolean downPressed = Device.isKeyHeld(2);
        this.elapsed+= elapsed;
        // Scroll speed is five text line heights.
        int speed = GameEngine.getSaveData().getSheet().getLineHeight()*5;
        if (upPressed) {
            menu.scrollUp(speed, elapsed);
        }
        if (downPressed) {
            menu.scrollDown(speed, elapsed);
        }
        // Returns false only on the tick the key goes down; holding it keeps returning true
        // because wasPressed stays set.
        if (pressed && !wasPressed) {
            wasPressed = true;
            return false;
        }
        wasPressed = pressed;
        return true;

    }

    public final void draw(Graphics g) {
        TileMap sprite = ResourceManager.getInstance().menu;
            final int topColor = 3163657;
            final int bottomColor = 1649939;
        Draw.fillGradient(g, 0, 0, 176, 104, topColor, bottomColor);
        Draw.fillGradient(g, 0, 104, 176, 104, bottomColor, topColor);
        menu.draw(g, 0, 0);
        // Example: a remainder of 750 folds to 250, giving an offset of half the arrow's bound
        // height.
        int bob = elapsed%1000;

        // triangle wave 0..500..0 over one second, used to bob the scroll arrows
        if (bob>500) {
            bob = 1000-bob;
        }
        bob = bob*sprite.getBoundHeight(17, 0)/500;
        if (menu.hasUp()) {
            sprite.drawAnimated(g, 17, 0, 88, menu.getY()-bob-1, 0);
        }
        if (menu.hasDown()) {
            sprite.drawAnimated(g, 18, 0, 88, menu.getY()+menu.getHeight()+bob+1, 0);
        }
        GameEngine.drawOverlay(g, -1, -1, Graphics.VCENTER);
    }
}
