/**
 * Runs every in-world object through one class whose integer type picks its behaviour: moveStep
 * performs that type's per-tick update and integrates speeds, setState records a state change and
 * calls the type's entry handler, and hit routes an attack to the type's reaction. A sprite is
 * read from level bytes by loadState, prepared by spawn, ticked by moveStep and drawn by
 * advanceAnimation. Map-marked sprites clear their tile mark before each update and mark the new
 * tile after it, so others find them through tile codes carrying their id. Static fields share the
 * controlled sprite, inventory bits and boss rotation.
 */
public final class Sprite {
    /**
     * Set when a jump over a slope tile is placed onto the slope's shifted tile; while it is set,
     * the jump only lands once it is falling (jumpSpeed > 0). enterHeroState clears it on every
     * type 0 state change.
     */
    static boolean onSlope;
    /**
     * World instance used for per-id flags (setFlag, isFlagged), scene loads and saving; the
     * static GameWorld members are reached through the class instead.
     */
    static GameWorld world;
    /**
     * Carry-over start tile per hero type, indexed 0 to 2. spawn uses an entry only while its
     * spawnX is non-zero and then zeroes it, so it applies once; exitLevel fills index 0 and
     * zeroes the other two.
     */
    static int[] spawnX;
    static int[] spawnY;
    // Positions are fixed point with 8 fractional bits.
    int posX;
    /**
     * Drawn vertical position; the sprite is above its floor while this is smaller than groundY,
     * and height() turns the gap into pixels.
     */
    int posY;
    /**
     * Floor level under the sprite in the same fixed point; updateTile finds the tile from posX
     * and this, and landing code compares posY against it.
     */
    int groundY;
    /**
     * Reused per type: a tile goal for atTarget and path movement, a fixed-point height goal for
     * lifted or dropped objects, and saved speeds while a boss pauses between shots.
     */
    int targetX;
    int targetY;
    /**
     * Tile pair from the last updateTile or placeOnTile; GameWorld helpers take and return it
     * packed as (tileX << 16) + tileY.
     */
    int tileX;
    int tileY;
    /**
     * Per-tick change of posX. speedY moves posY and groundY together across the floor plane,
     * while jumpSpeed adds only to posY and grows by gravity each tick for types that integrate a
     * jump.
     */
    int speedX;
    int jumpSpeed;
    int speedY;
    int gravity;
    byte health;
    /**
     * Upper limit for healing; each health-up pickup adds 2 while it is below 16, so from 12 it
     * reaches 14 and then 16.
     */
    public static byte maxHealth = 12;
    /**
     * Ticks of protection left; hurtPlayer and attackNearby skip a target while it is above zero,
     * and moveStep counts it down by one per tick.
     */
    byte hurtTimer;
    /**
     * Bit sets shared by all sprites. Index 0 records owned items, item n in bit n for items 2 to
     * 5, plus values 1, 2 and 0x40 for pickups 0, 1 and 6; index 1 bits 1, 2 and 4 unlock modes 2,
     * 4 and 6 of type 1; index 2 bit 1 allows a second jump for type 2.
     */
    static byte[] inventory;
    /**
     * Index 0 mirrors the frame horizontally and, in setAnim, follows direction bit 4; setVisible
     * keeps index 1 as the opposite of index 3.
     */
    boolean[] attributes;
    /**
     * Fifteen per-type bytes from level data. reset fills them with -1 so isParamSet reads them as
     * unset; several slots double as runtime flags, such as 10 for the hero under control and 12
     * to stop walking input from replacing a slope animation.
     */
    byte[] params;
    int type;
    int frame;
    /**
     * Current animation. Animations come in pairs whose low bit picks the variant for direction
     * bit 2, which is why most checks compare anim & 0xfe.
     */
    int anim;
    int frameIndex;
    byte frameTick;
    /**
     * Set when the frame index wraps past the last frame and cleared by setAnim; state machines
     * use it to wait until an animation has played once.
     */
    boolean animDone;
    SpriteFrames frames;
    /**
     * Facing as a four-bit mask holding one of bits 1 and 4 and one of bits 2 and 8, so moving
     * sprites face 3, 6, 9 or 12; 15 - direction is the opposite facing, for example 9 becomes 6.
     * A few types keep 0.
     */
    byte direction;
    byte lastDirection;
    /**
     * Ticks since the last setAnim, incremented in moveStep; many timers compare it, and a few
     * handlers rewrite it to stretch or restart a wait.
     */
    int animTicks;
    int state;
    int prevState;
    /**
     * Ticks since the last setState; moveStep increments it before the type update, so the first
     * update after a state change sees 1.
     */
    int stateTicks;
    /**
     * Level id written into tile marks so spriteFromCode can find the sprite, and the key of world
     * flags that remember one-shot events.
     */
    int id;
    short poolSlot;
    int pathStep;
    /**
     * When true the sprite marks its tile each tick and clears that mark on removal, which makes
     * it visible to the tile-code checks of other sprites.
     */
    boolean onMap;
    /**
     * Per-type scratch value: stack level for blocks, form for type 1, hit count for type 7,
     * stored animation for types 27 and 34, step counter for type 5, saved animation for type 17.
     */
    int mode;
    boolean activated;
    /**
     * 0 keeps the sprite alive off screen; 1 and 2 make moveStep remove it when
     * GameWorld.isVisible rejects it, 1 testing groundY and 2 testing posY.
     */
    int cullMode;
    /**
     * Bit 1 marks a charged sprite; an arrow passing a charged sprite takes the charge, and
     * switches in modes 8 and 12 react only to charged hitters.
     */
    byte charge;
    /**
     * Partner whose meaning depends on type: the block above in a stack, the platform or rider of
     * a lift, the owner of a projectile, or the segment ahead in a tail.
     */
    Sprite linked;
    /**
     * Object the type 0 hero currently holds; grab sets it and putting the object down clears it.
     */
    static Sprite grabbed;
    Sprite attacker;
    Sprite shadow;
    static boolean spawnRocks = false;
    /**
     * Item being collected; enterHeroState state 14 reads its anim to decide what was gained, and
     * updateHero removes it a few ticks later.
     */
    static Sprite pickup;
    /**
     * Sprite under the player's control; switchTo changes it, and enemy code aims at and damages
     * it.
     */
    static Sprite player;
    /**
     * Health carried into the next spawn of type 0. exitLevel sets it to maxHealth, a save trigger
     * copies current health, and -1 is written before GameScreen state 16 is requested.
     */
    static byte savedHealth = 0;
    /**
     * Ticks the action key (0x100) has been held; tryCombo needs more than 6.
     */
    static int attackHoldTicks = 0;
    /**
     * Counts combo starts; at 10 the next plain attack plays animation 46, sets
     * GameScreen.spinnerActive and starts the count again.
     */
    public static int comboCount = 0;
    /**
     * Number of block levels the type 0 hero stands on; each level is 12 pixels (3072 in fixed
     * point), and several states place posY and groundY from it.
     */
    static int climbLevel = 0;
    public static boolean comboActive = false;
    /**
     * Packed tile recorded when a jump starts from a tile that passes the walkability test.
     */
    static int lastSafeTile = 0;
    /**
     * Tile where the hero hangs from a rope; enterHeroState state 24 derives it from the rope's
     * tile and the swing reads it.
     */
    static int anchorX;
    static int anchorY;
    /**
     * Item slot 2 to 5, or -1 for none; cycleItem walks it through owned items, useItem spawns
     * objects for 2 to 4, and 5 drinks a potion.
     */
    static byte selectedItem = -1;
    /**
     * Ticks the facing has stayed the same; in state 9 holding one facing toward open ground for
     * more than 10 ticks steps off the lift.
     */
    static int sameDirectionTicks = 0;
    /**
     * Set by spawn for switches in modes 8 and 12 whose params[0] is not negative, and cleared
     * when such a switch is charged.
     */
    static boolean switchPending = false;
    /**
     * Number of potions held; using the last one clears inventory bit 0x20.
     */
    static byte potionCount = 0;
    /**
     * Pixel height offsets for leaving a rope swing, indexed by frame - 73 for the up table and
     * frame - 60 for the down table; the same index counts tile steps from the anchor, and on
     * jumping off posY becomes groundY plus the offset.
     */
    public static final int[] climbOffsetsUp = {-28, -12, 0, -9, -30};
    public static final int[] climbOffsetsDown = {-28, -9, 15, 9, -6};
    /**
     * Tile distance |dx| + |dy| to the target at the last approach; the hopper re-aims when the
     * player is farther than this.
     */
    int distance = 0;
    /**
     * Slot of the boss whose turn it is; it advances after a boss is hit and wraps to 0 after 2.
     */
    static byte bossTurn = 0;
    /**
     * Bosses indexed by their params[0] slot; a slot is emptied on death, and when all three are
     * empty the last boss plays its ending state.
     */
    static Sprite[] bosses = new Sprite[3];

    /**
     * reset loops over exactly 4 attributes and 15 params, so these sizes must match those loops.
     */
    public Sprite() {
        params = new byte[15];
        attributes = new boolean[4];
    }

    /**
     * Reuses the sprite for another type. frames comes from the per-type table, so all sprites of
     * one type share one SpriteFrames object.
     */
    final void setKind(int type) {
        this.type = type;
        frames = GameWorld.spriteDefs[this.type];
        anim = 0;
        setVisible(true);
        posY = 0;
        posX = 0;
    }

    /**
     * Reads a level record: two skipped bytes, type, anim, attribute bits, parameter count, x and
     * y as 16-bit pixel values, eight bytes not used here, then the parameters. Pixel values are
     * shifted left by 8 into fixed point.
     */
    final void loadState(byte[] data, int offset) {
        offset += 2;
        type = data[offset++];
        frames = GameWorld.spriteDefs[type];
        anim = data[offset++];
        byte attributeBits = data[offset++];
        attributes[0] = (attributeBits & 1) != 0;
        attributes[1] = (attributeBits & 2) != 0;
        attributes[2] = (attributeBits & 4) != 0;
        attributes[3] = (attributeBits & 8) != 0;
        // Direction is rebuilt rather than stored: the flip bit picks 4 (flipped) or 1, and anim
        // parity picks 2 for odd or 8 for even, matching setAnim's rule that bit 2 makes the anim
        // odd.
        if (attributes[0]) {
            direction = 4;
        } else {
            direction = 1;
        }
        if ((anim & 1) == 0) {
            direction |= 8;
        } else {
            direction |= 2;
        }
        // Index 3 ends up true for every loaded sprite whatever the record held.
        if (!attributes[3]) {
            attributes[3] = true;
        }
        byte paramCount = data[offset++];
        posX = GameWorld.readInt16(data, offset) << 8;
        offset += 2;
        posY = GameWorld.readInt16(data, offset) << 8;
        // Moves past y's two bytes and eight more, landing on the parameter bytes.
        offset += 10;
        // Only paramCount bytes are copied; the remaining params keep whatever they held before.
        if (paramCount > 0) {
            System.arraycopy(data, offset, params, 0, paramCount);
        }
    }

    /**
     * Writes back into the layout loadState reads: anim, attribute bits, then x and y as pixels
     * with the high byte first. Type, parameter count and parameters are left as they are in the
     * array.
     */
    final void saveState(byte[] data, int offset) {
        offset += 3;
        data[offset++] = (byte) anim;
        byte attributeBits = 0;
        if (attributes[0]) {
            attributeBits = 1;
        }
        if (attributes[1]) {
            attributeBits += 2;
        }
        if (attributes[2]) {
            attributeBits += 4;
        }
        if (attributes[3]) {
            attributeBits += 8;
        }
        data[offset++] = attributeBits;
        offset++;
        // Example: posX 0x12345 is pixel 0x123, stored as the bytes 0x01 and 0x23.
        int pixelX = posX >> 8;
        data[offset++] = (byte) (pixelX >> 8);
        data[offset++] = (byte) pixelX;
        int pixelY = posY >> 8;
        data[offset++] = (byte) (pixelY >> 8);
        data[offset] = (byte) pixelY;
    }

    /**
     * Starts an animation and applies its motion. Direction bit 2 forces the odd variant, so
     * callers pass the even number; asking again for the same anim with an unchanged facing does
     * nothing unless force is set, which keeps a looping walk from restarting every tick.
     */
    final void setAnim(int newAnim, boolean force) {
        if ((direction & 2) != 0) {
            newAnim |= 1;
        }
        if (newAnim == anim && !force && lastDirection == direction) {
            return;
        }
        // Every type except 11 takes its flip from direction bit 4 at each animation change.
        if (type != 11) {
            attributes[0] = (direction & 4) != 0;
        }
        animTicks = 0;
        animDone = false;
        anim = newAnim;
        frameIndex = 0;
        frameTick = 0;
        // Timing restarts so the first frame gets its full duration and animDone stays false until
        // the new animation wraps.
        frame = frames.frameOf(anim, frameIndex);
        applyMotion();
    }

    /**
     * Copies this animation's motion into the speeds. The table holds four values per anim
     * (speedX, speedY, jumpSpeed, gravity) and motionFlags bits 1, 2, 4 and 8 choose which to
     * copy; the rest keep their values. Example: anim 3 with flags 5 takes speedX from motion[12]
     * and jumpSpeed from motion[14].
     */
    final void applyMotion() {
        byte motionBits;
        if (((motionBits = frames.motionFlags[anim]) & 1) != 0) {
            speedX = frames.motion[anim << 2];
            // Table speeds are for the unflipped frame, so a flipped sprite moves the other way.
            if (attributes[0]) {
                speedX = -speedX;
            }
        }
        if ((motionBits & 2) != 0) {
            speedY = frames.motion[(anim << 2) + 1];
        }
        if ((motionBits & 4) != 0) {
            jumpSpeed = frames.motion[(anim << 2) + 2];
        }
        if ((motionBits & 8) != 0) {
            gravity = frames.motion[(anim << 2) + 3];
        }
    }

