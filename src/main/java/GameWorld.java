/*
 * Keeps the game world in static fields and runs it: loading resource blobs, an LZMA decoder for
 * the compressed map and animation data, a 40-slot actor pool, scripted scenes, a ring-buffered
 * tile background with its camera, and a save record. Start-up loading runs through loadGameStep
 * (blobs, then strings, sprite definitions, level table and images), and each level through
 * loadLevelStep (clear, tiles, level strings, entities). Later steps read blobs or tables that
 * earlier steps stored, so the step order matters. loadScene fills the parallel sequence arrays,
 * updateScene or finishSequence plays them, and releaseScene frees them. A packed cell coordinate
 * system (high 16 bits and low 16 bits) links positions to the tileFlags collision table.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameWorld {
	/**
	 * Indexed by sprite type byte; loadSpriteDefs must run before loadLevelTable and loadScene,
	 * which index into it.
	 */
	static SpriteFrames[] spriteDefs;
	/**
	 * One saved health value per player slot, filled from the save record by loadRecordStore.
	 */
	static int[] savedHealths;
	public static int currentLevel;
	/**
	 * Slots 0..activeCount-1 of actorPool hold live actors and the rest hold reset spares;
	 * sortedActors holds the same live actors in depth order.
	 */
	static Sprite[] actorPool, sortedActors;
	static int entityCount;
	/**
	 * Maps an actor id to its pool slot, or -1 when that id is not live; ids 0..99 come from level
	 * entity data and 100..129 are handed out at run time.
	 */
	static short[] actorIndexById;
	public static short activeCount = 0;
	/**
	 * Set by removeSprite when a swap moves another actor into the current slot, so updateActors
	 * runs that slot again.
	 */
	public static boolean dirty = false;
	/**
	 * Four shorts per entity (left, top, right, bottom in pixels), read from the entity records by
	 * loadEntities.
	 */
	static short[] activationBoxes;
	/**
	 * Table of cumulative 4-byte end offsets for the section opened last; closeSection sets it to
	 * null, so sectionSize only works between openSection and closeSection.
	 */
	static byte[] entryOffsets;
	static int entryTotal = 0;
	static ByteArrayInputStream currentStream;
	static byte[] rangeInput;
	static int rangeInputLength;
	/**
	 * Range coder width and code value, kept in longs so the unsigned 32-bit values used by LZMA
	 * do not go negative.
	 */
	static long rangeRange;
	static long rangeCode;
	/**
	 * Output of decompress; each reader sets it to null once parsed so the memory can be
	 * collected.
	 */
	static byte[] decodedBuffer;
	static int rangeInputPos;
	/**
	 * Adaptive 11-bit probabilities (0..2048) for the LZMA decoder, allocated by decompress and
	 * freed right after decoding.
	 */
	private static short[] rangeProbs;
	/**
	 * Parallel arrays with one entry per scene step, indexed by sequenceCursor; a negative dialog
	 * or hint index means none.
	 */
	static int[] sequenceDurations, sequenceFocus, sequenceHints, sequenceFlags, sequenceDialogs;
	/**
	 * Per step, the scene actor indices and animation ids of each entry, matched by position with
	 * sequenceDirections.
	 */
	static int[][] sequenceActors, sequenceAnims;
	static byte[][] sequenceDirections;
	static int sceneLevel, exitTarget;
	
	static int sequenceCursor;
	static int frameCounter, focusActorIndex;
	/**
	 * Both sized 50 and filled from index 0 up to sceneActorCount; visibleActors is re-sorted by
	 * groundY while sceneActors keeps the scene file order.
	 */
	static Sprite[] sceneActors, visibleActors;
	static int nextScene, pendingMessage;

	static boolean sceneMusic;
	static int messageIcon;
	static boolean fadePending = false, scrollMessage, messageMusic;
	
	/**
	 * Raw bytes of /t.bin read by the constructor, at most 8585 of them.
	 */
	static byte[] mapData = new byte[8585];
	static int sceneActorCount = 0;
	static Sprite pendingActor = null;
	static boolean sequenceDone = false;
	
	static boolean levelChanged = false;
	
	static int pendingScene;

	static String[] labels, resourceNames, stringTable;
	static int[] entityOffsets;
	static byte[][] resourceBlobs;
	static byte[] entityData;

	/**
	 * For each level-table entry, one bit per sprite image index; spriteFlagValues holds which of
	 * those masked bits are set.
	 */
	static long[] spriteFlagMasks;
	static long[] spriteFlagValues;
	/**
	 * Save record: byte 0 level, six bytes per player slot from byte 1, bytes 20..23 item and
	 * counters, then 80 flag bytes per level from byte 33.
	 */
	static byte[] recordData;
	public static int cameraX, cameraY, tilesetImage, mapTilesWide, mapTilesHigh, mapCols, mapRows;
	private static int tilesetColumns;
	/**
	 * Tile words of the background map, row by row; the low byte is the frame in the tileset and
	 * bits 14 and 15 are flip flags.
	 */
	static short[] tileIndices;
	/**
	 * Collision codes, two entries per 6x6 block of cells; bit 7 plus the bits above 7 are marks
	 * added by markCell or markDoor.
	 */
	public static short[] tileFlags;
	static int tileFlagCount;
	/**
	 * Tile rectangle already painted into screenImage; drawView compares against it to paint only
	 * newly exposed columns and rows.
	 */
	private static int viewLeftTile, viewTopTile, viewRightTile, viewBottomTile;
	/**
	 * A 208x192 back buffer of 13 by 24 tiles of 16x8 pixels, used as a ring buffer for the
	 * 176x180 view.
	 */
	public static Image screenImage;
	public static Graphics screenGraphics;
	static Sprite focusActor;
	static int maxCameraX, minCameraX, maxCameraY, minCameraY;
	
	/**
	 * Where the focus actor sits in the view, in 64ths of its width and height; 32 puts it in the
	 * centre.
	 */
	public static byte cameraFocusX = 32, cameraFocusY = 32;

	/**
	 * Builds the 40-slot pool, the id table for ids 0..129, the back buffer and its Graphics, and
	 * reads /t.bin into mapData; a failed read is ignored.
	 */
	public GameWorld() {
		actorPool = new Sprite[40];
		for (int slot = 0; slot < 40; slot++) {
			actorPool[slot] = new Sprite();
			actorPool[slot].reset();
		}
		sortedActors = new Sprite[40];
		actorIndexById = new short[130];
		sceneActors = new Sprite[50];
		visibleActors = new Sprite[50];
		screenImage = Image.createImage(208, 192);
		screenGraphics = screenImage.getGraphics();
		tilesetImage = -1;
		GameScreen.setDirectGraphics(screenGraphics);
		try {
			String path = "/t.bin";
			DataInputStream stream;
			(stream = new DataInputStream(path.getClass().getResourceAsStream(path))).read(mapData);
			stream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Takes the first spare pool slot (index activeCount) and returns null when all 40 are live.
	 * With fromStream false, id is a kind passed to setKind and the actor gets the first free
	 * run-time id; with fromStream true, id is an entity index whose state is loaded from
	 * entityData and whose flags byte (record offset 4) gets bit 8 set.
	 */
	public static final Sprite spawnActor(int id, boolean fromStream) {
		if (activeCount < 40) {
			Sprite actor;
			(actor = actorPool[activeCount]).poolSlot = activeCount;
			if (!fromStream) {
				// ids 100..129 are reserved for actors created at run time
				for (int idx = 100; idx < 130; idx++) {
					if (actorIndexById[idx] == -1) {
						actor.id = idx;
						actorIndexById[idx] = activeCount;
						break;
					}
				}
				actor.setKind(id);
			} else {
				actor.id = id;
				actorIndexById[id] = activeCount;
				actor.loadState(entityData, entityOffsets[id]);
				entityData[entityOffsets[id] + 4] |= 8;
			}
			activeCount++;
			actor.spawn();
			return actor;
		}
		return null;
	}

	/**
	 * Frees an actor by swapping the last live actor into its slot so live actors stay packed at
	 * the front of the pool. Entity actors (id below 100) can write their state back into
	 * entityData first. Example: with five live actors, removing slot 1 moves slot 4 into slot 1,
	 * updates its id mapping, and parks the removed actor at slot 4.
	 */
	public static final void removeSprite(Sprite actor, boolean saveState) {
		int id = actor.id;
		actorIndexById[id] = -1;
		if (saveState && id < 100) {
			actor.saveState(entityData, entityOffsets[id]);
		}
		activeCount--;
		// move the last active actor into the freed slot
		if (actor.poolSlot != activeCount) {
			dirty = true;
			short slot = actor.poolSlot;
			// Actors whose id is negative have no id mapping to update.
			if (actorPool[activeCount].id >= 0) {
				actorIndexById[actorPool[activeCount].id] = slot;
			}
			actorPool[slot] = actorPool[activeCount];
			actorPool[slot].poolSlot = slot;
			actorPool[activeCount] = actor;
		}
		actor.reset();
	}

	/**
	 * Resets every pool slot and the whole id table, leaving no live actors.
	 */
	static final void resetActors() {
		for (int slot = 0; slot < 40; slot++) {
			actorPool[slot].reset();
		}
		for (int idx = 0; idx < 130; idx++) {
			actorIndexById[idx] = -1;
		}
		activeCount = 0;
	}

	/**
	 * Returns the live actor with this id, or null for a negative or unmapped id.
	 */
	static final Sprite getSprite(int id) {
		if (id < 0) {
			return null;
		}
		if (actorIndexById[id] >= 0) {
			return actorPool[actorIndexById[id]];
		}
		return null;
	}

	/**
	 * True when bit 2 of the entity's flags byte is set.
	 */
	static final boolean isCleared(int index) {
		if ((entityData[entityOffsets[index] + 4] & 2) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Decides whether an entity from the level data should be spawned: its flags need bit 8 set
	 * and bit 2 clear; bit 4 spawns it anywhere, otherwise a focus actor must exist and the
	 * entity's box must overlap the 176x180 view. Example: camera at (100, 50) and box left 300
	 * fails because 100 + 176 < 300.
	 */
	static final boolean hitTest(int flags, int index) {
		if ((flags & 8) == 0 || (flags & 2) != 0) {
			return false;
		}
		if ((flags & 4) != 0) {
			return true;
		}
		if (focusActor == null) {
			return false;
		}
		// index is the entity number times four, the start of its box in activationBoxes.
		short left = activationBoxes[index++];
		short top = activationBoxes[index++];
		if (cameraX + 176 < left || cameraY + 180 < top) {
			return false;
		}
		short right = activationBoxes[index++];
		short bottom = activationBoxes[index];
		if (cameraX > right || cameraY > bottom) {
			return false;
		}
		return true;
	}

	/**
	 * First spawns every unspawned entity that passes hitTest, then moves each live actor;
	 * spawning inside the loop is safe because new actors go to the end of the pool.
	 */
	public static final void updateActors() {
		for (int idx = 0; idx < entityCount; idx++) {
			if (actorIndexById[idx] == -1 && hitTest(entityData[entityOffsets[idx] + 4], idx * 4)) {
				spawnActor(idx, true);
			}
		}
		for (int idx = 0; idx < activeCount; idx++) {
			Sprite actor;
			(actor = actorPool[idx]).moveStep();
			sortedActors[idx] = actor;
			// A moveStep that removed an actor moved another one into this slot, so the index
			// steps back to process it too.
			if (dirty) {
				idx--;
				dirty = false;
			}
		}
		centerCamera(true);
	}

	/**
	 * Copies the live actors and orders them by ascending groundY before advancing each animation
	 * in that order.
	 */
	public static final void sortActors() {
		if (activeCount < 0) {
			activeCount = 0;
		}
		System.arraycopy(actorPool, 0, sortedActors, 0, activeCount);
		quickSortActors(0, activeCount - 1, sortedActors);
		for (int idx = 0; idx < activeCount; idx++) {
			sortedActors[idx].advanceAnimation(cameraX, cameraY);
		}
	}

	/**
	 * Opens an entry of one of the seven blobs. A blob starts with an unsigned short entry count,
	 * then one 4-byte big-endian end offset per entry, then the data; entry n starts at the end
	 * offset of entry n-1. Example: end offsets 10 and 25 put entry 1 at 10 bytes past the table
	 * with a size of 15. Section 7 or above gives null.
	 */
	static final DataInputStream openSection(int section, int index) throws Exception {
		if (section >= 7) {
			return null;
		}
		currentStream = new ByteArrayInputStream(resourceBlobs[section]);
		DataInputStream stream;
		entryTotal = (stream = new DataInputStream(currentStream)).readUnsignedShort();
		entryOffsets = new byte[entryTotal * 4];
		stream.readFully(entryOffsets, 0, entryTotal * 4);
		int skip = 0;
		if (index > 0) {
			skip = readInt32(entryOffsets, (index - 1) * 4);
		}
		stream.skip(skip);
		return stream;
	}

	/**
	 * Size of an entry as its end offset minus the previous entry's end offset, read from the
	 * table of the section opened last.
	 */
	static final int sectionSize(int index) {
		int start = 0;
		if (index > 0) {
			start = readInt32(entryOffsets, (index - 1) * 4);
		}
		return readInt32(entryOffsets, index * 4) - start;
	}

	/**
	 * Releases the stream and the offset table; call only after any sectionSize lookups for the
	 * same section.
	 */
	static final void closeSection(DataInputStream stream) throws Exception {
		stream.close();
		if (currentStream != null) {
			currentStream.close();
			currentStream = null;
		}
		entryOffsets = null;
		System.gc();
	}

	/**
	 * In-place quicksort by groundY using the last element as pivot; the right scan stops at lo so
	 * it cannot run below the range.
	 */
	public static final void quickSortActors(int lo, int hi, Sprite[] actors) {
		if (hi <= lo) {
			return;
		}
		int left = lo - 1;
		int right = hi;
		int pivot = actors[hi].groundY;
		while (true) {
			left++;
			if (actors[left].groundY >= pivot) {
				do {
					right--;
				} while (pivot < actors[right].groundY && right != lo);
				if (left >= right) {
					break;
				}
				Sprite tmp = actors[left];
				actors[left] = actors[right];
				actors[right] = tmp;
			}
		}
		Sprite tmp = actors[left];
		actors[left] = actors[hi];
		actors[hi] = tmp;
		quickSortActors(lo, left - 1, actors);
		quickSortActors(left + 1, hi, actors);
	}

	/**
	 * Big-endian unsigned reads; masking each byte with 0xff stops sign extension.
	 */
	static final int readInt32(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
	}

	static final int readInt16(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
	}

	/**
	 * Feeds the range decoder; past the end of the input it returns 255 instead of failing.
	 */
	static final int nextRangeByte() {
		if (rangeInputPos == rangeInputLength) {
			return 255;
		}
		return rangeInput[rangeInputPos++] & 0xff;
	}

	/**
	 * Starts LZMA range decoding with a full 32-bit range, loading the first five input bytes into
	 * the code.
	 */
	static final void initRangeDecoder(byte[] data, int length) {
		rangeInput = data;
		rangeInputLength = length;
		rangeInputPos = 0;
		rangeCode = 0L;
		rangeRange = 4294967295L;
		for (int byteIndex = 0; byteIndex < 5; byteIndex++) {
			rangeCode = rangeCode << 8 | nextRangeByte();
		}
	}

	/**
	 * Decodes one bit with the adaptive probability at index: bound is range/2048 times the
	 * probability. A 0 narrows the range to bound and moves the probability a 32nd of the way
	 * toward 2048, so 1024 becomes 1056; a 1 takes the rest and lowers it by a 32nd. Below 2^24
	 * the range is shifted up and another byte is read.
	 */
	static final int decodeBit(int index) {
		long bound = (rangeRange >> 11) * rangeProbs[index];
		if (rangeCode < bound) {
			rangeRange = bound;
			int delta = 2048 - rangeProbs[index];
			rangeProbs[index] += delta >> 5;
			if (rangeRange < 16777216L) {
				rangeCode = rangeCode << 8 | nextRangeByte();
				rangeRange <<= 8;
			}
			return 0;
		}
		rangeRange -= bound;
		rangeCode -= bound;
		rangeProbs[index] -= rangeProbs[index] >> 5;
		if (rangeRange < 16777216L) {
			rangeCode = rangeCode << 8 | nextRangeByte();
			rangeRange <<= 8;
		}
		return 1;
	}

	/**
	 * Decodes a literal in matched mode: while decoded bits agree with the byte at distance rep0,
	 * each bit uses the table at base + 256 or + 512 chosen by that match bit; after the first
	 * difference the remaining bits use the plain tree. The result still has the leading 1 bit
	 * (256..511).
	 */
	static final int decodeByteTree(int base, byte value) {
		int symbol = 1;
		while(true) {
			int bit = (value >> 7) & 1;
			value <<= 1;
			int decoded = decodeBit((base + (1 + bit << 8)) + symbol);
			symbol = (symbol << 1) | decoded;
			if (bit != decoded) {
				break;
			}
			if (symbol >= 256) {
				return symbol;
			}
		}
		while (symbol < 256) {
			symbol = (symbol << 1) | decodeBit(base + symbol);
		}
		return symbol;
	}

	/**
	 * Decodes eight bits through a binary tree of probabilities, giving 256..511 with the leading
	 * marker bit kept.
	 */
	static final int decodeBitTree(int base) {
		int symbol = 1;
		while ((symbol = (symbol << 1) | decodeBit(base + symbol)) < 256) {
		}
		return symbol;
	}

	/**
	 * Bit tree of count bits, most significant first; subtracting 1 << count removes the marker.
	 * Example: count 3 and bits 1, 0, 1 give result 1, 3, 6, 13, so 13 - 8 = 5.
	 */
	static final int decodeBits(int base, int count) {
		int result = 1;
		for (int bitIndex = count; bitIndex > 0; bitIndex--) {
			result = (result << 1) + decodeBit(base + result);
		}
		return result - (1 << count);
	}

	/**
	 * LZMA length coder: a choice bit picks 3 low bits (0..7) per posState, a second choice picks
	 * 3 mid bits (8..15) per posState, otherwise 8 high bits give 16..271.
	 */
	static final int decodeLength(int base, int state) {
		if (decodeBit(base + 0) == 0) {
			return decodeBits(base + 2 + (state << 3), 3);
		}
		if (decodeBit(base + 1) == 0) {
			return 8 + decodeBits(base + 130 + (state << 3), 3);
		}
		return 16 + decodeBits(base + 258, 8);
	}

	/**
	 * Bit tree read least significant bit first, as LZMA does for distance low bits.
	 */
	static final int decodeReverseBits(int base, int count) {
		int symbol = 1;
		int result = 0;
		for (int bitIndex = 0; bitIndex < count; bitIndex++) {
			int bit = decodeBit(base + symbol);
			symbol = (symbol << 1) + bit;
			result |= bit << bitIndex;
		}
		return result;
	}

	/**
	 * Reads count bits with a fixed one-half probability, working on local copies of the range
	 * state and storing them back at the end.
	 */
	static final int decodeDirectBits(int count) {
		long range = rangeRange;
		long code = rangeCode;
		int result = 0;
		for (int bitIndex = count; bitIndex > 0; bitIndex--) {
			range >>= 1;
			result <<= 1;
			if (code >= range) {
				code -= range;
				result |= 1;
			}
			if (range < 16777216L) {
				range <<= 8;
				code = code << 8 | nextRangeByte();
			}
		}
		rangeRange = range;
		rangeCode = code;
		return result;
	}

	// LZMA decoder writing outLen bytes into decodedBuffer
	static final void lzDecode(int dictSize, int lc, int lp, int pb, byte[] input, int outLen) {
		int inputLength = input.length;
		int probCount = 1846 + (768 << lc + lp);
		short[] probs = rangeProbs;
		int state = 0;
		int matched = 0;
		int prevByte = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int outPos = 0;
		int posMask = (1 << pb) - 1;
		int lpMask = (1 << lp) - 1;
		// decompress passes exactly twice the probability count, so this check only stops callers
		// that pass less.
		if (dictSize < probCount * 2) {
			return;
		}
		// 1024 is a probability of one half on the 0..2048 scale.
		for (int k = 0; k < probCount; k++) {
			probs[k] = 1024;
		}
		initRangeDecoder(input, inputLength);
		while (outPos < outLen) {
			int posState = outPos & posMask;
			if (decodeBit(0 + (state << 4) + posState) == 0) {
				// Picks the literal table from the low lp bits of the position and the top lc bits
				// of the previous byte.
				int base = 1846 + 768 * (((outPos & lpMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
				// Moves the state machine back toward literal states after a literal, as in the
				// LZMA standard.
				if (state < 4) {
					state = 0;
				} else if (state < 10) {
					state -= 3;
				} else {
					state -= 6;
				}
				// Right after a match the literal is coded against the byte at distance rep0.
				if (matched != 0) {
					prevByte = decodeByteTree(base, decodedBuffer[outPos - rep0]) & 0xff;
					matched = 0;
				} else {
					prevByte = decodeBitTree(base) & 0xff;
				}
				decodedBuffer[outPos++] = (byte) prevByte;
			} else {
				matched = 1;
				int len;
				if (decodeBit(192 + state) == 1) {
					if (decodeBit(204 + state) == 0) {
						// Short rep: a single byte copied from distance rep0 with no length.
						if (decodeBit(240 + (state << 4) + posState) == 0) {
							state = state < 7 ? 9 : 11;
							prevByte = decodedBuffer[outPos - rep0] & 0xff;
							decodedBuffer[outPos++] = (byte) prevByte;
							continue;
						}
					} else {
						// Holds the chosen repeat distance; the chosen one moves to rep0 and the
						// ones before it shift down one place.
						int base;
						if (decodeBit(216 + state) == 0) {
							base = rep1;
						} else {
							if (decodeBit(228 + state) == 0) {
								base = rep2;
							} else {
								base = rep3;
								rep3 = rep2;
							}
							rep2 = rep1;
						}
						rep1 = rep0;
						rep0 = base;
					}
					len = decodeLength(1332, posState);
					state = state < 7 ? 8 : 11;
				} else {
					// A new match pushes the old distances down before rep0 is decoded.
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					state = state < 7 ? 7 : 10;
					len = decodeLength(818, posState);
					int posSlot;
					// The position slot table is chosen by length, with lengths 3 and above
					// sharing one table.
					if ((posSlot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
						// Example: slot 9 gives dbits 3 and a base of 24, then three reverse bits
						// from table 702 give 24..31 before the increment.
						int dbits = (posSlot >> 1) - 1;
						int dist = (2 | posSlot & 1) << dbits;
						if (posSlot < 14) {
							rep0 = dist + decodeReverseBits(688 + dist - posSlot - 1, dbits);
						} else {
							// Large distances take direct bits for the middle and four align bits
							// for the bottom.
							rep0 = dist + (decodeDirectBits(dbits - 4) << 4) + decodeReverseBits(802, 4);
						}
					} else {
						rep0 = posSlot;
					}
					rep0++;
				}
				// Stored lengths start at 2; copying stops early if the output is already full.
				len += 2;
				do {
					prevByte = decodedBuffer[outPos - rep0] & 0xff;
					decodedBuffer[outPos++] = (byte) prevByte;
				} while (--len > 0 && outPos < outLen);
			}
		}
	}

	// 13-byte header: properties byte, then the output length in bytes 5..8 (little endian)
	public static final void decompress(byte[] data) throws Exception {
		// Splits the 13-byte header from the payload; only four of the size bytes are read, so
		// outputs must fit in an int.
		byte[] header = new byte[13];
		byte[] payload = new byte[data.length - 13];
		System.arraycopy(data, 0, header, 0, 13);
		System.arraycopy(data, 13, payload, 0, payload.length);
		int[] props = new int[5];
		for (int k = 0; k < 5; k++) {
			props[k] = header[k] & 0xff;
		}
		int outLen = 0;
		for (int k = 0; k < 4; k++) {
			outLen += (header[k + 5] & 0xff) << (k << 3);
		}
		int propByte = props[0];
		int pbCount = 0;
		// Splits the properties byte (pb * 5 + lp) * 9 + lc by subtraction. Example: 93 gives pb
		// 2, leaving 3, so lp 0 and lc 3, and 1846 + (768 << 3) = 7990 probabilities.
		for (; propByte >= 45; propByte -= 45) {
			pbCount++;
		}
		int lpCount = 0;
		for (; propByte >= 9; propByte -= 9) {
			lpCount++;
		}
		int lcBits = propByte;
		int probCount = 1846 + (768 << lcBits + lpCount);
		decodedBuffer = new byte[outLen];
		rangeProbs = new short[probCount];
		lzDecode(probCount * 2, lcBits, lpCount, pbCount, payload, outLen);
		rangeProbs = null;
		rangeInput = null;
		System.gc();
	}

	/**
	 * Plays one frame of the loaded scene and returns true once it is over. If key bits equal 1024
	 * the rest is skipped at once. While sequenceDone is false the player first walks toward
	 * pendingActor, which is removed when reached. After that, each step sets its actors'
	 * directions and animations on its first frame, moves actors, draws, shows the step's dialog
	 * or hint once, and moves to the next step after its duration in frames.
	 */
	public final boolean updateScene() {
		if (GameScreen.keyBits == 1024) {
			finishSequence();
			GameScreen.hintShown = false;
			return true;
		}
		if (!sequenceDone && pendingActor != null) {
			// When the player has reached its current target it picks a new one toward
			// pendingActor.
			if (Sprite.player.atTarget(1)) {
				Sprite.player.lastDirection = Sprite.player.direction;
				Sprite.player.approach(1, 4, pendingActor);
			}
			// Depth sort before drawing so actors lower on the map are processed later.
			quickSortActors(0, sceneActorCount - 1, visibleActors);
			// Per-frame motion: gravity accelerates jumpSpeed, and groundY follows only the ground
			// motion speedY, not the jump.
			Sprite.player.jumpSpeed += Sprite.player.gravity;
			Sprite.player.posX += Sprite.player.speedX;
			Sprite.player.posY += Sprite.player.jumpSpeed + Sprite.player.speedY;
			Sprite.player.groundY += Sprite.player.speedY;
			Sprite.player.updateTile();
			centerCamera(true);
			drawView();
			for (int idx = 0; idx < sceneActorCount; idx++) {
				visibleActors[idx].advanceAnimation(cameraX, cameraY);
			}
			sequenceDone = pendingActor.inRange(Sprite.player, -1, 1, -1, 1);
			if (sequenceDone) {
				pendingActor.remove(true);
			}
			return false;
		}
		// Step setup runs only on the step's first frame, and only when the step lists actors.
		if (frameCounter == 0 && sequenceActors[sequenceCursor].length > 0) {
			if (sequenceFocus[sequenceCursor] >= 0) {
				focusActorIndex = sequenceActors[sequenceCursor][sequenceFocus[sequenceCursor]];
			}
			for (int idx = 0; idx < sequenceActors[sequenceCursor].length; idx++) {
				Sprite actor = sceneActors[sequenceActors[sequenceCursor][idx]];
				if (sequenceDirections[sequenceCursor][idx] > 0) {
					actor.direction = sequenceDirections[sequenceCursor][idx];
				}
				if (sequenceAnims[sequenceCursor][idx] >= 0) {
					actor.setAnim(sequenceAnims[sequenceCursor][idx], true);
				}
			}
		}
		quickSortActors(0, sceneActorCount - 1, visibleActors);
		if (!GameScreen.frozen) {
			for (int idx = 0; idx < sceneActorCount; idx++) {
				Sprite actor = visibleActors[idx];
				actor.jumpSpeed += actor.gravity;
				actor.posX += actor.speedX;
				actor.posY += actor.jumpSpeed + actor.speedY;
				actor.groundY += actor.speedY;
			}
		}
		// The camera follows the step's focus actor, moving at most 8 pixels per axis each frame.
		setFocus(sceneActors[focusActorIndex]);
		centerCamera(true);
		drawView();
		for (int idx = 0; idx < sceneActorCount; idx++) {
			visibleActors[idx].advanceAnimation(cameraX, cameraY);
		}
		if (sequenceDialogs[sequenceCursor] >= 0) {
			GameScreen.showDialog(2, sequenceFlags[sequenceCursor], stringTable[sequenceDialogs[sequenceCursor]]);
			// Cleared to -1 after showing so the dialog opens once per step.
			sequenceDialogs[sequenceCursor] = -1;
		}
		if (sequenceHints[sequenceCursor] >= 0) {
			GameScreen.hintText = stringTable[sequenceHints[sequenceCursor]];
			GameScreen.hintShown = true;
			GameScreen.hintTimer = 40;
			sequenceHints[sequenceCursor] = -1;
			GameScreen.spinnerActive = false;
		} else if (sequenceFlags[sequenceCursor] == -2) {
			GameScreen.spinnerActive = true;
		} else {
			GameScreen.spinnerActive = false;
		}
		// While frozen, neither motion nor step timing advances. Example: a duration of 3 runs
		// frames 0, 1 and 2, then the cursor moves on.
		if (!GameScreen.frozen) {
			frameCounter++;
			if (frameCounter >= sequenceDurations[sequenceCursor]) {
				sequenceCursor++;
				frameCounter = 0;
			}
			if (sequenceCursor >= sequenceDurations.length) {
				releaseScene();
				return true;
			}
		}
		return false;
	}

	/**
	 * Fast-forwards all remaining steps without drawing: each step's setup and every frame of
	 * motion are applied in order, so actors end where normal play would leave them. A step
	 * already under way keeps the setup it already got. Then any scene dialog is closed, the
	 * camera jumps to the focus without the 8-pixel limit, and the scene is released.
	 */
	public final void finishSequence() {
		while (sequenceCursor < sequenceDurations.length) {
			if (frameCounter == 0 && sequenceActors[sequenceCursor].length > 0) {
				for (int idx = 0; idx < sequenceActors[sequenceCursor].length; idx++) {
					Sprite actor = sceneActors[sequenceActors[sequenceCursor][idx]];
					if (sequenceDirections[sequenceCursor][idx] > 0) {
						actor.direction = sequenceDirections[sequenceCursor][idx];
					}
					if (sequenceAnims[sequenceCursor][idx] >= 0) {
						actor.setAnim(sequenceAnims[sequenceCursor][idx], true);
					}
				}
			}
			while (frameCounter < sequenceDurations[sequenceCursor]) {
				for (int idx = 0; idx < sceneActorCount; idx++) {
					Sprite actor = visibleActors[idx];
					actor.jumpSpeed += actor.gravity;
					actor.posX += actor.speedX;
					actor.posY += actor.jumpSpeed + actor.speedY;
					actor.groundY += actor.speedY;
				}
				frameCounter++;
			}
			frameCounter = 0;
			sequenceCursor++;
		}
		if (GameScreen.dialogMode == 2) {
			GameScreen.hideDialog();
			GameScreen.dialogIndex = 0;
			GameScreen.dialogStart = 0;
		}
		centerCamera(false);
		releaseScene();
	}

	/**
	 * Drops all scene arrays and actor references and resets the cursor, the frame counter and the
	 * focus index; the sequence arrays must still exist, since their lengths are read here.
	 */
	public final void releaseScene() {
		for (int idx = 0; idx < sceneActors.length; idx++) {
			sceneActors[idx] = null;
			visibleActors[idx] = null;
		}
		sequenceDurations = null;
		sequenceFocus = null;
		sequenceHints = null;
		sequenceFlags = null;
		sequenceDialogs = null;
		for (int idx = 0; idx < sequenceActors.length; idx++) {
			sequenceActors[idx] = null;
		}
		sequenceActors = null;
		for (int idx = 0; idx < sequenceAnims.length; idx++) {
			sequenceAnims[idx] = null;
		}
		sequenceAnims = null;
		for (int idx = 0; idx < sequenceDirections.length; idx++) {
			sequenceDirections[idx] = null;
		}
		sequenceDirections = null;
		focusActorIndex = 0;
		sequenceCursor = 0;
		frameCounter = 0;
		System.gc();
	}

	/**
	 * Reads scene entry scene from section 4. If its level differs from currentLevel, it only
	 * records the scene in pendingScene, sets levelChanged and switches the screen to state 1,
	 * leaving the rest for a later call. Otherwise it reads the header and actors, then the steps,
	 * each with duration, flags, dialog, hint and per-actor entries. Read errors end loading
	 * without notice.
	 */
	public final void loadScene(int scene) {
		try {
			DataInputStream stream;
			sceneLevel = (stream = openSection(4, scene)).readByte();
			if (sceneLevel != currentLevel) {
				levelChanged = true;
				currentLevel = sceneLevel;
				pendingScene = scene;
				closeSection(stream);
				GameScreen.instance.setState(1);
				return;
			}
			nextScene = stream.readByte();
			exitTarget = stream.readByte();
			pendingMessage = stream.readByte();
			byte flagByte;
			// Flag byte: bit 0 scene music, bits 1 and 2 message icon, bit 3 fade, bit 4 scroll
			// message, bit 5 message music.
			sceneMusic = ((flagByte = stream.readByte()) & 1) != 0;
			messageIcon = flagByte >> 1 & 3;
			fadePending = (flagByte >> 3 & 1) != 0;
			scrollMessage = (flagByte >> 4 & 1) != 0;
			messageMusic = (flagByte >> 5 & 1) != 0;
			sceneActorCount = stream.readByte();
			for (int index = 0; index < sceneActorCount; index++) {
				byte actorId;
				// A negative id makes a scene-only actor described in full by the stream;
				// otherwise the pool actor with that entity id is reused or spawned.
				if ((actorId = stream.readByte()) < 0) {
					sceneActors[index] = new Sprite();
				} else {
					Sprite found;
					if ((found = getSprite(actorId)) == null) {
						found = spawnActor(actorId, true);
					}
					sceneActors[index] = found;
				}
				if (stream.readByte() > 0) {
					focusActorIndex = index;
				}
				if (actorId < 0) {
					Sprite actor;
					(actor = sceneActors[index]).type = stream.readByte();
					actor.frames = spriteDefs[actor.type];
					actor.anim = stream.readUnsignedShort();
					// Positions are stored in whole pixels and kept as 8.8 fixed point, hence the
					// shift by 8.
					actor.posX = stream.readUnsignedShort();
					actor.posX <<= 8;
					actor.posY = stream.readUnsignedShort();
					actor.posY <<= 8;
					actor.direction = stream.readByte();
					actor.setAnim(actor.anim, true);
					// A byte of 0 or less grounds the actor at its start height; otherwise groundY
					// is set to -1.
					if (stream.readByte() <= 0) {
						actor.groundY = actor.posY;
					} else {
						actor.groundY = -1;
					}
				}
			}
			System.arraycopy(sceneActors, 0, visibleActors, 0, sceneActorCount);
			// After a level switch the view is rebuilt around the scene's focus actor.
			if (levelChanged) {
				setFocus(sceneActors[focusActorIndex]);
				GameScreen.needsRedraw = true;
				levelChanged = false;
			}
			int sequenceCount;
			sequenceAnims = new int[sequenceCount = stream.readUnsignedShort()][];
			sequenceActors = new int[sequenceCount][];
			sequenceDirections = new byte[sequenceCount][];
			sequenceFlags = new int[sequenceCount];
			sequenceDialogs = new int[sequenceCount];
			sequenceDurations = new int[sequenceCount];
			sequenceFocus = new int[sequenceCount];
			sequenceHints = new int[sequenceCount];
			for (int seq = 0; seq < sequenceCount; seq++) {
				sequenceDurations[seq] = stream.readByte();
				sequenceFlags[seq] = stream.readByte();
				sequenceDialogs[seq] = stream.readByte();
				sequenceHints[seq] = stream.readByte();
				sequenceFocus[seq] = -1;
				byte entryCount = stream.readByte();
				sequenceActors[seq] = new int[entryCount];
				sequenceAnims[seq] = new int[entryCount];
				sequenceDirections[seq] = new byte[entryCount];
				for (int entry = 0; entry < entryCount; entry++) {
					sequenceActors[seq][entry] = stream.readByte();
					// An entry flagged as focus makes its actor the camera target for that step;
					// without one the step keeps the previous focus.
					if (stream.readByte() > 0) {
						sequenceFocus[seq] = entry;
					}
					sequenceAnims[seq][entry] = stream.readUnsignedShort();
					sequenceDirections[seq][entry] = stream.readByte();
				}
			}
			sequenceDone = true;
			// If the player is not on the pending actor's tile, updateScene first walks it there;
			// otherwise the pending actor is removed now.
			if (pendingActor != null && (Sprite.player.tileX != pendingActor.tileX || Sprite.player.tileY != pendingActor.tileY)) {
				Sprite.player.approach(1, 4, pendingActor);
				sequenceDone = false;
			}
			if (pendingActor != null && sequenceDone) {
				pendingActor.remove(true);
				pendingActor = null;
			}
			closeSection(stream);
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads section 0: a count, then per entry a list of (sprite type, value) pairs turned into
	 * one bit per sprite image index. It sizes recordData for that many 80-byte flag blocks and
	 * then loads the save record, which may replace it. Needs spriteDefs loaded first.
	 */
	final void loadLevelTable() throws Exception {
		DataInputStream stream;
		int flagCount;
		spriteFlagMasks = new long[flagCount = (stream = openSection(0, 0)).readUnsignedByte()];
		spriteFlagValues = new long[flagCount];
		recordData = new byte[flagCount * 80 + 33];
		savedHealths = new int[3];
		loadRecordStore();
		for (int index = 0; index < flagCount; index++) {
			int groupCount = stream.readUnsignedByte();
			for (int group = 0; group < groupCount; group++) {
				long bit = 1L << spriteDefs[stream.readUnsignedByte()].imageIndex;
				spriteFlagMasks[index] |= bit;
				if (stream.readUnsignedByte() == 1) {
					spriteFlagValues[index] |= bit;
				}
			}
		}
		closeSection(stream);
	}

	/**
	 * The animation blob is one compressed entry; after decoding, a 2-byte count is followed by
	 * the sprite definitions, each after two skipped bytes.
	 */
	final void loadSpriteDefs() throws Exception {
		DataInputStream stream = openSection(5, 0);
		byte[] data = new byte[sectionSize(0)];
		stream.readFully(data);
		closeSection(stream);
		decompress(data);
		byte[] decoded;
		int count;
		spriteDefs = new SpriteFrames[count = readInt16(decoded = decodedBuffer, 0)];
		ByteArrayInputStream byteStream = new ByteArrayInputStream(decoded, 2, decoded.length - 2);
		DataInputStream reader = new DataInputStream(byteStream);
		for (int index = 0; index < count; index++) {
			reader.skipBytes(2);
			spriteDefs[index] = new SpriteFrames();
			spriteDefs[index].load(reader);
		}
		decodedBuffer = null;
		reader.close();
		byteStream.close();
	}

	/**
	 * Entry 0 of section 3 holds the resource file names, then the labels; it also sizes the image
	 * table to the name count.
	 */
	final void loadStrings() throws Exception {
		DataInputStream stream;
		int count;
		resourceNames = new String[count = (stream = openSection(3, 0)).readUnsignedByte()];
		GameScreen.images = new Image[count];
		for (int index = 0; index < count; index++) {
			resourceNames[index] = stream.readUTF();
		}
		int labelCount;
		labels = new String[labelCount = stream.readUnsignedByte()];
		for (int index = 0; index < labelCount; index++) {
			labels[index] = stream.readUTF();
		}
		closeSection(stream);
	}

	/**
	 * Steps 2 to 5 load a level in order: clear the old tables, then tiles, then strings, then
	 * entities. Other steps do nothing and errors are ignored.
	 */
	final void loadLevelStep(int step) {
		try {
			switch (step) {
				case 2:
					Sprite.switchPending = false;
					clearTables();
					break;
				case 3:
					loadTiles();
					break;
				case 4:
					loadLevelStrings();
					break;
				case 5:
					loadEntities();
					break;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Drops the previous level's tables so their memory can be collected before the next level
	 * loads.
	 */
	final void clearTables() {
		activationBoxes = null;
		entityOffsets = null;
		entityData = null;
		tileIndices = null;
		tileFlags = null;
		stringTable = null;
		System.gc();
	}

	/**
	 * Decodes this level's map entry from section 6. Layout: tileset image at byte 1, width at 3
	 * and height at 5 in tiles, tile words from byte 11, then after the tiles the cell columns and
	 * rows at +4 and +6 and the collision bytes from +8. Example: a 20x10 map has 200 tile words
	 * at bytes 11..410, so the sizes sit at 415 and 417 and the collision bytes start at 419.
	 */
	final void loadTiles() throws Exception {
		DataInputStream stream = openSection(6, currentLevel);
		byte[] data = new byte[sectionSize(currentLevel)];
		stream.readFully(data);
		closeSection(stream);
		decompress(data);
		byte[] decoded;
		tilesetImage = readInt16(decoded = decodedBuffer, 1);
		mapTilesWide = readInt16(decoded, 3);
		mapTilesHigh = readInt16(decoded, 5);
		int offset = 11;
		int cellCount;
		tileIndices = new short[(cellCount = mapTilesWide * mapTilesHigh * 2) / 2];
		int index = 0;
		while (index < cellCount / 2) {
			tileIndices[index] = (short) readInt16(decoded, offset);
			index++;
			offset += 2;
		}
		mapCols = readInt16(decoded, offset + 4);
		mapRows = readInt16(decoded, offset + 6);
		offset += 8;
		initMap(decoded, offset);
		decodedBuffer = null;
		System.gc();
	}

	final void loadLevelStrings() throws Exception {
		DataInputStream stream;
		int count;
		stringTable = new String[count = (stream = openSection(3, 2 + currentLevel)).readUnsignedByte()];
		for (int index = 0; index < count; index++) {
			stringTable[index] = stream.readUTF();
		}
		closeSection(stream);
	}

	/**
	 * Each entity record in this level's section 1 entry is a 2-byte length followed by that many
	 * bytes; the flags byte is at +4 and the activation box at +10..+17. Example: a first record
	 * at offset 2 with length 20 puts the next one at 24.
	 */
	final void loadEntities() throws Exception {
		DataInputStream stream = openSection(1, currentLevel);
		entityData = new byte[sectionSize(currentLevel)];
		stream.readFully(entityData);
		closeSection(stream);
		entityCount = readInt16(entityData, 0);
		entityOffsets = new int[entityCount];
		int offset = 2;
		activationBoxes = new short[entityCount * 4];
		for (int index = 0; index < entityCount; index++) {
			entityOffsets[index] = offset;
			activationBoxes[index * 4] = (short) readInt16(entityData, offset + 10);
			activationBoxes[index * 4 + 1] = (short) readInt16(entityData, offset + 12);
			activationBoxes[index * 4 + 2] = (short) readInt16(entityData, offset + 14);
			activationBoxes[index * 4 + 3] = (short) readInt16(entityData, offset + 16);
			offset += 2 + readInt16(entityData, offset);
		}
	}

	/**
	 * Steps 1..7 read one file each into resourceBlobs (step 1 also creates the array), steps
	 * 8..10 parse strings, sprite definitions and the level table, steps 12..38 load image index
	 * step - 12 except image 12, and step 39 drops the file names.
	 */
	public final void loadResource(int index) throws Exception {
		String[] resourcePaths = {"/add.bin", "/scn.bin", "/sound.bin", "/str.bin", "/t.bin", "/anim.lz", "/map.lz"};
		if (index == 1) {
			resourceBlobs = new byte[7][1];
		}
		if (index >= 1 && index < 8) {
			int section = index - 1;
			int size = resourceLength(resourcePaths[section]);
			DataInputStream stream = new DataInputStream(resourcePaths[section].getClass().getResourceAsStream(resourcePaths[section]));
			resourceBlobs[section] = new byte[size];
			for (int byteIndex = 0; byteIndex < size; byteIndex++) {
				resourceBlobs[section][byteIndex] = stream.readByte();
			}
			stream.close();
			return;
		}
		switch (index) {
			case 8:
				loadStrings();
				break;
			case 9:
				loadSpriteDefs();
				break;
			case 10:
				loadLevelTable();
				break;
			case 39:
				resourceNames = null;
				System.gc();
				break;
		}
		if (index >= 12 && index < 39) {
			int section;
			if ((section = index - 1 - 7 - 4) == 12) {
				return;
			}
			GameScreen.loadImage(new StringBuffer().append("/").append(resourceNames[section]).toString(), section);
		}
	}

	/**
	 * Finds a resource's size by reading it one byte at a time: read returns 1 per byte and -1 at
	 * the end, and the final decrement drops the count for that last read. Example: a 3-byte file
	 * gives reads 1, 1, 1, -1, a count of 4, and a length of 3.
	 */
	final int resourceLength(String path) throws Exception {
		int length = 0;
		int more = 1;
		byte[] buf = new byte[1];
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		while (more == 1) {
			more = stream.read(buf);
			length++;
		}
		length--;
		stream.close();
		return length;
	}

	/**
	 * Start-up loading in order: steps 1..39 go to loadResource, 40 loads sounds and links the
	 * world, 41 creates the three interface sprites, 42 splits label 2 into help lines. Errors are
	 * ignored.
	 */
	final void loadGameStep(int step) {
		try {
			if (step >= 1 && step <= 39) {
				loadResource(step);
				return;
			}
			switch (step) {
				case 40:
					GameScreen.loadSounds();
					Sprite.world = GameScreen.world;
					GameScreen.injectVersion();
					break;
				case 41:
					GameScreen.iconSprite = new Sprite();
					GameScreen.iconSprite.setKind(19);
					GameScreen.dialogSprite = new Sprite();
					GameScreen.dialogSprite.setKind(30);
					GameScreen.overlaySprite = new Sprite();
					GameScreen.overlaySprite.setKind(43);
					break;
				case 42: {
					// split the '|' separated label into lines
					int start = 0;
					String text = labels[2];
					int count = 1;
					// One line per '|' plus one; for example "A|B" gives the two lines "A" and
					// "B".
					for (int charIndex = 0; charIndex < text.length(); charIndex++) {
						if (text.charAt(charIndex) == '|') {
							count++;
						}
					}
					GameScreen.helpLines = new String[count];
					int lineIndex = 0;
					int pos = 0;
					while (pos < text.length()) {
						for (; pos < text.length() && text.charAt(pos) != '|'; pos++) {
						}
						GameScreen.helpLines[lineIndex] = text.substring(start, pos);
						lineIndex++;
						pos++;
						start = pos;
					}
					break;
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes the level and, for each of the three player slots, tile x and y as big-endian shorts
	 * plus health and inventory into recordData, then stores it as record 1 of store "MM" (added
	 * on first save). A slot without an actor gets zero coordinates but keeps its old health and
	 * inventory bytes.
	 */
	final void saveState() {
		try {
			RecordStore store = RecordStore.openRecordStore("MM", true);
			recordData[0] = (byte) currentLevel;
			for (int slot = 0; slot < 3; slot++) {
				Sprite actor;
				if ((actor = Sprite.player.findByType(slot)) != null) {
					recordData[1 + slot * 6] = (byte) (actor.tileX >> 8);
					recordData[2 + slot * 6] = (byte) (actor.tileX & 0xff);
					recordData[3 + slot * 6] = (byte) (actor.tileY >> 8);
					recordData[4 + slot * 6] = (byte) (actor.tileY & 0xff);
					recordData[5 + slot * 6] = actor.health;
					recordData[6 + slot * 6] = Sprite.inventory[slot];
				} else {
					recordData[1 + slot * 6] = 0;
					recordData[2 + slot * 6] = 0;
					recordData[3 + slot * 6] = 0;
					recordData[4 + slot * 6] = 0;
				}
			}
			recordData[20] = Sprite.selectedItem;
			recordData[21] = Sprite.potionCount;
			recordData[22] = Sprite.maxHealth;
			recordData[23] = (byte) Sprite.comboCount;
			GameScreen.hideOption = false;
			if (store.getNumRecords() == 0) {
				store.addRecord(recordData, 0, recordData.length);
			} else {
				store.setRecord(1, recordData, 0, recordData.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * With no record it sets hideOption and leaves recordData as sized by loadLevelTable;
	 * otherwise it replaces recordData with record 1 and spreads it into the level, spawn tiles,
	 * healths, inventory and counters.
	 */
	final void loadRecordStore() {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("MM", true)).getNumRecords() == 0) {
				GameScreen.hideOption = true;
				store.closeRecordStore();
				return;
			}
			recordData = store.getRecord(1);
			store.closeRecordStore();
			currentLevel = recordData[0];
			for (int slot = 0; slot < 3; slot++) {
				Sprite.spawnX[slot] = ((recordData[1 + slot * 6] & 0xff) << 8) + (recordData[2 + slot * 6] & 0xff);
				Sprite.spawnY[slot] = ((recordData[3 + slot * 6] & 0xff) << 8) + (recordData[4 + slot * 6] & 0xff);
				savedHealths[slot] = recordData[5 + slot * 6];
				Sprite.inventory[slot] = recordData[6 + slot * 6];
			}
			Sprite.savedHealth = (byte) savedHealths[0];
			Sprite.selectedItem = recordData[20];
			Sprite.potionCount = recordData[21];
			Sprite.maxHealth = recordData[22];
			Sprite.comboCount = recordData[23];
		} catch (Exception ex) {
		}
	}

	/**
	 * Flag bytes live at 33 + level * 80 + flag; level -1 means the current level.
	 */
	final void setFlag(int flag, int level) {
		if (level == -1) {
			level = currentLevel;
		}
		recordData[33 + level * 80 + flag] = 1;
	}

	final boolean isFlagged(int flag) {
		if (recordData[33 + currentLevel * 80 + flag] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Sets camera limits so the 176x180 view stays inside the map (tiles are 16x8 pixels) and
	 * copies the collision bytes. Adding 1 to each signed byte turns -1 into 0. Must run after
	 * tilesetImage and the map sizes are set.
	 */
	public static final void initMap(byte[] data, int offset) {
		tilesetColumns = GameScreen.getImageWidth(tilesetImage) / 16;
		maxCameraX = mapTilesWide * 16 - 176;
		minCameraX = 0;
		maxCameraY = mapTilesHigh * 8 - 180;
		minCameraY = 0;
		cameraX = 0;
		cameraY = 0;
		focusActor = null;
		tileFlagCount = mapCols * mapRows * 2;
		tileFlags = new short[tileFlagCount];
		for (int index = 0; index < tileFlags.length; index++) {
			tileFlags[index] = (short) (data[index + offset] + 1);
		}
	}

	/**
	 * Paints only the tile columns or rows the view has newly exposed since the last call, then
	 * copies the view out of the ring buffer. Up to four blits are needed when the view crosses
	 * the buffer's right or bottom edge. Example: cameraX 100 gives x0 100 and x1 68, so 108
	 * columns come from the right end and 68 from the left.
	 */
	protected static final void drawView() {
		// In letterbox mode the pieces of a vertically wrapped view are shifted by 15 pixels.
		int bandOffset = GameScreen.letterbox ? 15 : 0;
		if (focusActor == null) {
			GameScreen.clearScreen();
			return;
		}
		// View edges in tiles: x divides by 16 and y by 8.
		int leftCell = cameraX >> 4;
		int topCell = cameraY >> 3;
		int rightCell = cameraX + 176 >> 4;
		int bottomCell = cameraY + 180 >> 3;
		if (leftCell != viewLeftTile || rightCell != viewRightTile) {
			if (rightCell > viewRightTile) {
				drawTiles(viewRightTile + 1, topCell, rightCell, bottomCell);
			} else if (leftCell < viewLeftTile) {
				drawTiles(leftCell, topCell, viewLeftTile - 1, bottomCell);
			}
			viewLeftTile = leftCell;
			viewRightTile = rightCell;
		}
		if (topCell != viewTopTile || bottomCell != viewBottomTile) {
			if (bottomCell > viewBottomTile) {
				drawTiles(leftCell, viewBottomTile + 1, rightCell, bottomCell);
			} else if (topCell < viewTopTile) {
				drawTiles(leftCell, topCell, rightCell, viewTopTile - 1);
			}
			viewTopTile = topCell;
			viewBottomTile = bottomCell;
		}
		if (Sprite.switchPending) {
			GameScreen.clearScreen();
			return;
		}
		// the back buffer wraps around, so the view may need up to four blits
		int x0 = cameraX % 208;
		int y0 = cameraY % 192;
		int x1 = (cameraX + 176) % 208;
		int y1 = (cameraY + 180) % 192;
		boolean xOk = x0 < x1;
		boolean yOk = y0 < y1;
		if (xOk && yOk) {
			blitImage(x0, y0, 176, 180, 0, 0);
			return;
		}
		if (yOk) {
			int w1 = 208 - x0;
			blitImage(x0, y0, w1, 180, 0, 0);
			blitImage(0, y0, x1, 180, w1, 0);
			return;
		}
		if (xOk) {
			int h1 = 192 - y0;
			blitImage(x0, y0 + bandOffset, 176, h1, 0, bandOffset);
			blitImage(x0, -bandOffset, 176, y1, 0, h1 - bandOffset);
			return;
		}
		int w2 = 208 - x0;
		int h2 = 192 - y0;
		blitImage(x0, y0 + bandOffset, w2, h2, 0, bandOffset);
		blitImage(0, y0 + bandOffset, x1, h2, w2, bandOffset);
		blitImage(x0, -bandOffset, w2, y1, 0, h2 - bandOffset);
		blitImage(0, -bandOffset, x1, y1, w2, h2 - bandOffset);
	}

	/**
	 * Draws map tiles into the ring buffer at column mod 13 and row mod 24, wrapping map reads by
	 * its width and height. The clip limits each tile to its own 16x8 cell.
	 */
	protected static final void drawTiles(int left, int top, int right, int bottom) {
		for (int row = top; row <= bottom; row++) {
			for (int col = left; col <= right; col++) {
				short tile = tileIndices[row % mapTilesHigh * mapTilesWide + col % mapTilesWide];
				int px = col % 13 << 4;
				int py = row % 24 << 3;
				int frame = tile & 0xff;
				int flags = GameScreen.buildFlags((tile & 0x4000) != 0, (tile & 0x8000) != 0);
				int srcX = frame % tilesetColumns << 4;
				int srcY = frame / tilesetColumns << 3;
				screenGraphics.setClip(px, py, 16, 8);
				GameScreen.drawTile(tilesetImage, srcX, srcY, flags, px, py);
			}
		}
	}

	/**
	 * Draws the whole back buffer shifted so that point (offsetX, offsetY) lands at (dx, dy),
	 * clipped to w by h; anchor 20 is TOP | LEFT.
	 */
	protected static final void blitImage(int offsetX, int offsetY, int w, int h, int dx, int dy) {
		if (GameScreen.graphics != null) {
			GameScreen.graphics.setClip(dx, dy, w, h);
			GameScreen.graphics.drawImage(screenImage, dx - offsetX, dy - offsetY, 20);
		}
	}

	/**
	 * Places the focus actor at cameraFocusX/64 and cameraFocusY/64 of the view. Example: focus at
	 * pixel x 400 with the default 32 aims at 400 - 88 = 312. With clamp the camera moves at most
	 * 8 pixels per axis per call; it always stays within the map limits.
	 */
	static final void centerCamera(boolean clamp) {
		int camX;
		int camY;
		if (focusActor == null) {
			camX = minCameraX;
			camY = minCameraY;
		} else {
			camX = (focusActor.posX >> 8) - (176 * cameraFocusX >> 6);
			camY = (focusActor.posY >> 8) - (180 * cameraFocusY >> 6);
		}
		if (clamp) {
			if (camX < cameraX - 8) {
				camX = cameraX - 8;
			} else if (camX > cameraX + 8) {
				camX = cameraX + 8;
			}
			if (camY < cameraY - 8) {
				camY = cameraY - 8;
			} else if (camY > cameraY + 8) {
				camY = cameraY + 8;
			}
		}
		if (camX < minCameraX) {
			camX = minCameraX;
		} else if (camX > maxCameraX) {
			camX = maxCameraX;
		}
		if (camY < minCameraY) {
			camY = minCameraY;
		} else if (camY > maxCameraY) {
			camY = maxCameraY;
		}
		cameraX = camX;
		cameraY = camY;
	}

	/**
	 * When the focus changes, the camera jumps to it without the step limit and the whole visible
	 * tile range is repainted into the back buffer.
	 */
	public static final void setFocus(Sprite actor) {
		if (focusActor == actor) {
			return;
		}
		focusActor = actor;
		centerCamera(false);
		if (actor != null) {
			viewLeftTile = cameraX >> 4;
		}
		viewTopTile = cameraY >> 3;
		viewRightTile = cameraX + 176 >> 4;
		viewBottomTile = cameraY + 180 >> 3;
		drawTiles(viewLeftTile, viewTopTile, viewRightTile, viewBottomTile);
	}

	public static final void setScroll(byte focusX, byte focusY) {
		cameraFocusX = focusX;
		cameraFocusY = focusY;
	}

	/**
	 * Takes 8.8 fixed-point coordinates and tests the pixel against the view grown by margin on
	 * every side.
	 */
	static final boolean isVisible(int x, int y, int margin) {
		int px = x >> 8;
		int py;
		if ((py = y >> 8) < cameraY + 180 + margin && py >= cameraY - margin && px < cameraX + 176 + margin && px >= cameraX - margin) {
			return true;
		}
		return false;
	}

	/**
	 * Collision codes 1..8 are slopes and 9..20 are walkable; slopeHeight keeps the low 7 bits,
	 * below the mark bit 7.
	 */
	public static final boolean isSlope(int code) {
		if (code >= 1 && code <= 8) {
			return true;
		}
		return false;
	}

	public static final int slopeHeight(int value) {
		return value & 0x7f;
	}

	public static final boolean isWalkable(int code) {
		if (code >= 9 && code <= 20) {
			return true;
		}
		return false;
	}

	/**
	 * Snaps to the group centre and maps it to its collision entry: two entries per 6x6 block, the
	 * second for centres whose low coordinate mod 6 is 5. Example: cell (5, 5) gives index 1 and
	 * (5, 8) gives 2 * mapCols.
	 */
	public static final int toTileIndex(int x, int y) {
		int packed;
		int row = (packed = cellOrigin(x, y)) >> 16;
		int col = packed & 0xffff;
		int index = row / 6 + col / 6 * mapCols << 1;
		if (col % 6 == 5) {
			index++;
		}
		return index;
	}

	/**
	 * Cells outside the table read as code 30.
	 */
	public static final int tileAt(int x, int y) {
		int tile;
		if ((tile = toTileIndex(x, y)) >= 0 && tile < tileFlagCount) {
			return tileFlags[tile];
		}
		return 30;
	}

	// snaps a cell to the centre cell of its 3x3 group, packed as (x << 16) + y; -1 if none
	public static final int cellOrigin(int x, int y) {
		// Centres are cells whose two coordinates are both 2 mod 3. Example: (3, 5) snaps to (5,
		// 5) and (4, 4) to (5, 5).
		if (x % 3 == 2 && x % 3 == y % 3) {
			return (x << 16) + y;
		}
		int result;
		if (x % 3 == 0) {
			if ((x + 2) % 3 == y % 3) {
				result = (x + 2 << 16) + y;
			} else {
				int base = x - 1 << 16;
				if ((x - 1) % 3 == (y + 1) % 3) {
					result = base + (y + 1);
				} else {
					result = base + (y - 1);
				}
			}
		} else if (x % 3 == 1) {
			if ((x - 2) % 3 == y % 3) {
				result = (x - 2 << 16) + y;
			} else {
				int base = x + 1 << 16;
				if ((x + 1) % 3 == (y + 1) % 3) {
					result = base + (y + 1);
				} else {
					result = base + (y - 1);
				}
			}
		} else {
			int base = x << 16;
			if (x % 3 == y % 3) {
				result = base + y;
			} else if (x % 3 == (y - 2) % 3) {
				result = base + (y - 2);
			} else {
				result = base + (y + 2);
			}
		}
		if ((result >> 16) % 3 == 2 && (result >> 16) % 3 == (result & 0xffff) % 3) {
			return result;
		}
		return -1;
	}

	/**
	 * Converts a pixel to a packed cell. Pixels within a diamond around the centre of their 8x4
	 * box (x distance plus twice y distance at most 4) map to even cells; others map to the odd
	 * cell between boxes. Example: pixel (12, 5) is at distance 0 + 2, giving cell (2, 2); toPixel
	 * maps (2, 2) back to (12, 6).
	 */
	public static final int toTile(int x, int y) {
		int cell;
		if (Math.abs(x - ((x & 0xfff8) + 4)) + Math.abs(y - ((y & 0xfffc) + 2) << 1) <= 4) {
			cell = (x >> 3 << 1 << 16) + (y >> 2 << 1);
		} else {
			x -= 4;
			y -= 2;
			if (x < 0 || y < 0) {
				return -1;
			}
			cell = (1 + (x >> 3 << 1) << 16) + (1 + (y >> 2 << 1));
		}
		return cell;
	}

	public static final int toPixel(int x, int y) {
		return ((x << 3 >> 1) + 4 << 16) + ((y << 2 >> 1) + 2);
	}

	/**
	 * Steps three cells from the group centre, one axis per direction bit: bit 1 decreases the
	 * high coordinate and bit 8 decreases the low one, otherwise each increases.
	 */
	public static final int neighborTile(int x, int y, int dir) {
		int packed;
		int row = (packed = cellOrigin(x, y)) >> 16;
		int col = packed & 0xffff;
		if ((dir & 1) != 0) {
			row -= 3;
		} else {
			row += 3;
		}
		if ((dir & 8) != 0) {
			col -= 3;
		} else {
			col += 3;
		}
		return (row << 16) + col;
	}

	/**
	 * Same direction bits as neighborTile, but moves one cell from the given cell without
	 * snapping.
	 */
	public static final int adjacentTile(int x, int y, int dir) {
		if ((dir & 1) != 0) {
			x--;
		} else {
			x++;
		}
		if ((dir & 8) != 0) {
			y--;
		} else {
			y++;
		}
		return (x << 16) + y;
	}

	/**
	 * With radius 0 it marks three centres on the (+3, +3) diagonal, or on (+3, -3) for kinds 9
	 * and 6. A larger radius marks a (2r + 1) by (2r + 1) grid of centres at (x + 3i - 3j, y + 3i
	 * + 3j), so radius 1 marks nine.
	 */
	public static final void markDoor(int x, int y, int flag, int radius, int kind) {
		if (radius == 0) {
			if (kind != 9 && kind != 6) {
				markCell(x, y, flag);
				markCell(x + 3, y + 3, flag);
				markCell(x - 3, y - 3, flag);
				return;
			}
			markCell(x, y, flag);
			markCell(x + 3, y - 3, flag);
			markCell(x - 3, y + 3, flag);
			return;
		}
		for (int dyi = -radius; dyi <= radius; dyi++) {
			int cx = x + dyi * 3;
			int cy = y + dyi * 3;
			for (int dxi = -radius; dxi <= radius; dxi++) {
				int index;
				if ((index = toTileIndex(cx - 3 * dxi, cy + 3 * dxi)) >= 0 && index < tileFlagCount) {
					tileFlags[index] |= (flag << 8) + 128;
				}
			}
		}
	}

	/**
	 * ORs bit 7 plus the flag shifted above it into the entry; example: code 12 with flag 3
	 * becomes 0x38C.
	 */
	public static final void markCell(int x, int y, int flag) {
		int index;
		if ((index = toTileIndex(x, y)) >= 0 && index < tileFlagCount) {
			tileFlags[index] |= (flag << 8) + 128;
		}
	}

	/**
	 * Undoes markDoor over the same cell pattern.
	 */
	public static final void clearDoor(int x, int y, int radius, int kind) {
		if (radius == 0) {
			if (kind != 9 && kind != 6) {
				clearCell(x, y);
				clearCell(x + 3, y + 3);
				clearCell(x - 3, y - 3);
				return;
			}
			clearCell(x, y);
			clearCell(x + 3, y - 3);
			clearCell(x - 3, y + 3);
			return;
		}
		for (int dyi = -radius; dyi <= radius; dyi++) {
			int cx = x + dyi * 3;
			int cy = y + dyi * 3;
			for (int dxi = -radius; dxi <= radius; dxi++) {
				int index;
				if ((index = toTileIndex(cx - 3 * dxi, cy + 3 * dxi)) >= 0 && index < tileFlagCount) {
					tileFlags[index] &= 0x7f;
				}
			}
		}
	}

	/**
	 * Keeps only the low 7 bits, so both the mark bit and the flag go, for example 0x38C back to
	 * 12.
	 */
	public static final void clearCell(int x, int y) {
		int index;
		if ((index = toTileIndex(x, y)) >= 0 && index < tileFlagCount) {
			tileFlags[index] &= 0x7f;
		}
	}
}
