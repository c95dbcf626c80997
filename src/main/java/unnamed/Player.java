/*
 * Runs the player character as a state machine. handleInput is called once per tick with two bit
 * masks, p and r. It advances the current action by one frame through setState, cycles the chosen
 * item, and then picks a new state from the input and the player's surroundings. setState stores
 * the state and applies that frame's effect: movement, falling, damage, door and passage scripts,
 * and level switches. It often calls itself or move, which calls checkTouches to react to pickups,
 * switches and passages. The state keeps the action in its low 5 bits and modifier bits (0x20,
 * 0x40, 0x80) above them. render reads the same state, frame and tables to pick and clip one frame
 * of a sprite strip. The lookups into Level.activeLevel object arrays scan from the last element
 * and stop early, so they treat each array as ordered by ascending posX.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.eldevik.nt.NTApp;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Player extends Sprite
{
	/**
	 * Frame count of each action, indexed by state & 0x1f. When frame reaches this value, most
	 * actions end and setState drops back to the modifier bits with frame 0.
	 */
	public static final byte actionLimits[] = { 0, 11, 3, 2, 4, 2, 10,  12,  3, 18,  9,  6,  6,  6, 1,  0,  3,   3, 10 };
	/**
	 * Left x of each frame inside a horizontal sprite strip. Row 1 is used when Level.loadRequest
	 * is 0 and row 0 otherwise. A frame's width is the next entry minus its own, for example 26 -
	 * 15 = 11 px for frame 1 of row 0. Entry 44 is the full strip width, which is needed to locate
	 * frames in the mirrored strip.
	 */
	public static final short frameX[][] =    { { 0, 15, 26, 35, 48, 58, 69, 85, 102, 126, 155, 181, 201, 215, 227, 257, 287, 300, 313, 326, 345, 374, 400, 416, 422, 438, 444, 477, 502, 510, 524, 541, 551, 561, 583, 598, 615, 636, 654, 672, 699, 726, 753, 790, 835 },
		 										 { 0, 15, 26, 37, 50, 60, 72, 88, 105, 129, 165, 185, 211, 225, 237, 268, 298, 298, 298, 298, 317, 346, 372, 388, 397, 413, 422, 422, 422, 432, 446, 463, 473, 483, 505, 520, 537, 557, 574, 592, 619, 646, 673, 673, 673 } };
	/**
	 * Per-frame x shift from posX to the drawn frame's left edge when facing left. rightOffsets
	 * below does the same when facing right, with the same row selection as frameX.
	 */
	public static final byte leftOffsets[][] =   { { 0, 4, 3, 4, 4, 2, 2, -4, -11, -16, -3, -6, 0, 1, -7, -7,  1, 1, 1,-2,-7,-6,-1,5,-1,5,-19,-11, 5, 0,-4,3,3, 2,5, 5,4, 5, 5, -5, -5, -5,-15,-23 },
												{-1, 3, 2, 3, 3, 1, 1, -5, -12, -24, -6, -3, 0, 1, -15, -14,  0, 0, 0,-3,-8,-6,-2,4,-2,4, 0, 0, 3, 0,-3,3,3, 1,4, 4,3, 4, 4, -6, -6, -6, 0, 0 } };
	public static final byte rightOffsets[][] =  { { 0, 0, 3,-2, 1, 2,-3, 2,   2,   2, -3, -7, 0, 2, -4, -4,  1, 1, 1,-2,-7,-7, 0,4, 0,4, 1, 1, 2, 1, 2,3,3,-5,-1,-3,-5, -3, -4,  -5, -5, -5, -5, -5 },
		                                        { 0, 0, 1,-2, 1, 1,-3, 2,   2,   2, -1, -4, 2, 2, -4, -4,  0, 0, 0,-2,-7,-5, 0,1, 0,1, 0, 0, 1, 2, 3,2,2,-9,-5,-7,-9, -7, -8,  -6, -6, -6,  0,  0 } };
	/**
	 * Maps an action index and its frame to a strip frame. Null rows are computed in render
	 * instead. A -1 entry makes render draw nothing, so action 9 is invisible for frames 4 to 11.
	 */
	public static final byte stateFrames[][] =  {    null, {  19,  19,  20,  20,  20,  21,  21,  21,  21,  21,  21 },
	 	                                              {  6,  6,  6 },
	 	                                              { 26, 27 },
	 	                                              { 14, 15, 14, 15 },
	 	                                              { 12, 13 },
	 	                                              {  6,  6,  7,  7,  8,  8,  9,  9,  9,  9 },
	 	                                              null,
	 	                                              { 16, 17, 18 },
	 	                                              { 16, 16, 17, 17, -1, -1, -1, -1, -1, -1, -1, -1, 17, 17, 16, 16, 16, 16 },
	 	                                              { 13, 13, 28, 28, 28, 29, 29, 30, 30 },
	 	                                              { 30, 30, 29, 29, 28, 28 },
	 	                                              { 28, 28, 29, 29, 30, 30 },
	 	                                              { 13, 13, 28, 28, 5, 5 },
	 	                                              { 11 },
	 	                                              null,
	 	                                              { 13, 13, 28 },
	 	                                              null,
	 	                                              { 31, 32, 31, 32, 31, 32, 31, 28, 29, 30 } };
	/**
	 * Horizontal step (climbSteps) and vertical change (jumpVelocity) for each frame of action 1.
	 * The vertical values sum to 0, so the arc ends at its start height after a 40 px horizontal
	 * advance.
	 */
	public static final byte climbSteps[] = { 1,  5,  5,  5,  5,  6,  4,  4,  4,  1,  0,  0 };
	public static final byte jumpVelocity[] = { -7,  -7,  -2,  -2,  -2,  0,  2,  2,  2,  7,  7,  0 };
	/**
	 * Per-frame tables for actions 10 to 13. jumpDy sums to -26, which is the height action 12
	 * climbs onto a crate. The fallDy values cancel out to 0.
	 */
	public static final byte stepX[] = {  0,  0,  0,  0, 10,  0,  0 };
	public static final byte jumpDy[] = {  0,  0,-10,  0,-10,  0, -6 };
	public static final byte fallDy[] = {  0,  0,-10, -8,  8, 10,  0 };
	/**
	 * posY for each frame of action 18. It runs from 79 at frame 0 up to 29 at frame 9, and
	 * setState sets the ends beyond it to 82 and 23.
	 */
	public static final byte deathFrames[] = { 79,  75,  71,  67, 63,  59,  55,  53, 40,  29 };

	/**
	 * Action in bits 0-4 and modifiers above them; 0x20 and 0x40 make the generic step move 7 px
	 * per frame.
	 */
	public short state;
	public short health;
	public byte level, lives;
	public boolean facingRight;
	public byte pressed;
	public byte frame;
	/**
	 * Bit set: 1, 2, 4, 8, 0x40, 0x80, 0x100 and 0x200 are single flags, and bits 0x30 hold a
	 * two-bit counter raised by kind-6 pickups.
	 */
	public short inventory;
	/**
	 * Holds 0, 1, 2, 4, 8 or 0x30, matching the inventory bits that handleInput cycles through.
	 */
	public byte chosenItem;

	/**
	 * Id 0x21 first copies the per-level line texts[0x21 + Level.loadRequest][level] into slot 0
	 * of texts[0x3d] and then shows list 0x3d. Any other id shows its own list.
	 */
	public void showMessage(int action)
	{
		NTApp app = NTApp.instance;
		if(action == 0x21) { app.texts[0x3d][0] = app.texts[0x21 + Level.loadRequest][level]; action = 0x3d; }
		app.canvas.setItems(app.texts[action], 7);
	}

	/**
	 * Set on entering action 0. Action 3 reads and clears it on its first frame to decide whether
	 * the walk modifiers survive the attack.
	 */
	public boolean attacking;
	/**
	 * The passage overlapped on the last checkTouches. Keeping it lets checkTouches show passage
	 * messages only when a different passage is entered.
	 */
	public Passage hitBlock;
	/**
	 * The decoration last touched, kept so its message or item use fires once per contact.
	 */
	public Decoration lightSwitch;
	public Gate light;
	/**
	 * Horizontal limits for sliding in action 17, set by findLedge together with ceilingY.
	 */
	public short minX, maxX;

	public byte ceilingY;

	/**
	 * Fields are read in a fixed order after the Sprite fields, so the stream must have been
	 * written in that order. The three object references are cleared because they are not stored;
	 * the next checkTouches sets them again.
	 */
	public void load(DataInputStream in) throws IOException
	{
		super.load(in);
		level = in.readByte();
		lives = in.readByte();
		health = in.readShort();
		facingRight = in.readByte() != 0;
		pressed = in.readByte();
		state = in.readShort();
		frame = in.readByte();
		inventory = in.readShort();
		chosenItem = in.readByte();
		hitBlock = null;
		lightSwitch = null;
		light = null;

		Logger.print(describe());
	}

	public String describe()
	{
		return "Player {" + posX + "," + posY + "} level: " + level + " health:" + health + " right:" + facingRight + " state:" + state + " inventory:" + inventory;
	}

	public void render(Graphics g)
	{
		if((state == 7) && ((frame % 4) != 0)) return; //blink after losing a life

		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// si is the action and sb the modifier bits. With bit 0x80 set, actions 3 and 2 and any
		// other modifier combination use fixed frame ranges, and a bare 0x80 uses frame 39.
		int si = state & 0x1f;
		int sb = state & ~0x1f;
		int fi;
		if((sb & 0x80) != 0)
			if(si == 3) fi = 42 + frame;
			else if(si == 2) fi = 30;
			else if(sb != 0x80) fi = 39 + frame;
			else fi = 39;
		else if(stateFrames[si] == null)
			if(si == 17) fi = 22 + (posX / 4) % actionLimits[17];
			else switch(sb)
			{
				case 32:
					fi = frame % 6;
					break;
				case 64:
					fi = 33 + frame % 6;
					break;
				default:
					fi = 5;
			}
		else fi = stateFrames[si][frame];
		if(fi < 0) return;

		// Width of frame fi in the strip row in use, which is also the width of the clip rectangle
		// below.
		int fw = frameX[Level.loadRequest == 0 ? 1 : 0][fi + 1] - frameX[Level.loadRequest == 0 ? 1 : 0][fi];

		// Action 15 is drawn only over a door. Moving x 40 px left turns the test into a check
		// against each door's right edge, posX + 40. A door that lies wholly left of the sprite
		// stops drawing. A kind-1 door clips the sprite to a 33×21 window inside it.
		if(si == 15)
		{
			Door[] doors = (Door[])Level.activeLevel.objects[0];
			int x, x2 = (x = posX + (facingRight ? rightOffsets[Level.loadRequest == 0 ? 1 : 0][fi] : leftOffsets[Level.loadRequest == 0 ? 1 : 0][fi])) + fw;
			x -= 40;
			for(int i = Level.activeLevel.counts[0]; --i >= 0; )
			{
				if(doors[i].posX < x2)
				{
					if(doors[i].posX <= x) return;
					if(doors[i].kind == 1)
					{
						g.clipRect(doors[i].posX + 3, doors[i].posY + 7, 33, 21);
						break;
					}
				}
			}
		}

		// Frame 30 is drawn 6 px higher. The translate is undone before the clip is restored.
		if(fi == 30) g.translate(0, -6);

		int x;
		if(facingRight)
		{
			x = posX + rightOffsets[Level.loadRequest == 0 ? 1 : 0][fi];
			// The clip exposes exactly one frame, and the whole strip is shifted so that frame
			// starts at x.
			g.clipRect(x, posY, fw, 32);
			g.drawImage(Assets.images[Level.loadRequest == 0 ? 25 : 23], x - frameX[Level.loadRequest == 0 ? 1 : 0][fi], posY, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			x = posX + leftOffsets[Level.loadRequest == 0 ? 1 : 0][fi];
			g.clipRect(x, posY, fw, 32);
			// The left image is taken as the mirrored strip, where frame fi begins at total -
			// frameX[fi] - fw. Shifting by that amount puts it at x. Example, row 0, frame 1,
			// total 835: 835 - 15 - 11 = 809, so the strip is drawn at x - 809.
			g.drawImage(Assets.images[Level.loadRequest == 0 ? 26 : 24], x + frameX[Level.loadRequest == 0 ? 1 : 0][fi] + fw - frameX[Level.loadRequest == 0 ? 1 : 0][44], posY, Graphics.LEFT | Graphics.TOP);
		}

		if(fi == 30) g.translate(0, 6);

		g.setClip(cx, cy, cw, ch);

		// Draws a status icon above the player unless Level.mode is 1. (fw - 15) >> 1 centres a 15
		// px icon, for example -2 for an 11 px frame.
		if(Level.mode != 1)
		{
			int iconX = x;
			iconX += fw - 15 >> 1;
			int y = -18;

			int iconIndex;
			switch(Level.mode)
			{
				case 3:
					iconIndex = 0x12;
					break;
				case 4:
					iconIndex = 0x13;
					iconX -= 2;
					break;
				case 5:
					iconIndex =  0x11;
					y -= 2;
					break;
				default:
					iconIndex = 0x10;
			}
			g.drawImage(Assets.images[iconIndex], iconX, y + posY, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * The probe point sits 8 px into the sprite and is mirrored to the other side when facing
	 * left, so a positive offset always looks ahead.
	 */
	public Passage findBlockAt(int offsetX)
	{
		if(!facingRight) offsetX = -offsetX;
		return (Passage)Level.activeLevel.findCollision(4, posX + offsetX + 8, posX + offsetX + 8, 26, posY, posY + 32, 40);
	}

	/**
	 * True only for level type 1 when posY is at most 56. The nearest door whose posX is at or
	 * left of posX - 5 must also start no further left than posX - 19 and be of kind 1. For posX
	 * 100 that is a kind-1 door at 81 to 95.
	 */
	public boolean isNearDoor()
	{
		if(Level.loadRequest != 1) return false;

		boolean ret = false;
		if(posY <= 56)
		{
			Door[] doors = (Door[])Level.activeLevel.objects[0];
			int x1 = posX + 16 - 35;
			int x2 = posX - 5;
			for(int i = Level.activeLevel.counts[0]; --i >= 0; )
				if(doors[i].posX <= x2)
				{
					if(doors[i].posX >= x1 && doors[i].kind == 1) ret = true;
					break;
				}
		}
		return ret;
	}

	/**
	 * Returns the posX of the last-listed kind-6 background piece starting within posX - 10 to
	 * posX + 8, for example 40 to 58 for posX 50. It returns -1 outside level type 2 or when none
	 * is found.
	 */
	public int findGapX()
	{
		if(Level.loadRequest != 2) return -1;
		BackgroundImage[] items = (BackgroundImage[])Level.activeLevel.objects[5];
		int x1 = posX + 8 - 18;
		int x2 = posX + 8;
		for(int i = Level.activeLevel.counts[5]; --i >= 0; )
		{
			if(items[i].posX < x1) break;
			if(items[i].kind == 6 && items[i].posX <= x2) return items[i].posX;
		}
		return -1;
	}

	/**
	 * Looks at the door-array objects whose posY lies within 56 px above the player. It keeps a
	 * kind-10 block that is not too far left and stops at the first kind-6 wall at or left of posX
	 * - 10. A kind-6 piece further right discards the block found so far. Only when both are found
	 * does it set the slide range minX..maxX and ceilingY and return true.
	 */
	public boolean findLedge()
	{
		boolean ret = false;
		if(Level.loadRequest != 1)
		{
			int y1 = posY - 114 + 32 + 26;
			int y2 = posY;
			int x1 = (posX + 16) - 30;
			int x2 = (posX - 40) + 30;
			Sprite block = null, wall = null;
			Door[] items = (Door[])Level.activeLevel.objects[0];
			for(int i = Level.activeLevel.counts[0]; --i >= 0; )
				if(items[i].posY < y1 || items[i].posY > y2) continue;
				else if(items[i].posX >= x1 && items[i].kind == 10) block = items[i];
				else if(items[i].kind == 6)
					if(items[i].posX <= x2) { wall = items[i]; break; }
					else block = null;

			if(block != null && wall != null)
			{
				ret = true;
				minX = (short)(wall.posX + 40 - 30);
				maxX = (short)(block.posX - 16 + 30);
				ceilingY = block.posY;
			}
		}
		return ret;
	}

	/**
	 * Returns the y the player rests at: the top of the highest crate under posX+1..posX+15 that
	 * is not above the player and has neither kind bit 0x50, minus the 32 px sprite height. With
	 * no crate the result is 114 - 32 = 82. Two crates sharing that top set multi and skip the
	 * overhang check.
	 */
	public short getCeilingY()
	{
		int x2 = posX + 16 - 1;
		int x1 = posX + 1;
		int x0 = x1 - 50;
		int y = 114;
		int y0 = posY;
		Crate[] items = (Crate[])Level.activeLevel.objects[3];
		Crate block = null;
		boolean multi = false;
		for(int i = Level.activeLevel.counts[3]; --i >= 0; )
		{
			if(items[i].posX > x2) continue;
			if(items[i].posX < x0) break;
			if(  items[i].posY >  y ) continue;
			if(  items[i].posY < y0 ) continue;
			if((items[i].kind & 0x50) != 0) continue;
			if(items[i].posX + items[i].getHitSize() < x1) continue;
			if(block != null && y == items[i].posY) multi = true;
			else { block = items[i]; y = block.posY; }
		}
		y -= 32;

		int tolerance = 7;
		// On a single crate, overhanging it by more than 7 px pushes the player off that side and
		// returns floor height 82. Example: crate at 100, player at 90; 90 < 93, so posX becomes
		// 84.
		if(block != null && posY >= y && !multi)
		{
			if(posX < block.posX - tolerance) { posX = (short)(block.posX - 16); y = 82; }
			else if(posX + 16 > block.posX + block.getHitSize() + tolerance) { posX = (short)(block.posX + block.getHitSize()); y = 82; }
		}
		return (short)y;
	}

	/**
	 * Finds the nearest crate in the facing direction whose top is above the player's feet and
	 * whose posY + getDepth() reaches the lower half of the sprite. Crates with a kind bit in the
	 * mask are ignored; careAbout narrows the mask to 0x10. Facing right, the backward scan keeps
	 * overwriting ret, so it ends on the smallest posX past the player.
	 */
	public Crate findItem(boolean careAbout)
	{
		Crate[] items = (Crate[])Level.activeLevel.objects[3];
		Crate ret = null;
		int y = posY + 32 - 1;
		int y0 = posY + 16;
		int mask = careAbout ? 0x10 : 0x50;
		if(facingRight)
		{
			for(int i = Level.activeLevel.counts[3]; --i >= 0 && items[i].posX > posX; )
				if(  items[i].posY <= y )
					if((items[i].kind & mask) == 0)
						if( items[i].posY + items[i].getDepth() >= y0) ret = items[i];
		}
		else
		{
			for(int i = Level.activeLevel.counts[3]; --i >= 0; )
				if(items[i].posX < posX && items[i].posY <= y && (items[i].kind & mask) == 0)
					if( items[i].posY + items[i].getDepth() >= y0) { ret = items[i]; break; }
		}
		return ret;
	}

	/**
	 * Same nearest-ahead search over guards, used only on level type 1 and at posY 32 or below the
	 * top. It skips guards whose low state nibble is 4.
	 */
	public Guard findGuardAhead()
	{
		if(posY < 32 || Level.loadRequest != 1) return null;

		Guard[] guards = (Guard[])Level.activeLevel.objects[9];
		Guard ret = null;
		if(facingRight)
		{
			for(int i = Level.activeLevel.counts[9]; --i >= 0 && guards[i].posX > posX; )
				if((guards[i].state & 0xf) != 4) ret = guards[i];
		}
		else
			for(int i = Level.activeLevel.counts[9]; --i >= 0; )
				if(guards[i].posX <= posX && (guards[i].state & 0xf) != 4) { ret = guards[i]; break; }
		return ret;
	}

	/**
	 * Called whenever posX changes or the level switches. It refreshes hitBlock, light and
	 * lightSwitch, and consumes inventory bits on contact.
	 */
	private void checkTouches()
	{
		Passage passage = findBlockAt(0);
		if(passage != null && passage != hitBlock)
		{
			if(passage.state == 65)
			{
				if(passage.destY >= 0) showMessage(0x28);
				else
				{
					// Inventory bits needed at this level type: 8, 4, or both 0x30 counter bits.
					// Missing them picks one message, and having them with Level.hasItemRow picks
					// another.
					int index;
					switch(Level.loadRequest)
					{
						case 0: index = 8; break;
						case 1: index = 4; break;
						default: index = 0x30;
					}
					if((inventory & index) != index) showMessage(0x2e + Level.loadRequest);
					else if(Level.hasItemRow) showMessage(0x31 + Level.loadRequest);
				}
			}
		}

		hitBlock = passage;
		// Leaving every passage resets any non-zero Level.mode to 1.
		if(hitBlock == null && Level.mode != 0) Level.mode = 1;
		else if(hitBlock != null)
			if(hitBlock.state == 21 && (inventory & 0x200) != 0) { inventory &= ~0x200; showMessage(0x38); }

		light = (Gate)Level.activeLevel.findCollision(2, posX + 16 - 1, posX + 1, 40, 0, 115, 0);
		if(light != null && !light.isOpen() && (inventory & 0x100) != 0) { inventory &= ~0x100; showMessage(0x37); }

		Decoration deco = (Decoration)Level.activeLevel.findCollision(1, posX + 1, posX + 16 - 1, 10, posY, posY + 32, 10);
		if(deco != null && deco != lightSwitch)
		{
			if((inventory & 0x80) != 0) { inventory &= ~0x80; showMessage(0x35); }
			else showMessage(0x24);
		}
		lightSwitch = deco;

		Sprite item = Level.activeLevel.findCollision(8, posX + 4, posX + 16 - 4, 16, posY, posY + 32, 16);
		// Each taken pickup sets item.kind to 0 so it cannot be taken again. Kinds 1 and 5 are
		// refused while their bit is already held.
		if(item != null)
		{
			int action = -1;
			switch(item.kind)
			{
				case 1:
					if((inventory & 2) == 0) { inventory |= 2; action = 0x29; item.kind = 0; chosenItem = 2; }
					break;
				case 2:
					inventory |= 1; action = 0x2a; item.kind = 0; chosenItem = 1;
					break;
				case 3:
					inventory |= 4; action = 0x2c; item.kind = 0; chosenItem = 4;
					break;
				case 5:
					if((inventory & 8) == 0) { inventory |= 8; action = 0x2b; item.kind = 0; chosenItem = 8; }
					break;
				case 6:
					// Adds 1 to the two-bit counter in bits 0x30, for example 0x10 to 0x20, and
					// also sets bit 2. At 0x30 the pickup is refused.
					if((inventory & 0x30) != 0x30) { inventory = (short)((inventory & ~0x30 | (((inventory & 0x30) >> 4) + 1) << 4)); inventory |= 2; action = 0x2d; item.kind = 0; chosenItem = 2; }
					break;
				case 7:  action = 0x34; item.kind = 0; break;
				case 4:  inventory |= 0x40; action = 0x36; item.kind = 0; break;
				case 8:  action = 0x39; item.kind = 0; break;
				case 9:  action = 0x3a; item.kind = 0; break;
			}
			if(action >= 0) showMessage(action);
		}

		FloorSwitch sw = (FloorSwitch)Level.activeLevel.findCollision(7, posX, posX + 16, 10, posY, posY + 32, 4);
		if(sw != null && sw.activate()) showMessage(0x27);
	}

	/**
	 * Movement is clamped at the nearest crate, at 7 px from a guard, and 8 px inside the level
	 * ends. Touches are rechecked only if posX changed. With apply set, a fall starts when the
	 * player is above its rest height, except in actions 6 and 7.
	 */
	public void move(int move, boolean apply)
	{
		if(move != 0)
		{
			Crate block = findItem(false);
			Guard guard = findGuardAhead();

			// Kept so that checkTouches runs only when a clamp did not cancel the whole step.
			short x0 = posX;
			if(facingRight)
			{
				posX += move;
				// Clamps run in this order, so the level edge overrides a crate or guard clamp
				// that would allow more.
				if(block != null && posX > block.posX - 16) posX = (short)(block.posX - 16);
				if(guard != null && posX > guard.posX - 16 - 7) posX = (short)(guard.posX - 16 - 7);
				Area level = Level.activeLevel;
				if(posX > level.posX + level.width - 16 - 8) posX = (short)(level.posX + level.width - 16 - 8);
			}
			else
			{
				posX -= move;
				if(block != null && posX < block.posX + block.getHitSize()) posX = (short)(block.posX + block.getHitSize());
				if(guard != null && posX < guard.posX + 16 + 7) posX = (short)(guard.posX + 16 + 7);
				Area level = Level.activeLevel;
				if(posX < level.posX + 8) posX = (short)(level.posX + 8);
			}

			if(posX != x0) checkTouches();
		}

		if(apply)
		{
			if((state & 0x1f) != 6)
			{
				if((state & 0x1f) != 7)
				{
					short y = getCeilingY();
					if(posY < y) setState(14, 0);
				}
			}
		}
	}

	/**
	 * Has no effect while Level.loadMode is 3 or health is already 0. Example: health 15 and value
	 * 20 clamp to 0 and start action 6. Surviving damage sets action 2 only from the bare state 0.
	 */
	public void takeDamage(int value)
	{
		if(health > 0 && Level.loadMode != 3)
		{
			health -= value;
			if(health <= 0) { health = 0; setState(6, 0); }
			else if(state == 0) setState(2, 0);
		}
	}

	/**
	 * Cases that return skip both the end-of-action rollover and the 7 px walking step at the
	 * bottom. Cases that break go through both. Several cases call setState again to chain into
	 * the next action.
	 */
	public void setState(int s, int f)
	{
		state = (short)s;
		frame = (byte)f;
		int si = state & 0x1f;
		int sb = state & ~0x1f;
		switch(si)
		{
			case 0:
				attacking = true;
				break;

			case 1:
				// At frame 11, which equals actionLimits[1], the arc is over. The player returns
				// to state 0 and move(0, true) starts a fall if there is nothing underneath.
				posY += jumpVelocity[frame];
				move(climbSteps[frame], false);
				if(frame == actionLimits[1]) { setState(0, 0); move(0, true); }
				break;

		case 14:
			{
				// Falls 8 px per tick. actionLimits[14] is 1, so frame is held at 0 until landing
				// snaps to the rest height and enters action 5.
				posY += 8;
				if(frame == actionLimits[14]) frame--;
				short y = getCeilingY();
				if(posY >= y) { posY = (byte)y; setState(5, 0); }
				checkTouches();
				// Landing at posY 50 or below kills every guard within 15 px of posX by dealing
				// its full health.
				if(posY >= 50)
				{
					Guard[] guards = (Guard[])Level.activeLevel.objects[9];
					int sx1 = (posX - 16) + 1;
					int sx2 = (posX + 16) - 1;
					for(int i = Level.activeLevel.counts[9]; --i >= 0 && guards[i].posX >= sx1; )
						if(guards[i].posX <= sx2) guards[i].takeDamage(guards[i].health);
				}
			}
			return;

		case 6:
			{
				short y = getCeilingY();
				// Drops 7 px per tick to the rest height. At frame 10 a life is spent: if lives
				// remain, action 7 restarts with 300 health, otherwise lives stay at 0 and the
				// frame is held.
				if(frame == actionLimits[6])
				{
					posY = (byte)y;
					if(--lives > 0) { setState(7, 0); health = 300; }
					else { lives = 0; frame--; }
				}
				else if(posY < y) { posY += 7; if(posY > y) posY = (byte)y; }
			}
			return;

		case 7:
			{
				short y = getCeilingY();
				health = 300;
				if(frame == actionLimits[7]) posY = (byte)y;
				else if(posY < y) { posY += 7; if(posY > y) posY = (byte)y; }
			}
			break;

		case 10:
			{
				// index is 10 - 4 = 6. Frames 4, 5 and 6 set posY to 56, 39 and 23 by
				// interpolation. From frame 6 on jumpDy[frame - 6] is added, so frame 8 rises 10
				// more. Frame 9 ends in state 0x8f.
				int index = actionLimits[10] - actionLimits[12];
				if(frame >= index - 2 && frame <= index) posY = (byte)((((frame - index + 2) * 23) + (index - frame) * 56) / 2);
				else if(frame == index) posY = 23;
				if(frame >= index) posY += jumpDy[frame - index];
				if(frame == actionLimits[10]) setState(0x8f, 0);
			}
			return;

		case 18:
			// The frame goes up or down with input. Going below 0 lands at 82, reaching 10 lands
			// at 23, and both return to state 0.
			if(frame < 0) { posY = 82; setState(0, 0); }
			else if(frame == actionLimits[18]) { posY = 23; setState(0, 0); }
			else posY = deathFrames[frame];
			return;

		case 12:
			// Climbs onto a crate: 26 px up in total and 10 px forward at frame 4. At the last
			// frame touches are checked at the new spot.
			posY += jumpDy[frame];
			if(facingRight) posX += stepX[frame];
			else posX -= stepX[frame];
			if(frame == actionLimits[12]) checkTouches();
			break;

		case 13:
			posY += fallDy[frame];
			break;

		case 11:
			// Retraces action 12's rise in reverse: frame f undoes jumpDy[6 - f], for example
			// frame 2 drops 10 px. At frame 6 it starts a fall.
			if(frame == actionLimits[12]) setState(14, 0);
			else posY -= jumpDy[actionLimits[12] - frame];
			return;

		case 16:
			// After 3 frames the player rises 27 px per tick, with the frame held, until within 27
			// px of ceilingY + 12. It then snaps there and hangs in action 17.
			if(frame >= actionLimits[16])
			{
				findLedge();
				int y = ceilingY + 15 - 3;
				if(posY - y > 27) { posY -= 27; frame--; }
				else { posY = (byte)y; setState(17, 0); }
			}
			return;

		case 17:
			frame = 0;
			// Hanging holds frame 0. With modifier 0x20 the player slides 4 px per tick within
			// minX..maxX.
			if(sb == 32)
			{
				findLedge();
				if(facingRight) { posX += 4; if(posX > maxX) posX = maxX; }
				else { posX -= 4; if(posX < minX) posX = minX; }
			}
			return;

		case 3:
			if(frame == 0)
			{
				// Without a preceding state 0 entry, all modifiers except 0x80 are dropped, so
				// attacking from a walk stops the walk.
				if(!attacking) state = (short)(si | state & 0x80);
				attacking = false;
				NTApp app = NTApp.instance;
				if(app.soundSetting[0] != 0)
				{
					Sound sound = Assets.sounds[1];
					if(sound.getState() == 1) sound.play(1);
				}

				// Hits only at posY 82, or at 56 while bit 0x80 is set. The nearest guard ahead
				// within 28 px takes 10 damage.
				if(posY == 82 || posY == 56 && (state & 0x80) != 0)
				{
					Guard guard = findGuardAhead();
					if(guard != null)
					{
						int dx = posX - guard.posX;
						if(dx < 0) dx = -dx;
						if(dx < 28) guard.takeDamage(10);
					}
				}
			}
			else if(frame >= actionLimits[3]) setState(0 | state & ~0x1f, 0);
			return;

		case 4:
			if(frame == 0)
			{
				NTApp app = NTApp.instance;
				if(app.soundSetting[0] != 0)
				{
					Sound sound = Assets.sounds[3];
					if(sound.getState() == 1) sound.play(1);
				}
			}
			else if(frame == actionLimits[4] - 1)
			{
				// The strike lands on the second-to-last frame: a passage 14 px ahead with bit
				// 0x10 moves from 21 to 17 or from 17 to 16. A crate within 14 px of the front
				// edge gets tick().
				Passage passage = findBlockAt(14);
				if(passage != null && (passage.state & 0x10) != 0)
					if(passage.state == 17) passage.state = 16;
					else if(passage.state == 21) passage.state = 17;

				Crate crate = findItem(true);
				if(crate != null)
				{
					int dx = facingRight ? crate.posX - posX - 16 - 14 : posX - crate.posX - crate.getHitSize() - 14;
					if(dx < 0) crate.tick();
				}
			}
			else if(frame == actionLimits[4]) frame--;
			return;

		case 8:
			if(frame == actionLimits[8]) frame--;
			return;

		case 9:
			switch(frame)
			{
				// Scripted by frame and driven by hitBlock, which handleInput sets before entering
				// action 9. Frame 8 moves to level hitBlock.destX and takes passage destY there as
				// the new hitBlock.
				case 0: posX = (short)(hitBlock.posX + 5); break;
				case 4: hitBlock.state = 17; break;
				case 6: hitBlock.state = 21; break;
				case 8:
					level = hitBlock.destX;
					Level.currentLevelIndex = level;
					Level.activeLevel = Level.levels[level];
					hitBlock = (Passage)Level.activeLevel.objects[4][hitBlock.destY];
					Level.mode = hitBlock.extraByte;
					checkTouches();
					showMessage(0x21);
					break;
				case 10: hitBlock.state = 17; break;
				case 12: hitBlock.state = 16; break;
				case 15: hitBlock.state = 17; break;
				case 17: hitBlock.state = 21; break;
			}
			break;

		case 15:
			{
				Door[] doors = (Door[])Level.activeLevel.objects[0];
				// Only state 0xaf moves: it cycles 3 frames and shifts the frame-39 sprite up to 7
				// px toward the facing side, clamped against the door edges found. Other action-15
				// states reset the frame.
				if(state == 0xaf)
				{
					if(frame >= 3) frame = 0;
					if(facingRight)
					{
						int fw = frameX[Level.loadRequest == 0 ? 1 : 0][40] - frameX[Level.loadRequest == 0 ? 1 : 0][39];
						int x = posX + rightOffsets[Level.loadRequest == 0 ? 1 : 0][39] + fw - 1;
						int x2 = x + 7;
						for(int i = Level.activeLevel.counts[0]; --i >= 0; )
						{
							if(doors[i].posX > x2) continue;
							if(x2 > doors[i].posX + 40) x2 = doors[i].posX + 40 - 1;
							else if(x < doors[i].posX && doors[i].kind == 1 && doors[--i].kind == 1) x2 = doors[i].posX + 40 - 1;
							break;
						}
						posX = (short)(x2 - rightOffsets[Level.loadRequest == 0 ? 1 : 0][39] - fw + 1);
					}
					else
					{
						int x0 = posX + leftOffsets[Level.loadRequest == 0 ? 1 : 0][39];
						int x2 = x0 - 7;
						for(int i = 0, count = Level.activeLevel.counts[0]; i < count; i++)
						{
							if(doors[i].posX + 40 <= x2) continue;
							if(x2 <= doors[i].posX) x2 = doors[i].posX;
							else if(x0 >= doors[i].posX + 40 && doors[i].kind == 1 && doors[++i].kind == 1) x2 = doors[i].posX;
							break;
						}
						posX = (short)(x2 - leftOffsets[Level.loadRequest == 0 ? 1 : 0][39]);
					}
				}
				else frame = 0;
			}
			return;
	}

		// State 32 cycles 6 frames and then continues as 64. States 64 and 160 loop 6 and 3
		// frames, and any other base state stays at frame 0.
		if(si == 0)
			if(state == 32)
			{
				if(frame >= 6) { frame = 0; state = 64; }
			}
			else if(state == 64)
			{
				if(frame >= 6) frame = 0;
			}
			else if(state == 160)
			{
				if(frame >= 3) frame = 0;
			}
			else frame = 0;
		else if(si != 0)
		{
			if(frame >= actionLimits[si])
			{
				state = (short)sb;
				frame = 0;
			}
		}

		// Modifier states 0x20, 0x40 and 0xa0 advance 7 px per frame through move, which also
		// checks for a fall.
		switch(state & ~0x1f)
		{
			case 0x20: move(7, true); break;
			case 0x40: move(7, true);  break;

			case 0xa0:
				if(state != 0xaf) move(7, true);
				break;
		}
	}

	public void handleInput(int p, int r)
	{
		// Advances the current action one frame. Bare action 18 is skipped because its frame
		// follows input instead.
		if(state != 18) setState(state, frame + 1);
		int st = state & 0x1f;

		// 0x100 steps the selection by 1. 0x80 steps by 2, which is one step back modulo 3. The
		// start slot is tested last, so if nothing is held chosenItem stays 0. Example: from
		// slot 1 with step 2, the slots tested are 0, 2, then 1.
		if((r & 0x180) != 0)
		{
			int step = (r & 128) != 0 ? 2 : 1;
			int start;
			switch(chosenItem)
			{
				case 1: start = 0; break;
				case 2: start = 1; break;
				default: start = 2;
			}
			chosenItem = 0;
			int id = start;
			do
			{
				if(chosenItem != 0) break;
				id = (id + step) % 3;
				switch(id)
				{
					case 0: if((inventory & 1) != 0) chosenItem = 1;  break;
					case 1: if((inventory & 2) != 0) chosenItem = 2;  break;
					default:
						if((inventory & 4) != 0) chosenItem = 4;
						else if((inventory & 8) != 0) chosenItem = 8;
						else if((inventory & 0x30) != 0) chosenItem = 0x30;
						break;
				}
			}
			while(id != start);
		}

		switch(st)
		{
			case 18:
				// Bit 8 of p raises the player through deathFrames toward 23, and bit 4 lowers it
				// toward 82.
				if((p & 8) != 0) setState(18, frame + 1);
				else if((p & 4) != 0) setState(18, frame - 1);
				break;

			case 15:
				{
					// Bit 4 of r by a door retraces the door climb with action 11. Direction bits
					// in p shuffle along with 0xaf, and no input rests in 0x8f.
					if((r & 4) != 0 && isNearDoor()) setState(0xb, 0);
					else if((p & 1) != 0) { facingRight = false; if(state != 0xaf) setState(0xaf, 0); }
					else if((p & 2) != 0) { facingRight = true; if(state != 0xaf) setState(0xaf, 0); }
					else setState(0x8f, 0);
				}
				break;

			case 4:
				// With an item row, action 4 needs item 1 chosen. Otherwise input is taken only
				// once the swing reaches its last frame, after which control falls into the cases
				// below.
				if(Level.hasItemRow && chosenItem != 1)
				{
					setState(0, 0);
					break;
				}
				if(frame < actionLimits[4] - 1) break;
			case 8:
				if((r & 0x18) != 0) { setState(0, 0); break; }
			case 0: case 2:
				{
					// jumping means a walk modifier is set. Under 0x80, bit 8 of r clears 0x80,
					// and bits 0x18 are masked out of both inputs for the rest of this call.
					boolean jumping = (state & 0x60) != 0;
					if((state & 0x80) != 0)
					{
						if((r & 8) != 0) state &= ~0x80;
						p &= ~0x18;
						r &= ~0x18;
					}
					// Using an item on a state-65 passage: item 2 is spent on a passage with a
					// destination, while items 4, 8 or a full 0x30 counter open one without a
					// destination. Either way the passage goes to state 64.
					if(Level.hasItemRow && (r & 0x20) != 0 && chosenItem != 1 && hitBlock != null && hitBlock.state == 65 && !jumping)
					{
						Passage passage = null;
						if(hitBlock.destX >= 0) passage = (Passage)Level.levels[hitBlock.destX].objects[4][hitBlock.destY];
						if(passage != null)
						{
							if(chosenItem == 2) { inventory &= ~2; hitBlock.state = 64; chosenItem = 1; break; }
						}
						else if(chosenItem == 4 || chosenItem == 8 || chosenItem == 0x30 && (inventory & 0x30) == 0x30) { hitBlock.state = 64; break; }
					}

					// Tries contextual actions in order: passage, door, decoration toggle, light,
					// ledge, gap, then a crate step. The first one taken breaks out.
					if((r & 8) != 0)
					{
						if(hitBlock != null && !jumping)
						{
							Passage passage = null;
							// A passage without bit 0x10 either opens from inventory or, if bit 1
							// is clear, is taken. Both ends get bit 2, bit 1 follows hitBlock's
							// bit 0x20, and the level switches to the far end. With no far end
							// Level.stopped is set.
							if((hitBlock.state & 0x10) == 0)
							{
								if(hitBlock.destX >= 0) passage = (Passage)Level.levels[hitBlock.destX].objects[4][hitBlock.destY];
								if(hitBlock.state == 65)
								{
									if(!Level.hasItemRow)
										if(passage != null) { if((inventory & 2) != 0) { inventory &= ~2; hitBlock.state = 64; break; } }
										else if((inventory & 4) != 0 || (inventory & 8) != 0 || (inventory & 0x30) == 0x30) { hitBlock.state = 64; break; }
								}
								else if((hitBlock.state & 1) == 0)
								{
									hitBlock.state |= 2;
									if(passage != null)
									{
										passage.state |= 2;
										if((hitBlock.state & 0x20) != 0) { hitBlock.state |= 1; passage.state |= 1; }
										else { hitBlock.state &= ~1; passage.state &= ~1; }
										level = hitBlock.destX;
										Level.currentLevelIndex = level;
										Level.activeLevel = Level.levels[level];
										hitBlock = passage;
										if(Level.mode != 0) Level.mode = hitBlock.extraByte;
										checkTouches();
										showMessage(0x21);
									}
									else Level.stopped = true;
									break;
								}
							}
							else if(hitBlock.state == 16) { setState(9, 0); break; }
						}

						if(isNearDoor()) { setState(0xa, 0); break; }
						else if(lightSwitch != null)
						{
							if(lightSwitch.kind == 1) { lightSwitch.kind = 0; showMessage(0x25); }
							else { lightSwitch.kind = 1; showMessage(0x26); }
							Gate[] gates = (Gate[])Level.activeLevel.objects[2];
							for(int i = Level.activeLevel.counts[2]; --i >= 0; ) gates[i].updateTile();
							break;
						}
						else if(light != null && !light.isOpen()) { setState(8, 0); break; }
						else if(findLedge()) { setState(0x10, 0); break; }
						else if(posY > 23)
						{
							int x = findGapX();
							if(x >= 0) { posX = (short)(x + 1); setState(18, 0); break; }
						}

						Crate item = findItem(false);
						if(item != null)
						{
							if(facingRight)
							{
								// Steps onto a crate within 7 px ahead whose top is at most 26 px
								// above the feet, which is exactly the rise of action 12.
								if(item.posX <= posX + 16 + 7 && item.posY >= posY + 32 - 26)
								{
									posX = (short)(item.posX - 16);
									setState(12, 0);
									break;
								}
							}
							else
							{
								if(item.posX + item.getHitSize() >= posX - 7 && item.posY >= posY + 32 - 26) { posX = (short)(item.posX + item.getHitSize()); setState(12, 0); break; }
							}
						}
					}

					// Remaining inputs in order: r bit 0x10 arcs (action 1), r bit 8 runs action
					// 13, and r bit 0x40 attacks if bit 0x40 is held. r bit 4 drops down a gap
					// from posY 23 or enters 0x80, p bits 2 and 1 walk keeping 0x80, r bit 0x20
					// swings, and no input ends a walk.
					if((r & 0x10) != 0) setState(1, 0);
					else if((r & 8) != 0) setState(13, 0);
					else if((r & 0x40) != 0 && (inventory & 0x40) != 0) setState((3 | state & ~0x1f), 0);
					else if((r & 4) != 0)
					{
						if(posY == 23)
						{
							int x = findGapX();
							// Enters action 18 at frame 9, so later frames descend from the top
							// through deathFrames.
							if(x >= 0) { posX = (short)(x + 1); setState(18, actionLimits[18] - 1); break; }
						}
						if((state & 0x80) == 0) { setState(0x80, 0); move(0, true); }
					}
					else if((p & 2) != 0) { if(!jumping || !facingRight) { facingRight = true; setState(0x20 | (state & 0x80), 0); } }
					else if((p & 1) != 0) { if(!jumping || facingRight) { facingRight = false; setState(0x20 | (state & 0x80), 0); } }
					else if((r & 0x20) != 0 && (chosenItem == 1 || !Level.hasItemRow)) { if(state != 4 || frame == actionLimits[4] - 1) setState(4, 0); }
					else if(jumping) setState((state & ~0x60), 0);
				}
				break;

			case 17:
				// Refreshes minX/maxX before sliding. r bit 4 lets go and falls, direction bits
				// slide as 0x31, and no input hangs still as 0x11.
				findLedge();
				if((r & 4) != 0) setState(14, 0);
				else if((p & 1) != 0) { facingRight = false; if(state != 0x31) setState(0x31, 0); }
				else if((p & 2) != 0) { facingRight = true; if(state != 0x31) setState(0x31, 0); }
				else setState(0x11, 0);
				break;
		}
	}
}
