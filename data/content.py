# -*- coding: utf-8 -*-
"""The game's data, in readable form. data/gen.py turns it into src/main/resources/.

Field meanings: /work/shared/design/resources.md and the agreed formats (records, formulas,
sprites). Formulas use the Evaluator syntax: integers, + - * / % ( ), and names such as level.
"""

# ---------------------------------------------------------------- icons (GameConstants tables)
PET_ICONS = (44, 21, 126, 101, 74, 50, 27, 5, 110, 82, 64, 40, 17, 123, 99, 73, 47, 25, 3, 106, 84, 57, 34,
             11, 115, 94, 68, 42, 19, 125, 108, 80)
TALENT_ICONS = (54, 30, 7, 112, 90, 63, 39, 16, 122, 102)
GOODS_ICONS = (85, 58, 35, 12, 116, 95, 69, 43, 20)
EQUIP_ICONS = (66, 41, 18, 124, 119, 97, 72, 46)
MOUNT_ICONS = (62, 38, 15, 121)

# ---------------------------------------------------------------- tables
# Goods.bin: name, description, price, category (0 HP, 1 capture, 2 other, 3 MP), icon, effect,
# hpRestore, mpRestore, successRate, catchBonus, usable, sellable, level. Item 8 is the dragon fruit.
GOODS = [
    (u'小血瓶', u'恢复50点生命。', 10, 0, 0, 0, 50, 0, '0', '0', 1, 1, 1),
    (u'大血瓶', u'恢复150点生命。', 30, 0, 1, 0, 150, 0, '0', '0', 1, 1, 1),
    (u'小魔瓶', u'恢复30点魔力。', 10, 3, 2, 0, 0, 30, '0', '0', 1, 1, 1),
    (u'大魔瓶', u'恢复90点魔力。', 30, 3, 3, 0, 0, 90, '0', '0', 1, 1, 1),
    (u'捕宠网', u'捕捉宠物。', 20, 1, 4, 0, 0, 0, '40', '40', 1, 1, 1),
    (u'高级网', u'更容易捕捉宠物。', 60, 1, 5, 0, 0, 0, '70', '70', 1, 1, 3),
    (u'石头', u'一块普通的石头。', 1, 2, 6, 0, 0, 0, '0', '0', 0, 1, 1),
    (u'超级网', u'必定捕捉成功。', 200, 1, 7, 0, 0, 0, '100', '100', 1, 1, 5),
    (u'火龙果', u'骑上飞龙时使用，消灭地图上的怪兽。', 50, 2, 8, 0, 0, 0, '0', '0', 1, 0, 99),
]

# Equip.bin: name, description, price, requiredLevel, slot (0 weapon, 1 armour), icon, attack,
# defense, life, magic, effect (10 = none). Ids 17, 19, 36 and 39 are the shop's sets.
_E = [
    (u'石斧', u'粗糙的石斧。', 20, 1, 0, 4, 8, 0, 10, 0, 10),
    (u'兽皮衣', u'结实的兽皮。', 20, 1, 1, 0, 0, 6, 0, 10, 10),
    (u'骨矛', u'锋利的骨矛。', 60, 3, 0, 5, 18, 0, 20, 0, 9),
    (u'骨甲', u'骨片编成的甲。', 60, 3, 1, 1, 0, 14, 0, 20, 4),
]
EQUIP = [_E[i % 4] for i in range(40)]
EQUIP[17] = (u'终极之斧', u'终极套装。', 500, 1, 0, 7, 60, 0, 100, 0, 9)
EQUIP[36] = (u'终极之甲', u'终极套装。', 500, 1, 1, 3, 0, 50, 0, 100, 4)
EQUIP[19] = (u'猎人之矛', u'猎人套装。', 300, 1, 0, 6, 35, 0, 50, 0, 9)
EQUIP[39] = (u'猎人之衣', u'猎人套装。', 300, 1, 1, 2, 0, 30, 0, 50, 3)

