/*
 * Switch sprite that, when activate is called, alters a linked passage and a linked door in
 * Level.levels; load reads the section and index of each link after the base Sprite fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class FloorSwitch
extends Sprite {

    public byte passageSection;
    public byte passageIndex;
    public byte doorSection;
    public byte doorIndex;

    /**
     * A negative index disables that link. Clears bit 0 of the passage's state and sets the door's
     * kind to 20, returning true only if either actually changed, so an immediate repeat returns
     * false.
     */
    public boolean activate() {
        Passage passage;
        boolean changed = false;
        if (this.passageIndex >= 0 && ((passage = (Passage)Level.levels[this.passageSection].objects[4][this.passageIndex]).state & 1) != 0) {
            passage.state &= -2;
            changed = true;
        }
        if (this.doorIndex >= 0) {
            Sprite door = Level.levels[this.doorSection].objects[3][this.doorIndex];
            if (door.kind != 20) {
                door.kind = 20;
                changed = true;
            }
        }
        return changed;
    }

    public void render(Graphics graphics) {
        // Drawn with one fixed image whatever its links' state.
        graphics.drawImage(Assets.images[89], this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
    }

    public void load(DataInputStream dataInputStream) throws IOException {
        super.load(dataInputStream);
        this.passageSection = dataInputStream.readByte();
        this.passageIndex = dataInputStream.readByte();
        this.doorSection = dataInputStream.readByte();
        this.doorIndex = dataInputStream.readByte();
    }

    public String describe() {
        return new StringBuffer().append("FloorSwitch {").append(this.posX).append(", ").append(this.posY).append("} ").append(this.passageIndex).append("@").append(this.passageSection).append(" ").append(this.doorIndex).append("@").append(this.doorSection).toString();
    }
}
