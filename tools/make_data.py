#!/usr/bin/env python3
"""Writes every data file the game reads at run time into src/main/resources (the jar root).

Formats: those the game's readers parse (all integers big-endian; DataReader.readUnsignedByte reads one byte, readInt four).
Run from anywhere: python3 tools/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u8(*v): return bytes(x & 255 for x in v)
def s8(v): return struct.pack('>b', v)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)
def utf(s): b = s.encode('utf-8'); return struct.pack('>H', len(b)) + b  # = readUTF (BMP, no NUL)


def pack(entries):
    """Pack container: s32 total length, s32 entry count, s32 absolute offset per entry, entries."""
    pos, offsets = 8 + 4 * len(entries), []
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    return s32(pos) + s32(len(entries)) + b''.join(s32(o) for o in offsets) + b''.join(entries)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---- blank art -------------------------------------------------------------------------------
def frameset(size=8, frames=16, cells=14):
    """Compact FrameSet, u8 durations: `frames` frames of 100 ms sharing one segment that holds
    cells 0..cells-1 covering the size x size box (anchor in its middle) and no draw commands."""
    h = size // 2
    head = u8(0, frames, 0, 0) + struct.pack('>bbBB', h, h, size, size) + u8(0)
    refs = u8(255, *[0] * (frames - 1)) + u8(*[100] * frames) + u8(0)
    seg = u8(0, 0, cells) + b''.join(u8(i) + struct.pack('>bbBB', -h, -h, size, size)
                                     for i in range(cells)) + s16(0)
    return head + refs + seg


def png_chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


PNG = (b'\x89PNG\r\n\x1a\n' + png_chunk(b'IHDR', struct.pack('>IIBBBBB', 1, 1, 8, 6, 0, 0, 0))
       + png_chunk(b'IDAT', zlib.compress(b'\0' * 5)) + png_chunk(b'IEND', b''))  # 1x1 transparent

# one quiet beat (middle C), then three beats of rest; format 0, 96 ticks per beat
TRACK = u8(0, 0x90, 60, 64, 0x60, 0x80, 60, 64, 0x83, 0, 0xFF, 0x2F, 0)
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(TRACK)) + TRACK

# ---- "p": settings (entry -> string); 16 (cheat) stays unset, the rest are unused -------------
SETTINGS = {
    2: '0',                                                        # carrier code (&car=)
    5: 'http://localhost/games/1!.!http://localhost/games/2',      # "more games" links
    10: 'http://localhost/buy',                                    # trial on, buy link
    11: '600',                                                     # trial play seconds
    12: '10',                                                      # trial launches
    22: '0',                                                       # no soft-key hint suffix
    25: 'none',                                                    # "none" token
}

# ---- l0_0: localized texts (id -> text), "\\n" is the line break ------------------------------
T = {
    1: '甜品小店', 2: '开始游戏', 3: '游戏设置', 4: '游戏帮助', 5: '关于游戏', 6: '成就',
    7: '更多游戏', 8: '退出游戏', 9: '音量', 10: '继续游戏', 11: '重新开始', 12: '返回主菜单',
    13: '确定', 14: '返回', 15: '关于', 16: '秘籍已开启', 17: '退出', 18: '开始', 19: '放弃',
    20: '菜单', 21: '下一页', 22: '跳过', 24: '暂停', 28: '开启声音', 29: '关闭声音', 30: '重置进度',
    31: '确定要重置游戏进度吗？\\n营业日、成就和高分榜都将清除。',
    25: '游戏目标：\\n经营小店，为每位顾客送上他们点的商品，一天结束时收入达到目标即可过关。',
    26: '精彩游戏推荐一', 27: '精彩游戏推荐二', 33: '高分榜', 36: '重试', 38: '开始', 40: '重玩',
    42: '购买正版', 43: '更多游戏', 45: '请稍候', 47: '最高收入',
    50: '时间到了！\\n重试本关还是放弃？', 54: '载入中，请稍候……', 55: '成就列表', 56: '获得新成就',
    136: '回答正确！', 137: '回答错误！', 178: '故事', 185: '恭喜！所有营业日都已完成！',
    199: '欢迎来到营业日历！\\n选择一天开始营业。', 261: '小测验：答对问题可以获得奖励。',
    262: '奖励关卡开始！', 263: '连续消除可以得到连击。', 264: '奖励关卡提示',
    265: '交换相邻的两块，让三块相同的连成一行。', 266: '先选中一块，再选相邻的一块。', 267: '做得好！',
    268: '提示', 269: '过关！', 270: '获得奖励', 271: '你获得了新的奖励！', 272: '奖励关卡完成！',
    273: '升级！', 274: '时间快用完了！', 275: '已经用掉不少时间了。', 277: '消除特殊块可以获得道具。',
    287: '操作说明', 305: '\\n按左软键访问', 306: '\\n按确认键访问', 307: '\\n按5键访问',
    309: '访问', 310: 'zh', 311: '暂时没有可访问的游戏。', 312: '无法打开链接，请稍后再试。',
    313: '欢迎试玩！', 314: '剩余试玩次数：%U', 315: '试玩次数已用完。',
    316: '试玩版只能体验部分内容。', 317: '购买', 318: '是否购买完整版？',
    319: '购买完整版，畅玩全部内容！', 320: '请通过运营商购买完整版。', 321: '试玩提示',
}
NUM = '一二三四五六七八九十'
T.update({111 + i: m for i, m in enumerate(['一月', '二月', '三月', '四月', '五月', '六月', '七月',
                                             '八月', '九月', '十月', '十一月', '十二月'])})
T.update({253 + k: '顾客' + '甲乙丙丁戊己庚辛'[k] for k in range(8)})           # customerTable[k][7]
T.update({124 + i: '问题%d：请选出正确答案。\\nA. 答案一\\nB. 答案二\\nC. 答案三' % (i + 1) for i in range(12)})
T.update({i: '故事对话%d' % (i - 137) for i in range(138, 172)})                 # day stories
T.update({172 + i: '序章（%d/6）' % (i + 1) for i in range(6)})
T.update({179 + i: '尾声（%d/6）' % (i + 1) for i in range(6)})
T.update({i: '店铺提示%d' % n for n, i in enumerate(list(range(186, 199)) + [201, 208, 210, 243, 244,
                                                                          245, 276, 284, 285, 286], 1)})
T.update({186: '营业结束，收入达到目标！', 187: '目标分数到达!!!', 188: '专家分数到达!!!'})  # GameScreen
T.update({i: '新手教学%d' % n for n, i in enumerate([200] + list(range(202, 208)) + [209, 211, 212]
                                                 + list(range(236, 243)), 1)})
T.update({i: '新设备已解锁（%d）' % (i - 212) for i in range(213, 236)})         # unlocks, machines
T.update({i: '新顾客光临（%d）' % (i - 245) for i in range(246, 253)})           # unlocks, customers
T.update({278 + k: '道具%s：消除时有特殊效果。' % NUM[k] for k in range(6)})
T.update({288 + k: '小贴士%d' % (k + 1) for k in range(17)})
# achievements (Config.achievementGoals rows {stat, goal, name, description}); %0U progress, %1U/%2U goal
PROGRESS = '\\n进度：%0U/%2U'
ACH_NAMES = {57: '招待100位顾客', 58: '招待50位顾客戊', 59: '招待25位顾客丙', 60: '招待25位顾客丁',
             61: '招待25位顾客甲', 62: '招待50位顾客辛', 63: '招待50位顾客己', 71: '所有顾客',
             72: '所有设备', 73: '全部升级', 74: '全部目标', 75: '耐心考验', 76: '顾客己离开',
             77: '特别成就八', 78: '顾客离开', 79: '奖励关卡', 80: '满星48天', 81: '满星36天',
             82: '满星24天', 83: '满星12天', 84: '游戏时间一', 85: '游戏时间二'}
ACH_NAMES.update({64 + k: '特别成就' + NUM[k] for k in range(7)})
ACH_DESCS = {86: '累计招待%1U位顾客。', 87: '累计招待%1U位顾客戊。', 88: '累计招待%1U位顾客丙。',
             89: '累计招待%1U位顾客丁。', 90: '累计招待%1U位顾客甲。', 91: '累计招待%1U位顾客辛。',
             92: '累计招待%1U位顾客己。', 100: '所有类型的顾客都已光临。', 101: '所有类型的设备都已解锁。',
             102: '所有设备升级都已解锁。', 103: '达成全部十二个目标。', 104: '顾客丙的耐心降得很低%1U次。',
             105: '顾客己没有被招待就离开%1U次。', 106: '完成特别目标八%1U次。',
             107: '累计%1U位顾客没有被招待就离开。', 108: '奖励关卡累计游戏时间达到%1U。',
             109: '累计%1U个营业日获得满星。', 110: '累计游戏时间达到%1U。'}
ACH_DESCS.update({93 + k: '完成特别目标%s%%1U次。' % NUM[k] for k in range(7)})
T.update(ACH_NAMES)
T.update({k: v + PROGRESS for k, v in ACH_DESCS.items()})
TEXT_COUNT = 322

# ---- r74 #0: soft-key commands (command id, label text id, priority; no icons) -----------------
SOFT_KEYS = [(0, 13, 0), (1, 13, 0), (2, 36, 0), (5, 14, 2), (6, 17, 2), (7, 19, 2), (9, 20, 2),
             (12, 21, 0), (13, 14, 2), (14, 22, 2), (32, 18, 0), (37, 40, 0)]

# ---- r5 #2: menu script ------------------------------------------------------------------------
# scenes: menus 0..15, groups 16..30, branches 31..40
MAIN, HELP, ABOUT, OPTIONS, RESET_ASK, EXIT, PAUSE, GAME_HELP, ACH_NEW, ACH_LIST = 0, 1, 2, 4, 5, 6, 10, 11, 13, 14
INTRO, SPLASH, SCORES, LINKS, TRIAL_INFO, TRIAL_BUY, GAME, DAY_SCORES = 16, 17, 18, 20, 21, 23, 24, 25
GAME_SCORES = 28
TRIAL_GATE, TRIAL_END, CALENDAR, STORY = 26, 27, 29, 30
IS_TRIAL, SCORES_READY, ACH_PENDING, DAY_STORY, FIRST_PLAY, MORE_STORY = 32, 34, 37, 38, 39, 40
MENUS, GROUPS, BRANCHES = 16, 15, 10
NONE = 255  # no op / no navigation

# op number -> (name, target scene or -1); 0, 2-5, 7-9, 11, 13, 17, 20-22 are fixed by the code
OPS = [('EXPIRED', TRIAL_END), ('MAIN', MAIN), ('QUIT', -1), ('PLAY_DAY', GAME),
       ('CALENDAR_BACK', MAIN), ('PAUSE', PAUSE), ('SPLASH', SPLASH), ('DAY_END', SCORES_READY),
       ('RETRY', GAME), ('RESUME', GAME), ('TRIAL_CHECK', IS_TRIAL), ('PAUSE_VOLUME', -1),
       ('TRIAL_INFO', TRIAL_INFO), ('RESTART_DAY', GAME), ('PLAY', TRIAL_GATE), ('FIRST_PLAY', FIRST_PLAY),
       ('STORY', STORY), ('VOLUME', -1), ('CALENDAR', CALENDAR), ('ACH_PENDING', ACH_PENDING),
       ('RESET', OPTIONS), ('SOUND_ON', -1), ('SOUND_OFF', -1), ('ACH_NEW', ACH_NEW),
       ('DAY_STORY', DAY_STORY), ('MORE_STORY', MORE_STORY), ('OPTIONS', OPTIONS), ('HELP', HELP),
       ('ABOUT', ABOUT), ('ACH_LIST', ACH_LIST), ('SCORES', SCORES), ('MORE_GAMES', LINKS),
       ('BUY', TRIAL_BUY), ('EXIT', EXIT), ('NOTHING', -1), ('DAY_SCORES', DAY_SCORES),
       ('RESET_ASK', RESET_ASK), ('GAME_HELP', GAME_HELP), ('GAME_SCORES', GAME_SCORES)]
OP = {name: i for i, (name, _) in enumerate(OPS)}

MEDIA = s32(-1) + s8(0)  # no image


def item(text, op=NONE): return s8(0) + s32(text) + MEDIA * 3 + u8(OP.get(op, NONE))
def slider(text, op): return s8(2) + s32(text) + MEDIA * 4 + u8(3, 5, OP[op])  # value 3, max 5
def label(text): return s8(4) + s32(text) + MEDIA


def menu(sel, title, key0, key1, items=(), align=3):
    """sel 0 list / 1 text page / 3 paged; style 3 (full screen); keys = (soft-key id, op name)."""
    keys = b''.join(s8(k) + u8(OP.get(op, NONE)) for k, op in (key0, key1))
    return (s8(len(items)) + s8(sel) + s8(align) + s8(3) + s32(title) + MEDIA + s8(1) + keys
            + b''.join(items))


NO_KEY = (-1, None)
SCENES = {  # scene -> (kind, record); menus not listed are never entered (kind -1, empty page)
    # item positions fixed by GameController: main 0 trial (buy), 1/4 more games (seen/new),
    # 3 high scores, 6/10 hidden; options 1 = volume, 0/2/3 hidden; pause 2 = volume, 1/3 hidden
    MAIN: (0, menu(0, 1, (1, None), (6, 'EXIT'), [
        item(42, 'BUY'), item(7, 'MORE_GAMES'), item(2, 'PLAY'), item(33, 'SCORES'),
        item(7, 'MORE_GAMES'), item(3, 'OPTIONS'), item(-1), item(4, 'HELP'), item(5, 'ABOUT'),
        item(6, 'ACH_LIST'), item(-1), item(8, 'EXIT')])),
    HELP: (0, menu(1, 4, (5, 'MAIN'), NO_KEY, [label(25), label(287)], align=0)),
    ABOUT: (0, menu(1, 5, (5, 'MAIN'), NO_KEY, [label(15)], align=0)),
    OPTIONS: (0, menu(0, 3, NO_KEY, (5, 'MAIN'), [item(-1), slider(9, 'VOLUME'), item(-1), item(-1),
                                                 item(28, 'SOUND_ON'), item(29, 'SOUND_OFF'), item(30, 'RESET_ASK')])),
    RESET_ASK: (0, menu(1, 30, (1, 'RESET'), (5, 'OPTIONS'), [label(31)], align=0)),
    EXIT: (0, menu(1, 8, (1, 'QUIT'), (5, 'MAIN'))),
    PAUSE: (2, menu(0, 24, (1, None), (5, 'RESUME'), [
        item(10, 'RESUME'), item(-1), slider(9, 'PAUSE_VOLUME'), item(-1), item(11, 'RESTART_DAY'),
        item(4, 'GAME_HELP'), item(33, 'GAME_SCORES'), item(12, 'MAIN')])),
    GAME_HELP: (2, menu(1, 4, (5, 'PAUSE'), NO_KEY, [label(25), label(287)], align=0)),
    ACH_NEW: (6, menu(1, 56, (1, 'ACH_PENDING'), NO_KEY)),
    ACH_LIST: (0, menu(3, 55, (-1, 'NOTHING'), (5, 'MAIN'))),
    # groups: default op when the scene is done
    INTRO: (5, 'SPLASH'), SPLASH: (5, 'TRIAL_CHECK'), SCORES: (0, 'MAIN'), 19: (-1, None),
    LINKS: (0, 'MAIN'), TRIAL_INFO: (0, 'MAIN'), 22: (0, 'MAIN'), TRIAL_BUY: (0, 'MAIN'),
    GAME: (2, None), DAY_SCORES: (6, 'ACH_PENDING'), TRIAL_GATE: (0, 'FIRST_PLAY'),
    TRIAL_END: (0, 'MAIN'), GAME_SCORES: (2, 'PAUSE'), CALENDAR: (6, None), STORY: (6, 'MORE_STORY'),
    # branches: (op if true, op if false)
    IS_TRIAL: (0, ('TRIAL_INFO', 'MAIN')),
    SCORES_READY: (6, ('DAY_SCORES', 'DAY_SCORES')),  # always false; sets up the score table for 25
    ACH_PENDING: (6, ('ACH_NEW', 'DAY_STORY')),
    DAY_STORY: (6, ('STORY', 'CALENDAR')), FIRST_PLAY: (6, ('STORY', 'CALENDAR')),
    MORE_STORY: (6, ('STORY', 'CALENDAR')),
}


def script():
    count = MENUS + GROUPS + BRANCHES
    kinds, records = [], []
    for scene in range(count):
        kind, rec = SCENES.get(scene, (-1, None))
        if scene < MENUS:
            rec = rec if rec is not None else menu(1, -1, NO_KEY, NO_KEY)
        elif scene < MENUS + GROUPS:
            rec = u8(1, OP.get(rec, NONE))
        else:
            rec = u8(*[OP[r] for r in rec]) if rec else u8(NONE, NONE)
        kinds.append(kind)
        records.append(rec)
    pos, offsets = 2 + 2 * len(OPS) + 4 + 3 * count + 1, []
    for rec in records:
        offsets.append(pos)
        pos += len(rec)
    return (u8(len(OPS), GROUPS) + b''.join(s16(t) for _, t in OPS) + u8(0, MENUS, GROUPS, BRANCHES)
            + b''.join(s8(k) for k in kinds) + b''.join(struct.pack('>H', o) for o in offsets)
            + u8(INTRO) + b''.join(records))


# ---- r5 #4: "more games" pages (body text, title text, body image, title image) ---------------
LINK_PAGES = [(26, 7), (27, 7)]


def main():
    write('p', b''.join(s8(k) + utf(v) for k, v in sorted(SETTINGS.items())))
    write('l0_0', pack([utf(T.get(i, '')) for i in range(TEXT_COUNT)]))
    write('r74', pack([u8(len(SOFT_KEYS)) + b''.join(s8(c) + s32(t) + s32(-1) + s8(p) for c, t, p in SOFT_KEYS),
                       b'']))  # #1: empty palette list (no image uses a palette)
    write('r5', pack([MIDI, MIDI, script(), b'',
                      s8(len(LINK_PAGES)) + b''.join(s32(b) + s32(t) + s32(-1) + s32(-1) for b, t in LINK_PAGES)]))
    write('r4', pack([MIDI] * 4))   # menus, story, calendar, volume preview
    write('r2', pack([PNG]))        # splash
    write('r3', pack([PNG] * 3))    # #1, #2 page arrows
    write('last.png', PNG)
    fs = frameset()
    write('r8', pack([fs] * 115))
    write('r9', pack([fs] * 157))
    write('r10', pack([frameset(32) if i == 111 else fs for i in range(143)]))  # 655471: backdrop tile


if __name__ == '__main__':
    main()
