package unnamed;

import javax.microedition.lcdui.*;

/**
 * Animated actor: map entities and the player, battle units and effects.
 *
 * A sprite bound to a scene entity (setIndex, then reset) reads its c.bin record (GameCanvas.sceneData at
 * frameOffsets[i], big-endian):
 * <pre>
 * +0 u16 L (16)   +2 s16 animation id (4 = hero)   +4 s16 x   +6 s16 y (feet)   +8 s8 facing (0 up 1 down 2 left 3 right)
 * +9 u8 flags (8 inactive, 16 hidden)   +10 s16 script id (-1 none)
 * +12 s8 trigger (0 none, 1 talk: FIRE with the point 12 px ahead of the player in box B,
 *                 2 touch: the player's feet enter box B, 3 auto: on the first update after the scene is built)
 * +13 s8 start action (-1 = stand by facing)   +14 s16 hp
 * +16 box A (s16 l,t,r,b) body box relative to (x, y): walking box of the hero, blocks the player for others
 * +24 box B (s16 l,t,r,b) interaction area relative to (x, y)
 * </pre>
 * Script sprite ids are entity indices (-1 = the player). Collision: the last p0 layer, read through
 * GameCanvas.getTileId; a cell value of 0 is free, anything else (and the outside of the map) is blocked.
 * Map actions: 0-3 stand by facing, 4-7 walk (facing + 4), 8-11 player casts. Flags: 1 mirrored (battle),
 * 8 inactive, 16 hidden, 64 remove from the world. The player's update also runs the scene script, one
 * GameCanvas.updateScript() call per frame.
 */
public class Sprite {
    public int x;
    public int y;
    public int baseY;
    public int width;
    public int height;
    public int id;
    public int entityId;
    public int slot;
    public boolean active;
    public boolean finished;
    public int status;
    public int statusTurns;
    public int poisonDamage;
    public short attackMod;
    public short defenseMod;
    public int hp;
    public int facing;
    public Image[] frameImages;
    public Animation animation;
    public Sprite animator;
    public Sprite companion;
    public int[] bounds;
    public int depth;
    public int scale;
    public int tileX;
    public int tileY;
    public boolean buffered;
    public int bufferLimit;
    public short bufferOffset;

    private static final int SPEED = 4;
    private static final int REACH = 12;

    /**
     * Shared sprite cache; it starts at 8 slots and doubles when full.
     */
    private static Sprite[] cached = new Sprite[8];
    private static int cachedCount;

    private int flags;
    private int action;
    private int step;
    private int time;
    private boolean loop;
    private int entity;
    private boolean onMap;
    private int scriptId;
    private int trigger;
    private boolean inside;
    private boolean autoPending;
    private int timer;
    private int moveDir;
    private int menuTick;
    private int[] body = new int[4];
    private int[] area = new int[4];
    private int[] rect = new int[4];
    private int[] hit = new int[4];
    private int[] trail;
    private int trailPos;

    /**
     * The same action without restart keeps step and time, so calling this every frame does not
     * reset the animation. time -1 makes the first tick land on 0.
     */
    public void setAction(int action, boolean restart) {
        if (restart || action != this.action) {
            this.action = action;
            step = 0;
            time = -1;
            finished = false;
            // A missing or out-of-range action counts as looping; steps() returns null for it, so
            // it never animates.
            loop = animation == null || action < 0 || action >= animation.actions.length
                    || (animation.actionFlags[action] & 1) == 0;
        }
    }

    /** Map actors turn and stand; battle sprites (facing 1) are mirrored through flag 1. */
    public void setDirection(int dir, boolean apply) {
        facing = dir;
        if (apply) {
            if (onMap) {
                setAction(dir, true);
            } else {
                // Battle sprites: facing 1 sets mirror flag 1, and any other facing clears it.
                setFlag(1, dir == 1);
            }
        }
    }

    public int getFacing() {
        return facing;
    }

    public void playAction(int action, boolean restart, boolean loop) {
        setAction(action, restart);
        // Must follow setAction, which recomputes loop from the action's flags whenever it
        // restarts.
        this.loop = loop;
    }

    public int getAction() {
        return action;
    }

    public int getFrame() {
        return step;
    }

    public int getFrameTime() {
        return time;
    }