    /**
     * Draws the current frame at the position minus the camera, then, unless the screen is paused,
     * advances frame timing; the pause check comes after drawing so paused sprites still appear.
     */
    final void advanceAnimation(int cameraX, int cameraY) {
        try {
            int screenX = (posX >> 8) - cameraX;
            int screenY = (posY >> 8) - cameraY;
            frames.drawFrame(screenX, screenY, attributes[0], frame);
            if (GameScreen.paused) {
                return;
            }
            frameTick++;
            // timings keeps a pair per frame with the frame's duration in ticks at the odd index.
            // Example: if timings[anim][1] is 3 and timings[anim][3] is 2 in a two-frame
            // animation, frame 0 shows three ticks, frame 1 two, then animDone is set and frame 0
            // returns.
            if (frameTick >= frames.timings[anim][(frameIndex << 1) + 1]) {
                frameIndex++;
                if (frameIndex > frames.frameCounts[anim] - 1) {
                    frameIndex = 0;
                    animDone = true;
                }
                frame = frames.frameOf(anim, frameIndex);
                frameTick = 0;
                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Turns toward other by raw positions: bit 1 when it lies at smaller posX, else 4; bit 8 when
     * its groundY is smaller, else 2. A null target leaves direction unchanged.
     */
    final void face(Sprite other) {
        if (other == null) {
            return;
        }
        if (posX > other.posX) {
            direction = 1;
        } else {
            direction = 4;
        }
        if (groundY > other.groundY) {
            direction |= 8;
            return;
        }
        direction |= 2;
    }

    /**
     * Checks whether other lies inside this sprite's hitbox in facing-relative tile offsets (see
     * inRange); hitbox is laid out as minX, maxX, maxY, minY for the normal case.
     */
    final boolean touches(Sprite other) {
        // Type 0 during animation pair 46 uses a square of half-size hitbox[2] that reaches every
        // side whatever the facing.
        if (type == 0 && (anim & 0xfe) == 46) {
            return inRange(other, -frames.hitbox[2], frames.hitbox[2], -frames.hitbox[2], frames.hitbox[2]);
        }
        return inRange(other, frames.hitbox[0], frames.hitbox[1], frames.hitbox[3], frames.hitbox[2]);
    }

    /**
     * Finishes setup after loading: forces the stored anim to apply, takes groundY from the loaded
     * posY, finds the tile, then runs type-specific setup; types not listed get only the common
     * part.
     */
    final void spawn() {
        setAnim(anim, true);
        groundY = posY;
        updateTile();
        switch (type) {
            case 0:
                onMap = true;
                // A non-zero spawn entry moves the hero to a carried-over tile and is zeroed, so
                // later spawns use the level position again.
                if (spawnX[0] != 0) {
                    tileX = spawnX[0];
                    tileY = spawnY[0];
                    placeOnTile(tileX, tileY);
                    posY = groundY;
                    spawnX[0] = 0;
                    // Health comes from savedHealth only on a carried-over start; otherwise the
                    // hero starts at maxHealth.
                    health = savedHealth;
                } else {
                    health = maxHealth;
                }
                // A type 22 shadow child follows through updateShadow and is removed with its
                // owner in remove.
                shadow = spawnChild(22, 0);
                GameWorld.setFocus(this);
                // Type 0 takes control when it spawns, so the last type 0 spawned becomes the
                // player.
                player = this;
                setState(0);
                GameScreen.needsRedraw = true;
                return;
            case 1:
                onMap = true;
                health = 12;
                if (spawnX[1] != 0) {
                    tileX = spawnX[1];
                    tileY = spawnY[1];
                    placeOnTile(tileX, tileY);
                    posY = groundY;
                    spawnX[1] = 0;
                }
                shadow = spawnChild(22, 0);
                // Param 10 marks the controlled hero for types 1 and 2; switchTo sets and clears
                // it, so these start uncontrolled.
                setParam(10, false);
                state = 0;
                setState(0);
                mode = 0;
                return;
            case 2:
                onMap = true;
                health = 12;
                if (spawnX[2] != 0) {
                    tileX = spawnX[2];
                    tileY = spawnY[2];
                    placeOnTile(tileX, tileY);
                    posY = groundY;
                    spawnX[2] = 0;
                }
                setParam(10, false);
                shadow = spawnChild(22, 0);
                setState(0);
                return;
            case 3:
                onMap = true;
                // params[2] picks the starting state (2 when zero, 3 otherwise) and param 0
                // chooses the higher health.
                if (params[2] == 0) {
                    setState(2);
                } else {
                    setState(3);
                }
                if (isParamSet(0)) {
                    health = 5;
                    return;
                }
                health = 3;
                return;
            case 4:
                onMap = true;
                if (isParamSet(0)) {
                    health = 4;
                    setState(2);
                    return;
                }
                setState(4);
                health = 2;
                return;
            case 5:
                onMap = true;
                mode = 0;
                // params[1] counts the turns of the movement pattern and params[2] keeps the
                // facing that state 2 resumes with.
                params[1] = 0;
                params[2] = direction;
                setState(2);
                health = 5;
                return;
            case 6:
                onMap = true;
                health = 6;
                setState(0);
                return;
            case 7:
                onMap = true;
                mode = 0;
                health = params[0];
                setState(1);
                return;
            // Starts 25 pixels (6400) above its loaded height and is brought down by its own jump
            // physics.
            case 10:
                posY -= 6400;
                health = params[0];
                setState(0);
                return;
            case 11:
                onMap = true;
                // Keeps the loaded anim in params[0] as the base added to every block animation
                // (0, 6 and 12 plus params[0]).
                params[0] = (byte) (anim - 0);
                setState(0);
                mode = 0;
                cullMode = 1;
                return;
            case 12:
                onMap = true;
                // One-shot: with its flag already set the sprite is removed at once, otherwise the
                // flag is set now.
                if (world.isFlagged(id)) {
                    remove(true);
                    return;
                }
                world.setFlag(id, -1);
                return;
            case 13:
                setAnim(2, false);
                cullMode = 1;
                return;
            case 15:
                onMap = true;
                if (world.isFlagged(id)) {
                    setState(1);
                    return;
                }
                setState(0);
                return;
            case 16:
                onMap = true;
                // Door kind comes from anim >> 1 into params[6]; doors already flagged start in
                // state -1, others in the state from params[0].
                params[6] = (byte) (anim >> 1);
                if (world.isFlagged(id)) {
                    setState(-1);
                    return;
                }
                setState(params[0]);
                return;
            case 17:
                onMap = true;
                mode = 8;
                // Anim pairs 0 and 2 start patrolling along the path whose step count is
                // params[2].
                if ((anim & 0xfe) == 0 || (anim & 0xfe) == 2) {
                    followPath(2, anim & 0xfe);
                }
                cullMode = 2;
                return;
            case 18:
                onMap = true;
                cullMode = 2;
                // Anim pair 4 follows the path counted by params[0] and is exempt from culling so
                // it keeps running off screen.
                if ((anim & 0xfe) == 4) {
                    cullMode = 0;
                    followPath(0, anim & 0xfe);
                    return;
                }
                break;
            case 20:
                setAnim(2, true);
                return;
            // Types 24 and 38 mark the map and then fall through to share the cullMode of types 21
            // and 32.
            case 24:
            case 38:
                onMap = true;
            case 21:
            case 32:
                cullMode = 1;
                return;
            case 23:
                setAnim(4, true);
                if (world.isFlagged(id)) {
                    remove(true);
                    return;
                }
                break;
            case 25:
                cullMode = 1;
                onMap = true;
                return;
            // Raised by 48 pixels (12288) for anim pair 0 and by 72 pixels (18432) otherwise.
            case 26:
                lastDirection = direction;
                if ((anim & 0xfe) == 0) {
                    groundY += 12288;
                } else {
                    groundY += 18432;
                }
                cullMode = 2;
                return;
            case 27:
                // Already-flagged records are dropped for anim pairs 34 and 44 and anims 0 to 3;
                // on level 1 the record with id 37 is dropped when flagged too.
                if (GameWorld.currentLevel == 1 && id == 37 && world.isFlagged(id)) {
                    remove(true);
                    return;
                }
                if (world.isFlagged(id) && ((anim & 0xfe) == 34 || (anim & 0xfe) == 44 || anim <= 3)) {
                    remove(true);
                    return;
                }
                groundY = 268369920;
                // mode keeps the loaded anim because anim is replaced by 2 just after; updateSign
                // picks its behaviour from mode.
                mode = anim;
                setAnim(2, true);
                cullMode = 2;
                // Mode pair 12 is exempt from culling.
                if ((mode & 0xfe) == 12) {
                    cullMode = 0;
                    return;
                }
                break;
            case 29:
                charge = 1;
                return;
            case 30:
                onMap = true;
                direction = 0;
                // A negative id skips the flag check.
                if (id >= 0 && world.isFlagged(id)) {
                    remove(true);
                    return;
                }
                break;
            case 31:
                // Param 7 makes the gate remove itself after firing; it is set for every anim
                // except 2.
                setParam(7, anim != 2);
                setState(0);
                setAnim(6, true);
                cullMode = 2;
                return;
            case 33:
                groundY = -1;
                cullMode = 2;
                return;
            case 34:
                onMap = true;
                // The loaded anim packs the mode in its upper bits (anim & 0xfc) and options in
                // the low two. Example: anim 11 gives mode 8 with low bits 3, which is above 1, so
                // the switch starts charged.
                mode = anim & 0xfc;
                // Mode 0 takes no part in the map: groundY -1 and onMap false.
                if (mode == 0) {
                    groundY = -1;
                    onMap = false;
                } else if (mode == 8) {
                    if ((anim & 3) > 1) {
                        charge = 1;
                    }
                    if (params[0] >= 0) {
                        switchPending = true;
                    }
                } else if (mode == 12) {
                    // A mode 12 switch whose flag is already set starts charged on animation 14.
                    if (world.isFlagged(id)) {
                        charge = 1;
                        setAnim(14, true);
                    } else if (params[0] >= 0) {
                        switchPending = true;
                    }
                }
                cullMode = 2;
                return;
            case 35:
                groundY = -1;
                cullMode = 2;
                return;
            case 40:
                onMap = true;
                break;
            case 44:
                bossTurn = 0;
                // Registers in the boss table by params[0]; slots 1 and 2 start with groundY 180
                // pixels (46080) lower.
                bosses[params[0]] = this;
                if (params[0] != 0) {
                    bosses[params[0]].groundY += 46080;
                }
                setState(0);
                health = 4;
                return;
            default:
                break;
        }
    }

    /**
     * Takes the sprite out of play: removes its shadow, clears its tile mark or door cells, hides
     * it and hands it to GameWorld.removeSprite with discard passed through.
     */
    final void remove(boolean discard) {
        if (shadow != null) {
            shadow.remove(true);
            shadow = null;
        }
        if (onMap) {
            // Doors mark door cells rather than one cell; params[6] of 3 selects door variant 1.
            if (type != 16) {
                GameWorld.clearCell(tileX, tileY);
            } else if (params[6] == 3) {
                GameWorld.clearDoor(tileX, tileY, 1, direction);
            } else {
                GameWorld.clearDoor(tileX, tileY, 0, direction);
            }
        }
        setVisible(false);
        GameWorld.removeSprite(this, discard);
    }

    /**
     * Only positive bytes count, so both the -1 written by reset and 0 read as unset.
     */
    final boolean isParamSet(int index) {
        if (params[index] > 0) {
            return true;
        }
        return false;
    }

    final void setParam(int index, boolean value) {
        if (value) {
            params[index] = 1;
            return;
        }
        params[index] = 0;
    }

    /**
     * Index 1 and index 3 are kept opposite.
     */
    final void setVisible(boolean visible) {
        attributes[1] = !visible;
        attributes[3] = visible;
    }

    /**
     * Shows stringTable text when fromMessages is true, labels text otherwise, optionally with
     * sound 2; an entry of length zero shows nothing.
     */
    final void showMessage(boolean withSound, int dialogMode, int dialogFlags, int index, boolean fromMessages) {
        if (withSound) {
            GameScreen.playSound(2, 1);
        }
        String text;
        if (fromMessages) {
            text = GameWorld.stringTable[index];
        } else {
            text = GameWorld.labels[index];
        }
        if (text.length() == 0) {
            return;
        }
        GameScreen.showDialog(dialogMode, dialogFlags, text);
    }

    /**
     * One tick for this sprite: cull check, tick counters, clear the tile mark, type update with
     * motion, then mark the tile again. Clearing before and marking after means a sprite that
     * moves leaves no mark on its old tile.
     */
    final void moveStep() {
        // cullMode 1 tests groundY and 2 tests posY with a margin of 70; an off-screen sprite is
        // removed with discard false.
        if (cullMode > 0 && !GameWorld.isVisible(posX, cullMode == 1 ? groundY : posY, 70)) {
            remove(false);
            return;
        }
        animTicks++;
        stateTicks++;
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        // The type update below sees the map without this sprite's own mark.
        if (onMap) {
            if (this.type != 16) {
                GameWorld.clearCell(tileX, tileY);
            } else if (params[6] == 3) {
                GameWorld.clearDoor(tileX, tileY, 1, direction);
            } else {
                GameWorld.clearDoor(tileX, tileY, 0, direction);
            }
        }
        switch (this.type) {
            case 0:
                updateHero();
                // Example: jumpSpeed -1024 with gravity 256 raises posY by 3, 2 and 1 pixels over
                // the next three ticks, then holds, then falls; groundY moves with speedY only.
                jumpSpeed += gravity;
                posX += this.speedX;
                posY += jumpSpeed + speedY;
                groundY += speedY;
                // Landing clamps posY to the floor except during animation pair 40, where the rope
                // code sets posY itself.
                if ((anim & 0xfe) != 40 && posY > groundY) {
                    posY = groundY;
                }
                if (shadow != null) {
                    updateShadow();
                }
                break;
            case 1:
                updateSecondHero();
                posX += this.speedX;
                posY += speedY;
                groundY += speedY;
                // A hero riding this one (state 26 or 27) moves with it 18 pixels (4608) higher,
                // facing the same way.
                if (linked != null && (linked.state == 27 || linked.state == 26)) {
                    linked.moveTo(this);
                    linked.posY = posY - 4608;
                    linked.groundY = groundY + 10;
                    linked.direction = direction;
                    linked.setAnim(0, false);
                }
                if (shadow != null) {
                    updateShadow();
                }
                break;
            case 2:
                updateThirdHero();
                jumpSpeed += gravity;
                posX += this.speedX;
                posY += jumpSpeed + speedY;
                groundY += speedY;
                if (posY > groundY) {
                    posY = groundY;
                }
                if (shadow != null) {
                    updateShadow();
                }
                break;
            case 3:
                // Types without jump physics stay on their floor: posY is copied from groundY
                // after moving.
                updateGrunt();
                posX += this.speedX;
                groundY += speedY;
                posY = groundY;
                break;
            case 4:
                updateCaster();
                posX += this.speedX;
                groundY += speedY;
                posY = groundY;
                break;
            case 5:
                updateSpinner();
                posX += this.speedX;
                groundY += speedY;
                posY = groundY;
                break;
            case 6:
                updateBrute();
                posX += this.speedX;
                groundY += speedY;
                posY = groundY;
                break;
            case 7:
                updateRider();
                posX += this.speedX;
                groundY += speedY;
                posY = groundY;
                break;
            case 9:
                updateSpark();
                posX += this.speedX;
                groundY += speedY;
                posY = groundY;
                break;
            case 10:
                updateHopper();
                // Types 10, 11, 17, 25 and 40 integrate jumps like type 0 but without the clamp to
                // groundY.
                jumpSpeed += gravity;
                posX += this.speedX;
                posY += jumpSpeed + speedY;
                groundY += speedY;
                break;
            case 11:
                updateBlock();
                jumpSpeed += gravity;
                posX += this.speedX;
                posY += jumpSpeed + speedY;
                groundY += speedY;
                break;
            case 13:
                updateExit();
                break;
            case 14:
                // Type 14 lives until its animation has played once.
                if (animDone) {
                    remove(true);
                }
                break;
            case 15:
                updateChest();
                break;
            case 16:
                updateDoor();
                break;
            case 17:
                updateChaser();
                jumpSpeed += gravity;
                posX += this.speedX;
                posY += jumpSpeed + speedY;
                groundY += speedY;
                break;
            case 18:
                updateLift();
                posX += this.speedX;
                groundY += speedY;
                posY = groundY;
                // A rider in state 16, 9 or 5 moves with the lift: below animation pair 8 it is
                // carried to the lift's position, and its groundY follows the lift's plus 10
                // fixed-point units.
                if (linked != null && (linked.state == 16 || linked.state == 9 || linked.state == 5)) {
                    if ((anim & 0xfe) < 8) {
                        linked.moveTo(this);
                    }
                    linked.groundY = groundY + 10;
                }
                break;
            case 20:
                updateSpawner();
                break;
            case 21:
                updateBomb();
                posX += this.speedX;
                groundY += speedY;
                posY = groundY;
                break;
            case 23:
                updateTrigger();
                break;
            case 24:
                updateDebris();
                break;
            case 25:
                updateRock();
                jumpSpeed += gravity;
                posX += this.speedX;
                posY += jumpSpeed + speedY;
                groundY += speedY;
                break;
            case 26:
                updateRope();
                break;
            case 27:
                updateSign();
                break;
            case 28:
                updateCamera();
                posX += this.speedX;
                groundY += speedY;
                posY = groundY;
                break;
            case 29:
                updateBlast();
                break;
            case 31:
                updateGate();
                break;
            case 32:
                updateArrow();
                posX += this.speedX;
                groundY += speedY;
                posY = groundY;
                break;
            case 33:
                updatePlate();
                break;
            case 34:
                updateSwitch();
                break;
            case 36:
                updateTailSegment();
                break;
            case 38:
                updateBolt();
                posX += this.speedX;
                groundY += speedY;
                // Animation pair 2 flies 26 pixels (6656) above its floor.
                if ((anim & 0xfe) == 2) {
                    posY = groundY - 6656;
                    break;
                }
                posY = groundY;
                break;
            case 39:
                updateFlame();
                posX += this.speedX;
                groundY += speedY;
                posY = groundY;
                break;
            case 40:
                updateCage();
                jumpSpeed += gravity;
                posX += this.speedX;
                posY += jumpSpeed + speedY;
                groundY += speedY;
                break;
            case 41:
                updateWave();
                break;
            case 44:
                updateBoss();
                posX += this.speedX;
                posY += speedY;
                groundY += speedY;
                // During animations 30 to 49 the boss tile is taken 48 pixels to the side chosen
                // by its flip and 48 pixels down, instead of from its own position.
                if (anim >= 30 && anim <= 49) {
                    int offset = attributes[0] ? 48 : -48;
                    int tile = GameWorld.toTile((posX >> 8) + offset, (groundY >> 8) + 48);
                    tileX = tile >> 16;
                    tileY = tile & 0xffff;
                    break;
                }
                updateTile();
                break;
            // Type 45 has no handler method: it flies straight, vanishes off screen, damages the
            // player directly on contact, and while param 0 is unset also strikes other sprites.
            case 45:
                posX += this.speedX;
                posY += speedY;
                groundY += speedY;
                updateTile();
                if (!GameWorld.isVisible(posX, posY, 0)) {
                    remove(true);
                    return;
                }
                // Same effect as hurtPlayer without its state 14 and 28 exceptions, and the blame
                // goes to the sprite in linked.
                if (touches(player) && player.hurtTimer <= 0) {
                    player.attacker = linked;
                    player.health--;
                    player.hurtTimer = 30;
                    player.setState(1);
                    GameScreen.needsRedraw = true;
                    remove(true);
                }
                if (!isParamSet(0) && attackNearby(0) != null) {
                    remove(true);
                }
                break;
            default:
                break;
        }
        // Marks are written only while GameScreen.state is 2.
        if (onMap && GameScreen.state == 2) {
            updateTile();
            if (this.type != 16) {
                GameWorld.markCell(tileX, tileY, id);
            } else if (params[6] == 3) {
                GameWorld.markDoor(tileX, tileY, id, 1, direction);
            } else {
                GameWorld.markDoor(tileX, tileY, id, 0, direction);
            }
        }
        // In hero state 23 the hero stands on blocks and does not keep a floor mark.
        if (this.type == 0 && state == 23) {
            onMap = false;
        }
    }

    /**
     * Saves the old state in prevState, restarts stateTicks and lets the type's entry handler set
     * animation and speeds; types without a handler only record the number.
     */
    final void setState(int newState) {
        stateTicks = 0;
        prevState = this.state;
        this.state = newState;
        switch (type) {
            case 0:
                enterHeroState();
                return;
            case 1:
                enterSecondHeroState();
                return;
            case 2:
                enterThirdHeroState();
                return;
            case 3:
                enterGruntState();
                return;
            case 4:
                enterCasterState();
                return;
            case 5:
                enterSpinnerState();
                return;
            case 6:
                enterBruteState();
                return;
            case 7:
                enterRiderState();
                return;
            case 10:
                enterHopperState();
                return;
            case 11:
                enterBlockState();
                return;
            case 15:
                enterChestState();
                return;
            case 16:
                enterDoorState();
                return;
            case 44:
                enterBossState();
                break;
            default:
                break;
        }
    }

    /**
     * Applies an attack from source. Handlers react and may set hurt; when hurt is true the common
     * tail subtracts damage and sets hurtTimer to 10. Types 3, 7 and 10 return directly and do
     * their own accounting, so damage is never subtracted twice.
     */
    final boolean hit(int damage, Sprite source) {
        boolean hurt = false;
        this.attacker = source;
        switch (type) {
            case 1:
                hurt = secondHeroHit();
                break;
            case 3:
                // Types 21 and 29 stun a grunt (state 8) without damage; other attackers hurt it
                // unless it is in states 9 to 11 or the attacker is type 41.
                if (this.attacker.type != 21 && this.attacker.type != 29) {
                    if (state == 9 || state == 10 || state == 11 || this.attacker.type == 41) {
                        return false;
                    }
                    setState(0);
                    health -= damage;
                    this.hurtTimer = 10;
                } else if (state != 8) {
                    setState(8);
                    return true;
                }
                // Returns true even without damage, so attackNearby counts a stunned grunt as
                // struck.
                return true;
            case 4:
                // Only type 38 attackers hurt this type; other hits leave hurt false.
                if (this.attacker.type == 38) {
                    setState(0);
                    hurt = true;
                }
                break;
            case 5:
                // A hit in state 2 only stops it (state 1); a hit in state 1 from anything but
                // type 41 damages it.
                if (state == 2) {
                    setState(1);
                    hurt = false;
                    break;
                }
                if (state == 1 && this.attacker.type != 41) {
                    setState(0);
                    hurt = true;
                }
                break;
            case 6:
                hurt = bruteHit();
                break;
            case 7:
                if (this.attacker.type != 21 && state != 1 && state != 2) {
                    // A type 41 attacker destroys the rider and its linked child outright and
                    // leaves a type 40 child in its place.
                    if (this.attacker.type == 41) {
                        GameScreen.playSound(11, 1);
                        spawnChild(40, 0);
                        if (linked != null) {
                            linked.remove(true);
                        }
                        remove(true);
                        return false;
                    }
                    if (state == 7) {
                        return false;
                    }
                    health -= damage;
                    this.hurtTimer = 10;
                    // mode counts successful hits; updateRider uses its parity to choose between
                    // states 7 and 4.
                    mode++;
                    if (!isParamSet(1)) {
                        GameScreen.playSound(11, 1);
                    }
                    if (health <= 0) {
                        spawnChild(14, 0);
                        if (linked != null) {
                            linked.remove(true);
                            linked = null;
                        }
                        // Param 1 decides whether the removed sprite is discarded.
                        if (!isParamSet(1)) {
                            remove(true);
                        } else {
                            remove(false);
                        }
                    } else {
                        setState(0);
                    }
                    return true;
                }
                return false;
            case 10:
                if (this.attacker.type == 21) {
                    return false;
                }
                // Type 21 cannot hurt it; any other hit costs damage and switches to state 5.
                health -= damage;
                this.hurtTimer = 10;
                if (health <= 0) {
                    spawnChild(14, 0);
                    remove(true);
                } else {
                    setState(5);
                }
                GameScreen.playSound(11, 1);
                return true;
            case 16:
                // Doors never lose health: hurt stays false and a hit only shows a message or
                // opens the door.
                this.hurtTimer = 10;
                switch (state) {
                    case 0:
                        showMessage(false, 2, 0, 7, false);
                        break;
                    case 1:
                        {
                            boolean opens = true;
                            // Doors of anim pair 10 open only for type 29, and kind 6 doors only
                            // for type 41.
                            if ((anim & 0xfe) == 10 && this.attacker.type != 29) {
                                opens = false;
                            }
                            if (params[6] == 6 && this.attacker.type != 41) {
                                opens = false;
                            }
                            if (opens) {
                                setState(5);
                            }
                            break;
                        }
                    case 2:
                        // In state 2 the door needs key bit 0x40, which is used up; without it
                        // only the player gets message 8.
                        if ((inventory[0] & 0x40) != 0) {
                            showMessage(false, 3, 6, 9, false);
                            setState(5);
                            inventory[0] &= ~0x40;
                            break;
                        }
                        if (this.attacker == player) {
                            showMessage(false, 2, 0, 8, false);
                        }
                        break;
                    default:
                        break;
                }
                hurt = false;
                break;
            case 24:
                // Anim pair 0 changes to pair 2 on any hit.
                if ((anim & 0xfe) == 0) {
                    setAnim(2, false);
                }
                break;
            case 25:
                // Type 29 turns anim pair 2 into anim 4; type 32 replaces the sprite with a type
                // 29 child.
                if (this.attacker.type == 29 && 2 == (anim & 0xfe)) {
                    setAnim(4, true);
                    break;
                }
                if (this.attacker.type == 32) {
                    spawnChild(29, 0);
                    remove(true);
                }
                break;
            case 34:
                // Mode 4 switches latch on the first hit of any kind.
                if (mode == 4 && !activated) {
                    if (!activated) {
                        activated = true;
                        GameScreen.playSound(5, 1);
                    }
                    setAnim(4, true);
                    break;
                }
                // Modes 8 and 12 (12 only before activation) need a charged source; any other hit
                // has no effect.
                if (mode != 8 && (mode != 12 || activated) || (source.charge & 1) == 0) {
                    break;
                }
                charge = 1;
                if (!activated) {
                    activated = true;
                    GameScreen.playSound(5, 1);
                }
                switchPending = false;
                // Mode 8 only shows animation 10; mode 12 also sets its world flag, which makes
                // spawn restore it charged.
                if (mode == 8) {
                    setAnim(10, true);
                    break;
                }
                setAnim(14, true);
                world.setFlag(id, -1);
                break;
            case 36:
                // The last segment (pair 2) hit by type 41, or a body segment (pair 0) hit by a
                // segment, passes the hit to the sprite ahead and disappears, so the hit travels
                // along the chain to the spinner.
                if ((anim & 0xfe) == 2 && this.attacker.type == 41 || (anim & 0xfe) == 0 && this.attacker.type == 36) {
                    linked.hit(damage, this);
                    hurt = false;
                    remove(true);
                }
                break;
            case 38:
                // Only the hero (type 0), type 32 or no attacker can affect a bolt.
                if (this.attacker != null && this.attacker.type != 0 && this.attacker.type != 32) {
                    break;
                }
                // Facings that sum to 15 are opposite, so a flying bolt struck head-on turns
                // around, and param 0 makes it strike other sprites instead of the player.
                if ((anim & 0xfe) == 2 && direction + this.attacker.direction == 15) {
                    direction = this.attacker.direction;
                    setAnim(2, true);
                    setParam(0, true);
                }
                hurt = true;
                break;
            case 40:
                // A type 21 hit pushes the cage in the attacker's facing; animation 6 starts only
                // when the tile ahead is not a slope and not empty, and is unmarked or the cage is
                // at least 20 pixels up.
                if (this.attacker.type == 21) {
                    hurt = true;
                    direction = this.attacker.direction;
                    setParam(1, true);
                    int ahead;
                    if (!GameWorld.isSlope(ahead = tileCodeAhead()) && ((ahead & 0x80) == 0 || height() >= 20) && ahead != 0) {
                        setAnim(6, true);
                    }
                }
                break;
            case 44:
                // Bosses lose exactly one health per successful hit, whatever damage was passed.
                damage = 1;
                hurt = bossHit();
                break;
            case 45:
                // Type 21 turns a flying type 45 back and clears param 0, after which it strikes
                // other sprites on contact, the boss included.
                if ((anim & 0xfe) == 0 && this.attacker.type == 21) {
                    this.speedX = -this.speedX;
                    speedY = -speedY;
                    setParam(0, false);
                    hurt = true;
                }
                break;
            default:
                break;
        }
        if (hurt) {
            health -= damage;
            this.hurtTimer = 10;
        }
        return hurt;
    }

    /**
     * Strikes and returns the first other sprite in the pool that touches this one, is
     * unprotected, is not type 0 and accepts the hit; type 1 can only be struck by type 21.
     * Returns null when none qualifies.
     */
    final Sprite attackNearby(int damage) {
        for (int index = 0; index < GameWorld.activeCount; index++) {
            Sprite other;
            // hit is called only after the cheaper tests pass, and the type 29 test comes after
            // it, so a type 29 blast strikes every touching sprite and returns null.
            if ((other = GameWorld.actorPool[index]) != this && touches(other) && other.hurtTimer <= 0 && other.type != 0
                    && (other.type != 1 || type == 21) && other.hit(damage, this) && type != 29) {
                return other;
            }
        }
        return null;
    }

    /**
     * Takes one health from the player and gives 30 ticks of protection, unless the player is
     * protected or in state 14 or 28; ignoreRange skips the touches test.
     */
    final boolean hurtPlayer(boolean ignoreRange) {
        if (player.hurtTimer <= 0 && player.state != 14 && player.state != 28) {
            if (!ignoreRange && !touches(player)) {
                return false;
            }
            player.attacker = this;
            player.health--;
            player.hurtTimer = 30;
            // A hero on a rope (state 24) is placed back on its tile before the hurt state.
            if (player.type == 0 && player.state == 24) {
                player.placeOnTile(player.tileX, player.tileY);
            }
            player.setState(1);
            GameScreen.needsRedraw = true;
            return true;
        }
        return false;
    }

    final void moveTo(Sprite other) {
        posX = other.posX;
        groundY = other.groundY;
        posY = other.posY;
    }

    /**
     * Inclusive range. Example: random(0, 3) takes |n| % 4 and adds 0, giving 0 to 3.
     */
    public static final int random(int min, int max) {
        return Math.abs(GameScreen.random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Returns a pooled sprite to a neutral state; -1 marks unset params, health, anim, state and
     * poolSlot.
     */
    final void reset() {
        for (int index = 0; index < 4; index++) {
            attributes[index] = false;
        }
        for (int index = 0; index < 15; index++) {
            params[index] = -1;
        }
        this.speedX = 0;
        jumpSpeed = 0;
        speedY = 0;
        gravity = 0;
        linked = null;
        health = -1;
        stateTicks = 0;
        anim = -1;
        animTicks = 0;
        direction = 0;
        poolSlot = -1;
        onMap = false;
        state = -1;
        prevState = -1;
        shadow = null;
        charge = 0;
        activated = false;
        pathStep = 0;
        attacker = null;
        mode = 0;
        cullMode = 0;
        hurtTimer = 0;
    }

    /**
     * Pixels above the floor, also subtracting jumpSpeed so the value looks one tick ahead.
     * Example: groundY - posY = 5120 with jumpSpeed -256 gives (5120 + 256) >> 8 = 21.
     */
    final int height() {
        return groundY - posY - jumpSpeed >> 8;
    }

    /**
     * Turns the four direction keys into a facing: keys in mask 9 give bit 1, otherwise 4; keys in
     * mask 5 give bit 8, otherwise 2. Key 1 gives 9, key 2 gives 6, key 4 gives 12, key 8 gives 3.
     * Returns false with facing unchanged when none is held.
     */
    final boolean handleDirectionInput(int walkAnim) {
        if ((GameScreen.keysHeld & 0xf) == 0) {
            return false;
        }
        if ((GameScreen.keysHeld & 9) != 0) {
            direction = 1;
        } else {
            direction = 4;
        }
        if ((GameScreen.keysHeld & 5) != 0) {
            direction |= 8;
        } else {
            direction |= 2;
        }
        // Param 12 keeps a slope animation started by trySlope from being replaced by the walk.
        if (!isParamSet(12)) {
            setAnim(walkAnim, false);
        }
        return true;
    }

    /**
     * True when the tile lies within tolerance of (targetX, targetY) on both axes that inRange
     * uses, each being half the difference or sum of row and column.
     */
    final boolean atTarget(int tolerance) {
        if (Math.abs(tileX - tileY - (targetX - targetY) >> 1) <= tolerance
                && Math.abs(targetX + targetY - (tileX + tileY) >> 1) <= tolerance) {
            return true;
        }
        return false;
    }

    /**
     * Follows linked until a sprite with no link.
     */
    final Sprite topOfStack(Sprite sprite) {
        for (; sprite.linked != null; sprite = sprite.linked) {}
        return sprite;
    }

    /**
     * Spawns childType at this sprite's position with its facing, then forces childAnim so the
     * child's motion applies at once; types 30 and 22 get direction 0.
     */
    final Sprite spawnChild(int childType, int childAnim) {
        Sprite child;
        (child = GameWorld.spawnActor(childType, false)).moveTo(this);
        child.direction = direction;
        if (childType == 30 || childType == 22) {
            child.direction = 0;
        }
        child.setAnim(childAnim, true);
        return child;
    }

    // Tile codes with bit 0x80 set carry a sprite id in their upper bits.
    final Sprite spriteFromCode(int code) {
        if ((code & 0x80) == 0) {
            return null;
        }
        return GameWorld.getSprite(code >> 8);
    }

    /**
     * Blocked when the facing tile carries a sprite mark or fails GameWorld.isWalkable.
     */
    final boolean blockedAhead() {
        int ahead;
        if (((ahead = tileCodeAhead()) & 0x80) == 0 && GameWorld.isWalkable(ahead)) {
            return false;
        }
        return true;
    }

    /**
     * Like blockedAhead, but the tile two steps ahead must be free as well.
     */
    final boolean pathBlocked() {
        int ahead;
        if (((ahead = tileCodeAhead()) & 0x80) == 0 && GameWorld.isWalkable(ahead)) {
            int further;
            if (((further = tileCodeTwoAhead()) & 0x80) == 0 && GameWorld.isWalkable(further)) {
                return false;
            }
            return true;
        }
        return true;
    }

    // Returns the packed (row << 16) + column of the tile ahead, shifted by its slope.
    final int nextTileOnSlope() {
        int next;
        int row = (next = GameWorld.neighborTile(tileX, tileY, direction)) >> 16;
        int col = next & 0xffff;
        int code;
        int rise;
        if (GameWorld.isSlope(code = GameWorld.tileAt(row, col))) {
            rise = GameWorld.slopeHeight(code);
            if ((direction & 8) != 0) {
                rise = -rise;
            }
        } else {
            rise = 0;
        }
        // The slope moves the column six per height step. Example: tile ahead at (20, 30) with
        // slope height 2 and facing 12 gives rise -2 and returns (20 << 16) + 18.
        return (row << 16) + (col + rise * 6);
    }

    /**
     * First match in pool order, or null.
     */
    final Sprite findByType(int wantedType) {
        for (int index = 0; index < GameWorld.activeCount; index++) {
            if (GameWorld.actorPool[index].type == wantedType) {
                return GameWorld.actorPool[index];
            }
        }
        return null;
    }

    /**
     * Aims at the next path step relative to the current tile. params[countIndex] holds the step
     * count and the steps follow it; each byte's low six bits give a distance that is doubled,
     * 0x80 negates the row delta and 0x40 the column delta, and the two signs set the facing.
     */
    final void followPath(int countIndex, int newAnim) {
        byte step;
        int dy;
        int dx = dy = ((step = params[countIndex + 1 + pathStep]) & 0x3f) << 1;
        if ((step & 0x80) != 0) {
            direction = 1;
            dx = -dx;
        } else {
            direction = 4;
        }
        if ((step & 0x40) != 0) {
            direction |= 8;
            dy = -dy;
        } else {
            direction |= 2;
        }
        // Example: step 0x45 gives distance 10 with only the column negated, so direction is 12
        // and the target is (tileX + 10, tileY - 10).
        targetY = dy + tileY;
        targetX = dx + tileX;
        pathStep++;
        // pathStep returns to the first step after the last one.
        pathStep %= params[countIndex];
        setAnim(newAnim, true);
    }

    /**
     * Same axes as inRange before any facing rotation; deltaY subtracts in the opposite order.
     */
    final int deltaX(Sprite other) {
        return other.tileX - other.tileY - (tileX - tileY) >> 1;
    }

    final int deltaY(Sprite other) {
        return tileX + tileY - (other.tileX + other.tileY) >> 1;
    }

    /**
     * Picks a diagonal facing toward target, or a straight one when an axis is within tolerance,
     * sets a target tile and animation, and returns false with the old facing when every choice is
     * blocked.
     */
    final boolean approach(int tolerance, int newAnim, Sprite target) {
        byte oldDirection = this.direction;
        boolean aligned = false;
        int dx = deltaX(target);
        int dy = deltaY(target);
        targetX = target.tileX;
        targetY = target.tileY;
        int flipMask;
        // flipMask turns the chosen facing into the one for the other axis: 12 ^ 5 = 9, 12 ^ 10 =
        // 6, 3 ^ 10 = 9, 3 ^ 5 = 6.
        if (dy > 0) {
            if (dx > 0) {
                flipMask = 5;
                this.direction = 12;
            } else {
                flipMask = 10;
                this.direction = 3;
            }
        } else if (dx > 0) {
            flipMask = 10;
            this.direction = 12;
        } else {
            flipMask = 5;
            this.direction = 3;
        }
        if (Math.abs(dx) <= tolerance) {
            this.direction = dy > 0 ? (byte) 9 : (byte) 6;
            aligned = true;
        } else if (Math.abs(dy) <= tolerance) {
            this.direction = dx > 0 ? (byte) 12 : (byte) 3;
            aligned = true;
        }
        // Most types try the other axis when the path is blocked and give up when that is blocked
        // too or when they were already aligned.
        if (type != 10 && type != 0) {
            if (pathBlocked()) {
                this.direction ^= flipMask;
                if (pathBlocked() || aligned) {
                    this.direction = oldDirection;
                    return false;
                }
            }
        } else if (tileCodeAhead() == 30) {
            this.direction ^= flipMask;
        }
        // Straight facings aim dy tiles back along both row and column; diagonal facings aim dx
        // along the row and -dx along the column.
        if (this.direction != 9 && this.direction != 6) {
            if (this.direction == 12 || this.direction == 3) {
                targetX = tileX + dx;
                targetY = tileY - dx;
            }
        } else {
            targetX = tileX - dy;
            targetY = tileY - dy;
        }
        distance = Math.abs(dx) + Math.abs(dy);
        // lastDirection takes the previous facing only when it changed, so setAnim restarts the
        // animation on a turn.
        if (this.direction != oldDirection) {
            lastDirection = oldDirection;
        }
        setAnim(newAnim, false);
        return true;
    }

    /**
     * Measures other's offset in tile axes, turns it into this sprite's facing frame and tests the
     * box. Example: this at (10, 10) facing 6 and other at (12, 10) give dx 1 and dy -1; bit 2
     * flips dy to 1 and bit 4 flips dx to -1.
     */
    final boolean inRange(Sprite other, int minX, int maxX, int minY, int maxY) {
        int dx = other.tileX - other.tileY - (tileX - tileY) >> 1;
        int dy = tileX + tileY - (other.tileX + other.tileY) >> 1;
        // Facings 12 and 3 run along the other axis, so the axes swap before mirroring.
        if (direction == 12 || direction == 3) {
            int swap = dx;
            dx = dy;
            dy = swap;
        }
        if ((direction & 2) != 0) {
            dy = -dy;
        }
        if ((direction & 4) != 0) {
            dx = -dx;
        }
        if (dy >= minY && dy <= maxY && dx >= minX && dx <= maxX) {
            return true;
        }
        return false;
    }

    /**
     * The box comes from four params starting at index: minX, maxX, minY, maxY.
     */
    final boolean playerInParamArea(int index) {
        return inRange(player, params[index], params[index + 1], params[index + 2], params[index + 3]);
    }

    final void addShadow(int shadowAnim) {
        shadow = spawnChild(22, shadowAnim);
    }

    /**
     * Keeps the shadow under its owner, one pixel (256) above the owner's floor.
     */
    final void updateShadow() {
        shadow.posX = posX;
        shadow.groundY = shadow.posY = groundY - 256;
    }

    /**
     * Code of the tile in the facing through GameWorld.adjacentTile; tileCodeAhead below uses
     * GameWorld.neighborTile instead.
     */
    final int tileCodeNext() {
        int next;
        return GameWorld.tileAt((next = GameWorld.adjacentTile(tileX, tileY, direction)) >> 16, next & 0xffff);
    }

    final int tileCodeAhead() {
        int ahead;
        return GameWorld.tileAt((ahead = GameWorld.neighborTile(tileX, tileY, direction)) >> 16, ahead & 0xffff);
    }

    final int tileCodeTwoAhead() {
        int ahead;
        int further;
        return GameWorld.tileAt((further = GameWorld.neighborTile((ahead = GameWorld.neighborTile(tileX, tileY, direction)) >> 16,
                ahead & 0xffff, direction)) >> 16, further & 0xffff);
    }

    /**
     * toPixel returns (x << 16) + y in pixels; both halves become fixed point and posY is left to
     * the caller.
     */
    final void placeOnTile(int row, int col) {
        int pixel = GameWorld.toPixel(row, col);
        posX = pixel >> 16 << 8;
        groundY = (pixel & 0xffff) << 8;
    }

    /**
     * Turns around, tests the tile that way and turns back; speed stops when that side is blocked.
     * Hurt and stun states call it each tick.
     */
    final void stopIfBlockedBehind() {
        direction = (byte) (15 - direction);
        if (blockedAhead()) {
            speedY = 0;
            speedX = 0;
        }
        direction = (byte) (15 - direction);
    }

    /**
     * Converts the floor position (posX, groundY) in pixels into the tile pair.
     */
    final void updateTile() {
        int tile = GameWorld.toTile(posX >> 8, groundY >> 8);
        tileX = tile >> 16;
        tileY = tile & 0xffff;
    }

    /**
     * When nothing is marked on this tile, checks the four diagonal facings and pulls onto itself
     * any type 11 block there with nothing linked above it. direction ends at 9 after the loop.
     */
    final void pullBlocks() {
        if ((GameWorld.tileAt(tileX, tileY) & 0x80) == 0) {
            direction = 9;
            for (int turn = 0; turn < 4; turn++) {
                // Rotates the four-bit facing one bit right, 9 to 12 to 6 to 3 to 9, so starting
                // from 9 the loop checks 12, 6, 3 and 9.
                direction = (byte) ((direction << 4) + direction >> 1 & 0xf);
                int ahead;
                Sprite block;
                if (((ahead = tileCodeAhead()) & 0x80) != 0 && (block = GameWorld.getSprite(ahead >> 8)) != null
                        && block.type == 11 && block.linked == null) {
                    block.moveTo(this);
                    block.groundY = block.posY;
                }
            }
            return;
        }
    }

    /**
     * Random tile around the player: distance moves row and column together, spread moves them in
     * opposite directions, and the quadrant picks the signs. Example: player at (40, 40), distance
     * 20, spread 5, quadrant 0 gives (25, 15).
     */
    final int randomTileNearPlayer(int minDistance, int maxDistance, int minSpread, int maxSpread) {
        int distanceOffset = random(minDistance, maxDistance);
        int spreadOffset = random(minSpread, maxSpread);
        int quadrant;
        int row;
        int col;
        if ((quadrant = random(0, 3)) == 0) {
            int baseRow = player.tileX - distanceOffset;
            int baseCol = player.tileY - distanceOffset;
            row = baseRow + spreadOffset;
            col = baseCol - spreadOffset;
        } else if (quadrant == 1) {
            int baseRow = player.tileX + distanceOffset;
            int baseCol = player.tileY - distanceOffset;
            row = baseRow + spreadOffset;
            col = baseCol + spreadOffset;
        } else if (quadrant == 2) {
            int baseRow = player.tileX - distanceOffset;
            int baseCol = player.tileY + distanceOffset;
            row = baseRow - spreadOffset;
            col = baseCol - spreadOffset;
        } else {
            int baseRow = player.tileX + distanceOffset;
            int baseCol = player.tileY + distanceOffset;
            row = baseRow - spreadOffset;
            col = baseCol + spreadOffset;
        }
        return (row << 16) + (col & 0xffff);
    }

    final boolean switchTo(int heroType) {
        // Switching is refused while the player stands on tile code 23.
        if (GameWorld.tileAt(player.tileX, player.tileY) == 23) {
            return false;
        }
        if (heroType == player.type) {
            return true;
        }
        Sprite hero;
        if ((hero = findByType(heroType)) == null) {
            return false;
        }
        // Keys are cleared so the held switch key is not read again by the new hero.
        GameScreen.clearKeys();
        // The outgoing hero is parked: type 0 in state 26, the others on a standing animation with
        // param 10 cleared so they ignore input.
        if (player.type == 0) {
            player.setState(26);
        } else if (player.type == 1) {
            player.setAnim(0 + player.mode, true);
            player.setParam(10, false);
        } else {
            player.setAnim(0, true);
            player.setParam(10, false);
        }
        player = hero;
        GameWorld.setFocus(player);
        GameScreen.needsRedraw = true;
        if (hero.type == 0) {
            // A type 0 hero resumes its previous state, except that state 5, or param 11 with
            // nothing linked, falls back to state 0.
            if (player.prevState == 5 || player.isParamSet(11) && player.linked == null) {
                player.prevState = 0;
            }
            player.setState(player.prevState);
        } else {
            player.setParam(10, true);
        }
        // Any hint on screen is dropped.
        GameScreen.hintShown = false;
        GameScreen.hintTimer = 0;
        GameScreen.hintText = null;
        return true;
    }

    /**
     * Hurts the player inside a square of params[0] tiles when within 18 pixels (4608) of height,
     * and steps through its animation pairs: 0 and 2 patrol the path, 4 and 6 wait params[1]
     * ticks, and 8 returns to the pair saved in mode after 8 ticks.
     */
    final void updateChaser() {
        if (Math.abs(posY - player.posY) < 4608 && inRange(player, -params[0], params[0], -params[0], params[0])) {
            hurtPlayer(true);
        }
        updateTile();
        // It only marks its tile while on the floor.
        onMap = posY >= groundY;
        switch (anim & 0xfe) {
            case 0:
            case 2:
                if (atTarget(1)) {
                    followPath(2, anim & 0xfe);
                    return;
                }
                break;
            case 4:
                if (animTicks == params[1]) {
                    setAnim(8, true);
                    mode = 6;
                    return;
                }
                break;
            case 6:
                if (animTicks == params[1]) {
                    posY = groundY;
                    setAnim(10, true);
                    return;
                }
                break;
            case 8:
                if (animTicks > 8) {
                    setAnim(mode, true);
                }
                break;
            default:
                break;
        }
    }

    final void updateLift() {
        updateTile();
        // Drops the rider link once the rider no longer points back.
        if (linked != null && linked.linked != this) {
            linked = null;
        }
        int motion;
        // The player boards by being airborne (state 13) inside the box -6..6 by 1..6 from the
        // lift and no lower than it. Pair 2 lifts only take type 0, which rides in state 9 with
        // param 13; other lifts use state 16.
        if ((motion = anim & 0xfe) != 6 && player.inRange(this, -6, 6, 1, 6) && height() <= player.height() && linked == null
                && player.state == 13) {
            if (motion == 2 && player.type != 0) {
                return;
            }
            linked = player;
            player.linked = this;
            if (motion != 2) {
                player.setState(16);
            } else {
                player.setParam(13, true);
                player.setState(9);
            }
        }
        switch (motion) {
            case 0:
                if (animTicks > 20) {
                    followPath(0, 4);
                    return;
                }
                break;
            case 2:
                if (player.state == 1) {
                    speedY = 0;
                    this.speedX = 0;
                }
                // A sliding lift (pair 2) stops when the player is hurt, and on any non-zero tile
                // code ahead it also snaps to the origin of its cell.
                if (tileCodeAhead() != 0) {
                    speedY = 0;
                    this.speedX = 0;
                    int origin = GameWorld.cellOrigin(tileX, tileY);
                    tileX = origin >> 16;
                    tileY = origin & 0xffff;
                    placeOnTile(tileX, tileY);
                    return;
                }
                break;
            case 4:
                if (atTarget(0)) {
                    setAnim(0, true);
                    return;
                }
                break;
            case 6:
                // Pairs 6, 8, 10 and 12 loop: wait 50 ticks, wait for a rider, then two phases of
                // 20 ticks.
                if (animTicks > 50) {
                    setAnim(8, true);
                }
                break;
            case 8:
                if (linked != null) {
                    setAnim(10, true);
                    return;
                }
                break;
            case 10:
                if (animTicks > 20) {
                    setAnim(12, true);
                    return;
                }
                break;
            case 12:
                if (animTicks > 20) {
                    setAnim(6, true);
                    // A rider still in state 16 at the end sets savedHealth to -1 and asks
                    // GameScreen for state 16; animTicks is pushed ahead by 50.
                    if (linked != null && linked.state == 16) {
                        savedHealth = -1;
                        animTicks += 50;
                        GameScreen.instance.setState(16);
                    }
                    linked = null;
                    return;
                }
                break;
            default:
                break;
        }
    }

    final void enterSpinnerState() {
        switch (state) {
            case 0:
                // Hit: turns to face the attacker, keeps that facing in params[3] for state 3 and
                // targets its current tile.
                direction = (byte) (15 - attacker.direction);
                targetX = tileX;
                targetY = tileY;
                params[3] = direction;
                setAnim(6, true);
                GameScreen.playSound(11, 1);
                return;
            case 1:
                // State 1 keeps the travel facing in params[2] for state 2.
                params[2] = direction;
                direction = 6;
                setAnim(0, true);
                return;
            case 2:
                direction = params[2];
                setAnim(2, false);
                // Entering state 2 builds the tail anew.
                spawnTail();
                break;
            case 3:
                direction = params[3];
                setAnim(4, false);
                return;
            default:
                break;
        }
    }

    final void updateSpinner() {
        updateTile();
        // Protection is reset to 10 each tick, so attackNearby can only strike it in state 1,
        // where it is zeroed.
        hurtTimer = 10;
        switch (state) {
            case 0:
                stopIfBlockedBehind();
                if (stateTicks > 10) {
                    if (health <= 0) {
                        spawnChild(14, 0);
                        remove(true);
                        return;
                    }
                    setState(3);
                    return;
                }
                break;
            case 1:
                hurtTimer = 0;
                if (stateTicks >= 100) {
                    setState(2);
                    return;
                }
                break;
            case 2:
                {
                    hurtPlayer(false);
                    // Every 15 ticks params[1] advances through 0 to 7: steps other than 3 and 7
                    // rotate the facing one bit, and steps 4 to 6 also reverse it.
                    mode++;
                    if (mode == 15) {
                        mode = 0;
                        int step = params[1];
                        if (++step == 8) {
                            step = 0;
                        }
                        if (step % 4 != 3) {
                            direction = (byte) ((direction << 4) + direction >> 1 & 0xf);
                        }
                        if (step > 3 && step != 7) {
                            direction = (byte) (15 - direction);
                        }
                        setAnim(2, true);
                        params[1] = (byte) step;
                    }
                    break;
                }
            case 3:
                if (atTarget(1)) {
                    setState(2);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds four type 36 segments behind the spinner, each 6 pixels (1536) beyond the previous
     * along that one's facing; only the last (anim 2) marks the map. Each keeps the spinner id,
     * and its trail is filled with its own position so it starts still.
     */
    final void spawnTail() {
        Sprite previous = this;
        for (int index = 0; index < 4; index++) {
            Sprite segment;
            if (index == 3) {
                (segment = previous.spawnChild(36, 2)).onMap = true;
            } else {
                (segment = previous.spawnChild(36, 0)).onMap = false;
            }
            segment.linked = previous;
            segment.params[0] = (byte) id;
            if ((previous.direction & 8) != 0) {
                segment.groundY += 1536;
            } else {
                segment.groundY -= 1536;
            }
            if ((previous.direction & 1) != 0) {
                segment.posX += 1536;
            } else {
                segment.posX -= 1536;
            }
            segment.recordTrail(segment);
            segment.recordTrail(segment);
            segment.recordTrail(segment);
            // 40 ticks of protection before segments can be struck.
            segment.hurtTimer = 40;
            previous = segment;
        }
    }

    /**
     * Follows the sprite ahead three ticks late: takes the oldest stored position from
     * params[1..4], then records the leader's current one. It vanishes once the spinner id in
     * params[0] is cleared.
     */
    final void updateTailSegment() {
        updateTile();
        hurtPlayer(false);
        if (GameWorld.isCleared(params[0])) {
            remove(true);
            return;
        }
        posX = ((params[1] & 0xff) << 8) + (params[2] & 0xff);
        posX <<= 8;
        groundY = ((params[3] & 0xff) << 8) + (params[4] & 0xff);
        groundY <<= 8;
        posY = groundY - 0;
        recordTrail(linked);
    }

    // Shifts the stored positions by one and appends the leader's current position.
    final void recordTrail(Sprite leader) {
        System.arraycopy(params, 5, params, 1, 8);
        // Each entry is a 16-bit pixel split into two bytes. Example: posX 0x12345 is pixel 0x123,
        // stored as 0x01 and 0x23; updateTailSegment rebuilds 0x123 and shifts it back to 0x12300.
        params[9] = (byte) (leader.posX >> 16);
        params[10] = (byte) ((leader.posX & 0xff00) >> 8);
        params[11] = (byte) (leader.groundY >> 16);
        params[12] = (byte) ((leader.groundY & 0xff00) >> 8);
    }

    final void enterBlockState() {
        // onMap is cleared on every entry and set again only in state 0 for a block at the bottom
        // of a stack (mode 0).
        onMap = false;
        switch (state) {
            case 0:
                setAnim(0 + params[0], false);
                onMap = mode <= 0;
                return;
            case 1:
                // Lifted: faces the carrier and frees the block it was stacked on, whose id is in
                // params[1].
                direction = linked.direction;
                setAnim(6 + params[0], false);
                if (isParamSet(1)) {
                    GameWorld.getSprite(params[1]).linked = null;
                    params[1] = -1;
                    return;
                }
                break;
            case 2:
                // Carried: 40 pixels (10240) above the carrier with its floor one pixel below the
                // carrier's.
                moveTo(linked);
                groundY += 256;
                posY -= 10240;
                setAnim(0 + params[0], false);
                return;
            case 4:
                {
                    int destination;
                    // Put down: on the carrier's own tile when param 1 was set because the carrier
                    // was hurt, otherwise on the slope-corrected tile ahead of it.
                    if (isParamSet(1)) {
                        destination = (linked.tileX << 16) + linked.tileY;
                        params[1] = -1;
                    } else {
                        destination = linked.nextTileOnSlope();
                    }
                    int row = destination >> 16;
                    int col = destination & 0xffff;
                    placeOnTile(row, col);
                    // Falls from 40 pixels above the current climb height; targetY is where the
                    // fall ends.
                    posY = groundY - climbLevel * 3072 - 10240;
                    targetY = groundY;
                    mode = 0;
                    Sprite below;
                    // Landing on a block stacks it: mode is one more than the top's, the landing
                    // point rises 12 pixels per level, the top links to this block and params[1]
                    // records the top's id.
                    if ((below = spriteFromCode(GameWorld.tileAt(row, col))) != null && below.type == 11) {
                        Sprite top = topOfStack(below);
                        mode = top.mode + 1;
                        targetY -= mode * 12 << 8;
                        groundY = top.groundY + 128;
                        top.linked = this;
                        params[1] = (byte) top.id;
                    }
                    direction = linked.direction;
                    linked = null;
                    setAnim(12 + params[0], false);
                    break;
                }
            default:
                break;
        }
    }

    final void updateBlock() {
        updateTile();
        switch (state) {
            case 0:
                if (linked == null) {
                    // A free block catches a falling type 0 hero in its own cell lower than 12
                    // pixels and makes it stand on top (state 23).
                    if (player.type == 0 && player.jumpSpeed > 0 && player.height() < 12
                            && GameWorld.cellOrigin(tileX, tileY) == GameWorld.cellOrigin(player.tileX, player.tileY)) {
                        player.linked = this;
                        player.setState(23);
                        return;
                    }
                    break;
                }
                if (linked.type == 0) {
                    if (linked.state == 6) {
                        setState(1);
                        return;
                    }
                    // A type 0 hero that set param 14 through tryMountBlock and is no longer
                    // rising is made to stand on this block.
                    if (linked.isParamSet(14) && linked.jumpSpeed >= 0) {
                        linked.linked = this;
                        GameWorld.clearCell(linked.tileX, linked.tileY);
                        setParam(14, false);
                        linked.setState(23);
                        linked = null;
                        return;
                    }
                }
                break;
            case 1:
                // The carrier leaving states 6 and 8 puts it down; when the lift animation ends it
                // is carried.
                if (linked.state != 6 && linked.state != 8) {
                    setState(4);
                    return;
                }
                if (animDone) {
                    setState(2);
                    return;
                }
                break;
            case 2:
                moveTo(linked);
                groundY += 256;
                posY -= 10240;
                // The carrier entering state 7 or being hurt (state 1) drops it; param 1 records
                // the hurt case.
                if (linked.state != 7 && linked.state != 1) {
                    break;
                }
                if (linked.state == 1) {
                    setParam(1, true);
                }
                setState(4);
                return;
            case 4:
                // Falls under its own physics until it reaches targetY, then rests.
                if (posY >= targetY) {
                    posY = targetY;
                    setState(0);
                }
                break;
            default:
                break;
        }
    }

    final void updateChest() {
        // After the opening animation the chest stays in state 1.
        if (state == 2 && animDone) {
            setState(1);
        }
    }

    final void enterChestState() {
        switch (state) {
            case 0:
                setAnim(2, true);
                cullMode = 1;
                break;
            case 1:
                activated = true;
                setAnim(4, false);
                return;
            case 2:
                // Opening: the content from params[0] appears 40 pixels above the player, the
                // player collects it in state 14, and the flag makes spawn start the chest open.
                pickup = player.spawnChild(30, params[0]);
                pickup.groundY += 256;
                pickup.posY -= 10240;
                setAnim(0, true);
                player.setState(14);
                world.setFlag(id, -1);
                // Contents other than 0, 1 and 6 redraw the screen here.
                if (params[0] != 1 && params[0] != 0 && params[0] != 6) {
                    GameScreen.needsRedraw = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    final void enterDoorState() {
        onMap = true;
        cullMode = 1;
        switch (state) {
            case -1:
                // State -1 shows anim 30 or 28 by param 5 and leaves the map with culling off.
                // Doors with params[0] below 3 set their flag, others are removed when params[1]
                // is 0; params[4], when set, names a flag set to params[1] - 1.
                if (isParamSet(5)) {
                    setAnim(30, true);
                } else {
                    setAnim(28, true);
                }
                activated = true;
                onMap = false;
                if (params[0] < 3) {
                    world.setFlag(id, -1);
                } else if (params[1] == 0) {
                    remove(true);
                }
                if (params[4] != -1) {
                    world.setFlag(params[4], params[1] - 1);
                }
                cullMode = 0;
                break;
            case 3:
                // State 3 shows the kind's base animation; updateGate returns doors to it when its
                // conditions fail.
                setAnim((params[6] << 1) + 0, true);
                return;
            case 5:
                // Animation 14 plus kind; updateDoor turns this into state -1 after 6 ticks.
                setAnim(14 + (params[6] << 1), true);
                cullMode = 0;
                return;
            default:
                break;
        }
    }

    final void updateDoor() {
        if (state == -1) {
            // A door in state -1 with a level number in params[1] sends the player on within 4
            // tiles, using params[1] to params[3].
            if (params[1] > 0 && inRange(player, -4, 4, -4, 4)) {
                exitLevel(1, 2, 3);
                return;
            }
        } else if (state == 5) {
            if (animTicks > 6) {
                setState(-1);
                return;
            }
        } else if (params[6] == 6) {
            hurtPlayer(false);
        }
    }

    final void updateTrigger() {
        // Acts when the player is inside the box in params[1..4], on the floor and not on a rope.
        // params[0] of -1 saves, -2 to -4 switch to hero types 1, 0 and 2, and any other value
        // loads that scene.
        if (playerInParamArea(1) && player.posY >= player.groundY && player.state != 24) {
            if (params[0] == -1) {
                if (player.health > 0) {
                    // The saved health is that of the type 0 hero even when another hero has
                    // control.
                    savedHealth = findByType(0).health;
                    world.setFlag(id, -1);
                    world.saveState();
                    remove(true);
                    return;
                }
            } else if (params[0] == -2) {
                if (switchTo(1)) {
                    world.setFlag(id, -1);
                    remove(true);
                    return;
                }
            } else if (params[0] == -3) {
                if (switchTo(0)) {
                    world.setFlag(id, -1);
                    remove(true);
                    return;
                }
            } else if (params[0] == -4) {
                if (switchTo(2)) {
                    world.setFlag(id, -1);
                    remove(true);
                    return;
                }
            } else {
                // attributes[0] clears GameWorld.pendingActor; otherwise only type 0 can use the
                // trigger, which becomes pendingActor. The player's target is set to the trigger's
                // position before the scene loads.
                if (attributes[0]) {
                    GameWorld.pendingActor = null;
                } else {
                    if (player.type != 0) {
                        return;
                    }
                    GameWorld.pendingActor = this;
                }
                player.targetX = posX;
                player.targetY = posY;
                world.setFlag(id, -1);
                GameWorld.clearCell(player.tileX, player.tileY);
                world.loadScene(params[0]);
                // When the scene load left GameWorld.levelChanged false, GameScreen goes to state
                // 16 with attributes[0] and to state 9 otherwise.
                if (!GameWorld.levelChanged) {
                    if (attributes[0]) {
                        GameScreen.instance.setState(16);
                        return;
                    }
                    GameScreen.instance.setState(9);
                }
            }
        }
    }

    /**
     * Control for type 2. Key 0x2000 gives control back to type 0 from the idle state; state 0
     * walks, shoots and starts jumps, 13 is the jump, 16 rides a lift.
     */
    final void updateThirdHero() {
        if ((GameScreen.keysHeld & 0x2000) != 0 && player == this && !GameScreen.cameraMoving && state == 0 && switchTo(0)) {
            return;
        }
        lastDirection = direction;
        updateTile();
        switch (state) {
            case 0:
                posY = groundY;
                // Without param 10 this hero is not under control and only stands.
                if (isParamSet(10)) {
                    if (GameWorld.tileAt(tileX, tileY) == 23) {
                        savedHealth = -1;
                        setAnim(24, true);
                        GameScreen.instance.setState(16);
                        return;
                    }
                    if (handleDirectionInput(2)) {
                        if (0 == speedX && !blockedAhead()) {
                            applyMotion();
                        }
                    } else if ((GameScreen.keysHeld & 0x100) != 0) {
                        setState(3);
                    } else if ((GameScreen.keysHeld & 0x10) != 0) {
                        setState(13);
                    } else {
                        setAnim(0, false);
                    }
                    int next = tileCodeNext();
                    // A marked tile ahead stops walking; a lift at pair 8 or above is boarded.
                    Sprite occupant = spriteFromCode(next);
                    setParam(12, false);
                    if (occupant != null) {
                        speedX = 0;
                        speedY = 0;
                        if (occupant.type == 18 && (occupant.anim & 0xfe) >= 8) {
                            linked = occupant;
                            occupant.linked = this;
                            setState(16);
                            return;
                        }
                        break;
                    }
                    // Codes 1 to 8 start stepping down (state 4) with facing bit 2 and stop it
                    // with bit 8; codes 9 to 20 are walked on; code 0 and codes from 21 try
                    // trySlope before stopping.
                    if (next != 0 && next < 21) {
                        if (next < 9 && (direction & 2) != 0) {
                            setState(4);
                            return;
                        }
                        if (next < 9 && (direction & 2) == 0) {
                            speedY = 0;
                            speedX = 0;
                            return;
                        }
                        break;
                    }
                    if (trySlope(next, 6, 4, 12)) {
                        return;
                    }
                    speedY = 0;
                    speedX = 0;
                    return;
                }
                break;
            case 1:
                stopIfBlockedBehind();
                if (this.health <= 0) {
                    GameScreen.instance.setState(16);
                    return;
                }
                if (animDone) {
                    setState(0);
                }
                break;
            case 3:
                // The arrow spawns on tick 5, one pixel toward the facing's row side, linked to
                // the shooter, which updateArrow does not count as a strike.
                if (animTicks == 5) {
                    Sprite arrow;
                    (arrow = spawnChild(32, 0)).linked = this;
                    if ((direction & 2) != 0) {
                        arrow.groundY += 256;
                    } else {
                        arrow.groundY -= 256;
                    }
                    GameScreen.playSound(10, 1);
                }
                if (animDone) {
                    setState(prevState);
                    return;
                }
                break;
            case 4:
                {
                    // Stepping down stops on tile code 0 and lands when posY reaches groundY.
                    if (tileCodeNext() == 0) {
                        speedX = 0;
                        speedY = 0;
                    }
                    if (posY >= groundY) {
                        setState(0);
                        return;
                    }
                    break;
                }
            case 13:
                // Jump phases by animation pair: 8 take-off, 10 or 12 in the air, 16 landing.
                switch (anim & 0xfe) {
                    case 8:
                        if (animDone) {
                            if (mode == 0) {
                                setAnim(10, false);
                            } else {
                                setAnim(12, false);
                            }
                            linked = null;
                            int next;
                            // At take-off the jump loses its speed on codes 24 and up (mark bit
                            // ignored), on code 0 or 21, and on codes 1 to 8 with facing bit 8;
                            // with bit 2 it moves onto the slope-shifted tile instead.
                            if (((next = tileCodeNext()) & 0x7f) >= 24) {
                                speedY = 0;
                                speedX = 0;
                            }
                            if (next < 9 && next > 0 && (direction & 2) == 0) {
                                speedX = 0;
                                speedY = 0;
                            } else if (next < 9 && next > 0 && (direction & 2) != 0) {
                                int landing = nextTileOnSlope();
                                placeOnTile(landing >> 16, landing & 0xffff);
                            } else if ((next & 0x7f) == 0 || (next & 0x7f) == 21) {
                                speedX = 0;
                                speedY = 0;
                            }
                            Sprite occupant;
                            if ((occupant = spriteFromCode(next)) != null) {
                                if (occupant.type == 11) {
                                    occupant = topOfStack(occupant);
                                    // A block stack lower than the jump height does not stop it.
                                    if (height() > (occupant.mode + 1) * 12) {
                                        break;
                                    }
                                }
                                if (occupant.type != 18) {
                                    speedY = 0;
                                    speedX = 0;
                                }
                            }
                        }
                        break;
                    case 10:
                    case 12:
                        {
                            // With inventory[2] bit 1 a second press in the air restarts the jump
                            // once; mode 1 stops a third until landing.
                            if ((GameScreen.keysPressed & 0x10) != 0 && mode == 0 && (inventory[2] & 1) != 0) {
                                mode = 1;
                                setState(13);
                                break;
                            }
                            int next;
                            if ((next = tileCodeNext()) < 9 && next > 0 && (direction & 2) == 0) {
                                int landing;
                                int landingCode;
                                if (GameWorld.isWalkable(landingCode = GameWorld.tileAt((landing = nextTileOnSlope()) >> 16, landing & 0xffff))
                                        && (landingCode & 0x80) == 0) {
                                    // A slope ahead is cleared only when height exceeds 12 pixels
                                    // per unit of its code, then the jump is pushed 4 pixels
                                    // across and 2 along per tick and placed on the far tile.
                                    // Example: code 2 needs more than 24 pixels.
                                    if (height() > next * 12) {
                                        if (direction == 9) {
                                            speedX = -1024;
                                            speedY = -512;
                                        } else if (direction == 12) {
                                            speedX = 1024;
                                            speedY = -512;
                                        } else if (direction == 6) {
                                            speedX = 1024;
                                            speedY = 512;
                                        } else if (direction == 3) {
                                            speedX = -1024;
                                            speedY = 512;
                                        }
                                        int slopeTarget = nextTileOnSlope();
                                        placeOnTile(slopeTarget >> 16, slopeTarget & 0xffff);
                                        onSlope = true;
                                    } else {
                                        speedX = 0;
                                        speedY = 0;
                                    }
                                } else {
                                    speedX = 0;
                                    speedY = 0;
                                }
                            } else if (next < 9 && next > 0 && (direction & 2) != 0) {
                                int landing = nextTileOnSlope();
                                placeOnTile(landing >> 16, landing & 0xffff);
                            } else if ((next & 0x7f) != 0 && (next & 0x7f) != 21) {
                                if ((next & 0x7f) >= 24) {
                                    speedY = 0;
                                    speedX = 0;
                                }
                            } else {
                                speedX = 0;
                                speedY = 0;
                            }
                            int ahead;
                            int rise;
                            if (GameWorld.isSlope(ahead = tileCodeAhead())) {
                                rise = GameWorld.slopeHeight(ahead);
                                if ((direction & 8) != 0) {
                                    rise = -rise;
                                }
                            } else {
                                rise = 0;
                            }
                            // The mark ahead is read at the slope-shifted column, then tileY is
                            // put back.
                            tileY += rise * 6;
                            Sprite occupant = spriteFromCode(tileCodeAhead());
                            tileY -= rise * 6;
                            if (occupant != null) {
                                speedY = 0;
                                speedX = 0;
                                if (occupant.type == 18 && (occupant.anim & 0xfe) != 2 && (occupant.anim & 0xfe) != 6
                                        && occupant.height() <= height() && occupant.linked == null) {
                                    occupant.linked = this;
                                    linked = occupant;
                                    setState(16);
                                }
                            }
                            // After a slope hop the jump waits until it is falling before landing.
                            if (onSlope) {
                                if (jumpSpeed > 0 && posY >= groundY) {
                                    setAnim(16, false);
                                }
                                break;
                            }
                            if (posY >= groundY) {
                                setAnim(16, false);
                            }
                            break;
                        }
                    case 16:
                        mode = 0;
                        setState(0);
                        break;
                    default:
                        break;
                }
                return;
            case 16:
                {
                    // Riding a lift, off the map; animation pair 18 shoots once it finishes.
                    onMap = false;
                    mode = 0;
                    if ((anim & 0xfe) == 18) {
                        if (animDone) {
                            Sprite arrow;
                            (arrow = spawnChild(32, 0)).linked = this;
                            if ((direction & 2) != 0) {
                                arrow.groundY += 256;
                            } else {
                                arrow.groundY -= 256;
                            }
                            setAnim(0, true);
                            GameScreen.playSound(10, 1);
                            return;
                        }
                        break;
                    }
                    // On moving lifts (pair below 8) input only turns the hero with animation 0;
                    // on resting lifts it walks with animation 2. Without direction input, the
                    // jump key leaves, the action key shoots, and otherwise the hero stands.
                    if (((linked.anim & 0xfe) >= 8 || !handleDirectionInput(0)) && ((linked.anim & 0xfe) < 8 || !handleDirectionInput(2))) {
                        if ((GameScreen.keysPressed & 0x10) != 0) {
                            placeOnTile(tileX, tileY);
                            linked.linked = null;
                            setState(13);
                            return;
                        }
                        if ((GameScreen.keysHeld & 0x100) != 0) {
                            setAnim(18, true);
                            return;
                        }
                        setAnim(0, false);
                    }
                    // Looks one tick ahead: the tile of the next position and the code beyond it
                    // in the facing decide whether walking continues.
                    targetX = posX + speedX;
                    targetY = posY + speedY;
                    int tile;
                    int beyond;
                    int code = GameWorld.tileAt((beyond = GameWorld.adjacentTile((tile = GameWorld.toTile(targetX >> 8, targetY >> 8)) >> 16,
                            tile & 0xffff, direction)) >> 16, beyond & 0xffff);
                    Sprite occupant = spriteFromCode(code);
                    if (code >= 9 && code != 23) {
                        tileX = tile >> 16;
                        tileY = tile & 0xffff;
                        // Still inside the lift's cell, so riding continues.
                        if (GameWorld.cellOrigin(tileX, tileY) == GameWorld.cellOrigin(linked.tileX, linked.tileY)) {
                            return;
                        }
                        if (occupant != null) {
                            if (occupant.type == 18 && (occupant.anim & 0xfe) >= 8) {
                                linked.linked = null;
                                linked = occupant;
                                occupant.linked = this;
                                return;
                            }
                            speedY = 0;
                            speedX = 0;
                            return;
                        }
                        // Walking off: placed on the tile next to the lift in the facing, then
                        // unlinked.
                        if (speedX != 0) {
                            int exit;
                            int pixel = GameWorld.toPixel((exit = GameWorld.neighborTile(linked.tileX, linked.tileY, direction)) >> 16,
                                    exit & 0xffff);
                            posX = pixel >> 16 << 8;
                            groundY = (pixel & 0xffff) << 8;
                            linked.linked = null;
                            linked = null;
                            setState(0);
                            return;
                        }
                        break;
                    }
                    speedY = 0;
                    speedX = 0;
                    return;
                }
            default:
                break;
        }
    }

    final void enterThirdHeroState() {
        // The sprite marks the map on every state entry.
        onMap = true;
        switch (state) {
            case 0:
                updateTile();
                setAnim(0, true);
                placeOnTile(tileX, tileY);
                return;
            case 1:
                // Hurt: faces the attacker, then forgets it.
                face(attacker);
                attacker = null;
                setAnim(20, false);
                GameScreen.playSound(8, 1);
                return;
            case 3:
                setAnim(18, true);
                return;
            case 4:
                {
                    setAnim(14, false);
                    int next;
                    // Stepping down with facing bit 2 onto codes 1 to 8 moves at once to the
                    // slope-shifted tile.
                    if ((next = tileCodeNext()) > 0 && next < 9 && (direction & 2) != 0) {
                        int landing = nextTileOnSlope();
                        placeOnTile(landing >> 16, landing & 0xffff);
                        return;
                    }
                    break;
                }
            case 13:
                // A jump from a walkable tile records it in lastSafeTile.
                if (GameWorld.isWalkable(GameWorld.tileAt(tileX, tileY))) {
                    lastSafeTile = (tileX << 16) + tileY;
                }
                setAnim(8, false);
                return;
            case 16:
                // Boarding a lift copies its position.
                moveTo(linked);
                setAnim(0, false);
                return;
            case 28:
                setAnim(22, false);
                break;
            default:
                break;
        }
    }

    final void updateArrow() {
        // After striking, the arrow lingers two ticks. It strikes the first sprite other than its
        // shooter, takes a charge from a charged sprite ahead, and stops at doors of kind below 2
        // or at a slope two tiles ahead faced with bit 8.
        if (isParamSet(1)) {
            if (stateTicks == 2) {
                remove(true);
            }
            return;
        }
        updateTile();
        Sprite target;
        if ((target = attackNearby(1)) != null && target != linked) {
            setParam(1, true);
            stateTicks = 0;
        }
        Sprite ahead;
        if ((ahead = spriteFromCode(tileCodeAhead())) != null) {
            // The charge switches to animation 6 and can only be taken once.
            if ((ahead.charge & 1) != 0 && (charge & 1) == 0) {
                charge |= 1;
                setAnim(6, true);
            }
            if (ahead.type == 16 && ahead.params[6] < 2) {
                setParam(1, true);
                stateTicks = 0;
            }
        }
        if (GameWorld.isSlope(tileCodeTwoAhead()) && (direction & 8) != 0) {
            setParam(1, true);
            speedY = 0;
            speedX = 0;
            stateTicks = 0;
        }
    }

    final void updateBrute() {
        // Waits, chases the player (3), fires a spark when close (2), and on being hurt by type 0
        // spins four orbiting sparks (state 6).
        switch (state) {
            case 0:
                if (stateTicks > 10) {
                    setState(3);
                    return;
                }
                break;
            case 1:
                if (animDone) {
                    if (attacker.type == 0) {
                        setAnim(4, true);
                        // Sparks start 17.5 pixels (4480) left and right and 8.75 pixels (2240) up
                        // and down, each facing around the brute and linked back to it.
                        Sprite left = spawnChild(9, 2);
                        left.posX -= 4480;
                        left.direction = 6;
                        left.setAnim(2, true);
                        left.linked = this;
                        Sprite right = spawnChild(9, 2);
                        right.posX += 4480;
                        right.direction = 9;
                        right.setAnim(2, true);
                        right.linked = this;
                        Sprite up = spawnChild(9, 2);
                        up.posY -= 2240;
                        up.groundY = up.posY;
                        up.direction = 3;
                        up.setAnim(2, true);
                        up.linked = this;
                        Sprite down = spawnChild(9, 2);
                        down.posY += 2240;
                        down.groundY = down.posY;
                        down.direction = 12;
                        down.setAnim(2, true);
                        down.linked = this;
                        setState(6);
                    } else {
                        setState(0);
                    }
                }
                // Runs every tick of state 1, including the tick of the transition.
                stopIfBlockedBehind();
                return;
            case 2:
                if (animDone) {
                    Sprite spark;
                    (spark = spawnChild(9, 0)).linked = this;
                    // The spark starts 10 pixels across and 5 along toward the facing.
                    spark.posX += (direction & 1) != 0 ? -2560 : 2560;
                    spark.groundY += (direction & 8) != 0 ? -1280 : 1280;
                    spark.posY = spark.groundY;
                    setState(4);
                    return;
                }
                break;
            case 3:
                // Fires inside a narrow box ahead; otherwise chases tile by tile, re-aiming each
                // time its target tile is reached.
                if (inRange(player, -6, 6, -18, 18)) {
                    setState(2);
                    return;
                }
                if (blockedAhead()) {
                    setState(0);
                    return;
                }
                if (atTarget(1)) {
                    approach(1, 0, player);
                }
                break;
            case 4:
                if (stateTicks > 20) {
                    setState(5);
                    return;
                }
                break;
            case 5:
                if (animDone) {
                    setState(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    final boolean bruteHit() {
        // While spinning (pair 4) only type 29 hurts it; otherwise anything but types 29, 21 and
        // 41 does.
        if ((anim & 0xfe) == 4) {
            if (attacker.type == 29) {
                setState(1);
                return true;
            }
        } else if (attacker.type != 29 && attacker.type != 21 && attacker.type != 41) {
            setState(1);
            return true;
        }
        return false;
    }

    final void enterBruteState() {
        // posY is put on the floor at every state entry.
        posY = groundY;
        switch (state) {
            case 0:
            case 4:
                setAnim(8, true);
                return;
            case 1:
                face(attacker);
                // Death is handled on entering the hurt state and leaves a type 14 effect.
                if (health <= 0) {
                    spawnChild(14, 0);
                    remove(true);
                    return;
                }
                if (attacker.type == 0) {
                    setAnim(10, true);
                } else {
                    setAnim(6, true);
                }
                GameScreen.playSound(11, 1);
                return;
            case 2:
                face(player);
                setAnim(2, true);
                return;
            case 3:
                {
                    approach(1, 0, player);
                    // Turns back and waits (state 0) when the path toward the player is blocked.
                    if (pathBlocked()) {
                        direction = (byte) (15 - direction);
                        setState(0);
                    }
                    break;
                }
            default:
                break;
        }
    }

    final void updateSpark() {
        updateTile();
        // Anim pair 0 is a shot that cages the player on contact; other pairs orbit the brute.
        if ((anim & 0xfe) == 0) {
            if (touches(player) && player.hurtTimer <= 0) {
                // The cage gets param 2, takes the spark's owner as linked and sits on the player,
                // who enters state 28.
                Sprite cage;
                (cage = spawnChild(40, 0)).setParam(2, true);
                cage.linked = linked;
                player.posY = player.groundY;
                cage.moveTo(player);
                player.setState(28);
                remove(true);
                return;
            }
            if (animTicks > 20) {
                remove(true);
                return;
            }
            Sprite ahead;
            if ((ahead = spriteFromCode(tileCodeAhead())) != null && ahead.type == 40) {
                remove(true);
                return;
            }
        } else {
            if (animTicks > 20) {
                hurtPlayer(false);
            }
            // Every 20 ticks the orbit turns to the next facing (6, 12, 9, 3); animTicks survives
            // the restart until 80 and then starts from 0, and damage applies after tick 20.
            if (animTicks % 20 == 0) {
                if (direction == 6) {
                    direction = 12;
                } else if (direction == 12) {
                    direction = 9;
                } else if (direction == 9) {
                    direction = 3;
                } else if (direction == 3) {
                    direction = 6;
                }
                int keptTicks = 0;
                if (animTicks < 80) {
                    keptTicks = animTicks;
                }
                setAnim(2, true);
                animTicks = keptTicks;
            }
            // Vanishes and unlinks its owner when the brute leaves animation pair 4.
            if ((linked.anim & 0xfe) != 4) {
                linked.linked = null;
                remove(true);
            }
        }
    }

    final void updateCage() {
        updateTile();
        // Cage by animation pair: 0 rests, is carried (param 0) or traps (param 2); 2 is being
        // lifted; 4 falls; 6 is pushed; 10 breaks.
        switch (anim & 0xfe) {
            case 0:
                if (isParamSet(0)) {
                    onMap = false;
                    moveTo(linked);
                    groundY += 256;
                    posY -= 10240;
                    direction = linked.direction;
                    // Set down when the carrier puts it down (7) or is hurt (1): on the carrier's
                    // tile when hurt, otherwise on the tile in front.
                    if (linked.state != 7 && linked.state != 1) {
                        break;
                    }
                    if (linked.state == 1) {
                        placeOnTile(linked.tileX, linked.tileY);
                    } else {
                        int front = GameWorld.neighborTile(linked.tileX, linked.tileY, linked.direction);
                        placeOnTile(front >> 16, front & 0xffff);
                    }
                    setAnim(4, true);
                    setParam(0, false);
                    targetY = groundY;
                    return;
                }
                // A trapping cage frees the player after 30 ticks and its owner strikes the player
                // regardless of range.
                if (isParamSet(2) && animTicks > 30) {
                    setAnim(10, true);
                    player.setState(0);
                    linked.hurtPlayer(true);
                    return;
                }
                break;
            case 2:
                if (linked.state == 1) {
                    placeOnTile(linked.tileX, linked.tileY);
                    setAnim(4, true);
                    setParam(0, false);
                    targetY = groundY;
                    return;
                }
                // Lifted until it rises to targetY, then carried.
                if (posY <= targetY) {
                    posY = targetY;
                    setAnim(0, true);
                    setParam(0, true);
                }
                break;
            case 4:
                if (posY >= targetY) {
                    posY = groundY;
                    onMap = true;
                    setAnim(0, true);
                    return;
                }
                break;
            case 6:
                {
                    int ahead;
                    // A push continues for three ticks onto a tile that is not a slope, not empty,
                    // code 20 or below or 24, and unmarked or low enough; anything else stops it.
                    if (!GameWorld.isSlope(ahead = tileCodeAhead()) && ((ahead & 0x80) == 0 || height() >= 20) && animTicks <= 3 && ahead != 0
                            && (ahead <= 20 || ahead == 24)) {
                        break;
                    }
                    setAnim(0, true);
                    return;
                }
            case 10:
                if (animDone) {
                    remove(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    final void updateRock() {
        updateTile();
        onMap = true;
        // Rock by animation pair: 0 rests, 4 rests or with param 0 is carried, 6 is thrown, 8 is
        // lifted, 10 falls from above, 14 and 16 are boss projectiles.
        switch (anim & 0xfe) {
            case 0:
                for (int index = 0; index < GameWorld.activeCount; index++) {
                    Sprite other;
                    // The first touching marked sprite decides: one within 5 pixels of its floor
                    // that is not type 21 breaks the rock into a blast.
                    if ((other = GameWorld.actorPool[index]) != this && other.onMap && touches(other)) {
                        if (other.height() <= 5 && other.type != 21) {
                            spawnChild(29, 0);
                            remove(true);
                            return;
                        }
                        return;
                    }
                }
                return;
            case 4:
                if (isParamSet(0)) {
                    onMap = false;
                    moveTo(linked);
                    direction = linked.direction;
                    groundY += 256;
                    posY -= 10240;
                    if (linked.state == 1) {
                        spawnChild(29, 0);
                        remove(false);
                        return;
                    }
                }
                break;
            case 6:
                {
                    int ahead;
                    // A thrown rock bursts on a slope ahead with facing bit 8, on a marked tile
                    // while lower than 20 pixels, or on landing; param 10 keeps that blast from
                    // hurting the player.
                    if (GameWorld.isSlope(ahead = tileCodeAhead()) && (direction & 2) == 0 || (ahead & 0x80) != 0 && height() < 20
                            || posY >= groundY) {
                        spawnChild(29, 0).setParam(10, true);
                        remove(false);
                        return;
                    }
                    break;
                }
            case 8:
                if (linked.state == 1) {
                    spawnChild(29, 0);
                    remove(false);
                    return;
                }
                if (posY <= targetY) {
                    posY = targetY;
                    setAnim(4, true);
                    setParam(0, true);
                }
                break;
            case 10:
                onMap = false;
                // A falling rock only marks the map and hurts the player in its last 40 pixels;
                // param 11 keeps its landing blast from striking other sprites.
                if (height() < 40) {
                    hurtPlayer(false);
                    onMap = true;
                }
                if (posY >= groundY) {
                    spawnChild(29, 0).setParam(11, true);
                    remove(true);
                    return;
                }
                break;
            case 14:
                if (!GameWorld.isVisible(posX, posY, 0)) {
                    remove(true);
                    return;
                }
                // Pair 14 cages the player like a spark shot.
                if (touches(player) && player.hurtTimer <= 0) {
                    Sprite cage;
                    (cage = spawnChild(40, 0)).setParam(2, true);
                    cage.linked = linked;
                    player.posY = player.groundY;
                    cage.moveTo(player);
                    player.setState(28);
                    remove(true);
                    return;
                }
                break;
            case 16:
                if (!GameWorld.isVisible(posX, posY, 0)) {
                    remove(true);
                    return;
                }
                // Pair 16 takes one health directly, without hurtPlayer's state checks.
                if (touches(player) && player.hurtTimer <= 0) {
                    player.attacker = linked;
                    player.health--;
                    player.hurtTimer = 30;
                    player.setState(1);
                    GameScreen.needsRedraw = true;
                    remove(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Alternates the scroll between 27 and 37 on even and odd ticks around the rest value 32 set
     * in enterHeroState.
     */
    final void shakeScreen() {
        if (stateTicks % 2 == 0) {
            GameWorld.setScroll((byte) 27, (byte) 32);
            return;
        }
        GameWorld.setScroll((byte) 37, (byte) 32);
    }

    /**
     * Reads the tile steps away along a diagonal facing: 3 lowers both, 6 lowers row and raises
     * column, 9 the reverse, 12 raises both; any other facing returns code 30.
     */
    public final int tileDiagonal(int row, int col, int diagonal, int steps) {
        switch (diagonal) {
            case 3:
                return GameWorld.tileAt(row - steps, col - steps);
            case 6:
                return GameWorld.tileAt(row - steps, col + steps);
            case 9:
                return GameWorld.tileAt(row + steps, col - steps);
            case 12:
                return GameWorld.tileAt(row + steps, col + steps);
            default:
                return 30;
        }
    }

    public final boolean tryMountBlock(int code) {
        Sprite block;
        Sprite top;
        // Succeeds when code marks a block whose stack top's level times 12 equals the sprite's
        // height above the floor in pixels; the top then links to this sprite and param 14 lets
        // updateBlock take over.
        if ((code & 0x80) != 0 && (block = spriteFromCode(code)).type == 11 && (top = topOfStack(block)).mode * 12 == groundY - posY >> 8) {
            top.linked = this;
            setParam(14, true);
            return true;
        }
        return false;
    }

    /**
     * When the facing tile is walkable and unmarked, probes three tiles 6 away on that side for
     * something to grab.
     */
    final boolean tryGrab() {
        int ahead;
        if (!GameWorld.isWalkable(ahead = tileCodeAhead())) {
            return false;
        }
        if (0 == (ahead & 0x80)) {
            Sprite target = null;
            switch (direction) {
                case 3:
                    if ((target = spriteFromCode(GameWorld.tileAt(tileX - 6, tileY))) == null
                            && (target = spriteFromCode(GameWorld.tileAt(tileX, tileY + 6))) == null) {
                        target = spriteFromCode(GameWorld.tileAt(tileX - 6, tileY + 6));
                    }
                    break;
                case 6:
                    if ((target = spriteFromCode(GameWorld.tileAt(tileX + 6, tileY))) == null
                            && (target = spriteFromCode(GameWorld.tileAt(tileX, tileY + 6))) == null) {
                        target = spriteFromCode(GameWorld.tileAt(tileX + 6, tileY + 6));
                    }
                    break;
                case 9:
                    if ((target = spriteFromCode(GameWorld.tileAt(tileX - 6, tileY))) == null
                            && (target = spriteFromCode(GameWorld.tileAt(tileX, tileY - 6))) == null) {
                        target = spriteFromCode(GameWorld.tileAt(tileX - 6, tileY - 6));
                    }
                    break;
                case 12:
                    if ((target = spriteFromCode(GameWorld.tileAt(tileX, tileY - 6))) == null
                            && (target = spriteFromCode(GameWorld.tileAt(tileX + 6, tileY))) == null) {
                        target = spriteFromCode(GameWorld.tileAt(tileX + 6, tileY - 6));
                    }
                    break;
                default:
                    break;
            }
            if (target != null) {
                return grab(target);
            }
        }
        return false;
    }

    final boolean grab(Sprite target) {
        // Grab by target type: a block stack's top, a resting rock or a cage makes the hero lift
        // it (state 6) and become its holder; an idle chest opens; a resting pickup is collected
        // (state 14) with its flag set.
        switch (target.type) {
            case 11:
                {
                    Sprite top = topOfStack(target);
                    setState(6);
                    top.linked = this;
                    grabbed = top;
                    return true;
                }
            case 15:
                if (target.state == 0) {
                    target.setState(2);
                    return true;
                }
                break;
            case 25:
                if ((target.anim & 0xfe) == 4) {
                    setState(6);
                    target.linked = this;
                    target.setAnim(8, true);
                    // The lift goal is 40 pixels above the hero's floor.
                    target.targetY = groundY - 10240;
                    grabbed = target;
                    return true;
                }
                break;
            case 30:
                if (target.anim == 0) {
                    world.setFlag(target.id, -1);
                    pickup = target;
                    pickup.groundY += 256;
                    pickup.posY -= 10240;
                    setState(14);
                    return true;
                }
                break;
            case 40:
                if ((target.anim & 0xfe) == 0) {
                    setState(6);
                    target.linked = this;
                    target.setAnim(2, true);
                    target.targetY = groundY - 10240;
                    grabbed = target;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Slope entry for a moving sprite: codes 26 to 29 each allow two facings and check one
     * diagonal neighbour; if it passes isWalkable and is unmarked, the first animation plays for
     * 26 and 28 and the second for 27 and 29, and paramIndex is set. Other codes test tile code 0.
     */
    final boolean trySlope(int code, int firstAnim, int secondAnim, int paramIndex) {
        if (this.speedX == 0) {
            return false;
        }
        int beside = 0;
        switch (code) {
            case 26:
                if (direction != 3 && direction != 12) {
                    beside = GameWorld.tileAt(tileX - 1, tileY + 1);
                    break;
                }
                return false;
            case 27:
                if (direction != 9 && direction != 6) {
                    beside = GameWorld.tileAt(tileX - 1, tileY - 1);
                    break;
                }
                return false;
            case 28:
                if (direction != 9 && direction != 6) {
                    beside = GameWorld.tileAt(tileX + 1, tileY + 1);
                    break;
                }
                return false;
            case 29:
                if (direction != 3 && direction != 12) {
                    beside = GameWorld.tileAt(tileX + 1, tileY - 1);
                    break;
                }
                return false;
            default:
                break;
        }
        if (GameWorld.isWalkable(beside) && null == spriteFromCode(beside)) {
            if (code == 26 || code == 28) {
                setAnim(firstAnim, false);
                setParam(paramIndex, true);
                return true;
            }
            if (code == 27 || code == 29) {
                setAnim(secondAnim, false);
                setParam(paramIndex, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Control for type 0: input, walking, attacks, carrying, jumps, lifts, blocks and ropes. Many
     * states only change here through setState, whose entry handler is enterHeroState.
     */
    final void updateHero() {
        if ((GameScreen.keysHeld & 0x100) != 0) {
            attackHoldTicks++;
        } else {
            attackHoldTicks = 0;
        }
        // Key 0x2000 tries type 2 first, then type 1.
        if ((GameScreen.keysHeld & 0x2000) != 0 && (state == 0 || state == 27)) {
            if (switchTo(2)) {
                return;
            }
            if (switchTo(1)) {
                return;
            }
        }
        if (lastDirection == direction) {
            sameDirectionTicks++;
        } else {
            sameDirectionTicks = 0;
        }
        lastDirection = direction;
        updateTile();
        switch (state) {
            case 0:
                {
                    // Standing on tile code 23 ends in GameScreen state 16 with savedHealth -1.
                    if (GameWorld.tileAt(tileX, tileY) == 23) {
                        savedHealth = -1;
                        setAnim(56, true);
                        GameScreen.instance.setState(16);
                        return;
                    }
                    posY = groundY;
                    if (handleDirectionInput(4)) {
                        if (0 == this.speedX && !blockedAhead()) {
                            applyMotion();
                        }
                    } else if ((GameScreen.keysHeld & 0x100) != 0) {
                        setAnim(0, false);
                        if (tryCombo()) {
                            comboCount++;
                            return;
                        }
                        if (tryGrab()) {
                            return;
                        }
                        if (!comboActive) {
                            setState(12);
                        }
                    } else {
                        if ((GameScreen.keysPressed & 0x10) != 0) {
                            setState(13);
                            return;
                        }
                        if ((GameScreen.keysPressed & 0x20) != 0) {
                            cycleItem(true);
                            return;
                        }
                        if ((GameScreen.keysPressed & 0x80) != 0) {
                            cycleItem(false);
                            return;
                        }
                        if ((GameScreen.keysPressed & 0x40) != 0) {
                            // Potion: heals 6 up to maxHealth; the last one clears bit 0x20 and
                            // falls back to item 2 when owned. Example: health 10 with maxHealth
                            // 12 becomes 12.
                            if (selectedItem == 5) {
                                this.health += 6;
                                if (this.health > maxHealth) {
                                    this.health = maxHealth;
                                }
                                potionCount--;
                                if (potionCount == 0) {
                                    inventory[0] &= ~0x20;
                                    if ((inventory[0] & 4) != 0) {
                                        selectedItem = 2;
                                    } else {
                                        selectedItem = -1;
                                    }
                                }
                                GameScreen.needsRedraw = true;
                                return;
                            }
                            // Other items spawn their object and play the use state 5.
                            if (useItem()) {
                                setState(5);
                                return;
                            }
                        } else {
                            setAnim(0, false);
                        }
                    }
                    int next = tileCodeNext();
                    setParam(12, false);
                    if ((next & 0x80) == 0) {
                        // A move is allowed onto a non-zero code below 23, except 21 without
                        // inventory bit 2, with codes 1 to 8 only when facing bit 2; those start
                        // stepping down while moving.
                        if (next != 0 && (next >= 9 || (direction & 2) != 0) && next < 23 && ((inventory[0] & 2) != 0 || next != 21)) {
                            if (next < 9 && (direction & 2) != 0 && this.speedX != 0) {
                                setState(4);
                            }
                        } else {
                            if (trySlope(next, 8, 6, 12)) {
                                return;
                            }
                            speedY = 0;
                            this.speedX = 0;
                        }
                        int ahead;
                        // Holding exactly the action key against a marked tile grabs it.
                        if (GameScreen.keysHeld == 256 && ((ahead = tileCodeAhead()) & 0x80) != 0) {
                            grab(GameWorld.getSprite(ahead >> 8));
                            return;
                        }
                        break;
                    }
                    Sprite occupant = GameWorld.getSprite(next >> 8);
                    this.speedX = 0;
                    speedY = 0;
                    // A marked tile stops walking; pair 2 lifts are ridden in state 9, resting
                    // lifts at floor level in state 16.
                    if (occupant.type == 18) {
                        if ((occupant.anim & 0xfe) == 2) {
                            setParam(13, true);
                            setState(9);
                            this.linked = occupant;
                            occupant.linked = this;
                            return;
                        }
                        if ((occupant.anim & 0xfe) >= 8 && occupant.height() == 0) {
                            this.linked = occupant;
                            occupant.linked = this;
                            setState(16);
                            return;
                        }
                        break;
                    }
                    if (GameScreen.keysHeld == 256) {
                        grab(occupant);
                        return;
                    }
                    break;
                }
            case 1:
                // Hurt: health at or below 0 ends in GameScreen state 16; when the animation ends
                // the hero returns to the lift, to riding type 1, to standing on blocks, or to
                // standing.
                attacker = null;
                if (this.health <= 0) {
                    GameScreen.instance.setState(16);
                    return;
                }
                setAnim(12, false);
                if (climbLevel > 0) {
                    speedY = 0;
                    this.speedX = 0;
                }
                if (animDone) {
                    if (isParamSet(13)) {
                        setState(9);
                    } else if (prevState == 27) {
                        setState(27);
                    } else if (climbLevel > 0 && this.linked != null) {
                        setState(23);
                    } else {
                        setState(0);
                    }
                }
                stopIfBlockedBehind();
                return;
            case 2:
                // Lasts only while GameScreen.actionHeld stays true.
                if (!GameScreen.actionHeld) {
                    setState(0);
                    return;
                }
                break;
            case 4:
                // Stepping down lands in state 0, or in carrying (state 8) with param 11.
                if (tileCodeNext() == 0) {
                    this.speedX = 0;
                    speedY = 0;
                }
                if (posY >= groundY) {
                    if (!isParamSet(11)) {
                        setState(0);
                        return;
                    }
                    setState(8);
                    setAnim(28, false);
                    return;
                }
                break;
            case 5:
                if (animDone) {
                    // After using an item while on a sliding lift the lift stops.
                    if (prevState == 9) {
                        Sprite mount = this.linked;
                        this.linked.speedY = 0;
                        mount.speedX = 0;
                    }
                    setState(prevState);
                    return;
                }
                break;
            case 6:
                // Lifting ends on the blocks with param 11 when climbLevel is above 0, else in
                // carrying (state 8).
                setAnim(24, false);
                if (animDone) {
                    if (climbLevel > 0) {
                        setParam(11, true);
                        setState(23);
                        return;
                    }
                    setState(8);
                    return;
                }
                break;
            case 7:
                // Putting down clears grabbed and returns to standing on blocks or on the floor.
                if (animDone) {
                    grabbed = null;
                    if (climbLevel > 0) {
                        setState(23);
                    } else {
                        setState(0);
                    }
                    setAnim(0, false);
                    return;
                }
                break;
            case 8:
                {
                    posY = groundY;
                    if (handleDirectionInput(30)) {
                        if (0 == this.speedX && !blockedAhead()) {
                            applyMotion();
                        }
                    } else if ((GameScreen.keysPressed & 0x100) != 0) {
                        speedY = 0;
                        this.speedX = 0;
                        if (grabbed.type == 25) {
                            grabbed.setAnim(6, true);
                            setState(7);
                            return;
                        }
                        int ahead = tileCodeAhead();
                        Sprite occupant;
                        if ((occupant = spriteFromCode(ahead)) != null) {
                            if (grabbed.type == 40) {
                                return;
                            }
                            if (occupant.type != 11) {
                                return;
                            }
                            if (topOfStack(occupant).mode > 0) {
                                return;
                            }
                        }
                        int tileCode;
                        if ((tileCode = ahead & 0x7f) == 24 && grabbed.type == 40) {
                            setState(7);
                            return;
                        }
                        if (!GameWorld.isWalkable(tileCode)) {
                            return;
                        }
                        setState(7);
                    } else {
                        setAnim(28, false);
                    }
                    int next = tileCodeNext();
                    if (spriteFromCode(next) != null) {
                        this.speedX = 0;
                        speedY = 0;
                        return;
                    }
                    // Carrying cannot enter codes below 9, 23 and up, or 21 without bit 2, unless
                    // trySlope accepts a slope.
                    if (next < 9 || next >= 23 || next == 21 && (inventory[0] & 2) == 0) {
                        if (trySlope(next, 34, 32, 12)) {
                            return;
                        }
                        speedY = 0;
                        this.speedX = 0;
                    }
                    setParam(12, false);
                    return;
                }
            case 9:
                // On a sliding lift the direction keys set the tile one step from the lift.
                // Holding one facing toward code 9 to 20 for more than 10 ticks steps off;
                // otherwise the hero stays put.
                if (handleDirectionInput(4)) {
                    int step = GameWorld.adjacentTile(this.linked.tileX, this.linked.tileY, direction);
                    tileX = step >> 16;
                    tileY = step & 0xffff;
                    if (lastDirection == direction) {
                        int next;
                        if ((next = tileCodeNext()) >= 9 && next < 21) {
                            if (sameDirectionTicks > 10) {
                                this.linked.linked = null;
                                this.linked = null;
                                int landing = GameWorld.adjacentTile(tileX, tileY, direction);
                                tileX = landing >> 16;
                                tileY = landing & 0xffff;
                                placeOnTile(tileX, tileY);
                                setState(0);
                                return;
                            }
                            speedY = 0;
                            this.speedX = 0;
                            return;
                        }
                        speedY = 0;
                        this.speedX = 0;
                        return;
                    }
                    break;
                }
                // Item use on the lift needs exactly key 64.
                if (GameScreen.keysPressed == 64) {
                    if (selectedItem == 5) {
                        this.health += 6;
                        if (this.health > maxHealth) {
                            this.health = maxHealth;
                        }
                        potionCount--;
                        if (potionCount == 0) {
                            inventory[0] &= ~0x20;
                            if ((inventory[0] & 4) != 0) {
                                selectedItem = 2;
                            } else {
                                selectedItem = -1;
                            }
                        }
                        GameScreen.needsRedraw = true;
                        return;
                    }
                    if (useItem()) {
                        setState(5);
                        // Throwing item 2 from the lift pushes it the other way, 4 pixels across
                        // and 2 along per tick.
                        if (selectedItem == 2) {
                            if ((direction & 1) == 0) {
                                this.linked.speedX = -1024;
                            } else {
                                this.linked.speedX = 1024;
                            }
                            if ((direction & 8) == 0) {
                                this.linked.speedY = -512;
                            } else {
                                this.linked.speedY = 512;
                            }
                            this.linked.direction = (byte) (15 - direction);
                            return;
                        }
                    }
                    break;
                }
                if ((GameScreen.keysPressed & 0x20) != 0) {
                    cycleItem(true);
                    return;
                }
                if ((GameScreen.keysPressed & 0x80) != 0) {
                    cycleItem(false);
                    return;
                }
                setAnim(0, false);
                return;
            case 12:
                // The first tick picks animation 46 at 10 combos, else 10; strikes start from tick
                // 3, 1 damage for pair 10 and 2 otherwise.
                if (stateTicks == 1) {
                    if (comboCount == 10) {
                        setAnim(46, false);
                        comboCount = 0;
                        GameScreen.needsRedraw = true;
                        GameScreen.spinnerActive = true;
                        return;
                    }
                    setAnim(10, false);
                }
                if (stateTicks > 2) {
                    if ((anim & 0xfe) == 10) {
                        attackNearby(1);
                    } else {
                        attackNearby(2);
                    }
                }
                if (animDone) {
                    // GameScreen.frame is reset when the attack ends.
                    GameScreen.frame = 0;
                    if (climbLevel > 0) {
                        setState(23);
                        return;
                    }
                    setState(0);
                    return;
                }
                break;
            case 13:
                // Jump phases: 18 take-off, 20 airborne, 22 landing.
                switch (anim & 0xfe) {
                    case 18:
                        if (animDone) {
                            // Take-off sets the floor under the jump: climbLevel levels below, or
                            // the partner's floor when leaving type 1.
                            if (climbLevel > 0) {
                                groundY = posY + climbLevel * 3072;
                            } else if (prevState == 27) {
                                groundY = this.linked.groundY;
                            }
                            updateTile();
                            setAnim(20, false);
                            this.linked = null;
                            int next;
                            if (((next = tileCodeNext()) & 0x7f) >= 24) {
                                speedY = 0;
                                this.speedX = 0;
                            } else if ((next & 0x7f) == 21 && (inventory[0] & 2) == 0) {
                                speedY = 0;
                                this.speedX = 0;
                            }
                            if (next < 9 && next > 0 && (direction & 2) == 0) {
                                this.speedX = 0;
                                speedY = 0;
                            } else if (next < 9 && next > 0 && (direction & 2) != 0) {
                                int landing = nextTileOnSlope();
                                placeOnTile(landing >> 16, landing & 0xffff);
                            } else if (next == 0) {
                                this.speedX = 0;
                                speedY = 0;
                            }
                            Sprite occupant;
                            if ((occupant = spriteFromCode(next)) != null) {
                                if (occupant.type == 11) {
                                    occupant = topOfStack(occupant);
                                    if (height() > (occupant.mode + 1) * 12) {
                                        break;
                                    }
                                }
                                if (occupant.type != 18) {
                                    speedY = 0;
                                    this.speedX = 0;
                                }
                            }
                            // With the tile ahead unmarked, tries to mount a block there, three
                            // tiles either way along the facing diagonal, and then the tile
                            // beyond.
                            if ((tileCodeAhead() & 0x80) == 0) {
                                int front;
                                int row = (front = GameWorld.neighborTile(tileX, tileY, direction)) >> 16;
                                int col = front & 0xffff;
                                int code = GameWorld.tileAt(row, col);
                                if (!tryMountBlock(code) && !tryMountBlock(tileDiagonal(row, col, direction, -3))
                                        && !tryMountBlock(tileDiagonal(row, col, direction, 3)) && !GameWorld.isSlope(code)
                                        && (code & 0x80) == 0) {
                                    int beyond;
                                    tryMountBlock(GameWorld.tileAt((beyond = GameWorld.neighborTile(row, col, direction)) >> 16, beyond & 0xffff));
                                }
                            }
                        }
                        break;
                    case 20:
                        {
                            int next;
                            // Over a slope the same clearance rule as type 2 applies.
                            if (GameWorld.isSlope(next = tileCodeNext()) && (direction & 2) == 0) {
                                int landing;
                                if ((GameWorld.tileAt((landing = nextTileOnSlope()) >> 16, landing & 0xffff) & 0x80) != 0) {
                                    this.speedX = 0;
                                    speedY = 0;
                                } else if (height() > next * 12) {
                                    if (direction == 9) {
                                        this.speedX = -1024;
                                        speedY = -512;
                                    } else if (direction == 12) {
                                        this.speedX = 1024;
                                        speedY = -512;
                                    } else if (direction == 6) {
                                        this.speedX = 1024;
                                        speedY = 512;
                                    } else if (direction == 3) {
                                        this.speedX = -1024;
                                        speedY = 512;
                                    }
                                    int slopeTarget = nextTileOnSlope();
                                    placeOnTile(slopeTarget >> 16, slopeTarget & 0xffff);
                                    onSlope = true;
                                } else {
                                    this.speedX = 0;
                                    speedY = 0;
                                }
                            } else if (next < 9 && next > 0 && (direction & 2) != 0) {
                                int landing = nextTileOnSlope();
                                placeOnTile(landing >> 16, landing & 0xffff);
                            } else if (next == 0) {
                                this.speedX = 0;
                                speedY = 0;
                            } else if ((next & 0x7f) >= 24) {
                                speedY = 0;
                                this.speedX = 0;
                            } else if ((next & 0x7f) == 21 && (inventory[0] & 2) == 0) {
                                speedY = 0;
                                this.speedX = 0;
                            }
                            Sprite block;
                            // Falling into a block's own cell below its top makes the hero stand
                            // on it; otherwise the block stops the jump.
                            if ((block = spriteFromCode(GameWorld.tileAt(tileX, tileY))) != null && block.type == 11 && block.linked != this
                                    && height() < (block.mode + 1) * 12) {
                                if (GameWorld.cellOrigin(tileX, tileY) == GameWorld.cellOrigin(block.tileX, block.tileY) && jumpSpeed > 0) {
                                    this.linked = block;
                                    posY = groundY - ((block.mode + 1) * 12 << 8);
                                    targetY = groundY;
                                    setState(23);
                                    break;
                                }
                                speedY = 0;
                                this.speedX = 0;
                            }
                            Sprite occupant;
                            if ((occupant = spriteFromCode(next)) != null) {
                                if (occupant.type == 11) {
                                    occupant = topOfStack(occupant);
                                    // A stack ahead can be passed when height clears its top plus
                                    // any slope; landing on it needs the same cell and not rising.
                                    if (height() > (occupant.mode + 1 + (GameWorld.isSlope(next) ? GameWorld.slopeHeight(next) : 0)) * 12) {
                                        if (GameWorld.cellOrigin(tileX, tileY) == GameWorld.cellOrigin(occupant.tileX, occupant.tileY) && jumpSpeed >= 0) {
                                            this.linked = occupant;
                                            posY = groundY - ((occupant.mode + 1) * 12 << 8);
                                            targetY = groundY;
                                            setState(23);
                                        }
                                        break;
                                    }
                                    speedY = 0;
                                    this.speedX = 0;
                                }
                                if (occupant.type != 18) {
                                    speedY = 0;
                                    this.speedX = 0;
                                } else {
                                    // A free lift not lower than the hero and not in pair 6 is
                                    // boarded mid-jump.
                                    if ((occupant.anim & 0xfe) != 6 && occupant.height() <= height() && occupant.linked == null) {
                                        occupant.linked = this;
                                        this.linked = occupant;
                                        setState(16);
                                    }
                                }
                            }
                            if (onSlope) {
                                if (jumpSpeed > 0 && posY >= groundY) {
                                    setAnim(22, false);
                                }
                                break;
                            }
                            if (posY >= groundY) {
                                setAnim(22, false);
                            }
                            break;
                        }
                    case 22:
                        setState(0);
                        break;
                    default:
                        break;
                }
                return;
            case 14:
                // Collecting lasts 3 ticks, then the pickup is removed.
                if (stateTicks > 3) {
                    setState(0);
                    pickup.remove(true);
                    return;
                }
                break;
            case 16:
                {
                    // On a lift; only attack animations 10 and 46 strike, and any other animation
                    // clears the spinner flag. Input and leaving follow the type 2 rules with walk
                    // animation 4.
                    onMap = false;
                    if ((anim & 0xfe) != 10 && (anim & 0xfe) != 46) {
                        GameScreen.spinnerActive = false;
                    } else {
                        attackNearby(1);
                    }
                    if (((this.linked.anim & 0xfe) >= 8 || !handleDirectionInput(0)) && ((this.linked.anim & 0xfe) < 8 || !handleDirectionInput(4))) {
                        if ((GameScreen.keysPressed & 0x10) != 0) {
                            placeOnTile(tileX, tileY);
                            this.linked.linked = null;
                            setState(13);
                            return;
                        }
                        if ((GameScreen.keysHeld & 0x100) != 0) {
                            if (tryCombo()) {
                                comboCount++;
                                return;
                            }
                            if (!comboActive && (anim & 0xfe) != 10 && (anim & 0xfe) != 46) {
                                if (comboCount == 10) {
                                    setAnim(46, false);
                                    comboCount = 0;
                                    GameScreen.needsRedraw = true;
                                    GameScreen.spinnerActive = true;
                                    return;
                                }
                                setAnim(10, false);
                                return;
                            }
                            break;
                        }
                        if ((anim & 0xfe) != 10 || animDone) {
                            setAnim(0, false);
                        }
                    }
                    targetX = posX + this.speedX;
                    targetY = posY + speedY;
                    int tile;
                    int beyond;
                    int code = GameWorld.tileAt((beyond = GameWorld.adjacentTile((tile = GameWorld.toTile(targetX >> 8, targetY >> 8)) >> 16,
                            tile & 0xffff, direction)) >> 16, beyond & 0xffff);
                    Sprite occupant = spriteFromCode(code);
                    if (code >= 9 && code != 23) {
                        tileX = tile >> 16;
                        tileY = tile & 0xffff;
                        if (GameWorld.cellOrigin(tileX, tileY) == GameWorld.cellOrigin(this.linked.tileX, this.linked.tileY)) {
                            return;
                        }
                        if (occupant != null) {
                            if (occupant.type == 18 && (occupant.anim & 0xfe) >= 8) {
                                this.linked.linked = null;
                                this.linked = occupant;
                                occupant.linked = this;
                                return;
                            }
                            speedY = 0;
                            this.speedX = 0;
                            return;
                        }
                        if (this.speedX != 0) {
                            int exit;
                            int pixel = GameWorld.toPixel((exit = GameWorld.neighborTile(this.linked.tileX, this.linked.tileY, direction)) >> 16,
                                    exit & 0xffff);
                            posX = pixel >> 16 << 8;
                            groundY = (pixel & 0xffff) << 8;
                            this.linked.linked = null;
                            this.linked = null;
                            setState(0);
                            return;
                        }
                        break;
                    }
                    speedY = 0;
                    this.speedX = 0;
                    return;
                }
            case 18:
                // Climbing onto a block or type 1: after 18 the hero moves a quarter of the gap
                // per tick to 12 pixels above the target, takes its floor at tick 2, and then
                // stands on it (23) or rides type 1 (27).
                switch (anim & 0xfe) {
                    case 18:
                        if (animDone) {
                            setAnim(20, false);
                            this.speedX = this.linked.posX - posX >> 2;
                            jumpSpeed = this.linked.posY - 3072 - posY >> 2;
                            gravity = 0;
                            speedY = 0;
                        }
                        break;
                    case 20:
                        if (animTicks == 4) {
                            setAnim(22, false);
                            break;
                        }
                        if (animTicks == 2) {
                            groundY = this.linked.groundY + 10;
                        }
                        break;
                    case 22:
                        if (animDone) {
                            if (0 == climbLevel) {
                                groundY = posY;
                            }
                            if (this.linked.type != 1) {
                                setState(23);
                                break;
                            }
                            setState(27);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 19:
                // Knocked by a bomb: faces 9, plays the hurt animation and returns to carrying or
                // standing.
                direction = 9;
                setAnim(12, false);
                if (animDone) {
                    if (isParamSet(11)) {
                        setState(8);
                        return;
                    }
                    setState(0);
                    return;
                }
                stopIfBlockedBehind();
                return;
            case 21:
                // Stepping off a block: facing bit 8 rises and ends once above the new floor; bit
                // 2 falls and ends on reaching it.
                if ((direction & 2) == 0) {
                    if (posY < groundY) {
                        if (isParamSet(11)) {
                            setState(8);
                        } else {
                            setState(0);
                        }
                        this.linked = null;
                        placeOnTile(tileX, tileY);
                        return;
                    }
                    break;
                }
                if (posY >= groundY) {
                    if (isParamSet(11)) {
                        setState(8);
                    } else {
                        setState(0);
                    }
                    this.linked = null;
                    placeOnTile(tileX, tileY);
                    return;
                }
                break;
            case 23:
                {
                    onMap = false;
                    // Standing on blocks: the floor follows the block's plus half a pixel (128).
                    groundY = this.linked.groundY + 128;
                    if (handleDirectionInput(isParamSet(11) ? 30 : 4)) {
                        if (0 == this.speedX && !blockedAhead()) {
                            applyMotion();
                        }
                    } else if ((GameScreen.keysHeld & 0x100) != 0) {
                        speedY = 0;
                        this.speedX = 0;
                        targetX = posX + this.speedX;
                        targetY = posY + speedY + climbLevel * 3072;
                        int tile;
                        int front;
                        int code = GameWorld.tileAt((front = GameWorld.neighborTile((tile = GameWorld.toTile(targetX >> 8, targetY >> 8)) >> 16,
                                tile & 0xffff, direction)) >> 16, front & 0xffff);
                        Sprite occupant = spriteFromCode(code);
                        // With param 11 the action key puts the load down on a free tile of code 9
                        // to 20, or on a stack no higher than the current level.
                        if (isParamSet(11)) {
                            if (occupant != null) {
                                if (occupant.type != 11) {
                                    break;
                                }
                                if (topOfStack(occupant).mode > climbLevel) {
                                    return;
                                }
                            }
                            if (code < 9) {
                                break;
                            }
                            if ((code & 0x7f) > 20) {
                                return;
                            }
                            grabbed = null;
                            setState(7);
                        } else {
                            // Without a load the action key lifts a stack exactly at the current
                            // level, or attacks.
                            if (occupant != null && occupant.type == 11) {
                                Sprite top;
                                if ((top = topOfStack(occupant)).mode > climbLevel) {
                                    return;
                                }
                                if (top.mode == climbLevel) {
                                    top.linked = this;
                                    grabbed = top;
                                    setState(6);
                                    return;
                                }
                            }
                            if (tryCombo()) {
                                comboCount++;
                            } else if (!comboActive) {
                                setState(12);
                            }
                        }
                    } else {
                        if ((GameScreen.keysPressed & 0x10) != 0 && !isParamSet(11)) {
                            setState(13);
                            return;
                        }
                        if ((GameScreen.keysPressed & 0x20) != 0) {
                            cycleItem(true);
                            return;
                        }
                        if ((GameScreen.keysPressed & 0x80) != 0) {
                            cycleItem(false);
                            return;
                        }
                        if (isParamSet(11)) {
                            setAnim(28, false);
                        } else {
                            setAnim(0, false);
                        }
                    }
                    targetX = posX + this.speedX;
                    targetY = posY + speedY + climbLevel * 3072;
                    int tile = GameWorld.toTile(targetX >> 8, targetY >> 8);
                    int front;
                    int code = GameWorld.tileAt((front = GameWorld.neighborTile(tileX, tileY, direction)) >> 16, front & 0xffff);
                    Sprite occupant = spriteFromCode(code);
                    // Moving across the top needs code 9 to 20, 21 with bit 2, or a marked tile; a
                    // lower stack ahead takes the link, and leaving the cell steps down beside it
                    // (state 21).
                    if (code >= 9 && code <= 20 || code == 21 && 0 != (inventory[0] & 2) || occupant != null) {
                        tileX = tile >> 16;
                        tileY = tile & 0xffff;
                        if (GameWorld.cellOrigin(tileX, tileY) == GameWorld.cellOrigin(this.linked.tileX, this.linked.tileY)) {
                            return;
                        }
                        if (occupant != null) {
                            Sprite top;
                            if ((top = topOfStack(occupant)).type == 11 && top.mode < climbLevel) {
                                this.linked = top;
                                setState(23);
                                return;
                            }
                            speedY = 0;
                            this.speedX = 0;
                            return;
                        }
                        if (this.speedX != 0) {
                            int exit;
                            int pixel = GameWorld.toPixel((exit = GameWorld.neighborTile(this.linked.tileX, this.linked.tileY, direction)) >> 16,
                                    exit & 0xffff);
                            posX = pixel >> 16 << 8;
                            groundY = (pixel & 0xffff) << 8;
                            setState(21);
                            return;
                        }
                        break;
                    }
                    speedY = 0;
                    this.speedX = 0;
                    return;
                }
            case 24:
                switch (anim & 0xfe) {
                    case 38:
                        if (animDone) {
                            this.linked = null;
                            setState(0);
                        }
                        break;
                    case 40:
                        {
                            int tile = GameWorld.neighborTile(anchorX, anchorY, direction);
                            int steps;
                            int heightOffset;
                            // Frames from 73 use the up table and earlier frames the down table;
                            // the jump key releases at the tile that many steps from the anchor.
                            if (frame >= 73) {
                                steps = frame - 73;
                                heightOffset = climbOffsetsUp[steps];
                            } else {
                                steps = frame - 60;
                                heightOffset = climbOffsetsDown[steps];
                            }
                            for (int step = 0; step < steps; step++) {
                                tile = GameWorld.neighborTile(tile >> 16, tile & 0xffff, direction);
                            }
                            tileX = tile >> 16;
                            tileY = tile & 0xffff;
                            if ((GameScreen.keysPressed & 0x10) != 0) {
                                placeOnTile(tile >> 16, tile & 0xffff);
                                posY = groundY + (heightOffset << 8);
                                setState(13);
                            }
                            break;
                        }
                    case 48:
                        // The scroll follows the climb animation.
                        GameWorld.setScroll((byte) 32, (byte) (32 - animTicks << 2));
                        if (animDone) {
                            int tile = GameWorld.neighborTile(this.linked.tileX, this.linked.tileY, direction);
                            tileX = tile >> 16;
                            tileY = tile & 0xffff;
                            placeOnTile(tileX, tileY);
                            posY = groundY;
                            setState(0);
                            this.linked = null;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 26:
                return;
            case 27:
                // Riding type 1 needs its mode 6; otherwise the hero steps onto the first walkable
                // tile around, and with none, health becomes -1 and GameScreen goes to state 16.
                if (this.linked.mode != 6) {
                    for (int turn = 0; turn < 4; turn++) {
                        direction = (byte) ((direction << 4) + direction >> 1 & 0xf);
                        int tile = GameWorld.neighborTile(tileX, tileY, direction);
                        if (GameWorld.isWalkable(GameWorld.tileAt(tile >> 16, tile & 0xffff))) {
                            tileX = tile >> 16;
                            tileY = tile & 0xffff;
                            placeOnTile(tileX, tileY);
                            posY = groundY;
                            setState(0);
                            return;
                        }
                    }
                    this.health = -1;
                    GameScreen.instance.setState(16);
                    return;
                }
                if ((anim & 0xfe) == 42) {
                    return;
                }
                if ((GameScreen.keysPressed & 0x10) != 0) {
                    this.linked.linked = null;
                    setState(13);
                    return;
                }
                if ((GameScreen.keysPressed & 0x20) != 0) {
                    cycleItem(true);
                    return;
                }
                if ((GameScreen.keysPressed & 0x80) != 0) {
                    cycleItem(false);
                    return;
                }
                if ((GameScreen.keysPressed & 0x40) != 0) {
                    if (selectedItem == 5) {
                        this.health += 6;
                        if (this.health > maxHealth) {
                            this.health = maxHealth;
                        }
                        potionCount--;
                        if (potionCount == 0) {
                            inventory[0] &= ~0x20;
                            if ((inventory[0] & 4) != 0) {
                                selectedItem = 2;
                            } else {
                                selectedItem = -1;
                            }
                        }
                        GameScreen.needsRedraw = true;
                        return;
                    }
                    useItem();
                }
                break;
            default:
                break;
        }
    }

    final boolean tryCombo() {
        // Needs the action key held more than 6 ticks and fewer than 10 combos so far.
        if (attackHoldTicks > 6 && comboCount < 10) {
            setAnim(44, false);
            GameScreen.needsRedraw = true;
            comboActive = true;
            return true;
        }
        return false;
    }

    /**
     * Spawns the selected item's object at an item-specific spot and plays the use animation;
     * returns false with no item or with potions.
     */
    final boolean useItem() {
        Sprite item = null;
        if (selectedItem == 2) {
            item = spawnChild(21, 0);
        } else if (selectedItem == 3) {
            item = spawnChild(29, 0);
        } else if (selectedItem == 4) {
            item = spawnChild(41, 0);
        }
        if (item != null) {
            if (item.type == 21) {
                int front = GameWorld.neighborTile(tileX, tileY, direction);
                item.placeOnTile(front >> 16, front & 0xffff);
                item.setState(0);
                // Type 21 appears on the tile ahead at the hero's current height.
                item.posY += posY - groundY;
            } else if (item.type == 29) {
                // Type 29 goes five adjacentTile steps ahead and 32 pixels up; param 10 keeps it
                // from hurting the player.
                item.setParam(10, true);
                int target = GameWorld.adjacentTile(tileX, tileY, direction);
                for (int step = 0; step < 4; step++) {
                    target = GameWorld.adjacentTile(target >> 16, target & 0xffff, direction);
                }
                item.placeOnTile(target >> 16, target & 0xffff);
                item.updateTile();
                item.posY = item.groundY - 8192;
            } else if (item.type == 41) {
                // Type 41 goes one neighborTile and four adjacentTile steps ahead, 24 pixels up.
                int target = GameWorld.neighborTile(tileX, tileY, direction);
                for (int step = 0; step < 4; step++) {
                    target = GameWorld.adjacentTile(target >> 16, target & 0xffff, direction);
                }
                item.placeOnTile(target >> 16, target & 0xffff);
                item.updateTile();
                item.posY = item.groundY - 6144;
            }
            setAnim(42, false);
            return true;
        }
        return false;
    }

    final void enterHeroState() {
        try {
            // Every entry resets scroll, slope flag, spinner flag and shadow animation and marks
            // the map; states 23 and 24 then switch the shadow to animation 1.
            GameWorld.setScroll((byte) 32, (byte) 32);
            onSlope = false;
            onMap = true;
            // shadow must exist; an exception is printed and the rest of the entry skipped.
            shadow.setAnim(0, true);
            GameScreen.spinnerActive = false;
            switch (state) {
                case 0:
                    // Standing drops any held object and block height, snaps to the tile and
                    // clears params 11 and 13.
                    grabbed = null;
                    climbLevel = 0;
                    updateTile();
                    placeOnTile(tileX, tileY);
                    setParam(11, false);
                    setParam(13, false);
                    setAnim(0, false);
                    return;
                case 1:
                    // Hurt keeps a link to a lift, to type 1, or to blocks under the hero.
                    if (linked != null && linked.type != 18 && 0 == climbLevel && linked.type != 1) {
                        linked = null;
                    }
                    face(attacker);
                    GameScreen.playSound(9, 1);
                    return;
                case 2:
                case 26:
                    setAnim(0, false);
                    return;
                case 4:
                    {
                        setAnim(36, false);
                        int next;
                        if ((next = tileCodeNext()) > 0 && next < 9 && (direction & 2) != 0) {
                            int landing = nextTileOnSlope();
                            placeOnTile(landing >> 16, landing & 0xffff);
                        }
                        return;
                    }
                case 7:
                    setParam(11, false);
                    setAnim(26, false);
                    return;
                case 8:
                    setAnim(28, false);
                    climbLevel = 0;
                    setParam(11, true);
                    return;
                case 13:
                    {
                        int here;
                        if (GameWorld.isWalkable(here = GameWorld.tileAt(tileX, tileY)) || here == 21) {
                            lastSafeTile = (tileX << 16) + tileY;
                        }
                        // With rope bit 1, a jump grabs the first fitting rope; its tileY is
                        // shifted by 24 only for the range test and restored on both paths. Side
                        // ropes (pair 2) use a wider box; others need the facing that matches
                        // their flip.
                        if ((inventory[0] & 1) != 0) {
                            for (int index = 0; index < GameWorld.activeCount; index++) {
                                Sprite rope;
                                if ((rope = GameWorld.actorPool[index]).type == 26 && (rope.anim & 0xfe) != 0 && rope != linked
                                        && ((rope.anim & 0xfe) != 2 || (direction != 3 || !rope.attributes[0]) && (direction != 6 || rope.attributes[0]))) {
                                    rope.tileY += 24;
                                    if (inRange(rope, (rope.anim & 0xfe) == 2 ? -9 : -6, (rope.anim & 0xfe) == 2 ? 9 : 6,
                                            (rope.anim & 0xfe) == 2 ? -6 : -2, 12) && ((rope.anim & 0xfe) == 2
                                            || !rope.attributes[0] && (direction == 9 || direction == 6)
                                            || rope.attributes[0] && (direction == 12 || direction == 3))) {
                                        if (linked != null) {
                                            linked.linked = null;
                                            linked = null;
                                        }
                                        linked = rope;
                                        setState(24);
                                        rope.tileY -= 24;
                                        return;
                                    }
                                    rope.tileY -= 24;
                                }
                            }
                        }
                        setAnim(18, false);
                        // Otherwise a stack top exactly at climbLevel, or type 1 in mode 6, ahead
                        // starts a climb (state 18).
                        Sprite below;
                        if ((below = spriteFromCode(tileCodeAhead())) != null) {
                            if (below.type == 11) {
                                Sprite top;
                                if ((top = topOfStack(below)).mode < climbLevel || top.mode != climbLevel) {
                                    return;
                                }
                                setState(18);
                                linked = top;
                                return;
                            }
                            if (below.type == 1 && below.mode == 6) {
                                setState(18);
                                linked = below;
                                below.linked = this;
                                return;
                            }
                        }
                        return;
                    }
                case 14:
                    this.hurtTimer = 5;
                    // The pickup's anim decides the gain: 0 to 4 set inventory bits 1 to 0x10 and
                    // select items 2 to 4, 5 adds a potion (selected only if none was held), 6 the
                    // key bit 0x40, and 8 raises maxHealth toward 16 and refills health.
                    switch (pickup.anim) {
                        case 0:
                            inventory[0] |= 1;
                            showMessage(true, 2, 0, 0, true);
                            break;
                        case 1:
                            inventory[0] |= 2;
                            showMessage(true, 2, 0, 0, true);
                            break;
                        case 2:
                            selectedItem = 2;
                            inventory[0] |= 4;
                            showMessage(true, 2, 0, 0, true);
                            break;
                        case 3:
                            selectedItem = 3;
                            inventory[0] |= 8;
                            showMessage(true, 2, 0, 0, true);
                            break;
                        case 4:
                            selectedItem = 4;
                            inventory[0] |= 0x10;
                            showMessage(true, 2, 0, 0, true);
                            break;
                        case 5:
                            if ((inventory[0] & 0x20) == 0) {
                                selectedItem = 5;
                            }
                            inventory[0] |= 0x20;
                            potionCount++;
                            showMessage(true, 2, type, 5, false);
                            break;
                        case 6:
                            inventory[0] |= 0x40;
                            showMessage(true, 2, type, 4, false);
                            break;
                        case 8:
                            showMessage(true, 2, 0, 32, false);
                            if (maxHealth < 16) {
                                maxHealth += 2;
                            }
                            this.health = maxHealth;
                            GameScreen.needsRedraw = true;
                            break;
                        default:
                            break;
                    }
                    setAnim(28, false);
                    return;
                case 16:
                    moveTo(linked);
                    setAnim(0, false);
                    return;
                case 21:
                    setAnim(36, false);
                    if ((direction & 2) == 0) {
                        // Stepping off: facing bit 8 rises one pixel per tick without gravity, bit
                        // 2 falls with gravity.
                        jumpSpeed = -256;
                        gravity = 0;
                        return;
                    }
                    jumpSpeed = 256;
                    gravity = 256;
                    return;
                case 23:
                    // Standing on a block: climbLevel is one above its level, and unless coming
                    // from lifting or putting down, posY sits 12 pixels per level above the floor.
                    climbLevel = linked.mode + 1;
                    tileX = linked.tileX;
                    tileY = linked.tileY;
                    if (prevState != 6 && prevState != 7) {
                        placeOnTile(tileX, tileY);
                        posY = groundY - climbLevel * 3072;
                    }
                    groundY = linked.groundY + 128;
                    if (isParamSet(11)) {
                        setAnim(28, true);
                    } else {
                        setAnim(0, true);
                    }
                    shadow.setAnim(1, true);
                    return;
                case 24:
                    onMap = false;
                    shadow.setAnim(1, true);
                    // Side ropes turn the hero by the rope's flip; the anchor lies 5 or 9 rows and
                    // 9 to 12 columns from the rope according to facing and rope kind.
                    if ((linked.anim & 0xfe) == 2) {
                        direction = linked.attributes[0] ? (byte) 12 : (byte) 9;
                    }
                    setAnim(38, true);
                    if ((direction & 1) == 0) {
                        if ((linked.anim & 0xfe) == 2) {
                            anchorX = linked.tileX - 5;
                        } else {
                            anchorX = linked.tileX - 9;
                        }
                    } else if ((linked.anim & 0xfe) == 2) {
                        anchorX = linked.tileX + 5;
                    } else {
                        anchorX = linked.tileX + 9;
                    }
                    if ((direction & 8) == 0) {
                        if ((linked.anim & 0xfe) == 2) {
                            anchorY = linked.tileY - 12;
                        } else {
                            anchorY = linked.tileY - 9;
                        }
                    } else if ((linked.anim & 0xfe) == 2) {
                        anchorY = linked.tileY + 11;
                    } else {
                        anchorY = linked.tileY + 9;
                    }
                    tileX = anchorX;
                    tileY = anchorY;
                    placeOnTile(anchorX, anchorY);
                    posY = groundY;
                    return;
                case 27:
                    setAnim(0, true);
                    return;
                case 28:
                    setAnim(54, false);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    final void updateWave() {
        // Strikes touching sprites each tick until its animation ends.
        attackNearby(1);
        if (animDone) {
            remove(true);
        }
    }

    /**
     * Moves selectedItem to the next owned item among 2 to 5, wrapping round; from none it starts
     * at 4, so forward checks 5 first. Eight tries at most, so with nothing owned the selection
     * stays. Example: from 3 forward, owning only 2 and 4, it picks 4.
     */
    public final void cycleItem(boolean backwards) {
        byte tries = 0;
        byte item;
        if (selectedItem == -1) {
            item = 4;
        } else {
            item = selectedItem;
        }
        while (true) {
            if (backwards) {
                item--;
            } else {
                item++;
            }
            if (++tries > 8) {
                break;
            }
            if (backwards) {
                if (item < 2) {
                    item = 5;
                }
            } else if (item > 5) {
                item = 2;
            }
            if ((inventory[0] >> item & 1) != 0) {
                selectedItem = item;
                break;
            }
        }
        GameScreen.needsRedraw = true;
    }

    /**
     * Control for type 1: mode 0, 2, 4 or 6 picks its form and animation base; state 0 walks and
     * changes form, 2 attacks, 4 applies a form change, 5 is form 4's own movement.
     */
    final void updateSecondHero() {
        if ((GameScreen.keysHeld & 0x2000) != 0 && player == this && !GameScreen.cameraMoving && switchTo(0)) {
            return;
        }
        lastDirection = direction;
        updateTile();
        switch (state) {
            case 0:
                {
                    posY = groundY;
                    int here;
                    // Standing on code 21 costs 4 health and the hurt state unless in mode 2 or
                    // protected.
                    if ((here = GameWorld.tileAt(tileX, tileY)) == 21 && mode != 2 && this.hurtTimer <= 0) {
                        this.health -= 4;
                        setState(1);
                    }
                    if (isParamSet(10)) {
                        // Walk animation is 8 plus mode; only mode 6 restarts stopped motion, and
                        // only toward marked, unwalkable or tiles without bits 0x18.
                        if (handleDirectionInput(8 + mode)) {
                            if (0 == speedX) {
                                int ahead = tileCodeAhead();
                                if (mode == 6 && ((ahead & 0x80) != 0 || !GameWorld.isWalkable(ahead) || (ahead & 0x18) == 0)) {
                                    applyMotion();
                                }
                            }
                        } else if ((GameScreen.keysHeld & 0x100) != 0 && mode == 0) {
                            setState(2);
                        } else if ((GameScreen.keysHeld & 0x10) != 0) {
                            if (mode != 0 && linked == null && here >= 9 && here <= 23) {
                                mode = 0;
                                setState(4);
                            }
                        } else if ((GameScreen.keysHeld & 0x40) != 0) {
                            if (mode != 2 && (inventory[1] & 1) != 0 && linked == null) {
                                mode = 2;
                                setState(4);
                            }
                        } else if ((GameScreen.keysHeld & 0x20) != 0) {
                            if (mode != 4 && (inventory[1] & 2) != 0 && linked == null) {
                                mode = 4;
                                setState(4);
                            }
                        } else if ((GameScreen.keysHeld & 0x80) != 0) {
                            if (mode != 6 && (inventory[1] & 4) != 0) {
                                mode = 6;
                                setState(4);
                            }
                        } else {
                            setAnim(0 + mode, false);
                        }
                        int ahead;
                        // Codes below 9 or from 21 stop walking, except 21 to 24 in mode 2 and 24
                        // in mode 6.
                        if (((ahead = tileCodeAhead()) < 9 || ahead >= 21) && (mode != 2 || ahead < 21 || ahead == 25 || ahead >= 26)
                                && (mode != 6 || ahead != 24)) {
                            speedY = 0;
                            speedX = 0;
                        }
                        if (spriteFromCode(ahead) != null) {
                            speedY = 0;
                            speedX = 0;
                            return;
                        }
                        break;
                    }
                    // An uncontrolled type 1 in mode 6 takes a jumping player who comes down in
                    // the box above it, putting the player in state 27.
                    if (player.inRange(this, -6, 6, 1, 6) && mode == 6 && GameWorld.isWalkable(player.tileCodeAhead()) && height() <= player.height()
                            && linked == null && player.state == 13) {
                        linked = player;
                        player.linked = this;
                        player.setState(27);
                        return;
                    }
                    break;
                }
            case 1:
                attacker = null;
                stopIfBlockedBehind();
                if (this.health <= 0) {
                    GameScreen.instance.setState(16);
                    return;
                }
                if (animDone) {
                    if (mode == 4) {
                        setState(5);
                        return;
                    }
                    setState(0);
                    return;
                }
                break;
            case 2:
                // The attack strikes other sprites when under control, and hits the player
                // otherwise.
                if (isParamSet(10)) {
                    attackNearby(1);
                } else {
                    hurtPlayer(false);
                }
                if (animDone) {
                    setState(prevState);
                    return;
                }
                break;
            case 4:
                // Applies the new base animation, then state 5 for mode 4 and state 0 otherwise.
                setAnim(0 + mode, true);
                if (mode == 4) {
                    setState(5);
                    return;
                }
                setState(0);
                return;
            case 5:
                {
                    // Mode 4 is left with keys 0x10, 0x40 or 0x80; it stops at doors below anim 4
                    // and at codes below 9 or above 23.
                    if (isParamSet(10)) {
                        int here = GameWorld.tileAt(tileX, tileY);
                        if ((GameScreen.keysHeld & 0x10) != 0) {
                            if (mode != 0 && here >= 9 && here <= 23) {
                                mode = 0;
                                setState(4);
                            }
                        } else if ((GameScreen.keysHeld & 0x40) != 0) {
                            if (mode != 2) {
                                mode = 2;
                                setState(4);
                            }
                        } else if ((GameScreen.keysHeld & 0x80) != 0 && mode != 6 && (inventory[1] & 4) != 0) {
                            mode = 6;
                            setState(4);
                        }
                    }
                    int next = tileCodeNext();
                    Sprite occupant;
                    if ((occupant = spriteFromCode(next)) != null && occupant.type == 16 && occupant.anim < 4) {
                        speedY = 0;
                        speedX = 0;
                    }
                    if (next < 9 || (next & 0x7f) > 23) {
                        speedY = 0;
                        speedX = 0;
                    }
                    // The deflect animation 12 returns to 4 after 9 ticks.
                    if ((anim & 0xfe) == 12 && animTicks > 9) {
                        setAnim(4, true);
                    }
                    break;
                }
            default:
                break;
        }
    }

    final boolean secondHeroHit() {
        // Bombs (type 21) are turned away only while moving in form 4 (state 5, pair 4): the bomb
        // is removed and the hero takes its facing. Blasts with param 10 and any hit in mode 4 do
        // nothing; other hits hurt.
        if (attacker.type == 21) {
            if (state == 5 && (anim & 0xfe) == 4) {
                direction = attacker.direction;
                setAnim(12, true);
                attacker.remove(true);
                attacker = null;
                return false;
            }
            return false;
        }
        if (attacker.type == 29 && attacker.isParamSet(10)) {
            return false;
        }
        if (mode == 4) {
            return false;
        }
        setState(1);
        return true;
    }

    final void enterSecondHeroState() {
        // Animation bases per state, offset by mode: idle 0, hurt 16, attack 24.
        switch (state) {
            case 0:
                setAnim(0 + mode, true);
                return;
            case 1:
                setAnim(16 + mode, true);
                GameScreen.playSound(9, 1);
                return;
            case 2:
                setAnim(24 + mode, true);
                return;
            case 4:
                return;
            case 5:
                setAnim(4, true);
                break;
            default:
                break;
        }
    }

    final void enterCasterState() {
        switch (state) {
            case 0:
                // Hurt: faces the attacker and stands unless param 0 keeps its speed.
                direction = (byte) (15 - attacker.direction);
                setAnim(10, false);
                if (!isParamSet(0)) {
                    speedY = 0;
                    speedX = 0;
                }
                GameScreen.playSound(11, 1);
                return;
            case 1:
                if (isParamSet(0)) {
                    face(player);
                }
                setAnim(4, false);
                return;
            case 2:
                setAnim(6, false);
                return;
            case 4:
                face(player);
                setAnim(0, true);
                break;
            default:
                break;
        }
    }

    final void updateCaster() {
        // Hit, cast and wait states; with param 0 the caster teleports (state 2) instead of
        // waiting.
        updateTile();
        switch (state) {
            case 0:
                stopIfBlockedBehind();
                if (animDone) {
                    if (health <= 0) {
                        spawnChild(14, 0);
                        remove(true);
                        return;
                    }
                    if (isParamSet(0)) {
                        setState(2);
                        return;
                    }
                    setState(4);
                    return;
                }
                break;
            case 1:
                if (animDone) {
                    // One time in three, with the player inside a 30-tile box, the bolt appears on
                    // the player; otherwise it is cast from here with animation 2.
                    if (random(0, 2) >= 2 && inRange(player, -30, 30, -30, 30)) {
                        player.spawnChild(38, 0);
                    } else {
                        spawnChild(38, 2);
                    }
                    setState(4);
                    return;
                }
                break;
            case 2:
                switch (anim & 0xfe) {
                    case 6:
                        if (animDone) {
                            setAnim(12, false);
                        }
                        break;
                    case 8:
                        if (animDone) {
                            setState(1);
                        }
                        break;
                    case 12:
                        if (animTicks > 10) {
                            int spot;
                            // After 10 ticks it tries a random tile beside the player each tick
                            // and reappears there once one is walkable.
                            int col = (spot = randomTileNearPlayer(-4, 4, 15, 25)) & 0xffff;
                            int row;
                            if (GameWorld.isWalkable(GameWorld.tileAt(row = spot >> 16, col))) {
                                placeOnTile(row, col);
                                posY = groundY;
                                setAnim(8, true);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                if (animTicks >= 12) {
                    if (isParamSet(0)) {
                        setState(2);
                        return;
                    }
                    setState(1);
                }
                break;
            default:
                break;
        }
    }

    final void updateBolt() {
        updateTile();
        // Bolt pairs: 0 warns off the map for 25 ticks, 2 flies, 4 strikes for up to 20 ticks; a
        // turned-back flying bolt (param 0) strikes sprites instead of the player.
        switch (anim & 0xfe) {
            case 0:
                onMap = false;
                if (animTicks > 25) {
                    setAnim(4, true);
                    return;
                }
                break;
            case 2:
                if (!isParamSet(0)) {
                    // The player's attack state 12 is immune to flying bolts.
                    if (player.state != 12 && hurtPlayer(false)) {
                        remove(true);
                        return;
                    }
                    break;
                }
                if (attackNearby(1) != null) {
                    remove(true);
                    return;
                }
                break;
            case 4:
                onMap = false;
                if (animTicks > 20) {
                    remove(true);
                    return;
                }
                if (hurtPlayer(false)) {
                    remove(true);
                }
                break;
            default:
                break;
        }
    }

    final void enterGruntState() {
        // Hurt faces the attacker; 3 follows the path in params[1]; 4 and 10 approach the player
        // and turn or stop when blocked; 7 dies; 8 stuns; 9 winds up.
        switch (state) {
            case 0:
                direction = (byte) (15 - attacker.direction);
                setAnim(4, false);
                GameScreen.playSound(11, 1);
                return;
            case 1:
                setAnim(0, true);
                return;
            case 2:
                setAnim(6, false);
                speedY = 0;
                speedX = 0;
                return;
            case 3:
                followPath(1, 2);
                return;
            case 4:
                if (!approach(4, 2, player)) {
                    direction = (byte) (15 - direction);
                    setState(1);
                    return;
                }
                break;
            case 7:
                {
                    spawnChild(14, 0);
                    remove(true);
                    return;
                }
            case 8:
                setAnim(8, true);
                return;
            case 9:
                setAnim(10, true);
                return;
            case 10:
                if (!approach(4, 6, player)) {
                    setState(11);
                    return;
                }
                break;
            case 11:
                speedY = 0;
                speedX = 0;
                setAnim(15, true);
                break;
            default:
                break;
        }
    }

    final void updateGrunt() {
        updateTile();
        lastDirection = direction;
        switch (state) {
            case 0:
                if (animDone) {
                    if (health <= 0) {
                        setState(7);
                        return;
                    }
                    setState(4);
                    return;
                }
                stopIfBlockedBehind();
                return;
            case 1:
                // After 6 ticks a close player triggers the stop-and-strike state 11, a farther
                // one the chase 4.
                if (stateTicks < 6) {
                    return;
                }
                if (inRange(player, -12, 12, -20, 18)) {
                    setState(11);
                    return;
                }
                if (inRange(player, -24, 24, -20, 36)) {
                    setState(4);
                    return;
                }
                break;
            case 2:
                {
                    lastDirection = direction;
                    // Turns with the player, restarting animation 6 and stopping on each turn, and
                    // hurts on contact.
                    face(player);
                    if (lastDirection != direction) {
                        setAnim(6, true);
                        speedY = 0;
                        this.speedX = 0;
                    }
                    hurtPlayer(false);
                    return;
                }
            case 3:
                {
                    // The patrol notices the player in a 24-wide box from -20 to 36, or 12-wide
                    // from -32 to 24 when params[1] is 2.
                    int halfWidth = 24;
                    int maxDepth = 36;
                    int minDepth = -20;
                    if (params[1] == 2) {
                        halfWidth = 12;
                        maxDepth = 24;
                        minDepth = -32;
                    }
                    if (inRange(player, -halfWidth, halfWidth, minDepth, maxDepth)) {
                        setState(4);
                        return;
                    }
                    if (atTarget(0)) {
                        setState(3);
                        return;
                    }
                    break;
                }
            case 4:
                {
                    // The chase winds up a charge (9, then 10) close to the player and pauses (1)
                    // when blocked or at codes above 20.
                    int ahead = tileCodeAhead();
                    if (inRange(player, -12, 12, -20, 18)) {
                        setState(9);
                        return;
                    }
                    if (!blockedAhead() && ahead <= 20) {
                        if (atTarget(4)) {
                            approach(4, 2, player);
                            return;
                        }
                        break;
                    }
                    setState(1);
                    return;
                }
            case 8:
                if (stateTicks > 50) {
                    setState(prevState);
                    return;
                }
                break;
            case 9:
                if (animDone) {
                    setState(10);
                    return;
                }
                break;
            case 10:
                {
                    hurtPlayer(false);
                    int ahead = tileCodeAhead();
                    if (blockedAhead() || ahead > 20) {
                        setState(1);
                    }
                    // A charge lasts at most 100 ticks.
                    if (stateTicks > 100) {
                        setState(1);
                        return;
                    }
                    if (atTarget(4)) {
                        approach(4, 6, player);
                        return;
                    }
                    break;
                }
            case 11:
                {
                    hurtPlayer(false);
                    if (stateTicks > 30) {
                        setState(4);
                    }
                    break;
                }
            default:
                break;
        }
    }

    final void updateDebris() {
        // Debris vanishes with a sound after its pair 2 animation.
        if ((anim & 0xfe) == 2 && animDone) {
            GameScreen.playSound(11, 1);
            remove(true);
        }
    }

    final void updateBlast() {
        // Blasts strike sprites unless param 11 and hurt a player within 5 pixels of the floor
        // unless param 10; param 10 blasts last 10 ticks, others one animation.
        updateTile();
        if (!isParamSet(11)) {
            attackNearby(1);
        }
        if (!isParamSet(10)) {
            if (player.height() <= 5) {
                hurtPlayer(false);
            }
            if (animDone) {
                remove(true);
                return;
            }
        } else if (animTicks > 10) {
            remove(true);
        }
    }

    final void updateExit() {
        // Within 3 tiles the exit sends the player on using params 0 to 2.
        if (inRange(player, -3, 3, -3, 3)) {
            exitLevel(0, 1, 2);
        }
    }

    /**
     * Sets the next level to params[levelIndex] minus 1, full health for the carry-over spawn, and
     * type 0's start tile from two unsigned param bytes doubled. Example: bytes 20 and -56 give
     * tile (40, 400).
     */
    final void exitLevel(int levelIndex, int rowIndex, int colIndex) {
        GameWorld.currentLevel = params[levelIndex] - 1;
        savedHealth = maxHealth;
        spawnX[0] = (params[rowIndex] & 0xff) << 1;
        spawnY[0] = (params[colIndex] & 0xff) << 1;
        spawnX[2] = 0;
        spawnY[2] = 0;
        spawnX[1] = 0;
        spawnY[1] = 0;
        GameScreen.instance.setState(1);
    }

    final void updateSpawner() {
        // Drops a type 21 in state 1 at tick params[1] and restarts its count at tick params[0];
        // -1 becomes 0 at the next moveStep.
        if (animTicks == params[1]) {
            spawnChild(21, 0).setState(1);
            return;
        }
        if (animTicks == params[0]) {
            animTicks = -1;
        }
    }

    final void updateSign() {
        lastDirection = direction;
        // Mode pair 12 hovers 50 pixels above a hero other than the player, the first found among
        // types 0 to 2.
        if ((mode & 0xfe) == 12) {
            if (linked == player || linked == null) {
                for (int heroType = 0; heroType < 3; heroType++) {
                    Sprite hero;
                    if ((hero = player.findByType(heroType)) != null && hero != player) {
                        linked = hero;
                        break;
                    }
                }
            }
            if (linked == null) {
                setAnim(2, false);
                return;
            }
            setAnim(mode, false);
            posX = linked.posX;
            posY = linked.posY - 12800;
            return;
        }
        // Mode pair 34 follows the player showing page GameScreen.page and disappears for good
        // when the player enters the box in params[1..4].
        if ((mode & 0xfe) == 34) {
            linked = player;
            setAnim(mode + GameScreen.page, false);
            posX = linked.posX;
            posY = linked.posY;
            if (playerInParamArea(1)) {
                world.setFlag(id, -1);
                remove(true);
            }
            return;
        }
        if (playerInParamArea(1)) {
            // Inside the box, pair 44 asks GameScreen for state 25; other signs show their text,
            // modes up to 3 only if unflagged, as a dialog with param 5 or else as a 40-tick hint.
            if ((mode & 0xfe) == 44) {
                GameScreen.instance.setState(25);
                world.setFlag(id, -1);
                remove(true);
                return;
            }
            if (mode <= 3 && !world.isFlagged(id) || mode > 3) {
                if (isParamSet(5)) {
                    if (!isParamSet(10)) {
                        showMessage(false, 2, player.type, params[0], true);
                    }
                } else {
                    GameScreen.hintShown = true;
                    GameScreen.hintTimer = 40;
                    GameScreen.hintText = GameWorld.stringTable[params[0]];
                }
                setParam(10, true);
                // Some levels and text indices unlock abilities: level 6 texts 0 and 1 set
                // inventory[1] bits 1 and 2, level 9 text 0 bit 4, level 11 text 2 inventory[2]
                // bit 1.
                if (GameWorld.currentLevel == 6) {
                    if (params[0] == 0) {
                        inventory[1] |= 1;
                    } else if (params[0] == 1) {
                        inventory[1] |= 2;
                    }
                } else if (GameWorld.currentLevel == 9 && params[0] == 0) {
                    inventory[1] |= 4;
                }
                if (GameWorld.currentLevel == 11 && params[0] == 2) {
                    inventory[2] |= 1;
                }
                // Modes up to 3 disappear after showing; others stay and keep their flag.
                if (mode <= 3) {
                    world.setFlag(id, -1);
                    remove(true);
                    return;
                }
                setAnim(mode, false);
                world.setFlag(id, -1);
                return;
            }
        } else if (isParamSet(10)) {
            // Leaving the box resets the sign and hides the hint, so it can show again.
            setAnim(2, false);
            GameScreen.hintTimer = 0;
            setParam(10, false);
        }
    }

    final void updateCamera() {
        // Camera for gate reveals. State 1 travels params[2] ticks: after 32 it has reached the
        // target, activates it and waits; state 0 then heads back over 16 ticks, and on return the
        // camera removes itself and gives control back.
        if (state == 1) {
            if (stateTicks == params[2]) {
                if (stateTicks == 32) {
                    Sprite target;
                    if ((target = activateTarget(mode)).type != 16) {
                        target.spawnChild(14, 0);
                    }
                    speedY = 0;
                    speedX = 0;
                    setState(0);
                    return;
                }
                remove(true);
                GameScreen.cameraMoving = false;
                if (player.type == 0 && player.isParamSet(11)) {
                    player.setState(8);
                } else {
                    player.setState(0);
                }
                if (player.type == 2 || player.type == 1) {
                    player.setParam(10, true);
                }
                GameWorld.setFocus(player);
                return;
            }
        } else if (state == 0 && stateTicks > 20) {
            // A sixteenth of the gap per tick covers it in 16 ticks, less integer rounding.
            // Example: a gap of 4096 moves 256, one pixel, per tick.
            speedX = (player.posX - posX) / 16;
            speedY = (player.posY - posY) / 16;
            params[2] = 16;
            setState(1);
        }
    }

    final void updateRope() {
        // Side ropes (pair 2) start climb animation 48 for a player in reach; other ropes show
        // animation 4 when the player faces them, and swing a linked player.
        if ((anim & 0xfe) == 2) {
            if ((player.anim & 0xfe) == 38) {
                tileY += 24;
                if (player.inRange(this, -6, 6, -2, 12)) {
                    player.setAnim(48, true);
                }
                tileY -= 24;
                return;
            }
        } else {
            tileY += 24;
            if (player.inRange(this, -6, 6, -2, 12)) {
                if (attributes[0] && (player.direction == 12 || player.direction == 3)) {
                    setAnim(4, false);
                } else if (!attributes[0] && (player.direction == 9 || player.direction == 6)) {
                    setAnim(4, false);
                }
            } else {
                setAnim(0, false);
            }
            tileY -= 24;
            if (player.linked == this && (player.anim & 0xfe) == 38) {
                player.setAnim(40, true);
                if ((player.direction & 1) != 0) {
                    player.posX = posX + 5632;
                } else {
                    player.posX = posX - 5632;
                }
                if ((player.direction & 8) != 0) {
                    player.posY = posY + 18432;
                } else {
                    player.posY = posY + 13312;
                }
                // The scroll shifts by the player's offset from the rope, one step per 1024 units
                // (4 pixels).
                GameWorld.setScroll((byte) (32 - (posX - player.posX >> 10)), (byte) (32 - (posY - player.posY >> 10)));
            }
        }
    }

    final void enterRiderState() {
        // Rider states: hurt faces the attacker, 1 hides off the map, 4 approaches, 7 faces the
        // player and mounts a type 8 child.
        onMap = true;
        switch (state) {
            case 0:
                direction = (byte) (15 - attacker.direction);
                setAnim(10, true);
                return;
            case 1:
                onMap = false;
                setAnim(8, true);
                return;
            case 2:
                setAnim(6, true);
                return;
            case 3:
                setAnim(0, true);
                return;
            case 4:
                if (!approach(1, 2, player)) {
                    setState(3);
                    return;
                }
                break;
            case 6:
                setAnim(4, true);
                return;
            case 7:
                face(player);
                setAnim(12, true);
                linked = spawnChild(8, 0);
                break;
            default:
                break;
        }
    }

    final void updateRider() {
        updateTile();
        switch (state) {
            case 0:
                // Checks the path behind, then restores the facing.
                direction = (byte) (15 - direction);
                if (pathBlocked()) {
                    speedY = 0;
                    this.speedX = 0;
                }
                direction = (byte) (15 - direction);
                if (animDone) {
                    // Even hit counts lead to the mount attack (state 7), odd ones to the chase.
                    if (mode % 2 == 0) {
                        setState(7);
                        return;
                    }
                    setState(4);
                    return;
                }
                break;
            case 1:
                if (playerInParamArea(2)) {
                    setState(6);
                    return;
                }
                break;
            case 2:
                if (animDone) {
                    setAnim(8, false);
                }
                if (stateTicks > 20) {
                    setState(6);
                    return;
                }
                break;
            case 3:
                if (stateTicks > 15) {
                    setState(7);
                }
                break;
            case 4:
                {
                    // Close to the player it pauses (3), then attacks.
                    if (inRange(player, -6, 6, -9, 9)) {
                        setState(3);
                        return;
                    }
                    if (atTarget(1)) {
                        setState(4);
                        return;
                    }
                    if (pathBlocked()) {
                        setState(4);
                        return;
                    }
                    break;
                }
            case 6:
                if (animDone) {
                    setState(4);
                    return;
                }
                break;
            case 7:
                if (animDone) {
                    // Phase 12 sets the mount's animation 2 and leaves a flame; at the next end
                    // the mount is removed.
                    if ((anim & 0xfe) == 12) {
                        setAnim(14, true);
                        linked.setAnim(2, true);
                        spawnChild(39, 0);
                        return;
                    }
                    linked.remove(true);
                    linked = null;
                    setState(4);
                    return;
                }
                break;
            default:
                break;
        }
    }

    final void updateFlame() {
        // Flames hurt on contact for 20 ticks.
        updateTile();
        hurtPlayer(false);
        if (animTicks > 20) {
            remove(true);
        }
    }

    final void enterHopperState() {
        // Hopper states; state 2 leaps toward the player.
        switch (state) {
            case 0:
                setAnim(2, true);
                return;
            case 1:
                setAnim(6, true);
                return;
            case 2:
                {
                    approach(1, 0, player);
                    return;
                }
            case 3:
                setAnim(4, true);
                return;
            case 4:
                setAnim(0, true);
                return;
            case 5:
                setAnim(8, true);
                break;
            default:
                break;
        }
    }

    final void updateHopper() {
        updateTile();
        switch (state) {
            case 0:
                // Wakes when the player enters its box, first waiting 20 ticks when param 5 is
                // set.
                if (playerInParamArea(1)) {
                    if (isParamSet(5)) {
                        setState(1);
                        return;
                    }
                    setState(2);
                    return;
                }
                break;
            case 1:
                if (stateTicks > 20) {
                    setState(2);
                    return;
                }
                break;
            case 2:
                if (inRange(player, -4, 4, -4, 4)) {
                    setState(3);
                    return;
                }
                // Code 30 ahead stops it and re-aims.
                if (tileCodeAhead() == 30) {
                    speedY = 0;
                    speedX = 0;
                    approach(1, 0, player);
                    return;
                }
                if (atTarget(1)) {
                    approach(1, 0, player);
                    return;
                }
                // Re-aims on reaching its target or when the player is farther than at the last
                // aim.
                if (Math.abs(deltaX(player)) + Math.abs(deltaY(player)) > distance) {
                    approach(1, 0, player);
                    return;
                }
                break;
            case 3:
                {
                    hurtPlayer(false);
                    if (animDone) {
                        // After the strike it rises 25 pixels and waits (state 4) until code 30
                        // ahead or 15 ticks.
                        posY = groundY - 6400;
                        setState(4);
                    }
                    if (tileCodeAhead() == 30) {
                        speedY = 0;
                        speedX = 0;
                        return;
                    }
                    break;
                }
            case 4:
                if (tileCodeAhead() != 30 && stateTicks <= 15) {
                    break;
                }
                setState(1);
                return;
            case 5:
                // Recoil: with code 30 behind, it slides 2 pixels each way instead.
                direction = (byte) (15 - direction);
                if (tileCodeAhead() == 30) {
                    speedY = 0;
                    speedX = 0;
                    posX += 512;
                    posY += 512;
                    groundY += 512;
                }
                direction = (byte) (15 - direction);
                if (stateTicks > 6) {
                    setState(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wakes sprite targetId, asking GameWorld.spawnActor when no sprite has it. Doors in state -1
     * return to params[0] and others start opening; type 17 on anim 10 switches to anim 4; type 26
     * is removed.
     */
    final Sprite activateTarget(int targetId) {
        Sprite target;
        if ((target = GameWorld.getSprite(targetId)) == null) {
            target = GameWorld.spawnActor(targetId, true);
        } else if (target.type == 26) {
            target.remove(true);
        }
        if (target.type == 16) {
            if (target.state == -1) {
                target.setState(target.params[0]);
            } else {
                target.setState(5);
            }
        } else if (target.type == 17 && target.anim == 10) {
            target.setAnim(4, true);
        }
        return target;
    }

    final void updateGate() {
        // Ready when each required id in params[0..2], ended by -1, is cleared or activated. When
        // ready it activates the targets in params[3..5]; when it stops being ready, its doors go
        // back to state 3.
        boolean ready = true;
        byte requiredId;
        for (int index = 0; index <= 2 && (requiredId = params[index]) != -1; index++) {
            if (!GameWorld.isCleared(requiredId)) {
                Sprite required;
                if ((required = GameWorld.getSprite(requiredId)) == null) {
                    ready = false;
                    break;
                }
                if (!required.activated) {
                    ready = false;
                    break;
                }
            }
        }
        if (state == 0) {
            if (ready) {
                for (int index = 3; index <= 5 && params[index] != -1; index++) {
                    if (attributes[0]) {
                        GameScreen.playSound(3, 1);
                    }
                    // With param 6 the first target is revealed by a camera flying from the
                    // player, which activates it on arrival.
                    if (isParamSet(6) && index == 3) {
                        // The target position comes from the level entity data, 6 bytes into the
                        // record, the same pixel x and y that loadState reads.
                        int offset = GameWorld.entityOffsets[params[3]] + 6;
                        int targetPosX = GameWorld.readInt16(GameWorld.entityData, offset) << 8;
                        int targetPosY = GameWorld.readInt16(GameWorld.entityData, offset + 2) << 8;
                        Sprite camera;
                        (camera = player.spawnChild(28, 2)).speedX = (targetPosX - player.posX) / 32;
                        camera.speedY = (targetPosY - player.posY) / 32;
                        camera.params[2] = 32;
                        camera.mode = params[3];
                        camera.setState(1);
                        if (player.type == 0) {
                            // The player is parked during the reveal; updateCamera restores it.
                            player.setState(26);
                        } else {
                            player.setParam(10, false);
                            player.setState(0);
                        }
                        GameWorld.setFocus(camera);
                        GameScreen.cameraMoving = true;
                    } else {
                        activateTarget(params[index]);
                    }
                }
                // Param 7 gates fire once.
                if (isParamSet(7)) {
                    remove(true);
                    return;
                }
                setState(1);
                return;
            }
        } else if (state == 1 && !ready) {
            // Target doors are put back in state 3 when readiness is lost.
            for (int index = 3; index <= 5 && params[index] != -1; index++) {
                Sprite target;
                if ((target = GameWorld.getSprite(params[index])) != null && target.type == 16) {
                    target.setState(3);
                }
            }
            setState(0);
            return;
        }
    }

    final void updateBomb() {
        updateTile();
        // Thrown bombs (state 0) strike once and vanish 4 ticks later; dropped bombs (state 1)
        // knock down a type 0 on the facing tile and vanish on a resting block.
        switch (state) {
            case 0:
                {
                    if (attackNearby(1) != null) {
                        params[11] = 1;
                        stateTicks = 0;
                    }
                    if (isParamSet(11) && stateTicks > 4) {
                        remove(true);
                        return;
                    }
                    break;
                }
            case 1:
                {
                    Sprite below;
                    if ((below = spriteFromCode(tileCodeAhead())) == null) {
                        return;
                    }
                    if (below.type == 0) {
                        below.setState(19);
                        return;
                    }
                    if (below.type == 11 && below.posY >= below.groundY) {
                        remove(true);
                    }
                    break;
                }
            default:
                break;
        }
    }

    final void updateSwitch() {
        // Switch pairs: 0 pressed, 2 waiting, 4 latched by a hit. A timer in params[0] lets
        // pressed and latched switches fall back after that many ticks.
        switch (anim & 0xfe) {
            case 0:
                if (params[0] > 0 && animTicks >= params[0]) {
                    activated = false;
                    checkPressed();
                    if (!activated) {
                        setAnim(2, false);
                        return;
                    }
                }
                break;
            case 2:
                checkPressed();
                if (activated) {
                    GameScreen.playSound(5, 1);
                    return;
                }
                break;
            case 4:
                if (params[0] > 0 && animTicks >= params[0]) {
                    activated = false;
                    setAnim(6, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pulls nearby loose blocks onto the switch, then counts it pressed when the marked sprite on
     * its tile is on the floor and is type 0, 2, 11, 40, or type 1 in mode 0 or 6.
     */
    final void checkPressed() {
        pullBlocks();
        Sprite occupant;
        if ((occupant = spriteFromCode(GameWorld.tileAt(tileX, tileY))) != null
                && (occupant.type == 0 || occupant.type == 11 || occupant.type == 40 || occupant.type == 2
                        || occupant.type == 1 && (occupant.mode == 0 || occupant.mode == 6))
                && occupant.height() == 0) {
            setAnim(0, false);
            activated = true;
            animTicks = 0;
            return;
        }
    }

    final void updatePlate() {
        // Active while sprite params[0] stands on the floor on exactly this tile; nearby loose
        // blocks are pulled onto it too.
        activated = false;
        linked = GameWorld.getSprite(params[0]);
        pullBlocks();
        if (linked != null && linked.posY >= linked.groundY && linked.tileX == tileX && linked.tileY == tileY) {
            activated = true;
        }
    }

    /**
     * Three bosses share a cycle through bossTurn and bosses: the one whose turn it is attacks (7,
     * 1), turns weak (4) when hit by its weakness, takes a hit (3), then all reposition (8, 9) and
     * wait or shake (0, 6). spawnRocks is served by the first boss to update.
     */
    final void updateBoss() {
        if (spawnRocks) {
            for (int index = 0; index < 6; index++) {
                int spot;
                int col = (spot = randomTileNearPlayer(-18, 18, -12, 12)) & 0xffff;
                int row;
                if (GameWorld.isWalkable(GameWorld.tileAt(row = spot >> 16, col))) {
                    Sprite rock;
                    (rock = spawnChild(25, 10)).placeOnTile(row, col);
                    // Rocks fall from 180 to 200 pixels above their tiles, each with a shadow on
                    // its floor.
                    rock.posY = rock.groundY - (180 + random(0, 20) << 8);
                    rock.addShadow(0);
                    rock.shadow.posY = rock.shadow.groundY;
                }
            }
            spawnRocks = false;
            return;
        }
        switch (state) {
            case 0:
                if (bossTurn == params[0]) {
                    setState(7);
                    return;
                }
                break;
            case 1:
                {
                    hurtPlayer(false);
                    // Param 11 marks a pause after firing: speeds saved in targetX and targetY
                    // come back 30 ticks later, since stateTicks was zeroed when firing.
                    if (isParamSet(11)) {
                        if (stateTicks % 30 == 0) {
                            setParam(11, false);
                            this.speedX = targetX;
                            speedY = targetY;
                        }
                        return;
                    }
                    // Bounces between tile rows 30 and 58 when flipped, 60 and 86 otherwise.
                    if (tileX < (attributes[0] ? 30 : 60) && this.speedX < 0) {
                        this.speedX = 0 - this.speedX;
                        speedY = 0 - speedY;
                    } else if (tileX > (attributes[0] ? 58 : 86) && this.speedX > 0) {
                        this.speedX = 0 - this.speedX;
                        speedY = 0 - speedY;
                    }
                    // Slot 0 rolls a rock every 10 ticks, slot 1 three rocks every 20, slot 2 a
                    // wave with a flame every 15 until its own wave hits it (param 10), then
                    // charges when the player lines up within 3 tiles.
                    if (params[0] == 0) {
                        if (stateTicks % 10 == 0) {
                            spawnFromBoss(25, 14);
                            return;
                        }
                        break;
                    }
                    if (params[0] == 1) {
                        if (stateTicks % 20 == 0) {
                            spawnFromBoss(25, 16);
                            Sprite left = spawnFromBoss(25, 16);
                            left.posX += 4096;
                            left.groundY = left.posY += attributes[0] ? -2048 : 2048;
                            Sprite right = spawnFromBoss(25, 16);
                            right.posX -= 4096;
                            right.groundY = right.posY += attributes[0] ? 2048 : -2048;
                            return;
                        }
                        break;
                    }
                    if (isParamSet(10)) {
                        if (attributes[0] && Math.abs(deltaX(player)) < 3 || !attributes[0] && Math.abs(deltaY(player)) < 3) {
                            setState(2);
                            return;
                        }
                        break;
                    }
                    if (stateTicks % 15 == 0) {
                        Sprite wave;
                        (wave = spawnFromBoss(45, 0)).setParam(0, true);
                        Sprite flame;
                        (flame = spawnFromBoss(39, 0)).setParam(10, true);
                        flame.speedX = wave.speedX;
                        flame.speedY = wave.speedY;
                        setParam(11, true);
                        targetX = this.speedX;
                        targetY = speedY;
                        speedY = 0;
                        this.speedX = 0;
                        stateTicks = 0;
                        return;
                    }
                    break;
                }
            case 2:
                {
                    hurtPlayer(false);
                    if ((anim & 0xfe) == 36) {
                        if (animTicks > 15) {
                            setAnim(38, true);
                            // All type 44 sprites share one frames object, so widening hitbox[2]
                            // by 8 affects every boss until it is reduced again.
                            frames.hitbox[2] += 8;
                            return;
                        }
                        break;
                    }
                    if ((anim & 0xfe) == 38 && animDone) {
                        setState(4);
                        return;
                    }
                    break;
                }
            case 3:
                // The turn passes on; a dead boss leaves its slot, and the last one goes to state
                // 10 instead of being removed.
                if (animDone) {
                    bossTurn++;
                    if (health <= 0) {
                        bosses[params[0]] = null;
                        boolean allDefeated = true;
                        for (int slot = 0; slot < 3; slot++) {
                            if (bosses[slot] != null) {
                                allDefeated = false;
                            }
                        }
                        if (allDefeated) {
                            setState(10);
                            return;
                        }
                        remove(true);
                    } else {
                        setParam(10, false);
                    }
                    for (int slot = 0; slot < 3; slot++) {
                        if (bosses[slot] != null) {
                            bosses[slot].setState(8);
                        }
                    }
                    return;
                }
                break;
            case 4:
                {
                    hurtPlayer(false);
                    if (stateTicks > 40) {
                        if (params[0] == 2) {
                            frames.hitbox[2] -= 8;
                        }
                        setState(1);
                        return;
                    }
                    break;
                }
            case 6:
                {
                    hurtPlayer(false);
                    shakeScreen();
                    if (animTicks > 90) {
                        setState(0);
                        return;
                    }
                    for (int index = 0; index < GameWorld.activeCount; index++) {
                        Sprite other;
                        if ((other = GameWorld.actorPool[index]).type == 25 || other.type == 29 && !other.isParamSet(10)) {
                            return;
                        }
                    }
                    spawnRocks = true;
                    return;
                }
            case 7:
                if (animDone) {
                    setState(1);
                    return;
                }
                break;
            case 8:
                if (animDone) {
                    // When its animation ends: the slot whose turn it is goes to the first set of
                    // positions, or passes the turn on if empty; the first other slot reached uses
                    // the third set and sets the flag, and later slots use the second set.
                    if (bossTurn > 2) {
                        bossTurn = 0;
                    }
                    boolean placedFront = false;
                    for (int slot = 0; slot < 3; slot++) {
                        if (bossTurn == slot) {
                            if (bosses[slot] == null) {
                                bossTurn++;
                            } else {
                                bosses[slot].direction = bosses[slot].attributes[0] ? (byte) 3 : (byte) 6;
                                bosses[slot].setState(9);
                                bosses[slot].posX = bosses[slot].attributes[0] ? 30720 : 90624;
                                bosses[slot].posY = bosses[slot].groundY = bosses[slot].attributes[0] ? 4352 : 4096;
                            }
                        } else if (placedFront) {
                            if (bosses[slot] != null) {
                                bosses[slot].direction = bosses[slot].attributes[0] ? (byte) 3 : (byte) 6;
                                bosses[slot].setState(9);
                                bosses[slot].posX = bosses[slot].attributes[0] ? 39936 : 98304;
                                bosses[slot].posY = bosses[slot].groundY = bosses[slot].attributes[0] ? -256 : 6656;
                                bosses[slot].groundY += 46080;
                            }
                        } else {
                            if (bosses[slot] != null) {
                                bosses[slot].direction = bosses[slot].attributes[0] ? (byte) 3 : (byte) 6;
                                bosses[slot].setState(9);
                                bosses[slot].posX = bosses[slot].attributes[0] ? 21504 : 76800;
                                bosses[slot].posY = bosses[slot].groundY = bosses[slot].attributes[0] ? 4608 : 0;
                                bosses[slot].groundY += 46080;
                            }
                            placedFront = true;
                        }
                    }
                    return;
                }
                break;
            case 9:
                // After 6 ticks a turn back at slot 0 starts the rock shower with all bosses
                // shaking; otherwise they all wait.
                if (stateTicks > 6) {
                    if (bossTurn == 0) {
                        spawnRocks = true;
                    }
                    for (int slot = 0; slot < 3; slot++) {
                        if (bosses[slot] != null) {
                            if (spawnRocks) {
                                bosses[slot].setState(6);
                            } else {
                                bosses[slot].setState(0);
                            }
                        }
                    }
                    return;
                }
                break;
            case 10:
                // The last boss removes itself 12 ticks after its ending blast.
                if (stateTicks > 12) {
                    remove(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Children start 56 pixels to the side chosen by flip and 56 pixels lower, with the boss's
     * facing, linked to it so damage is credited to the boss.
     */
    final Sprite spawnFromBoss(int childType, int childAnim) {
        int offset = attributes[0] ? 56 : -56;
        Sprite child;
        (child = GameWorld.spawnActor(childType, false)).posX = posX + (offset << 8);
        child.groundY = groundY + 14336;
        child.posY = child.groundY;
        child.direction = direction;
        child.setAnim(childAnim, true);
        child.linked = this;
        return child;
    }

    final boolean bossHit() {
        // Each slot has one weakness in state 1: slot 0 blasts, slot 1 type 41, slot 2 its own
        // wave arms a charge. In state 4 only the type 0 hero lands the hit.
        if (state == 1) {
            if (params[0] == 0) {
                if (attacker.type == 29) {
                    setState(4);
                }
            } else if (params[0] == 1) {
                if (attacker.type == 41) {
                    setState(4);
                }
            } else if (attacker.type == 45) {
                setParam(10, true);
            }
        } else if (state == 4 && attacker.type == 0) {
            setState(3);
            return true;
        }
        return false;
    }

    final void enterBossState() {
        switch (state) {
            case 0:
                setAnim(12 + (params[0] << 1), true);
                return;
            case 1:
                setAnim(30 + (params[0] << 1), true);
                return;
            case 2:
                setAnim(36, true);
                return;
            case 3:
                if (params[0] == 2) {
                    frames.hitbox[2] -= 8;
                }
                setAnim(24 + (params[0] << 1), true);
                GameScreen.playSound(11, 1);
                return;
            case 4:
                setAnim(40 + (params[0] << 1), true);
                return;
            case 6:
                setAnim(46 + (params[0] << 1), true);
                return;
            case 7:
                setAnim(18 + (params[0] << 1), true);
                return;
            case 8:
                setAnim(0 + (params[0] << 1), true);
                return;
            case 9:
                setAnim(6 + (params[0] << 1), true);
                return;
            case 10:
                {
                    spawnChild(29, 4);
                    break;
                }
            default:
                break;
        }
    }
}
