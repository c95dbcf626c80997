/*
 * Decorative sprite that reads only the base Sprite record, draws one image chosen by kind, and
 * formats its position and kind as text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class BackgroundImage
extends Sprite {

    /**
     * Adds no fields, so its stream record is exactly the Sprite record.
     */
    public void load(DataInputStream dataInputStream) throws IOException {
        super.load(dataInputStream);
    }

    /**
     * kind selects images[64 + kind]. posX and posY give the top-left corner.
     */
    public void render(Graphics graphics) {
        graphics.drawImage(Assets.images[64 + this.kind], this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
    }

    public String describe() {
        return new StringBuffer().append("BackgroundImage {").append(this.posX).append(",").append(this.posY).append("} data:").append(this.kind).toString();
    }
}