    /** One tick of the current action. A loop raises finished for the tick its last step ends. */
    public void nextFrame() {
        // The fruit checks for a burst before its own tick, only while walking with input allowed.
        if (this == GameCanvas.projectileSprite && action >= 4 && action < 8 && inputAllowed()) {
            burst();
        }
        short[] seq = steps();
        // A finished play-once action holds its last step.
        if (seq == null || (finished && !loop)) {
            return;
        }
        if (loop) {
            // For a loop, finished stays true only during the tick on which it wrapped.
            finished = false;
        }
        // Ticks 3: a later step advances on the 3rd call after it began. The first step of a fresh
        // action needs a 4th call because time starts at -1. Ticks 0 acts like 1.
        if (++time < seq[step * 2 + 1]) {
            return;
        }
        if (step * 2 + 2 < seq.length) {
            step++;
            time = 0;
        } else {
            finished = true;
            if (loop) {
                // A play-once action keeps step at its last index, so drawing shows the final
                // frame.
                step = 0;
                time = 0;
            }
        }
    }

    public void update() {
        if (this == GameCanvas.player) {
            // Only the player's update drives the scene script, once per frame, before any
            // animation tick.
            runScript();
        }
        nextFrame();
        // The op-18 overlay ticks only while visible, and hides itself (flag 16) on the tick its
        // action finishes.
        if (animator != null && !animator.hasFlag(16)) {
            animator.nextFrame();
            if (animator.finished) {
                animator.setFlag(16, true);
            }
        }
        // Battle sprites stop here: no map behaviour, no saved entity state and no bounds update.
        if (!onMap) {
            return;
        }
        if (!hasFlag(8)) {
            act();
        }
        // Written back every frame so that reset() can restore the flags after a scene rebuild.
        if (entity >= 0 && GameCanvas.entityHp != null && entity < GameCanvas.entityHp.length) {
            GameCanvas.entityHp[entity] = hp;
            GameCanvas.entityFlags[entity] = flags;
        }
        depth = y;
        scale = 1;
        tileX = x;
        tileY = y;
        // The rect returned is reused by the next getBounds call, so it is copied now. bounds
        // holds left, top, width, height: a box (-8, -20, 8, 0) gives (-8, -20, 16, 20).
        int[] b = getBounds(false);
        bounds[0] = b[0];
        bounds[1] = b[1];
        bounds[2] = b[2] - b[0];
        bounds[3] = b[3] - b[1];
        if (buffered) {
            // The trail is a ring of bufferLimit + 1 positions; for example, limit 6 gives 7 slots
            // in 14 ints. It is rebuilt, filled with the current position, when the limit changes.
            int slots = bufferLimit + 1;
            if (trail == null || trail.length != slots * 2) {
                trail = new int[slots * 2];
                for (int i = 0; i < slots; i++) {
                    trail[i * 2] = x;
                    trail[i * 2 + 1] = y;
                }
            }
            // trailPos always points at the newest position.
            trailPos = (trailPos + 1) % slots;
            trail[trailPos * 2] = x;
            trail[trailPos * 2 + 1] = y;
        } else {
            trail = null;
        }
    }

    /** Map sprites are drawn relative to the camera, with an afterimage trail when buffered (op 34). */
    public void draw(Graphics g) {
        int cx = onMap ? GameCanvas.cameraX : 0;
        int cy = onMap ? GameCanvas.cameraY : 0;
        // Oldest first, so the sprite itself is drawn last, on top. Limit 6 with offset 2 draws
        // ages 6, 4 and 2. An offset of 0 would never end the loop, hence the > 0 check.
        if (buffered && trail != null && bufferOffset > 0) {
            int slots = trail.length / 2;
            for (int age = bufferLimit; age >= bufferOffset; age -= bufferOffset) {
                // Adding slots keeps the index from going negative; it relies on age <=
                // bufferLimit < slots.
                int i = (trailPos - age + slots) % slots;
                drawAt(g, trail[i * 2] - cx, trail[i * 2 + 1] - cy, hasFlag(1), false, false);
            }
        }
        drawAt(g, x - cx, y - cy, hasFlag(1), false, false);
    }

