#!/usr/bin/env python3
"""Writes the game's data files and blank placeholder art under src/main/resources.

Run from the repository root: python3 scripts/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def png_bytes(w, h, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b"\0" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def png(path, w, h, rgb=(96, 96, 96)):
    """A blank placeholder of one colour."""
    write(path, png_bytes(w, h, rgb))


def strip(path, w, h, colours):
    """Blank frames of w x h side by side, one colour each, so that a frame can be told apart."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b"\0" + b"".join(bytes(c) * w for c in colours)
    write(path, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w * len(colours), h, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def midi(path, note):
    """A valid one-track MIDI file: one note, then the end of the track."""
    track = bytes([0, 0x90, note, 64, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    write(path, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def settings():
    # 20 bytes skipped, then the screen size, the title, digit-digit-demo-name and the crack count.
    write("/scnb.png", b"\x89PNG\r\n\x1a\n" + bytes(12) + utf("240x320") + utf("Game") + utf("120Game")
          + struct.pack(">i", 3))


def logo():
    # DrawUtil.loadBundledImage: /ce.mid holds the PNG's total length and then its bytes from
    # offset 4; /cf.mid the rest, without the IEND chunk's last eight bytes.
    data = png_bytes(100, 50, (255, 255, 255))
    body = data[4:-8]
    half = len(body) // 2
    write("/ce.mid", struct.pack(">I", len(data)) + body[:half])
    write("/cf.mid", body[half:])


def title():
    png("/intro/backGround.png", 240, 320, (0, 0, 64))
    png("/intro/brand.png", 20, 67, (128, 64, 0))
    png("/intro/darkword.png", 80, 38, (64, 64, 64))
    png("/intro/sunword.png", 80, 38, (255, 200, 0))
    png("/intro/6.png", 45, 25)
    png("/intro/7.png", 42, 24)
    png("/intro/backmenu.png", 40, 20)


def b(*values):
    return struct.pack(">%db" % len(values), *values)


# Item ids: 2..12 gear (2..5 weapons, 6..9 armour, 10..12 accessories), 13..24 items (13..18 in the
# item shop, 19..24 in the -7 shop), 25..37 quest items. Columns: price, -, hit points, magic,
# attack, defence, kind (1 weapon, 2 armour, 3 accessory, 0 item).
ITEMS = [
    ("木棍", 100, 0, 0, 10, 0, 1, "一根结实的木棍"), ("铁剑", 300, 0, 0, 20, 0, 1, "寻常铁剑"),
    ("钢刀", 800, 0, 0, 35, 0, 1, "锋利的钢刀"), ("禅杖", 1500, 0, 0, 50, 0, 1, "少林禅杖"),
    ("布衣", 100, 0, 0, 0, 5, 2, "粗布衣裳"), ("皮甲", 300, 0, 0, 0, 10, 2, "牛皮护甲"),
    ("铁甲", 800, 0, 0, 0, 18, 2, "铁片护甲"), ("金甲", 1500, 0, 0, 0, 28, 2, "金丝软甲"),
    ("护身符", 500, 0, 0, 5, 5, 3, "保平安"), ("玉佩", 900, 0, 0, 0, 10, 3, "温润玉佩"),
    ("佛珠", 1200, 0, 0, 10, 0, 3, "开光佛珠"),
    ("金创药", 20, 50, 0, 0, 0, 0, "恢复50生命"), ("大还丹", 60, 150, 0, 0, 0, 0, "恢复150生命"),
    ("人参", 120, 300, 0, 0, 0, 0, "恢复300生命"), ("灵芝", 200, 500, 0, 0, 0, 0, "恢复500生命"),
    ("雪莲", 400, 1000, 0, 0, 0, 0, "恢复1000生命"), ("仙丹", 800, 2000, 0, 0, 0, 0, "恢复2000生命"),
    ("天机丹", 0, 3000, 0, 0, 0, 0, "恢复3000生命"), ("天机散", 0, 5000, 0, 0, 0, 0, "恢复5000生命"),
    ("天机露", 0, 8000, 0, 0, 0, 0, "恢复8000生命"), ("天机果", 0, 9000, 0, 0, 0, 0, "恢复9000生命"),
    ("天机草", 0, 9500, 0, 0, 0, 0, "恢复9500生命"), ("天机水", 0, 9999, 0, 0, 0, 0, "恢复9999生命"),
]
QUEST_ITEMS = ["书信", "钥匙", "草药", "铜镜", "木牌", "锦囊", "香囊", "令牌", "地图", "酒壶", "玉簪", "古书", "解药"]


def properties():
    out = utf("PropertyB") + b(len(QUEST_ITEMS)) + b"".join(utf(n) for n in QUEST_ITEMS) + b(len(ITEMS))
    for name, price, hp, mp, atk, dfn, kind, note in ITEMS:
        out += struct.pack(">i", price) + utf(name) + struct.pack(">6i", 0, hp, mp, atk, dfn, kind) + utf(note)
    types = ["道具", "武器", "防具", "饰品"]
    write("/script/property.bin", out + b(0) + b(len(types)) + b"".join(utf(t) for t in types))


def element(state, prereqs=(), requires=(), costs=(), rewards=(), links=(), text="NULL"):
    """One mission element (SceneData.read): its state; the elements (id, state) that must hold
    before it is offered, an unused group, the elements it requires; its costs and rewards (id,
    count; id 0 experience, 1 gold); the elements (id, state) it sets when an exit opens; a text."""
    out = b(state)
    for group in (prereqs, (), requires):
        out += b(len(group)) + b"".join(b(i, n) for i, n in group)
    for group in (costs, rewards):
        out += b(len(group)) + b"".join(b(i) + struct.pack(">h", n) for i, n in group)
    return out + b(len(links)) + b"".join(b(i, n) for i, n in links) + utf(text)


# Elements 1..3 gate the overview map's points 3, 4 and 2 (StageController.pointIds). Element 3 is
# the quest of scene 1's elder: it needs the chest open (element 5 in state 7), costs the letter
# (id 25, from the chest's loot) and rewards experience, gold, a sword, an amulet, two pills and a
# key. Element 6 gates a paid exit and opens element 7; element 8 a cracked one.
ELEMENTS = [
    element(0), element(0),
    element(0, requires=[(5, 7)], costs=[(25, 1)], rewards=[(0, 50), (1, 300), (3, 1), (10, 1), (14, 2), (26, 1)]),
    element(0),
    element(6, rewards=[(25, 1), (1, 50)]),
    element(1, costs=[(1, 400)], links=[(7, 2)], text="需要400金钱"),
    element(0),
    element(3),
]


def mission():
    out = utf("MissionB") + b(len(ELEMENTS))
    for i, e in enumerate(ELEMENTS):
        out += utf(str(i + 1)) + e
    write("/script/mission.bin", out)


def tile_map(number, cols, rows, cells):
    """A map of floor (tile 1) inside walls (tile 2); cells maps (col, row) to a trigger value:
    1 wall, 2 item shop, 3 gear shop, 11..30 exits, 31..60 figures. The border is always -1."""
    static, trigger = b"", b""
    for r in range(rows):
        for c in range(cols):
            t = cells.get((c, r), 0)
            static += struct.pack(">h", 2 if t == 1 or r in (0, rows - 1) or c in (0, cols - 1) else 1)
            trigger += struct.pack(">h", t)
    write("/script/map%d.bin" % number, utf("MapB") + utf("ElementB") + b(16, 16, cols, rows) + utf("tile.png")
          + utf("StaticMapB") + static + utf("TriggerMapB") + trigger + utf("MapE"))


def scene(number, entries, links, npcs=b"", npc_count=0, dialogs=()):
    """entries: (col, row, facing, cutscene ids); links: (save version, stage, element) per exit."""
    out = utf("SceneB") + utf("IInterfaceB") + b(len(entries))
    for col, row, facing, cartoons in entries:
        out += b(col, row, facing, len(cartoons)) + b(*cartoons) + b(0)
    out += utf("IInterfaceE") + utf("OInterfaceB") + b(len(links))
    for version, stage, elem in links:
        out += b(version, stage + 1, elem)
    out += utf("NPCB") + b(npc_count) + npcs
    for key, lines in dialogs:
        out += utf("DialogB") + b(key) + b"".join(utf(line) for line in lines) + utf("DialogE")
    write("/script/scene%d.bin" % number, out + utf("SceneE"))


def figure(col, row, image, width, height, layer, name, pending=(), offers=(), active=(), done=(), progress=(), loot=0):
    """One object (ObjectDef.readFrom): a figure (layer above 2) or a chest (layer 2) on a cell.
    name is its dialog key; the quest lists hold element ids and dialog keys; loot is an element."""
    out = b(col, row) + utf(image) + b(width, height, layer, 0, name)
    for group in (pending, offers, active, done, progress):
        out += b(len(group)) + b(*group)
    return out + b(loot)


def walls(cells, col, row, length, horizontal=True):
    for i in range(length):
        cells[(col + i, row) if horizontal else (col, row + i)] = 1


def world():
    properties()
    mission()
    # Scene 23, where a new game starts: a room larger than the screen, with a wall, an exit to the
    # overview map (11) and one to scene 1 at its second entry (12).
    cells = {(14, 2): 11, (15, 2): 11, (2, 27): 12, (2, 28): 12}
    walls(cells, 12, 14, 6)
    tile_map(23, 30, 30, cells)
    scene(23, [(8, 12, 1, ()), (14, 4, 1, ())], [(0, 0, 0), (1, 1, 0)])
    # Scene 1: the village. The elder (31) gives the quest, Afu (32) talks and sets element 4, the
    # chest (33) holds element 5's loot; exits: 11 to the overview map, 12 paid (element 6), 13
    # behind the crack prompt (element 8).
    cells = {(10, 22): 11, (11, 22): 11, (18, 12): 12, (18, 13): 12, (1, 12): 13, (1, 13): 13,
             (6, 8): 31, (14, 8): 32, (10, 5): 33}
    tile_map(1, 20, 24, cells)
    npcs = (utf("31") + figure(6, 8, "npc.png", 16, 32, 3, 10, [3], [11], [3], [14], [13])
            + utf("32") + figure(14, 8, "npc.png", 16, 32, 3, 12)
            + utf("33") + figure(10, 5, "chest.png", 16, 32, 2, 0, loot=5))
    dialogs = [
        (10, ["1#村长：小师父好，今天天气不错。"]),
        (11, ["1#村长：帮我找回书信，必有重谢。"]),
        (13, ["1#村长：书信找到了吗？"]),
        (14, ["1#村长：多谢小师父！这些请收下。"]),
        (12, ["1#阿福：小师父好！", "0#0(0,1)", "1#阿福：要不要看看地动山摇？",
              "-1#1(6,3)", "1#阿福：哈哈，吓到了吧！", "-1#2(4,1)", "1#阿福：村长正在找你呢。"]),
    ]
    scene(1, [(10, 12, 1, (1,)), (5, 5, 1, (1,))], [(0, 0, 0), (19, 0, 6), (19, 0, 8)], npcs, 3, dialogs)
    # Scene 19: the town, with the gear shop (3) and the item shop (2).
    # The boxer (31) starts a battle from his dialog (0#3: two of kind 5).
    tile_map(19, 20, 24, {(10, 22): 11, (11, 22): 11, (10, 8): 3, (11, 8): 3, (14, 12): 2, (14, 13): 2, (10, 16): 31})
    scene(19, [(10, 12, 1, (1, 4))], [(0, 0, 0)], utf("31") + figure(10, 16, "npc.png", 16, 32, 3, 20), 1,
          [(20, ["1#武师：小师父，切磋一下？", "0#3(5,2)", "1#武师：好功夫！"])])
    # Scene 8: the peach garden, with random battles.
    tile_map(8, 20, 24, {(10, 22): 11, (11, 22): 11})
    scene(8, [(10, 12, 1, ())], [(0, 0, 0)])

    strip("/game/npc.png", 16, 32, [(0, 0, 200), (0, 100, 200), (0, 200, 200), (100, 0, 200)])
    strip("/game/chest.png", 16, 32, [(150, 100, 0), (250, 200, 0)])
    strip("/game/tile.png", 16, 16, [(40, 120, 40), (110, 80, 50)])
    strip("/game/hero.png", 20, 32, [(200, 40, 40)] * 5 + [(200, 80, 80)] * 5 + [(200, 120, 120)] * 5 + [(200, 160, 160)] * 5)
    png("/game/mainMap.png", 176, 176, (60, 100, 60))
    png("/game/sceneName.png", 37, 65, (230, 230, 200))
    png("/game/arrowhead.png", 9, 9, (255, 0, 0))
    png("/intro/back.png", 29, 15)
    png("/game/yuan.png", 13, 7, (255, 215, 0))
    strip("/ui/game/number.png", 5, 7, [(255, 255, 255), (230, 230, 230)] * 5)
    png("/shop/shop.png", 39, 15)
    strip("/game/uiBack.png", 16, 60, [(30, 30, 90)] * 4)
    strip("/ui/game/a3.png", 8, 27, [(90, 90, 160), (70, 70, 140), (90, 90, 160)])
    png("/ui/game/letter.png", 51, 4 * 15, (200, 200, 255))



def shops():
    grey, light = (90, 90, 160), (140, 140, 200)
    png("/logo/rim.png", 240, 320, (40, 20, 0))
    strip("/ui/game/a1.png", 8, 67, [grey, light, grey])
    strip("/ui/game/a2.png", 8, 100, [grey, light, grey])
    png("/ui/game/a3w.png", 51, 7 * 15, (230, 230, 160))
    png("/ui/game/back.png", 36, 22, (160, 60, 60))
    png("/ui/game/pointer.png", 14, 16, (255, 0, 0))
    png("/ui/game/proicon.png", 17, 3 * 15, (0, 200, 0))
    png("/ui/game/arrowhead.png", 12, 36, (255, 255, 0))
    png("/ui/game/buy.png", 55, 15, (0, 160, 0))
    png("/shop/shopback.png", 176, 208, (50, 30, 60))
    png("/shop/back.png", 32, 18, (160, 60, 60))
    png("/shop/next.png", 48, 18, (60, 60, 160))
    png("/shop/ok.png", 32, 18, (60, 160, 60))
    for number, (w, h, frames) in enumerate([(20, 40, 3), (19, 33, 2), (40, 40, 2), (40, 40, 3), (40, 40, 2), (40, 40, 2), (21, 20, 3)]):
        png("/shop/%d.png" % (number + 1), w * frames, h, (200, 200, 60))



def menu():
    png("/game/proback.png", 176, 208, (70, 40, 20))
    png("/ui/game/a0w.png", 53, 71, (230, 230, 160))
    png("/ui/game/a1w.png", 39, 10 * 15, (230, 230, 160))
    png("/ui/game/a4w.png", 27, 6 * 15, (230, 230, 160))
    png("/ui/game/a5w.png", 63, 6 * 15, (230, 230, 160))
    strip("/ui/game/a5.png", 8, 54, [(90, 90, 160), (140, 140, 200), (90, 90, 160)])
    png("/ui/game/a6.png", 34, 4 * 8, (230, 230, 160))
    png("/ui/game/head.png", 62, 53, (200, 150, 120))
    png("/ui/game/depict.png", 27, 15, (230, 230, 160))
    png("/ui/game/finish.png", 55, 15, (0, 160, 0))
    png("/ui/game/save.png", 55, 15, (0, 160, 0))



def cartoon(number, conditions, start, sprites, script):
    """A cutscene (CartoonLoader): conditions (element, state) that must all hold, the start tile,
    its figures (name, col, row: Sprite.readFrom) and its script."""
    out = utf("CartoonB") + b(0) + utf("ConditionB")
    out += b"".join(utf("1(%d,%d)" % c) for c in conditions) + utf("ConditionE")
    out += utf("InitB") + utf("2(%d,%d)" % start) + utf("InitE") + utf("NPCB") + b(len(sprites))
    for i, (name, col, row) in enumerate(sprites):
        # frame 20x32; 5 rows (up, down, left, right, an animation) of 3 columns; facing down
        out += utf(str(i + 1)) + utf(name) + b(col, row, 20, 32, 5, 3, 1, 0)
    write("/cartoon/cartoon%d.bin" % number, out + utf("ScriptB") + b"".join(utf(c) for c in script)
          + utf("ScriptE") + utf("CartoonE"))


def cutscenes():
    # Cutscene 1 plays once the elder's quest (element 3) is done; cutscene 4 once the paid exit
    # (element 7) is open too, and ends on the credits.
    cartoon(1, [(3, 2)], (10, 10), [("monk", 10, 12), ("elder", 8, 12)], [
        "6#elder*elder：小师父，多谢你帮忙！", "17#monk,down,1", "&", "7#left,1", "8#10,12",
        "16#monk,3,1", "18#elder,9,11,2,0,1", "9#3", "10#", "11#", "13#monk,5", "14#",
        "5#3,4", "12#2,1", "4#1,50", "15#14,1", "6#monk*monk：告辞了！"])
    cartoon(4, [(3, 2), (7, 2)], (10, 10), [("monk", 10, 12), ("elder", 9, 12)], [
        "6#elder*elder：小师父，一路保重，后会有期！", "9#3"])
    png("/cartoon/paopao.png", 24, 67, (240, 240, 240))
    png("/cartoon/arrowhead.png", 14, 14, (255, 0, 0))
    for name, colour in (("monk", (200, 40, 40)), ("elder", (40, 40, 200))):
        png("/game/" + name, 60, 160, colour)
    png("/logo/page.png", 240, 320, (60, 40, 20))


def enemies():
    # Enemy kinds' sheets: frameCount frames of width x height side by side (kind 13 uses 11.png).
    sizes = {1: (4, 48, 48), 2: (3, 40, 40), 3: (4, 40, 40), 4: (4, 40, 40), 5: (4, 50, 50), 6: (5, 70, 56),
             7: (4, 60, 60), 8: (3, 32, 32), 9: (4, 50, 50), 10: (4, 40, 47), 11: (4, 60, 60)}
    for number, (frames, w, h) in sizes.items():
        png("/enemy/%d.png" % number, frames * w, h, (120, 200, 120))


if __name__ == "__main__":
    settings()
    logo()
    for i, note in enumerate((60, 64, 67)):
        midi("/%d.mid" % i, note)
    title()
    world()
    shops()
    menu()
    cutscenes()
    enemies()