# Skill.bin: name, description, -, category (4..7 mount only), targetSide (0 enemy, 2 heal, 4 atk buff),
# mpCost, flashSource, area (0 one, 1 all), power %, effectId, effectId2, -, effectAction,
# effectAction2, statusEffect (10 none), casterAction, fade, flash colour, offsetX, centered,
# flashFrames, -, triggerFrame. Skills 0..3 are the hero's from the start; 0 is the plain attack.
# Names use only characters of the 12 px glyph table (the battle skill list draws them with it).
def _skill(name, desc, cat, side, mp, area, power, eff, status=10, caster=1, color='0', flash=0):
    return (name, desc, 0, cat, side, mp, 0, area, power, eff, -1, 0, 0, 0, status, caster, 0, color,
            -1, 0, flash, 0, 2)


SKILLS = [
    _skill(u'攻击', u'普通攻击。', 0, 0, 0, 0, 100, 0),
    _skill(u'三连斩', u'威力150%的攻击。', 0, 0, 5, 0, 150, 61),
    _skill(u'回血', u'恢复生命。', 0, 2, 8, 0, 60, 62, caster=3),
    _skill(u'旋风', u'攻击全体敌人。', 0, 0, 12, 1, 80, 63, caster=3, color='FFFFFF', flash=2),
    _skill(u'闪电球', u'闪电攻击。', 0, 0, 10, 0, 200, 64, caster=3, color='FF8000', flash=2),
    _skill(u'地裂', u'霸王龙的必杀技。', 4, 0, 20, 1, 250, 65, caster=5),
    _skill(u'落雷', u'雷龙的必杀技。', 5, 0, 20, 1, 250, 66, caster=5),
    _skill(u'冰柱', u'剑龙的必杀技。', 6, 0, 20, 0, 300, 67, caster=5),
    _skill(u'爆炸', u'恐爪龙的必杀技。', 7, 0, 20, 0, 300, 68, caster=5),
    _skill(u'狂暴', u'野兽的撕咬。', 0, 0, 0, 0, 120, 69, status=6, caster=3),  # a status needs the effect's hit
]
# Skill 45 is the battle's paid instant win (秒杀): the battle sets its caster action and its effect's hit
# deals 99999. Ids 10..44 are unused fillers.
SKILLS += [SKILLS[0]] * (45 - len(SKILLS))
SKILLS.append(_skill(u'秒杀', u'直接胜利。', 0, 0, 0, 0, 100, 65, caster=6, color='FFFFFF', flash=2))

# PetTalent.bin: name, description, -, -, -, formula, turns, chance %, -.
TALENTS = [
    (u'强壮', u'攻击提升。', 0, 0, 0, 'level*2', 0, 0, 0),
    (u'活力', u'防御提升。', 0, 0, 0, 'level*2', 0, 0, 0),
    (u'勇猛', u'生命提升。', 0, 0, 0, 'maxHp/10', 0, 0, 0),
    (u'回魔', u'每回合恢复魔力。', 0, 0, 0, 'maxMp/20+1', 0, 0, 0),
    (u'再生', u'每回合恢复生命。', 0, 0, 0, 'maxHp/20+1', 0, 0, 0),
    (u'击晕', u'攻击时可能击晕敌人。', 0, 0, 0, '0', 1, 20, 0),
    (u'猛毒', u'攻击时可能使敌人中毒。', 0, 0, 0, '0', 3, 20, 0),
    (u'穿刺', u'无视部分防御。', 0, 0, 0, '0', 0, 20, 0),
    (u'虚弱', u'降低敌人攻击。', 0, 0, 0, '0', 2, 20, 0),
    (u'神力', u'速度提升。', 0, 0, 0, '10', 0, 0, 0),
]

