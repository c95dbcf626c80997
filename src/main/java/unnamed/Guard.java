/*
 * Guard enemy run as a state machine inside setState: advanceFrame calls it with the next frame
 * each tick, and it stores state and frame, then runs the current action, which may switch action
 * by calling itself with frame 0 so the new one acts in the same tick. Walking goes through move,
 * which stops short of the nearest door and guard ahead and the level edges. Attacks hurt the
 * player directly or through shoot, which can also hit a door, and render clips one frame out of
 * an image strip.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.eldevik.nt.NTApp;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Guard enemy. The low nibble of state selects the action handled in setState, and bit 0x10 is
 * facing right. frame counts ticks within the current action.
 */
public class Guard
extends Sprite {

    /**
     * Shared by all guards. shoot sets these, and the next render of any guard draws a
     * 1-pixel yellow line at y 87, then sets the width back to 0.
     */
    public static int shotX;
    public static int shotWidth;
    /**
     * Start x of each frame in the strip: frame i spans frameOffsets[i] to frameOffsets[i + 1], so
     * frame 0 is 15 wide, and the last entry, 390, ends the final frame.
     */
    public static final short[] frameOffsets = {
        0x0000, 0x000F, 0x001A, 0x0023, 0x0030, 0x003A, 0x0045, 0x0055,
        0x0066, 0x007E, 0x00A2, 0x00C3, 0x00DA, 0x00F0, 0x0100, 0x0112,
        0x0126, 0x0138, 0x014B, 0x016C, 0x0186 };
    /**
     * Per-frame x shift of the clip box from posX when facing left; render uses clipOffsetRight
     * instead when facing right.
     */
    public static final byte[] clipOffsetLeft = {
        0,  4, 3, 4, 4, 2, 0, -1, -8, -20, -19, -9, -2,  1,  1,  1,  1,  1, -19, -12 };
    public static final byte[] clipOffsetRight = {
        0,  0, 3, -2, 1, 2, -3,  2,  2,   2,  1,  1, -4, -1, -3, -5, -3, -4,   1,   1 };
    public byte health;
    // low nibble: action, bit 0x10: facing right
    public byte state;
    public byte frame;
    /**
     * Negative means none; with keyIndex >= 0 the guard shoots instead of striking, and on dying
     * moves group-8 object keyIndex to y 98.
     */
    public byte keyIndex;
    /**
     * posX limits for actions 1 and 5; reaching one snaps posX to it and turns the guard around.
     */
    public short patrolStart;
    public short patrolEnd;

    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        this.health = stream.readByte();
        this.state = stream.readByte();
        this.frame = stream.readByte();
        this.keyIndex = stream.readByte();
        this.patrolStart = stream.readShort();
        this.patrolEnd = stream.readShort();
    }

    /**
     * True when the player is in this level, at most 26 pixels above the guard, not in player
     * action 6, 7 or 8, and 0 to 35 pixels ahead; e.g. facing right at 100, a player at 130 is
     * seen, one at 90 is not.
     */
    public boolean isPlayerInSight() {
        Player player = Level.player;
        if (player.level == Level.currentLevelIndex && player.posY >= this.posY - 26 && (player.state & 31) != 8 && (player.state & 31) != 6 && (player.state & 31) != 7) {
            int distance = player.posX - this.posX;
            if ((this.state & 16) == 0) {
                distance = -distance;
            }
            return distance >= 0 && distance < 36;
        }
        return false;
    }

    /**
     * Nearest door ahead whose kind lacks bit 16, or null. Facing right, the scan from the end
     * stops at the first door left of the guard, so group 3 must be sorted by posX ascending;
     * facing left, a door must lie at least 27 pixels left.
     */
    public Crate findDoorAhead() {
        Crate[] doors = (Crate[]) Level.activeLevel.objects[3];
        Crate door = null;
        if ((this.state & 16) != 0) {
            int index = Level.activeLevel.counts[3];
            while (--index >= 0 && doors[index].posX >= this.posX) {
                if ((doors[index].kind & 16) == 0) {
                    door = doors[index];
                }
            }
            return door;
        }
        int limit = this.posX - 27;
        int index = Level.activeLevel.counts[3];
        while (--index >= 0) {
            if ((doors[index].kind & 16) == 0 && doors[index].posX <= limit) {
                door = doors[index];
                break;
            }
        }
        return door;
    }

    /**
     * Same scan over group 9, skipping guards in action 4; the strict greater-than and the
     * 16-pixel margin keep this guard out of its own result.
     */
    public Guard findNearestGuard() {
        Guard[] guards = (Guard[]) Level.activeLevel.objects[9];
        Guard nearest = null;
        if ((this.state & 16) != 0) {
            int index = Level.activeLevel.counts[9];
            while (--index >= 0 && guards[index].posX > this.posX) {
                if ((guards[index].state & 15) != 4) {
                    nearest = guards[index];
                }
            }
            return nearest;
        }
        int limit = this.posX - 16;
        int index = Level.activeLevel.counts[9];
        while (--index >= 0) {
            if (guards[index].posX <= limit && (guards[index].state & 15) != 4) {
                nearest = guards[index];
                break;
            }
        }
        return nearest;
    }

    /**
     * Steps in the facing direction, then clamps to the door, the other guard and the level edge
     * in turn, returning false if any clamp applied; e.g. facing right at 90, step 5 and a door at
     * 110 give 95, clamped to 94.
     */
    public boolean move(int step) {
        Sprite door = this.findDoorAhead();
        Sprite guard = this.findNearestGuard();
        short x = this.posX;
        boolean unblocked = true;
        short newX;
        if ((this.state & 16) != 0) {
            newX = (short)(x + step);
            if (door != null && newX > door.posX - 16) {
                unblocked = false;
                newX = (short)(door.posX - 16);
            }
            if (guard != null && newX > guard.posX - 16 - 7) {
                unblocked = false;
                newX = (short)(guard.posX - 16 - 7);
            }
            if (newX > Level.activeLevel.posX + Level.activeLevel.width - 16 - 8) {
                unblocked = false;
                newX = (short)(Level.activeLevel.posX + Level.activeLevel.width - 16 - 8);
            }
        } else {
            newX = (short)(x - step);
            if (door != null && newX < door.posX + 27) {
                unblocked = false;
                newX = (short)(door.posX + 27);
            }
            if (guard != null && newX < guard.posX + 16 + 7) {
                unblocked = false;
                newX = (short)(guard.posX + 16 + 7);
            }
            if (newX < Level.activeLevel.posX + 8) {
                unblocked = false;
                newX = (short)(Level.activeLevel.posX + 8);
            }
        }
        Level.activeLevel.moveObject(9, this, newX, this.posY);
        return unblocked;
    }

    /**
     * Targets, in order: the player on a coin flip, for 20 damage; a door within 60 pixels with
     * kind bit 2, set to 16 so findDoorAhead skips it; otherwise a miss. Each case sets the shared
     * shot line.
     */
    public void shoot() {
        Crate door = this.findDoorAhead();
        Player player = Level.player;
        int playerDistance = this.posX - player.posX;
        int doorDistance;
        if (door != null) {
            doorDistance = this.posX - door.posX;
            if (doorDistance < 0) {
                doorDistance = -doorDistance;
                playerDistance = -playerDistance;
            }
            // the player only counts when on the same side as the door
            if (playerDistance < 0) {
                playerDistance = Integer.MAX_VALUE;
            }
        } else {
            if (playerDistance < 0) {
                playerDistance = -playerDistance;
            }
            doorDistance = Integer.MAX_VALUE;
        }
        // Only one target stays eligible, so a guard that sees the player never shoots a door;
        // e.g. guard 100, player 130, door 150 give player 30 against door MAX_VALUE.
        if (this.isPlayerInSight()) {
            doorDistance = Integer.MAX_VALUE;
        } else {
            playerDistance = Integer.MAX_VALUE;
        }
        if (playerDistance < doorDistance && Level.randomBelow(2) == 0) {
            player.takeDamage(20);
            if (this.posX < player.posX) {
                shotX = this.posX + 31;
                shotWidth = player.posX + 8 - shotX;
            } else {
                shotX = player.posX + 8;
                shotWidth = this.posX - 20 - shotX;
            }
        } else if (door != null && (door.kind & 2) != 0 && doorDistance < 60) {
            door.kind = 16;
            door.frame = 0;
            player.move(0, true);
            if (this.posX < door.posX) {
                shotX = this.posX + 31;
                shotWidth = door.posX + 13 - shotX;
            } else {
                shotX = door.posX + 13;
                shotWidth = this.posX - 20 - shotX;
            }
        } else if (this.posX < player.posX) {
            shotX = this.posX + 31;
            shotWidth = 200;
        } else {
            shotX = 0;
            shotWidth = this.posX - 20;
        }
    }

    /**
     * Stores both values through byte casts, then runs one tick of the action; a nested setState
     * with frame 0 makes the new action act in the same tick.
     */
    public void setState(int newState, int newFrame) {
        this.state = (byte)newState;
        this.frame = (byte)newFrame;
        int action = this.state & 15;
        boolean facingRight = (this.state & 16) != 0;
        Player player = Level.player;
        switch (action) {
            // Frame 0 does nothing, which ends recursion into idle; the next advanceFrame brings
            // frame 1, which resets to 0 and starts a chase if the player is in sight.
            case 0: {
                if (this.frame != 0) {
                    this.frame = 0;
                    if (this.isPlayerInSight()) {
                        this.setState(2 | this.state & -16, 0);
                    }
                }
                break;
            }
            case 1: {
                if (this.frame >= 6) {
                    this.frame = 0;
                }
                if (this.isPlayerInSight()) {
                    this.setState(2 | this.state & -16, 0);
                    break;
                }
                // A blocked step only reverses facing; otherwise passing a patrol bound snaps posX
                // to it directly, after move already applied the step.
                if (!this.move(2)) {
                    this.state ^= 16;
                    break;
                }
                if (facingRight) {
                    if (this.posX > this.patrolEnd) {
                        this.posX = this.patrolEnd;
                        this.state &= -17;
                    }
                    break;
                }
                if (this.posX < this.patrolStart) {
                    this.posX = this.patrolStart;
                    this.state |= 16;
                }
                break;
            }
            case 2: {
                if ((player.state & 31) != 7 && (player.state & 31) != 6) {
                    if (this.frame >= 6) {
                        this.frame = 0;
                    }
                    if (this.isPlayerInSight()) {
                        int distance = this.posX - player.posX;
                        if (distance < 0) {
                            distance = -distance;
                        }
                        // With player state bit 128 set and player.posY at least the guard's, it
                        // closes to exactly 23 pixels and then idles without attacking; e.g.
                        // distance 26 gives move(3).
                        if ((player.state & 128) != 0 && player.posY >= this.posY) {
                            if (distance <= 23) {
                                this.setState(0 | this.state & -16, 0);
                                break;
                            }
                            if (distance < 28) {
                                this.move(distance - 16 - 7);
                                break;
                            }
                        } else {
                            // isPlayerInSight already keeps distance below 36, so a guard with
                            // keyIndex >= 0 always attacks here; others attack under 28.
                            if (this.keyIndex >= 0 && distance < 50) {
                                this.setState(3 | this.state & -16, 0);
                                break;
                            }
                            if (distance < 28) {
                                this.setState(3 | this.state & -16, 0);
                                break;
                            }
                        }
                    }
                    // When a 5-pixel step is blocked, a guard with keyIndex >= 0 attacks a door
                    // ahead with kind bit 2 set and bit 16 clear; any other block idles it.
                    if (!this.move(5)) {
                        if (this.keyIndex >= 0) {
                            Sprite door = this.findDoorAhead();
                            if (door != null && (door.kind & 18) == 2) {
                                this.setState(3 | this.state & -16, 0);
                                break;
                            }
                        }
                        this.setState(0 | this.state & -16, 0);
                    }
                    break;
                }
                this.setState(0 | this.state & -16, 0);
                break;
            }
            // Frame 0 resolves the attack. With a key it plays sound 2 and calls shoot;
            // without, it does 10 damage and plays sound 1. Frame 9 returns to action 2.
            case 3: {
                if (this.frame == 0) {
                    if (this.keyIndex >= 0) {
                        if (NTApp.instance.soundSetting[0] != 0) {
                            Sound sound = Assets.sounds[2];
                            if (sound.getState() == 1) {
                                sound.play(1);
                            }
                        }
                        this.shoot();
                        break;
                    }
                    player.takeDamage(10);
                    if (NTApp.instance.soundSetting[0] != 0) {
                        Sound sound = Assets.sounds[1];
                        if (sound.getState() == 1) {
                            sound.play(1);
                        }
                    }
                    break;
                }
                if (this.frame == 9) {
                    this.setState(2 | this.state & -16, 0);
                }
                break;
            }
            // The group-8 object moves only once, since keyIndex becomes -1. Holding frame at 7
            // makes render show frameIndex 6, 6, 7, 7, 8, 8, then 9 for good.
            case 4: {
                if (this.keyIndex >= 0) {
                    Level.activeLevel.objects[8][this.keyIndex].posY = 98;
                    this.keyIndex = -1;
                }
                if (this.frame >= 8) {
                    this.frame = 7;
                }
                break;
            }
            // Walks 2 pixels a tick by assigning posX directly, so doors, other guards and level
            // edges are not checked.
            case 5: {
                if (facingRight) {
                    this.posX += 2;
                    if (this.posX > this.patrolEnd) {
                        this.posX = this.patrolEnd;
                        this.state &= -17;
                    }
                } else {
                    this.posX -= 2;
                    if (this.posX < this.patrolStart) {
                        this.posX = this.patrolStart;
                        this.state |= 16;
                    }
                }
                if ((player.state & 31) != 7 && (player.state & 31) != 6) {
                    // From frame 9 on the overlap test runs every tick, as 10 drops back to 8; a
                    // hit does 15 damage and resets frame to 0, pausing 8 ticks before the next
                    // test.
                    if (this.frame >= 9) {
                        if (player.level == Level.currentLevelIndex && player.posX <= this.posX + 27 - 3 && player.posX >= this.posX - 16 + 3 && player.posY <= this.posY + 10 && player.posY >= this.posY - 32) {
                            player.takeDamage(15);
                            this.frame = 0;
                            break;
                        }
                        if (this.frame > 9) {
                            this.frame = 8;
                        }
                    }
                    break;
                }
                // Otherwise frame just alternates 0 and 1, which render uses to pick the image.
                this.frame &= 1;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * No effect in actions 4 and 5. A survivor turns to face the player; e.g. health 30 taking 20
     * keeps 10, but taking 40 reaches 0 and starts action 4.
     */
    public void takeDamage(int damage) {
        if ((this.state & 15) != 4 && (this.state & 15) != 5) {
            this.health -= damage;
            if (this.health <= 0) {
                this.health = 0;
                this.setState(4 | this.state & -16, 0);
            } else if (Level.player.posX > this.posX) {
                this.state |= 16;
            } else {
                this.state &= -17;
            }
        }
    }

    public String describe() {
        return new StringBuffer().append("Guard {").append(this.posX).append(",").append(this.posY).append("} health:").append(this.health).append(" state:").append(this.state).append(" keyIndex:").append(this.keyIndex).append(" patrol={").append(this.patrolStart).append(",").append(this.patrolEnd).append("}").toString();
    }

    public void render(Graphics graphics) {
        int frameIndex;
        // Whichever guard renders first draws the shared shot line, beneath its own sprite.
        if (shotWidth != 0) {
            graphics.setColor(0xFFFF00);
            graphics.fillRect(shotX, 87, shotWidth, 1);
            shotWidth = 0;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        switch (this.state & 15) {
            case 0: {
                frameIndex = 5;
                break;
            }
            case 1: {
                frameIndex = 0 + this.frame;
                break;
            }
            case 2: {
                frameIndex = 12 + this.frame;
                break;
            }
            case 3: {
                frameIndex = this.frame == 0 ? 0 : 1;
                if (this.keyIndex >= 0) {
                    frameIndex += 10;
                    break;
                }
                frameIndex += 18;
                break;
            }
            case 4: {
                frameIndex = 6 + this.frame / 2;
                break;
            }
            default: {
                frameIndex = 0;
                break;
            }
            case 5: {
                // Action 5 uses four separate images, picked by frame & 1 and facing, not the
                // strip.
                graphics.drawImage(Assets.images[90 + (this.frame & 1) + ((this.state & 16) == 0 ? 2 : 0)], this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
                return;
            }
        }
        // frames are packed side by side in one strip; clip to the current one
        int frameWidth = frameOffsets[frameIndex + 1] - frameOffsets[frameIndex];
        // The clip, saved above, limits drawing to one frame's box.
        if ((this.state & 16) != 0) {
            int drawX = this.posX + clipOffsetRight[frameIndex];
            graphics.clipRect(drawX, this.posY, frameWidth, 32);
            graphics.drawImage(Assets.images[27], drawX - frameOffsets[frameIndex], this.posY, Graphics.TOP | Graphics.LEFT);
        } else {
            int drawX = this.posX + clipOffsetLeft[frameIndex];
            graphics.clipRect(drawX, this.posY, frameWidth, 32);
            // For images[28] frame i is read from x 390 - frameOffsets[i + 1]; e.g. frame 0, 15
            // wide, places the strip at drawX - 375 so x 375 to 390 shows.
            graphics.drawImage(Assets.images[28], drawX + frameOffsets[frameIndex] + frameWidth - 390, this.posY, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * delta is unused: each call advances one frame and reruns the current action through
     * setState.
     */
    public void advanceFrame(int delta) {
        this.setState(this.state, this.frame + 1);
    }
}
