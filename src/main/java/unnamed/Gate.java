/*
 * Gate sprite whose open state comes from the active level's group-1 object at index kind;
 * updateTile writes that state into the level's tiles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Gate
extends Sprite {

    public boolean isOpen() {
        return Level.activeLevel.objects[1][this.kind].kind == 1;
    }

    /**
     * The column is the offset from the level's left edge over 40, e.g. posX 130 with level posX
     * 50 gives 2; tiles other than 6, 8, 14 and 15 stay unchanged.
     */
    public void updateTile() {
        int levelX = Level.activeLevel.posX;
        int column = (this.posX - levelX) / 40;
        byte tile = Level.activeLevel.tiles[column];
        if (!this.isOpen()) {
            if (tile == 6) {
                Level.activeLevel.tiles[column] = 14;
                return;
            }
            if (tile == 8) {
                Level.activeLevel.tiles[column] = 15;
                return;
            }
        } else {
            if (tile == 14) {
                Level.activeLevel.tiles[column] = 6;
                return;
            }
            if (tile == 15) {
                Level.activeLevel.tiles[column] = 8;
                return;
            }
        }
    }

    public void render(Graphics graphics) {
        graphics.drawImage(Assets.images[85], this.posX + 10, this.posY, Graphics.TOP | Graphics.LEFT);
    }
}