# Enemy.bin (monsters, and the templates of pets): 32 kinds, battle sprite = animation 24 + id.
# Names use only characters of the 16 px glyph table (pet names are drawn with it).
PET_NAMES = (u'咕噜牛', u'火鸡', u'象龟', u'泡泡鱼', u'呼米', u'绿角龙', u'长毛象', u'猛犸', u'瓜皮蛙', u'鳍龙',
             u'八仙鱼', u'胖头鱼', u'比目鱼', u'吸水龙', u'野猪', u'獠牙猪', u'金钱豹', u'剑齿虎', u'烈鸟', u'刚毛猪',
             u'大神龙', u'面包兔', u'鼓鼓鱼', u'萝卜兔', u'蝙蝠', u'小恶魔', u'飞速鸟', u'狼', u'恐爪兔', u'雷鸟',
             u'爆牙鱼', u'魔王龙')


def _enemy(i):
    s = 1 + i // 4  # strength grows with the id
    return (PET_NAMES[i], u'一种野生动物。', 0, i % 4, 24 + i,
            str(40 + 10 * s), str(20 + 5 * s), str(8 + 2 * s), '5', 'attack*3/2', '%d+level*2' % (5 + s),
            9 if i % 3 == 0 else 0, i % 10,
            '%d+level*%d' % (3 + s, 2 + s // 2), '%d+level*%d' % (30 + 10 * s, 12 + s),
            '%d+level*5' % (20 + 5 * s), '%d+level*%d' % (8 + 2 * s, 3 + s // 2))


ENEMIES = [_enemy(i) for i in range(32)]

# Drop.bin: -, monster kind, mode (0 goods, 1 equipment), ids, fallback id. Entry 0 is the default.
DROPS = [
    ('', 0, 0, '0,2,4', 0),
    ('', 1, 0, '2,3', 0),       # 火鸡 (map 1)
    ('', 14, 0, '0,1,4', 0),    # 野猪 (the elder's fight)
    ('', 17, 0, '1,3,5', 1),    # 剑齿虎 (chapter 2)
]

# Player.bin: roles[0] = the hero's growth formulas.
PLAYER = [('', '', 0, 0, '15+level*5', '8+level*3', '40+level*8', '100+level*20', 0, 10, 'attack*3/2', 0)]

# Mount.bin: exactly 4 (type 7+id, battle sprite 19+id): name, bonus text, -, level, -, bonus.
MOUNTS = [
    (u'霸王龙', u'防御+', 0, 1, '', 10),
    (u'雷龙', u'魔力+', 0, 1, '', 10),
    (u'剑龙', u'攻击+', 0, 1, '', 10),
    (u'恐爪龙', u'速度+', 0, 1, '', 10),
]

TASKS = [('', u'听村长的话，去东边的草原看看。'),
         ('', u'草原的守护者在等你。'),
         ('', u'第二章：火山之路。')]
TRADES = [('', '0,1,2,3,4,5', '0,1,2,3')]      # goods ids, equipment ids
SCENES = [(u'绿谷村', 0), (u'东边草原', 0)]
NPCS = [u'村长', u'守护者', u'商人']

# ---------------------------------------------------------------- texts
# help.txt: line 0 = help (state 6), line 1 = about (state 5); '^' breaks a line.
HELP = [u'方向键或2/4/6/8键移动，5键确认/对话。^左软键：菜单(人物、宠物、坐骑、背包)。^右软键：系统菜单(保存、设置、帮助)。'
        u'^0键：查看任务。^9键：驾驭飞龙。^战斗中用方向键选择指令，5键确认。',
        u'RPG^测试数据版本^本数据由 data/gen.py 生成。']

# ---------------------------------------------------------------- maps
# One character a cell. Each map gives: rows of text, a legend char -> (ground tile, cover tile,
# walkable). Tiles are indexes into the two generated tile sheets (gen.py GROUND / COVER), -1 = none.
LEGEND = {
    '.': ('grass', None, 1), ',': ('grass2', None, 1), '=': ('path', None, 1), '_': ('floor', None, 1),
    '*': ('flowers', None, 1), ':': ('sand', None, 1), '~': ('water', None, 0),
    'T': ('grass', 'tree', 0), 'R': ('grass', 'rock', 0), 'F': ('grass', 'fence', 0),
    '^': ('grass', 'roof', 0), '#': ('grass', 'wall', 0), 'D': ('path', 'door', 0), 'S': ('grass', 'sign', 0),
}
MAPS = [
    # map 0: the village. The exit to map 1 is the path at the right edge.
    [
        'TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT',
        'T.....,.......,...........,..T',
        'T..^^^^...........^^^^^......T',
        'T..####.....*.....#####..,...T',
        'T..##D#...........##D##......T',
        'T....=............,.=........T',
        'T.,..=======================.T',
        'T....=.......,......=......=.T',
        'T....=..FFFFFFF.....=......=.T',
        'T.,..=..F*****F..,..=...,..=.T',
        'T....=..F*****F.....=......=.T',
        'T....=..FFF.FFF.....=......===',
        'T....=..............=........=',
        'T..S.=========================',
        'T..........,........=........T',
        'T...~~~~~...........=...R....T',
        'T..~~~~~~~....,.....=........T',
        'T...~~~~~...........=....,...T',
        'T...................=........T',
        'TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT',
    ],
    # map 1: the eastern field. The exit back is at the left edge.
    [
        'RRRRRRRRRRRRRRRRRRRRRRRRRRRRRR',
        'R::::,,,,.........,,,,,,:::::R',
        'R:..........,,........T.....:R',
        'R,...T..........,,..........,R',
        'R,.......,,..........T......,R',
        'R...,...........***.........,R',
        'R......T......*******.......,R',
        'R.............*******....T...R',
        'R....,........*******.......:R',
        'R...............***.....,...:R',
        'R..T......,................::R',
        '======.......,..........T....R',
        '=....=====...........,.......R',
        '=========================....R',
        'R.......,..........,..=......R',
        'R...T...............===......R',
        'R.........,,,.........=..~~~.R',
        'R:::...........T......=.~~~~~R',
        'R::::,,......................R',
        'RRRRRRRRRRRRRRRRRRRRRRRRRRRRRR',
    ],
]

# ---------------------------------------------------------------- music (sd.bin)
# Track 0 plays on the title; scripts pick others with ('music', n). Notes C..B, lower case = octave up.
MUSIC = ['CEGcGE-CEGcGE--', 'GABcBAG-EFGAGFE-', 'CCGGAAG-FFEEDDC-']

# ---------------------------------------------------------------- scenes (c.bin), one per map
# Animation ids: 4 = the hero, NPC_ANIM_BASE + n = a walker drawn from NPC_ANIMS[n], 24 + k = monster k,
# TRIGGER_ANIM = invisible. Positions are map pixels of the feet (tile column * 16 + 8, tile row * 16 + 12,
# so a small body box stays inside its tile).
# trigger: 1 talk (FIRE in front), 2 touch (walk into area), 3 auto (on entering the map).
# Progress variables: 0 story stage (>= 3 pets, >= 14 mounts, >= 22 marriage), 1 = the paid chapter
# number (set to 1 by a new game), 4 = chapter reached: progress[4] == progress[1] opens the purchase
# gate before every script command until the full game is bought; 10, 11, 20 = this data's own flags.
NPC_ANIM_BASE = 12
NPC_ANIMS = ['npc01', 'npc02', 'npc03', 'npc04', 'npc05', 'npc06']
ELDER, MERCHANT, GUARDIAN = 12, 13, 14
TRIGGER_ANIM = 11
HERO_BOX = (-6, -6, 6, 0)
NPC_BOX, TALK_AREA = (-8, -8, 8, 0), (-20, -24, 20, 14)


def _at(col, row):
    return {'x': col * 16 + 8, 'y': row * 16 + 12}


def _ent(anim, col, row, **kw):
    e = _at(col, row)
    e['anim'] = anim
    e.update(kw)
    return e


SCENE_DATA = [
    {   # map 0, the village
        'entities': [
            _ent(4, 7, 7, facing=1, box=HERO_BOX),
            _ent(ELDER, 10, 5, facing=1, script=1, trigger=1, box=NPC_BOX, area=TALK_AREA),
            _ent(MERCHANT, 22, 5, facing=1, script=2, trigger=1, box=NPC_BOX, area=TALK_AREA),
            _ent(TRIGGER_ANIM, 29, 13, script=3, trigger=2, area=(-8, -44, 8, 4)),
            _ent(TRIGGER_ANIM, 1, 1, script=0, trigger=3),
        ],
        'scripts': {
            0: [  # welcome, once
                ('unless', 20, '==', 0, 'done'),
                ('music', 1),
                ('say', u'提示', u'欢迎来到绿谷村！去找村长谈谈吧（走到他面前按5键）。'),
                ('set', 20, 1),
                ('marker', 168, 92),
                ('label', 'done'),
            ],
            1: [  # the elder: gifts, a task, his shop, then a fight
                ('unless', 10, '==', 0, 'again'),
                ('say', u'村长', u'你好，年轻的猎人！我是绿谷村的村长。最近村子附近常有野兽出没，大家都很担心。'
                                 u'你来得正好！这些东西都送给你吧，在路上一定用得着。', 1),
                ('task', 0),
                ('hint', -1, 0, u'按0键可以随时查看当前任务。^按左软键打开菜单。'),
                ('reward', 500, 30),
                ('skill', 4),
                ('pet', 0, 3),
                ('set', 0, 14),
                ('mount', 0),
                ('goods', 4, 5),
                ('equip', 2),
                ('set', 10, 1),
                ('marker', -1, -1),
                ('say', u'村长', u'缺什么就在我这里买吧。', 1),
                ('shop', 0),
                ('say', u'村长', u'附近有野猪出没，去教训它一下吧！', 1),
                ('battle', 0, 2, 14, 2),
                ('goto', 'end'),
                ('label', 'again'),
                ('say', u'村长', u'去东边的草原看看吧，守护者在那里等你。', 1),
                ('task', 1),
                ('label', 'end'),
            ],
            2: [  # the merchant's shop (Trade.bin 0)
                ('say', u'商人', u'欢迎光临！需要点什么？', 2),
                ('shop', 0),
            ],
            3: [  # exit east -> map 1
                ('warp', 1, 40, 220, 3),
            ],
        },
    },
    {   # map 1, the eastern field
        'entities': [
            _ent(4, 2, 13, facing=3, box=HERO_BOX),
            _ent(GUARDIAN, 15, 11, facing=2, script=1, trigger=1, box=NPC_BOX, area=TALK_AREA),
            _ent(24 + 1, 22, 4, facing=2, action=0, script=2, trigger=1, box=(-12, -12, 12, 0), area=(-26, -30, 26, 16)),
            _ent(TRIGGER_ANIM, 0, 13, script=3, trigger=2, area=(-8, -44, 8, 4)),
        ],
        'scripts': {
            1: [  # the guardian: the paid chapter starts here
                ('unless', 11, '==', 0, 'again'),
                ('say', u'守护者', u'你终于来了。前方就是火山之路，第二章由此开始。', 3),
                ('set', 4, 1),
                ('unless', 4, '==', 1, 'locked'),
                ('say', u'守护者', u'勇敢的猎人，带上这只宠物，去打败剑齿虎吧！', 3),
                ('task', 2),
                ('set', 0, 22),
                ('reward', 1000, 100),
                ('pet', 16, 5),
                ('set', 11, 1),
                ('battle', 1, 2, 17, 5),
                ('goto', 'end'),
                ('label', 'locked'),
                ('say', u'守护者', u'要继续冒险，需要开启完整版游戏。', 3),
                ('goto', 'end'),
                ('label', 'again'),
                ('say', u'守护者', u'火山之路很危险，多带些药品。', 3),
                ('label', 'end'),
            ],
            2: [  # a wild animal: fight it (it can be caught)
                ('battle', 2, 2, 1, 3),
            ],
            3: [  # exit west -> map 0
                ('warp', 0, 440, 204, 2),
            ],
        },
    },
]
