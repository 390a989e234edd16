/**
 * Keeps a bitmask of pressed keys and maps key codes to single bits, covering seven configurable
 * codes plus '*', '#' and the digits, and moves a menu cursor from such a mask.
 */
public final class KeyMask {

  /**
   * Shared bitmask of held keys; releaseKey clears bits from it.
   */
  public static int pressedKeys;
  
  public static int keyCodeForBit1;
  public static int keyCodeForBit2;
  public static int keyCodeForBit4;
  public static int keyCodeForBit8;
  public static int keyCodeForBit16;
  public static int keyCodeForBit32;
  public static int keyCodeForBit64;

  /*
   * Maps a key code to its bit: the configurable codes first,
   * then '*' (42), '#' (35) and the digits '0'..'9' (48..57).
   */
  public static final int toKeyBit(final int keyCode) {
    // Configurable codes are checked before the fixed ones, and unset fields hold 0, so key code 0
    // maps to 0x1 until keyCodeForBit1 is set. Unknown codes give 0.
    if (keyCode == keyCodeForBit1) {
      return 0x1;
    }
    if (keyCode == keyCodeForBit2) { return 0x2; }
    if (keyCode == keyCodeForBit4) { return 0x4; }
    if (keyCode == keyCodeForBit8) { return 0x8; }
    if (keyCode == keyCodeForBit16) { return 0x10; }
    if (keyCode == keyCodeForBit32) { return 0x20; }
    if (keyCode == keyCodeForBit64) { return 0x40; }
    if (keyCode == 42) { return 0x80; }
    if (keyCode == 35) { return 0x100; }
    if (keyCode == 48) { return 0x200; }
    if (keyCode == 49) { return 0x400; }
    if (keyCode == 50) { return 0x800; }
    if (keyCode == 51) { return 0x1000; }
    if (keyCode == 52) { return 0x2000; }
    if (keyCode == 53) { return 0x4000; }
    if (keyCode == 54) { return 0x8000; }
    if (keyCode == 55) { return 0x10000; }
    if (keyCode == 56) { return 0x20000; }
    if (keyCode == 57) { return 0x40000; }
    return 0;
  }

  public static final void releaseKey(final int keyBit) {
    pressedKeys &= ~keyBit;
  }
  /**
   * Moves back on 0x1 or 0x800 and forward on 0x2 or 0x20000, with wrapping: with 5 items, back
   * from 0 gives 4 and forward from 4 gives 0. If both directions are set, both steps apply and
   * cancel out.
   */
  public static final int wrapCursor(
      final int keyMask,
      int cursor,
      final int numberOfItems)
  {
    // bit 0x1 or key '2' steps back, bit 0x2 or key '8' steps forward, wrapping around
    if ((keyMask & 0x1) != 0
       || (keyMask & 0x800) != 0)
    {
      if (cursor <= 0) {
        cursor = numberOfItems - 1;
      } else {
        --cursor;
      }
    }
    if ((keyMask & 0x2) != 0
       || (keyMask & 0x20000) != 0)
    {
      if (cursor >= (numberOfItems - 1)) {
        cursor = 0;
      } else {
        ++cursor;
      }
    }

    return cursor;
  }
}