    /** Draws the current frame (of the op-18 action while it plays) with its origin at (px, py). */
    public void drawAt(Graphics g, int px, int py, boolean flipX, boolean flipY, boolean swap) {
        // The step comes from the overlay while it is visible, but frames and images come from
        // this sprite; bind gives both the same animation.
        Sprite src = animator != null && !animator.hasFlag(16) ? animator : this;
        short[] seq = src.steps();
        if (seq != null) {
            drawFrame(g, seq[src.step * 2], px, py, flipX, flipY, swap);
        }
    }

    /** Draws the given action, animated by its own tick counter (menu portraits). */
    public void draw(Graphics g, int x, int y, int action, boolean flipX, boolean flipY, boolean swap) {
        // Runs on menuTick alone, so it never disturbs the map action, step or time.
        if (animation == null || action < 0 || action >= animation.actions.length) {
            return;
        }
        short[] seq = animation.actions[action];
        int total = 0;
        for (int i = 1; i < seq.length; i += 2) {
            total += seq[i];
        }
        // Worked example: ticks (2, 3) give a total of 5; elapsed 0-1 shows the first frame and
        // 2-4 the second. Math.max avoids % 0 when all ticks are 0.
        int elapsed = menuTick++ % Math.max(total, 1);
        int i = 0;
        // The last step takes any remainder.
        while (i + 2 < seq.length && elapsed >= seq[i + 1]) {
            elapsed -= seq[i + 1];
            i += 2;
        }
        drawFrame(g, seq[i], x, y, flipX, flipY, swap);
    }

    public int[] getBounds(boolean mirrored) {
        // Returns the shared rect array, which the next call overwrites; callers copy what they
        // keep.
        return box(rect, 0, mirrored);
    }

