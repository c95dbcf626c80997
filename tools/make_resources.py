#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the blank placeholder art and sounds, and
the three levels' data in the order that Player.load and Area.load read it.

Run from the project folder: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(name, width, height, colour):
    """A blank placeholder: one colour over the whole image."""
    row = b"\0" + bytes(colour) * width
    raw = zlib.compress(row * height, 9)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    with open(os.path.join(OUT, name), "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


# Assets.images[0..93], in the order of /filenames.txt: name, width, height, colour.
ITEM = (16, 16)
IMAGES = (
    [("key_small", 12, 8, (230, 200, 40)), ("crowbar", *ITEM, (120, 120, 140)), ("goal1", *ITEM, (240, 230, 190)),
     ("stungun", *ITEM, (60, 160, 200)), ("goal0", *ITEM, (200, 120, 40)), ("crank", *ITEM, (150, 150, 90)),
     ("key", *ITEM, (230, 200, 40)), ("key_chosen", *ITEM, (255, 240, 120)), ("crowbar_chosen", *ITEM, (180, 180, 210)),
     ("goal1_chosen", *ITEM, (255, 255, 230)), ("goal0_chosen", *ITEM, (250, 170, 80)), ("crank_chosen", *ITEM, (210, 210, 140)),
     ("cranks2", 8, 8, (150, 150, 90)), ("cranks3", 8, 8, (210, 210, 140)), ("hint", *ITEM, (250, 250, 250)),
     ("exit", 26, 40, (20, 160, 20))]
    + [("compass%d" % i, 15, 16, (250, 250, 0)) for i in range(4)]
    + [("lift_open", 26, 40, (40, 40, 40)), ("explosion2", 26, 26, (255, 220, 0)), ("plank", 40, 8, (130, 90, 50)),
       ("player_r", 835, 32, (40, 60, 200)), ("player_l", 835, 32, (40, 60, 200)),
       ("player0_r", 673, 32, (40, 60, 200)), ("player0_l", 673, 32, (40, 60, 200)),
       ("guard_r", 390, 32, (200, 30, 30)), ("guard_l", 390, 32, (200, 30, 30)),
       ("win", 176, 220, (250, 210, 60)), ("backdrop", 120, 5, (70, 60, 50))]
    + [("tile%02d" % i, 40, 115, c) for i, c in enumerate(
        [(150, 170, 190), (140, 160, 180), (130, 150, 170), (120, 140, 160),
         (200, 190, 160), (190, 180, 150), (230, 225, 190), (180, 170, 140), (230, 225, 190),
         (120, 110, 100), (110, 100, 90), (100, 90, 80), (90, 80, 70), (80, 70, 60),
         (40, 40, 40), (40, 40, 40)])]
    + [("duct", 40, 30, (110, 110, 110)), ("duct_opening", 40, 30, (60, 60, 60)), ("rope", 40, 3, (160, 120, 60)),
       ("switch_on", 10, 10, (0, 220, 0)), ("switch_off", 10, 10, (100, 0, 0)), ("box", 26, 26, (160, 110, 60)),
       ("barrel", 26, 26, (120, 80, 40)), ("red_barrel", 26, 26, (220, 0, 0)), ("cabinet", 30, 40, (90, 70, 50)),
       ("barrier", 10, 114, (80, 80, 90)), ("opened", 26, 26, (90, 60, 30)), ("explosion", 26, 26, (255, 140, 0)),
       ("door", 26, 40, (100, 60, 30)), ("door_locked", 26, 40, (60, 30, 10)),
       ("falling", 11, 20, (90, 90, 90)), ("debris0", 21, 13, (90, 90, 90)), ("debris1", 21, 13, (120, 120, 120))]
    + [("back%02d" % i, 18, 84, (170, 130, 60)) if i == 6 else ("back%02d" % i, 20, 20, (100, 100, 100))
       for i in range(21)]
    + [("light", 20, 8, (255, 255, 180)), ("lift_closed", 26, 40, (150, 150, 160)), ("lift_half", 26, 40, (100, 100, 110)),
       ("fire", 21, 13, (255, 80, 0)), ("floor_switch", 10, 4, (200, 200, 0))]
    + [("guard_swing%d" % i, 27, 32, (200, 30, 30)) for i in range(4)])
assert len(IMAGES) == 94

# Player: posX posY kind, area, lives, health, facing right, pressed, state, frame, inventory,
# chosen item. It starts with 3 lives, 300 health and the hint bits 0x80, 0x100, 0x200.
def player(x, area):
    return struct.pack(">hbbbbhbbhbhb", x, 82, 0, area, 3, 300, 1, 0, 0, 0, 0x380, 0)


def sprite(x, y, kind):
    return struct.pack(">hbb", x, y, kind)


def door(x, kind):          # objects[0]: duct pieces (level 1) at y 0; rope pieces (levels 0, 2) at y 10,
                            # kind 6 its left end, 10 its right end
    return (x, sprite(x, 0 if kind < 2 else 10, kind))


def switch(x, on):          # objects[1]: a light switch
    return (x, sprite(x, 90, on))


def light(x, switch_index):  # objects[2]: a light over the tile at x, following switch switch_index
    return (x, sprite(x, 5, switch_index))


def crate(x, kind):         # objects[3]
    y = {4: 0, 8: 55, 0x41: 74}.get(kind, 88)
    return (x, sprite(x, y, kind))


def passage(x, state, area, index, compass):  # objects[4]; area -1 and index -1: the exit
    return (x, sprite(x, 74, 0) + struct.pack(">bbbb", state, area, index, compass))


def ladder(x):              # objects[5]: background image kind 6, a ladder
    return (x, sprite(x, 30, 6))


def hazard(x, kind):        # objects[6]: kind 1 fire on the floor, kind 4 an object that falls
    return (x, sprite(x, 101 if kind == 1 else 10, kind) + struct.pack(">b", 0))


def floor_switch(x, passage_area, passage_index, crate_area, crate_index):  # objects[7]
    return (x, sprite(x, 110, 0) + struct.pack(">bbbb", passage_area, passage_index, crate_area, crate_index))


def item(x, kind, y=98):    # objects[8]
    return (x, sprite(x, y, kind))


def guard(x, state, key_index, start, end, health=10):  # objects[9]; state 16 faces right
    return (x, sprite(x, 82, 0) + struct.pack(">bbbbhh", health, state, 0, key_index, start, end))


def area(width, tiles, doors=(), switches=(), lights=(), crates=(), passages=(), backgrounds=(), hazards=(),
         floor_switches=(), items=(), guards=()):
    assert len(tiles) == width // 40
    data = sprite(0, 0, 0) + struct.pack(">h", width) + bytes(tiles)
    for objects in (doors, switches, lights, crates, passages, backgrounds, hazards, floor_switches, items, guards):
        xs = [x for x, _ in objects]
        assert xs == sorted(xs), xs  # every list is kept sorted by posX
        data += struct.pack(">b", len(objects)) + b"".join(d for _, d in objects)
    return data


def level0():
    t = [0, 1] * 10
    return player(40, 0) + b"".join([
        # deck 4: the start, a crate with a rope over a fire, the crowbar, a barrel hiding the key, a
        # one-way door to deck 3
        area(800, t, doors=[door(180, 6), door(220, 2), door(260, 2), door(300, 2), door(340, 10)],
             crates=[crate(200, 0), crate(500, 1)], passages=[passage(600, 0, 1, 1, 2), passage(750, 0x20, 1, 2, 2)],
             hazards=[hazard(260, 1)], items=[item(100, 8), item(420, 2), item(460, 9), item(505, 1)]),
        # deck 3: a falling object, a guard, the floor switch of the locked door, the one-way door's
        # other end
        area(800, [2, 3] * 10, passages=[passage(100, 1, 2, 0, 4), passage(600, 0, 0, 0, 3), passage(750, 0x20, 0, 1, 3)],
             hazards=[hazard(250, 4)], floor_switches=[floor_switch(700, 1, 0, -1, -1)], guards=[guard(400, 1 | 16, -1, 300, 500, 20)]),
        # deck 2: the door that needs the key, a fire
        area(800, t, passages=[passage(100, 0, 1, 0, 3), passage(500, 65, 3, 0, 4)], hazards=[hazard(300, 1)]),
        # deck 1: the goal item and the exit
        area(800, [2, 3] * 10, passages=[passage(500, 0, 2, 1, 3), passage(700, 65, -1, -1, 1)],
             items=[item(250, 5)])])


def level1():
    t = [4, 5] * 10
    lit = [4, 5] * 5 + [6] + [5, 4] * 4 + [5]
    return player(40, 4) + b"".join([
        # storage: a barrier, a duct over it entered from crates, the goal item beyond
        area(800, t, doors=[door(320, 1), door(360, 0), door(400, 0), door(440, 0), door(480, 1)],
             crates=[crate(322, 0), crate(400, 4), crate(482, 0)], passages=[passage(760, 0, 2, 2, 3)],
             items=[item(250, 3), item(540, 7)]),
        # basement: a guard without a key
        area(800, t, passages=[passage(600, 21, 3, 1, 2)], guards=[guard(300, 1 | 16, -1, 200, 500)]),
        # 3rd floor: a light switch and its light, a guard with the key by a red barrel, the key door
        area(800, lit, switches=[switch(200, 1)], lights=[light(400, 0)], crates=[crate(640, 2)],
             passages=[passage(100, 0, 3, 0, 2), passage(300, 21, 4, 0, 2), passage(760, 65, 0, 0, 4)],
             items=[item(500, 1, 70)], guards=[guard(500, 1 | 16, 0, 380, 600)]),
        # 2nd floor: stairs to the 3rd, an elevator to the basement
        area(800, t, passages=[passage(100, 0, 2, 0, 3), passage(600, 21, 1, 0, 2)]),
        # 1st floor: the start, the crowbar, the stun gun, an elevator up, the way to the lobby
        area(800, t, passages=[passage(300, 21, 2, 1, 2), passage(700, 0, 5, 1, 3)],
             items=[item(120, 2), item(160, 4)]),
        # lobby: the exit
        area(800, t, passages=[passage(100, 65, -1, -1, 1), passage(700, 0, 4, 1, 4)])])


def level2():
    t = [9, 10, 11, 12, 13] * 4
    return player(40, 0) + b"".join([
        # 1st layer: the crowbar, a cabinet, a crank
        area(800, t, crates=[crate(250, 0x41)], passages=[passage(600, 0, 1, 1, 2)],
             items=[item(150, 2), item(400, 6)]),
        # 2nd layer: ladders up to a walkway with a crank, a guard swinging below
        area(800, t, crates=[crate(x, 8) for x in range(200, 441, 40)], passages=[passage(100, 0, 2, 0, 4),
             passage(600, 0, 0, 0, 3)], backgrounds=[ladder(210), ladder(410)], items=[item(300, 6, 39)],
             guards=[guard(300, 5 | 16, -1, 220, 440)]),
        # 3rd layer: a rope over a barrier, a crank beyond, the floor switch that removes the barrier
        area(800, t, doors=[door(280, 6), door(320, 2), door(360, 2), door(400, 2), door(440, 10)],
             crates=[crate(300, 0), crate(400, 4)], passages=[passage(100, 0, 1, 0, 3), passage(600, 0, 3, 1, 2)],
             floor_switches=[floor_switch(560, -1, -1, 2, 1)], items=[item(500, 6)]),
        # 4th layer: a guard
        area(800, t, passages=[passage(100, 0, 4, 0, 4), passage(600, 0, 2, 1, 3)],
             guards=[guard(300, 1 | 16, -1, 200, 500)]),
        # 5th layer: the exit
        area(800, t, passages=[passage(100, 0, 3, 0, 3), passage(600, 65, -1, -1, 1)])])


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, w, h, colour in IMAGES:
        png(name + ".png", w, h, colour)
    with open(os.path.join(OUT, "filenames.txt"), "w") as f:
        f.write("\n".join(name + ".png" for name, _, _, _ in IMAGES) + "\n")
    png("menu.png", 176, 220, (218, 211, 186))
    png("splash.png", 176, 220, (40, 40, 80))
    png("scroll_up.png", 9, 5, (0, 0, 0))
    png("scroll_down.png", 9, 5, (0, 0, 0))
    # Sounds: a few silent bytes each, so that every slot of Assets.sounds is filled.
    for name in ("titlescreen", "stungun", "gunshot", "crowbar", "explosion", "beep"):
        with open(os.path.join(OUT, name + ".ott"), "wb") as f:
            f.write(bytes(4))
    for n, make in enumerate((level0, level1, level2)):
        with open(os.path.join(OUT, "level%d.dat" % n), "wb") as f:
            f.write(make())


if __name__ == "__main__":
    main()
