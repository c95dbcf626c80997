/*
 * Hazard sprite driven by kind: some kinds wait until the player is near, then fall 12 pixels per
 * tick until they land, and the active ones hurt the player on overlap. updateBehavior advances
 * the fall and the phase counter before the hit test, and render picks an image from kind and
 * phase.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class DamageObject
extends Sprite {

    public byte phase;

    public void load(DataInputStream dataInputStream) throws IOException {
        super.load(dataInputStream);
        this.phase = dataInputStream.readByte();
    }

    public String describe() {
        return new StringBuffer().append("DamageObject {").append(this.posX).append(", ").append(this.posY).append("} ").append(this.kind).toString();
    }

    public void updateBehavior() {
        Player player = Level.player;
        animation: {
            falling: {
                // Kind 0 does nothing, 2 skips the fall, 4 and 20 wait, 12 and 28 fall, and other
                // kinds such as 1 go straight to the hit test.
                switch (this.kind) {
                    case 0: {
                        return;
                    }
                    case 2: {
                        break falling;
                    }
                    case 4:
                    case 20: {
                        // starts falling once the player comes close
                        if (Level.currentLevelIndex == player.level && player.posX + 16 + 45 > this.posX && player.posX - 11 - 45 < this.posX) {
                            // Bit 8 turns 4 into 12 and 20 into 28, so later ticks fall without
                            // retesting; phase 9 lets this same tick reach the hit test.
                            this.phase = 9;
                            this.kind |= 8;
                            break;
                        }
                        return;
                    }
                    case 12:
                    case 28: {
                        break;
                    }
                    default: {
                        break animation;
                    }
                }
                this.posY += 12;
                // Landing snaps to y 101; kind 28 then vanishes as kind 0, while 12 becomes 2.
                if (this.posY >= 94) {
                    this.posY = 101;
                    this.posX -= 5;
                    if ((this.kind & 16) != 0) {
                        this.kind = 0;
                        return;
                    }
                    this.kind = 2;
                }
            }
            // Phase counts up, skipping the test, until the increment reaches 10; from then it
            // toggles 10 and 9 and tests every tick. After a hit, phase &= 1 leaves 0 or 1, so 9
            // or 8 ticks pass untested.
            if (++this.phase <= 9) return;
            if (this.phase > 10) {
                this.phase -= 2;
            }
        }
        int width;
        int height;
        int damage;
        if (this.kind == 1) {
            width = 21;
            height = 13;
            damage = 15;
        } else if (this.posY < 101) {
            width = 11;
            height = 20;
            damage = 15;
        } else {
            width = 21;
            height = 13;
            damage = 10;
        }
        if (Level.currentLevelIndex == player.level && player.posX + 16 >= this.posX + 4 && player.posX <= this.posX + width - 4 && player.posY + 32 >= this.posY + 5 && player.posY <= this.posY + height - 5) {
            // Kind 1 hurts once per contact: phase 1 blocks repeats until the player leaves and
            // phase is cleared.
            if (this.kind == 1) {
                if (this.phase != 0) return;
                this.phase = 1;
            }
            player.takeDamage(damage);
            this.phase &= 1;
        } else if (this.kind == 1) {
            this.phase = 0;
        }
    }

    public void render(Graphics graphics) {
        int n;
        switch (this.kind) {
            default: {
                return;
            }
            case 2: {
                n = 62 + (this.phase & 1);
                break;
            }
            case 1: {
                n = 88;
                break;
            }
            case 12: 
            case 28: {
                n = 61;
            }
        }
        graphics.drawImage(Assets.images[n], this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
    }
}