    public int[] getHitBox(boolean mirrored) {
        // Returns the shared hit array, which the next call overwrites.
        return box(hit, 4, mirrored);
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    /** A map sprite that is shown again gets its images back; visibility changes rebuild the draw list. */
    public void setFlag(int mask, boolean on) {
        int old = flags;
        flags = on ? flags | mask : flags & ~mask;
        // 80 = 16 | 64 (hidden, remove); other flag bits do not rebuild the draw list.
        if (onMap && ((old ^ flags) & 80) != 0) {
            // Clearing one of those bits on a sprite without images reloads them, unless its
            // animation has none (flags bit 0).
            if (!on && frameImages == null && animation != null && (animation.flags & 1) == 0) {
                GameCanvas.loadAnimationImages(id, false);
                bindImages();
            }
            GameCanvas.refreshVisibleList();
        }
    }

    /** Takes over from target: its place and facing (mount swaps). */
    public void setTarget(Sprite target) {
        x = target.x;
        y = target.y;
        baseY = target.baseY;
        facing = target.facing;
        moveDir = -1;
        companion = target;
    }

    /** Back to the entity record when bound to one, otherwise to an unused sprite. */
    public void reset() {
        // clear() leaves entity alone, so the index from setIndex survives.
        clear();
        if (entity < 0 || GameCanvas.frameOffsets == null || entity >= GameCanvas.frameOffsets.length) {
            return;
        }
        byte[] data = GameCanvas.sceneData;
        int offset = GameCanvas.frameOffsets[entity];
        entityId = entity;
        onMap = true;
        bind(GameCanvas.readBigEndianShort(data, offset + 2));
        x = GameCanvas.readBigEndianShort(data, offset + 4);
        y = GameCanvas.readBigEndianShort(data, offset + 6);
        baseY = y;
        facing = data[offset + 8];
        flags = data[offset + 9] & 0xff;
        scriptId = GameCanvas.readBigEndianShort(data, offset + 10);
        trigger = data[offset + 12];
        int start = data[offset + 13];
        hp = GameCanvas.readBigEndianShort(data, offset + 14);
        for (int i = 0; i < 4; i++) {
            body[i] = GameCanvas.frameBoxA[entity * 4 + i];
            area[i] = GameCanvas.frameBoxB[entity * 4 + i];
        }
        // The auto trigger is armed once per reset, and act() fires it once.
        autoPending = trigger == 3;
        // State saved by update survives a battle (rebuildScene keeps entityHp/entityFlags then).
        if (GameCanvas.entityHp != null && entity < GameCanvas.entityHp.length && GameCanvas.entityHp[entity] != -1) {
            flags = GameCanvas.entityFlags[entity];
        }
        // start -1 stands by facing, since actions 0-3 are the standing ones.
        setAction(start < 0 ? facing : start, true);
        measure();
        // Only the first sprite with animation 4 becomes the player; later ones do not replace it.
        if (id == 4 && GameCanvas.player == null) {
            GameCanvas.player = this;
        }
    }

    public Sprite setup(int slot, int spriteId, int action) {
        clear();
        // entity -1 keeps reset() from binding an entity record. entityId -2 is neither an entity
        // index nor the player's -1.
        entity = -1;
        entityId = -2;
        this.slot = slot;
        bind(spriteId);
        setAction(action, true);
        measure();
        return this;
    }

    public void start() {
        active = true;
    }

    public void setIndex(int entity) {
        this.entity = entity;
        slot = entity;
    }

    /** Takes the place, facing, action and body box of other; the two are linked as companions. */
    public void copyFrom(Sprite other) {
        // onMap is set even when other is this sprite.
        onMap = true;
        if (other == this) {
            return;
        }
        x = other.x;
        y = other.y;
        baseY = other.baseY;
        facing = other.facing;
        // Only a stand or walk action (0-7) is taken over; anything else becomes standing by
        // facing.
        setAction(other.action >= 0 && other.action < 8 ? other.action : other.facing, true);
        System.arraycopy(other.body, 0, body, 0, 4);
        companion = other;
        other.companion = this;
    }

    /** Op 15: turn to dir (turn) and stand (stop), or walk that way until blocked. */
    public void startMove(int dir, boolean turn, boolean stop) {
        if (turn) {
            facing = dir;
        }
        if (stop) {
            moveDir = -1;
            setAction(facing, true);
        } else {
            moveDir = dir;
            setAction(dir + 4, true);
        }
    }

    /** Op 4: starts the wait once; the script runner counts it down and then moves the script on. */
    public void setTimer(int ticks) {
        // Only starts while no wait runs (timer < 0), so an op 4 repeated every frame does not
        // restart the count.
        if (timer < 0) {
            timer = ticks;
        }
    }

    public static void cache(Sprite s) {
        if (cachedCount == cached.length) {
            Sprite[] bigger = new Sprite[cachedCount * 2];
            System.arraycopy(cached, 0, bigger, 0, cachedCount);
            cached = bigger;
        }
        cached[cachedCount++] = s;
    }

    public static void clearCache() {
        for (int i = 0; i < cachedCount; i++) {
            cached[i] = null;
        }
        cachedCount = 0;
    }

    public static boolean isCacheEmpty() {
        return cachedCount == 0;
    }

    /**
     * After a change of mountType: makes sure a sprite of the new hero form exists (hidden, on the player)
     * and, on foot, lets updateSprites swap it in.
     */
    public static void updateAppearance() {
        // Flag 24 = 8 | 16: the new sprite is inactive and hidden until it is swapped in.
        if (GameCanvas.findSpriteByType(GameCanvas.mountType) == null) {
            Sprite s = GameCanvas.createSprite(GameCanvas.mountType, 0, true);
            s.copyFrom(GameCanvas.player);
            s.setFlag(24, true);
        }
        if (!GameCanvas.riding) {
            GameCanvas.mountReset = true;
        }
    }

    public Sprite() {
        // Set before clear(), which never touches entity.
        entity = -1;
        bounds = new int[4];
        clear();
    }

    private void clear() {
        id = -1;
        entityId = -1;
        x = 0;
        y = 0;
        baseY = 0;
        width = 0;
        height = 0;
        active = false;
        finished = false;
        status = 0;
        statusTurns = 0;
        poisonDamage = 0;
        attackMod = 0;
        defenseMod = 0;
        hp = 0;
        facing = 0;
        frameImages = null;
        animation = null;
        companion = null;
        buffered = false;
        bufferLimit = 0;
        bufferOffset = 0;
        trail = null;
        flags = 0;
        action = -1;
        step = 0;
        time = -1;
        loop = true;
        onMap = false;
        scriptId = -1;
        trigger = 0;
        // true at reset, so a touch trigger whose area already holds the player fires only after
        // the player leaves and comes back.
        inside = true;
        autoPending = false;
        timer = -1;
        moveDir = -1;
        for (int i = 0; i < 4; i++) {
            body[i] = 0;
            area[i] = 0;
        }
        // The overlay object is kept but emptied and hidden.
        if (animator != null) {
            animator.animation = null;
            animator.flags = 16;
        }
    }

    private void bind(int anim) {
        id = anim;
        // createSprite must leave animations[anim] filled; bindImages reads animation.flags next.
        if (GameCanvas.animations == null || GameCanvas.animations[anim] == null) {
            // Loads an animation the scene did not list in its preload codes.
            GameCanvas.createSprite(anim, 0, false);
        }
        animation = GameCanvas.animations[anim];
        bindImages();
        if (animator == null) {
            animator = new Sprite();
        }
        animator.animation = animation;
        animator.flags = 16;
    }

    private void bindImages() {
        frameImages = null;
        // Bit 0 (no images) leaves frameImages null, so drawFrame draws nothing.
        if ((animation.flags & 1) == 0 && GameCanvas.animImages != null) {
            frameImages = new Image[animation.imageIds.length];
            for (int i = 0; i < frameImages.length; i++) {
                frameImages[i] = GameCanvas.animImages[animation.imageIds[i]];
            }
        }
    }

    private void measure() {
        int[] b = getBounds(false);
        width = b[2] - b[0];
        height = b[3] - b[1];
    }

    private short[] steps() {
        if (animation == null || action < 0 || action >= animation.actions.length) {
            return null;
        }
        return animation.actions[action];
    }

    private int[] box(int[] out, int from, boolean mirrored) {
        short[] seq = steps();
        // A frame index past the frame table gives a zero box.
        short[] f = seq == null || seq[step * 2] >= animation.frames.length ? null : animation.frames[seq[step * 2]];
        if (f == null) {
            out[0] = out[1] = out[2] = out[3] = 0;
        } else if (mirrored) {
            // Mirroring swaps and negates left and right: (-4, -20, 10, 0) becomes (-10, -20, 4,
            // 0).
            out[0] = -f[from + 2];
            out[1] = f[from + 1];
            out[2] = -f[from];
            out[3] = f[from + 3];
        } else {
            out[0] = f[from];
            out[1] = f[from + 1];
            out[2] = f[from + 2];
            out[3] = f[from + 3];
        }
        return out;
    }

    /** Each part through drawRegion; swap transposes the frame, then flipX mirrors and flipY flips it. */
    private void drawFrame(Graphics g, int frame, int px, int py, boolean flipX, boolean flipY, boolean swap) {
        if (frameImages == null || frame >= animation.frames.length) {
            return;
        }
        short[] f = animation.frames[frame];
        for (int o = 8; o < f.length; o += 8) {
            Image img = frameImages[f[o]];
            if (img == null) {
                continue;
            }
            int transform = f[o + 7];
            int w = f[o + 3];
            int h = f[o + 4];
            int dx = f[o + 5];
            int dy = f[o + 6];
            // MIDP transforms 4-7 rotate by 90 or 270 degrees, so the drawn width and height swap.
            int dw = (transform & 4) != 0 ? h : w;
            int dh = (transform & 4) != 0 ? w : h;
            int s;
            if (swap) {
                s = dx;
                dx = dy;
                dy = s;
                s = dw;
                dw = dh;
                dh = s;
                transform ^= 4;
            }
            if (flipX) {
                // Mirrors the part about the origin: dx 3 with width 10 lands at -13.
                dx = -(dx + dw);
                // Which mirror bit to toggle depends on whether the transform already swaps the
                // axes.
                transform ^= (transform & 4) != 0 ? 1 : 2;
            }
            if (flipY) {
                dy = -(dy + dh);
                transform ^= (transform & 4) != 0 ? 2 : 1;
            }
            g.drawRegion(img, f[o + 1], f[o + 2], w, h, transform, px + dx, py + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The script runner: one updateScript() per frame, called from the player's update. A running op-4
     * timer of the script target is counted down here; when it runs out the script goes past the op 4.
     */
    private static void runScript() {
        if (GameCanvas.scriptRunning) {
            Sprite target = GameCanvas.findSpriteById(GameCanvas.scriptTarget);
            // setTimer(3) ends the wait on the 4th frame, and setTimer(0) on the next one.
            if (target != null && target.timer >= 0 && --target.timer < 0) {
                GameCanvas.commandPending = true;
                // Past the last command the script stops, and updateScript is skipped for this
                // frame.
                if (++GameCanvas.commandIndex >= GameCanvas.scripts[GameCanvas.scriptId].length) {
                    GameCanvas.scriptRunning = false;
                    return;
                }
            }
        }
        GameCanvas.updateScript();
    }

    /** The world takes player input: state 10 with no script, popup, message or cutscene. */
    private static boolean inputAllowed() {
        return GameCanvas.currentScene == 10 && !GameCanvas.scriptRunning && !GameCanvas.cutsceneOn
                && !GameCanvas.popupBlocking && !GameCanvas.confirmVisible && !GameCanvas.saveConfirmOn
                && !GameCanvas.hintOn && !GameCanvas.showTip && !GameCanvas.flashOn && !GameCanvas.messageActive
                && !GameCanvas.buyPending && !GameCanvas.showPopupB && !GameCanvas.rewardShowing
                && !GameCanvas.dragging;
    }

    /** Map behaviour of an active sprite: player control, scripted walk, touch and auto triggers. */
    private void act() {
        if (this == GameCanvas.player) {
            // A cast action (8 and up) plays out, then the player stands again.
            if (action >= 8 && finished) {
                setAction(facing, true);
            }
            if (inputAllowed()) {
                control();
            } else if (moveDir < 0 && action >= 4 && action < 8
                    && !(GameCanvas.dragging && GameCanvas.dragSprite == this)) {
                setAction(facing, true);
            }
        }
        // A scripted walk applies to any map sprite and ignores other entities (solid false); when
        // blocked it stops and stands.
        if (moveDir >= 0 && !step(moveDir, false)) {
            moveDir = -1;
            setAction(facing, true);
        }
        // An auto trigger waits until input is allowed, then fires once.
        if (trigger == 3 && autoPending && inputAllowed()) {
            autoPending = false;
            begin(this);
        }
        if (trigger == 2 && GameCanvas.player != null) {
            boolean in = contains(GameCanvas.player.x, GameCanvas.player.y);
            // Fires only on entering. inside is updated even while input is blocked, so an entry
            // during a script never fires later.
            if (in && !inside && inputAllowed()) {
                begin(this);
            }
            inside = in;
        }
    }

    /** Direction keys walk (260 up, 2056 down, 513 left, 1026 right); FIRE talks to the entity ahead. */
    private void control() {
        // Key input replaces any scripted move for the player on every frame.
        moveDir = -1;
        if (action >= 8) {
            return;
        }
        // When several keys are held, the priority is up, down, left, then right.
        int dir = GameCanvas.isKeyHeld(260) ? 0
                : GameCanvas.isKeyHeld(2056) ? 1
                : GameCanvas.isKeyHeld(513) ? 2
                : GameCanvas.isKeyHeld(1026) ? 3 : -1;
        if (dir >= 0) {
            facing = dir;
            // The walk action is not restarted while the same direction stays held, so its cycle
            // continues.
            if (action != dir + 4) {
                setAction(dir + 4, true);
            }
            step(dir, true);
        } else if (action >= 4) {
            setAction(facing, true);
        }
        if (GameCanvas.isKeyPressed(16)) {
            int px = x + (facing == 2 ? -REACH : facing == 3 ? REACH : 0);
            int py = y + (facing == 0 ? -REACH : facing == 1 ? REACH : 0);
            for (int i = 0; i < GameCanvas.entityCount; i++) {
                Sprite s = GameCanvas.sprites[i];
                // The first matching entity in sprites order wins.
                if (s != this && s.trigger == 1 && !s.hasFlag(8) && s.contains(px, py)) {
                    begin(s);
                    return;
                }
            }
        }
    }

    /**
     * The fire fruit's burst meets a talk/touch entity whose script starts with a battle (a wild animal):
     * the script runs while GameCanvas.animating, so the battle grants the rewards at once, and the
     * fruit plays action 8.
     */
    private void burst() {
        int[] b = getBounds(false);
        for (int i = 0; i < GameCanvas.entityCount; i++) {
            Sprite s = GameCanvas.sprites[i];
            // The fruit's frame box against the entity's area B, with exclusive edges; inactive or
            // hidden entities are skipped.
            if (!s.hasFlag(24) && (s.trigger == 1 || s.trigger == 2)
                    && x + b[0] < s.x + s.area[2] && s.x + s.area[0] < x + b[2]
                    && y + b[1] < s.y + s.area[3] && s.y + s.area[1] < y + b[3]) {
                for (int k = 0; s.scriptId != -1 && k < GameCanvas.scriptCount; k++) {
                    // 23 is the first command's opcode: the battle, per the class comment.
                    if (GameCanvas.scriptIds[k] == s.scriptId && GameCanvas.scripts[k][0][0] == 23) {
                        GameCanvas.animating = true;
                        GameCanvas.startScript(k, s.entityId);
                        setAction(8, true);
                        return;
                    }
                }
            }
        }
    }

    private boolean contains(int px, int py) {
        // Half-open: left and top edges count as inside, right and bottom do not.
        return px >= x + area[0] && px < x + area[2] && py >= y + area[1] && py < y + area[3];
    }

    /** Starts the entity's script with the entity as its target; the player stops walking. */
    private static void begin(Sprite s) {
        // scriptId -1 ends the loop at once; an id with no loaded script does nothing.
        for (int i = 0; s.scriptId != -1 && i < GameCanvas.scriptCount; i++) {
            if (GameCanvas.scriptIds[i] == s.scriptId) {
                Sprite player = GameCanvas.player;
                if (player.action >= 4 && player.action < 8) {
                    player.setAction(player.facing, true);
                }
                GameCanvas.startScript(i, s.entityId);
                return;
            }
        }
    }

    /** Moves up to SPEED px in dir, as far as the way is free. */
    private boolean step(int dir, boolean solid) {
        int dx = dir == 2 ? -1 : dir == 3 ? 1 : 0;
        int dy = dir == 0 ? -1 : dir == 1 ? 1 : 0;
        // Tries 4, 3, 2, then 1 px, so the sprite closes up to a wall: a wall 2 px away gives a 2
        // px move.
        for (int distance = SPEED; distance > 0; distance--) {
            if (free(x + dx * distance, y + dy * distance, solid)) {
                x += dx * distance;
                y += dy * distance;
                baseY = y;
                return true;
            }
        }
        return false;
    }

    /** The body box at (nx, ny) is inside the map, on free cells and (solid) not newly into a solid entity. */
    private boolean free(int nx, int ny, boolean solid) {
        int l = nx + body[0];
        int t = ny + body[1];
        // Inclusive edges: width 16 at x 100 covers 100..115. An empty box is a single point.
        int r = body[2] > body[0] ? nx + body[2] - 1 : l;
        int b = body[3] > body[1] ? ny + body[3] - 1 : t;
        // Anything outside 0..offsetX-1 by 0..offsetY-1 counts as blocked.
        if (l < 0 || t < 0 || r >= GameCanvas.offsetX || b >= GameCanvas.offsetY) {
            return false;
        }
        // Samples every 8 px plus the far edge: l 100 and r 115 test 100, 108 and 115.
        for (int py = t; ; py = Math.min(py + 8, b)) {
            for (int px = l; ; px = Math.min(px + 8, r)) {
                // -1 is the only free result of getTileId.
                if (GameCanvas.getTileId(px, py, GameCanvas.layerCount - 1, GameCanvas.smallTiles, false) != -1) {
                    return false;
                }
                if (px == r) {
                    break;
                }
            }
            if (py == b) {
                break;
            }
        }
        // Other entities block only when solid. Entities that are inactive, hidden or have an
        // empty body never block.
        for (int i = 0; solid && i < GameCanvas.entityCount; i++) {
            Sprite s = GameCanvas.sprites[i];
            if (s != this && !s.hasFlag(24) && s.body[2] > s.body[0] && s.body[3] > s.body[1]
                    && overlaps(s, nx, ny) && !overlaps(s, x, y)) {
                return false;
            }
        }
        return true;
    }

    private boolean overlaps(Sprite s, int px, int py) {
        int l = px + body[0];
        int t = py + body[1];
        // An empty body counts as a 1x1 box at its left and top.
        int r = body[2] > body[0] ? px + body[2] : l + 1;
        int b = body[3] > body[1] ? py + body[3] : t + 1;
        return l < s.x + s.body[2] && s.x + s.body[0] < r && t < s.y + s.body[3] && s.y + s.body[1] < b;
    }
}
