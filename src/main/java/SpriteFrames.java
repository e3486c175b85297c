/*
 * Reads a sprite's packed description from a stream and draws its frames through GameScreen. load
 * must run first, filling the rectangle table, per-frame part lists and per-animation timing and
 * motion arrays that frameOf and drawFrame index.
 */
import java.io.DataInputStream;

public final class SpriteFrames
{
  int imageIndex;
  short[] sourceRects;
  byte[] hitbox;
  byte[][] frames;
  byte[][] timings;
  byte[] frameCounts;
  byte[] motionFlags;
  short[] motion;

  public final void load(DataInputStream dis)
    throws Exception
  {
    this.imageIndex = dis.readUnsignedShort();
    this.hitbox = new byte[4];
    dis.readFully(this.hitbox);
    int i = dis.readUnsignedShort();
    // Rectangles are stored flat as four unsigned bytes (x, y, width, height), so rectangle n
    // starts at index n*4.
    this.sourceRects = new short[i * 4];
    for (int k = 0; k < i; k++) {
      this.sourceRects[(k * 4)] = (short)(dis.readByte() & 0xFF);
      this.sourceRects[(k * 4 + 1)] = (short)(dis.readByte() & 0xFF);
      this.sourceRects[(k * 4 + 2)] = (short)(dis.readByte() & 0xFF);
      this.sourceRects[(k * 4 + 3)] = (short)(dis.readByte() & 0xFF);
    }
    i = dis.readUnsignedShort();
    this.frames = new byte[i][];
    for (int k = 0; k < i; k++) {
      // The first two header bytes are discarded; the third is the part count, at four bytes per
      // part.
      dis.readUnsignedByte();
      dis.readUnsignedByte();
      int j = dis.readUnsignedByte();
      this.frames[k] = new byte[j * 4];
      dis.readFully(this.frames[k], 0, j * 4);
    }
    i = dis.readUnsignedShort();
    this.frameCounts = new byte[i];
    this.timings = new byte[i][];
    this.motionFlags = new byte[i];
    this.motion = new short[i * 4];
    for (int k = 0; k < i; k++) {
      int length = dis.readUnsignedByte();
      int frameCount = dis.readUnsignedByte();
      this.frameCounts[k] = (byte)frameCount;
      this.timings[k] = new byte[frameCount * 2];
      dis.readFully(this.timings[k], 0, frameCount * 2);
      this.motionFlags[k] = (byte)dis.readUnsignedByte();
      // length counts the record's bytes after itself, so subtracting the flag byte, the count
      // byte and the timing bytes leaves the motion shorts; for example, length 10 with frameCount
      // 2 gives (10-1-5)/2 = 2.
      int valueCount = (length - 1 - (frameCount * 2 + 1)) / 2;
      for (int l = 0; l < valueCount; l++)
        this.motion[(k * 4 + l)] = dis.readShort();
    }
  }

  public final int frameOf(int anim, int step)
  {
    // Each step has two timing bytes, and the even one is the frame index, read as unsigned.
    return this.timings[anim][(step << 1)] & 0xFF;
  }

  public final void drawFrame(int x, int y, boolean flip, int frameIdx)
  {
    byte[] frame = this.frames[frameIdx];
    // each part: source rect index, flip flags, x offset, y offset
    for (int i = 0; i < frame.length; i += 4) {
      int rectIdx = (frame[i] & 0xFF) * 4;
      int flipFlags = frame[(i + 1)] & 0xFF;
      short sx = this.sourceRects[rectIdx];
      short sy = this.sourceRects[(rectIdx + 1)];
      short sw = this.sourceRects[(rectIdx + 2)];
      short sh = this.sourceRects[(rectIdx + 3)];
      boolean flipH = flip ^ (flipFlags & 0x1) != 0;
      boolean flipV = (flipFlags & 0x2) != 0;
      // A horizontal flip mirrors the part's signed x offset around x.
      int partX = flip ? x - frame[(i + 2)] : x + frame[(i + 2)];
      int partY = y + frame[(i + 3)];
      int drawX = partX - (flipH ? sw : 0);
      int drawY = partY - (flipV ? sh : 0);
      int manipulation = GameScreen.buildFlags(flipH, flipV);
      // Parts wholly outside a 176x180 area are skipped; for parts crossing the top or bottom
      // edge, the clip height is cut to the visible rows.
      if ((drawY <= 180) && (drawY + sh >= 0) && (drawX <= 176) && (drawX + sw >= 0)) {
        if (drawY + sh > 180)
          GameScreen.graphics.setClip(drawX, drawY, sw, 180 - drawY);
        else if (drawY < 0)
          GameScreen.graphics.setClip(drawX, 0, sw, sh + drawY);
        else {
          GameScreen.graphics.setClip(drawX, drawY, sw, sh);
        }if (manipulation == 0) {
          // The whole image is drawn at an offset, so the clip shows only the source rectangle.
          GameScreen.drawImageAt(this.imageIndex, drawX - sx, drawY - sy);
        } else
          GameScreen.drawImageFlipped(this.imageIndex, sx, sy, sw, sh, manipulation, drawX, drawY);
      }
    }
  }
}
