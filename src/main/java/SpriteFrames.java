import java.io.DataInputStream;

public final class SpriteFrames
{
  int imageIndex;
  short[] sourceRects;
  byte[] hitbox;
  byte[][] frames;
  byte[][] cells;
  byte[] cellLengths;
  byte[] cellFlags;
  short[] motion;

  public final void load(DataInputStream dis)
    throws Exception
  {
    this.imageIndex = dis.readUnsignedShort();
    this.hitbox = new byte[4];
    dis.readFully(this.hitbox);
    int i = dis.readUnsignedShort();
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
      dis.readUnsignedByte();
      dis.readUnsignedByte();
      int j = dis.readUnsignedByte();
      this.frames[k] = new byte[j * 4];
      dis.readFully(this.frames[k], 0, j * 4);
    }
    i = dis.readUnsignedShort();
    this.cellLengths = new byte[i];
    this.cells = new byte[i][];
    this.cellFlags = new byte[i];
    this.motion = new short[i * 4];
    for (int k = 0; k < i; k++) {
      int n = dis.readUnsignedByte();
      int m = dis.readUnsignedByte();
      this.cellLengths[k] = (byte)m;
      this.cells[k] = new byte[m * 2];
      dis.readFully(this.cells[k], 0, m * 2);
      this.cellFlags[k] = (byte)dis.readUnsignedByte();
      int offsetCount = (n - 1 - (m * 2 + 1)) / 2;
      for (int l = 0; l < offsetCount; l++)
        this.motion[(k * 4 + l)] = dis.readShort();
    }
  }

  public final int frameOf(int index, int offset)
  {
    return this.cells[index][(offset << 1)] & 0xFF;
  }

  public final void drawFrame(int x, int y, boolean flip, int frameIdx)
  {
    byte[] frame = this.frames[frameIdx];
    // each part: source rect index, flip flags, x offset, y offset
    for (int i = 0; i < frame.length; i += 4) {
      int rectIdx = (frame[i] & 0xFF) * 4;
      int flipFlags = frame[(i + 1)] & 0xFF;
      short sx = this.sourceRects[(rectIdx + 0)];
      short sy = this.sourceRects[(rectIdx + 1)];
      short sw = this.sourceRects[(rectIdx + 2)];
      short sh = this.sourceRects[(rectIdx + 3)];
      boolean flipH = flip ^ (flipFlags & 0x1) != 0;
      boolean flipV = false ^ (flipFlags & 0x2) != 0;
      int partX = flip ? x - frame[(i + 2)] : x + frame[(i + 2)];
      int partY = y + frame[(i + 3)];
      int drawX = partX - (flipH ? sw : 0);
      int drawY = partY - (flipV ? sh : 0);
      int manipulation = GameScreen.buildFlags(flipH, flipV);
      if ((drawY <= 180) && (drawY + sh >= 0) && (drawX <= 176) && (drawX + sw >= 0)) {
        if (drawY + sh > 180)
          GameScreen.graphics.setClip(drawX, drawY, sw, 180 - drawY);
        else if (drawY < 0)
          GameScreen.graphics.setClip(drawX, 0, sw, sh + drawY);
        else {
          GameScreen.graphics.setClip(drawX, drawY, sw, sh);
        }if (manipulation == 0) {
          GameScreen.drawImageAt(this.imageIndex, drawX - sx, drawY - sy);
        } else
          GameScreen.drawImageFlipped(this.imageIndex, sx, sy, sw, sh, manipulation, drawX, drawY);
      }
    }
  }
}
